package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.Headless;

import stubs.ProxyStandIn;

/**
 * Jobs 9, 13, 14, 20, 21, 26: bookmarks. The store is seeded from the JAD on the first run; the
 * bookmark list opens an entry with FIRE; the bookmarks submenu and key 9 add the current page
 * with their messages; the editor refuses an empty name and asks before overwriting an existing
 * name; the clear key asks before deleting. Record stores are on file (--rms file), and the list
 * a restart would read back from that file is checked at the end.
 */
public class BookmarksTest {

    private static BrowserCanvas canvas;

    @Test
    public void bookmarks() throws Exception {
        File home = new File("target/bookmarks-home").getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
        Emulator.pages.put("/test.html", "<html><head><title>Test</title></head><body><p>Hello</p></body></html>");
        Emulator.proxy = ProxyStandIn.start();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", "target/nWeb.jad",
                "com.velvavio.j2me.browser.nWeb"});
        canvas = Emulator.start();
        Thread.sleep(2000); // the splash hold ends; keys before it are lost

        // first run: seeded from Velvavio-Favorites (both get the same time stamp, so either order)
        assertEquals(2, storedList().size());
        openBookmarkList();
        assertTrue(bookmarkList().items.contains("Home page") && bookmarkList().items.contains("Test page"));

        // FIRE on "Test page" opens it
        select("Test page");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Test");

        // bookmarks submenu, "add": added with its message
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('4');
        Emulator.key('1');
        assertEquals("Bookmark 'Test' added.", dialogText());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("Test", storedList().getTitle(2));
        // key 9 on the same page: the name is there already
        Emulator.key('9');
        assertEquals("This bookmark already exists.", dialogText());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(3, storedList().size());

        // editor on "Test": an empty name is refused, an existing name asks to overwrite
        openBookmarkList();
        select("Test");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('1');
        waitForState(110);
        typeInFocusedField("");
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("empty name refused: still in the editor", 110, canvas.screenState);
        assertEquals("Test", storedList().getTitle(2));
        typeInFocusedField("Home page");
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("This bookmark already exists. Replace it?", dialogText());
        Emulator.key(Emulator.LEFT_SOFT);
        waitForState(215);
        assertEquals(2, bookmarkList().itemCount);
        RecordStoreList stored = storedList();
        assertEquals("http://127.0.0.1:8000/test.html", stored.getName(stored.indexOfName("Home page")));

        // clear key on "Test page": asks, then deletes
        select("Test page");
        Emulator.key(Emulator.CLEAR);
        assertEquals("Delete this bookmark?", dialogText());
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("[Home page]", bookmarkList().items.toString());

        // what the next start reads: the store file under user.home
        RecordStoreList restarted = storedList();
        assertEquals("[Home page]", names(restarted));
        assertEquals("http://127.0.0.1:8000/test.html", restarted.getName(0));
        assertTrue("record store file", find(home, "Bookmarks.rs"));
    }

    /** Main menu, Bookmarks, Show bookmarks. */
    private static void openBookmarkList() throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('4');
        Emulator.key('2');
        waitForState(215);
    }

    /** Moves the list selection down to the named entry. */
    private static void select(String name) throws Exception {
        for (int i = 0; i < bookmarkList().itemCount && !name.equals(bookmarkList().items.elementAt(bookmarkList().selectedIndex)); i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(name, bookmarkList().items.elementAt(bookmarkList().selectedIndex));
    }

    /** FIRE on the focused editor field opens a TextBox; the text is typed there and confirmed. */
    private static void typeInFocusedField(String text) throws Exception {
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the text box", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Emulator.display().getCurrent();
        box.setString(text);
        Emulator.display().commandAction(MenuCommands.homeCommand, box);
        Emulator.waitFor("the canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas;
            }
        });
    }

    /** The bookmark list as the next start builds it: read from the record store. */
    private static RecordStoreList storedList() {
        return new RecordStoreList(StringTable.getString(44), 24, 1);
    }

    private static String names(RecordStoreList list) {
        return Arrays.asList(list.getNames()).toString();
    }

    private static ListPanel bookmarkList() {
        return canvas.bookmarkList;
    }

    private static String dialogText() throws Exception {
        Emulator.waitFor("a dialog", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return read("activeDialog") != null && canvas.isOverlayShown((Form2) read("activeDialog"));
                } catch (Exception e) {
                    return false;
                }
            }
        });
        StringBuffer text = new StringBuffer();
        Vector lines = ((ListPanel) read("activeDialog")).items;
        for (int i = 0; i < lines.size(); i++) {
            text.append(' ').append(((String) lines.elementAt(i)).trim());
        }
        return text.toString().trim();
    }

    private static void waitForState(final int state) throws Exception {
        Emulator.waitFor("screen state " + state, new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == state;
            }
        });
    }

    private static Object read(String name) throws Exception {
        Field field = BrowserCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private static boolean find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().equals(name) || files[i].isDirectory() && find(files[i], name)) {
                return true;
            }
        }
        return false;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
