/*
 * Runnable that, when run, calls abort(true) on the stored page loader.
 */
package unnamed;

public final class CommandTask implements Runnable {
	public PageLoader target;

	public CommandTask(final PageLoader target) {
		this.target = target;
	}

	public final void run() {
		this.target.abort(true);
	}
}
