package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.TimerTask;

public final class IdleCheckTask extends TimerTask
{
    public final void run()
    {
        try
        {
            BrowserCanvas browser = BrowserCanvas.getInstance();
            // bytesPending counts runs in status 0, 8 or 2. After statusCycleLength runs the status
            // changes to 1 and the count restarts.
            if ((browser.statusMode == 0
                    || browser.statusMode == 8
                    || browser.statusMode == 2)
                    && (browser.bytesPending++ >= BrowserCanvas.statusCycleLength))
            {
                browser.showStatusMessage(1);
                browser.bytesPending = 0;
    		}
            browser.repaintStatus();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
          // Out of memory is handed to canContinue rather than propagated.
          nWeb.getInstance().canContinue();
        }
    }
}
