/*
 * Wraps an ItemContainer in a scrolled viewport: scrollX and scrollY offset painting, screen
 * coordinates and invalidation, and scrollBy clamps them and sets the edge flags. The bar held in
 * horizontalBar follows scrollY against contentHeight2; the one in verticalBar follows scrollX
 * against fullWidth. onPointerPressed works as the resize step that places both bars and re-clamps
 * the offsets. fullWidth is measured through the absoluteX override during full repaints only.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container with scrolling support.
 */
public final class ScrollPane extends ItemContainer implements UiConstants
{
    /**
     * Page scrolls move by the view height minus this, so one line of the previous page stays
     * visible.
     */
    public static final int lineHeight = Font.getDefaultFont().getHeight();

    private Scrollbar2 verticalBar;
    private Scrollbar2 horizontalBar;
    /**
     * Stays null if the resource cannot be loaded; paintContent then draws no padlock.
     */
    private Image padlockImage = null;
    private int lockX = 0;
    private int lockY = 0;

    // viewport coordinates
    public int scrollY = 0;
    public int scrollX = 0;

    /**
     * Cleared when onPointerPressed sees a new size; while false the bars are re-placed, and the
     * scrollY bar is not painted.
     */
    private boolean layoutDone = false;


    public final int getWidth2()
    {
        return this.contentWidth2;
    }

    public final int getHeight2()
    {
        return this.contentHeight2;
    }

    public final void onPointerReleased(int w, int h) {
        contentWidth2 = w;
        // Five extra pixels go below the reported height, which raises the largest scrollY that
        // scrollBy allows.
        contentHeight2 = h + 5;
    }

    public int contentWidth2 = 0;
    public int contentHeight2 = 0;
    /**
     * Set by scrollBy at the offset limits; pageUp and pageDown read them so a page key pressed at
     * an edge jumps to the first or last element.
     */
    private boolean atTop = false;
    private boolean atBottom = false;

    /**
     * Widest x reached in the last full repaint, or the scaled width of a centred image; it bounds
     * scrollX.
     */
    private int fullWidth;
    // set while a full repaint collects the content width
    private boolean measuring;
    /**
     * Makes the next paintContent draw the scrollX bar even when content fits horizontally;
     * cleared after painting.
     */
    private boolean repaintNeeded;

    public ScrollPane(int aStyle)
    {
        super(aStyle);
        verticalBar = new Scrollbar2(0);
        verticalBar.parent = this;
        horizontalBar = new Scrollbar2(1);
        horizontalBar.parent = this;
        try {
            padlockImage = Image.createImage("/padlock.png");
        } catch (IOException ex) {
        }
    }

    public final void onPointerPressed(int w, int h) {
        // The inner width is w minus the bar thickness and a one-pixel gap, so that value, not w,
        // is compared with the current width.
        if (w - horizontalBar.width - 1 != super.width || h != super.height) {
            layoutDone = false;
        }

        if (w - horizontalBar.width - 1 != super.width) {
            onHide();
        }
        if (!layoutDone) {
            // With the busy indicator shown, the scrollY bar gets h - 14 instead of h and is
            // placed at y 14 instead of 0.
            if (BrowserCanvas.getInstance().isBusyIndicator()) {
                horizontalBar.onPointerPressed(5, h - 13 - 1);
            }
            else {
                horizontalBar.onPointerPressed(5, h);
            }
            verticalBar.onPointerPressed(w - horizontalBar.width, 5);
            verticalBar.setPosition(0, h - verticalBar.height);
            if (BrowserCanvas.getInstance().isBusyIndicator()) {
              horizontalBar.setPosition(w - horizontalBar.width, 14);
            }
            else 
              horizontalBar.setPosition(w - horizontalBar.width, 0);
            horizontalBar.repaint();
            if (fullWidth > super.width) {
                verticalBar.repaint();
            }
          layoutDone = true;
        }

        lockX = w - 10 + 1;
        lockY = 0;

        // Children are laid out in the width left beside the scrollY bar.
        super.onPointerPressed(w - horizontalBar.width - 1, h);
        this.height = h; // sync when resize
        centerOnChild();
        int lastMaxValue = horizontalBar.maxValue;
        horizontalBar.setMaxValue(contentHeight2);
        int lastScrollY = scrollY;
        // After a resize the offset is re-clamped: contentHeight2 600 in a view 250 high turns
        // scrollY 400 into 350; content that fits leaves scrollY unchanged.
        int delta = contentHeight2 - this.height;
        if (delta > 0 && scrollY > delta) {
          scrollY = delta;
        }
        horizontalBar.setScrollPosition(scrollY);
        if (lastMaxValue != contentHeight2 || lastScrollY != scrollY) {
          horizontalBar.repaint();
        }

        lastMaxValue = verticalBar.maxValue;
        verticalBar.setMaxValue(fullWidth);
        lastScrollY = scrollX;
        delta = fullWidth - super.width;
        if (delta > 0 && scrollX > delta) {
          scrollX = delta;
        }
        verticalBar.setScrollPosition(scrollX);
        if (lastMaxValue != fullWidth || lastScrollY != scrollX) {
          verticalBar.repaint();
        }
    }
    
