/*
 * Runs one unit of work for a Page on the calling thread and records any thrown error on that
 * page. It then reports the page to the dispatcher through onError and onProgress. The task field
 * doubles as a busy flag, so start refuses a new page while one is held.
 */
package unnamed;

public abstract class BackgroundTask implements UiConstants {
   public Page task;
   public boolean cancelled = false;

   public abstract void doWork() throws Throwable;

   public final void execute() {
      if (task != null) {
         try {
            doWork();
         } catch (Throwable e) {
            task.setError(e);
         }

         try {
            task.loading = cancelled;
            RequestDispatcher.getInstance().onError(task);
            Page p = task;
            // Cleared before onProgress, so a start call made during that callback is accepted.
            task = null;
            RequestDispatcher.getInstance().onProgress(p);
         } catch (Throwable t) {
            task = null;
         }
      } 
   }

   public final boolean start(Page task) {
      if (this.task != null)
         return false; 
      this.task = task;
      this.cancelled = false;
      execute();
      return true;
   }

   public void markCancelled() {
      this.cancelled = true;
   }

   public final void cancel() {
      markCancelled();
   }
}
