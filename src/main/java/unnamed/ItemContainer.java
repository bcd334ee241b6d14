/*
 * Holds an ordered list of child widgets and manages their selection, focus movement, layout,
 * painting and scrolling. The child list and painted-item list are changed under `lock` by
 * appendChild, reset, paint and onPointerPressed. Each child's `index` must match its position in
 * `children`. The selection is recorded as a child index and is pushed up the parent chain by
 * setSelectedChild. limitHeight and scrollToChild report scroll requests through static fields
 * shared by every container, and moveFocusWithin and searchFocus move focus among children that
 * overlap a given Rect. paintChild records the painted image and container children so that
 * pruneChildren can later release images outside a vertical range.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemContainer extends Widget implements UiConstants {
	/**
	 * Set from the constructor and returned by getId; it stays -1 when the one-argument
	 * constructor is used.
	 */
	public int defaultIndex = -1;
	/**
	 * Integer.MIN_VALUE in cachedWidth means no layout has run since the last invalidation;
	 * onPointerPressed initialises these four values and setSize keeps cachedX and cachedY equal
	 * to the size afterwards.
	 */
	public int cachedWidth = Integer.MIN_VALUE;
	public int cachedHeight = Integer.MIN_VALUE;
	public int cachedX = Integer.MIN_VALUE;
	public int cachedY = Integer.MIN_VALUE;

	public final BrowserCanvas host;
	public boolean hasDirectTextItem = false;
	/**
	 * Private and written only by updateExtent, which keeps the maximum, so this value only grows.
	 */
	private int maxChildExtent;

	/**
	 * -1 means the container has no layout style; computeSize, reset, onPointerPressed and
	 * detachChild skip LayoutEngine in that case.
	 */
	public int styleId = -1;
	public int pendingIndex = -1;
	public int scrollOffset = 0;
	public int paddingTop = 0;

	public int lastSelected = -1;
	public int prevIndex = -1;
	public int nextIndex = -1;

	public int scrollAmount = 0;
	public int resetCounter;
	public int tempX;
	public int tempY;
	public int tempOffset;

	public boolean wrapAround = true;
	public int defaultMode = AlignedElement.ALIGN_NONE;

	/**
	 * Position in this vector is a child's index; onAttached and removeChildAt keep each child's
	 * index field equal to it.
	 */
	public Vector children = new Vector(5, 25);
	/**
	 * -1 means nothing is selected; isActive and getSelectedChild test for a value of 0 or more.
	 */
	public int selectedIndex = -1;
	/**
	 * Becomes true when any attached child reports isFocused; reset clears it and detachChild
	 * recomputes it.
	 */
	public boolean focusable = false;

	/**
	 * These are static, so every container shares them; limitHeight, setScrollDirection and
	 * scrollToChild write them, and limitHeight reads autoScroll after scrollToChild has decided
	 * whether focus may move.
	 */
	public static boolean scrollRequested = false;
	public static boolean autoScroll = false;
	public static int scrollDeltaX = 0;
	public static int scrollDeltaY = 0;
	/**
	 * The value -2 makes fillBackground skip painting.
	 */
	public int backgroundColor = 0xffffff;
	public Object lock = new Object();
	/**
	 * Image and container children that paintChild has drawn, each listed once; pruneChildren
	 * removes entries that leave a given range.
	 */
	private Vector paintedItems = new Vector(5,5);
	/**
	 * fontHeight and spaceWidth serve as the smallest overlap that intersectsRange accepts as
	 * visible.
	 */
	public static int fontHeight = Font.getDefaultFont().getHeight();
	public static int spaceWidth = Font.getDefaultFont().charWidth(' ');


	/**
	 * -1 means computeContentHeight has not cached a value; reset and detachChild set it back to
	 * -1.
	 */
	public int contentHeight = -1;

	public final int getId(){
	return defaultIndex;	
}

	public ItemContainer(int color) {
		this(color, -1);
	}

	public ItemContainer(int color, int index){
		defaultIndex = index;
		backgroundColor = color;
		host= BrowserCanvas.getInstance();
	}

	/**
	 * A top-level container has no parent, so it reports ALIGN_DEFAULT.
	 */
	public final int getParentSize() {
		ItemContainer p = parent;
		return p != null ? p.computeSize() : AlignedElement.ALIGN_DEFAULT;
	}

	public int computeSize() {
		if (styleId == -1) {
			return AlignedElement.ALIGN_DEFAULT;
		}
		return LayoutEngine.getAlignment(this);
	}

	public final int getBottom() {
		// Clamps a negative top to zero; for example, a posY of -5 gives 0.
		return posY > 0 ? posY : 0;
	}

	/**
	 * Keeps the largest extent reported so far and passes it upward, offset by this container's
	 * top. For example, a container at posY 20 whose maximum is 30 reports 50 to its parent.
	 */
	public final void updateExtent(int h) {
		maxChildExtent = Math.max(maxChildExtent, h);
		ItemContainer p = parent;
		if (p != null) {
			p.updateExtent(getBottom() + maxChildExtent);
		}
	}

	public final void registerItem(Widget item) {
		final BrowserCanvas c = host;
		c.currentPage.updateFocus(item);
	}

	public final void unregisterItem(Widget i) {
		final BrowserCanvas c = host;
		final ReaderView current = c.currentPage;
		current.onDetach(i);
	}

	public final void refreshItem(Widget i) {
		final BrowserCanvas c = host;
		final ReaderView current = c.currentPage;
		current.onAttach(i);
	}

	/**
	 * Runs under lock so that painting cannot see a half-cleared list. setSize(0, 0) also zeroes
	 * cachedX and cachedY, but only if a layout has already initialised cachedWidth.
	 */
	public void reset() {
		synchronized (lock) {
			children.removeAllElements();
			paintedItems.removeAllElements();
			selectedIndex = -1;
			focusable = false;
			contentWidth = -1;
			contentHeight = -1;
			if (styleId != -1) {
				LayoutEngine.reset(this);
			}
			setSize(0, 0);
		}
	}

	/**
	 * Not synchronised itself; appendChild wraps it in lock. The index is taken after the add, so
	 * the child receives its own position; for example, a third child gets index 2.
	 */
	public void onAttached(Widget e) {
		e.parent = this;
		children.addElement(e);
		e.index = getChildCount() - 1;
		focusable |= e.isFocused();
		// hasDirectTextItem spreads upward from image children and from containers that already
		// have it; reset does not clear it.
		if (e instanceof ImageElement) {
			hasDirectTextItem = true;
		} else if(e instanceof ItemContainer) {
			if(((ItemContainer) e).hasDirectTextItem)
			hasDirectTextItem = true;
		}
	}

	public final void appendChild(Widget i) {
		synchronized (this.lock) {
			onAttached(i);
		}
	}

	public final Widget getChild(int i) {
		return (Widget) children.elementAt(i);
	}

	public final int getChildCount() {
		return children.size();
	}

	/**
	 * Renumbers the children after the removed one and moves the selection with them. If child 2
	 * is removed, a selection at 4 becomes 3, a selection at 2 becomes -1 and a selection at 1 is
	 * unchanged.
	 */
	public final void removeChildAt(int i) {
		children.removeElementAt(i);
		for (int j = i; j < getChildCount(); j++) {
			getChild(j).index = j;
		}
		if (selectedIndex == i) {
			selectedIndex = -1;
		} else if (selectedIndex > i) {
			selectedIndex--;
		}
	}

	public final void showOptions(ChoiceGroup2 cg, String[] value1,
			boolean visible) {
		host.showChoiceForm(cg, new PagedArray(value1, 10), visible);
	}

	public final void onHide() {
		// a top-level container without selection focuses its first item
		if (parent == null && focusable && !isActive()) {
			moveFocus(1);
		}
	}

	public final boolean isActive() {
		if (selectedIndex >= 0) {
			return true;
		}
		return false;
	}

	public final boolean isFocused() {
		return focusable;
	}

	/**
	 * retrieve the current focused item from container and release it
	 */
	public final void activateSelected() {
		// asWidget descends through selected containers to the deepest selected leaf. If no such
		// leaf exists, the request goes up to the parent.
		Widget e = asWidget();
		if (e != null) {
			e.releaseFocus();
		} else if (parent != null) {		
			parent.activateSelected();
		}
	}

	public final boolean requestFocus() {
		// Forwards the request to the selected child; the result is false when the container is
		// not focusable, is empty or has no selection.
		if (focusable && !children.isEmpty()) {
			if (selectedIndex >= 0) {
				Widget e = getChild(selectedIndex);
				e.requestFocus();
				return true;
			}
			return false;
		}
		return false;
	}

	public final void releaseFocus() {
		if (selectedIndex >= 0) {
			Widget e = getChild(selectedIndex);
			e.releaseFocus();
		}
	}

	public final boolean isSelected(Widget i) {
		// Compares by index, so the widget passed must be a child of this container for a match to
		// mean anything.
		return i != null && focusable && selectedIndex >= 0 &&
				selectedIndex == i.index;
	}

	public final Widget getSelectedChild() {
		if (this.isActive()) {
			return getChild(selectedIndex);
		}
		return null;
	}

	public final Widget asWidget() {
		// When the selected child is a container, its own asWidget recurses further. For example,
		// A selects container B, which selects leaf C, so A returns C; if B has no selection, A
		// returns null.
		Widget i = getSelectedChild();
		if (i != null && i instanceof ItemContainer) {
			return i.asWidget();
		}
		return i;
	}

	public Rect createBounds() {
		// Only w and h are set; x and y keep whatever values a new Rect starts with.
		Rect bounds = new Rect();
		bounds.w = width;
		bounds.h = height;
		return bounds;
	}

	public int limitHeight(int direction, int lineHeight) {
		// The focused leaf gets the first say. A positive result then leads to scrolling toward
		// the next focusable widget, and focus moves to it only if scrollToChild left autoScroll
		// true. Any exception is swallowed and the current limit is returned.
		int lim = lineHeight;
		Widget current = asWidget(); // the focused item
		try {
			if (current != null) {
				lim = current.limitHeight(direction, lineHeight);
			}
			if (lim > 0) {
				Widget next = null;
				if ((next = findFocusable(direction)) != null) {
					scrollToChild(direction, next);
				} else if (current != null) {
					// An image widget with both flags 1 and 4096 is scrolled toward itself, and
					// focus moves nowhere.
					if ((current instanceof ImageElement &&
							((ImageElement) current).hasFlag((short) 1) &&
							((ImageElement) current).hasFlag((short) 4096))) {
						scrollToChild(direction, current);
						autoScroll = false;
					} else {
						setScrollDirection(direction);
					}
				} else {
					setScrollDirection(direction);
				}
				if (next != null && autoScroll) {
					if (current != null) {
						current.releaseFocus();
					}
					if (next instanceof ImageElement) {
						((ImageElement) next).refreshFrom(direction);
					} else {
						next.requestFocus();
					}
					autoScroll = false;
				}
			}
		} catch (Exception e) {
		}
		return lim;
	}

	private void setScrollDirection(int direction) {
		// Only -1 scrolls up one line; any other direction scrolls down.
		if (direction == -1) {
			scrollDeltaY = -ScrollPane.lineHeight;
		} else {
			scrollDeltaY = ScrollPane.lineHeight;
		}
		scrollRequested = true;
	}

	/**
	 * First searches inside a selected child container, then scans siblings in the given
	 * direction, recursing into containers instead of testing their isFocused. With no selection,
	 * direction 1 starts at child 0 and direction -1 starts at the last child.
	 */
	private Widget findFocusable(int direction) {
		Widget result = null;
		if (selectedIndex > -1) {
			Widget current = getSelectedChild();
			if (current instanceof ItemContainer) {
				if (null != (result = ((ItemContainer) current).findFocusable(
						direction))) {
					return result;
				}
			}
		}

		int index = selectedIndex + direction;
		if (direction < 0 && selectedIndex == -1) {
			index = getChildCount() - 1;
		}

		while (index >= 0 && index < getChildCount()) {
			Widget item = getChild(index);

			if (item instanceof ItemContainer) {
				if (null != (result = ((ItemContainer) item).findFocusable(
						direction))) {
					return result;
				}
			} else if (item.isFocused()) {
				return item;
			}
			index += direction;
		}
		return null;
	}

	private void scrollToChild(int direction, Widget i) {
		// Casts this to ScrollPane, so a call on any other container throws; limitHeight swallows
		// the exception. The horizontal limit is getViewHeight() + 6 and the vertical limit is
		// getViewWidth().
		final int bx = i.absoluteX(0);
		final int by = i.absoluteY(0);
		final int boundWidth = ((ScrollPane) this).getViewHeight() + 6;
		final int boundHeight = ((ScrollPane) this).getViewWidth();
		boolean continueScroll = false;
		int scrollDelta = 0;
		if (direction == -1) {
			// The item begins left of the view. The test reduces to bx - scrollX < -lineHeight, so
			// autoScroll is false when more than one line of the item is hidden.
			if (bx - ((ScrollPane) this).scrollX < 0) {
				if ((bx + i.width - ((ScrollPane) this).scrollX +
						ScrollPane.lineHeight) < i.width) {
					autoScroll = false;
				} else {
					autoScroll = true;
				}
				continueScroll = true;
				scrollRequested = true;
				scrollDeltaX = -ScrollPane.lineHeight;
				
			}
			// The item begins above the view. Focus may move (autoScroll true) unless more than a
			// line is hidden above, or, for an image, unless less than a line of it is visible.
			// For example, with lineHeight 10, scrollY 100, by 95 and height 20: 95 + 20 - 100 +
			// 10 = 25 is not below 20, so autoScroll is true.
			if (by - ((ScrollPane) this).scrollY < 0) {

				if (i instanceof ImageElement) {
					if (by + i.height - ((ScrollPane) this).scrollY <
							ScrollPane.lineHeight) {
						autoScroll = false;
					} else {
						autoScroll = true;
					}
				} else if ((by + i.height - ((ScrollPane) this).scrollY +
						ScrollPane.lineHeight) < i.height) {
					autoScroll = false;
					
				} else {
					autoScroll = true;
				}
				scrollRequested = true;
				scrollDeltaY = -ScrollPane.lineHeight;
				return;
			} else if (by >= ((ScrollPane) this).scrollY + boundHeight) {
				// full scroll, and if partial visible then, we have to wait for
				// another scroll
				scrollRequested = true;
				scrollDeltaY = -ScrollPane.lineHeight;
				return;
			} else if (!continueScroll) {
				autoScroll = true;
				scrollRequested = false;
			}
		} else {
			// Focus may move when the item's right edge passes the view by at most one line.
			if (bx + i.width - ((ScrollPane) this).scrollX > boundWidth) {
				if ((bx + i.width - ((ScrollPane) this).scrollX -
						ScrollPane.lineHeight) > boundWidth) {
					autoScroll = false;
				} else {
					autoScroll = true;
				}
				continueScroll = true;
				scrollRequested = true;
				scrollDeltaX = ScrollPane.lineHeight;				
			}
			// For example, with boundHeight 300, lineHeight 10, scrollY 0, by 295 and height 20:
			// 315 exceeds 300 and 305 still exceeds 300, so the view scrolls down and autoScroll
			// stays false.
			if (by + i.height - ((ScrollPane) this).scrollY > boundHeight) {
				if (i instanceof ImageElement) {
					if (by - ((ScrollPane) this).scrollY >
							(boundHeight - ScrollPane.lineHeight)) {
						autoScroll = false;
					} else {
						autoScroll = true;
					}
				} else if ((by + i.height - ((ScrollPane) this).scrollY -
						ScrollPane.lineHeight) > boundHeight) {
					autoScroll = false;
				} else {
					autoScroll = true;
				}
				scrollRequested = true;
				scrollDeltaY = ScrollPane.lineHeight;
				return;
			}
			// if the item is totally not visible then scroll for new
			// anyway
			else if (by < ((ScrollPane) this).scrollY) {
				scrollRequested = true;
				scrollDeltaY = ScrollPane.lineHeight;
				return;
			} else if (!continueScroll) {
				autoScroll = true;
				scrollRequested = false;
			}
		}
	}

	/**
	 * Narrows the child range before calling searchFocus. A selected container stays in the range
	 * so that the search re-enters it. A selected leaf that still intersects bounds keeps focus
	 * and the call returns true. Otherwise its focus is released and the search starts at its
	 * neighbour; for example, with five children and leaf 2 selected, step 1 searches 3..4. An
	 * index of -1 or size is clamped by searchFocus.
	 */
	public final boolean moveFocusWithin(int step, Rect bounds) {
		boolean result = false;
		try {
			// Handle the current selection
			int cindex;
			int size = getChildCount();
			if (size == 0) {
				return false;
			}
			Widget e = getSelectedChild();
			int nextIndex = 0; // current index in array
			int toIndex = size - 1; // last index in array
			if (e != null) {
				if (e instanceof ItemContainer) {
					if (step > 0) {
						cindex = e.index;
						nextIndex = cindex;
					} else {
						cindex = e.index;
						toIndex = cindex;
					}
				} else if (intersectsRange(e, bounds, true)) {
					// the selected item is still visible
					return true;
				} else {
					e.releaseFocus();
					if (step > 0) {
						cindex = e.index + 1;
						nextIndex = cindex;
					} else {
						cindex = e.index - 1;
						toIndex = cindex;
					}
				}
			}
			result = searchFocus(step, nextIndex, toIndex, bounds);
		} catch (Exception e) {}
		return result;
	}

	public final boolean moveFocus(int step) {
		// Uses this container's full size as the region to search.
		return moveFocusWithin(step, createBounds());
	}

	/**
	 * Search within the given index. Very useful that iterate the index range
	 * into specified range.
	 * @param step
	 * @param fromIndex >=0
	 * @param toIndex < getChildCount()
	 * @param bounds to intersect with given region
	 * @return true if target found
	 */
	public final boolean searchFocus(int step, int fromIndex, int toIndex,
			Rect bounds) {
		boolean result = false;
		try {
			int size = getChildCount();
			if (size == 0) {
				return false;
			}
			Widget current = getSelectedChild();
			int sign;
			if (step > 0) {
				sign = 1;
			} else {
				sign = -1;
			}
			// handle the invalid values of the index's.
			if (fromIndex < 0) {
				fromIndex = 0;
			} else if (fromIndex >= size) {
				fromIndex = size - 1;
			}
			if (toIndex < 0) {
				toIndex = 0;
			} else if (toIndex >= size) {
				toIndex = size - 1;
			}

			// A negative step walks from toIndex down to fromIndex; otherwise the walk goes from
			// fromIndex up to toIndex.
			int i = sign < 0 ? toIndex : fromIndex;
			int last = sign < 0 ? fromIndex : toIndex;
			int nextTop = -1;
			final int boundBottom = bounds.y + bounds.h;
			Rect newBounds = new Rect();
			while (!result && (sign <= 0 || i <= last) &&
					(sign >= 0 || i >= last)) {
				Widget e = getChild(i);
				i += sign;
				if (e == null) {
					continue;
				}
				final int top = e.posY;
				final int bottom = top + e.getLayoutHeight();
				if (sign < 0) {
					// check for reverse dependency
					if (bottom < bounds.y) {
						break; // early return
					} else if (top > boundBottom) {
						continue;
					}
				} else {
					// The first child below the region records its bottom in nextTop. Later
					// children below the region are skipped while their tops stay under nextTop,
					// and the scan stops at the first that reaches it. For example, with bounds
					// 0..100: A spanning 120..150 sets nextTop to 150, B at 130 is skipped and C
					// at 160 ends the scan.
					if (top > boundBottom) {
						if (nextTop >= 0) {
							if (top < nextTop) {
								continue;
							} else {
								break;
							}
						}
						nextTop = bottom;
						continue;
					} else if (bottom < bounds.y) {
						continue;
					}
				}
				// respect each item to become intersect
				if (e.isFocused()) {
					// A focused container is searched in its own coordinates. The clipped region
					// is shifted by the container's position before the recursive call.
					if (e instanceof ItemContainer) {
						ItemContainer item = (ItemContainer) e;
						// relocate the rect before intersect the given region
						newBounds.clear();
						if (bounds.intersect(item.posX, item.posY,
								item.width, item.height, newBounds)) {
							newBounds.x -= item.posX;
							newBounds.y -= item.posY;
							if (item.moveFocusWithin(sign, newBounds)) {
								result = true;
								break;
							}
						}
					} else if (intersectsRange(e, bounds, true)) {
						result = true;
						// activateSelected releases the old focused leaf before the new child
						// requests focus; reselecting the current child changes nothing.
						if (e != current) {
							activateSelected();
							e.requestFocus();
						}
						break;
					}
				}
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * set the selected child as focused into the container and propagate the
	 * selection up to the top container
	 * @param e the child to select, or null to clear the selection
	 * @return false if this container cannot take focus
	 */
	public final boolean setSelectedChild(Widget e) {
		// A non-focusable container returns false without touching selectedIndex. Otherwise the
		// selection is stored and the parent's result is returned, so the top container's answer
		// reaches the caller. For example, selecting the child at index 3 stores 3 and then asks
		// the parent to select this container. Any exception gives false.
		try {
			boolean result = false;
			if (focusable) {
				if (e != null) {
					selectedIndex = e.index;

					if (parent != null) {
						return parent.setSelectedChild(this);
					}
				} else {
					selectedIndex = -1;
					if (parent != null) {
						return parent.setSelectedChild(null);
					}
				}
				result = true;
			}
			return result;
		} catch (Exception r) {
			return false;
		}
	}

	public final void setSize(int w, int h) {
		super.setSize(w, h);
		// Once layout has initialised the cache, cachedX and cachedY follow the size and are
		// passed back to LayoutEngine.layout as the available area.
		if (cachedWidth != Integer.MIN_VALUE) {
			this.cachedX = w;
			this.cachedY = h;
		}
	}

	public void onPointerPressed(int w, int h) {
		synchronized (this.lock) {
			// Runs layout only for styled containers. The first call seeds the cache with a zero
			// offset and the given size. For example, with w 240, h 320 and a returned point of
			// (300, 500), a ScrollPane becomes 240 by 320, while other containers become 300 by
			// 500 and receive onPointerReleased(max(getWidth2(), 300), 500). A null point with
			// children present leaves the size unchanged.
			if (styleId != -1) {
				if (cachedWidth == Integer.MIN_VALUE) {
					cachedWidth = this.cachedHeight = 0;
					this.cachedX = w;
					this.cachedY = h;
				}
				Point point = LayoutEngine.layout(this, styleId,
						cachedWidth, cachedHeight, this.cachedX,
						this.cachedY);
				ScrollPane pane = this instanceof ScrollPane ?
				(ScrollPane) this : null;
				int rw, rh;
				rw = w;
				rh = h;
				if (point != null) {
					int right = point.x;
					int bottom = point.y;
					int cw = maxOf(rw, right);
					int ch = bottom;
					if (pane != null) {
						this.setSize(rw, Math.min(bottom, rh));
					} else {
						this.setSize(cw, ch);
					}
					this.onPointerReleased(
							maxOf(this.getWidth2(), cw), ch);
				} else if (getChildCount() <= 0) {
					onPointerReleased(0, 0);
					//if it is parent, we change the width to maximum width
					if (pane != null) {
						this.setSize(rw, rh);
					} else {
						this.setSize(0, 0);
					}
				}
			}
		}
	}

	public final int maxOf(int m, int cm) {
		return Math.max(m, cm);
	}

	/**
	 * Recomputes focusability after a child changes. A focused child makes the container
	 * focusable. A selected child that is not focused has its focus released, and initial is
	 * cleared so that moveFocus(1) picks a new target. Otherwise the remaining children are
	 * rescanned. Caches are always cleared and the change is passed upward; a top-level ScrollPane
	 * asks the current page to refresh its layout.
	 */
	public final void detachChild(Widget e) {
		if (styleId != -1 && e != null) {
			LayoutEngine.truncate(this, e, width, height);
			boolean initial = focusable;
			if (e.isFocused()) {
				focusable = true;
			} else if (focusable) {
				if (getSelectedChild() == e) {
					e.releaseFocus();
					initial = false;
				} else {
					focusable = false;
					int size = getChildCount();
					for (int i = 0; i < size && !focusable; i++) {
						e = getChild(i);
						if (e.isFocused()) {
							focusable = true;
						}
					}
				}
			}
			if (focusable && !initial) {
				moveFocus(1);
			} else if (!focusable && initial) {
				e = asWidget();
				if (e != null) {
					e.releaseFocus();
				}
			}
		}
		contentWidth = -1;
		contentHeight = -1;
		cachedWidth = Integer.MIN_VALUE;
		cachedHeight = Integer.MIN_VALUE;
		cachedX = Integer.MIN_VALUE;
		cachedY = Integer.MIN_VALUE;

		if (parent != null) {
			parent.detachChild(this);
		} else if (this instanceof ScrollPane) {
			host.currentPage.refreshLayout();
		}
	}

	public final void invalidateLayout() {
		// Clears the cached layout for this container and, recursively, for every nested child
		// container.
		cachedWidth = Integer.MIN_VALUE;
		cachedHeight = Integer.MIN_VALUE;
		cachedX = Integer.MIN_VALUE;
		cachedY = Integer.MIN_VALUE;
		resetCounter = 0;
		if (styleId != -1) {
			LayoutEngine.reset(this);
		}
		int size = getChildCount();
		Widget child = null;
		for (int i = 0; i < size; i++) {
			child = getChild(i);
			if (child instanceof ItemContainer) {
				((ItemContainer) child).invalidateLayout();
			}
		}
	}

	public final void resetLayout() {
		LayoutEngine.reset(this);
	}

	public final void pruneChildren(int top, int bottom) {
		// The index advances only when an entry is kept, because removing an entry shifts the
		// later ones down. For example, with top 0 and bottom 400, an image at y 450 is released
		// and dropped, while one at y -60 with height 60 is kept because its bottom reaches 0.
		for (int i = 0; i < paintedItems.size();) {
			// check whether the item is still relevant or not
			Object element = paintedItems.elementAt(i);
			if (element instanceof ItemContainer) {
				ItemContainer item = (ItemContainer) element;
				item.pruneChildren(top, bottom);
				if (item.paintedItems.isEmpty()) {
					paintedItems.removeElementAt(i);
				} else {
					i++;
				}
			} else {
				// Only images and containers are ever added by paintChild, so this cast holds.
				ImageElement e = (ImageElement) element;
				int y = e.absoluteY(0);
				if (y + e.height >= top && y <= bottom) {
					i++;
				} else {
					e.releaseImages();
					paintedItems.removeElementAt(i);
				}
			}
		}
	}

	public void paint2(Graphics g) {
		fillBackground(g, 0,0,width,height);
	}

	public final void fillBackground(Graphics g,
			int left, int top,
			int width, int height) {
		if (backgroundColor != -2) {
			g.getColor();
			g.setColor(backgroundColor);
			g.fillRect(left, top, width, height);
		}
	}

	/**
	 * Only actionable containers paint. The clip's right and bottom are converted to inclusive
	 * edges. When a child is selected, the children after it are painted forward and those before
	 * it backward, and the selected child is painted last so that it ends up on top. Out-of-memory
	 * errors and exceptions abort painting without being reported.
	 */
	public void paint(final Graphics g) {
		try {
			synchronized (this.lock) {
				if (isActionable()) {
					paint2(g);
					int count = getChildCount();
					int left = g.getClipX();
					int top = g.getClipY();
					int right = left + g.getClipWidth() - 1;
					int bottom = top + g.getClipHeight() - 1;
					if (!isActive()) {
						paintRange(g, 0, count - 1, left, top, right, bottom);
					} else {
						final int selection = selectedIndex;
						paintRange(g, selection + 1, count - 1, left, top, right, bottom);
						paintRangeReverse(g, selection - 1, 0, left, top, right, bottom);
						// current one must be drawn at last
						final Widget item = getChild(selection);
						paintChild(g, item);
					}
				}
			}
		} catch (OutOfMemoryError ey) {
			return;
		} catch (Exception e) {
		}
	}

	private void paintRange(Graphics g, int start, int end,
			int left, int top, int right, int bottom) {
		// A child below the clip records its bottom in lastY, and the scan stops at the first
		// later child that starts beyond that bottom. For example, with clip bottom 200, a child
		// at 210 of height 30 sets lastY to 239 and a child at 250 ends the scan. Children outside
		// the clip horizontally are told layout(true) instead of being painted.
		int lastY = Integer.MAX_VALUE;
		for (int i = start; i <= end; i++) {
			Widget child = getChild(i);
			if (child.posY > lastY) break;
			if (child.posY + child.height < top) {
				continue;
			} else if (child.posY > bottom) {
				// mark to next
				lastY = child.posY + child.height - 1;
				continue;
			} else if (child.posX > right ||
					child.posX + child.width - 1 < left) {
				child.layout(true);
				continue;
			}
			paintChild(g, child);

		}
	}

	private void paintRangeReverse(Graphics g, int start, int end,
			int left, int top, int right, int bottom) {
		// Walking back toward child 0, children below the clip are skipped and the first child
		// ending above it, with its bottom clamped at 0, stops the walk.
		for (int i = start; i >= end; i--) {
			Widget child = getChild(i);
			if (child.posY > bottom) continue;
			else if (Math.max(0, child.posY + child.height - 1) < top) break;
			else if (child.posX > right ||
					child.posX + child.width - 1 < left) {
				child.layout(true);
				continue;
			}
			paintChild(g, child);
		}
	}

	public final void layout(boolean visited) {
		// Only a true flag propagates to the children; paintChild passes false after painting and
		// the range painters pass true for children they skip horizontally.
		if (!visited) {
			return;
		}
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			getChild(i).layout(true);
		}
	}

	public final void paintChild(Graphics g, Widget child) {
		// Records the child for pruneChildren, then translates the graphics to the child's origin
		// so the child paints in its own coordinates, and restores the translation afterward.
		if ((child instanceof ImageElement || child instanceof ItemContainer) &&
				paintedItems.indexOf(child) < 0) {
			paintedItems.addElement(child);
		}
		if (child.isActionable()) {
			final int tx = child.posX;
			final int ty = child.posY;
			g.translate(tx, ty);
			g.setColor(0);
			child.paint(g);
			g.translate(-tx, -ty);
			child.layout(false);
		}
	}

	public final boolean isInView(Widget i) {
		return isInViewAt(i, 0, 0);
	}

	public final boolean isInViewAt(Widget child, int x, int y) {
		if (child == null) {
			return false;
		}
		// check for constraints
		if (child instanceof FormInput) {
			return false;
		}
		// Tests the child's whole area, with x and y passed as the two overlap limits.
		return isInViewRect(child, 0, 0, child.width, child.height, x, y);
	}

	public final boolean isInViewRect(Widget child,
			int x, int y,
			int width, int height,
			int insetX, int insetY) {
		if (child == null) {
			return false;
		}
		// check for constraints
		if (child instanceof FormInput) {
			return false;
		}
		// The vertical overlap limit is taken from insetX and the horizontal one from insetY, each
		// capped by the area's size. With both at 0, an area that just touches an edge of the view
		// still counts as in view.
		int maxItemHeight = Math.min(insetX, height);
		int maxItemWidth = Math.min(insetY, width);
		// check for the height of the screen.
		int lineHeight = getViewWidth();
		int pageWidth = getViewHeight();
		int by = child.localY(y);
		if (by + height - maxItemHeight < 0) {
			return false;
		}
		if (by + maxItemHeight > lineHeight) {
			return false;
		}
		int bx = child.localX(x);
		if (bx + width - maxItemWidth < 0) {
			return false;
		}
		if (bx + maxItemWidth >= pageWidth) {
			return false;
		}
		return true;
	}

	public final boolean intersectsRange(Widget e,
			Rect bounds, boolean considerBounds) {
		if (e == null) {
			return false;
		}
		if (e instanceof FormInput) {
			return false;
		}
		// When considerBounds is true, the child must overlap bounds by at least one font line
		// vertically and one space width horizontally, in this container's coordinates. For
		// example, with fontHeight 16 and bounds y 0 and h 100, a child at posY 90 fails because
		// 106 exceeds 100.
		int maxItemHeight = considerBounds ? Math.min(fontHeight, e.height) : 0;
		int maxItemWidth = considerBounds ? Math.min(spaceWidth, e.width) : 0;
		if (e.posY + maxItemHeight > bounds.y + bounds.h) {
			return false;
		}
		if (e.posY + e.height - maxItemHeight < bounds.y) {
			return false;
		}
		if (e.posX + e.width - maxItemWidth < bounds.x)
			return false;
		if (e.posX + maxItemWidth >= bounds.x + bounds.w)
			return false;
		return true;
	}

	public void invalidate(int x, int y, int width, int height) {
		// A posX or posY of -1 means the container is not positioned, so nothing is repainted; a
		// top-level container offsets the rect by its own position and repaints through the host.
		if (posX == -1 || posY == -1) {
			return;
		}
		if (parent == null) {
			try {
				host.repaintRect(x+posX,y+posY,width,height);
			} catch (Exception e) {
			}
		} else {
			super.invalidate(x, y, width, height);
		}
	}

	public final int getHeight3() {
		return height;
	}

	public int getViewWidth() {
		// Climbs to the top-level container, which asks the host for its visible height.
		if (parent == null) {
			return host.getVisibleHeight();
		} else {
			return parent.getViewWidth();
		}
	}

	public int getViewHeight() {
		// Climbs to the top-level container, which asks the host for its bar width.
		if (parent == null) {
			//maximum width is view width
			return host.getBarWidth();
		} else {
			return parent.getViewHeight();
		}
	}

	public final int getMinWidth() {
		return computeContentWidth();
	}

	public final int getPreferredWidth() {
		return computeContentHeight();
	}

	public int computeContentHeight() {
		// The cached result is first set to 0, so an empty container caches 0. Each child's
		// getPreferredWidth is added; for a nested container that is its own computeContentHeight,
		// so heights are summed recursively.
		if (this.contentHeight >= 0) {
			return this.contentHeight;
		} else {
			contentHeight = 0;
		}
		final int size = getChildCount();
		if (size == 0) {
			return 0;
		}
		int totalHeight = 0;
		for (int i = 0; i < size; i++) {
			final Widget child = getChild(i);
			totalHeight += child.getPreferredWidth();
		}
		this.contentHeight = Math.max(this.contentHeight, totalHeight);
		return this.contentHeight;
	}

	/**
	 * Sums the widths of consecutive children along a row, where a new row starts only if the
	 * previous child reported isDirty and the top changes. The widest row is then limited by the
	 * bar width. For example, with a display of 240, a 300-wide row of 120-wide items becomes 240,
	 * while a single 320-wide item gives 320. A widest item exactly equal to the display width
	 * leaves the row width unchanged.
	 */
	public int computeContentWidth() {
		if (this.contentWidth >= 0) {
			return this.contentWidth;
		} else {
			contentWidth = 0;
		}
		int maxItemWidth = 0;
		final int size = getChildCount();
		if (size == 0) {
			return 0;
		}
		int positionY = 0;
		int childWidth = 0;
		Widget child = null;
		boolean dirty = true;
		for (int i = 0; i < size; i++) {
			child = getChild(i);
			final int width = child.getMinWidth();
			// a new row starts when the previous item allows it and the top changes
			if (dirty && (positionY == -1 || positionY != child.posY)) {
				positionY = child.posY;
				childWidth = width;
			} else {
				childWidth += width;
			}
			dirty = child.isDirty();
			this.contentWidth = Math.max(childWidth, this.contentWidth);
			maxItemWidth = Math.max(width, maxItemWidth);
		}
		int displayWidth = BrowserCanvas.getInstance().getBarWidth();
		if (this.contentWidth > displayWidth && maxItemWidth < displayWidth) {
			this.contentWidth = displayWidth;
		} else if (this.contentWidth > displayWidth &&
				maxItemWidth > displayWidth) {
			this.contentWidth = maxItemWidth;
		}
		return this.contentWidth;
	}

	/**
	 * -1 means no width is cached; reset and detachChild clear it.
	 */
	private int contentWidth = -1;

	public final boolean hasSoftKeys() {
		ReaderView view = BrowserCanvas.getInstance().currentPage;
		// Returns false only when the current page is neither closed nor marked with fileUrl.
		if (!view.closed && !view.fileUrl) {
			return false;
		}
		return true;
	}

	/**
	 * return the item at the specified x and y.
	 * @param x location with respect to the container
	 */
	public final Widget getItemAt(int x, int y) {
		// Returns the first child in list order whose hitTestAbsolute accepts the point. A hit
		// container is searched with the same coordinates, so a container with no matching child
		// yields null rather than itself.
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			Widget item = getChild(i);
			if (item.hitTestAbsolute(x, y)) {
				if (item instanceof ItemContainer) {
					// re-pivot according to sub-item					
					return ((ItemContainer) item).getItemAt(x, y);
				}
				return item;
			}
		}
		return null;
	}
}
