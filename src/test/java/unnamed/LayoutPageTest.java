/*
 * Loads one page from the test origin, lays it out and checks both the item tree and the pixels
 * drawn. Items are gathered from the page view by class with ImagePageTest.find, and their
 * originX, originY, width and height are compared to prove cells sit side by side, lists number
 * their items and font sizes differ. Screen checks read Emulator.screenPixels: a count of pure red
 * pixels for the coloured text, and inkLeft sampled twice 800 ms apart over the marquee's rows to
 * prove it moved. Every check runs after key '3' and waitForTitle("Layout"), since the view is
 * taken from the page that key opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: a page from the origin with a table, ordered lists (decimal, letters, roman), an unordered
 * list, a rule, font sizes and colours and a marquee is laid out and drawn: cells side by side,
 * list markers numbered, big red text drawn red, the marquee (and blink) text moving on its timer.
 */
public class LayoutPageTest {

    /** Left-most x of non-white ink in screen rows y0..y1 (left of the scroll bar), or -1. */
    private static int inkLeft(int y0, int y1) {
        // The pixel array is row-major, so pixel (x, y) is at y * w + x; masking with 0xFFFFFF
        // drops the alpha byte so only the colour is compared with white.
        int[] px = Emulator.screenPixels();
        int w = Emulator.canvas.getWidth();
        int left = -1;
        for (int y = y0; y < y1; y++) {
            // The bound w - 10 leaves out the rightmost ten columns: with w = 240, x only runs
            // from 0 to 229.
            for (int x = 0; x < w - 10; x++) {
                // The minimum is kept across all rows, so with ink at x = 40 in one row and x = 12
                // in a later one the result is 12.
                if ((px[y * w + x] & 0xFFFFFF) != 0xFFFFFF && (left == -1 || x < left)) {
                    left = x;
                }
            }
        }
        return left;
    }

    @Test
    public void tablesListsRuleFontsAndMarquee() throws Exception {
        // The element order matters to the checks below: cells are picked by index as a1, b1, a2,
        // and markers are compared in list order.
        Emulator.pages.put("/", "<html><head><title>Layout</title></head><body>"
                + "<table border=\"1\"><tr><td>a1</td><td>b1</td></tr><tr><td>a2</td><td>b2</td></tr></table>"
                + "<ol><li>one</li><li>two</li></ol><ol type=\"a\"><li>x</li><li>y</li></ol>"
                + "<ol type=\"I\"><li>i</li><li>ii</li><li>iii</li></ol><ul><li>dot</li></ul><hr>"
                + "<font size=\"6\" color=\"#ff0000\">Big</font> <font size=\"1\">small</font>"
                + "<marquee>Moving text</marquee><blink>Blink</blink></body></html>");
        BrowserCanvas canvas = Emulator.start();
        Emulator.key('3');
        Emulator.waitForTitle("Layout");
        Item2 view = canvas.currentPage.view;

        // The test expects four RowLayout items, one per cell, in document order, which the index
        // picks below rely on.
        Vector cells = ImagePageTest.find(view, RowLayout.class, new Vector());
        assertEquals("four cells", 4, cells.size());
        Item2 a1 = (Item2) cells.elementAt(0);
        Item2 b1 = (Item2) cells.elementAt(1);
        Item2 a2 = (Item2) cells.elementAt(2);
        // Equal originY puts both cells on one row, while a2 starting at or below a1's bottom edge
        // proves the second row comes after the first.
        assertEquals("a1 and b1 on one row", a1.originY, b1.originY);
        assertTrue("b1 right of a1", b1.originX >= a1.originX + a1.width);
        assertTrue("a2 below a1", a2.originY >= a1.originY + a1.height);
        GridLayout grid = (GridLayout) ImagePageTest.find(view, GridLayout.class, new Vector()).elementAt(0);
        // The table must lay out within the view's width, not overflow it.
        assertTrue("table fits the page", grid.width <= view.width);

        Vector markers = ImagePageTest.find(view, MarkerItem.class, new Vector());
        StringBuffer numbers = new StringBuffer();
        for (int i = 0; i < markers.size(); i++) {
            numbers.append(((MarkerItem) markers.elementAt(i)).text).append('|');
        }
        // The unordered list's marker has null text, which StringBuffer.append writes as "null";
        // type="a" numbers x and y as a. and b., and type="I" numbers three items I., II., III.
        assertEquals("1. |2. |a. |b. |I. |II. |III. |null|", numbers.toString());
        // Three ordered lists and one unordered list give four list blocks.
        assertEquals("lists", 4, ImagePageTest.find(view, ListBlock.class, new Vector()).size());

        HorizontalRule rule = (HorizontalRule) ImagePageTest.find(view, HorizontalRule.class, new Vector()).elementAt(0);
        // The rule has to span more than half the view, e.g. over 120 pixels in a 240-wide view.
        assertTrue("rule across the page", rule.width > view.width / 2);

        Vector sections = ImagePageTest.find(view, Section.class, new Vector());
        Section big = null;
        Section small = null;
        for (int i = 0; i < sections.size(); i++) {
            Section s = (Section) sections.elementAt(i);
            // Section text is a char array; a null one becomes "" so it matches neither label, and
            // trim removes spaces such as the one between the two fonts.
            String t = s.text == null ? "" : new String(s.text).trim();
            if (t.equals("Big")) {
                big = s;
            } else if (t.equals("small")) {
                small = s;
            }
        }
        assertTrue("size 6 drawn larger than size 1", big.height > small.height);
        // More than ten exact 0xFF0000 pixels on screen show that color="#ff0000" reached the
        // drawing.
        assertTrue("red text drawn", ImagePageTest.count(0xFF0000) > 10);

        ScrollingPanel marquee = (ScrollingPanel) ImagePageTest.find(view, ScrollingPanel.class, new Vector()).elementAt(0);
        // The panel's screen row is 2 pixels plus the top soft-key bar plus its layout y, which
        // holds while the page is unscrolled.
        int top = 2 + canvas.softKeyHeight + marquee.originY;
        // The panel must end above the bottom soft-key bar, otherwise inkLeft would sample rows
        // hidden behind it.
        assertTrue("marquee on screen", top + marquee.height < canvas.getHeight() - canvas.softKeyHeight);
        int first = inkLeft(top, top + marquee.height);
        Thread.sleep(800);
        int later = inkLeft(top, top + marquee.height);
        // later must not be -1, so an empty band does not pass as movement.
        assertTrue("marquee text moved: " + first + " -> " + later, later != first && later != -1);
        // blink goes the same way: a second panel, moving on the same timer
        Vector panels = ImagePageTest.find(view, ScrollingPanel.class, new Vector());
        assertEquals("marquee and blink", 2, panels.size());
        // The blink panel's "offset" value is read, then compared by equals after 500 ms to prove
        // it advanced on its own.
        Object blinkAt = ZoomTest.read(panels.elementAt(1), "offset");
        Thread.sleep(500);
        assertTrue("blink moved", !blinkAt.equals(ZoomTest.read(panels.elementAt(1), "offset")));
    }
}
