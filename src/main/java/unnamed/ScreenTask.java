/*
 * Background task that hands its request to the owning browser canvas, aborting parsing when
 * cancelled.
 */
package unnamed;

public final class ScreenTask extends BackgroundTask {
  public final void doWork() throws Throwable {
    BrowserCanvas browser;
    if((browser = super.task.browser) != null) {
      browser.onResponse(super.task);
    }
  }

  public final void markCancelled() {
    super.markCancelled();
    Parser.abort();
  }
}
