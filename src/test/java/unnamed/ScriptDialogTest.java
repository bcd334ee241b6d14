package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job: a script prompt answered by the proxy as event 2003 shows the dialog, and the user's text
 * goes back as JSPrompt "OK=text" (the stand-in hands it to the origin as js=...).
 */
public class ScriptDialogTest {

    @Test
    public void promptShowsAndTheReplyGoesBack() throws Exception {
        Emulator.pages.put("/js.html", "<html><head><title>Asks</title><script>prompt(\"Your name?\")</script></head>"
                + "<body>hello</body></html>");
        BrowserCanvas canvas = Emulator.start();
        Thread.sleep(2000);
        canvas.loadUrl("http://127.0.0.1:8000/js.html", 0);
        Form dialog = (Form) FormSupport.waitForScreen(Form.class);
        assertEquals("Your name?", ((StringItem) dialog.get(0)).getText());
        ((TextField) dialog.get(1)).setString("Ann");
        Emulator.display().commandAction(MenuCommands.homeCommand, dialog);
        assertEquals("GET /js.html?js=OK%3DAnn", FormSupport.waitForOrigin("GET /js.html?"));
        Emulator.waitForTitle("Asks");
    }
}
