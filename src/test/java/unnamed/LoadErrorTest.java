package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.Test;

/**
 * Job: a page the origin does not have, or an origin that refuses the connection, ends in the
 * canvas's alert; after it is dismissed the browser is back on its page and loads the next one.
 */
public class LoadErrorTest {

    @Test
    public void missingPageAndRefusingOriginEndInTheAlert() throws Exception {
        Emulator.pages.put("/fine.html", "<html><head><title>Fine page</title></head><body><p>Fine.</p></body></html>");
        Emulator.pages.put("/again.html", "<html><head><title>Again</title></head><body><p>Again.</p></body></html>");
        BrowserCanvas canvas = Emulator.start();

        // a page the origin does not have (404)
        Emulator.openAddress("http://127.0.0.1:8000/missing.html");
        expectAlertThenPage(canvas, "Start page");
        Emulator.openAddress("http://127.0.0.1:8000/fine.html");
        Emulator.waitForTitle("Fine page");

        // an origin where nothing listens
        Emulator.openAddress("http://127.0.0.1:8009/refused.html");
        expectAlertThenPage(canvas, "Fine page");
        Emulator.openAddress("http://127.0.0.1:8000/again.html");
        Emulator.waitForTitle("Again");
    }

    /** Waits for the canvas's warning alert, dismisses it and expects the canvas with the old page. */
    private static void expectAlertThenPage(final BrowserCanvas canvas, String title) throws Exception {
        Emulator.waitFor("the alert", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas.alert;
            }
        });
        Alert alert = canvas.alert;
        assertSame(AlertType.WARNING, alert.getType());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        assertEquals(Strings2.get(29) + " (006)", alert.getString());
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Emulator.waitFor("the canvas again", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas;
            }
        });
        assertEquals(199, canvas.screenState);
        assertEquals(title, canvas.currentPage.title);
    }
}
