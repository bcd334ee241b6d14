/*
 * Models a form field that is never drawn and never takes focus; it only carries a name and value
 * into submissions. The constructor takes both from the attribute index and reads the field's
 * numeric id. The value then leaves in three forms: a binary id/value pair with the value
 * URL-encoded, a copy into the shared key/value character buffer, or name=value text.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a form input element on the user interface.
 *
 */
public final class FormInput extends Widget {

    public int elementIndex = -1;
    private String name = null;
    public String value = "";

    public FormInput(final TextIndex attrs, final HtmlPageBuilder context) {
        this.name = attrs.getStringByKey(12026);
        this.value = attrs.getStringByKey(12850);
        // Only a field whose name is "formid", with value "register" or "transfer" in any case,
        // marks the canvas dirty; the null checks guard both lookups.
        if (name != null && value != null && name.toLowerCase().equals("formid") &&
                (value.toLowerCase().equals("register") ||
                value.toLowerCase().equals("transfer")))
            BrowserCanvas.getInstance().dirty = true;
        this.elementIndex = readIntAttr(attrs);
    }

    public FormInput() {
    }

    public final int getId() {
        return elementIndex;
    }

    public final boolean isFocused() {
        return false;
    }

    public final boolean write(final OutputStream output) throws IOException {
        return writePair(elementIndex, UrlUtil.encodeUrl(value).getBytes(), output);
    }

    public final void writeText(final KeyValueEntry target) {
        if (value == null) return;
        final int len = value.length();
        // The returned start indexes the shared static buffer, so the value is copied into place
        // there.
        final int start = target.allocate(len, false);
        value.getChars(0, len, KeyValueEntry.buffer, start);
        // Mirrors the new span into the alt fields so both views point at the same text.
        target.altStart = target.start;
        target.altLength = target.length;
    }

    public final void appendTo(final StringBuffer buffer) {
        buffer.append(StringUtil.encode(name)).append('=').append(StringUtil.encode(value));
    }

    public final void paint(final Graphics g) {
    }
}
