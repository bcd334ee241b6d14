/*
 * Starts the MIDlet and checks that the page screen shows a titled start page with at least two
 * links and some drawn ink. It then presses the left soft key and checks that the main menu opens
 * with seven non-blank labels. The menu's count and labels are read from the menu cursor's private
 * fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Job: the MIDlet starts in the headless emulator, shows the start page from /mynweb.obbml (title
 * and links), and the left soft key opens the main menu with every item labelled.
 */
public class StartTest {

    @Test
    public void startPageThenMenuOnLeftSoftKey() throws Exception {
        BrowserCanvas canvas = Emulator.startMidlet();
        assertEquals("page state", 199, canvas.screenState);
        assertEquals("start page title", "Start page", canvas.currentPage.title);
        assertTrue("start page has links", countLinks(canvas.currentPage.view) >= 2);
        assertTrue("the page text is drawn", waitForPageInk(canvas));

        // F1 in the emulator: the left soft key
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-6);
        display.keyReleased(-6);
        // Polls up to 50 times, 100 ms apart (about five seconds), for the menu overlay; the
        // assert below reports the case where it never appears.
        for (int i = 0; i < 50 && !canvas.isOverlayShown(canvas.menuCursor); i++) {
            Thread.sleep(100);
        }
        assertTrue("main menu is open", canvas.isOverlayShown(canvas.menuCursor));

        int count = ((Integer) read(canvas.menuCursor, "itemCount")).intValue();
        String[] labels = (String[]) read(canvas.menuCursor, "items");
        assertEquals("main menu items", 7, count);
        // Only the first itemCount labels are checked, so the items array may be longer than the
        // count.
        for (int i = 0; i < count; i++) {
            assertTrue("menu item " + (i + 1) + " has a label", labels[i] != null && labels[i].trim().length() > 0);
        }
    }

    /** True once the page area of the screen (between header and soft-key bar) holds non-white pixels. */
    private static boolean waitForPageInk(BrowserCanvas canvas) throws Exception {
        // Polls the emulator's display image up to 50 times, 100 ms apart, since the page may be
        // drawn some time after it is set.
        for (int i = 0; i < 50; i++) {
            MutableImage screen = ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                    .getDisplayImage();
            int width = screen.getWidth();
            int top = canvas.softKeyHeight;
            // Skips a band softKeyHeight tall at the top and at the bottom; on a 320-pixel screen
            // with softKeyHeight 20, rows 20 to 299 are read.
            int height = screen.getHeight() - 2 * canvas.softKeyHeight;
            int[] pixels = new int[width * height];
            screen.getRGB(pixels, 0, width, 0, top, width, height);
            for (int p = 0; p < pixels.length; p++) {
                // Alpha is masked off, so only the colour decides whether a pixel counts as white.
                if ((pixels[p] & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static int countLinks(Item2 item) {
        // A link counts once and is not searched further; a container whose children field is null
        // adds nothing.
        if (item instanceof LinkElement) {
            return 1;
        }
        int links = 0;
        if (item instanceof Container && ((Container) item).children != null) {
            Container container = (Container) item;
            for (int i = 0; i < container.getChildCount(); i++) {
                links += countLinks(container.getChild(i));
            }
        }
        return links;
    }

    private static Object read(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
