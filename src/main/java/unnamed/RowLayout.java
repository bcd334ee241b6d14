/*
 * Arranges a container's children in horizontal rows. arrangeLines shifts each row sideways for
 * centre or right alignment. arrangeRow shifts children vertically for top, centre or bottom
 * alignment. Both rows and lines are found from the children's existing positions: a child whose
 * top is at or below the bottom of the current group starts a new one. A second alignment is
 * stored in bits 14–15 of the inherited flags. The gaps come from two optional numeric attributes.
 */
package unnamed;

import java.util.Vector;

public final class RowLayout extends Container implements Drawable {
    public int gapX;
    public int gapY;

    /**
     * Both gaps default to 1. If reading either attribute throws, both gaps are reset to 1, even
     * one that was already read.
     */
    public RowLayout(final int n, final Attributes attributes, final int n2, final int n3) {
        super(n2, n3, 1);
        this.gapX = 1;
        this.gapY = 1;
        try {
            if (attributes.containsKey(10812)) {
                this.gapX = attributes.decimalByKey(10812);
            }
            if (attributes.containsKey(13685)) {
                this.gapY = attributes.decimalByKey(13685);
            }
        }
        catch (Exception ex) {
            this.gapX = 1;
            this.gapY = 1;
        }
    }

    /**
     * When the content is wider than the canvas label width, the height is raised to at least half
     * that width. A label width of 200 gives at least 100.
     */
    public final int getPreferredHeight() {
        final int preferredHeight = super.getPreferredHeight();
        final int contentWidth = this.getContentWidth();
        final int maxContentWidth = BrowserCanvas.getInstance().getLabelWidth();
        if (contentWidth > maxContentWidth) {
            final int n;
            if (preferredHeight < (n = maxContentWidth >> 1)) {
                return n;
            }
        }
        return preferredHeight;
    }

    // bits 14-15 of the flags hold this alignment
    public final void setAlignment2(final int n) {
        this.flags &= ~0xC000;
        // The value is masked to two bits, so 2 is stored as 0x8000 and any larger bits are
        // dropped.
        this.flags |= (n << 14 & 0xC000);
    }

    public final int getAlignment2() {
        return (this.flags & 0xC000) >> 14;
    }

    /**
     * Only alignments 2 (centre) and 3 (right) move anything. The available width is the container
     * width minus n2.
     */
    public final void arrangeLines(final int n, final int n2) {
        if (n == 2 || n == 3) {
            final int size = this.children.size();
            final int n3 = this.width - n2;
            final Vector vector = new Vector(size);
            int n4 = -1;
            int n5 = 0;
            int n6 = -1;
            for (int i = 0; i < size; ++i) {
                final Item2 item2;
                if ((item2 = (Item2)this.children.elementAt(i)).originY >= n4) {
                    // This closes the previous line. The first call has an empty group and does
                    // nothing.
                    this.alignGroup(n, vector, n3, n5, n6);
                    vector.removeAllElements();
                    n6 = (n5 = item2.originX) + item2.width;
                    n4 = item2.originY + item2.height;
                }
                else {
                    // The child overlaps the current line, so it joins it and widens the line's
                    // vertical and horizontal extent.
                    n4 = Math.max(n4, item2.originY + item2.height);
                    n5 = Math.min(n5, item2.originX);
                    n6 = Math.max(n6, item2.originX + item2.width);
                }
                vector.addElement(item2);
            }
            this.alignGroup(n, vector, n3, n5, n6);
        }
    }

    /**
     * Shifts every child of one line by the same amount. For right alignment, the shift moves the
     * line's right edge to i. For centre alignment, it moves the line's midpoint to i/2. With
     * i=100, a left edge of 0 and a right edge of 60, the shift is 40 for right and 20 for centre.
     */
    private void alignGroup(final int n, final Vector vector, final int i, final int n2, final int n3) {
        int n5;
        if ((n5 = vector.size()) > 0) {
            int n4 = 0;
            if (n == 3) {
                n4 = i - n3;
            }
            else if (n == 2) {
                n4 = i - n3 - n2 >> 1;
            }
            if (n4 != 0) {
                for (int j = 0; j < n5; ++j) {
                    ((Item2)vector.elementAt(j)).adjustOrigin(n, n4, false);
                }
            }
        }
    }

    /**
     * The flag b is set when any child after the first, with a non-zero height, starts at or below
     * the bottom of the children before it. That means the content spans several lines. Without
     * that, each child is aligned on its own. With it, the whole block moves together so its
     * relative layout is kept.
     */
    public final void arrangeRow(final int n, final int n2) {
        final int size;
        if ((size = this.children.size()) < 1) {
            return;
        }
        boolean b = false;
        int min = Integer.MAX_VALUE;
        int max = 0;
        Item2 item2 = null;
        for (int i = 0; i < size; ++i) {
            final Item2 item3;
            final int y;
            if ((y = (item3 = (Item2)this.children.elementAt(i)).originY) >= max && i > 0 && !b && item3.height != 0) {
                b = true;
            }
            final int n3 = y;
            min = Math.min(min, n3);
            max = Math.max(max, n3 + item3.height);
        }
        // i2 is the height available for alignment, after subtracting n2.
        final int i2 = this.height - n2;
        if (!b) {
            for (int k = 0; k < size; ++k) {
                item2 = (Item2)this.children.elementAt(k);
                final int n4;
                if (n == 3) {
                    n4 = i2 - item2.originY - item2.height;
                }
                else if (n == 2) {
                    // Centres each child in i2. With i2=40, originY 0 and a height of 10, the
                    // shift is 15, which places the child at 15 to 25.
                    n4 = i2 - (item2.originY << 1) - item2.height >> 1;
                }
                else {
                    // Any alignment other than 2 or 3 moves the child to the top (y 0).
                    n4 = -item2.originY;
                }
                if (n4 != 0) {
                    item2.adjustOriginY(n4);
                }
            }
            return;
        }
        if (n == 3 || n == 1) {
            final int n5;
            if (n == 3) {
                // For a multi-line block, bottom alignment moves its lowest edge to i2, and top
                // alignment moves its highest edge to 0.
                n5 = i2 - max;
            }
            else {
                n5 = -min;
            }
            if (n5 != 0) {
                for (int l = 0; l < size; ++l) {
                    item2 = (Item2)this.children.elementAt(l);
                    item2.adjustOriginY(n5);
                }
            }
            return;
        }
        // Centring shifts the block by half the difference between the space below it and the
        // space above it. Alignments other than 1, 2 and 3 leave a multi-line block where it is.
        if (n == 2 && min != (i2 - max)) {
            final int n6;
            if ((n6 = (i2 - max) - min >> 1) == 0) {
                return;
            }
            for (int n7 = 0; n7 < size; ++n7) {
                item2 = (Item2)this.children.elementAt(n7);
                item2.adjustOriginY(n6);
            }
        }
    }
}
