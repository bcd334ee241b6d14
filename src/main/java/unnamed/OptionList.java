/*
 * Implements a select-style form control over a Vector of OptionItem entries, drawn as a bordered
 * box of visibleRows rows with an arrow strip at the right. Flag 2048 switches to multiple mode,
 * where any number of items can be checked and three rows are shown; otherwise setChecked keeps at
 * most one item checked. updateScroll derives scrollTop and the arrow flags 4096 and 8192 from the
 * first checked item, and caches that work under flag 1024 until reset, setChecked or a key press
 * clears it. writeTo and encodeItems write the checked states as id=state pairs, and decode reads
 * them back. lastStates, snapshotted on activation and commit, lets saveSelection submit only real
 * changes, and under flag 512 the chosen name is kept in a setting that restoreSaved reapplies.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionList extends Item2 implements Drawable {

    /**
     * Checked states as of the last activateSelf or commit; stays null until one of them runs, and
     * stateChanged reports no change while it is null.
     */
    public boolean[] lastStates;
    /**
     * Item name last stored to or read from settings under flag 512; appendDebug writes a setting
     * only when the checked name differs from it.
     */
    private String savedValue = null;
    /**
     * Width taken from an attribute; while nonzero, addItem no longer widens the box to fit each
     * label.
     */
    private int savedWidth = 0;
    /**
     * Index checked by the array constructor; hasChanged compares against it.
     */
    private int initialIndex;

    public OptionList(String[] options, int initialIndex) {
        this.setFlag(128, false);
        this.setFlag(256, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(2048, false);
        this.initialIndex = initialIndex;
        // computeSize runs before any item is added because addItem, through updateWidth, only
        // grows contentWidth beyond the base that computeSize sets.
        this.computeSize();
        for (int i = 0; i < options.length; i++) {
            if (i == initialIndex) {
                // Each item gets its index as a decimal string; only the one at initialIndex
                // starts checked.
                this.addItem(options[i], 1, "" + i, true, null, false);
            } else {
                this.addItem(options[i], 1, "" + i, false, null, false);
            }
        }
        this.notifyWidth(true);
    }

    public final boolean hasChanged() {
        // Parses the checked item's label as an integer, so a checked item whose label holds a
        // decimal number is required.
        if (Integer.parseInt(this.getCheckedItem().label) == this.initialIndex) {
            return false;
        }
        return true;
    }

    /**
     * Font metrics read once when the class loads; every list shares them for sizing and drawing.
     */
    public static Font font = BrowserCanvas.smallFont;
    private static int wideCharWidth = font.charWidth('W');
    private static int lineHeight = font.getHeight();

    /**
     * Index of the item drawn in the first row.
     */
    private int scrollTop = 0;
    public Vector items = new Vector();
    public String key = null;
    public int visibleRows = 1;
    /**
     * Id passed to submitForm; -1 until an attribute or, in single mode, syncSelectedId sets it.
     */
    public int selectedId = -1;
    /**
     * Inner margin; each side of the box adds padding + 1 = 3 pixels.
     */
    private static int padding = 2;
    private int contentWidth = 0;

    /**
     * Attributes are read in a fixed order: flag 2048 must be set before computeSize so a multiple
     * list gets three rows, and the width attribute is applied before any item exists so addItem
     * skips widening.
     */
    public OptionList(Attributes attrs, HtmlPageBuilder builder) {
        this(builder);
        int index;
        if ((index = attrs.indexOfKey(14066)) != -1) {
            this.visibleRows = attrs.decimalValueAt(index);
        }
        this.setFlag(2048, -1 != attrs.indexOfKey(11885));
        this.computeSize();
        if ((index = attrs.indexOfKey(3617)) != -1) {
            this.selectedId = attrs.decimalValueAt(index);
        }
        if ((index = attrs.indexOfKey(11094)) != -1) {
            // Flag 256 is only set alongside 128 and only on a local-file page; commit then
            // skips the immediate selection callback.
            this.setFlag(128, true);
            if (BrowserCanvas.getInstance().currentPage.isLocalFile) {
                this.setFlag(256, true);
            }
        }
        String key = attrs.stringByKey(12026);
        this.key = key;
        if ((index = attrs.indexOfKey(12009)) != -1) {
            this.savedWidth = attrs.decimalValueAt(index);
            this.updateWidth(this.savedWidth);
        }
        // Flag 512 turns on keeping the chosen name in settings, used by appendDebug and
        // restoreSaved.
        if (attrs.containsKey(13606)) {
            this.setFlag(512, true);
        }
        this.notifyWidth(true);
    }

    /**
     * In multiple mode writes every item with the true or false marker, each followed by '&' (byte
     * 38), the last one included, and returns true; in single mode writes only the checked item
     * and returns false when none is checked.
     */
    public final boolean writeTo(OutputStream output) throws IOException {
        OptionItem item;
        int size;
        if (this.hasFlag(2048)) {
            int i = 0;
            size = this.items.size();
            while (i < size) {
                item = (OptionItem) this.items.elementAt(i);
                byte[] buffer2;
                if (item.selected) {
                    buffer2 = trueValue;
                    writeNamedBytes(item.value, buffer2, output);
                    output.write(38);
                    ++i;
                } else {
                    buffer2 = falseValue;
                    writeNamedBytes(item.value, buffer2, output);
                    output.write(38);
                    ++i;
                }
            }
            return true;
        }
        item = this.getCheckedItem();
        if (item == null) {
            return false;
        } else {
            return writeNamedBytes(item.value, trueValue, output);
        }
    }

    /**
     * Sends the checked item as a change only when flag 128 is set and the checked states differ
     * from lastStates, so an unchanged selection is not sent again.
     */
    public final void saveSelection() {
        if (this.hasFlag(128) && this.stateChanged()) {
            this.syncSelectedId();
            OptionItem item = this.getCheckedItem();
            if (item != null) {
                // Sends the page id, selectedId and the item's value as value=1, e.g. value 7
                // gives 7=1.
                BrowserCanvas.getInstance().submitForm(BrowserCanvas.getInstance().getPageId(), this.selectedId, item.value + "=1");
            }
        }
    }

    /**
     * Single mode only: sets selectedId to the value of the first item that is both checked and
     * visible, and leaves it unchanged when there is none.
     */
    private void syncSelectedId() {
        if (this.hasFlag(2048)) {
            return;
        } else {
            int i = 0;
            for (int size = this.items.size(); i < size; ++i) {
                OptionItem item = (OptionItem) this.items.elementAt(i);
                if (item.selected && item.visible) {
                    this.selectedId = item.value;
                    return;
                }
            }

        }
    }

    public final int getIndex() {
        return this.selectedId;
    }

    public final void reset() {
        // Clearing flag 1024 makes the next paint recompute scrollTop and the arrows once each
        // item's saved selection is restored.
        this.scrollTop = 0;
        this.setFlag(1024, false);
        int i = 0;
        for (int size = this.items.size(); i < size; ++i) {
            ((OptionItem) this.items.elementAt(i)).restoreSelected();
        }
        this.repaintAll();
    }

    /**
     * Unchecks every item but, unlike setChecked, leaves flag 1024 and the scroll state untouched.
     */
    public final void clearChecked() {
        int i = 0;
        for (int size = this.items.size(); i < size; ++i) {
            ((OptionItem) this.items.elementAt(i)).selected = false;
        }
    }

    public final void commit() {
        // With flag 256 the states are only snapshotted and the list leaves the notifier; nothing
        // is submitted or loaded.
        if (this.hasFlag(256)) {
            this.lastStates = this.getCheckedStates();
            parent.removeFromNotifier(this);
            return;
        }
        // saveSelection must run before lastStates is refreshed, or it would compare the new
        // states with themselves and find no change.
        this.saveSelection();
        this.lastStates = this.getCheckedStates();
        OptionItem item = this.getCheckedItem();
        // A checked, visible item with a positive value starts a load with that value; any
        // exception from startLoad is dropped.
        if (item != null && item.value > 0 && item.visible) {
            try {
                BrowserCanvas.getInstance()
                        .startLoad(this, item.value, 2);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * lastStates snapshots the states when the list gets focus, so stateChanged reports edits made
     * while it had it.
     */
    public final boolean activateSelf() {
        // updateScroll may auto-check the first item in single mode, so it runs before the
        // snapshot and that automatic check is not later reported as an edit.
        this.updateScroll();
        this.lastStates = this.getCheckedStates();
        return super.activateSelf();
    }

    public final void detachFromParent() {
        // A single list scrolls to its checked item before detaching; saveSelection sends any
        // pending change afterwards.
        if (!this.hasFlag(2048)) {
            this.scrollToChecked();
        }
        super.detachFromParent();
        this.saveSelection();
    }

    public final boolean stateChanged() {
        boolean[] states = this.getCheckedStates();
        int length = states.length;
        // No snapshot yet means no change; a different item count always counts as a change.
        if (this.lastStates == null) {
            return false;
        }
        if (length != this.lastStates.length) {
            return true;
        } else {
            for (int i = 0; i < length; ++i) {
                if (this.lastStates[i] != states[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    public final int getBottom() {
        // Baseline of the first row: the origin, plus the 3-pixel inset, plus the font's baseline
        // offset.
        return this.originY + padding + 1 + font.getBaselinePosition();
    }

    public final void paint(Graphics g) {
        // Refreshes scrollTop and the arrow flags before anything is drawn.
        this.updateScroll();
        int origColor = g.getColor();
        Font origFont = g.getFont();
        int right = this.width - 1;
        // Two pixels are kept below the box for the outer shadow lines drawn at bottom + 1.
        int bottom = this.height - 1 - 2;
        int arrowX = 0;
        int arrowY = 0;
        // The fill uses the highlight color while the parent reports this list as its active
        // child, and the plain color otherwise.
        if (this.parent != null && this.parent.isActiveChild(this)) {
            g.setColor(3190471);
            g.fillRect(1, 1, right - 1, bottom - 1);
        } else {
            g.setColor(15263976);
            g.fillRect(1, 1, right - 1, bottom - 1);
        }

        // Light edges on the top and left with cut corners, darker edges on the bottom and right,
        // then a shadow one pixel outside those.
        g.setColor(12829635);
        g.drawLine(3, 0, right - 3, 0);
        g.drawLine(0, 3, 0, bottom - 3);
        g.drawLine(1, 1, 2, 1);
        g.drawLine(1, 1, 1, 2);
        g.drawLine(right - 1, 1, right - 2, 1);
        g.drawLine(right - 1, 1, right - 1, 2);
        g.drawLine(1, bottom - 1, 2, bottom - 1);
        g.drawLine(1, bottom - 1, 1, bottom - 2);
        g.setColor(8158332);
        g.drawLine(3, bottom, right - 3, bottom);
        g.drawLine(right, 3, right, bottom - 3);
        g.drawLine(right - 1, bottom - 1, right - 2, bottom - 1);
        g.drawLine(right - 1, bottom - 1, right - 1, bottom - 2);
        g.setColor(13684944);
        g.drawLine(4, bottom + 1, right - 3 + 1, bottom + 1);
        g.drawLine(right + 1, 4, right + 1, bottom - 3 + 1);
        g.drawLine(right - 3 + 1, bottom, right, bottom);
        g.drawLine(right, bottom - 3 + 1, right, bottom);
        this.drawItems(g);
        // Middle of the arrow strip between the separator at contentWidth - 4 and the right edge,
        // e.g. contentWidth 40 and right 59 give 36 + 22 / 2 = 47.
        int xCenter = this.contentWidth - 3 - 1 + (right - (this.contentWidth - 3)) / 2;
        int yCenter = bottom / 2;
        // The up arrow is dark only when flag 4096 says rows lie above; since arrowX is 0, its tip
        // is a single pixel.
        if (this.hasFlag(4096)) {
            g.setColor(0);
        } else {
            g.setColor(12829635);
        }

        g.drawLine(xCenter - arrowX, yCenter - 4, xCenter + arrowX,
                yCenter - 4);
        g.drawLine(xCenter - 1, yCenter - 3, xCenter + 1, yCenter - 3);
        g.drawLine(xCenter - 2, yCenter - 2, xCenter + 2, yCenter - 2);
        g.drawLine(xCenter - 3, yCenter - 1, xCenter + 3, yCenter - 1);
        // Likewise the down arrow is dark only when flag 8192 says rows lie below.
        if (this.hasFlag(8192)) {
            g.setColor(0);
        } else {
            g.setColor(12829635);
        }

        g.drawLine(xCenter - 3, yCenter + 1, xCenter + 3, yCenter + 1);
        g.drawLine(xCenter - 2, yCenter + 2, xCenter + 2, yCenter + 2);
        g.drawLine(xCenter - 1, yCenter + 3, xCenter + 1, yCenter + 3);
        g.drawLine(xCenter - 0, yCenter + 4, xCenter + 0, yCenter + 4);
        g.setColor(12829635);
        g.drawLine(this.contentWidth - 3 - 1, 1, this.contentWidth - 3 - 1,
                bottom - 1);
        g.setColor(origColor);
        g.setFont(origFont);
    }

    /**
     * Draws visibleRows items from scrollTop, pulled back so the last page is full: 5 items, 3
     * rows and scrollTop 4 start at item 2. With fewer items than rows the start goes negative and
     * the row count shrinks, so 2 items and 3 rows draw rows 0 and 1, and an empty list draws
     * nothing.
     */
    private void drawItems(Graphics g) {
        int count = this.items.size();
        boolean visible = false;
        int xOff = padding + 1;
        int yOff = padding + 1;
        int visible1 = this.visibleRows;
        int startIdx = this.scrollTop;
        if (startIdx + this.visibleRows > count) {
            startIdx = count - this.visibleRows;
        }

        if (startIdx < 0) {
            visible1 += startIdx;
            startIdx = 0;
        }

        g.setFont(font);

        for (int j = 0; j < visible1; ++j) {
            OptionItem item = (OptionItem) this.items.elementAt(startIdx + j);
            int bgColor;
            int fgColor;
            // A checked row is highlighted only while the list is the active child; otherwise it
            // looks like any other row.
            if (item.selected) {
                if (this.parent != null && this.parent.isActiveChild(this)) {
                    bgColor = 3190471;
                    fgColor = 16777215;
                } else {
                    bgColor = 16777215;
                    fgColor = 0;
                }
            } else {
                bgColor = 16777215;
                fgColor = 0;
            }

            g.setColor(bgColor);
            g.fillRect(1, yOff, this.contentWidth - 4, lineHeight);
            g.setColor(fgColor);
            // Labels are cut to fit contentWidth - 5 and anchored top-left (Graphics.TOP |
            // Graphics.LEFT = 20).
            g.drawString(
                    TextUtil.truncate(this.contentWidth - 5, item.name, font),
                    xOff, yOff, 20);
            yOff += lineHeight;
        }

    }

    public OptionList(HtmlPageBuilder builder) {
        this.setFlag(128, false);
        this.setFlag(256, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(2048, false);
        builder.peekText();
        this.notifyWidth(true);
    }

    /**
     * Height is rows times line height plus 6 for the insets and 2 for the shadow, e.g. 3 rows of
     * 12 pixels give 44. contentWidth starts at three 'W' widths plus 10, and width adds 10 more,
     * which holds the arrow strip.
     */
    public final void computeSize() {
        if (this.hasFlag(2048)) {
            this.visibleRows = 3;
        }
        this.height = lineHeight * this.visibleRows + ((padding + 1) << 1) + 2;
        this.contentWidth = wideCharWidth * 3 + 10;
        this.width = this.contentWidth + 10;
    }

    /**
     * Unless savedWidth fixed the width, each new item widens the box to fit its label.
     */
    public final void addItem(String label, int type, String value,
            boolean checked, String text, boolean enabled) {
        OptionItem opt = this.createItem(label, type, value, checked, text,
                enabled);
        this.items.addElement(opt);
        if (this.savedWidth == 0) {
            this.updateWidth(font.stringWidth(opt.name));
        }

    }

    /**
     * Adds the 6 pixels of inset to the given width and only ever grows contentWidth, then caps
     * the total at the canvas label width. A 50-pixel label gives 56, so with contentWidth 40 it
     * becomes 66 and width 76, or with a cap of 70, contentWidth 60 and width 70.
     */
    public final void updateWidth(int width) {
        int maxWidth = BrowserCanvas.getInstance().getLabelWidth();
        int prevWidth = this.width;
        width += (padding << 1) + 2;
        if (width > this.contentWidth - 10) {
            this.contentWidth = width + 10;
            this.width = this.contentWidth + 10;
        }

        if (this.width > maxWidth) {
            this.contentWidth = maxWidth - 10;
            this.width = maxWidth;
        }

        // A placed list whose width changed is removed from its parent; with no parent the
        // NullPointerException is ignored.
        if (this.originY >= 0 && this.originY >= 0 && this.width != prevWidth) {
            try {
                this.parent.removeChild(this);
            } catch (NullPointerException e) {
            }
        }

    }

    public final OptionItem createItem(String label, int mode, String value,
            boolean checked, String text, boolean defaultState) {
        OptionItem item = new OptionItem(label, mode, value, checked, text,
                defaultState);
        return item;
    }

    public final int getPriority() {
        return this.scrollTop >= 0 ? 16 : 0;
    }

    /**
     * Key code 1029 opens the parent's dialog with every label and the multiple flag, and clears
     * flag 1024 so scrolling is recomputed after the choice; other keys go to the superclass.
     */
    public final boolean hitTestParent(int key, int state) {
        int size = this.items.size();
        if (key == 1029) {
            this.setFlag(1024, false);
            this.parent.showDialog(this, this.getItemLabels(),
                    this.hasFlag(2048));
            return true;
        } else {
            return super.hitTestParent(key, state);
        }
    }

    public final String getLabel() {
        String label = null;
        return label;
    }

    public final String[] getItemLabels() {
        int size = this.items.size();
        String[] labels = new String[size];
        for (int i = 0; i < size; ++i) {
            labels[i] = ((OptionItem) this.items.elementAt(i)).name;
        }
        return labels;
    }

    /**
     * First checked item in list order, or null; in multiple mode any later checked items are not
     * seen.
     */
    public final OptionItem getCheckedItem() {
        int i = 0;
        for (int size = this.items.size(); i < size; ++i) {
            OptionItem item = (OptionItem) this.items.elementAt(i);
            if (item.selected) {
                return item;
            }
        }
        return null;
    }

    public final int getCheckedIndex() {
        int i = 0;
        for (int size = this.items.size(); i < size; ++i) {
            if (this.isChecked(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new array each call, so a snapshot held in lastStates is not changed by later edits.
     */
    public final boolean[] getCheckedStates() {
        int size = this.items.size();
        boolean[] states = new boolean[size];
        for (int i = 0; i < size; ++i) {
            states[i] = this.isChecked(i);
        }
        return states;
    }

    private boolean isChecked(int index) {
        OptionItem item = (OptionItem) this.items.elementAt(index);
        return item.selected;
    }

    /**
     * In single mode checking an item first unchecks all the others, while unchecking touches only
     * that item; either way flag 1024 is cleared so the next paint re-derives scrolling.
     */
    public final void setChecked(int index, boolean checked) {
        if (!this.hasFlag(2048) && checked) {
            this.clearChecked();
        }
        OptionItem item = (OptionItem) this.items.elementAt(index);
        item.selected = checked;
        this.setFlag(1024, false);
    }

    /**
     * Runs only when flag 1024 is clear. Puts the first checked item in the top row, clamped so
     * the last page is full: 5 items, 3 rows and item 4 checked give scrollTop 2, with the up
     * arrow on and the down arrow off since 2 + 3 >= 5.
     */
    private void updateScroll() {
        if (!this.hasFlag(1024)) {
            this.setFlag(4096, true);
            this.setFlag(8192, true);
            this.scrollTop = 0;
            int count = this.items.size();
            boolean found = false;
            for (int i = 0; i < count; ++i) {
                OptionItem item = (OptionItem) this.items.elementAt(i);
                if (item.selected) {
                    this.scrollTop = i;
                    if (this.scrollTop + this.visibleRows > count) {
                        this.scrollTop = count - this.visibleRows;
                    }

                    if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                    }

                    found = true;
                    break;
                }
            }

            if (this.scrollTop == 0) {
                this.setFlag(4096, false);
            }
            if (this.scrollTop + this.visibleRows >= count) {
                this.setFlag(8192, false);
            }

            // A non-empty single list with nothing checked gets item 0 checked; setChecked clears
            // flag 1024, so it is set again just below.
            if (!this.hasFlag(2048) && !found && count > 0) {
                this.setChecked(this.scrollTop, true);
            }

            this.setFlag(1024, true);
        }
    }

    /**
     * Puts the first checked item in the top row without clamping and sets the arrow flags to
     * match, leaving flag 1024 as it is; drawItems still clamps when it draws.
     */
    private void scrollToChecked() {
        int i = 0;
        for (int count = this.items.size(); i < count; ++i) {
            OptionItem item = (OptionItem) this.items.elementAt(i);
            if (item.selected) {
                this.scrollTop = i;
                if (this.scrollTop == 0) {
                    this.setFlag(4096, false);
                } else {
                    this.setFlag(4096, true);
                }

                if (this.scrollTop + this.visibleRows < count) {
                    this.setFlag(8192, true);
                } else {
                    this.setFlag(8192, false);
                }
                break;
            }
        }
    }

    /**
     * Writes nothing when no item is checked.
     */
    public final void appendDebug(StringBuffer buf) {
        OptionItem item = this.getCheckedItem();
        if (item == null) {
            return;
        }
        // Appends key=label, both escaped.
        buf.append(TextUtil.escape(this.key)).append('=')
                .append(TextUtil.escape(item.label));
        FormTag rec;
        // Under flag 512 a checked name that differs from savedValue is recorded, and it is stored
        // only when the page has a handler record for this list, under the record's label, ':' and
        // key.
        if (this.hasFlag(512) && (this.savedValue == null
                || !item.name.equals(this.savedValue))) {
            this.savedValue = item.name;
            if ((rec = BrowserCanvas.getInstance().currentPage.findHandler(this))
                    != null) {
                String prefKey = new String(rec.label + ":" + this.key);
                BrowserCanvas.getInstance().putSetting(prefKey, this.savedValue);
            }
        }

    }

    public final void encode(BitStream buf) {
        // Writes the current selection.
        this.encodeItems(buf, false);
    }

    public final void writeHeader(BitStream buf) {
        // Writes the saved default selection and marks the buffer as literal.
        this.encodeItems(buf, true);
        buf.literal = true;
    }

    /**
     * First sums the exact text length so allocate reserves it, then writes into BitStream.buffer.
     * Multiple mode writes id=state for each item joined by '&': values 3 and 12 need 3 + 1 + 4 =
     * 8 chars, as in 3=1&12=0. Single mode writes one id=1 for the first default or checked item,
     * falling back to item 0, and an empty list reserves and writes nothing.
     */
    private void encodeItems(BitStream buf, boolean selectDefaults) {
        int totalLen = 0;
        int i = this.items.size();
        OptionItem selectedItem = null;
        int j;
        if (this.hasFlag(2048)) {
            for (j = 0; j < i; ++j) {
                OptionItem item = (OptionItem) this.items.elementAt(j);
                totalLen += CharArrays.digitCount(item.value) + 2;
                if (j < i - 1) {
                    totalLen += 1;
                }
            }
        } else {
            if (selectDefaults) {
                j = 0;
                while (true) {
                    if (j >= i) {
                        break;
                    }
                    selectedItem = (OptionItem) this.items.elementAt(j);
                    if (selectedItem.savedSelected) {
                        break;
                    }
                    ++j;
                }
                // With no saved default, item 0 is used, replacing the last item the loop left
                // behind.
                if (j == i && i > 0) {
                    selectedItem = (OptionItem) this.items.elementAt(0);
                }
            } else {
                selectedItem = this.getCheckedItem();
                if (selectedItem == null && i > 0) {
                    selectedItem = (OptionItem) this.items.elementAt(0);
                }
            }
            if (selectedItem != null) {
                totalLen += CharArrays.digitCount(selectedItem.value) + 2;
            }
        }

        int pos = buf.allocate(totalLen, selectDefaults);
        int idx;
        if (this.hasFlag(2048)) {
            for (idx = 0; idx < i; ++idx) {
                OptionItem item = (OptionItem) this.items.elementAt(idx);
                int len = CharArrays.writeInt(item.value, BitStream.buffer,
                        pos);
                pos += len;
                BitStream.buffer[pos++] = '=';
                boolean state = selectDefaults ? item.savedSelected
                        : item.selected;
                BitStream.buffer[pos++] = state ? '1' : '0';
                if (idx < i - 1) {
                    BitStream.buffer[pos++] = '&';
                }
            }
        } else if (selectedItem != null) {
            idx = CharArrays.writeInt(selectedItem.value, BitStream.buffer,
                    pos);
            pos += idx;
            BitStream.buffer[pos++] = '=';
            // The last char needs no advance because nothing follows it.
            BitStream.buffer[pos] = '1';
        }
    }

    /**
     * Reads id=c pairs, taking c as the char just after '=' and stepping 3 past '=' to skip it and
     * the '&', so 3=1&12=0 visits ids 3 and 12. In multiple mode only the matching item changes,
     * while in single mode each pair also unchecks every other item. Stops at the first chunk
     * without '=', and a negative length reads nothing.
     */
    public final void decode(BitStream buf) {
        if (buf.length >= 0) {
            int pos = buf.start;
            int endPos = buf.start + buf.length;
            int itemCount = this.items.size();
            while (pos < endPos) {
                int eqPos;
                if ((eqPos = CharArrays.indexOf(BitStream.buffer, pos,
                        endPos, '=')) < 0) {
                    return;
                }
                int id = CharArrays.parseInt(BitStream.buffer, pos, eqPos);
                for (int i = 0; i < itemCount; ++i) {
                    OptionItem item = (OptionItem) this.items.elementAt(i);
                    if (item.value == id) {
                        item.selected = BitStream.buffer[eqPos + 1] == '1';
                        if (this.hasFlag(2048)) {
                            break;
                        }
                    } else if (!this.hasFlag(2048)) {
                        item.selected = false;
                    }
                }

                pos = eqPos + 3;
            }

        }
    }

    /**
     * Acts only on a local-file page with flag 512 and a handler record. Reads the setting that
     * appendDebug stores and checks the first item whose name matches; with no setting or no match
     * the selection is left alone.
     */
    public final void restoreSaved() {
        FormTag rec;
        if (BrowserCanvas.getInstance().currentPage.isLocalFile && this.hasFlag(512)
                && (rec = BrowserCanvas.getInstance().currentPage
                .findHandler(this)) != null) {
            String prefKey = new String(rec.label + ":" + this.key);
            this.savedValue = BrowserCanvas.getInstance().getSetting(prefKey);
            if (this.savedValue != null) {
                for (int i = 0, count = this.items.size(); i < count; ++i) {
                    OptionItem item = (OptionItem) this.items.elementAt(i);
                    if (item.name.equals(this.savedValue)) {
                        this.setChecked(i, true);
                        return;
                    }
                }
            }

        }
    }
}
