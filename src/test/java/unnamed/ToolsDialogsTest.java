package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.velvavio.j2me.browser.nWeb;

/**
 * Jobs from the tools menu: page info (title, size, URL, server), statistics (this session and in
 * all, with reset), the shortcut help list, help, and exit with statistics.
 */
public class ToolsDialogsTest {

    private static final String PAGE = "<html><head><title>Info page</title></head><body><p>Some text.</p>"
            + "<a href=\"/other.html\">Other</a></body></html>";

    @Test
    public void toolsMenuDialogsThenExitWithStatistics() throws Exception {
        final BrowserCanvas canvas = Emulator.start();
        // an origin page with a Server header, which the page-info dialog names
        Emulator.origin.createContext("/srv/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = PAGE.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Server", "Apache/2.4.1");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        Emulator.openAddress("http://127.0.0.1:8000/srv/info.html");
        Emulator.waitForTitle("Info page");
        Emulator.waitFor("the page to count as loaded", new Emulator.Condition() {
            public boolean holds() {
                return Strings.getIntOption(56) == 1;
            }
        });

        // tools (menu item 6), page info (1)
        String info = openTool(canvas, '1', 230);
        assertTrue(info, info.indexOf("Title: Info page") >= 0);
        assertTrue(info, info.indexOf("Size: " + canvas.currentPage.bytesLoaded + " bytes") >= 0);
        assertTrue("page size", canvas.currentPage.bytesLoaded > 0);
        // the address is wider than the dialog: it wraps within the box
        assertTrue(info, info.replaceAll(" ", "").indexOf("http://127.0.0.1:8000/srv/info.html") >= 0);
        assertTrue(info, info.indexOf("Server Apache version 2.4.1") >= 0);
        closeWithRightSoftKey(canvas);

        // tools, shortcut keys (4): one line per digit shortcut
        String keys = openTool(canvas, '4', 232);
        assertTrue(keys, keys.startsWith("1 Start page 2 Page top 3 Home page 4 Back"));
        assertTrue(keys, keys.indexOf("7 Reload") >= 0 && keys.endsWith("9 Add bookmark"));
        closeWithRightSoftKey(canvas);

        // tools, statistics (5): one page this session and in all, the same bytes in both
        String stats = openTool(canvas, '5', 233);
        int bytes = Strings.getIntOption(57);
        assertTrue("bytes counted", bytes > canvas.currentPage.bytesLoaded);
        assertEquals("This session: 1 pages, " + bytes + " bytes In total: 1 pages, " + bytes + " bytes", stats);
        // the left soft key resets the stored totals only
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("This session: 1 pages, " + bytes + " bytes In total: 0 pages, 0 bytes", dialogText("infoDialog", canvas));
        assertEquals("0", Strings.getOption(56));
        closeWithRightSoftKey(canvas);

        // tools, help (2): the JAD's Velvavio-HelpUrl opens as a page, with the page's soft keys
        Emulator.pages.put("/help.html", "<html><head><title>Help</title></head><body><p>Keys</p></body></html>");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('6');
        Emulator.key('2');
        Emulator.waitForTitle("Help");
        Emulator.waitFor("the page's soft keys", new Emulator.Condition() {
            public boolean holds() {
                return StringTable.getString(86).equals(canvas.softLeftLabel) && StringTable.getString(9).equals(canvas.softRightLabel);
            }
        });

        // exit (menu item 7) shows the statistics and ends the MIDlet
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('7');
        ListPanel dialog = (ListPanel) read(canvas, "activeDialog");
        assertNotNull("exit dialog", dialog);
        assertEquals(360, dialog.deviceCode);
        assertTrue(dialogText("activeDialog", canvas).startsWith("This session: 2 pages, "));
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof nWeb);
            }
        });
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof nWeb);
    }

    /** Opens tools (main menu item 6), then the given item; returns the dialog text. */
    private static String openTool(final BrowserCanvas canvas, char item, final int state) throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('6');
        Emulator.key(item);
        Emulator.waitFor("dialog " + state, new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == state;
            }
        });
        return dialogText("infoDialog", canvas);
    }

    private static void closeWithRightSoftKey(final BrowserCanvas canvas) throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the page", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 199;
            }
        });
        assertEquals(null, read(canvas, "infoDialog"));
    }

    /** The lines a dialog shows, joined by single spaces. */
    static String dialogText(String field, BrowserCanvas canvas) throws Exception {
        ListPanel panel = (ListPanel) read(canvas, field);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < panel.items.size(); i++) {
            text.append(' ').append(panel.items.elementAt(i));
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
