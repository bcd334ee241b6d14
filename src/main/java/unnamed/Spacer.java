/*
 * Holds a name and a value read from page attributes, as an item that paints nothing and cannot be
 * selected. writeTo writes the value as index=value, and encode copies it into a BitStream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class Spacer extends Item2 {

    public int                  index                   = -1;
    private String              name                    = null;
    public String               value                   = "";

    public final int getIndex() {
        return this.index;
    }

    public Spacer() {

    }
    
    public Spacer(Attributes an, HtmlPageBuilder htmlPageBuilder) {
        this.name = an.stringByKey(12026);
        this.value = an.stringByKey(12850);
        // A "formid" name with a register or transfer value, compared case-insensitively, makes
        // the canvas reload on resume.
        if (this.name != null && this.value != null) {
            if (this.name.toLowerCase().equals("formid")) {
                if (this.value.toLowerCase().equals("register") || this.value.toLowerCase().equals("transfer")) {
                    BrowserCanvas.getInstance().reloadOnResume = true;
                }
            }
        }
        // This index becomes the key that writeTo writes.
        this.index = Item2.readIntAttr(an);
    }

    public final boolean writeTo(OutputStream os) throws IOException {
        // The value is URL-encoded first, then writeNamedBytes escapes it again before writing.
        return this.writeNamedBytes(this.index, TextUtil.encodeUrl(this.value).getBytes(), os);
    }
    
    public final void paint(Graphics graphics) {
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * A null value adds nothing. Otherwise its characters go into the shared BitStream.buffer at
     * the offset allocate returns, and the stream's start and length are recorded as the value
     * span.
     */
    public final void encode(BitStream data) {
        if (this.value != null) {
            int length = this.value.length();
            int start = data.allocate(length, false);
            this.value.getChars(0, length, BitStream.buffer, start);
            data.valueStart = data.start;
            data.valueLength = data.length;
        }
    }

    public final void appendDebug(StringBuffer buf) {
        buf.append(TextUtil.escape(this.name) + '=' + TextUtil.escape(this.value));
    }

}
