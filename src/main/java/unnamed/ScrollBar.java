/*
 * Keeps the geometry of a scroll thumb and draws it as a vertical bar (mode 1) or a horizontal bar
 * (mode 0). setHeight, setWidth, setRange and setValue recompute the thumb's start and length from
 * the track length, the current value and the range. A range of 0 leaves the thumb unchanged,
 * which avoids dividing by zero. paint draws nothing when the thumb would fill the whole track,
 * and it records with flag 128 whether the bar was drawn, which isShown reports.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Item2 {
    /**
     * Pixel offset of the thumb from the bar's start, including the margin and a 2-pixel border.
     */
    private int thumbStart;
    private int value;
    private int thumbLength;
    public int range;
    /**
     * 1 for a vertical bar sized from height, and 0 for a horizontal bar sized from width.
     */
    private int vertical;
    private int horizontalTrack;
    private int verticalTrack;
    private int trackEnd;
    private static final byte leftMargin = BrowserCanvas.scrollMargin;
    private static final byte topMargin = BrowserCanvas.scrollMargin;

    public ScrollBar(final int vertical) {
        this.thumbStart = 0;
        this.value = 0;
        // flag 128 marks the bar as shown
        this.setFlag(128, false);
        this.vertical = vertical;
    }

    public final boolean isShown() {
        return this.hasFlag(128);
    }

    public final void setSize(final int width, final int height) {
        this.setHeight(height);
        this.setWidth(width);
    }

    public final void setHeight(final int height) {
        this.height = height;
        // Track length along the height: the height minus both margins and 6 pixels. This is used
        // by vertical bars.
        this.horizontalTrack = this.height - ScrollBar.leftMargin * 2 - 2 - 4;
        this.trackEnd = this.height + 13 + 1;
        if (this.range == 0 || this.vertical != 1) {
            return;
        }
        if (BrowserCanvas.getInstance().hasPendingLoad()) {
            // Thumb length is the track scaled by the visible length over the range, plus 3. With
            // track 90, height 100 and range 300, that gives 90*99/300+3 = 32. While a load is
            // pending, trackEnd stands in for the visible length.
            this.thumbLength = this.horizontalTrack * (this.trackEnd - 1) / this.range + 3;
        }
        else {
            this.thumbLength = this.horizontalTrack * (this.height - 1) / this.range + 3;
        }
        // With value 150, a range of 300, track 90 and a margin of 2, the thumb starts at 45+4 =
        // 49.
        this.thumbStart = this.value * this.horizontalTrack / this.range + ScrollBar.leftMargin + 1 + 1;
    }

    public final void setWidth(final int width) {
        this.width = width;
        this.verticalTrack = this.width - ScrollBar.topMargin * 2 - 2 - 4;
        if (this.range == 0 || this.vertical != 0) {
            return;
        }
        this.thumbLength = this.verticalTrack * (this.width - 1) / this.range + 1;
        this.thumbStart = this.value * this.verticalTrack / this.range + ScrollBar.topMargin + 1 + 1;
    }

    public final void setValue(final int value) {
        // An unchanged value returns early without recomputing.
        if (value == this.value) {
            return;
        }
        this.value = value;
        if (this.range == 0) {
            return;
        }
        if (this.vertical != 1) {
            this.thumbStart = this.value * this.verticalTrack / this.range + ScrollBar.topMargin + 1 + 1;
            return;
        }
        this.thumbStart = this.value * this.horizontalTrack / this.range + ScrollBar.leftMargin + 1 + 1;
    }

    public final void setRange(final int range) {
        if (range == this.range) {
            return;
        }
        // A zero range is ignored and the previous range is kept.
        if (range != 0) {
            this.range = range;
            if (this.vertical == 1) {
                if (BrowserCanvas.getInstance().hasPendingLoad()) {
                    this.thumbLength = this.horizontalTrack * (this.trackEnd - 1) / this.range + 3;
                }
                else {
                    this.thumbLength = this.horizontalTrack * (this.height - 1) / this.range + 3;
                }
                this.thumbStart = this.value * (this.horizontalTrack - 1) / this.range + ScrollBar.leftMargin + 1 + 1;
            }
            else {
                this.thumbLength = this.verticalTrack * (this.width - 1) / this.range + 1;
                this.thumbStart = this.value * this.verticalTrack / this.range + ScrollBar.topMargin + 1 + 1;
            }
        }
    }

    public final void updateRegion() {
        int x = this.originX;
        int y = this.originY;
        if (this.parent != null) {
            x += this.parent.originX;
            y += this.parent.originY;
        }
        // The bar's position is converted by one level of parent offset before the region is
        // repainted.
        BrowserCanvas.getInstance().repaintRegion(x, y, this.width, this.height);
    }

    public final void paint(final Graphics graphics) {
        final int color = graphics.getColor();
        final int strokeStyle = graphics.getStrokeStyle();
        // A thumb at least as long as its track means there is nothing to scroll, so the bar is
        // marked hidden and not drawn.
        if ((this.vertical == 0 && this.thumbLength >= this.verticalTrack) || (this.vertical == 1 && this.thumbLength >= this.horizontalTrack)) {
            this.setFlag(128, false);
            return;
        }
        this.setFlag(128, true);
        graphics.setStrokeStyle(0);
        if (this.vertical == 1) {
            BrowserCanvas.drawVerticalBar(graphics, this.thumbStart - 1, this.height, this.thumbLength);
        }
        else {
            BrowserCanvas.drawHorizontalBar(graphics, this.thumbStart - 1, this.width, this.thumbLength);
        }
        // Restores the caller's colour and stroke after the canvas helpers draw the bar.
        graphics.setColor(color);
        graphics.setStrokeStyle(strokeStyle);
    }
}
