/*
 * Lays out a container's child widgets by shifting their positions. Rows are found from the
 * children's vertical positions, and each row is moved sideways for right or centre alignment. The
 * whole set of children is moved up or down for bottom or middle alignment. The two mode fields
 * are read from a text index at construction and fall back to 1 if reading fails.
 */
package unnamed;

import java.util.Vector;

public final class GroupLayout extends ItemContainer implements UiConstants {
    
    public int spacingMode = 1;
    public int fillMode = 1;
    public int startIndex = -1;
    public int endIndex = -1;

    /**
     * If either lookup throws, both modes go back to 1, even a mode that was already read
     * successfully.
     */
    public GroupLayout(int unusedParam, TextIndex index, int parentContainer) {
        super(parentContainer);
        try {
            if (index.contains(10812)) {
                spacingMode = index.getDecimal(10812);
            }
            if (index.contains(13685)) {
                fillMode = index.getDecimal(13685);
            }
        } catch (Exception e) {
            this.fillMode = 1;
            this.spacingMode = 1;
        }
    }

    public final void alignItems(int ioAlignment, int ul) {
        // Left alignment, and any other value, leaves all positions unchanged.
        if (ioAlignment != Alignment.ALIGN_CENTER && ioAlignment != Alignment.ALIGN_RIGHT)
        {
            return;
        }
        int n = children.size();
        int i2 = width - ul;
        Vector line = new Vector(n);
        // y holds the lowest bottom edge of the current row. Starting at -1 makes the first child
        // open a row, and the call that flushes the still-empty line then does nothing.
        int y = -1;
        int minX = 0, maxX = -1;

        for (int i = 0; i < n; i++) {
            Widget item = (Widget) children.elementAt(i);
            // A child whose top is at or below the current row's bottom starts a new row. A child
            // that sits higher overlaps the row, so it joins it and widens the row's x span.
            if (item.posY >= y) {
                // New line encountered
                alignGroup(ioAlignment, line, i2, minX, maxX);
                line.removeAllElements();
                minX = item.posX;
                maxX = minX + item.width;
                y = item.posY + item.height;
            } else {
                // Still on the same line
                y = Math.max(y, item.posY + item.height);
                minX = Math.min(minX, item.posX);
                maxX = Math.max(maxX, item.posX + item.width);
            }
            line.addElement(item);
        }
        // Aligns the last row, which the loop itself never flushes.
        alignGroup(ioAlignment, line, i2, minX, maxX);
    }

    private void alignGroup(int rowAlignment, Vector rowElements, int ioWidth, int rowMinX, int rowMaxX) {
        int n;
        if ((n = rowElements.size()) > 0) {
            int xOffset = 0;
            if (rowAlignment == Alignment.ALIGN_RIGHT) {
                xOffset = ioWidth - rowMaxX;
            } else if (rowAlignment == Alignment.ALIGN_CENTER) {
                // Centres the span minX..maxX. With ioWidth 100, minX 10 and maxX 50, the offset
                // is 20, so the row runs from 30 to 70 with 30 free on each side.
                xOffset = (ioWidth - rowMaxX - rowMinX) >> 1;
            }
            
            if (xOffset != 0) {
                for (int i = 0; i < n; i++) {
                    Widget item = (Widget) rowElements.elementAt(i);
                    item.adjustPosition(rowAlignment, xOffset, false);
                }
            }
        }
    }

    public final void distributeItems(int ioAlignment, int lineHeight) {
        int n;
        if ((n = children.size()) < 1) {
            return;
        }
        int itemTop;
        int itemLeft = Integer.MAX_VALUE; // smallest top
        int itemRight = 0; // largest bottom
        
        for (int i = 0; i < n; i++) {
            itemTop = ((Widget) children.elementAt(i)).posY;
            int itemBottom = ((Widget) children.elementAt(i)).height;
            itemLeft = Math.min(itemLeft, itemTop);
            itemRight = Math.max(itemRight, itemTop + itemBottom);
        }
        // Vertical space that remains once lineHeight is taken off.
        int ioHeight = height - lineHeight;
        
        if (ioAlignment == Alignment.ALIGN_BOTTOM) {
            int topOffset = ioHeight - itemRight;
            // Bottom alignment only moves items down, so items that already reach or pass the
            // bottom stay where they are.
            if (topOffset <= 0) {
                return;
            }
            for (int i = 0; i < n; i++) {
                ((Widget) children.elementAt(i)).shiftY(topOffset);
            }
        } else {
            if (ioAlignment != Alignment.ALIGN_MIDDLE) {
                return;
            }
            int availableSpace = ioHeight - itemRight;
            if (itemLeft != availableSpace) {
                // With ioHeight 100, top 10 and bottom 50, the offset is (50-10)>>1 = 20, so the
                // items then span 30..70. The offset can be negative, which moves items up, and
                // the shift rounds toward negative infinity.
                int middleOffset = (availableSpace - itemLeft) >> 1;
                if (middleOffset == 0) {
                    return;
                }
                for (int i = 0; i < n; i++) {
                    ((Widget) children.elementAt(i)).shiftY(middleOffset);
                }
            }
        }
    }
}
