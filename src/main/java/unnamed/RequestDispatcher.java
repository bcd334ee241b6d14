package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A dispatcher of http requests.
 */
public final class RequestDispatcher implements UiConstants
{
    // The singleton
    private static RequestDispatcher instance = null;
    private Vector pending = new Vector();                   // Document requests
    private EmptyTask imageQueue = new EmptyTask();           // Image requests
    private ScreenTask streamQueue = new ScreenTask();          // Stream requests
   public BrowserCanvas listener = null;               // Listener to follow state transitions of this dispatcher
    

    /**
     * Returns the singleton of this dispatcher.
     */
    public static final RequestDispatcher getInstance()
    {
        if (instance == null)
            instance = new RequestDispatcher();
        return instance;
    }

    /** Creates new dispatcher. Do not call this method directly in your code. */
    private RequestDispatcher() {
    }

    /**
     * A request for a particular page has been made. Notifies the listener
     * and dispatches the request.
     */
    public final void onRequest(Page aPage) {
        // Type 1 reports code 11. Types 10 and 23 report code 16. Every page is dispatched
        // afterwards.
        if (aPage.type == 1) {
            notifyListener((byte) 11, aPage.ownerId, aPage.url, null);
        } else if (aPage.type == 10 || aPage.type == 23) {
            // Indicate that there are still images loading
            notifyListener((byte) 16, aPage.ownerId, aPage.url, null);
        }
        // Let the load begin
        dispatch(aPage);

    }

    /**
     * Adds the page to the pending requests and dispatches pending requests
     * while free task slots exist.
     */
    private synchronized void dispatch(Page aPage)
    {
        if (aPage != null) {
            // A null page only drains the queue. pinned depends on option 25.
            aPage.pinned = shouldCache(aPage);
            pending.addElement(aPage);
        }
        // Search to see if we can dispatch the new or any pending requests to the worker(s)
        while (pending.size() != 0 && TaskManager.getFreeSlots() > 0) {
            int i = nextIndex();
            Page p = (Page)pending.elementAt(i);
            pending.removeElementAt(i);
            TaskManager.getByName(p.url).start(p);
        }
    }

    private int nextIndex() {
        // Always 0, so pending pages leave the queue in arrival order.
        int res = 0;
        return res;
    }

    /**
     * Dispatches pending requests.
     */
    private void drain()
    {
        dispatch(null);
    }

    /**
     * Queue an image load-task.
     */
    private void queueImage(Page aPage) {
        if (aPage != null) {
            imageQueue.add(aPage);
        }
    }

    /** Queue an stream load task. */
    private void queueStream(final Page aPage) {
        if (aPage != null) {
            streamQueue.add(aPage);
        }
    }



