/*
 * Builds a textarea of 600 characters and edits it through a sequence of TextBox windows, using
 * the reload command as the next-part command. waitForOtherBox polls until the current screen is a
 * TextBox different from the one before, since each window is a new box. A window holds
 * TextField2.maxChars minus 120 characters and each next part starts 120 characters later; an
 * upper-cased edit of the second window must come back at that offset in the field's buffer once
 * the home command returns to the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job: a text longer than one TextBox is edited in windows (TextField2's next-part command moves
 * 120 characters on), and an edit in a window lands at its place in the field.
 */
public class LongTextTest {

    @Test
    public void longTextIsEditedInWindows() throws Exception {
        StringBuffer text = new StringBuffer();
        // Each pass adds three characters ("w0 ", "w1 ", ...), so the loop stops at exactly 600
        // after 200 passes.
        for (int i = 0; text.length() < 600; i++) {
            text.append("w").append(i % 10).append(' ');
        }
        Emulator.pages.put("/long.html", "<html><head><title>Long</title></head><body><form action=\"/l\">"
                + "<textarea name=\"t\" rows=\"3\" cols=\"20\">" + text + "</textarea></form></body></html>");
        Emulator.start();
        FormSupport.open("/long.html", "Long");
        TextField2 area = (TextField2) FormSupport.find(TextField2.class).elementAt(0);
        // Before any editing the field's buffer holds the whole text unchanged.
        assertEquals(text.toString(), area.buffer.toString());
        FormSupport.focus(area);
        Emulator.key(Emulator.FIRE);

        // the first opening explains the parts; back to the (empty) first window, then next part
        Form help = (Form) FormSupport.waitForScreen(Form.class);
        // The exit command closes the help form and leads to the editing box.
        Emulator.display().commandAction(MenuCommands.exitCommand, help);
        TextBox box = (TextBox) FormSupport.waitForScreen(TextBox.class);
        Emulator.display().commandAction(MenuCommands.reloadCommand, box);
        box = waitForOtherBox(box);
        // The second window covers text[120, min(600, 120 + window)); the clip to 600 matters when
        // a window would run past the end.
        int window = TextField2.maxChars - 120;
        assertEquals("the first part", text.substring(0, window), box.getString());
        Emulator.display().commandAction(MenuCommands.reloadCommand, box);
        box = waitForOtherBox(box);
        assertEquals("the next part starts 120 on", text.substring(120, Math.min(text.length(), 120 + window)),
                box.getString());

        // Only the second window is changed, so the first 120 characters and everything after end
        // must stay as they were.
        box.setString(box.getString().toUpperCase());
        // The home command leaves the editor and returns to the canvas, which is when the edit is
        // merged into the buffer.
        Emulator.display().commandAction(MenuCommands.homeCommand, box);
        FormSupport.waitForScreen(BrowserCanvas.class);
        int end = Math.min(text.length(), 120 + window);
        assertEquals("the edit lands in its window", text.substring(0, 120) + text.substring(120, end).toUpperCase()
                + text.substring(end), area.buffer.toString());
    }

    private static TextBox waitForOtherBox(final TextBox previous) throws InterruptedException {
        Emulator.waitFor("the next window", new Emulator.Condition() {
            public boolean holds() {
                // The previous box stays current until the switch, so both the type check and the
                // identity check are needed.
                return Emulator.display().getCurrent() instanceof TextBox && Emulator.display().getCurrent() != previous;
            }
        });
        return (TextBox) Emulator.display().getCurrent();
    }
}
