/*
 * Positions the children of a Container incrementally, either flowing them into lines with breaks,
 * bottom alignment and right or center alignment, or stacking them vertically. Layout resumes
 * after c.currentIndex, so only children not yet placed are positioned; resetLayout and
 * updateAnchor rewind that index, and needsLayout makes layoutFlow first rebuild its line state
 * from the children already placed. layoutWithMode is the locked entry point that chooses between
 * the two layouts. Within a line, updateRange collects the dirty range that flushRange
 * bottom-aligns, while rangeStart and rangeEnd mark the pending run that alignRange shifts
 * horizontally.
 */
package unnamed;

public final class LayoutUtil implements Theme {

	/**
	 * Returns the container to its unlaid state: currentIndex -1 makes the next layoutFlow start
	 * at child 0, MODE_UNSET makes it resolve the align mode again, the pending range 0..-1 is
	 * empty, and needsLayout true forces the line state to be rebuilt.
	 */
	public static final void resetLayout(Container c) {
		c.currentIndex   = -1;
		c.lineHeight     = 0;
		c.alignMode      = BreakItem.MODE_UNSET;
		c.rangeStart    = 0;
		c.rangeEnd      = -1;
		c.contentWidth  = 0;
		c.contentHeight = 0;
		clearRange(c);
		c.needsLayout   = true;
		c.cursorX  = 0;
		c.lineBottom    = 0;
	}