    /**
     * Centering on child element
     */
    public final void centerOnChild() {
      // Centring applies only in page state 115 with exactly one ImageElement child.
      if (host.pageState != 115) return;
      if (getChildCount() != 1) return;
      Widget child = getChild(0);
      if (!(child instanceof ImageElement)) return;
      ImageElement imageElement = (ImageElement)child;
      int ow = imageElement.getWidth2();
      int oh = imageElement.getHeight2();
      int oX = 0;
      int oY = 0;
      int dX = 0;
      int dY = 0;
      // With flag 1 the view centres on the selected map area: if absoluteX gives 300 for an area
      // 40 wide in a 200-wide view, dX = 300 - 100 + 20 = 220.
      if (imageElement.hasFlag((short) 1)) {
        // center by image map
        Rect r = (Rect)imageElement.areas.elementAt(
                             imageElement.selectedIndex);
        dX = absoluteX(r.x) - super.width /2 + r.w / 2;
        dY = absoluteY(r.y) - super.height /2 + r.h / 2;
        if (oh <= super.height) {
          oY = super.height /2 - oh / 2;
        }
        if (ow <= super.width) {
          oX = super.width /2 - ow / 2;
        }
      }
      else {
        // Without a map a smaller image is offset to the middle and a larger one scrolled to its
        // middle: 120 wide in 200 gives oX 40, 300 wide gives dX 50.
        if (ow < super.width) {
          oX = (super.width - ow) / 2;
        }
        else {
          dX = (ow - super.width) / 2;
        }
        if (oh < super.height) {
          oY = (super.height - oh) / 2;
        }
        else  {
          dY = (oh - super.height) / 2;
        }
      }
      imageElement.setPosition(oX, oY);
      // Set before scrollTo so scrollBy clamps dX against the image's scaled width.
      fullWidth = imageElement.getScaledWidth(ow);
      scrollTo(dX, dY);
      setSelectedChild(imageElement);
    }

    /**
     * resets scroll
     */
    public final void reset()
    {
        super.reset();
        scrollX = 0;
        scrollY = 0;
        atBottom = false;
        // atTop starts true, so the first pageUp after a reset calls scrollToTop.
        atTop = true;
    }

    /** Draws content clipped to the viewport, then the scrollbars and the
     * padlock image. */
    private void paintContent(Graphics aGraphics)
    {
        aGraphics.clipRect(0, 0, super.width, super.height);
        int viewportHeight = aGraphics.getClipHeight();
        int viewportWidth = aGraphics.getClipWidth();

        if (viewportWidth > 0 && viewportHeight > 0) {
            int lastWidth = fullWidth;
            // collect full width only on full repaint
            if (viewportWidth >= super.width && viewportHeight >= super.height){
                measuring = true;
                fullWidth = 0;
            }
            // Children paint shifted by the scroll offset; the reverse translate restores pane
            // coordinates for the bars.
            aGraphics.translate(-scrollX, -scrollY);
            super.paint(aGraphics);
            aGraphics.translate(scrollX, scrollY);
            measuring = false;
            if (fullWidth != lastWidth) {
                verticalBar.setMaxValue(fullWidth);
                
                boolean needsCorrection = false;

                // A width change can leave scrollX out of range: content shrinking to 180 in a
                // 200-wide view resets it to 0, content 500 wide with scrollX 350 gives 300.
                if (fullWidth <= super.width && scrollX > 0) {
                    scrollX = 0;
                    needsCorrection = true;
                } else
                if (fullWidth > super.width && scrollX + super.width > fullWidth) {
                    scrollX = fullWidth - super.width;
                    needsCorrection = true;
                }
                if (needsCorrection) {
                    verticalBar.setScrollPosition(scrollX);
                    // repaint if some wrong content was layouted
                    aGraphics.setClip(0, 0, super.width, super.height);
                    aGraphics.translate(-scrollX, -scrollY);
                    // paint2 skips its fill for -2, so white is set for this one fill and -2
                    // restored.
                    if (backgroundColor == -2) {
                        backgroundColor = 0xFFFFFF;
                        paint2(aGraphics);
                        backgroundColor = -2;
                    }
                    super.paint(aGraphics);
                    aGraphics.translate(scrollX, scrollY);

                }
                repaintNeeded = true;
            }
        }
        // The clip is widened past the viewport to take in the bar at the right with its gap and
        // the bar below.
        int clipWidth = Math.max(super.width, host.getBarWidth()) +
                        horizontalBar.width + 1;
        int clipHeight = Math.max(super.height, host.getVisibleHeight()) +
                        verticalBar.height;
        
        aGraphics.setClip(0, 0, clipWidth, clipHeight);

        if (repaintNeeded || fullWidth > super.width) {
            this.paintChild(aGraphics, verticalBar);
        }
        // The scrollY bar is drawn only once onPointerPressed has placed it and content is taller
        // than the view.
        if (contentHeight2 > super.height && layoutDone) {
            this.paintChild(aGraphics, horizontalBar);
        }
        repaintNeeded = false;

        if (BrowserCanvas.getInstance().isBusyIndicator() && padlockImage != null)  {
          aGraphics.translate(lockX, lockY);
          aGraphics.setColor(0x000000);
          aGraphics.drawImage(padlockImage, 0, 0, 
                   Graphics.LEFT | Graphics.TOP);
          aGraphics.translate(-lockX, -lockY);
        }
    }

