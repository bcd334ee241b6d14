/*
 * Serves three linked pages, then drives back, forward, reload, bookmark, start page and home page
 * through the digit keys, the right soft key and the navigation submenu, and finally stops a load
 * whose origin has not answered. requests counts the origin's "GET path" log entries and
 * waitForScroll polls scrollY, so each step is judged by the page title, the scroll position and
 * origin hits. The static canvas is shared with the anonymous conditions and helpers and is set in
 * moveBetweenPages before any of them run. gate, open and asked coordinate the test thread with
 * the origin's handler thread for the slow page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Job: back, forward, reload, stop, home page and start page from the digit shortcuts, the right
 * soft key and the navigation submenu; back restores the scroll position.
 */
public class NavigationTest {

    /**
     * Static so the anonymous Condition classes and static helpers can read it; it is null until
     * moveBetweenPages starts the browser.
     */
    private static BrowserCanvas canvas;
    /**
     * Monitor the slow handler waits on and the test notifies once open is set.
     */
    private static final Object gate = new Object();
    /**
     * asked is set by the handler when the slow request arrives; open is set by the test to let it
     * answer.
     */
    private static boolean open, asked;

    private static int requests(String path) {
        // Only exact matches count: three "GET /a.html" entries give 3, while "GET /a.html?x"
        // would not be counted.
        int n = 0;
        for (int i = 0; i < Emulator.originRequests.size(); i++) {
            if (Emulator.originRequests.elementAt(i).equals("GET " + path)) {
                n++;
            }
        }
        return n;
    }

    private static void waitForScroll(final int y) throws InterruptedException {
        Emulator.waitFor("scroll position " + y, new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentPage.view.scrollY == y;
            }
        });
    }

    /** Opens the navigation submenu (main menu item 2) and picks its item by number. */
    private static void navigationMenu(char item) throws InterruptedException {
        // The left soft key opens the main menu, and the digits are sent only once the menu
        // overlay is shown, otherwise they would act as page shortcuts.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return canvas.isOverlayShown(canvas.menuCursor);
            }
        });
        Emulator.key('2');
        Emulator.key(item);
    }

    @Test
    public void moveBetweenPages() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><a href=\"/a.html\">Page A</a></body></html>");
        StringBuffer a = new StringBuffer("<html><head><title>Page A</title></head><body>");
        // Sixty paragraphs make page A taller than the screen, so key '8' must scroll and bottom
        // ends up above 0.
        for (int i = 0; i < 60; i++) {
            a.append("<p>Line ").append(i).append(" of page A</p>");
        }
        Emulator.pages.put("/a.html", a.append("<a href=\"/b.html\">Page B</a></body></html>").toString());
        Emulator.pages.put("/b.html", "<html><head><title>Page B</title></head><body><p>B</p></body></html>");
        canvas = Emulator.start();

        // 3: home page, then its link to page A
        Emulator.key('3');
        Emulator.waitForTitle("Home");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page A");
        // 8: end of the page, where the link to page B is
        Emulator.key('8');
        Emulator.waitFor("the end of page A", new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentPage.view.scrollY > 0;
            }
        });
        // The end-of-page offset is kept so back and forward can be checked to return exactly
        // there.
        int bottom = canvas.currentPage.view.scrollY;
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page B");

        // right soft key (Back) restores page A where it was left
        assertEquals(StringTable.getString(9), canvas.softRightLabel);
        // Back must restore both the page and its scroll offset, not reload it at the top.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForTitle("Page A");
        waitForScroll(bottom);
        // 6 forward, 4 back
        Emulator.key('6');
        Emulator.waitForTitle("Page B");
        Emulator.key('4');
        Emulator.waitForTitle("Page A");
        waitForScroll(bottom);
        // 2 top of the page
        Emulator.key('2');
        waitForScroll(0);
        // 7 reload
        int loads = requests("/a.html");
        Emulator.key('7');
        Emulator.waitFor("page A fetched again", new Emulator.Condition() {
            public boolean holds() {
                return requests("/a.html") > 0;
            }
        });
        // The count must exceed the snapshot taken before '7', proving the reload asked the origin
        // again.
        assertTrue(requests("/a.html") > loads);
        Emulator.waitForTitle("Page A");
        // 9 bookmarks the page: the message says so and the bookmark store holds it
        Emulator.key('9');
        Emulator.waitFor("the bookmark and its message", new Emulator.Condition() {
            public boolean holds() {
                // The bookmark is stored under the page title, and the left soft label is null
                // while the confirmation message is up.
                return canvas.getBookmarksStore().indexOfName("Page A") >= 0 && canvas.softLeftLabel == null;
            }
        });
        // The right soft key closes the message, after which the left soft label is back to its
        // usual text.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the message closed", new Emulator.Condition() {
            public boolean holds() {
                return StringTable.getString(86).equals(canvas.softLeftLabel);
            }
        });
        // 1 start page
        Emulator.key('1');
        Emulator.waitForTitle("Start page");

        // the navigation submenu: 1 forward, 2 back, 3 start page, 4 home, 5 reload
        navigationMenu('2');
        // From the start page, back in the submenu returns to page A, and forward then returns to
        // the start page.
        Emulator.waitForTitle("Page A");
        navigationMenu('1');
        Emulator.waitForTitle("Start page");
        navigationMenu('4');
        Emulator.waitForTitle("Home");
        // Snapshot of home-page fetches before the reload from the submenu.
        loads = requests("/");
        navigationMenu('5');
        Emulator.waitFor("the home page fetched again", new Emulator.Condition() {
            public boolean holds() {
                return requests("/") > 0;
            }
        });
        navigationMenu('3');
        Emulator.waitForTitle("Start page");

        // the right soft key stops a load that has not answered yet; the page stays
        Emulator.origin.createContext("/slow.html", new HttpHandler() {
            // Sets asked, then waits on gate in 100 ms steps until open is set or 10 seconds pass,
            // so the answer comes only after the test has pressed stop; an interrupt ends the wait
            // early.
            public void handle(HttpExchange exchange) throws IOException {
                asked = true;
                synchronized (gate) {
                    for (long end = System.currentTimeMillis() + 10000; !open && System.currentTimeMillis() < end;) {
                        try {
                            gate.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                byte[] body = "<html><head><title>Slow</title></head><body><p>Slow</p></body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // The address is given without a scheme.
        Emulator.openAddress("127.0.0.1:8000/slow.html");
        Emulator.waitFor("the stop key while the origin is asked", new Emulator.Condition() {
            public boolean holds() {
                // Both must hold: the right soft key shows the stop label and the handler has been
                // reached, so stop is pressed while the request is pending.
                return StringTable.getString(148).equals(canvas.softRightLabel) && asked;
            }
        });
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the load stopped", new Emulator.Condition() {
            public boolean holds() {
                return !StringTable.getString(148).equals(canvas.softRightLabel);
            }
        });
        // Releasing the handler lets it finish its answer, which must now be ignored.
        synchronized (gate) {
            open = true;
            gate.notifyAll();
        }
        // The wait gives a late answer time to show up; the title must still be the start page and
        // the status bar hidden.
        Thread.sleep(1500);
        assertEquals("Start page", canvas.currentPage.title);
        assertFalse(canvas.isStatusBarVisible());
    }
}