    /**
     * A response has been received after a request.
     * If all is well, try to store the received data and then forward it
     * to some display for rendering.
     */
    public final void onResponse(Page aPage)
    {
        try {
            if (aPage.error != null) {
                // Rethrown so the catch below routes the page by type.
                throw aPage.error;
            }
            // attempts is compared as a response code: 200, 401, 400 to 2000, 2001 to 2003, and
            // 2004.
            if (aPage.attempts == 200) {
                BrowserCanvas browser = aPage.browser;
                // Types 10 and 23 are never streamed as text. They go to the image queue or fail.
                if (aPage.type != 10 && aPage.type != 23
                    && this.isTextMessage(aPage)) {
                    notifyListener((byte) 0, aPage.ownerId,
                                   aPage.url, null);
                    queueStream(aPage);
                } else if (isImageMessage(aPage)) {
                    // Pinned images are turned into type 10.
                    if (aPage.pinned)
                        aPage.type = 10;
                    Vector controls = HtmlPageBuilder.getInstance().getControlsForGroup(aPage.ownerId);

                    if (controls != null && controls.size() > 0) {
                        notifyListener((byte) 1, aPage.ownerId,
                                   aPage.url, null);
                    }
                    queueImage(aPage);
                } else {
                    // A type 10 or 23 page that is not an image throws, and the catch sends it to
                    // notifyFailure.
                    if (aPage.type == 23 || aPage.type == 10) {
                        Exception ex = new Exception("Not an image");
                        aPage.setError(ex);
                        throw ex;
                    }
                    if (browser != null) {
                        browser.onResponse(aPage);
                    }
                }
            } else if (aPage.attempts == 401) {
                // 401 is tested before the 400 to 2000 range, which also covers it. The content is
                // reset and any failure ignored. A null answer ends without a new request.
                String lBaseUrl = TextPrompt.ask(StringTable.getString(123));
                try {
                    aPage.content.reset();
                } catch (Throwable th) {
                }
                if (lBaseUrl == null) {
                    return;
                }
                Page lMessage = aPage.copyWithType(
                        5,
                        lBaseUrl );
                this.onRequest(lMessage);
            } else if (aPage.attempts >= 400 && aPage.attempts < 2001) {
                BrowserCanvas browser = aPage.browser;
                if (aPage.type == 24 && browser != null) {
                  browser.onResponse(aPage);
                }
                else if (aPage.type != 10 && aPage.type != 23) {
                  this.queueStream(aPage);
                }
                else {
                  this.notifyFailure(aPage);
                }
            } else if (aPage.attempts >= 2001  && aPage.attempts <= 2003) {
                try {
                    ChunkedInputStream data = aPage.content.openStream();
                    // A single read of up to data.length bytes. Only the r bytes read become the
                    // prompt text.
                    byte[] bytes = new byte[data.length];
                    int r = data.read(bytes);
                    String str = new String(bytes, 0, r);
                    int resultCode = 6;
                    String query = null;
                    // 2001 answers 6 with Cancel. 2002 answers 7 with OK or Cancel. 2003 answers 8
                    // with Cancel or "OK=" plus the input.
                    switch (aPage.attempts) {
                        case 2001: {
                          TextPrompt.show(str);
                          query = "Cancel";
                          resultCode = 6;
                          break;
                        }
                        case 2002: {
                          if (TextPrompt.confirm(str)) {
                            query = "OK";
                          }
                          else {
                            query = "Cancel";
                          }
                          resultCode = 7;
                          break;
                        }
                        case 2003: {
                          String value = TextPrompt.input(str, "");
                          if (value == null) {
                            query = "Cancel";
                          }
                          else {
                            query = "OK=" + value;
                          }
                          resultCode = 8;
                          break;
                        }
                    }
                    Page lMessage = aPage.copyWithType(resultCode, query);
                    this.onRequest(lMessage);
                } catch (Throwable ex) {
                    aPage.setError(ex);
                    this.onError(aPage);
                }
            }
            else if (aPage.attempts == 2004) {
                try {
                    aPage.content.reset();
                } catch (Throwable th) {
                }
                // 2004 resends the same query with type -1.
                Page lMessage = aPage.copyWithType(-1, aPage.query);
                onRequest(lMessage);
            }
        } catch (Throwable ex) {
            BrowserCanvas browser = aPage.browser;
            int type = aPage.type;
            // A failed non-image page is handed back to the browser. Images go to notifyFailure,
            // and an out-of-memory error on type 1 gets string 84 as its message.
            if (browser != null && !isImageMessage(aPage) && !(type == 10 || type == 23)) {
                  try {
                    browser.onResponse(aPage);
                } catch (Throwable exex) {
                }

            } else {
                if (type == 1 && ex instanceof OutOfMemoryError) {
                    aPage.setError(ex);
                    aPage.lastModified = StringTable.getString(
                            84);
                }
                this.notifyFailure(aPage);
            }
        }
    }

    /**
     * Responds to notification about the start of a page download.
     */
    public final void onStart(Page aPage)
    {
        // Each started load gives pending pages another chance to dispatch.
        drain();
        checkIdle(aPage);
    }

    /** Responds to notification about one of loading data packets of the given page. */
    public final void onProgress(Page aPage) {
        checkIdle(aPage);
    }

    /** Checks if there aren't active tasks, then broadcasts the loading-finished message. */
    private void checkIdle(Page aPage) {
        // Idle means nothing pending, no task for the current requestId, and no current page in
        // either queue. That state is broadcast as code 8.
        if (pending.isEmpty() &&
            !TaskManager.isTaskActive(BrowserCanvas.getInstance().requestId) &&
            streamQueue.current == null && imageQueue.current == null) {
            notifyListener((byte) 8, -1, null, null);
        }
    }

