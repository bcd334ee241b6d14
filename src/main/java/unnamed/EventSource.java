/*
 * Keeps change listeners, skipping null and duplicates, and notifies each in insertion order
 * through onChanged with this source and two ints.
 */
package unnamed;

import java.util.Vector;

public class EventSource {
    public Vector listeners = new Vector();

    public final void addListener(ChangeListener listener) {
        if (!listeners.contains(listener) && listener != null) {
            listeners.addElement(listener);
        }
    }

    public final void notifyListeners(int arg1, int arg2) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChangeListener) listeners.elementAt(i)).onChanged(this, arg1, arg2);
        }
    }
}
