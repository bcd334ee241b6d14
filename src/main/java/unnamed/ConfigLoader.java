package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * ConfigLoader - starts page loads, builds the request parameter string,
 * applies configuration updates and stores saved cookie entries.
 */
public final class ConfigLoader extends TaskManager implements UiConstants {

    public static String bookmarkList = null;

    public static String lastUrl;

    public static String homeUrl;

    public static boolean enabled = true;

    public static boolean busy = false;

    /**
     * Spawns a new loader thread for the given page, registering it
     * with the task manager before starting it.
     *
     * @param page the page to load
     */
    public final void process(Page page) {
        // The loader is registered before start(), so the task manager already knows it when its
        // thread begins running.
        PageLoader loader = new PageLoader(this, page);
        TaskManager.addTask(loader);
        loader.start();
    }

    /**
     * Stores the device id from the application descriptor if none is set
     * yet, then restores the saved cookie entries.
     */
    public ConfigLoader() {
        String tv;

        // Set default device ID if not already set
        if ((tv = ((MIDlet) nWeb.getInstance())
                .getAppProperty("Velvavio-Device-ID")) != null
                && Options.getValue(12).length() == 0) {
            Options.setValue(12, tv);
            Options.saveChanges();
        }

        // Restore saved entries from persistent storage
        if (!(tv = Options.getValue(51)).equals("")) {
            this.parseBookmarks(tv);
        }
    }

    /**
     * Returns the event name for a browser event code.
     */
    public static final String eventName(int event) {
        // Any code not listed, including unknown ones, maps to "SecureClientConnection".
        switch (event) {
            case 2: return "Submit";
            case 5: return "Authenticate";
            case 6: return "JSAlert";
            case 7: return "JSConfirm";
            case 8: return "JSPrompt";
            case 13: return "Changed";
            case 14: return "Click";
            default: return "SecureClientConnection";
        }
    }

    /**
     * Constructs the request parameter string describing the client's
     * settings and image size.
     *
     * <p>Key/values:
     * <ul>
     *   <li>View-Mode - "SnapShot" or "Full" rendering mode</li>
     *   <li>Javascript, Cookies, Chunked - flags appended when enabled</li>
     *   <li>Image-Fit-Size - target image dimensions</li>
     *   <li>Batch-Data-Size - the batch size setting</li>
     * </ul>
     *
     * @param imageWidth width available for images (pixels)
     * @param imageHeight height available for images (pixels)
     * @return the formatted request parameter string
     */
    public final String buildRequestParams(int imageWidth, int imageHeight) {
        boolean javascriptOn = "Enabled".equals(Options
                .getValue(5));
        // Chunked is requested only when isNokiaFull is false, no redirect has been handled, and
        // option 18 is "Enabled".
        boolean chunkedEnabled = BrowserCanvas.isNokiaFull ? false : (BrowserCanvas
                .getInstance().redirectHandled ? false : "Enabled".equals(Options
                .getValue(18)));
        boolean cookiesEnabled = Options.getValue(6).equals(
                "Enabled");
        boolean snapShotMode = "Enabled".equals(Options
                .getValue(53));

        // For example, with only Javascript enabled and a 240x320 image area, this gives
        // "View-Mode=Full,Javascript,Image-Fit-Size=240x320,Batch-Data-Size=" followed by option
        // 14.
        return "View-Mode="
                + (snapShotMode ? "SnapShot" : "Full")
                + (javascriptOn ? ",Javascript" : "")
                + (cookiesEnabled ? ",Cookies" : "")
                + (chunkedEnabled ? ",Chunked" : "")
                + ""
                + ",Image-Fit-Size="
                + imageWidth
                + "x"
                + imageHeight
                + ",Batch-Data-Size="
                + Options.getValue(14);
    }