	/**
	 * Rewinds layout to the anchor of result: with currentIndex 10 and anchorIndex 4, currentIndex
	 * becomes 3 and needsLayout is set, so the next pass repositions children from 4 on. The
	 * pending align range is emptied and the mode set to MODE_DEFAULT first; an anchorIndex that
	 * is negative or greater than currentIndex leaves the index alone. Any exception, such as from
	 * a null result, is swallowed after those fields are already reset.
	 */
	public static final void updateAnchor(Container c, Widget result, int x, int y) {
		int ai;
		try {
		c.rangeStart    = 0;
		c.rangeEnd      = -1;
		c.alignMode = BreakItem.MODE_DEFAULT;

		c.lineHeight   = 0;
		// relayout from the anchor of the result
		if ((ai = result.anchorIndex) >= 0 && c.currentIndex > ai - 1) {
			c.needsLayout = true;
			c.currentIndex = ai - 1;
		}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one layout pass under c.layoutLock, so passes entered through here do not interleave on
	 * the same container. measure 0 selects layoutFlow and 1 selects layoutRemaining, with
	 * adjMeasure becoming their measure argument; any other value, an empty container or an
	 * exception inside the pass yields null.
	 */
	public static final Point layoutWithMode(Container c, int measure, int adjMeasure,
			int screenWidth, int screenHeight, int containerHeight) {

		Point cs = null;
		try {
			synchronized (c.layoutLock) {
				if (c.size() > 0) {
					if (measure == 0) {
						cs = layoutFlow(c, adjMeasure, screenWidth, screenHeight, containerHeight);
					} else if (measure == 1) {
						cs = layoutRemaining(c, adjMeasure, screenWidth, screenHeight, containerHeight);
					}
				}
			}
		} catch (Exception e) {}

		return cs;
	}

	/**
	 * Resolves MODE_UNSET once and stores the result in c.alignMode: a RootContainer gets
	 * MODE_DEFAULT, any other container takes computeAlign, falling back to MODE_DEFAULT when that
	 * is also unset. A mode already set is returned as it is.
	 */
	public static final int resolveMode(Container c) {

		if (c.alignMode == BreakItem.MODE_UNSET) {
			c.alignMode = BreakItem.MODE_DEFAULT;
			if (c != null && !(c instanceof RootContainer) &&
					(c.alignMode = c.computeAlign()) == BreakItem.MODE_UNSET)
				c.alignMode = BreakItem.MODE_DEFAULT;
		}
		return c.alignMode;
	}

	public static final boolean isDirty(Container c) {
		return c.needsReflow();
	}

	/**
	 * The first index after a clear becomes dirtyStart and each later one moves dirtyEnd, so
	 * indexes 3, 4 and 5 give the range 3..5; layoutFlow feeds it anchorIndex values.
	 */
	private static void updateRange(Container c, int index) {
		if (c.dirtyStart == -1) {
			c.dirtyStart = index;
		}

		c.dirtyEnd = index;
	}

	/**
	 * -1 at both ends marks an empty range, which flushRange treats as nothing to align.
	 */
	private static void clearRange(Container c) {
		c.dirtyStart = c.dirtyEnd = -1;
	}

	/**
	 * Lays out the children after the current index in lines, continuing
	 * from the previously laid out part.
	 */
	public static final Point layoutFlow(Container c, int measure, int screenWidth,
			int screenHeight, int containerHeight) {

		int childCount = c.size() - 1;

		// Every child is already placed, so the size from the previous pass is returned without
		// touching any child.
		if (c.currentIndex + 1 > childCount) {
			return new Point(c.contentWidth, c.contentHeight);
		}

		Widget  child  = null;

		int wasBreak = 0;
		Widget prevChild  = null;
		int childAlign = 0;
		int maxWidth = 0;

		c.contentHeight  = 0;

		// maxX, taken from screenHeight, is the horizontal limit for wrapping and alignment; maxY
		// is only forwarded to onTap.
		int maxX = screenHeight;
		int maxY = containerHeight;

		if (c.currentIndex < 0) {
			c.lineHeight = 0;
		}

		int bottomEnd = 0;
		int index;

		if (c.alignMode == BreakItem.MODE_UNSET)
			c.alignMode = resolveMode(c);

		// restore the line state of the children already laid out
		if (c.needsLayout) {
			c.needsLayout = false;

			// cursorX holds the y of the current line's top, not an x; both it and lineBottom
			// start from screenWidth, which this method uses as the starting y.
			c.cursorX = screenWidth;

			clearRange(c);

			c.lineBottom = screenWidth;

			for (index = 0; index < c.currentIndex + 1; index++) {

				child = c.getChild(index);
				int bot = child.posY;

				// A child at or below lineBottom starts a new line, so the dirty range restarts
				// and the line top moves to that child.
				if (bot >= (c.lineBottom)) {
					clearRange(c);
					c.cursorX = bot;
				} else if (child instanceof LabelItem) {
					LabelItem lc = (LabelItem)child;

					if (lc.getLineCount() > 1) {
						clearRange(c);
						lc.setWrapped(true);

						// A wrapped label continues on its last line: with posY 20, height 45 and
						// preferred height 15, the line top becomes 50.
						c.cursorX = lc.posY + lc.height - lc.getPreferredHeight();
					} else {
						c.cursorX = Math.min(c.cursorX, bot);
					}
				} else {
					c.cursorX = Math.min(c.cursorX, bot);
				}
				c.lineBottom = Math.max(c.lineBottom, child.posY + child.height);

				updateRange(c, child.anchorIndex);
			}

		}

		for (index = c.currentIndex + 1; index <= childCount; index++) {

			// childAlign is the x to place at, with measure as the left edge, and bottomEnd is the
			// y; the very first child sits at (measure, screenWidth).
			childAlign = measure;
			bottomEnd = screenWidth;

			child = c.getChild(index);
			int prevX = child.posX;
			int prevY = child.posY;
			int prevWidth = child.width;
			int prevHeight = child.height;

			// A break item first aligns the run before it with the old mode, then its own mode
			// applies to the children after it.
			if (child instanceof BreakItem) {

				try {
					c.rangeEnd = index - 1;

					if (isDirty(c)) {
						alignRange(c, c.alignMode, maxX, false);
					}

				} catch (Exception e) {
				}
				if (c.alignMode != ((BreakItem)child).mode) {
					c.alignMode = ((BreakItem)child).mode;
				}
			}

			if (!(child instanceof LabelItem)) {

				child.onTap(maxX, maxY);

				maxWidth = child.getContentWidth();

				// On a page without automatic height, an image map taller than rowHeight marks
				// itself and its predecessor dirty. The break test below then gives it a line of
				// its own, because a dirty predecessor forces a new line for the next child.
				if (!(c.canvas.currentPage.autoHeight) && ((child instanceof ImageMapElement) &&
						child.getContentHeight() > rowHeight)) {
					child.setDirty(true);

					if (index != 0) {
						c.getChild(index - 1).setDirty(true);
					}
				}

			} else {
				// For labels, the text height is what gets tested against the line limit as the
				// width.
				maxWidth = ((LabelItem)child).getTextHeight();
			}

			if (index != 0) {

				prevChild = c.getChild(index - 1);

				childAlign = prevChild.getRight();

				// A focused predecessor in mid-line gets 2 extra units of gap.
				if (childAlign > measure && prevChild.isFocused())
					childAlign += 2;

				// the child does not fit behind the previous one: start a new line
				if ( (prevChild.isDirty() && childAlign > measure)
					|| (childAlign >= maxX
					|| maxWidth + childAlign > maxX)) {
					// Example: maxX 176, a predecessor right edge of 150 and a child width of 40
					// give 190 > 176, so the finished line is bottom-aligned, its run aligned
					// horizontally and the child restarts at x = measure. A -1 from flushRange
					// leaves lineBottom unchanged.
					c.lineBottom = Math.max(c.lineBottom, flushRange(c));
					clearRange(c);

					wasBreak = 1;

					try {
						c.rangeEnd = index - 1;

						if (isDirty(c)) {
							alignRange(c, c.alignMode, maxX, false);
						}

					} catch (Exception e) {
					}

					childAlign = measure;
					c.lineHeight  = child.getPreferredHeight();
				} else if (prevChild instanceof LabelItem) {
					// A predecessor label that wrapped keeps the child on that label's last line:
					// the range restarts at the label and the line top moves to where its last
					// line begins.
					LabelItem lc = (LabelItem)prevChild;

					if (lc.getLineCount() > 1) {
						c.lineBottom = Math.max(c.lineBottom, flushRange(c));
						clearRange(c);
						lc.setWrapped(true);
						updateRange(c, prevChild.anchorIndex);
						c.lineHeight  = prevChild.getPreferredHeight();
						c.cursorX = lc.posY + lc.height - lc.getPreferredHeight();
					}
				}
			}

			// Labels always start at x = measure; the position after the predecessor becomes the
			// indent of their text instead.
			if (child instanceof LabelItem) {
				((LabelItem)child).setIndent(childAlign);
				childAlign = measure;
				child.onTap(maxX, maxY);
			}

			// An empty child takes the current line height, so it still occupies the line.
			if (child.getContentHeight() == 0) {
				child.setSize(0, c.lineHeight);
			}

			if (index > 0) {
				// After a break the new line starts below both the previous line and the
				// predecessor; otherwise the child shares the current line top.
				if (wasBreak != 0) {
					bottomEnd = Math.max(c.lineBottom, prevChild.posY + prevChild.height);
					c.cursorX = bottomEnd;
				} else {
					bottomEnd = c.cursorX;
				}
			}

			child.setPosition(childAlign, bottomEnd);

			c.updateBottom(child.getBottom());
			c.lineBottom = Math.max(c.lineBottom, child.posY + child.height);

			c.lineHeight   = Math.max(c.lineHeight, child.getContentHeight());

			c.contentWidth =  Math.max(c.contentWidth, child.posX + child.width);

			// Only children whose position or size changed are repainted.
			if (child.posX != prevX
					|| child.posY != prevY
					|| child.width != prevWidth
					|| child.height != prevHeight) {
				child.invalidate(0, 0, child.width, child.height);
			}

			updateRange(c, child.anchorIndex);

			// Recording the index after each child lets the next call resume right after it.
			c.currentIndex = index;
			wasBreak = 0;
		}
		c.lineBottom = Math.max(c.lineBottom, flushRange(c));
		// prevContentWidth keeps the children's own extent before contentWidth is widened to at
		// least maxX.
		c.prevContentWidth   = c.contentWidth;
		c.contentWidth  = Math.max(screenHeight, c.contentWidth);

		// The last run has no break after it, so it is aligned here.
		if (c.currentIndex > c.rangeEnd) {
			if (isDirty(c))
				alignRange(c, c.alignMode, maxX, false);
		}

		if (!c.canvas.currentPage.autoHeight) {
			// center oversized image maps in the view
			for (index = 0; index < c.size(); index++) {

				child = c.getChild(index);

				if ((child instanceof ImageMapElement)
						&& child.getContentHeight() > rowHeight) {
					// Example: viewHeight 240 and width 200 give posX 20; a map at least as wide
					// as the view keeps its x.
					int hd = c.viewHeight - child.width;
					if (hd > 0) {
						child.posX = hd / 2;
					}
				}
			}
		}

		// child is now the last child, so contentHeight is its bottom, raised to lineBottom if an
		// earlier line reaches lower.
		c.contentHeight = child.posY + child.height;

		c.contentHeight = Math.max(c.lineBottom, c.contentHeight);

		return new Point(c.contentWidth, c.contentHeight);
	}

	/**
	 * Stacks the container children after the current index one below the other.
	 */
	public static final Point layoutRemaining(Container c, int measure,
			int screenWidth, int screenHeight, int containerHeight) {

		int childCount = c.size() - 1;

		Point cs;

		Container child  = null;
		Container prevChild  = null;

		int maxX = screenHeight;
		int maxY = containerHeight;

		int childAlign;
		int childPosY;

		int bottomEnd = 0;
		int index;

		if (c.currentIndex < 0) {
			c.lineHeight  = 0;
		}

		if (c.alignMode == BreakItem.MODE_UNSET)
			c.alignMode = resolveMode(c);

		// restore the extent of the children already laid out
		for (index = 0; index < c.currentIndex + 1; index++) {
			// Children are cast to Container. The right edges of the children already placed seed
			// bottomEnd, which ends as the widest right edge.
			child = (Container)c.getChild(index);
			bottomEnd = Math.max(bottomEnd, child.posX + child.width);
		}

		for (index = c.currentIndex + 1; index <= childCount; index++) {
			childAlign = measure;
			child = (Container) c.getChild(index);
			int prevX = child.posX;
			int prevY = child.posY;
			int prevWidth = child.width;
			int prevHeight = child.height;

			// Each child is sized through onTap before its preferred height is read.
			child.onTap(maxX, maxY);
			if (index != 0) {
				prevChild = (Container)c.getChild(index - 1);
				childAlign = measure;
				c.lineHeight = child.getPreferredHeight();
			}

			if (child.getContentHeight() == 0) {
				child.setSize(0, c.lineHeight);
			}

			if (index > 0) {
				// Each child sits directly below its predecessor at x = measure, so y accumulates
				// heights: heights 20 and 30 put the third child at 50.
				childPosY = prevChild.posY + prevChild.height;
			} else {
				childPosY = 0;
			}
			child.setPosition(childAlign, childPosY);

			c.lineHeight  = Math.max(c.lineHeight, child.getPreferredHeight());

			bottomEnd = Math.max(bottomEnd, child.posX + child.width);

			if (child.posX != prevX
					|| child.posY != prevY
					|| child.width != prevWidth
					|| child.height != prevHeight) {
				child.invalidateAll();
			}
		}
		c.currentIndex = childCount;

		// When no child was placed in this pass, the size comes from the last child, with
		// screenHeight as the width instead of the measured extent.
		if (child == null) {
			child = (Container)c.getChild(childCount);
			bottomEnd = screenHeight;
		}

		cs = new Point(bottomEnd, child.posY + child.height);

		return cs;
	}

	/**
	 * Aligns the bottoms of the dirty range to the lowest one.
	 *
	 * @return the new bottom of the range, or -1 if nothing was aligned
	 */
	private static  int flushRange(Container c) {

		int dirtyEnd = -1;
		// An empty or single-element range returns -1 at once, since one child has nothing to
		// align against.
		if (c.dirtyStart == -1)
			return dirtyEnd;
		else if (c.dirtyStart == c.dirtyEnd)
			return -1;

		Widget prev;
		boolean flat = true;
		boolean breaks = false;

		int curY = dirtyEnd;

		for (int i = c.dirtyStart; i <= c.dirtyEnd; ++i) {

			prev = c.getChild(i);
			int CH = prev.getBottom();

			// flat stays true only when every child in the range is a Container; such ranges are
			// left as they are.
			if (flat && !(prev instanceof Container)) {
				flat = false;
			}

			if (!breaks && curY != -1 && CH != curY) {
				breaks = true;
			}

			// curY ends as the lowest bottom: bottoms 30, 42 and 36 give 42, with breaks set
			// because they differ.
			curY = Math.max(curY, CH);
		}

		if (breaks && !flat) {

			for (int i = c.dirtyStart; i <= c.dirtyEnd; ++i) {
				prev = c.getChild(i);

				// Spacers, break items and form fields inside the range are not moved, unless one
				// is the last child of the range.
				if (i == c.dirtyEnd || !((prev instanceof Spacer) || (prev instanceof BreakItem) || (prev instanceof FormField))) {
					// Continuing the example, the first child moves down 12 and the third moves
					// down 6, so their bottoms become 42.
					int cCur = curY - prev.getBottom();
					if (cCur != 0) {
						prev.shiftY(cCur);
					}
					// setBreakOffset receives the largest bottom among the children shifted before
					// the last one, or -1 if none was.
					if (i == c.dirtyEnd && prev instanceof LabelItem) {
						((LabelItem)prev).setBreakOffset(dirtyEnd);
					}
					dirtyEnd = Math.max(dirtyEnd, prev.posY + prev.height);
				}
			}
		} else {
			dirtyEnd = -1;
		}

		// Callers combine this with lineBottom through Math.max, so -1 leaves lineBottom
		// unchanged.
		return dirtyEnd;
	}

	/**
	 * Shifts the children of the pending range according to the align direction.
	 */
	public static final void alignRange(Container c, int direction, int screenWidth, boolean blocks) {

		// Horizontal alignment happens only on pages with automatic width or height; otherwise
		// even rangeStart is not advanced.
		if (!(c.canvas.currentPage.autoWidth || c.canvas.currentPage.autoHeight))
			return;

		try {
			if ( direction != c.alignMode) {
				c.alignMode = direction;
			}

			// MODE_DEFAULT only records the mode; the range is then consumed below without moving
			// anything.
			if (direction != BreakItem.MODE_DEFAULT) {

				// An inverted range is repaired: rangeEnd -1 extends it to currentIndex, and any
				// other inverted pair collapses to rangeStart.
				if (c.rangeEnd < c.rangeStart)
					if (c.rangeEnd == -1) {
						c.rangeEnd = c.currentIndex;
					} else {
						c.rangeEnd = c.rangeStart;
					}

				// Returning here leaves rangeStart unchanged, unlike the normal exit.
				if (c.rangeStart == -1
						|| c.rangeEnd   == -1
						) {
					return;
				}

				Widget lastChild = c.getChild(c.rangeEnd);

				// skip trailing break items
				while ((lastChild instanceof BreakItem)
						|| (lastChild instanceof FormField)
						) {
					if (c.rangeEnd > c.rangeStart) {
						c.rangeEnd--;
						lastChild = c.getChild(c.rangeEnd);
					} else {
						break;
					}
				}

				// skip leading break items
				Widget firstChild = c.getChild(c.rangeStart);
				while ((firstChild instanceof BreakItem)
						|| (firstChild instanceof FormField)
						) {
					if (c.rangeEnd > c.rangeStart) {
						c.rangeStart++;
						firstChild = c.getChild(c.rangeStart);
					} else
						break;
				}
				if ((c.rangeStart == c.rangeEnd)
						&& (firstChild instanceof BreakItem
						|| firstChild instanceof FormField)
						) {
					return; // nothing to align
				}

				int offsetX = 0;

				int fromX = lastChild.getRightEdge();

				// Steps back from the end of the run until it reaches a child whose right edge
				// exceeds pageBottom; fromX is that child's right edge, and -1 there ends
				// alignment.
				while (fromX <= c.pageBottom
						&& c.rangeEnd >= c.rangeStart) {
					lastChild = c.getChild(--c.rangeEnd);

					fromX = lastChild.getRightEdge();
				}
				if (fromX == -1) {
					return;
				}

				// Example: viewHeight 240 and fromX 180 give an offset of 60 for MODE_RIGHT and 30
				// for MODE_CENTER; a line wider than the view gets 0.
				if (direction == BreakItem.MODE_RIGHT) {
					offsetX = c.viewHeight - fromX;
				} else if (direction == BreakItem.MODE_CENTER) {
					offsetX = (c.viewHeight
										- fromX  ) / 2;
				}

				if (offsetX < 0)
					offsetX = 0;

				Widget startChild = (c.getChild(c.rangeStart));
				Point rp = startChild.getPosition();
				rp.x += offsetX;
				// If the shifted start lands inside the previous sibling as containsPoint sees it,
				// but not as containsPointNow does, that sibling joins the run.
				if (c.rangeStart - 1 >= 0
						&& c.rangeStart != c.rangeEnd) {
					Widget prevSibling = (c.getChild(c.rangeStart - 1));
					if (prevSibling.containsPoint(rp.x, rp.y)
							&& !prevSibling.containsPointNow(rp.x, rp.y)) {
						c.rangeStart--;
					}
				}

				for (int i = c.rangeStart; i <= c.rangeEnd; ++i) {
					Widget child = c.getChild(i);

					// Children before the last two recompute their shift from the widest right
					// edge among fromX and the following children up to rangeEnd-1. The final flag
					// tells translate which child ends the run.
					int maxRight = offsetX;
					if (i < c.rangeEnd - 1) {
						int max = 0;
						for (int j = i + 1; j < c.rangeEnd; j++) {
							max = Math.max(max, Math.max(fromX, c.getChild(j).getRightEdge()));
						}
						if (direction == BreakItem.MODE_RIGHT) {
							maxRight = c.viewHeight - max;
						} else if (direction == BreakItem.MODE_CENTER) {
							maxRight = (c.viewHeight
												- max  ) / 2;
						}
						if (maxRight < 0)
							maxRight = 0;
					}

					child.translate(direction, maxRight, i == c.rangeEnd);
				}
			}

		} catch (Exception e) {
		}
		// The next run starts after this one; this also runs after a swallowed exception, but not
		// after the early returns.
		c.rangeStart = c.rangeEnd + 1;
	}
}
