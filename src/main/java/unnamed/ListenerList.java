/*
 * Keeps LayoutListener objects, ignoring null and repeats, and passes itself plus a min and max to
 * each one's onItemChanged in the order added.
 */
package unnamed;

import java.util.Vector;

public class ListenerList {

	public Vector listeners;

	public ListenerList() {
		listeners = new Vector();
	}

	public final void addListener(LayoutListener l) {
		if ((listeners.contains(l)) || (l == null))
			return;
		listeners.addElement(l);
	}

	public final void notifyListeners(int min, int max) {
		for (int i = 0; i < listeners.size(); i++)
			((LayoutListener) listeners.elementAt(i)).onItemChanged(this, min,
					max);
	}
}
