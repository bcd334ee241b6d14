/*
 * A form value that is submitted but never drawn: it reads a name and value from a DataSource,
 * reports itself invisible, paints nothing, and on submit writes its index and encoded value
 * through the inherited writeParam. A name of formid with value register or transfer, compared
 * case-insensitively, also sets reloadOnResume on the browser canvas instance.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class FormField extends Widget {
    public int index = -1;
    private String name    = null;
    public String value   = "";

    public final int getIndex() {
        return index;
    }

    public final boolean isVisible() {
        return false;
    }

    public final void paint(Graphics g) {
    }

    public FormField() {
    }

    public FormField(DataSource var, HtmlTag htmltag) {
        name = var.getString(12026);
        value = var.getString(12850);
        if (name != null && value != null) {
            if (name.toLowerCase().equals("formid") && (value.toLowerCase().equals("register") || value.toLowerCase().equals("transfer"))) {
                BrowserCanvas.getInstance().reloadOnResume = true;
            }
        }

        // index is the number written before '=' on submit; the -1 default remains only when the
        // no-argument constructor is used.
        index = Widget.readStyleCode(var);
    }

    public final boolean writeTo(OutputStream out) throws IOException {
        return writeParam(index, Encoder.encode(value).getBytes(), out);
    }

    public final void applyStyle(Style style) {
        if (value != null) {
            int length = value.length();
            // reserve returns where length characters start in the shared Style.buffer; after the
            // copy the current caret and caret line are recorded as the saved position.
            int offset = style.reserve(length, false);
            value.getChars(0, length, Style.buffer, offset);
            style.savedCaret = style.caret;
            style.savedCaretLine = style.caretLine;
        }
    }

    public final void appendDebugInfo(StringBuffer result) {
        result.append(Escaper.escape(name) + '=' + Escaper.escape(value));
    }
}
