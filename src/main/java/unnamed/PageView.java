/*
 * Scrollable viewport that lays out and paints page content, a vertical and a horizontal scroll
 * bar and, while a load is pending, a security icon. relayout sizes the bars and children, paint
 * draws the content shifted by scrollX and scrollY, and scrollBy2 is where scroll offsets are
 * clamped, bar values set and the viewport repainted. A full repaint measures the page width and
 * the topmost field through translateXVia. When fieldMoved reports that this field moved, the next
 * relayout scrolls so that it keeps its place on screen. Integer flags record bar layout, reaching
 * the top or bottom, and pending horizontal bar redraws.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageView extends Container implements Drawable
{

    // default font height, used as the scroll step
    public static final int fontHeight2;
    // scroll bar components
    private ScrollBar horizontalBar;
    private ScrollBar verticalBar;
    // icons for reporting connection security
    private Image secureIcon;
    private Image insecureIcon;
    // coordinates of the security icon
    private int iconX;
    private int iconY;
    // position of the top left corner of the viewport
    public int scrollY;
    public int scrollX;
    // full size of the page
    public int contentWidth2;
    public int contentHeight2;
    // accurate width of the page
    private int pageWidth;
    // topmost field found during the last full repaint and its vertical position
    private Item2 focusedField;
    private int minFieldY;

    public final int getContentWidth2()
    {
        return contentWidth2;
    }

    public final int getContentHeight()
    {
        return contentHeight2;
    }

    /**
     * Content size is taken as given, with topOffset added to the height, the same extra room
     * scrollToFocus adds.
     */
    public final void onPointerMove(int width, int height)
    {
        this.contentWidth2 = width;
        this.contentHeight2 = height + BrowserCanvas.topOffset;
    }

    /**
     * Flag 16384 is set once relayout has placed the bars, 32768 by scrollBy2 when scrollY is 0,
     * and 65536 when scrollY reaches the bottom; all start cleared.
     */
    public PageView(int id)
    {
        super(id, 25);
        this.iconX = 0;
        this.iconY = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        this.contentWidth2 = 0;
        this.contentHeight2 = 0;
        this.minFieldY = Integer.MAX_VALUE;
        this.setFlag(16384, false);
        this.setFlag(32768, false);
        this.setFlag(65536, false);
        this.horizontalBar = new ScrollBar(0);
        this.horizontalBar.parent = this;
        this.verticalBar = new ScrollBar(1);
        this.verticalBar.parent = this;

        // A missing image leaves its field null, and paintContent2 then skips drawing the icon.
        try
        {
            this.secureIcon = Image.createImage("/padlockSecure.png");
            this.insecureIcon = Image.createImage("/padlockNotSecure.png");
        }
        catch (IOException e)
        {
            // the security icons are optional
        }

    }

    /**
     * Children get availableWidth less the vertical bar's width and one pixel, while the bars are
     * placed over the full available area.
     */
    public final void relayout(int availableWidth, int availableHeight, boolean forceLayout)
    {
        // Scroll bars have to be laid out again if the
        // parent dimensions have changed
        if (availableWidth - this.verticalBar.width - 1 != this.width || availableHeight != this.height)
        {
            this.setFlag(16384, false);
        }
        // A width change also invalidates the children's layout; a height change alone only
        // repositions the bars.
        if (availableWidth - this.verticalBar.width - 1 != this.width)
        {
            this.resetLayoutTree();
        }

        if (!this.hasFlag(16384))
        {
            // While a load is pending, the vertical bar is 14 pixels shorter and starts at y 14,
            // leaving the top right strip to the icon drawn at iconX and iconY.
            if (BrowserCanvas.getInstance().hasPendingLoad())
            {
                this.verticalBar.setSize(BrowserCanvas.topOffset, availableHeight - 13 - 1);
            }
            else
            {
                this.verticalBar.setSize(BrowserCanvas.topOffset, availableHeight);
            }

            // Both bars are topOffset thick: the vertical one is topOffset wide, and the
            // horizontal one is topOffset high and pinned to the bottom edge.
            this.horizontalBar.setSize(availableWidth - this.verticalBar.width, BrowserCanvas.topOffset);
            this.horizontalBar.setPosition(0, availableHeight - this.horizontalBar.height);
            if (BrowserCanvas.getInstance().hasPendingLoad())
            {
                this.verticalBar.setPosition(availableWidth - this.verticalBar.width, 14);
            }
            else
            {
                this.verticalBar.setPosition(availableWidth - this.verticalBar.width, 0);
            }

            this.verticalBar.updateRegion();
            if (this.pageWidth > this.width)
            {
                this.horizontalBar.updateRegion();
            }

            this.setFlag(16384, true);
        }

        this.iconX = availableWidth - 13 + 1;
        this.iconY = 0;
        boolean updateVertical = true;
        // Flag 524288 comes from fieldMoved. Layout runs inside synchronized(this) so the
        // synchronized paint and scrollBy2 cannot interleave with it.
        if (this.hasFlag(524288) && this.focusedField != null)
        {
            synchronized (this)
            {
                Item2 field = this.focusedField;
                int oldFieldY = this.minFieldY;
                super.layoutChildren(availableWidth - this.verticalBar.width - 1, availableHeight);
                this.setFlag(524288, false);
                int shift;
                // Example: the recorded topmost field was at y 200 and now lays out at y 260, so
                // the view scrolls down 60 and the field stays put on screen. The clamping block
                // below is skipped, because scrollBy2 already clamps the offset and sets the bar.
                if ((shift = field.translateY(0) - oldFieldY) != 0)
                {
                    // keep the field at the same place on screen
                    updateVertical = false;
                    this.verticalBar.setRange(this.contentHeight2);
                    this.scrollBy2(0, shift);
                }
                else
                {
                    this.repaintViewport();
                }
            }
        }
        else
        {
            this.setFlag(524288, false);
            if (forceLayout)
            {
                super.layoutChildren(availableWidth - this.verticalBar.width - 1, availableHeight);
            }
        }

        this.height = availableHeight;
        // scrollToFocus runs after height is assigned, because its centering reads this.height.
        this.scrollToFocus();
        if (updateVertical)
        {
            int oldRange = this.verticalBar.range;
            this.verticalBar.setRange(this.contentHeight2);
            int oldScrollY = this.scrollY;
            int maxScroll;
            // Example: contentHeight2 1000, height 300 and scrollY 800 give maxScroll 700, so
            // scrollY drops to 700. Content that fits leaves scrollY untouched here.
            if ((maxScroll = this.contentHeight2 - this.height) > 0 && this.scrollY > maxScroll)
            {
                this.scrollY = maxScroll;
            }

            this.verticalBar.setValue(this.scrollY);
            if (oldRange != this.contentHeight2 || oldScrollY != this.scrollY)
            {
                this.verticalBar.updateRegion();
            }
        }

        // The same clamping is applied horizontally against pageWidth, the width measured at the
        // last full repaint.
        int oldRange = this.horizontalBar.range;
        this.horizontalBar.setRange(this.pageWidth);
        int oldScrollX = this.scrollX;
        int maxScroll;
        if ((maxScroll = this.pageWidth - this.width) > 0 && this.scrollX > maxScroll)
        {
            this.scrollX = maxScroll;
        }

        this.horizontalBar.setValue(this.scrollX);
        if (oldRange != this.pageWidth || oldScrollX != this.scrollX)
        {
            this.horizontalBar.updateRegion();
        }
    }

    /**
     * True only when screenState is 115 and the view's single child is a Group, the case that
     * scrollToFocus centers.
     */
    private boolean hasFocusedControl()
    {
        return BrowserCanvas.getInstance().screenState == 115 && this.getChildCount() == 1 && this.getChild(0) instanceof Group;
    }

    /**
     * With group flag 128, the viewport is centred on the area at index areaMap.count of
     * areaMap.history, and a group no larger than the view is centred in it. Otherwise, a smaller
     * group is centred and a larger one is scrolled to its middle. Example: width 240 and group
     * width 400 give targetX 80; group width 100 gives offsetX 70.
     */
    public final void scrollToFocus()
    {
        if (this.hasFocusedControl())
        {
            Group group = (Group) this.getChild(0);
            int groupWidth = group.getWidth2();
            int groupHeight = group.getHeight3();
            this.contentWidth2 = groupWidth;
            this.contentHeight2 = groupHeight + BrowserCanvas.topOffset;
            int offsetX = 0;
            int offsetY = 0;
            int targetX = 0;
            int targetY = 0;
            if (group.hasFlag(128))
            {
                OffscreenBuffer area = (OffscreenBuffer) group.areaMap.history.elementAt(group.areaMap.count);
                targetX = this.translateX(area.x) - this.width / 2 + area.width / 2;
                targetY = this.translateY(area.y) - this.height / 2 + area.height / 2;
                if (groupHeight <= this.height)
                {
                    offsetY = this.height / 2 - groupHeight / 2;
                }

                if (groupWidth <= this.width)
                {
                    offsetX = this.width / 2 - groupWidth / 2;
                }

            }
            else
            {
                if (groupWidth < this.width)
                {
                    offsetX = (this.width - groupWidth) / 2;
                }
                else
                {
                    targetX = (groupWidth - this.width) / 2;
                }

                if (groupHeight < this.height)
                {
                    offsetY = (this.height - groupHeight) / 2;
                }
                else
                {
                    targetY = (groupHeight - this.height) / 2;
                }
            }

            group.setPosition(offsetX, offsetY);
            // pageWidth is set from the group's right edge, including its offset, before scrollTo
            // clamps against it.
            this.pageWidth = group.translateX(groupWidth);
            this.scrollTo(targetX, targetY);
            this.setFocusedChild(group);
        }
    }

    /**
     * Returning to the top sets the top flag and clears the bottom one.
     */
    public final void clearChildren()
    {
        super.clearChildren();
        this.scrollX = 0;
        this.scrollY = 0;
        this.setFlag(65536, false);
        this.setFlag(32768, true);
    }

    private void paintContent2(Graphics graphics)
    {
        graphics.clipRect(0, 0, this.width, this.height);

        int clipHeight = graphics.getClipHeight();
        int clipWidth;
        // With an empty clip inside the viewport, no content is painted, but the bars and icon
        // still are.
        if ((clipWidth = graphics.getClipWidth()) > 0 && clipHeight > 0)
        {
            int oldPageWidth = this.pageWidth;
            // Only a repaint covering the whole viewport restarts the measurement. translateXVia
            // only sees fields painted during it, so a partial repaint would measure too small a
            // width.
            if (clipWidth >= this.width && clipHeight >= this.height)
            {
                // a full repaint measures the page width and the topmost field again
                this.setFlag(131072, true);
                this.pageWidth = 0;
                this.focusedField = null;
                this.minFieldY = Integer.MAX_VALUE;
            }

            // Children are painted in page coordinates by translating by the negative scroll
            // offsets, and the translation is undone afterwards.
            int translateY = this.scrollY;
            int translateX = this.scrollX;
            graphics.translate(-translateX, -translateY);
            super.paint(graphics);
            graphics.translate(translateX, translateY);
            this.setFlag(131072, false);
            if (this.pageWidth != oldPageWidth)
            {
                this.horizontalBar.setRange(this.pageWidth);
                boolean scrollChanged = false;
                // Example: width 240, new pageWidth 300 and scrollX 100 make scrollX 60, lining
                // the page's right edge up with the view's.
                if (this.pageWidth <= this.width && this.scrollX > 0)
                {
                    this.scrollX = 0;
                    scrollChanged = true;
                }
                else if (this.pageWidth > this.width && this.scrollX + this.width > this.pageWidth)
                {
                    this.scrollX = this.pageWidth - this.width;
                    scrollChanged = true;
                }

                if (scrollChanged)
                {
                    this.horizontalBar.setValue(this.scrollX);
                    // The whole viewport is painted again at the new offset. With bgColor -2
                    // paintContent fills nothing, so 16777215 (white in MIDP RGB) is set only for
                    // this fill to clear the old pixels, and -2 is then restored.
                    graphics.setClip(0, 0, this.width, this.height);
                    translateY = this.scrollY;
                    translateX = this.scrollX;
                    graphics.translate(-translateX, -translateY);
                    if (this.bgColor == -2)
                    {
                        this.bgColor = 16777215;
                        this.paintContent(graphics);
                        this.bgColor = -2;
                    }

                    super.paint(graphics);
                    graphics.translate(translateX, translateY);
                }

                // Makes the code below draw the horizontal bar even if the page no longer exceeds
                // the width.
                this.setFlag(262144, true);
            }
        }

        // The clip grows past the viewport, to the larger of it and the canvas sizes plus the bar
        // thickness, so the bars and icon can be drawn.
        graphics.setClip(0, 0, Math.max(this.width, BrowserCanvas.getInstance().getLabelWidth()) + this.verticalBar.width + 1, Math.max(this.height, BrowserCanvas.getInstance().getVisibleHeight()) + this.horizontalBar.height);
        if (this.hasFlag(262144) || this.pageWidth > this.width)
        {
            this.paintChild(graphics, this.horizontalBar);
        }

        if (this.contentHeight2 > this.height && this.hasFlag(16384))
        {
            this.paintChild(graphics, this.verticalBar);
        }

        this.setFlag(262144, false);
        if (BrowserCanvas.getInstance().hasPendingLoad())
        {
            Image icon;
            // secureIcon is chosen when the canvas's needsRepaint is set, and insecureIcon
            // otherwise; anchor 20 is Graphics.TOP | Graphics.LEFT.
            if ((icon = BrowserCanvas.getInstance().needsRepaint ? this.secureIcon : this.insecureIcon) != null)
            {
                graphics.translate(this.iconX, this.iconY);
                graphics.setColor(0);
                graphics.drawImage(icon, 0, 0, 20);
                graphics.translate(-this.iconX, -this.iconY);
            }
        }

    }

    /**
     * Synchronized like scrollBy2 and relayout's anchored layout, so scroll offsets do not change
     * in the middle of a paint.
     */
    public final synchronized void paint(Graphics graphics)
    {
        this.paintContent2(graphics);
    }

    /**
     * While flag 131072 is set, the largest extent is kept as pageWidth, and the field with the
     * smallest y becomes focusedField.
     */
    public final int translateXVia(int position, Item2 field)
    {
        int extent = super.translateXVia(position, field);
        int fieldY;
        if (this.hasFlag(131072))
        {
            this.pageWidth = Math.max(this.pageWidth, extent);
            if ((fieldY = field.translateY(0)) < this.minFieldY)
            {
                this.focusedField = field;
                this.minFieldY = fieldY;
            }
        }

        return extent;
    }

    /**
     * Only a field at or above the recorded topmost field sets the flag, and only while it is
     * clear; relayout clears it after its anchored layout.
     */
    public final void fieldMoved(Item2 field)
    {
        int fieldY;
        if (!this.hasFlag(524288) && this.focusedField != null && (fieldY = field.translateY(0)) <= this.minFieldY)
        {
            this.setFlag(524288, true);
        }

    }

    /**
     * bgColor -2 means no fill; the caller's color is restored after filling.
     */
    public final void paintContent(Graphics graphics)
    {
        if (this.bgColor != -2)
        {
            int color = graphics.getColor();
            graphics.setColor(this.bgColor);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(color);
        }

    }

    /**
     * On screen state 115 with group flag 128, a negative superclass result recenters the view on
     * the group's current area and returns 0. A positive result makes the view scroll one font
     * height itself and then ask the superclass again.
     */
    public final int scrollBy(int direction, int step)
    {
        int result;
        Group group;
        if ((result = super.scrollBy(direction, step)) < 0 && BrowserCanvas.getInstance().screenState == 115 && (group = (Group) this.getDeepFocused()).hasFlag(128))
        {
            OffscreenBuffer area = (OffscreenBuffer) group.areaMap.history.elementAt(group.areaMap.count);
            this.scrollTo(this.translateX(area.x) - this.width / 2 + area.width / 2, this.translateY(area.y) - this.height / 2 + area.height / 2);
            return 0;
        }
        else
        {
            if (result > 0)
            {
                int maxScroll;
                Item2 focused = this.getDeepFocused();
                // Direction 1 scrolls right while there is horizontal room, otherwise returns to
                // the left edge and moves down one line. Other directions scroll left, or from the
                // left edge move up one line and to the far right, where scrollBy2 clamps x.
                if (direction == 1)
                {
                    if ((maxScroll = this.pageWidth - this.width) > 0 && this.scrollX < maxScroll)
                    {
                        this.scrollBy2(PageView.fontHeight2, 0);
                    }
                    else if (this.scrollY + this.height < this.contentHeight2)
                    {
                        this.scrollBy2(-this.scrollX, PageView.fontHeight2);
                    }
                }
                else if (this.scrollX > 0)
                {
                    this.scrollBy2(-PageView.fontHeight2, 0);
                }
                else if (this.scrollY > 0)
                {
                    if ((maxScroll = this.pageWidth - this.width) > 0)
                    {
                        this.scrollBy2(maxScroll, -PageView.fontHeight2);
                    }
                    else
                    {
                        this.scrollBy2(0, -PageView.fontHeight2);
                    }
                }

                result = super.scrollBy(direction, step);
                // The item focused before scrolling is detached when canPlace rejects it at the
                // new offsets.
                if (focused != null && !this.canPlace(focused, 0, 0))
                {
                    focused.detachFromParent();
                }
            }

            return result;
        }
    }

    public final void repaintViewport()
    {
        this.repaintRegion(this.scrollX, this.scrollY, this.width + 1, this.height);
    }

    /**
     * Takes page coordinates and converts them to viewport ones by subtracting the scroll offsets.
     */
    public final void repaintRegion(int x, int y, int width, int height)
    {
        super.repaintRegion(x - this.scrollX, y - this.scrollY, width, height);
    }

    /**
     * Clamps both offsets to between 0 and content size less view size, keeps the top and bottom
     * flags in step, sets the bar values, repaints the viewport, and redraws only the bars whose
     * value moved. Example: contentHeight2 1000, height 300, scrollY 650 and dy 100 give 750,
     * which is clamped to 700 and sets flag 65536.
     */
    public final synchronized void scrollBy2(int dx, int dy)
    {
        int oldScrollX = this.scrollX;
        int oldScrollY = this.scrollY;
        this.scrollX += dx;
        this.scrollY += dy;
        if (this.scrollX < 0)
        {
            this.scrollX = 0;
        }

        if (this.scrollY < 0)
        {
            this.scrollY = 0;
        }

        int maxScroll;
        // Content no taller than the view pins scrollY to 0 and counts as being at the bottom.
        if ((maxScroll = this.contentHeight2 - this.height) <= 0)
        {
            this.scrollY = 0;
            this.setFlag(65536, true);
        }
        else if (this.scrollY > maxScroll)
        {
            this.scrollY = maxScroll;
            this.setFlag(65536, true);
        }
        else if (this.scrollY == maxScroll)
        {
            this.setFlag(65536, true);
        }
        else
        {
            this.setFlag(65536, false);
        }

        if ((maxScroll = this.pageWidth - this.width) > 0 && this.scrollX > maxScroll)
        {
            this.scrollX = maxScroll;
        }
        else if (maxScroll <= 0)
        {
            this.scrollX = 0;
        }

        if (this.scrollX != oldScrollX)
        {
            this.setFlag(262144, true);
        }

        this.verticalBar.setValue(this.scrollY);
        this.horizontalBar.setValue(this.scrollX);
        this.repaintViewport();
        if (this.hasFlag(262144))
        {
            this.horizontalBar.updateRegion();
        }

        if (oldScrollY != this.scrollY)
        {
            this.verticalBar.updateRegion();
        }

        if (this.scrollY == 0)
        {
            this.setFlag(32768, true);
        }
        else
        {
            this.setFlag(32768, false);
        }
    }

    public final void scrollTo(int x, int y)
    {
        this.scrollBy2(x - this.scrollX, y - this.scrollY);
    }

    /**
     * Scrolls so the field's top left, clamped at 0, becomes the viewport's top left, then
     * activates the field; the position is also printed to standard output.
     */
    public final void focusField(Item2 field)
    {
        this.requestFocus();
        OffscreenBuffer bounds = new OffscreenBuffer();
        field.fillSize(bounds);
        int fieldX = field.translateX(bounds.x);
        int fieldY = field.translateY(bounds.y);
        System.out.println("Field " + field + " index " + field.childIndex + " x " + fieldX + " y " + fieldY);
        int targetX = fieldX < 0 ? 0 : fieldX;
        int targetY = fieldY < 0 ? 0 : fieldY;
        this.scrollBy2(targetX - this.scrollX, targetY - this.scrollY);
        field.activateSelf();
        this.repaintViewport();
    }

    public final OffscreenBuffer createBounds()
    {
        OffscreenBuffer bounds;
        (bounds = new OffscreenBuffer()).x = this.scrollX;
        bounds.y = this.scrollY;
        bounds.width = this.getScreenHeight();
        bounds.height = this.getScreenWidth();
        return bounds;
    }

    /**
     * True when the field's vertical span overlaps the range from scrollY up to scrollY plus
     * getScreenWidth(). Example: scrollY 100 and a screen value of 300 accept a field at y 390
     * with height 20, and also one at y 80 with height 20 that ends exactly at y 100.
     */
    public final boolean canContain(Item2 field)
    {
        int top = this.scrollY;
        int bottom = top + this.getScreenWidth();
        int fieldTop = field.translateY(0);
        int fieldBottom = fieldTop + field.height;
        if (fieldTop < bottom && fieldBottom >= top)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A press that reaches the top sets flag 32768 in scrollBy2. The next press calls scrollToTop,
     * which also moves focus forward, and clears the flag. An ordinary step scrolls getHeight2()
     * less one fontHeight2, so a line of overlap stays visible.
     */
    public final void pageUp(boolean moveFocus)
    {
        if (this.hasFlag(32768))
        {
            this.scrollToTop();
            this.setFlag(32768, false);
        }
        else
        {
            this.scrollBy2(0, -(this.getHeight2() - PageView.fontHeight2));
            if (moveFocus)
            {
                this.moveFocus2(-1);
            }

        }
    }

    /**
     * Mirrors pageUp, using bottom flag 65536 and scrollToBottom.
     */
    public final void pageDown(boolean moveFocus)
    {
        if (this.hasFlag(65536))
        {
            this.scrollToBottom();
            this.setFlag(65536, false);
        }
        else
        {
            this.scrollBy2(0, this.getHeight2() - PageView.fontHeight2);
            if (moveFocus)
            {
                this.moveFocus2(1);
            }
        }
    }

    /**
     * Focus moves only when nothing is focused or canPlace rejects the focused item; if moveFocus
     * then fails, an active focused item is detached.
     */
    public final void moveFocus2(int direction)
    {
        Item2 focused;
        if (((focused = this.getDeepFocused()) == null || focused != null && !this.canPlace(focused, 0, 0)) && !this.moveFocus(direction))
        {
            if (focused != null && focused.isActiveInParent())
            {
                focused.detachFromParent();
            }
        }

    }

    /**
     * The direction follows whether the field lies below the current scrollY, so the focus search
     * heads toward it.
     */
    public final void scrollToField(Item2 field)
    {
        int fieldX = field.translateX(0);
        int fieldY = field.translateY(0);
        int direction = fieldY > this.scrollY ? 1 : -1;
        this.scrollTo(fieldX, fieldY);
        this.moveFocus2(direction);
    }

    public final void scrollToTop()
    {
        this.scrollTo(0, 0);
        if (this.getChildCount() > 0)
        {
            this.requestFocus();
            this.moveFocus(1);
        }

        this.setFlag(65536, false);
    }

    public final void scrollToBottom()
    {
        // contentHeight2 is beyond the limit, and scrollBy2 clamps it to contentHeight2 minus
        // height.
        this.scrollTo(0, this.contentHeight2);
        if (this.getChildCount() > 0)
        {
            this.requestFocus();
            this.moveFocus(-1);
        }

        this.setFlag(32768, false);
    }

    /**
     * Removes the scroll offset, then lets each ancestor convert further.
     */
    public final int parentTranslateX(int x)
    {
        return this.parent != null ? this.parent.parentTranslateX(x - this.scrollX) : x - this.scrollX;
    }

    public final int parentTranslateY(int y)
    {
        return this.parent != null ? this.parent.parentTranslateY(y - this.scrollY) : y - this.scrollY;
    }

    public final int translateXUp(int x)
    {
        return this.parent != null ? this.parent.parentTranslateX(x - this.scrollX) : x - this.scrollX;
    }

    public final int translateYUp(int y)
    {
        return this.parent != null ? this.parent.parentTranslateY(y - this.scrollY) : y - this.scrollY;
    }

    /**
     * The horizontal bar's height is subtracted only while that bar is shown.
     */
    public final int getScreenWidth()
    {
        return super.getScreenWidth() - (this.horizontalBar.isShown() ? this.horizontalBar.getHeight3() : 0);
    }

    static
    {
        // Computed once at class load; pageUp, pageDown and scrollBy use it as the line step.
        fontHeight2 = Font.getDefaultFont().getHeight();
    }
}
