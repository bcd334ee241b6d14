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
            // lastStatusWidth counts runs in status 0, 8 or 2. After scrollDelayMs runs the status
            // changes to 1 and the count restarts.
            if ((browser.statusState == 0
                    || browser.statusState == 8
                    || browser.statusState == 2)
                    && (browser.lastStatusWidth++ >= BrowserCanvas.scrollDelayMs))
            {
                browser.setStatusState(1);
                browser.lastStatusWidth = 0;
    		}
            browser.repaintStatus();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
          // Out of memory is handed to prepare rather than propagated.
          nWeb.getInstance().prepare();
        }
    }
}
