/*
 * Base for laid-out page elements: a position relative to the parent container, a size, and a byte
 * of state bits. Coordinate conversion, invalidation, key dispatch and active-child changes are
 * handed to the parent, so a widget with no parent answers locally and repaints nothing.
 * Subclasses supply paint and may override the sizing, event, submission and styling hooks, whose
 * defaults do nothing or return the plain width and height. drawTooltip is a static helper that
 * paints a label box next to a rectangle.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Theme {
    public int anchorIndex     = -1;
    /**
     * ASCII '1' and '0' as single-byte arrays.
     */
    public static final byte[] oneByte  = new byte[]{49};
    public static final byte[] zeroByte = new byte[]{48};
    public Container parent    = null;
    /**
     * Bit 1 selectable, 4 visible, 8 focused, 16 dirty, 32 locked; 71 sets bits 1 and 4 and clears
     * 8, 16 and 32, so a new widget is visible and selectable but not focused, dirty or locked.
     */
    private byte flags   = 71;
    public int posX  = -1;
    public int posY  = -1;
    public int width  = 0;
    public int height = 0;
    private static Font font     = Font.getFont(64, 0, 8);

    public final boolean isFocused() {
        return (flags & 8) != 0;
    }

    public final void setFocused(boolean flag) {
        if (flag) {
            flags |= 8;
        } else {
            // -9 equals ~8, so only the focused bit is cleared; the other setters use ~16, ~4 and
            // ~1 the same way.
            flags &= -9;
        }
    }

    public void markDirty() {
        flags |= 16;
    }

    public final boolean isDirty() {
        return (flags & 16) != 0;
    }

    public final void setDirty(boolean flag) {
        if (flag) {
            flags |= 16;
        } else {
            flags &= -17;
        }
    }

    public int getRight() {
        return posX + getContentWidth();
    }

    public int getRightEdge() {
        return getRight();
    }

    public void translate(int dx, int dy, boolean clamp) {
        posX += dy;
    }

    public void shiftY(int delta) {
        posY += delta;
        if (parent != null) {
            parent.updateExtent(getBottom());
        }
    }

    public int getBottom() {
        return posY + height;
    }

    public Widget getSelf() {
        return this;
    }

    /**
     * Adds this widget's posX and passes the sum to the parent's toScreenX; with no parent x is
     * returned as is, so that widget acts as the root.
     */
    public int toScreenX(int x) {
        return parent != null ? parent.toScreenX(x + posX) : x;
    }

    public final int toScreenY(int y) {
        return parent != null ? parent.toScreenY(y + posY) : y;
    }

    public int adjustX(int x) {
        return parent != null ? parent.adjustX(x) : x;
    }

    public int adjustY(int y) {
        return parent != null ? parent.adjustY(y) : y;
    }

    public int toParentX(int x) {
        return parent != null ? parent.toParentX(x + posX) : x;
    }

    public int toParentY(int y) {
        return parent != null ? parent.toParentY(y + posY) : y;
    }

    public void refresh(boolean flag) {
        toScreenX(width);
    }

    public void invalidateAll() {
        invalidate(0, 0, width, height);
    }

    public void invalidate(int x, int y, int w, int h) {
        if (parent != null) {
            // The rectangle is moved from this widget's coordinates into the parent's before
            // forwarding; with no parent nothing is invalidated.
            x += posX;
            y += posY;

            parent.invalidate(x, y, w, h);
        }
    }

    public boolean isVisible() {

        return (flags & 4) != 0;
    }

    public final void setVisible(boolean flag) {
        if (flag) {
            flags |= 4;
        } else {
            flags &= -5;
        }
    }

    public int adjustHeight(int i, int j) {
        return j;
    }

    /**
     * Only visible widgets can be activated; FormField overrides isVisible to return false, so it
     * is never activated.
     */
    public boolean activateSelf() {
        if (isVisible()) {
            if (parent != null) {
                parent.setActiveChild(this);
            }
            invalidateAll();
            return true;
        }
        return false;
    }

    public boolean acceptChild() {
        return parent != null && parent.isActiveChild(this);
    }

    public void detach() {
        // The parent's active child is cleared only if it is this widget, so another active child
        // stays in place; the repaint happens either way.
        if (acceptChild() && parent != null) {
            parent.setActiveChild(null);
        }
        invalidateAll();
    }

    public boolean containsPoint(int x, int y) {
        return Rect.contains(x, y, posX, posY, width, height);
    }

    public final boolean containsPointNow(int x, int y) {
        return Rect.touches(x, y, posX, posY, width, height);
    }

    /**
     * Unlike containsPoint, which compares against parent-relative posX and posY, this checks
     * screen coordinates from toScreenX(0) and toScreenY(0).
     */
    public final boolean containsScreenPoint(int x, int y) {
        return Rect.contains(x, y, toScreenX(0), toScreenY(0), width, height);
    }

    public void onTap(int x, int y) {
    }

    public abstract void paint(Graphics g);

    public void setSize(int w, int h) {
        width  = w;
        height = h;
    }

    public void onMove(int x, int y) {
    }

    public int getWidth2() {
        return width;
    }

    public int getHeight2() {
        return height;
    }

    public void onLayout() {
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public Point getPosition() {
        return new Point(posX, posY);
    }

    public boolean dispatchKey(int keyCode, int repeatCount) {
        if (parent != null) {
            return parent.dispatchKey(keyCode, repeatCount);
        }
        return false;
    }

    public int getKind() {
        return 0;
    }

    public void onAttach(Widget parentWidget) {
    }

    public String getLabel() {
        return null;
    }

    public boolean writeTo(OutputStream out) throws IOException {
        return false;
    }

    public static final int readStyleCode(DataSource var) {
        return var.getInt(3617);
    }

    public int getIndex() {
        return -1;
    }

    /**
     * If escape yields null, only the index and '=' are written; the result is true whenever no
     * IOException is thrown.
     */
    public final boolean writeParam(int index, byte[] value, OutputStream out) throws IOException {
        out.write(Integer.toString(index).getBytes());
        out.write('=');

        String str = new String(value, "UTF-8");
        str = Escaper.escape(str);

        if (str != null) {
            value = str.getBytes("UTF-8");
            out.write(value);
        }

        return true;
    }

    /**
     * Returns null without drawing for a null string or one ending in a lowercase image extension;
     * otherwise returns the drawn box in the graphics' translated coordinates.
     */
    public static final Rect drawTooltip(Graphics graphics, String s, Rect rect) {
        if (s == null || s.endsWith(".gif") || s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".bmp") ||
            s.endsWith(".png")) {
            return null;
        }

        int labelX = 0;
        int labelY = 0;
        int boxHeight = BrowserCanvas.getInstance().getContentHeight();
        int maxWidth = BrowserCanvas.getInstance().getLabelWidth();
        int smallestIndex = 0;
        int labelHeight = font.getHeight() + 4;
        int charsEnd = s.length();
        int charsStart = 0;

        // Shorten the text until it fits in maxWidth
        int labelWidth;
        // When the text is too wide, its length is kept in charsStart and halved; when it fits,
        // charsEnd moves halfway back toward that last too-wide length, stopping within one
        // character of it. Text that fits at full length stops at once because charsStart is still
        // 0.
        while (true) {
            if ((labelWidth = font.substringWidth(s, 0, charsEnd) + 4) > maxWidth) {
                charsStart = charsEnd;
                charsEnd >>= 1;
                continue;
            }
            if (charsEnd >= charsStart - 1) {
                break;
            }
            charsEnd = charsStart + charsEnd >> 1;
        }

        int labelCenter = labelWidth >> 1;
        // labelLeft starts as the rect's horizontal centre in untranslated coordinates and becomes
        // the label's centre, pushed right to keep a 2-pixel left margin or left so the box ends
        // by maxWidth.
        int labelLeft = rect.x + graphics.getTranslateX() + (rect.width + 1) / 2;
        int labelLeftCorner = labelLeft - labelCenter;

        if (labelLeftCorner < 2) {
            labelLeft = labelCenter + 2;
        } else {
            labelLeft = Math.min(labelLeft, maxWidth - labelCenter);
        }
        labelX = labelLeft - graphics.getTranslateX();

        int labelTopCorner = graphics.getTranslateY() + rect.y + rect.height + 2;

        // The box sits 2 pixels below the rect; if that passes the content height it moves above,
        // ending 2 pixels over the rect's top, and if that goes negative it is pinned to the
        // bottom.
        if (labelTopCorner + labelHeight > boxHeight) {
            labelTopCorner -= rect.height + labelHeight + 4;
        }
        if (labelTopCorner < 0) {
            labelTopCorner = boxHeight - labelHeight;
        }
        labelY = labelTopCorner - graphics.getTranslateY();

        graphics.setFont(font);
        graphics.setColor(0xffffcc);

        Rect fillRect = new Rect(labelX - labelCenter, labelY, labelCenter * 2 + 1, labelHeight);
        // The fill is inset by one pixel, and the loop's single pass (i = 1) draws the grey border
        // on that same inset.
        graphics.fillRect(fillRect.x + 1, fillRect.y + 1, fillRect.width - 2, fillRect.height - 2);
        graphics.setColor(0xaaaaaa);

        for (int i = 1; i < 2; i++) {
            graphics.drawRect(fillRect.x + i, fillRect.y + i, fillRect.width - 2 * i, fillRect.height - 2 * i);
        }
        graphics.setColor(0);
        // Anchor 17 is TOP | HCENTER, so labelX is the text's centre; only the first charsEnd
        // characters are drawn.
        graphics.drawSubstring(s, 0, charsEnd, labelX + 1, labelY + 2, 17);

        return fillRect;
    }

    public int getContentWidth() {
        return width;
    }

    public int getContentHeight() {
        return height;
    }

    public int getPreferredHeight() {
        return getContentHeight();
    }

    public void onDetach() {
    }

    public int getPreferredWidth() {
        return getContentWidth();
    }

    public int getMaxWidth() {
        return getContentWidth();
    }

    public final boolean isSelectable() {
        // A locked widget is never selectable, whatever bit 1 says.
        return (flags & 1) != 0 && !isLocked();
    }

    public final void setSelectable(boolean flag) {
        if (flag) {
            flags |= 1;
        } else {
            flags &= -2;
        }
    }

    public final boolean isLocked() {
        return (flags & 32) != 0;
    }

    public void appendDebugInfo(StringBuffer result) {
    }

    public void applyStyle(Style style) {
    }

    public void applyFocusStyle(Style style) {
    }

    public void applyActiveStyle(Style style) {
    }
}
