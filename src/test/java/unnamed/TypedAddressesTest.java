package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Jobs 17 and 18: typed addresses. Each address entered in the address box is kept, newest first;
 * the list (from the address box) opens one with FIRE; "edit address" puts it back in the address
 * box; "clear list" empties the list and its record store.
 */
public class TypedAddressesTest {

    private static final String A = "http://127.0.0.1:8000/a.html", B = "http://127.0.0.1:8000/b.html";

    private static BrowserCanvas canvas;

    @Test
    public void typedAddresses() throws Exception {
        Emulator.pages.put("/a.html", "<html><head><title>Page A</title></head><body><p>A</p></body></html>");
        Emulator.pages.put("/b.html", "<html><head><title>Page B</title></head><body><p>B</p></body></html>");
        canvas = Emulator.start();
        Thread.sleep(2000); // the splash hold ends; keys before it are lost
        Emulator.openAddress(A);
        Emulator.waitForTitle("Page A");
        Emulator.openAddress(B);
        Emulator.waitForTitle("Page B");
        assertEquals("[" + B + ", " + A + "]", Arrays.asList(store().getNames()).toString());

        // the list from the address box, newest first; FIRE on the second entry opens it
        openList();
        assertEquals("[" + B + ", " + A + "]", list().items.toString());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page A");

        // list menu, "edit address": the address box holds the selected address
        openList();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('2');
        assertEquals(A, addressBox().getString());
        Emulator.display().commandAction(MenuCommands.backCommand, addressBox());

        // list menu, "clear list": the list and the store are empty
        openList();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('3');
        addressBox();
        assertEquals(0, store().size());
        Emulator.display().commandAction(MenuCommands.aboutCommand, addressBox());
        VisitedPagesTest.waitForState(canvas, 213);
        assertTrue("empty list", list().items.isEmpty());
    }

    /** Main menu, "Go to address", then the address box's typed-address command. */
    private static void openList() throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('1');
        Emulator.display().commandAction(MenuCommands.aboutCommand, addressBox());
        VisitedPagesTest.waitForState(canvas, 213);
    }

    private static TextBox addressBox() throws Exception {
        Emulator.waitFor("the address box", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof TextBox;
            }
        });
        return (TextBox) Emulator.display().getCurrent();
    }

    /** The typed-address record store as read back from RMS. */
    private static RecordStoreList store() {
        return new RecordStoreList(StringTable.getString(115), 24, 0);
    }

    private static ListPanel list() throws Exception {
        Field field = BrowserCanvas.class.getDeclaredField("bookmarkMenu");
        field.setAccessible(true);
        return (ListPanel) field.get(canvas);
    }
}
