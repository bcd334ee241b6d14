/*
 * Loads a GET form with a text field and a password field, fills each one through the TextBox
 * editor that FIRE opens, and submits the form. It checks the typed text in the first field, stars
 * in the second, and the query string the origin receives, with the fields in form order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job: FIRE on a text field opens the TextBox editor, the typed text shows in the field, a
 * password field shows stars, and a GET form sends the values as action?query.
 */
public class TextInputTest {

    @Test
    public void typedTextShowsAndGoesWithTheForm() throws Exception {
        Emulator.pages.put("/form.html", "<html><head><title>Form</title></head><body>"
                + "<form action=\"/search\" method=\"get\">Name <input type=\"text\" name=\"q\" value=\"\">"
                + " Secret <input type=\"password\" name=\"pw\"> <input type=\"submit\" value=\"Go\"></form></body></html>");
        Emulator.pages.put("/search", "<html><head><title>Found</title></head><body>done</body></html>");
        Emulator.start();
        FormSupport.open("/form.html", "Form");

        // The test takes the first TextField2 found as the name field and the second as the
        // password field.
        TextField2 name = (TextField2) FormSupport.find(TextField2.class).elementAt(0);
        TextField2 secret = (TextField2) FormSupport.find(TextField2.class).elementAt(1);
        FormSupport.focus(name);
        Emulator.key(Emulator.FIRE);
        TextBox editor = (TextBox) FormSupport.waitForScreen(TextBox.class);
        editor.setString("hello");
        // The home command is sent to the editor to confirm the text, and the test then waits for
        // the canvas to return.
        Emulator.display().commandAction(MenuCommands.homeCommand, editor);
        FormSupport.waitForScreen(BrowserCanvas.class);
        assertEquals("the typed text is in the field", "hello", name.buffer.toString());

        FormSupport.focus(secret);
        Emulator.key(Emulator.FIRE);
        editor = (TextBox) FormSupport.waitForScreen(TextBox.class);
        // Constraints combine the input mode with modifier flags, so PASSWORD is tested as a
        // single bit.
        assertTrue("the password editor hides", (editor.getConstraints() & javax.microedition.lcdui.TextField.PASSWORD) != 0);
        editor.setString("abc");
        Emulator.display().commandAction(MenuCommands.homeCommand, editor);
        FormSupport.waitForScreen(BrowserCanvas.class);
        // Three typed characters give three stars; trim removes any padding around them in the
        // char buffer.
        assertEquals("the field shows stars", "***", new String((char[]) FormSupport.read(secret, "chars")).trim());

        Item2 go = (Item2) FormSupport.find(CheckItem.class).elementAt(0);
        FormSupport.focus(go);
        Emulator.key(Emulator.FIRE);
        assertEquals("GET /search?q=hello&pw=abc", FormSupport.waitForOrigin("GET /search"));
        Emulator.waitForTitle("Found");
    }
}
