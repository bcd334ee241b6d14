package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import stubs.ProxyStandIn;

/**
 * Job: the data-cost notice (dialog 361) parks the request made while roaming until it is
 * accepted, and the key notice (dialog 362) takes the first key on the page after coming back from
 * roaming; the canvas shows both and goes on when they are accepted.
 */
public class NoticeTest {

    private static BrowserCanvas canvas;

    private static int dialog() throws Exception {
        Field field = BrowserCanvas.class.getDeclaredField("activeDialog");
        field.setAccessible(true);
        ListPanel dialog = (ListPanel) field.get(canvas);
        return dialog == null || !canvas.isOverlayShown(dialog) ? -1 : dialog.deviceCode;
    }

    private static void waitForDialog(final int id) throws InterruptedException {
        Emulator.waitFor("dialog " + id, new Emulator.Condition() {
            public boolean holds() {
                try {
                    return dialog() == id;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void noticesAreShownAndAccepted() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><a href=\"/next.html\">Next</a></body></html>");
        Emulator.pages.put("/next.html", "<html><head><title>Next</title></head><body><a href=\"/\">Home</a></body></html>");
        // the registration answers that the subscriber is roaming
        Emulator.proxy = ProxyStandIn.start("--roaming", "1");
        canvas = Emulator.start();
        Thread.sleep(2000);

        // the registration says roaming, so the first page request waits behind the data-cost notice
        Emulator.key('3');
        waitForDialog(361);
        assertTrue(CoverageMonitor.isRoaming());
        assertEquals(Strings2.get(116), canvas.softLeftLabel);
        Thread.sleep(500);
        assertFalse("nothing sent to the origin before the answer", Emulator.originRequests.contains("GET /"));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForTitle("Home");
        assertEquals(-1, dialog());
        // accepted once: the next request goes straight on
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Next");

        // back in coverage: the next answer clears roaming, and the first key only opens the key notice
        Emulator.proxy.stop();
        Emulator.proxy = ProxyStandIn.start();
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Home");
        assertFalse(CoverageMonitor.isRoaming());
        Emulator.key('1');
        waitForDialog(362);
        assertEquals("Home", canvas.currentPage.title);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the key notice closed", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return dialog() == -1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // keys work again
        Emulator.key('1');
        Emulator.waitForTitle("Start page");
    }
}
