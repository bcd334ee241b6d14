/*
 * Callback that receives the event source, a category id and an event type.
 */
package unnamed;

public interface ChangeListener {
    void onChanged(EventSource source, int categoryId, int eventType);
}