    /** Virtual paint method. draws component in a straightforward manner */
    public final void paint(Graphics aGraphics)
    {
        paintContent(aGraphics);
    }

    public final int absoluteX(int x) {
        x = super.absoluteX(x);
        // In a measuring paint each x converted here raises fullWidth to the furthest point
        // reached.
        if (measuring) {
            fullWidth = Math.max(fullWidth, x);
        }
        return x;
    }

    public final void paint2(Graphics g) {
        if (backgroundColor != -2) {
            int color = g.getColor();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, super.width, super.height);
            g.setColor(color);
        }
    }

    public final int limitHeight(int aKey, int anAction) {
        int wasScrolled = super.limitHeight(aKey, anAction);
        // On a negative result in page state 115 with an image map, the view re-centres on the
        // selected area as in centerOnChild and 0 is returned instead.
        if (wasScrolled < 0 && host.pageState == 115) {
            // handle top / bottom move for image with map.
            ImageElement img = (ImageElement)asWidget();
            if (img.hasFlag((short) 1)) {
                Rect area = (Rect)img.areas.elementAt(img.selectedIndex);
                
                int dX = absoluteX(area.x) - super.width /2 + area.w / 2;
                int dY = absoluteY(area.y) - super.height /2 + area.h / 2;
                scrollTo(dX, dY);
                return 0;
            }
            
        }
        // A scroll requested for keys 1 or -1 is applied here and selection moved the same way;
        // zeroing the deltas stops it being applied twice.
        if (wasScrolled > 0 && scrollRequested && (aKey == 1 || aKey == -1)) {
            // apply the requested scroll
            scrollBy(scrollDeltaX, scrollDeltaY);
            moveSelection(aKey == -1 ? -1 : 1);
            scrollDeltaX = 0;
            scrollDeltaY = 0;
        }
        return wasScrolled;
    }

    /** Schedules repaint in whole viewport */
    public final void repaint()
    {
        // invalidate subtracts the offset again, so the region passed on starts at the pane
        // origin.
        invalidate(scrollX, scrollY, super.width + 1, super.height);
    }

    /** Schedules repaint of container's area using coordinates in container's
     * system */
    public final void invalidate(int left, int top, int width, int height)
    {
        super.invalidate(left - scrollX, top - scrollY, width, height);
    }

    /**
     * Scrolls vertical view up by one visible area size and moves selection
     * by grid step.
     */
    public final void pageUp(boolean aRotate) {
        // Already at the top, the key goes to scrollToTop, which also focuses the first element.
        if (atTop) {
            scrollToTop();
            atTop = false;
        } else {
            // If getHeight3 returns 200 and lineHeight is 16, the view moves up 184 and scrollBy
            // stops it at 0.
            scrollBy(0, -(getHeight3() - lineHeight));
            if (aRotate) {
                moveSelection(-1);
            }
        }
    }

    /**
     * Scrolls vertical view down by one visible area size and moves selection
     * by grid step.
     */
    public final void pageDown(boolean aRotate ) {
        if (atBottom) {
            scrollToBottom();
            atBottom = false;
        } else {
            int delta = 0;
            scrollBy(0, getHeight3() - lineHeight);
            if (aRotate) {
                moveSelection(1);
            }
        }
    }

    /** Shifts current selection in given direction */
    public final void moveSelection(int anAction)
    {
        // try to select visible child
        Widget lSelected = this.asWidget();
        // If focus cannot move and the focused widget is active but out of view, its focus is
        // released.
        if (!moveFocus(anAction) && lSelected != null &&
            lSelected.isActive() && !isInViewAt(lSelected, 0, 0)) {
            lSelected.releaseFocus();
        }
    }

    /** Moves selection to specified element */
    public final void scrollToElement(Widget anElement)
    {
        // find if element is above or below current scrollY
        int x = anElement.absoluteX(0);
        int y = anElement.absoluteY(0);
        int action = (y > this.scrollY) ? 1 : -1;
        scrollTo(x, y);
        moveSelection(action);
    }


    /** Scrolls document to top (y=0) with selection of first element */
    public final void scrollToTop() {
        this.scrollTo(0, 0);
        if (getChildCount() > 0) {
            activateSelected();
            this.moveFocus(1);
        }
        atBottom = false;
    }
    
    public final void scrollToBottom() {
        this.scrollTo(0, contentHeight2);
        if (getChildCount() > 0) {
            activateSelected();
            moveFocus(-1);
        }
        atTop = false;
    }

    /** Returns on-screen coordinate corresponding to given coordinate
     * in container. */
    public final int screenX(int aX) {
        if (parent != null) {
            return parent.screenX(aX - scrollX);
        } else {
            return aX - scrollX;
        }
    }

    public final int screenY(int aY) {
        if (parent != null) {
            return parent.screenY(aY - scrollY);
        } else {
            return aY - scrollY;
        }
    }

    public final int localX(int x) {
        if (parent != null) {
            return parent.screenX(x - scrollX);
        }
        else {
            return x - scrollX;
        }
    }

    public final int localY(int y) {
        if (parent != null) {
            return parent.screenY(y - scrollY);
        }
        else {
            return y - scrollY;
        }
    }

    // ---------- item container implementation -------------------------------


    /** Returns available view width taking into account scrollbar */
    public final int getViewWidth() {
        int barWidth = verticalBar.visible ? verticalBar.getThickness() : 0;
        return super.getViewWidth() - barWidth;
    }

    /** Returns available view height taking into account scrollbar */
    public final int getViewHeight() {
        int barHeight = horizontalBar.getExtent();
        return super.getViewHeight() - barHeight;
    }

    /** Creates boundaries object relative to container's viewport */
    public final Rect createBounds() {
        Rect result = new Rect();
        result.x = scrollX;
        result.y = scrollY;
        result.w = getViewHeight();
        result.h = getViewWidth();
        return result;
    }

    /** Scrolls by given shift preserving selection */
    public final void scrollBy(int dx, int dy)
    {
        int oldX = scrollX;
        int oldY = scrollY;
        scrollX += dx;
        scrollY += dy;
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        
        // dy becomes the largest scrollY: content 500 tall in a 200 view gives 300, so scrolling
        // 250 from 100 stops at 300 and sets atBottom. Content no taller than the view pins
        // scrollY at 0.
        dy = contentHeight2 - super.height;
        if (dy <= 0) {
            scrollY = 0;
            atBottom = true;
        }
        else if (scrollY > dy) {
            scrollY = dy;
            atBottom = true;
        }
        else if (scrollY == dy) {
            atBottom = true;
        }
        else
            atBottom = false;
        
        // dx likewise becomes the largest scrollX from fullWidth; narrower content pins scrollX at
        // 0.
        dx = fullWidth - super.width;
        if (dx > 0 && scrollX > dx) {
          scrollX = dx;
        }
        else if (dx <= 0) {
          scrollX = 0;
        }

        if (scrollX != oldX) {
            // the x-position scrollbar needs repaint
            repaintNeeded = true;
        }
        
        // Bar positions are always updated, but each bar repaints only when its offset changed or
        // repaintNeeded is set.
        horizontalBar.setScrollPosition(scrollY);
        verticalBar.setScrollPosition(scrollX);
        repaint();
        if (repaintNeeded) {
            verticalBar.repaint();
        }
        if (oldY != scrollY) {
            horizontalBar.repaint();
        }
        if (scrollY == 0) {
            atTop = true;
        }
        else
            atTop = false;
    }

    /** Scrolls to given position preserving selection */
    public final void scrollTo(int x, int y) {
        // Targets become deltas so all clamping and flag updates stay in scrollBy.
        scrollBy(x - scrollX, y - scrollY);
    }
}
