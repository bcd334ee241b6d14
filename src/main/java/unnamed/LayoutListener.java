/*
 * Callback told which item of a listener list changed, with an offset.
 */
package unnamed;

public interface LayoutListener {
	public void onItemChanged(ListenerList listenerList, int index, int offset);
}
