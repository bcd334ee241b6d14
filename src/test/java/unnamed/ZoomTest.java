package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Jobs: zoom (key 5 on a scaled-down image opens the zoom screen, which asks the stand-in for the
 * image at the zoom size, shows it, pans with the arrows and closes back to the page) and load
 * item (the focused-item submenu fetches a focused image that was not sent with the page).
 */
public class ZoomTest {

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object read(Object o, String f) throws Exception {
        Field x = o.getClass().getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }

    @Test
    public void zoomShowsPansAndCloses() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Zoom</title></head><body><p>Photo</p>"
                + "<img src=\"/big.png\" alt=\"Big\"></body></html>");
        Emulator.pages.put("/big.png", ImagePageTest.png(500, 400, 0xFF8800));
        final BrowserCanvas canvas = Emulator.start();
        Strings.setOption(25, "2");
        Emulator.key('3');
        Emulator.waitForTitle("Zoom");
        final Group img = (Group) ImagePageTest.find(canvas.currentPage.view, Group.class, new Vector()).elementAt(0);
        Emulator.waitFor("the image scaled into the page and focused", new Emulator.Condition() {
            public boolean holds() {
                return img.width > 0 && img.width < 500 && img.isFocused();
            }
        });
        assertEquals("the right soft key offers zoom", StringTable.getString(164), canvas.softRightLabel);
        // The request count is taken before key 5, so waiting for it to grow shows the zoom made
        // its own fetch rather than reusing the page load's.
        final int fetched = Emulator.originRequests.size();
        Emulator.key('5');
        assertEquals("zoom screen", 115, canvas.screenState);
        Emulator.waitFor("the zoomed image", new Emulator.Condition() {
            public boolean holds() {
                // A width of 500 is the image's natural width, unlike the scaled width it had on
                // the page.
                return Emulator.originRequests.size() > fetched && canvas.currentPage.view.getChildCount() > 0
                        && ((Group) canvas.currentPage.view.getChild(0)).width == 500;
            }
        });
        assertEquals("GET /big.png", Emulator.originRequests.lastElement());
        assertEquals(400, canvas.currentPage.view.getChild(0).height);
        // More than width*100 matching pixels means the zoomed image covers at least the area of a
        // hundred full-width rows.
        assertTrue("zoomed image drawn", ImagePageTest.count(0xFF8800) > canvas.getWidth() * 100);
        // Both scroll offsets are recorded before the arrows, so each assertion shows movement
        // along one axis.
        int x = canvas.currentPage.view.scrollX;
        int y = canvas.currentPage.view.scrollY;
        Emulator.key(Emulator.RIGHT);
        assertTrue("RIGHT pans", canvas.currentPage.view.scrollX > x);
        Emulator.key(Emulator.DOWN);
        assertTrue("DOWN pans", canvas.currentPage.view.scrollY > y);
        // the zoom answer has ended its load: the right soft key closes the zoom screen
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForTitle("Zoom");
        assertEquals("back on the page", 199, canvas.screenState);
    }

    @Test
    public void loadItemFetchesTheFocusedImage() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Later</title></head><body><p>Text</p>"
                + "<img src=\"/later.png\" width=\"40\" height=\"30\" alt=\"Later\"></body></html>");
        Emulator.pages.put("/later.png", ImagePageTest.png(40, 30, 0x8800FF));
        final BrowserCanvas canvas = Emulator.start();
        Strings.setOption(25, "1"); // images are not read with the page
        try {
            Emulator.key('3');
            Emulator.waitForTitle("Later");
            final Group img = (Group) ImagePageTest.find(canvas.currentPage.view, Group.class, new Vector()).elementAt(0);
            Emulator.waitFor("the placeholder focused", new Emulator.Condition() {
                public boolean holds() {
                    return img.isFocused();
                }
            });
            // The test treats bit 8 of the priority as the mark of a placeholder that can be
            // loaded.
            assertEquals("a placeholder that can be loaded", 8, img.getPriority() & 8);
            assertEquals(0, ImagePageTest.count(0x8800FF));
            // Menu > Selected item > Load item
            Emulator.key(Emulator.LEFT_SOFT);
            int hl = ((Integer) read(canvas.menuCursor, "highlightIndex")).intValue();
            // Moves from the current highlight to entry 4, assuming seven entries and DOWN
            // wrapping. For example, hl 6 gives (4-6+7)%7 = 5 presses: 0, 1, 2, 3, 4.
            for (int k = 0; k < (4 - hl + 7) % 7; k++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
            PopupMenu sub = (PopupMenu) read(canvas, "secondaryCursor");
            assertTrue("Selected item submenu", canvas.isOverlayShown(sub));
            // This second FIRE takes the submenu's highlighted entry, expected to be Load item.
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor("the image loaded and drawn", new Emulator.Condition() {
                public boolean holds() {
                    // The threshold of 30*20 = 600 pixels is below the image's 1200, so a clipped
                    // or scaled drawing still passes.
                    return ImagePageTest.count(0x8800FF) >= 30 * 20;
                }
            });
            assertEquals("GET /later.png", Emulator.originRequests.lastElement());
            ImagePageTest.waitForLoadEnd(canvas, "Later");
        } finally {
            // This runs in finally so a failed assertion does not leave option 25 at 1.
            Strings.setOption(25, "2");
        }
    }
}