    /** Handles error response. */
    public final void onError(Page aPage)
    {
        try {
            // Pages still loading are ignored.
            if (aPage.loading) return;
            // Check out-of-memory and I/O errors of the main request
            if (aPage.error != null && (aPage.error instanceof OutOfMemoryError ||
                aPage.error instanceof IOException) &&
                aPage.type == 1) {
                // An IOException keeps any message already set. Out of memory always replaces it.
                if (aPage.error instanceof IOException) {
                    if (aPage.lastModified == null) {
                        aPage.lastModified = StringTable.getString(22) +
                          " (003)";
                    }
                } else {
                  aPage.lastModified = StringTable.getString(
                        84);
                }
                throw aPage.error;
            }

            // Handle here any non-text messages that carry an error
            if (!isTextMessage(aPage) && aPage.error != null) {
                throw aPage.error;
            }

            // Handles image messages
            if (!isTextMessage(aPage) && isImageMessage(aPage)) {
                long t = System.currentTimeMillis();
                if (aPage.type == 10) {
                    HtmlPageBuilder.getInstance().onImageLoaded(aPage, false);
                } else if (aPage.type == 1 || aPage.type == 2) {
                    BrowserCanvas browser = aPage.browser;
                    if (browser != null) {
                        browser.onResponse(aPage);
                    }
                    HtmlPageBuilder.getInstance().onImageEvent(aPage);
                } else if (aPage.type == 23) {
                    BrowserCanvas.getInstance().forwardRequest(aPage);
                }

            }
        } catch (Throwable ex) {
            aPage.setError(ex);
            notifyFailure(aPage);
        }
    }

    /**
     * Reports a failed request: shows its error message, or lets the
     * owners of the failed content proceed without it.
     */
    private void notifyFailure(Page aPage)
    {
        try {
            int type = aPage.type;
            // Report that request hasn't produced any output
            if (type != 10 && type != 23 && aPage.lastModified != null) {
                // A page with a message reports code 100 and resets all loading.
                notifyListener((byte) 100, aPage.ownerId, aPage.url, aPage.lastModified);
                this.reset();
            } else if (aPage.error != null && (aPage.error instanceof OutOfMemoryError) &&
                       Runtime.getRuntime().freeMemory() < 10 * 1024) { // 10kB
                if (type != 10) {
                    notifyListener((byte) 100, aPage.ownerId,
                                   aPage.url, StringTable.getString(84));
                }
                reset();
            } else if (isImageMessage(aPage) || type == 10 || type == 23) {
                if (aPage.type == 10) {
                    HtmlPageBuilder.getInstance().onImageLoaded(aPage, true);
                } else if (aPage.type == 23){
                    BrowserCanvas.getInstance().forwardRequest(aPage);
                }
            } else {
                // Notify inputs as loaded if the option says so
                if ("2".equals(Options.getValue(25)) &&
                    !aPage.loading) {
                    HtmlPageBuilder.getInstance().notifyControls(aPage.ownerId);
                }
            }
        } catch (Throwable th) {
            // Failures here are only recorded on the page.
            aPage.setError(th);
        }
    }

    /**
     * Kills all the currently active tasks and empties
     * the list of pending requests.
     */
    public final synchronized void reset()
    {
        // Stops tasks before clearing queues, then broadcasts code 9.
        TaskManager.stopAll();
        pending.removeAllElements();
        imageQueue.clear();
        streamQueue.clear();
        notifyListener((byte) 9, -1, null, null);
    }

    /**
     * Called when the service is (being) closed.
     */
    public final void destroy()
    {
        reset();
        imageQueue.release();
        streamQueue.release();
        // Clearing the singleton makes the next getInstance build a new dispatcher.
        instance = null;
    }

    /**
     * Determines if a particular message has text content
     */
    private boolean isTextMessage(Page aPage)
    {
        return aPage.getSource().isText();
    }

    public static final boolean isImageMessage(Page aPage)
    {
        return aPage.getSource().isImage();
    }

    private boolean shouldCache(Page aPage)
    {
        Object browser = null;

        int level = 0;
        // Pages are pinned only when option 25 is "2".
        if ("2".equals(Options.getValue(25)))
            return true;
        return false;
    }

    private void notifyListener(byte aCode, int aGroup, String aURL, String aMessage)
    {
        // With no listener the notification is dropped.
        if (listener != null)
            listener.setLoadState(aCode, aGroup, aURL, aMessage);
    }

}
