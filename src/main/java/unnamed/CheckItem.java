/*
 * Draws a bordered button with a text label. Its checked look depends on whether the parent
 * reports it as the active child. Layout sizes it from the shared class font, capped at the canvas
 * label width. Painting fills a framed box and then draws the text in a contrasting colour. The
 * attribute constructor fills text, key and an optional index. Activation (event 1029) tells the
 * parent to update, remove or add this item in its notifier, depending on mode.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckItem extends Item2 implements Drawable, Labelled {
    public static Font font;
    public static int fontHeight;
    public int mode;
    public String text;
    public int index;
    private String label;
    public String key;
    public String hint;

    public final int getIndex() {
        return this.index;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void layoutChildren(final int n, final int n2) {
        // Font height plus 3 pixels of padding above and below the text, plus 2 rows for the
        // shadow line drawn under the frame. For example, a 14-pixel font gives a height of 22.
        this.height = CheckItem.fontHeight + 6 + 2;
        int width;
        // Text width plus 6 pixels. It falls back to the label width when the sum is zero or wider
        // than the canvas allows, so a 300-pixel label on a 200-pixel label width is laid out 200
        // wide.
        if ((width = CheckItem.font.stringWidth(this.text) + 4 + 2) == 0 || width > BrowserCanvas.getInstance().getLabelWidth()) {
            width = BrowserCanvas.getInstance().getLabelWidth();
        }
        this.width = width;
    }

    public final int getBottom() {
        // Baseline of the text, which paintItem draws 3 pixels below the item's top.
        return this.originY + 3 + CheckItem.font.getBaselinePosition();
    }

    public final void paint(final Graphics graphics) {
        graphics.getColor();
        this.paintItem(graphics);
    }

    /**
     * Checked only while attached to a parent that names this item as its active child. A detached
     * item always reads as unchecked.
     */
    public final boolean isChecked() {
        return this.parent != null && this.parent.isActiveChild(this);
    }

    public final void paintItem(final Graphics graphics) {
        // n and n2 are the frame's right and bottom edges: one pixel inside the width, and three
        // above the height so the shadow rows fit. For a 46x22 item they are 45 and 19.
        final int n = this.width - 1;
        final int n2 = this.height - 1 - 2;
        if (this.isChecked()) {
            this.drawFrame(graphics, n, n2);
        }
        else {
            this.drawFrame(graphics, n, n2);
        }
        if (this.isChecked()) {
            // White text when checked, black otherwise, so it contrasts with the fill that
            // drawFrame chose.
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(0);
        }
        graphics.setFont(CheckItem.font);
        // Anchor 20 is TOP|LEFT, so the text starts 3 pixels in from the frame's corner.
        graphics.drawString(this.text, 3, 3, 20);
    }

    /**
     * Draws a rounded box in the item's local coordinates. The interior fill depends on the
     * checked state. The top and left edges are light, the bottom and right edges are darker, and
     * a third colour draws a shadow one pixel beyond the bottom and right.
     */
    public final void drawFrame(final Graphics graphics, final int n, final int n2) {
        if (this.isChecked()) {
            graphics.setColor(3190471);
        }
        else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(1, 1, n - 1, n2 - 1);
        graphics.setColor(12829635);
        // Edges stop 3 pixels short of each corner; the short diagonal strokes below round the
        // corners off.
        graphics.drawLine(3, 0, n - 3, 0);
        graphics.drawLine(0, 3, 0, n2 - 3);
        graphics.drawLine(1, 1, 2, 1);
        graphics.drawLine(1, 1, 1, 2);
        graphics.drawLine(n - 1, 1, n - 2, 1);
        graphics.drawLine(n - 1, 1, n - 1, 2);
        graphics.drawLine(1, n2 - 1, 2, n2 - 1);
        graphics.drawLine(1, n2 - 1, 1, n2 - 2);
        graphics.setColor(8158332);
        graphics.drawLine(3, n2, n - 3, n2);
        graphics.drawLine(n, 3, n, n2 - 3);
        graphics.drawLine(n - 1, n2 - 1, n - 2, n2 - 1);
        graphics.drawLine(n - 1, n2 - 1, n - 1, n2 - 2);
        graphics.setColor(13684944);
        // Shadow lines sit at n2+1 and n+1, offset by one pixel from the dark edge, giving a
        // drop-shadow effect.
        graphics.drawLine(4, n2 + 1, n - 3 + 1, n2 + 1);
        graphics.drawLine(n + 1, 4, n + 1, n2 - 3 + 1);
        graphics.drawLine(n - 3 + 1, n2, n, n2);
        graphics.drawLine(n, n2 - 3 + 1, n, n2);
    }

    /**
     * Starts with no text, an index of -1 and no key or hint. The builder argument is not used
     * here.
     */
    public CheckItem(final int mode, final HtmlPageBuilder htmlPageBuilder) {
        this.mode = 0;
        this.text = null;
        this.index = -1;
        this.label = null;
        this.key = null;
        this.hint = null;
        this.mode = mode;
        this.setSelectable(true);
    }

    public CheckItem(final Attributes attributes, final HtmlPageBuilder htmlPageBuilder, final int n) {
        this(n, htmlPageBuilder);
        final int index;
        // indexOfKey returns -1 when the attribute is absent. In that case the text falls back to
        // one of two stock strings, chosen by mode.
        if ((index = attributes.indexOfKey(12850)) != -1) {
            this.text = attributes.stringAt(index);
        }
        else {
            this.text = ((n == 1) ? Strings2.get(140) : Strings2.get(170));
        }
        // The key is paired with the text by appendDebug when mode is 2.
        this.key = attributes.stringByKey(12026);
        if (attributes.indexOfKey(3617) != -1) {
            // The index stays -1 unless attribute 3617 is present.
            this.index = Item2.readIntAttr(attributes);
        }
        this.setSelectable(true);
    }

    public final void appendDebug(final StringBuffer sb) {
        // Only mode 2 items contribute an escaped key=text pair; other modes append nothing.
        if (this.mode == 2) {
            sb.append(String.valueOf(TextUtil.escape(this.key)) + '=' + TextUtil.escape(this.text));
        }
    }

    /**
     * Maps mode to a fixed value: mode 2 gives 64, mode 1 gives 128, and any other mode gives 4.
     */
    public final int getPriority() {
        int n = 0;
        if (this.mode == 2) {
            n = 64;
        }
        else if (this.mode == 1) {
            n = 128;
        }
        else {
            n = 4;
        }
        return n;
    }

    public final boolean hitTestParent(final int n, final int n2) {
        // Event 1029 is consumed here and returns true without reaching the superclass. All other
        // events go to Item2. Mode 1 updates the item in the parent's notifier, mode 0 removes it,
        // and any other mode adds it.
        if (n == 1029) {
            if (this.mode == 1) {
                this.parent.updateInNotifier(this);
            }
            else if (this.mode == 0) {
                this.parent.removeFromNotifier(this);
            }
            else {
                this.parent.addToNotifier(this);
            }
            return true;
        }
        return super.hitTestParent(n, n2);
    }

    public final int getPreferredHeight() {
        // Matches the height that layoutChildren sets.
        return CheckItem.fontHeight + 6 + 2;
    }

    public final int getPreferredWidth() {
        // Unlike layoutChildren, this width is not capped at the label width.
        return CheckItem.font.stringWidth(this.text) + 4 + 2;
    }

    public final String getHint() {
        return this.hint;
    }

    static {
        // The weight switches with BrowserCanvas.useCompactLayout; fontHeight is cached once per
        // class, not per item.
        CheckItem.font = Font.getFont(0, BrowserCanvas.useCompactLayout ? 0 : 1, 8);
        CheckItem.fontHeight = CheckItem.font.getHeight();
    }
}
