/*
 * Timer task that counts ticks while the canvas's pageLoadState is 0, 8 or 2. Once pendingCounter
 * reaches pendingLimit, it calls advanceState(1) and resets the counter; every tick also updates
 * the scroll bars.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.TimerTask;

// task that periodically advances a stalled page load and updates the canvas
public final class PollTask extends TimerTask
{

    public final void run()
    {
        try
        {
            BrowserCanvas browser;
            // The counter grows only when the state matches, because && skips the ++ otherwise.
            // Exceptions are caught, so run returns normally to the Timer.
            if (((browser = BrowserCanvas.getInstance()).pageLoadState == 0 || browser.pageLoadState == 8 || browser.pageLoadState == 2) && browser.pendingCounter++ >= BrowserCanvas.pendingLimit)
            {
                browser.advanceState(1);
                browser.pendingCounter = 0;
            }

            browser.updateScrollBars();
            return;
        }
        catch (Exception e)
        {
            return;
        }
        catch (OutOfMemoryError e)
        {
            nWeb.getInstance().canContinue();
            return;
        }

    }
}
