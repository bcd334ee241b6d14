/*
 * Wraps a ScrollPane scene and passes sizing, scrolling, pointer and focus actions to it. The
 * dirty flag records that the user has already moved the view. While it is set, taps are ignored
 * and a pending jump to a '#' fragment is skipped. Named pages come from addPage, which also takes
 * the fragment from location. onPageLoaded or onShow then scrolls to that page, once. Hit testing
 * walks the scene's visible children into nested containers and focuses the first focusable widget
 * under the point. A TaskThread animator is created lazily after marquee listeners are added.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderView implements UiConstants {
	public Vector sprites;
	public Vector extras;
	public Vector hooks;
	public boolean fileUrl;
	public BrowserCanvas host;
	public boolean busy;
	public ScrollPane scene;
	public String title;
	public String label;
	public String location;
	public String url;
	public int downX;
	public int downY;
	public boolean loaded;
	public boolean dirty;
	private Hashtable namedPages;
	private String pendingAnchor;
	private Widget anchorPage;
	private TaskThread animator;
	private boolean animationPending;
	public boolean paused;
	public Vector listeners;
	public boolean locked;
	private int viewWidth;
	private int viewHeight;
	public boolean closed;
	public Image background;
	public long lastUpdate;
	public String pendingUrl;
	public String baseUrl;

	/**
	 * The size is kept so onPageLoaded and refreshLayout can reapply it as content grows.
	 */
	public final void setViewSize(int width, int height) {
		viewHeight = height;
		viewWidth = width;
		scene.setViewport(viewWidth, viewHeight);
		scene.repaint();
	}

	/**
	 * Returns the scene's horizontal scroll offset; getSceneHeight likewise returns the vertical
	 * one.
	 */
	public final int getSceneWidth() {
		return scene.scrollX;
	}

	public final int getSceneHeight() {
		return scene.scrollY;
	}

	public ReaderView() {
        this.sprites = new Vector();
        this.extras = new Vector();
        this.hooks = new Vector();
        this.fileUrl = false;
        this.busy = false;
        this.downX = -1;
        this.downY = -1;
        this.loaded = false;
        this.dirty = false;
        this.namedPages = new Hashtable();
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.closed = false;
        this.pendingUrl = null;
        this.baseUrl = null;
        this.scene = new ScrollPane(16777215);
		((ItemContainer) this.scene).styleId = 0;
	}

	public final void paint(Graphics graphics) {
		scene.paint(graphics);
	}

	public final void moveTo(int x, int y) {
		scene.setPosition(x, y);
	}

	public final Widget getCurrentPage() {
		return scene.getCurrent();
	}

	/**
	 * A tap inside the bar-width by content-height area at (sceneX, sceneY) moves focus to a
	 * focusable widget under it. If nothing took the tap and focus cannot move either way, the
	 * current widget loses focus once it is out of view.
	 */
	public final void handleTap(int x, int y, int sceneX, int sceneY) {
		if (dirty) {
			return;
		}
		scene.scrollTo(sceneX, sceneY);
		boolean handled = false;
		if (x >= sceneX && x <= sceneX + BrowserCanvas.getInstance().getBarWidth() && y >= sceneY) {
			BrowserCanvas.getInstance();
			if (y <= sceneY + BrowserCanvas.contentHeight) {
				Widget tapped;
				if ((tapped = scene.widgetAt(x, y)) != null && tapped.isFocused()) {
					handled = true;
					scene.clearFocus();
					tapped.requestFocus();
				}
			}
		}
		if (!handled && !scene.canMoveFocus(1) && !scene.canMoveFocus(-1)) {
			Widget current;
			if ((current = scene.getCurrent()) != null && current.isActive() && !scene.isInViewAt(current, 0, 0)) {
				current.releaseFocus();
			}
		}
	}

	public final void onPageLoaded(Widget page) {
		scene.append(page);
		scene.setViewport(viewWidth, viewHeight);
		if (!loaded && page.isFocused()) {
			// loaded becomes true after a focusable page arrives, once the scene can move focus
			// forward, and stays true until reset.
			loaded = scene.canMoveFocus(1);
		}
		// The jump waits until the anchor page sits above contentHeight2 - height, so the scene
		// has enough content below to scroll it into place.
		if (anchorPage != null && !dirty && anchorPage.absoluteY(0) < scene.contentHeight2 - scene.height) {
			showPage(pendingAnchor);
			pendingAnchor = null;
			anchorPage = null;
		}
	}

	public final void setUrl(String url) {
		if (url != null) {
			this.url = url;
			// fileUrl is only ever set here, never cleared, so a later non-file URL leaves it
			// true.
			if (url.startsWith("file://")) {
				fileUrl = true;
			}
		}
	}

	/**
	 * Linear search; returns the first hook whose hasParam accepts the item, or null.
	 */
	public final QueryString findHandler(Widget item) {
		QueryString handler = null;
		for (int i = 0; i < hooks.size(); i++) {
			handler = (QueryString) hooks.elementAt(i);
			if (handler.hasParam(item)) {
				return handler;
			}
		}
		return null;
	}

	public final void reset() {
		scene.reset();
		loaded = false;
		dirty = false;
	}

	public final void onShow() {
		if (host != null) {
			host.onPageFinished();
		}
		// Runs any anchor jump still pending, without the content-height check onPageLoaded makes.
		scene.suspend();
		if (!dirty && pendingAnchor != null) {
			showPage(pendingAnchor);
			pendingAnchor = null;
			anchorPage = null;
		}
	}

	public final void refreshLayout() {
		scene.setViewport(viewWidth, viewHeight);
	}

	public final void relayout() {
		scene.repaint();
	}

	public final void scrollToEnd() {
		// Ensures the range from 10 px above the current vertical scroll to 10 px past the visible
		// height is shown.
		scene.ensureVisible(getSceneHeight() - 10, getSceneHeight() + BrowserCanvas.getInstance().getVisibleHeight() + 10);
	}

	public final void clearPages() {
		namedPages.clear();
	}

	public final Widget getPage(String name) {
		return (Widget) namedPages.get(name);
	}

	public final void addPage(String name, Widget page) {
		// The fragment after '#' in the location names the anchor to jump to.
		if (namedPages.size() == 0 && location != null) {
			String loc = location;
			int urlLen = loc.length();
			int hashIdx;
			if ((hashIdx = loc.indexOf('#')) > -1 && hashIdx < urlLen - 1) {
				pendingAnchor = loc.substring(hashIdx + 1);
			}
		}
		// A second page with the same name replaces the first.
		namedPages.put(name, page);
		if (pendingAnchor != null && pendingAnchor.equals(name)) {
			anchorPage = page;
		}
	}

	public final void showPage(String name) {
		Widget found;
		if ((found = getPage(name)) != null) {
			scene.scrollToElement(found);
		}
	}

	public final void setZoom(int zoom) {
		scene.zoom = zoom;
	}

	public final int getZoom() {
		return scene.zoom;
	}

	public final ReaderView self() {
		return this;
	}

	public final boolean handlePointer(int x, int y) {
		Widget current;
		boolean consumed;
		// A current widget gets the pointer first; the scene gets it only when nothing is current.
		// Either way a consumed event marks the view dirty.
		if ((current = getCurrentPage()) != null) {
			if (consumed = current.handlePointer(x, y)) {
				dirty = true;
			}
			return consumed;
		}
		if (consumed = scene.handlePointer(x, y)) {
			dirty = true;
		}
		return consumed;
	}

	public final void updateFocus(Widget focused) {
		// The parent must be an ItemContainer, or the cast throws ClassCastException.
		if (focused instanceof ImageElement || focused instanceof StyledText2) {
			((ItemContainer) focused.parent).host.dispatchEvent(3);
		} else {
			((ItemContainer) focused.parent).host.dispatchEvent(5);
		}
	}

	public final int computeOffset(int x, int y) {
		int result = scene.limitHeight(x, y);
		dirty = true;
		// Reapplies the canvas's current page state so it reflects the scroll just made.
		BrowserCanvas.getInstance().setPageState(BrowserCanvas.getInstance().pageState);
		return result;
	}

	public final boolean isHit(int x, int y) {
		if (scene == null) {
			return false;
		}
		getCurrentPage();
		int count;
		if ((count = scene.getChildCount()) <= 0) {
			return false;
		}
		Widget child = null;
		for (int i = 0; i < count; i++) {
			child = scene.getChild(i);
			if (!scene.isInView(child)) {
				continue;
			}
			// Only top-level children are filtered by isInView; hitChildren visits every
			// descendant of a container.
			if (child instanceof ItemContainer) {
				if (hitChildren(child, x, y)) {
					return true;
				}
				continue;
			}
			if (hitItem(child, x, y)) {
				return true;
			}
		}
		return false;
	}

	private boolean hitChildren(Widget parent, int x, int y) {
		Widget child = null;
		ItemContainer group;
		int count;
		if ((count = (group = (ItemContainer) parent).getChildCount()) <= 0) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			child = group.getChild(i);
			if (child instanceof ItemContainer) {
				if (hitChildren(child, x, y)) {
					return true;
				}
			} else if (hitItem(child, x, y)) {
				return true;
			}
		}
		return false;
	}

	private boolean hitItem(Widget item, int x, int y) {
		// A WrappedText with line boxes is tested box by box; with none it falls back to its whole
		// bounds.
		if (item instanceof WrappedText) {
			WrappedText gauge = (WrappedText) item;
			Vector stops = new Vector();
			gauge.collectBoxes(stops);
			if (!stops.isEmpty()) {
				return hitRegions(item, x, y, stops);
			}
		}
		if (hitRect(item, x, y, item.localX(0), item.localY(0), item.width, item.height)) {
			return true;
		}
		return false;
	}

	private boolean hitRegions(Widget item, int x, int y, Vector boxes) {
		for (int i = 0; i < boxes.size(); i++) {
			Rect r = (Rect) boxes.elementAt(i);
			// Box coordinates are local to the item and are converted with screenX and screenY.
			if (hitRect(item, x, y, item.screenX(r.x), item.screenY(r.y), r.w, r.h)) {
				return true;
			}
		}
		return false;
	}

	private boolean hitRect(Widget item, int x, int y, int rectX, int rectY, int rectW, int rectH) {
		// Left and top edges count, right and bottom do not: for rectX = 10 and rectW = 20, x = 10
		// hits and x = 30 misses. Only focusable widgets count, and the old focus is cleared
		// before the new one is requested.
		if (rectX <= x && rectY <= y && rectW + rectX > x && rectH + rectY > y && item.isFocused()) {
			scene.clearFocus();
			item.requestFocus();
			return true;
		}
		return false;
	}

	public final void setLocked(boolean value) {
		scene.pageUp(value);
		// dirty mirrors the argument, so a false call clears any earlier dirty state.
		dirty = value;
	}

	public final void setDisabled(boolean value) {
		scene.pageDown(value);
		dirty = value;
	}

	public final void setMode(int mode) {
		scene.moveSelection(mode);
		dirty = true;
		BrowserCanvas.getInstance().setPageState(BrowserCanvas.getInstance().pageState);
	}

	public final void expand() {
		scene.scrollToTop();
		dirty = true;
	}

	public final void collapseAll() {
		scene.scrollToBottom();
		dirty = true;
	}

	public final void resize(int dx, int dy) {
		scene.scrollBy(dx, dy);
		dirty = true;
	}

	public final void onDetach(Widget item) {
		((ItemContainer) item.parent).host.dispatchEvent(4);
	}

	public final void onAttach(Widget item) {
		((ItemContainer) item.parent).host.dispatchEvent(1);
	}

	public final void dispose() {
		stopAnimation();
	}

	/**
	 * The animator is stopped before state is dropped; reset also clears loaded and dirty.
	 */
	public final void clearState() {
		stopAnimation();
		title = null;
		reset();
		clearPages();
		dirty = false;
		anchorPage = null;
		pendingAnchor = null;
		background = null;
		extras.removeAllElements();
	}

	public final void addListener(MarqueeBox listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
		// The thread is not started here; the next startAnimation creates it.
		animationPending = true;
	}

	public final void startAnimation() {
		// Creates at most one thread; the pending flag is consumed, so after stopAnimation a new
		// thread appears only once addListener runs again.
		if (animationPending && animator == null) {
			animator = new TaskThread(this);
			animator.start();
			animationPending = false;
		}
	}

	public final void setAnimating(boolean value) {
		// Pause and resume act only on a running thread.
		if (animator != null && animator.running) {
			animator.pause(value);
		}
	}

	public final void resumeAnimation() {
		if (animator != null && animator.running) {
			animator.resume();
		}
	}

	public final void stopAnimation() {
		if (animator != null) {
			animator.stop();
			animator = null;
		}
	}
}
