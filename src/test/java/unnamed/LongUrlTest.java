package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Job (a harmless mistake): a URL over 256 characters that fails ends in the code's own message. */
public class LongUrlTest {

    @Test
    public void overLongUrlGivesItsMessage() throws Exception {
        StringBuffer url = new StringBuffer("http://127.0.0.1:8000/");
        while (url.length() <= 300) {
            url.append("long/");
        }
        BrowserCanvas canvas = Emulator.start();
        Thread.sleep(2000);
        canvas.loadUrl(url.toString(), 0);
        Alert alert = (Alert) FormSupport.waitForScreen(Alert.class);
        assertEquals(Strings2.get(53), alert.getString());
    }
}
