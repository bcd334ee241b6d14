/*
 * Timer task that follows an owner page's redirect: redirectUrl is resolved against encoding when
 * that is non-empty, else against the base of the page url, and loaded with the redirect count
 * raised by one.
 */
package unnamed;

import java.util.TimerTask;

public final class ReminderTask extends TimerTask {
    private final Page owner;

    public ReminderTask(Page owner) {
        this.owner = owner;
    }

    public final void run() {
        String redir = null;

        if (((owner.encoding != null) && (owner.encoding.length() != 0))) {
            redir = UrlUtil2.resolveUrl(owner.redirectUrl, owner.encoding);
        } else {
            String base = UrlUtil2.getBaseUrl(owner.url);
            redir = UrlUtil2.resolveUrl(owner.redirectUrl, base);
        }

        String loc = BrowserCanvas.getInstance().fetchPendingUrl();
        int flags = 4100;

        // A target equal to the url already pending uses flags 4108 instead of 4100.
        if (loc.equals(redir)) {
            flags = 4108;
        }        

        BrowserCanvas.getInstance().loadUrlFull(redir, flags, owner.redirectCount + 1, BrowserCanvas.getInstance().getPageTitle(), null);
    }

}
