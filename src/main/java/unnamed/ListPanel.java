/*
 * Shows a scrollable list of single-line strings, with optional icons. The content comes from
 * explicit items, wrapped text (setText) or a record-store listing (setContent). Every change to
 * the items goes through clampSelection, which resyncs itemCount and keeps selectedIndex and
 * topIndex in range. paintContent recomputes visibleRows from the current height and draws the
 * rows from topIndex down. The panel registers itself as its own listener, so up/down events move
 * the selection through setSelected with wrap-around, and select or back events become
 * notifyListeners codes 5, 6 or 7. createDialog sizes and fills a panel as a modal text dialog for
 * the canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel extends Form2 implements LayoutListener, Drawable {
    private int iconWidth;
    /**
     * Bit 0x1 pins the selected row to the top, bit 0x2 highlights the selected row and lets
     * selection reach every row, and bit 0x4 changes how event 1099 is handled.
     */
    public int flags;
    public int itemCount;
    /**
     * Only valid after a paint; setSelected and createDialog layouts read the value left by the
     * last paintContent.
     */
    public int visibleRows;
    public Vector items;
    public Vector images;
    public int selectedIndex;
    public int topIndex;
    public int paddingTop;
    public int paddingBottom;
    public int textOffset;
    public int innerMargin;
    public Font font;
    public int rowHeight;
    private String currentItem;
    private int rowY;
    private int contentRight;
    public int deviceCode;

    public ListPanel(final int value, final int value2, final int value3, final int value4, final boolean b) {
        super(value, value2, value3, value4, "");
        this.iconWidth = 0;
        this.flags = 2;
        this.itemCount = 0;
        this.visibleRows = 0;
        this.items = new Vector();
        this.images = new Vector();
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.paddingTop = 2;
        this.paddingBottom = 2;
        this.textOffset = 2;
        this.innerMargin = 2;
        this.currentItem = "";
        this.init(b);
    }

    public ListPanel(final int n, final int n2, final int n3, final int n4) {
        super(n, n2, n3, n4, "");
        this.iconWidth = 0;
        this.flags = 2;
        this.itemCount = 0;
        this.visibleRows = 0;
        this.items = new Vector();
        this.images = new Vector();
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.paddingTop = 2;
        this.paddingBottom = 2;
        this.textOffset = 2;
        this.innerMargin = 2;
        this.currentItem = "";
        this.init(false);
    }

    public final void paintContent(final Graphics graphics) {
        graphics.setColor(super.selectedIndex);
        this.rowY = this.paddingTop;
        this.contentRight = this.innerMargin;
        graphics.setFont(this.font);
        // Each row takes rowHeight plus a 1-pixel gap. For example, a height of 100, padding of 2
        // and 2, and a rowHeight of 15 give 96 / 16 = 6 rows.
        this.visibleRows = (this.height - this.rowY - this.paddingBottom) / (this.rowHeight + 1);
        final int max;
        // Keeps the last page full. With 10 items and 6 rows, topIndex is capped at 4.
        if (this.topIndex > (max = Math.max(0, this.itemCount - this.visibleRows))) {
            this.topIndex = max;
        }
        if (this.itemCount > this.visibleRows) {
            // The scroll bar's width is reserved on the right only when the items overflow, so the
            // highlight bar stops short of it.
            this.contentRight += BrowserCanvas.scrollMargin;
        }
        this.paintBackground(graphics);
        if (this.itemCount == 0) {
            graphics.drawString("", this.textOffset + this.iconWidth, this.rowY, 20);
        }
        else {
            for (int i = this.topIndex; i < Math.min(this.itemCount, this.topIndex + this.visibleRows); ++i) {
                // Highlighting applies only with flag 0x2. In text-dialog mode (flags 1) no row is
                // marked.
                final boolean b = this.selectedIndex == i && (this.flags & 0x2) != 0x0;
                if (b) {
                    graphics.setColor(this.focusColor);
                    graphics.fillRect(0, this.rowY, this.width - this.contentRight - 1, this.rowHeight + 1);
                }
                final int n = this.iconWidth + this.textOffset;
                this.currentItem = (String)this.items.elementAt(i);
                // The images vector can be shorter than items, for example after setText. Missing
                // entries count as no image.
                final Image image = (this.images.size() <= i) ? null : ((Image)this.images.elementAt(i));
                if (this.currentItem != null) {
                    graphics.setColor(b ? this.borderColor : super.selectedIndex);
                    graphics.drawString(this.currentItem, n, this.rowY, 20);
                    if (this.iconWidth > 0) {
                        if (image != null) {
                            graphics.drawImage(image, 0, this.rowY, 20);
                        }
                        else {
                            // When the icon column is active, rows without their own image get the
                            // canvas's blank image in that column.
                            graphics.drawImage(BrowserCanvas.getInstance().blankImage, 0, this.rowY, 20);
                        }
                    }
                }
                // The row advances even for a null item, so null entries leave a blank row.
                this.rowY += this.rowHeight + 1;
            }
        }
        if (this.itemCount > this.visibleRows) {
            graphics.translate(this.width - BrowserCanvas.scrollBarWidth - 1, this.paddingTop);
            // The thumb position is topIndex times the track length divided by itemCount, offset
            // by scrollMargin+1. The track length is the height minus two margins and 6 pixels.
            // Its length is visibleRows scaled the same way. With a height of 100, a margin of 2,
            // 20 items, topIndex 5 and 6 rows, the track is 90, the thumb starts at 25 and it is
            // 27 long.
            BrowserCanvas.drawVerticalBar(graphics, this.topIndex * (this.height - BrowserCanvas.scrollMargin * 2 - 6) / this.itemCount + BrowserCanvas.scrollMargin + 1, this.height - this.paddingTop - this.paddingBottom, this.visibleRows * (this.height - BrowserCanvas.scrollMargin * 2 - 6) / this.itemCount);
        }
    }

    public final void onItemChanged(final ListenerList list, final int i, final int i2) {
        // Only event types 0 and 2 are handled; anything else is ignored.
        if (i != 0 && i != 2) {
            return;
        }
        try {
            switch (i2) {
                case 1029: {
                    // A select on an empty list is dropped when the selection is highlighted.
                    // Otherwise code 5 is sent with the current index, which can be -1.
                    if (this.itemCount <= 0 && (this.flags & 0x2) != 0x0) {
                        return;
                    }
                    this.notifyListeners(5, this.selectedIndex);
                    break;
                }
                case 1032: {
                    // Moving up from the first row wraps to the last row.
                    if (this.selectedIndex > 0) {
                        this.setSelected(this.selectedIndex - 1);
                    }
                    else {
                        this.setSelected(this.itemCount - 1);
                    }
                    this.requestRepaint();
                    break;
                }
                case 1033: {
                    // Moving down from the last row wraps to row 0.
                    if (this.selectedIndex < this.itemCount - 1) {
                        this.setSelected(this.selectedIndex + 1);
                    }
                    else {
                        this.setSelected(0);
                    }
                    this.requestRepaint();
                    break;
                }
                case 1100:
                case 1101: {
                    this.notifyListeners(6, -1);
                    break;
                }
                case 1099: {
                    // Without flag 0x4, event 1099 reports code 7 and stops there.
                    if ((this.flags & 0x4) == 0x0) {
                        this.notifyListeners(7, -1);
                        return;
                    }
                    if (this.itemCount > 0 && (this.flags & 0x2) == 0x1) {
                        this.notifyListeners(5, this.selectedIndex);
                    }
                    break;
                }
            }
        }
        catch (IllegalArgumentException ex) {}
    }

    /**
     * Replaces all items with the listing's names, each truncated to the width left after the icon
     * column, with the images kept in matching order.
     */
    public final void setContent(final RecordStoreList list) {
        this.items.removeAllElements();
        this.images.removeAllElements();
        // This enables the 16-pixel icon column, and it stays on for later content.
        this.iconWidth = 16;
        final String[] array = list.getNames();
        final Image[] array2 = list.getImages();
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                this.items.addElement(TextUtil.truncate(this.width - this.iconWidth - this.textOffset - 1, array[i], this.font));
                // Images are read at the same index as names, so the image array must be at least
                // as long as the name array when it is present.
                if (array2 != null) {
                    this.images.addElement(array2[i]);
                }
            }
        }
        this.clampSelection();
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.clampSelection();
    }

    /**
     * Without flag 0x2, the selection behaves like a scroll offset and cannot pass the last page.
     * With 10 items and 4 rows, asking for 9 (wrapping up from 0) lands on 6, and asking for 7
     * (wrapping down) restarts at 0.
     */
    public final void setSelected(final int selectedIndex) {
        int selectedIndex2 = selectedIndex;
        if ((this.flags & 0x2) == 0x0 && selectedIndex2 > this.itemCount - this.visibleRows) {
            if (selectedIndex2 == this.itemCount - 1) {
                selectedIndex2 = Math.max(0, this.itemCount - this.visibleRows);
            }
            else {
                selectedIndex2 = 0;
            }
        }
        this.selectedIndex = selectedIndex2;
        // Scrolls up to the selection, or always pins it to the top when flag 0x1 is set.
        if (this.selectedIndex < this.topIndex || (this.flags & 0x1) != 0x0) {
            this.topIndex = this.selectedIndex;
            return;
        }
        final int topIndex = this.topIndex;
        final int visibleRows = this.visibleRows;
        if (this.selectedIndex < topIndex + visibleRows) {
            return;
        }
        // Scrolls down just enough to show the selection as the last visible row. With topIndex 0,
        // 4 rows and selection 5, topIndex becomes 2.
        this.topIndex += this.selectedIndex - topIndex - visibleRows + 1;
    }

    public final void setText(final String s) {
        // Replaces the items vector with the text wrapped to the width minus the margins and a
        // further 7 pixels. Old icons in images are kept.
        this.items = Form2.wrapText(s, this.width - this.textOffset - this.innerMargin - 7, this.font);
        this.clampSelection();
    }

    public final void fireSelect() {
        this.onItemChanged(this, 0, 1029);
    }

    /**
     * Must run after any change to items. It copies the size into itemCount, which paintContent
     * and navigation rely on. An empty list forces selectedIndex to -1 through min(selectedIndex,
     * -1). A single item with no selection selects row 0.
     */
    public final void clampSelection() {
        this.itemCount = this.items.size();
        if (this.itemCount == 1 && this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        else {
            this.selectedIndex = Math.min(this.selectedIndex, this.itemCount - 1);
        }
        this.topIndex = Math.min(this.topIndex, this.itemCount);
    }

    /**
     * Builds a panel 5 pixels from the left, as wide as the screen minus 10, and starting at half
     * the screen height. For most types the height is half the screen minus one soft-key height,
     * so a 320-pixel screen with 20-pixel soft keys gives y=160 and height 140. Type 2 uses a
     * fixed height: four small-font rows plus 6 on device codes 360 and 356, or three soft-key
     * heights otherwise. Its top is raised where needed so the panel and a soft-key bar fit on
     * screen.
     */
    public static final ListPanel createDialog(final int n, final String s, final int n2, final BrowserCanvas browserCanvas, final int deviceCode) {
        final int n3 = browserCanvas.getWidth() - 10;
        final int n4 = 0;
        int n5 = browserCanvas.getHeight() >> 1;
        int n6;
        if (n2 == 2) {
            if (deviceCode == 360 || deviceCode == 356) {
                n6 = (BrowserCanvas.smallFont.getHeight() + 1 << 2) + 6;
            }
            else {
                n6 = browserCanvas.softKeyHeight * 3;
            }
            n5 = Math.min(n5, browserCanvas.getHeight() - n6 - browserCanvas.softKeyHeight);
        }
        else {
            n6 = n5 - browserCanvas.softKeyHeight;
        }
        final ListPanel list;
        (list = new ListPanel(5, n5, n3, n6, true)).deviceCode = deviceCode;
        // Flags 1 pins the top row and turns off highlighting, so up/down scroll the text instead
        // of selecting lines.
        list.flags = 1;
        list.focusable = false;
        list.setText(s);
        list.title = StringTable.getString(n);
        // The canvas receives the codes that onItemChanged sends.
        list.addListener(browserCanvas);
        list.fillColor = 15658734;
        // The dialog type picks the hint and subtitle strings. Unknown types get only a subtitle.
        switch (n2) {
            case 1: {
                list.hint = Strings2.get(181);
                list.subtitle = Strings2.get(113);
                break;
            }
            case 2: {
                list.hint = null;
                list.subtitle = null;
                break;
            }
            case 3: {
                list.hint = Strings2.get(116);
                list.subtitle = Strings2.get(21);
                break;
            }
            case 4: {
                list.hint = Strings2.get(116);
                list.subtitle = null;
                break;
            }
            default: {
                list.hint = null;
                list.subtitle = Strings2.get(28);
                break;
            }
        }
        return list;
    }

    /**
     * The compact flag keeps rows at the font height. Otherwise rows are at least 16 pixels tall,
     * matching the icon column width that setContent reserves.
     */
    private void init(final boolean b) {
        this.font = BrowserCanvas.smallFont;
        this.rowHeight = this.font.getHeight();
        if (!b) {
            this.rowHeight = Math.max(this.rowHeight, 16);
        }
        // Self-registration routes this panel's own events to onItemChanged.
        this.addListener(this);
    }

    /**
     * An out-of-range index, such as -1, appends at the end; the index used is returned.
     */
    public final int addItem(final String s, int index) {
        if (index < 0 || index > this.items.size()) {
            index = this.items.size();
        }
        this.items.insertElementAt(s, index);
        this.clampSelection();
        return index;
    }

    public final void setItem(final String s, final int index) {
        // Replaces text in place. The count does not change, so no clamping is needed, but the
        // index must already exist.
        this.items.setElementAt(s, index);
    }

    public final void removeItem(final int index) {
        // Vector throws for an index outside the list; otherwise the selection is re-clamped to
        // the shorter list.
        this.items.removeElementAt(index);
        this.clampSelection();
    }
}
