/*
 * Calls the subclass's doWork for the held request, records any Throwable on that request, saves
 * the request through the CacheManager and then releases it. The request slot is cleared before
 * the release, and also when saving throws, so start accepts a new request afterwards. While a
 * request is held, start refuses and returns false.
 */
package unnamed;

/**
 * Runs one FetchRequest at a time, synchronously on the caller's thread.
 */
public abstract class BackgroundJob implements Theme {
  public boolean cancelled;
  public FetchRequest request;

  public BackgroundJob() {
    this.cancelled = false;
  }
  
  public abstract void doWork() throws Throwable;

  public final void run() {
    if (this.request != null) {
      try {
        doWork();
      } catch (Throwable cause) {
        this.request.setError(cause);
      }
      
      try {
        this.request.finished = this.cancelled;
        CacheManager.getInstance().saveRequest(this.request);
        
        FetchRequest vReq = this.request;
        this.request = null;
        
        CacheManager.getInstance().releaseRequest(vReq);
        return;
      } catch (Throwable unused) {
        this.request = null;
      }
    }
  }

  public final boolean start(FetchRequest request) {
    if (this.request != null) {
      return false;
    }
    
    this.request = request;
    this.cancelled = false;

    run();
    return true;
  }
  
  public void markCancelled() {
    this.cancelled = true;  
  }

  public final void cancel() {
    markCancelled();
  }
}
