/*
 * A background task whose doWork does nothing and returns at once.
 */
package unnamed;

public final class EmptyTask extends BackgroundTask {

    public final void doWork() throws Throwable {}
}
