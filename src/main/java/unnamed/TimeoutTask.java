/*
 * When the timer fires, hides the canvas's pending overlay, clears the reference and cancels
 * itself so that it runs only once.
 */
package unnamed;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
	public final void run()
	{
		BrowserCanvas canvas = BrowserCanvas.getInstance();
		canvas.hideOverlay(canvas.pendingOverlay);
		canvas.pendingOverlay = null;
		this.cancel();
	}
}
