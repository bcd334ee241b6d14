/*
 * Thread tied to a Page. cancel sets the page's loading flag and cancelled, then runs doWork on
 * the calling thread.
 */
package unnamed;

public abstract class WorkerThread extends Thread {
	public Page owner;
	public boolean cancelled = false;

	public WorkerThread(Page page) {
		owner = page;
	}

	public final void cancel() {
		owner.loading = true;
		cancelled = true;
		doWork();
	}

	public abstract void doWork();
}
