/*
 * Holds the state of one page request and its response: address, query, referrer, size and grid
 * limits, and the refresh, error, cookie and content data filled in while loading. The constructor
 * first resets every tracked field to its default and then applies the arguments. The query is
 * joined to the address by getFullUrl only in mode 0. parseRefresh turns a refresh value into a
 * delay and a target, and the two copy methods derive follow-up requests that keep the original
 * creation time.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Image;

public final class Page implements UiConstants {
    private static int instanceCount = 0;
    public int ownerId;
    public int type;
    private int mode;
    private long createdAt;
    public String label;
    public String url;
    public String pageUrl;
    public String query;
    public String referrer;
    public int options;
    public int minSize;
    public int maxSize;
    public int cols;
    public int rows;
    public boolean pinned;
    public boolean fromConfig;
    public int attempts;
    public String contentType;
    private ContentTypeMatcher source;
    public String redirectUrl;
    public String encoding;
    public int refreshDelay;
    public StreamBuffer content;
    public Image[] images;
    public int progress;
    public int lastError;
    public BrowserCanvas browser;
    public int redirectCount;
    public Throwable error;
    public String lastModified;
    public boolean loading;
    public long expires;
    public String cookie;

    public Page(int ownerId, int type, int mode, String url, String query, String referrer, int options, int minSize, int maxSize, int cols, int rows) {
        this.createdAt = 0L;
        this.options = 0;
        this.minSize = -1;
        this.maxSize = -1;
        this.cols = -1;
        this.rows = -1;
        this.pinned = false;
        this.fromConfig = false;
        this.attempts = 0;
        this.contentType = null;
        this.source = null;
        this.redirectUrl = null;
        this.encoding = null;
        this.refreshDelay = -1;
        this.images = null;
        this.progress = 100;
        this.lastError = -1;
        this.redirectCount = 0;
        this.error = null;
        this.lastModified = null;
        this.loading = false;
        ++instanceCount;
        this.ownerId = ownerId;
        this.type = type;
        this.mode = mode;
        // Surrounding whitespace is removed, so pageUrl and getFullUrl use the trimmed address.
        if (url != null) {
            this.url = url.trim();
        } else {
            this.url = url;
        }

        this.pageUrl = this.url;
        this.query = query;
        this.referrer = referrer;
        this.options = options;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.cols = cols;
        this.rows = rows;
        this.createdAt = System.currentTimeMillis();
        // fromConfig is only taken from the canvas busy flag when no address was given; otherwise
        // it stays false.
        if (url == null) {
            this.fromConfig = BrowserCanvas.getInstance().showBusy;
        }

    }

    public final String getFullUrl() {
        // For example, in mode 0 the url "a" with query "b=1" gives "a?b=1"; any other mode
        // returns the url alone, even when a query is present.
        return this.mode == 0 && this.query != null ? this.url + "?" + this.query : this.url;
    }

    public final ContentTypeMatcher getSource() {
        // Created on the first call and reused afterwards.
        if (this.source == null) {
            this.source = new ContentTypeMatcher(this);
        }

        return this.source;
    }

    public final void parseRefresh(String value) {
        if (value != null) {
            // Once redirectCount reaches 20, refresh values are ignored; this method never
            // increments it.
            if (this.redirectCount >= 20) {
                return;
            }

            String target = null;
            int delay = -1;
            // 59 is ';'. The text before it, or the whole value if there is none, is read as the
            // delay.
            int index = value.indexOf(59);
            if (index < 0) {
                index = value.length();
            }

            // A value starting with ';' has no delay part, so nothing is set.
            if (index > 0) {
                target = value.substring(0, index);

                try {
                    long seconds;
                    // A non-numeric delay, or one over 360 seconds, leaves delay at -1 and the
                    // value is dropped. For example, "5;url=/next" gives delay 5 and target
                    // "/next".
                    if ((seconds = Long.parseLong(target)) <= 360L) {
                        delay = (int) seconds;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            if (delay >= 0) {
                target = null;
                // Only the exact spellings "url=" and "URL=" are recognised; without either, the
                // page refreshes its own url.
                if ((index = value.indexOf("url=")) == -1) {
                    index = value.indexOf("URL=");
                }

                if (index != -1) {
                    target = value.substring(index + 4).trim();
                } else {
                    target = this.url;
                }

                // An empty target leaves refreshDelay and redirectUrl unchanged.
                if (target.length() == 0) {
                    return;
                }

                this.refreshDelay = delay;
                this.redirectUrl = target;
            }

        }
    }

    public final void setError(Throwable error) {
        if (error instanceof OutOfMemoryError) {
            nWeb.getInstance().prepare();
        }

        this.error = error;
    }

    public final Page copyWithUrl(String url) {
        // The mask -129 clears bit 128 of options. The copy has type 10, mode 0, no query and cols
        // and rows reset to -1.
        Page copy = new Page(this.ownerId, 10, 0, url, (String) null, this.referrer, this.options & -129, this.minSize, this.maxSize, -1, -1);
        copy.createdAt = this.createdAt;
        copy.pinned = this.pinned;
        return copy;
    }

    public final Page copyWithType(int type, String query) {
        // Keeps the url, grid size and browser but takes the new type and query.
        Page copy = new Page(this.ownerId, type, 0, this.url, query, this.referrer, this.options & -129, this.minSize, this.maxSize, this.cols, this.rows);
        copy.createdAt = this.createdAt;
        copy.browser = this.browser;
        return copy;
    }
}
