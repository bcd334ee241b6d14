/*
 * Builds a long page of links and drives the canvas with UP, DOWN and FIRE, checking the focused
 * link after each step through focusedHref. waitForFocus polls until the focused href ends with a
 * given suffix, so every key press is followed by a wait before the next check. A MessageListener
 * added before start records platform messages so the tel: hand-off can be seen, and the origin's
 * request log is counted before and after the anchor jump to show it stayed local. The steps form
 * one sequence: each starts from the focus and scroll state the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job: UP/DOWN move the focus between the links of a page and FIRE opens the focused one; a #name
 * link scrolls to its anchor; DOWN walks down a long page to its last link; a tel: link goes to the platform and a mailto: link shows the
 * device-feature alert.
 */
public class LinkTest {

    /**
     * Anything focused that is not a LinkElement, or no focus at all, yields null, which the
     * callers treat as "no link focused".
     */
    private static String focusedHref() {
        Item2 focused = Emulator.canvas.currentPage.getCurrentPage();
        return focused instanceof LinkElement ? ((LinkElement) focused).href : null;
    }

    private static void waitForFocus(final String href) throws InterruptedException {
        Emulator.waitFor("the focus on " + href, new Emulator.Condition() {
            public boolean holds() {
                String focused = focusedHref();
                return focused != null && focused.endsWith(href);
            }
        });
    }

    @Test
    public void focusMovesAndLinksOpen() throws Exception {
        StringBuffer page = new StringBuffer("<html><head><title>Links</title></head><body>"
                + "<a href=\"/one.html\">One</a><br><a href=\"#end\">To the end</a><br>"
                + "<a href=\"tel:+390612345\">Call</a><br><a href=\"mailto:someone@example.com\">Mail</a>");
        // Twenty filler paragraphs push the anchor and the last link below the first screen, so
        // the jump and the walk down must scroll.
        for (int i = 0; i < 20; i++) {
            page.append("<p><a href=\"/f").append(i).append(".html\">Filler ").append(i).append("</a></p>");
        }
        page.append("<p><a name=\"end\">End</a></p><p>Last line</p><a href=\"/two.html\">Two</a></body></html>");
        Emulator.pages.put("/", page.toString());
        Emulator.pages.put("/one.html", "<html><head><title>Page one</title></head><body><p>One</p></body></html>");
        final Vector platform = new Vector();
        // The listener is added before the canvas starts, and each message is stored as "title:
        // text" so the later check can search for the tel: target.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                platform.addElement(title + ": " + text);
            }
        });
        final BrowserCanvas canvas = Emulator.start();

        // the start page: its first link is the home page; DOWN moves to the second and back UP
        waitForFocus("127.0.0.1:8000/");
        // DOWN then UP on the start page checks focus moves both ways before any page is loaded.
        Emulator.key(Emulator.DOWN);
        waitForFocus("/test.html");
        Emulator.key(Emulator.UP);
        waitForFocus("127.0.0.1:8000/");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Links");
        // Once the page has loaded, focus lands on its first link.
        waitForFocus("/one.html");

        Emulator.key(Emulator.DOWN);
        waitForFocus("#end");
        // scrollY is still 0 here, so the positive scroll waited for below can only come from
        // following the anchor link.
        assertEquals(0, canvas.currentPage.view.scrollY);
        // The request count is taken before FIRE so the assertion after the jump can show the
        // anchor was resolved without asking the origin.
        int requests = Emulator.originRequests.size();
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the page scrolled to its anchor", new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentPage.view.scrollY > 0;
            }
        });
        assertEquals("Links", canvas.currentPage.title);
        assertEquals("no new request", requests, Emulator.originRequests.size());

        // Key '2' returns to the top; from there two DOWN presses reach the tel: link.
        Emulator.key('2');
        Emulator.waitFor("the top of the page", new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentPage.view.scrollY == 0;
            }
        });
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        waitForFocus("tel:+390612345");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the call handed to the platform", new Emulator.Condition() {
            public boolean holds() {
                return platform.toString().indexOf("tel:+390612345") >= 0;
            }
        });
        // Handing the call to the platform leaves the canvas as the current screen.
        assertSame(canvas, Emulator.display().getCurrent());

        Emulator.key(Emulator.DOWN);
        waitForFocus("mailto:someone@example.com");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the device-feature alert", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof Alert;
            }
        });
        Alert alert = (Alert) Emulator.display().getCurrent();
        assertEquals(StringTable.getString(112), alert.getString());
        // Dismissing goes through the display's commandAction with the alert's own dismiss
        // command, the same path a key press would take.
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Emulator.waitFor("the page again", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas;
            }
        });

        // From the mailto: link, three UP presses pass tel: and #end and stop on /one.html.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        waitForFocus("/one.html");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page one");
        // The origin log must hold a GET for the page, proving it was fetched over the network.
        assertTrue(Emulator.originRequests.contains("GET /one.html"));

        // back on the long page, DOWN moves the focus link by link, scrolling, down to the last one
        Emulator.key(Emulator.RIGHT_SOFT);
        // Back must restore the long page before the walk down starts.
        Emulator.waitForTitle("Links");
        // String.valueOf turns a null focus into "null" so endsWith never throws; 60 presses is a
        // cap well above the roughly two dozen links below the top.
        for (int i = 0; i < 60 && !String.valueOf(focusedHref()).endsWith("/two.html"); i++) {
            Emulator.key(Emulator.DOWN);
        }
        waitForFocus("/two.html");
        // Reaching the last link must have scrolled the page.
        assertTrue(canvas.currentPage.view.scrollY > 0);
    }
}
