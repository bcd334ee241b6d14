/*
 * Builds one long page, loads it twice through the emulator's proxy (first with `compress` on,
 * then off) and compares the two results. Each result is a text dump of the item tree plus the
 * screen pixels. Pressing '1' between the loads shows the start page, so the second load builds a
 * fresh page instead of reusing the first. The `compress` flag is shared proxy state, so the test
 * sets it back to true even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: a page the stand-in sends gzip-compressed (Content-Encoding: gzip, read through GzipStream)
 * builds the same items and draws the same screen as the same page sent plain.
 */
public class GzipPageTest {

    /** Class, position, size and text of every item, in document order. */
    private static String items(Item2 item) {
        // Adds one line per item: class name, origin, and width x height. For a `Section` it also
        // adds its text. It then recurses into a `Container`'s children, so the string follows
        // document order and any change in layout or text shows up as a difference.
        StringBuffer b = new StringBuffer(item.getClass().getName() + " " + item.originX + "," + item.originY + " "
                + item.width + "x" + item.height);
        if (item instanceof Section && ((Section) item).text != null) {
            b.append(" '").append(new String(((Section) item).text)).append('\'');
        }
        b.append('\n');
        if (item instanceof Container && ((Container) item).children != null) {
            Container c = (Container) item;
            for (int i = 0; i < c.getChildCount(); i++) {
                b.append(items(c.getChild(i)));
            }
        }
        return b.toString();
    }

    private static String load(final String title) throws Exception {
        StringBuffer page = new StringBuffer("<html><head><title>" + title + "</title></head><body>");
        for (int i = 0; i < 40; i++) {
            page.append("<p>Paragraph ").append(i).append(" with <b>bold</b> and <a href=\"/p").append(i)
                    .append(".html\">a link</a>, repeated text repeated text repeated text.</p>");
        }
        Emulator.pages.put("/", page.append("</body></html>").toString());
        // The '3' key loads the page just stored at "/".
        Emulator.key('3');
        Emulator.waitForTitle(title);
        // Both dumps are taken 800 ms after the title appears, so the two loads are compared at
        // the same point.
        Thread.sleep(800);
        return items(Emulator.canvas.currentPage.view);
    }

    @Test
    public void gzipPageMatchesThePlainOne() throws Exception {
        Emulator.start();
        Emulator.proxy.compress = true;
        String zipped = load("Same page");
        int[] zippedScreen = Emulator.screenPixels();
        Emulator.proxy.compress = false;
        try {
            Emulator.key('1'); // start page in between, so the plain load is a fresh page
            Emulator.waitForTitle("Start page");
            String plain = load("Same page");
            int[] plainScreen = Emulator.screenPixels();
            assertTrue("a page with many items", zipped.split("\n").length > 80);
            assertEquals(plain, zipped);
            int differ = 0;
            for (int i = 0; i < plainScreen.length; i++) {
                if (plainScreen[i] != zippedScreen[i]) {
                    differ++;
                }
            }
            assertEquals("pixels that differ", 0, differ);
        } finally {
            // Runs after a failure too, so the next test sees the proxy compressing.
            Emulator.proxy.compress = true;
        }
    }
}
