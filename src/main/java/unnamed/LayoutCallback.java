/*
 * Single-method callback that receives a ListenerList together with a width and a height.
 */
package unnamed;

public interface LayoutCallback {

	public void layoutChanged(ListenerList list, int width, int height);

}
