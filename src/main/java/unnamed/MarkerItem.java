/*
 * Draws a small status marker at the right edge of its box: a filled or hollow circle, a small
 * square or a text tag. The marker is raised so it sits just above the anchor given by the first
 * child of a TwoPaneLayout parent's main pane. setIconFromCode picks the iconType from a code,
 * setState changes the shape used for type 1, and layoutChildren sizes the item from measureWidth
 * and getPreferredHeight. The marker is never selectable.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MarkerItem extends Item2 implements Drawable {
    /**
     * Used only when iconType is 1: 1 draws a filled circle, 2 a hollow circle, and values above 2
     * a square. State 0 draws nothing.
     */
    private int state;
    /**
     * 0 draws nothing, 1 follows state, 2 is a filled circle, 3 is a hollow circle, 4 is a square
     * and 5 is text.
     */
    public int iconType;
    public String text;
    private Font font;
    private int color;

    public MarkerItem(final Font font, final int color) {
        this.state = 0;
        this.iconType = 0;
        this.text = null;
        this.font = null;
        this.color = 0;
        this.font = font;
        this.color = color;
    }

    public final void paint(final Graphics graphics) {
        int max = 0;
        final int n = 0;
        final int width = this.width;
        final int n2 = 7;
        int anchorY;
        // The marker's top is placed one preferred height above the anchor and clamped to 0. For
        // example, an anchor of 5 with a height of 8 gives 0.
        if ((anchorY = this.getAnchorY() - this.getPreferredHeight()) < 0) {
            anchorY = 0;
        }
        graphics.setColor(this.color);
        switch (this.iconType) {
            case 1: {
                if (this.state == 1) {
                    // A 7-pixel circle whose right edge is 10 pixels in from the item's right
                    // edge.
                    graphics.fillArc(width - n2 - 10, anchorY - 2, n2, n2, max, 360);
                    break;
                }
                if (this.state == 2) {
                    graphics.drawArc(width - n2 - 10, anchorY - 2, n2, n2, max, 360);
                    break;
                }
                if (this.state > 2) {
                    // The 5-pixel square keeps the same 10-pixel right inset as the circles.
                    graphics.fillRect(width - 5 - 10, anchorY - 3, 5, 5);
                    break;
                }
                break;
            }
            case 2: {
                graphics.fillArc(width - n2 - 10, anchorY - 2, n2, n2, max, 360);
                break;
            }
            case 3: {
                graphics.drawArc(width - n2 - 10, anchorY - 2, n2, n2, max, 360);
                break;
            }
            case 4: {
                graphics.fillRect(width - 5 - 10, anchorY - 3, 5, 5);
                break;
            }
            case 5: {
                final int n3 = this.font.stringWidth(this.text) + 4 + 5;
                final String text = this.text;
                // n is 0, so the text is right-aligned: it starts its measured width plus 9 pixels
                // in from the right edge.
                final int n4 = width - n3 - n - n - n;
                // The text is drawn in a style derived from the item font, and the plain font is
                // restored afterwards.
                graphics.setFont(BrowserCanvas.deriveFont(this.font, 4));
                graphics.drawString(text, n4, anchorY + 1 + n, 20);
                graphics.setFont(this.font);
                break;
            }
        }
    }

    public final int getPreferredHeight() {
        // Circles are 7 pixels tall, and squares (type 4, or type 1 with state above 2) are 5.
        // Text uses the font height. One extra pixel is added to each.
        int height = 7;
        switch (this.iconType) {
            case 1: {
                if (this.state > 2) {
                    height = 5;
                    break;
                }
                break;
            }
            case 5: {
                height = this.font.getHeight();
                break;
            }
            case 4: {
                height = 5;
                break;
            }
        }
        return height + 1;
    }

    public final void layoutChildren(final int n, final int n2) {
        this.setSize(this.measureWidth(), this.getPreferredHeight());
    }

    public final boolean isSelectable() {
        return false;
    }

    public final void setState(final int state) {
        // Negative states are ignored, so the previous state stays.
        if (state < 0) {
            return;
        }
        this.state = state;
    }

    public final int measureWidth() {
        // Icons use a fixed width of 17 pixels. Text markers use the text width plus 9.
        int width = 17;
        switch (this.iconType) {
            case 5: {
                width = this.font.stringWidth(this.text) + 4 + 5;
                break;
            }
        }
        return width;
    }

    /**
     * Five codes map to fixed types, and 770 clears the marker to type 0. -1 leaves the current
     * type, and every other code falls back to type 1, whose shape comes from state.
     */
    public final void setIconFromCode(final int n) {
        if (n == -1) {
            return;
        }
        if (n == 710) {
            this.iconType = 2;
            return;
        }
        if (n == 230) {
            this.iconType = 3;
            return;
        }
        if (n == 490) {
            this.iconType = 4;
            return;
        }
        if (n == 770) {
            this.iconType = 0;
            return;
        }
        if (n == 1130) {
            this.iconType = 1;
            return;
        }
        this.iconType = 1;
    }

    // bottom edge of the first child in the parent's main pane, or 0
    public final int getAnchorY() {
        Container mainPane = null;
        int n = 0;
        if (this.parent != null && this.parent instanceof TwoPaneLayout) {
            mainPane = ((TwoPaneLayout)this.parent).mainPane;
        }
        if (mainPane != null) {
            final int childCount;
            if ((childCount = mainPane.getChildCount()) > 0) {
                final Item2 child;
                if ((child = mainPane.getChild(0)) != null) {
                    // Uses the child's preferred height rather than its laid-out height.
                    return child.originY + child.getPreferredHeight();
                }
            }
        }
        return n;
    }

    public final int getPreferredWidth() {
        // Falls back to the measured width until a width has been set.
        if (this.width == 0) {
            return this.measureWidth();
        }
        return this.width;
    }
}
