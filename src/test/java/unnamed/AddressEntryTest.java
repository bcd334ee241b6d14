package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job: menu item 106 opens the address box; the address typed there loads through the stand-in,
 * the status bar shows the progress while it loads, the title goes to the header and the address
 * is kept in the typed-address store.
 */
public class AddressEntryTest {

    @Test
    public void typedAddressLoadsAndIsKept() throws Exception {
        StringBuffer page = new StringBuffer("<html><head><title>Typed page</title></head><body>");
        for (int i = 0; i < 300; i++) {
            page.append("<p>Paragraph ").append(i).append(" of the typed page.</p>");
        }
        Emulator.pages.put("/typed.html", page.append("</body></html>").toString());
        final BrowserCanvas canvas = Emulator.start();

        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return canvas.isOverlayShown(canvas.menuCursor);
            }
        });
        // key 1 picks the first item, 106: the box opens when the key is released
        Emulator.key('1');
        Emulator.waitFor("the address box", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Emulator.display().getCurrent();
        assertSame(canvas.addressBox, box);
        assertEquals("www.", box.getString());

        // the status bar modes and size texts seen while the page loads
        final Vector modes = new Vector();
        Thread watcher = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Integer mode = new Integer(canvas.statusMode);
                    if (!modes.contains(mode)) {
                        modes.addElement(mode);
                    }
                    String text = canvas.statusText;
                    if (text != null && text.endsWith(" KB") && !modes.contains(text)) {
                        modes.addElement(text);
                    }
                }
            }
        };
        watcher.start();
        String address = "127.0.0.1:8000/typed.html";
        box.setString(address);
        // the box's OK command through the MIDlet's command listener, as its soft key does
        Emulator.display().commandAction(MenuCommands.homeCommand, box);
        try {
            Emulator.waitForTitle("Typed page");
            Emulator.waitFor("the load to end", new Emulator.Condition() {
                public boolean holds() {
                    return !canvas.isStatusBarVisible();
                }
            });
        } finally {
            watcher.interrupt();
        }
        assertSame(canvas, Emulator.display().getCurrent());
        assertTrue("the progress bar showed while loading: " + modes, modes.contains(new Integer(5)));
        assertTrue("the received size showed: " + modes, modes.contains("0 KB"));
        assertFalse(canvas.isStatusBarVisible());
        assertEquals("Typed page", read(canvas, "headerTitle"));
        assertEquals(address, Strings.getOption(52));
        String[] typed = canvas.getHistoryStore().getNames();
        assertTrue("the address is in the typed-address store", typed.length > 0 && address.equals(typed[0]));
    }

    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
