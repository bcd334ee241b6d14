/*
 * Checkbox or radio button widget that keeps its state in item flags. Flag 512 holds the live
 * checked state and 256 marks a radio button, set whenever a group vector is supplied. Flag 1024
 * asks for a canvas navigation call after each activation, and 128 keeps the checked state read
 * from the attributes. Command 1029 clears the group, then updateRadio sets or flips this box. The
 * state is written as one '1' or '0' character through BitStream and as bytes through writeTo, and
 * painted as a bevelled square or, for radio buttons, a fixed-size rounded box.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Item2 implements Drawable {

    public String label;
    public String value;
    /**
     * Only the boolean constructor sets this; isChanged compares it with the live state in flag
     * 512.
     */
    private boolean checked;
    /**
     * Edge length in pixels of the checkbox square; getWidth and getHeight return it plus 2, while
     * radio buttons ignore it when painting.
     */
    private int size;

    // other members of the radio group, unchecked when this one is selected
    private java.util.Vector group;

    /**
     * Position passed to writeNamedBytes; it stays -1 unless read from the attributes.
     */
    public int index;

    /**
     * Builds the control from parsed attributes: load sets size, group and the initial flags, then
     * label, value and index are read from the reader.
     */
    public CheckBox(Attributes reader, Vector group, int totalForInputs) {
        this.label = null;
        this.value = null;
        this.checked = false;
        this.size = 8;
        this.group = null;
        this.index = -1;
        // Flags are cleared before load so only attributes present in the reader turn them on.
        this.setFlag(128, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(256, false);
        this.load(reader, group, totalForInputs);

        this.label = reader.stringByKey(12026);
        this.value = reader.stringByKey(12850);
        this.label = reader.stringByKey(12026);
        this.value = reader.stringByKey(12850);

        // The checked state just read is copied into flag 128 so that onDeactivated can put it back
        // later.
        this.setFlag(128, this.hasFlag(512));

        this.index = readIntAttr(reader);
    }

    /**
     * A non-null group makes this a radio button, and c sets both the checked field and flag 512,
     * so isChanged starts out false.
     */
    public CheckBox(boolean c, int size, Vector group) {
        this.label = null;
        this.value = null;
        this.checked = false;
        this.size = 8;
        this.group = null;
        this.index = -1;
        this.setFlag(128, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(256, false);
        this.checked = c;
        this.size = size;
        this.group = group;
        this.setRadio(group != null);
        this.setChecked(c);
        this.width = this.size + 2;
        this.height = this.size + 2;
    }

    /**
     * True once the live state in flag 512 differs from the checked field given at construction.
     */
    public final boolean isChanged() {
        return this.checked != this.hasFlag(512);
    }

    /**
     * Resets the live state to the one saved in flag 128, repainting only when that actually
     * changes it.
     */
    public final void onDeactivated() {
        if (this.hasFlag(512) != this.hasFlag(128)) {
            this.setFlag(512, this.hasFlag(128));
            this.repaintAll();
        }
    }

    /**
     * Appends a name=value pair: a radio button adds one only when checked, while a plain checkbox
     * always adds one, using "on" when it has no value.
     */
    public final void appendDebug(StringBuffer result) {
        String value;
        if (this.hasFlag(256)) {
            if (this.hasFlag(512)) {
                result.append(TextUtil.escape(this.label)).append('=').append(TextUtil.escape(this.value));
            }
        } else {
            if ((value = this.value) == null) {
                value = "on";
            }
            result.append(TextUtil.escape(this.label)).append('=').append(TextUtil.escape(value));
        }
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean writeTo(OutputStream os) throws IOException {
        // One of two shared byte arrays is chosen by the checked state and written under this
        // control's index.
        byte[] data = this.isChecked() ? trueValue : falseValue;
        return this.writeNamedBytes(this.index, data, os);
    }

    /**
     * Command 1029 activates the control and consumes the event; any other command goes to the
     * superclass.
     */
    public final boolean hitTestParent(int cmd, int tag) {
        if (cmd == 1029) {
            // Clearing the group first means that after updateRadio this button ends up checked
            // and the other group members do not.
            this.uncheckGroup();
            this.updateRadio();
            this.repaintAll();
            return true;
        }
        return super.hitTestParent(cmd, tag);
    }

    /**
     * Unchecks and repaints every box in the group vector; with no group it only repaints this
     * box.
     */
    public final void uncheckGroup() {
        if (this.group == null) {
            this.repaintAll();
            return;
        }
        java.util.Enumeration enumeration = this.group.elements();

        while (enumeration.hasMoreElements()) {
            CheckBox item = (CheckBox) enumeration.nextElement();
            item.setChecked(false);
            item.repaintAll();
        }
    }

    /**
     * Draws at the local origin: the fill is blue while the parent reports this as its active
     * child and light grey otherwise, and the mark is white over blue and black over grey. The
     * colour in use on entry is restored at the end.
     */
    public final void paint(Graphics g) {
        int savedColor = g.getColor();
        g.setColor(0);

        // Radio buttons use a fixed 10 by 10 pixel shape whatever the size: an 8 by 8 fill with
        // cut corners and, when checked, a rounded dot of about 6 pixels.
        if (this.isRadio()) {
            int x = 0;
            int y = 0;
            int opaque = 0;

            if (parent != null && parent.isActiveChild(this)) {
                g.setColor(0x30AEC7);
                g.fillRect(x + 1, y + 1, 8, 8);
            } else {
                g.setColor(0xE8E8E8);
                g.fillRect(x + 1, y + 1, 8, 8);
            }

            // Light grey draws the top and left edges and three corners, then dark grey draws the
            // bottom and right edges and the lower-right corner, giving a bevel.
            g.setColor(0xC3C3C3);
            g.drawLine(x + 3, y, x + 6, y);
            g.drawLine(x, y + 3, x, y + 6);

            g.drawLine(x + 1, y + 1, x + 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + 2);

            g.drawLine(x + 8, y + 1, x + 7, y + 1);
            g.drawLine(x + 8, y + 1, x + 8, y + 2);

            g.drawLine(x + 1, y + 8, x + 2, y + 8);
            g.drawLine(x + 1, y + 8, x + 1, y + 7);

            g.setColor(0x7C7C7C);
            g.drawLine(x + 3, y + 9, x + 6, y + 9);
            g.drawLine(x + 9, y + 3, x + 9, y + 6);

            g.drawLine(x + 8, y + 8, x + 7, y + 8);
            g.drawLine(x + 8, y + 8, x + 8, y + 7);

            if (this.isChecked()) {
                if (parent != null && parent.isActiveChild(this)) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }

                g.fillRect(x + 3, y + 3, 4, 4);
                g.drawLine(x + 4, y + 2, x + 4, y + 7);
                g.drawLine(x + 5, y + 2, x + 5, y + 7);
                g.drawLine(x + 2, y + 5, x + 7, y + 5);
                g.drawLine(x + 2, y + 4, x + 7, y + 4);
            }
        } else {
            int fgColor = g.getColor();
            // With the default size 8, w and h are 7: the fill covers 6 by 6 pixels from (1,1) and
            // the outline runs out to x and y 7.
            int w = this.size - 1;
            int h = this.size - 1;

            if (parent != null && parent.isActiveChild(this)) {
                g.setColor(0x30AEC7);
                g.fillRect(0 + 1, 0 + 1, w - 1, h - 1);
            } else {
                g.setColor(0xE8E8E8);
                g.fillRect(0 + 1, 0 + 1, w - 1, h - 1);
            }

            g.setColor(0xC3C3C3);
            g.drawLine(0 + 1, 0, 0 + w - 1, 0);
            g.drawLine(0, 0 + 1, 0, 0 + h - 1);
            g.setColor(0x7C7C7C);
            g.drawLine(0 + 1, 0 + h, 0 + w - 1, 0 + h);
            g.drawLine(0 + w, 0 + 1, 0 + w, 0 + h - 1);

            if (this.isChecked()) {
                if (parent != null && parent.isActiveChild(this)) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }

                // The mark is a square inset by 3 pixels on each side; size 8 gives a 2 by 2
                // square at (3,3).
                g.fillRect(0 + 3, 0 + 3, this.size - 6, this.size - 6);

            }

            g.setColor(fgColor);
        }

        g.setColor(savedColor);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Sets field defaults only; load then fills in size, group and flags from attributes.
     */
    public CheckBox() {

        this.label = null;
        this.value = null;
        this.checked = false;
        this.size = 8;
        this.group = null;
        this.index = -1;

    }

    /**
     * totalForInputs becomes the square's edge length. Only the presence of attributes 10113 and
     * 11101 matters: they set the checked flag and flag 1024.
     */
    public final void load(Attributes reader, Vector group, int totalForInputs) {
        this.size = totalForInputs;
        this.group = group;
        this.setRadio(this.group != null);
        this.setChecked(reader.containsKey(10113));
        this.setFlag(1024, reader.containsKey(11101));

        this.width = this.size + 2;
        this.height = this.size + 2;
    }

    public final int getPriority() {
        return 0;
    }

    public final int getWidth() {
        return this.size + 2;
    }

    public final int getHeight() {

        return this.size + 2;
    }

    public final boolean isChecked() {
        return this.hasFlag(512);
    }

    public final void setChecked(boolean checked) {
        this.setFlag(512, checked);
    }

    public final boolean isRadio() {
        return this.hasFlag(256);
    }

    public final void setRadio(boolean radio) {
        this.setFlag(256, radio);
    }

    public final void updateRadio() {
        // A radio button is always set to checked, while a plain checkbox flips: checked becomes
        // unchecked and unchecked becomes checked.
        this.setFlag(512, this.hasFlag(256) || !this.hasFlag(512));
        // Flag 1024 from the attributes makes each activation also call handleNavigation(3) on the
        // canvas.
        if (this.hasFlag(1024)) {
            BrowserCanvas.getInstance().handleNavigation(3);
        }
    }

    public final void encode(BitStream bs) {
        // Appends one character, '1' when checked and '0' otherwise, which decode reads back.
        int pos = bs.allocate(1, false);
        BitStream.buffer[pos] = this.hasFlag(512) ? (char) 49 : (char) 48;
    }

    public final void writeHeader(BitStream bs) {
        // Writes the load-time state from flag 128 instead of the live one, allocated with the
        // second argument true.
        int pos = bs.allocate(1, true);
        BitStream.buffer[pos] = this.hasFlag(128) ? (char) 49 : (char) 48;
    }

    public final void decode(BitStream bs) {
        // An empty stream leaves the state as it is; otherwise a first character '1' checks the
        // box and any other character unchecks it.
        if (bs.length > 0) {
            if (bs.buffer[bs.start] == 49) {
                this.setFlag(512, true);
            } else {
                this.setFlag(512, false);
            }
        }
    }
}