    /**
     * Applies configuration properties from a comma-separated string.
     *
     * <p>Parses comma-separated key=value pairs and applies each recognized
     * configuration key.
     *
     * @param config comma-separated configuration string
     */
    public final void applyConfig(String config) {
        // A null config is ignored.
        if (config == null) {

        } else {
            String[] entries = StringUtil.split(config, ',');
            int i = 0;

            while (i < entries.length) {
                String[] pair;
                // A value that contains '=' splits into more than two parts and is treated as
                // missing. Keys with no value and unrecognised keys are skipped.
                String key = (pair = StringUtil.split(entries[i], '='))[0];
                String value = null;
                if (pair.length == 2) {
                    value = pair[1];
                }

                if (key.equals("Host")) {
                    if (value != null && !value.equals("")) {
                        Options.setValue(1, value);
                    }
                } else if (key.equals("Port")) {
                    if (value != null && !value.equals("")) {
                        Options.setValue(2, value);
                    }
                } else if (key.equals("Secure-Port")) {
                    if (value != null && !value.equals("")) {
                        Options.setValue(3, value);
                    }
                } else if (key.equals("Homepage")) {
                    if (value != null && !value.equals("")) {
                        Options.setValue(0, value);
                        BrowserCanvas.getInstance().clearDirty();
                    }
                } else if (key.equals("Velvavio-Config-Update-ID")) {
                    if (value != null && !value.equals("")) {
                        Options.updateValue(13, value,
                                true);
                    }
                } else if (key.equals("Add-Bookmark")) {
                    if (value != null && !value.equals("")) {
                        // Entries look like "title(url)", separated by ';'
                        String[] bookmarks = StringUtil.split(value, ';');

                        for (int j = 0; j < bookmarks.length; ++j) {
                            if (bookmarks[j] != null && !bookmarks[j].equals("")) {
                                // Each entry must hold '(' before ')', as in "Title(address)",
                                // which yields title "Title" and URL "address". Otherwise
                                // substring throws and the remaining entries and keys are not
                                // applied.
                                int open = bookmarks[j].indexOf(40);
                                int close = bookmarks[j].indexOf(41);
                                String title = bookmarks[j].substring(0, open)
                                        .trim();
                                String url = bookmarks[j].substring(
                                        open + 1, close).trim();
                                BrowserCanvas.getInstance()
                                        .bookmarkStoreAccess()
                                        .addBookmark(title, url, false);
                            }
                        }
                    }
                }

                ++i;
            }

        }
    }

    /**
     * Parses a serialized string into Cookie objects stored in the loader's table.
     *
     * <p>Uses the RS (0x1E) delimiter to split entries; each entry consists of
     * expiry, value and name.
     *
     * @param serialized the serialized string
     */
    private void parseBookmarks(String serialized) {
        // The saved string starts with the separator, so parts[0] is skipped. After that, the
        // parts are read as triples: expiry, value, name.
        String[] parts = StringUtil.split(serialized, '\u001E');
        int i = 1;

        // The table is replaced, not merged. A later entry with the same name replaces an earlier
        // one.
        PageLoader.cookies = new Hashtable<>(1);
        while (i < parts.length) {
            Cookie entry;
            (entry = new Cookie()).expiry = Long.parseLong(parts[i++]);
            entry.value = parts[i++];
            entry.name = parts[i++];
            PageLoader.cookies.put(entry.name, entry);
        }

    }

    /**
     * Serializes all entries with a positive expiry and stores them in the
     * options, when Cookie.enabled is set.
     */
    public final static void saveBookmarks() {
        // Nothing is written unless Cookie.enabled is set. Entries with an expiry of 0 or less are
        // left out. When none qualify, an empty string is stored, which clears any earlier saved
        // data.
        if (Cookie.enabled) {
            String serialized = "";

            for (Enumeration cookies = PageLoader.cookies.elements(); cookies
                    .hasMoreElements();) {
                Cookie entry;
                if ((entry = (Cookie) cookies.nextElement()).expiry > 0L) {
                    serialized = serialized + '\u001E'
                            + entry.serialize();
                }
            }

            Options.setValue(51, serialized);
        }
    }
}
