package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 19 (and 14): the visited-pages list. Each loaded page is added with its title, newest first,
 * at most 24; FIRE opens one; the clear key empties the list and its record store.
 */
public class VisitedPagesTest {

    @Test
    public void visitedPages() throws Exception {
        for (int i = 1; i <= 25; i++) {
            Emulator.pages.put("/p" + i + ".html", "<html><head><title>Page " + i + "</title></head><body><p>Text " + i
                    + "</p></body></html>");
        }
        final BrowserCanvas canvas = Emulator.start();
        Thread.sleep(2000); // the splash hold ends; keys before it are lost
        for (int i = 1; i <= 25; i++) {
            Emulator.openAddress("http://127.0.0.1:8000/p" + i + ".html");
            Emulator.waitForTitle("Page " + i);
        }
        StringBuffer expected = new StringBuffer("[Page 25");
        for (int i = 24; i >= 2; i--) {
            expected.append(", Page ").append(i);
        }
        expected.append("]");

        Emulator.waitFor("Page 25 stored", new Emulator.Condition() {
            public boolean holds() {
                return "Page 25".equals(store().getTitle(0));
            }
        });

        // main menu, "Recent pages": newest first, 24 at most
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('3');
        waitForState(canvas, 210);
        assertEquals(expected.toString(), canvas.favoritesMenu.items.toString());
        assertEquals(expected.toString(), Arrays.asList(store().getNames()).toString());

        // FIRE on the second entry opens it, and it moves to the top
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page 24");
        Emulator.waitFor("Page 24 on top", new Emulator.Condition() {
            public boolean holds() {
                return "Page 24".equals(store().getTitle(0));
            }
        });

        // the clear key in the list empties it
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('3');
        waitForState(canvas, 210);
        assertEquals("Page 24", canvas.favoritesMenu.items.elementAt(0));
        Emulator.key(Emulator.CLEAR);
        waitForState(canvas, 199);
        assertEquals(0, store().size());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('3');
        waitForState(canvas, 210);
        assertEquals("[]", canvas.favoritesMenu.items.toString());
    }

    /** The visited-pages record store as read back from RMS. */
    private static RecordStoreList store() {
        return new RecordStoreList(StringTable.getString(57), 24, 0);
    }

    static void waitForState(final BrowserCanvas canvas, final int state) throws Exception {
        Emulator.waitFor("screen state " + state, new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == state;
            }
        });
    }
}
