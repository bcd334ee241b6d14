/*
 * Starts the MIDlet and checks the start-up state: option 24 is "3", the string tables are loaded,
 * the memory figures are set, and the MyNweb store holds one record. It then calls
 * `handleLaunchAction` under options 24 = "0", "1" and "2", each with both of its branches.
 * Between steps, option 0, 9 and 24 values are restored so later steps see the defaults. Next it
 * pauses and resumes through `MIDletBridge` and loads a page that sets a lasting cookie. Finally
 * it exits from the main menu and reads the ChangedOptions record store to confirm that the
 * options and the cookie were written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * Job: the start (strings, memory probe, launch action 3: the start page from the MyNweb store),
 * the other launch actions of option 24, pause and resume, and the exit that saves options and
 * cookies and ends the MIDlet.
 */
public class LaunchTest {

    /**
     * Static so the anonymous conditions in `waitForState` can see it.
     */
    private static BrowserCanvas canvas;

    /**
     * Looks only at fields declared on the owner's own class, so an inherited field throws
     * `NoSuchFieldException`; `FormSupport.read` walks superclasses instead.
     */
    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void waitForState(final int state) throws InterruptedException {
        Emulator.waitFor("screen state " + state, new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == state;
            }
        });
    }

    @Test
    public void startLaunchActionsPauseAndExit() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><p>Home</p></body></html>");
        Emulator.pages.put("/last.html", "<html><head><title>Last page</title></head><body><p>Last</p></body></html>");
        canvas = Emulator.start();
        // Registered on the origin server, so the page sends a `Set-Cookie` header with
        // `Max-Age=3600`. That cookie outlives the session and must be among the saved cookies on
        // exit.
        Emulator.origin.createContext("/cookie.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html><head><title>Cookie page</title></head><body><p>C</p></body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "kept=yes; Max-Age=3600; Path=/");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        nWeb midlet = nWeb.instance;

        // action 3 (default): strings loaded, memory probed, start page from the seeded MyNweb store
        assertEquals("3", Strings.getOption(24));
        assertEquals(2, midlet.state);
        assertTrue(Strings2.get(52).length() > 0 && StringTable.getString(86).length() > 0);
        assertTrue(midlet.freeMemoryKb > 0);
        // `chunkLimit` is exactly 125 below `freeMemoryKb`; for example, 2048 free gives 1923.
        assertEquals(midlet.freeMemoryKb - 125, midlet.chunkLimit);
        assertEquals("Start page", canvas.currentPage.title);
        // With `false`, `openRecordStore` throws if the store is missing, so this also proves the
        // store was seeded.
        RecordStore store = RecordStore.openRecordStore("MyNweb", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Waits before the first launch action. `FormSupport.open` waits the same way, because a
        // load asked for while the start page is still coming up can be lost.
        Thread.sleep(2000);

        // action 0: the home page (option 0), or message 52 when option 0 is empty
        Strings.setOption(24, "0");
        midlet.handleLaunchAction();
        Emulator.waitForTitle("Home");
        String home = Strings.getOption(0);
        Strings.setOption(0, new String(""));
        midlet.handleLaunchAction();
        // The message is detected by its soft keys: the right key shows `Strings2` entry 28 and
        // the left key is empty.
        Emulator.waitFor("message 52", new Emulator.Condition() {
            public boolean holds() {
                return canvas.softRightLabel != null && canvas.softRightLabel.equals(Strings2.get(28))
                        && canvas.softLeftLabel == null;
            }
        });
        assertEquals(351, ((ListPanel) read(canvas, "activeDialog")).deviceCode);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the message closed", new Emulator.Condition() {
            public boolean holds() {
                // The message counts as closed once the left soft key shows `StringTable` entry 86
                // again.
                return StringTable.getString(86).equals(canvas.softLeftLabel);
            }
        });
        // Restores the home page so action 0 keeps working.
        Strings.setOption(0, home);

        // action 1: the typed-address list; its right soft key goes to the address box
        Strings.setOption(24, "1");
        midlet.handleLaunchAction();
        waitForState(213);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the address box", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof TextBox;
            }
        });
        // Sends the back command straight to the display's command handler with the `TextBox` as
        // the source, so the test does not depend on how the command is shown.
        Emulator.display().commandAction(MenuCommands.backCommand, Emulator.display().getCurrent());
        waitForState(199);

        // action 2: the last loaded url (option 9), or the start page when there is none
        Strings.setOption(24, "2");
        Strings.setOption(9, "http://127.0.0.1:8000/last.html");
        midlet.handleLaunchAction();
        Emulator.waitForTitle("Last page");
        Strings.setOption(9, new String(""));
        midlet.handleLaunchAction();
        Emulator.waitForTitle("Start page");
        // Sets the default action back for the rest of the test and for later tests.
        Strings.setOption(24, "3");

        // pause stops the load; the resumed MIDlet shows the same canvas and still loads pages
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, Emulator.display().getCurrent());
        // The '3' key loads the address in option 0, so this makes the next load the cookie page.
        Strings.setOption(0, "http://127.0.0.1:8000/cookie.html");
        Emulator.key('3');
        Emulator.waitForTitle("Cookie page");

        // exit from the main menu (item 7): options and the lasting cookie are saved, the MIDlet ends
        Strings.setOption(8, "Saved on exit");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return canvas.isOverlayShown(canvas.menuCursor);
            }
        });
        // In the main menu, '7' chooses exit.
        Emulator.key('7');
        Emulator.waitFor("the MIDlet ended", new Emulator.Condition() {
            public boolean holds() {
                // Waits until the current MIDlet is no longer this instance, which marks the exit
                // as finished.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // Saving on exit clears the dirty flag.
        assertFalse(Strings.isDirty());
        assertTrue("the cookie is kept in option 51", Strings.getOption(51).indexOf("kept") >= 0);
        RecordStore options = RecordStore.openRecordStore("ChangedOptions", false);
        assertNotNull(options);
        StringBuffer saved = new StringBuffer();
        // Record IDs start at 1 and stop below `getNextRecordID`. IDs of deleted records throw
        // `InvalidRecordIDException` and are skipped.
        for (int id = 1; id < options.getNextRecordID(); id++) {
            try {
                // Each record is decoded as UTF-8 and joined into one string, so the checks below
                // only test whether the text appears anywhere, not which record holds it.
                saved.append(new String(options.getRecord(id), "UTF-8"));
            } catch (javax.microedition.rms.InvalidRecordIDException gone) {
            }
        }
        options.closeRecordStore();
        assertTrue("the changed options are in their store", saved.toString().indexOf("Saved on exit") >= 0);
        assertTrue("with the cookie", saved.toString().indexOf("kept") >= 0);
    }
}
