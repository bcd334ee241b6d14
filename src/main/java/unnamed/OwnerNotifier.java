/*
 * Runnable that calls disconnect(true) on its PageLoader owner when run.
 */
package unnamed;

public final class OwnerNotifier implements Runnable {

    public PageLoader owner;

    public OwnerNotifier(PageLoader owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.disconnect(true);
    }
}
