/*
 * Holds the state of one loaded page. A PageView does the drawing and owns focus, and the
 * controller also keeps named anchors for fragment jumps, form handlers, overlays and a repaint
 * thread for animated panels. Taps, keys, pointer drags and scroll commands from the canvas are
 * forwarded to the view, and most of these handlers set dirty. Fragment jumps happen in two steps:
 * registerNamedPage records the wanted fragment and its target, and then onPageAdded or onResume
 * scrolls there once and clears both. The repaint thread starts only when addListener has set
 * loadPending and startLoader is called afterwards.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserController implements Drawable
{
    /**
     * When true, repaintIfNeeded re-lays out the view at the last stored scroll position; when
     * false, that call does nothing.
     */
    public boolean autoRedraw;
    public Vector history;
    public Vector loaders;
    public Vector handlers;
    public boolean isLocalFile;
    public BrowserCanvas owner;
    public boolean loading;
    public PageView view;

    /**
     * Created on first setSlot with 12 entries, so a valid index is 0 to 11; getSlot returns null
     * until then.
     */
    private Item2[] slots;
    public String title;

    public String baseUrl;

    public String url;
    public String currentUrl;

    public int selectedIndex;
    public int focusIndex;
    public boolean pageHandled;

    /**
     * Set by the key, pointer and scroll handlers. While it is set, handleTap ignores taps and no
     * pending fragment jump is made. resetState and reset clear it.
     */
    public boolean dirty;
    /**
     * Maps anchor names to their items; registerNamedPage fills it and findNamedPage reads it.
     */
    private Hashtable namedPages;

    /**
     * The anchor name to scroll to once its item exists; set on the first anchor registration and
     * cleared after the jump or on reset.
     */
    private String pendingFragment;
    /**
     * The registered item whose name equals pendingFragment, or null until that anchor arrives.
     */
    private Item2 pendingPage;

    private RepaintThread loadThread;
    private boolean loadPending;

    public boolean redrawPending;
    public Vector listeners;
    public boolean sticky;

    /**
     * The last coordinates from setScrollPosition, reused by every later relayout call.
     */
    private int lastX;
    private int lastY;

    public boolean forceUpdate = false;
    public boolean forceRedraw;

    public Image backgroundImage;
    public byte[] backgroundBytes;

    public long bytesLoaded;
    public String charset;

    private boolean textKeyPending;

    /**
     * Starts with empty collections, no selection or focus (-1) and a white PageView whose flag
     * 1024 is cleared and flag 512 is set.
     */
    public BrowserController()
    {
        this.autoRedraw = true;
        this.history = new Vector();
        this.loaders = new Vector();
        this.handlers = new Vector();
        this.isLocalFile = false;
        this.loading = false;
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.pageHandled = false;
        this.dirty = false;
        this.namedPages = new Hashtable();
        this.lastX = 0;
        this.lastY = 0;
        this.charset = null;
        this.layoutDirty = false;
        this.overlays = new Vector(10, 10);
        this.fragment = null;
        this.view = new PageView(0xffffff);

        if (this.view.hasFlag(1024)) {
            this.view.setFlag(1024, false);
        }

        this.view.setFlag(512, true);
    }

    public final void paintView(Graphics g)
    {
        this.view.paint(g);
    }

    public final void scrollBy(int dx, int dy)
    {
        this.view.scrollBy2(dx, dy);
    }

    public final Item2 getCurrentPage()
    {
        return this.view.getDeepFocused();
    }

    /**
     * (px, py) is the tapped point and (vx, vy) the view origin; the view is scrolled to the
     * origin before the hit test runs.
     */
    public final void handleTap(int px, int py, int vx, int vy)
    {
        if (this.dirty) {
            return;
        }

        this.view.scrollTo(vx, vy);

        boolean hit = false;

        // A tap counts only inside the label width and the canvas height measured from the origin,
        // and only on a selectable child. That child gets focus and is activated.
        if (px >= vx && px <= vx + BrowserCanvas.getInstance().getLabelWidth()) {
            if (py >= vy && py <= vy + BrowserCanvas.canvasHeight) {
                Item2 target = this.view.findChildAt(px, py);

                if (target != null && target.isSelectable()) {
                    hit = true;
                    this.view.requestFocus();
                    target.activateSelf();
                    return;
                }
            }
        }

        // When no child is hit, focus moves forward, or else back. If neither move works, a
        // focused item that is active in its parent but cannot be placed at 0,0 is detached from
        // its parent.
        if (!hit) {
            if (!this.view.moveFocus(1)) {
                if (!this.view.moveFocus(-1)) {
                    Item2 focused = this.view.getDeepFocused();

                    if (focused != null && focused.isActiveInParent()) {
                        if (!this.view.canPlace(focused, 0, 0)) {
                            focused.detachFromParent();
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the new item and re-lays out at the last scroll position, so that items arriving
     * during a load are positioned at once.
     */
    public final void onPageAdded(Item2 page)
    {
        this.view.appendChild(page);
        this.view.relayout(this.lastX, this.lastY, true);

        // For a local file with an anchor target already registered, focus goes straight to that
        // target, once. Otherwise focus moves to the first selectable item added, once;
        // pageHandled records that this has happened.
        if (this.pageHandled || this.pendingPage == null || !this.isLocalFile) {
            if (!this.pageHandled && page.isSelectable()) {
                this.pageHandled = this.view.moveFocus(1);
            }
        } else {
            this.pendingPage.parent.setFocusedChild(this.pendingPage);
            this.pageHandled = true;
        }

        if (this.pendingPage != null && !this.dirty) {
            // The jump is made only when the target's top is above contentHeight2 minus the view
            // height, that is, once the content is long enough for the view to scroll to it. 35 is
            // the character '#': the jump is announced only when the URL has no '#'.
            if (this.pendingPage.translateY(0) < this.view.contentHeight2 - this.view.height) {
                this.navigateTo(this.pendingFragment, this.url.indexOf(35) == -1);
                this.pendingFragment = null;
                this.pendingPage = null;
            }
        }
    }

    public final void setCurrentUrl(String url)
    {
        if (url != null) {
            this.currentUrl = url;

            if (url.startsWith("file://")) {
                this.isLocalFile = true;
            }
        }
    }

    /**
     * Returns the first handler in insertion order whose hasParam accepts the item, or null if
     * none does.
     */
    public final FormTag findHandler(Item2 item)
    {
        FormTag result = null;

        for (int i = 0; i < this.handlers.size(); i++) {
            FormTag handler = (FormTag)this.handlers.elementAt(i);

            if (handler.hasParam(item)) {
                result = handler;

                break;
            }
        }

        return result;
    }

    /**
     * Empties the view and clears pageHandled and dirty, so the next page added can take initial
     * focus again.
     */
    public final void resetState()
    {
        this.view.clearChildren();
        this.pageHandled = false;
        this.dirty = false;
    }

    /**
     * Suspends the owner's page, focuses the first item, and then makes any fragment jump that
     * onPageAdded did not reach because the content was still too short.
     */
    public final void onResume()
    {
        if (this.owner != null) {
            this.owner.suspendPage();
        }

        this.view.focusFirst();
        // the page is complete: marquee and blink panels start moving
        this.startLoader();

        if (!this.dirty && this.pendingFragment != null) {
            this.navigateTo(this.pendingFragment, this.url.indexOf(35) == -1);
            this.pendingFragment = null;
            this.pendingPage = null;
        }
    }

    /**
     * The view's layout is invalidated, and forceRedraw makes later setScrollPosition calls pass
     * false as relayout's third argument; nothing here clears it.
     */
    public final void requestRepaint()
    {
        this.view.invalidateLayout(true);
        this.forceRedraw = true;
    }

    public final void repaintIfNeeded()
    {
        if (this.autoRedraw) {
            this.view.relayout(this.lastX, this.lastY, true);
        }
    }

    public final void refresh()
    {
        this.view.repaintViewport();
    }

    /**
     * The loop runs backwards so that removeElementAt does not shift an unvisited overlay into the
     * current index. Overlays the view can no longer contain release their images and are removed.
     */
    public final void removeFinishedOverlays()
    {
        for (int i = this.overlays.size() - 1; i >= 0; i--) {
            Group overlay = (Group)this.overlays.elementAt(i);

            if (!this.view.canContain(overlay)) {
                overlay.releaseImages();
                this.overlays.removeElementAt(i);
            }
        }
    }

    public final void clearNamedPages()
    {
        this.namedPages.clear();
    }

    public final Item2 findNamedPage(String name)
    {
        return (Item2)this.namedPages.get(name);
    }

    /**
     * Only the first registration while a URL is set looks for a fragment. The canvas's
     * pendingAnchor is taken and consumed, and then a fragment in this.url overrides it.
     */
    public final void registerNamedPage(String name, Item2 page)
    {
        if (this.namedPages.size() == 0 && this.url != null) {
            BrowserCanvas canvas = BrowserCanvas.getInstance();

            if (canvas.pendingAnchor != null) {
                this.pendingFragment = canvas.pendingAnchor;
                canvas.pendingAnchor = null;
            }

            // a fragment in the page URL takes precedence
            String url = this.url;
            int length = url.length();
            int hash = url.indexOf('#');

            // A '#' at the last position is ignored. For example, "page.html#top" has hash 9 and
            // length 13, giving "top", while "page.html#" yields nothing.
            if (hash > -1 && hash < length - 1) {
                this.pendingFragment = url.substring(hash + 1);
            }
        }

        this.namedPages.put(name, page);

        // With duplicate anchor names the later item replaces the earlier one in the map and as
        // the pending target.
        if (this.pendingFragment != null && this.pendingFragment.equals(name)) {
            this.pendingPage = page;
        }
    }

    /**
     * Unknown names do nothing, and every known name ends with the view scrolling to that item.
     * When announce is true and verbosity is nonzero, names containing "search", "login" or "main"
     * (checked in that order, case-insensitive) first show a message built from Strings2 entries;
     * any other name only scrolls.
     */
    public final void navigateTo(String name, boolean announce)
    {
        Item2 page = this.findNamedPage(name);

        if (page == null) {
            return;
        }

        if (announce && BrowserCanvas.verbosity != 0) {
            StringBuffer msg = new StringBuffer(Strings2.get(10));
            msg.append(" ");

            if (name.toLowerCase().indexOf("search") != -1) {
                msg.append(Strings2.get(14));
            } else if (name.toLowerCase().indexOf("login") != -1) {
                msg.append(Strings2.get(11));
            } else if (name.toLowerCase().indexOf("main") != -1) {
                msg.append(Strings2.get(12));
            } else {
                this.view.scrollToField(page);

                return;
            }

            msg.append("\n");
            msg.append(Strings2.get(13));
            msg.append(" \"");
            msg.append(Strings2.get(9));
            msg.append("\".");

            BrowserCanvas.getInstance().showMessage(msg);
        }

        this.view.scrollToField(page);
    }

    /**
     * The value is stored in the bgColor field of the view's Container part, and getPageIndex
     * reads the same field back.
     */
    public final void setPageIndex(int index)
    {
        ((Container)this.view).bgColor = index;
    }

    public final int getPageIndex()
    {
        return ((Container)this.view).bgColor;
    }

    public final BrowserController self()
    {
        return this;
    }

    /**
     * When a TextField2 has focus, every key except 1032, 1033, 1030, 1031, 1019 and 1020 is
     * claimed without processing and deferred through textKeyPending to handlePendingKey. Those
     * six codes, and all keys for other items, go to hitTestParent; dirty is set only if that
     * accepts the key.
     */
    public final boolean handleKeyPress(int keyCode, int presses)
    {
        boolean consumed = false;
        Item2 page = this.getCurrentPage();

        if (page != null) {
            if ((page instanceof TextField2) && (keyCode == 1029 || keyCode != 1032 && keyCode != 1033 && keyCode != 1030 && keyCode != 1031 && keyCode != 1019 && keyCode != 1020)) {
                consumed = true;
                this.textKeyPending = true;

                return consumed;
            }

            if (page.hitTestParent(keyCode, presses)) {
                this.dirty = true;
                consumed = true;
            }
        } else if (this.view.hitTestParent(keyCode, presses)) {
            this.dirty = true;
            consumed = true;
        }

        return consumed;
    }

    /**
     * Delivers a key deferred by handleKeyPress. The flag is cleared first, so a deferred key is
     * delivered at most once, and only if a TextField2 still has focus.
     */
    public final boolean handlePendingKey(int keyCode, int presses)
    {
        boolean consumed = false;

        if (this.textKeyPending) {
            this.textKeyPending = false;
            Item2 page = this.getCurrentPage();

            if (page != null && (page instanceof TextField2)) {
                consumed = page.hitTestParent(keyCode, presses);
            }
        }

        return consumed;
    }

    /**
     * Picks the navigation code for the canvas: 5 for items that are neither Group nor
     * LinkElement, 8 for a Group with flag 16777216 or a LinkElement with flag 65536, and 3
     * otherwise.
     */
    public final void checkPageAccess(Item2 page)
    {
        int result;

        if (!(page instanceof Group) && !(page instanceof LinkElement)) {
            result = 5;
        } else if ((page instanceof Group) && page.hasFlag(16777216) || (page instanceof LinkElement) && page.hasFlag(65536)) {
            result = 8;
        } else {
            result = 3;
        }

        BrowserCanvas.getInstance().handleNavigation(result);
    }

    /**
     * Returns the view's scroll result. Passing the canvas its own current screenState re-applies
     * that state after the move.
     */
    public final int handlePointer(int px, int py)
    {
        int scroll = this.view.scrollBy(px, py);
        this.dirty = true;

        BrowserCanvas canvas = BrowserCanvas.getInstance();
        canvas.setScreenState(canvas.screenState);

        return scroll;
    }

    /**
     * Pages the view up and sets dirty to the same value that was passed in; setInteractive does
     * the same for paging down.
     */
    public final void setFocusable(boolean value)
    {
        this.view.pageUp(value);
        this.dirty = value;
    }

    public final void setInteractive(boolean value)
    {
        this.view.pageDown(value);
        this.dirty = value;
    }

    /**
     * Moves focus by the given amount, then re-applies the canvas screen state as handlePointer
     * does.
     */
    public final void setScroll(int value)
    {
        this.view.moveFocus2(value);
        this.dirty = true;

        BrowserCanvas canvas = BrowserCanvas.getInstance();
        canvas.setScreenState(canvas.screenState);
    }

    public final void scrollToTop()
    {
        this.view.scrollToTop();
        this.dirty = true;
    }

    public final void scrollToBottom()
    {
        this.view.scrollToBottom();
        this.dirty = true;
    }

    public final void onLinkClicked(Item2 link)
    {
        BrowserCanvas.getInstance().handleNavigation(4);
    }

    public final void setCurrentPage(Item2 page)
    {
        this.view.focusField(page);
        this.dirty = true;
    }

    public final void onPageRejected(Item2 reason)
    {
        BrowserCanvas.getInstance().handleNavigation(1);
    }

    /**
     * Stops the repaint thread, drops every overlay, and stops scrolling in a focused TextField2.
     */
    public final void reloadCurrent()
    {
        this.stopLoader();
        this.overlays.removeAllElements();

        Item2 page = this.getCurrentPage();

        if (page instanceof TextField2) {
            ((TextField2)page).stopScrolling();
        }
    }

    /**
     * Stops the repaint thread before the view, anchors, pending jump, background image and
     * loaders are cleared.
     */
    public final void reset()
    {
        this.stopLoader();
        this.title = null;
        this.resetState();
        this.clearNamedPages();
        this.dirty = false;
        this.pendingPage = null;
        this.pendingFragment = null;
        this.backgroundImage = null;
        this.loaders.removeAllElements();
    }

    /**
     * The list is created on first use. loadPending is set so the next startLoader call creates a
     * thread.
     */
    public final void addListener(ScrollingPanel listener)
    {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        this.listeners.addElement(listener);
        this.loadPending = true;
    }

    /**
     * At most one thread exists at a time, and each start consumes loadPending. After stopLoader,
     * another addListener is needed before a thread starts again.
     */
    public final void startLoader()
    {
        if (this.loadPending && this.loadThread == null) {
            this.loadThread = new RepaintThread(this);
            this.loadThread.start();
            this.loadPending = false;
        }
    }

    /**
     * Forwards the value to suspend, but only when a thread exists and reports running;
     * resumeLoader follows the same rule.
     */
    public final void pauseLoader(boolean value)
    {
        if (this.loadThread != null && this.loadThread.running) {
            this.loadThread.suspend(value);
        }
    }

    public final void resumeLoader()
    {
        if (this.loadThread != null && this.loadThread.running) {
            this.loadThread.wake();
        }
    }

    /**
     * Cancels the thread and drops the reference, so startLoader can create a new one.
     */
    public final void stopLoader()
    {
        if (this.loadThread != null) {
            this.loadThread.cancel();
            this.loadThread = null;
        }
    }

    public final void addBytesLoaded(long value)
    {
        this.bytesLoaded += value;
    }

    public final void setSlot(int index, Item2 item)
    {
        if (this.slots == null) {
            this.slots = new Item2[12];
        }

        this.slots[index] = item;
    }

    public final Item2 getSlot(int index)
    {
        Item2 result = null;

        if (this.slots != null) {
            result = this.slots[index];
        }

        return result;
    }

    private Vector handlerList = null;

    /**
     * Created empty on first call and kept afterwards; it is a separate list from the handlers
     * field that findHandler searches.
     */
    public final Vector getHandlers()
    {
        if (null == this.handlerList) {
            this.handlerList = new Vector();
        }

        return this.handlerList;
    }

    public boolean layoutDirty = false;
    public boolean formatted;
    public boolean sslEnabled;
    public boolean mode;
    public String source;
    private Vector overlays;

    public final void addOverlay(Group overlay)
    {
        this.overlays.addElement(overlay);
    }

    /**
     * Stores the coordinates for later relayouts, then re-lays out and repaints the viewport.
     * While forceRedraw is set, relayout receives false.
     */
    public final void setScrollPosition(int x, int y)
    {
        this.lastY = y;
        this.lastX = x;

        this.view.relayout(this.lastX, this.lastY, !this.forceRedraw);
        this.view.repaintViewport();
    }

    /**
     * Returns the view's horizontal scroll offset; getViewHeight returns the vertical one.
     */
    public final int getViewWidth()
    {
        return this.view.scrollX;
    }

    public final int getViewHeight()
    {
        return this.view.scrollY;
    }

    /**
     * Both fields are set only if decoding succeeds. On any exception, including a null array,
     * both keep their previous values.
     */
    public final void setBackgroundImage(byte[] data)
    {
        try {
            this.backgroundImage = Image.createImage(data, 0, data.length);
            this.backgroundBytes = data;
        } catch (Exception ex) { }
    }

    public String fragment = null;

    /**
     * Where the canvas draws the page view (its 2-pixel margin, plus the header unless full screen).
     */
    public final void setOrigin(int x, int y)
    {
        // Moves the page view to the given position on the canvas.
        this.view.setPosition(x, y);
    }

}
