package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: the slideshow screen (ItemScreen). HtmlPageBuilder hands it each image of the page as the
 * image arrives; shown over the page it draws one image with its counter, steps with the direction
 * keys and advances by itself at the interval of option 72. The folder has no menu entry or key
 * that opens it, so the test puts it up the way an opener would (bounds and overlay).
 */
public class SlideshowTest {

    @Test
    public void stepsWithKeysAndAdvancesOnTheTimer() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Slides</title></head><body>"
                + "<img src=\"/s1.png\"><img src=\"/s2.png\"><img src=\"/s3.png\"></body></html>");
        Emulator.pages.put("/s1.png", ImagePageTest.png(60, 40, 0xFF0000));
        Emulator.pages.put("/s2.png", ImagePageTest.png(60, 40, 0x00FF00));
        Emulator.pages.put("/s3.png", ImagePageTest.png(60, 40, 0x0000FF));
        final BrowserCanvas canvas = Emulator.start();
        Strings.setOption(25, "2");
        Strings.setOption(72, "1");
        Emulator.key('3');
        Emulator.waitForTitle("Slides");
        final ItemScreen show = ItemScreen.getInstance();
        Emulator.waitFor("three images fed to the slideshow", new Emulator.Condition() {
            public boolean holds() {
                return ItemScreen.getItems(show) != null && ItemScreen.getItems(show).size() == 3;
            }
        });
        Vector groups = ImagePageTest.find(canvas.currentPage.view, Group.class, new Vector());
        assertEquals(groups, ItemScreen.getItems(show));
        assertEquals("first image selected", 0, ItemScreen.getSelected(show));

        ItemScreen.setSelected(show, -1); // with nothing selected, the paint selects the first image
        show.setBounds(0, canvas.softKeyHeight, canvas.getWidth(), canvas.getHeight() - 2 * canvas.softKeyHeight);
        canvas.addOverlay(show);
        try {
            Emulator.waitFor("the first image alone drawn", new Emulator.Condition() {
                public boolean holds() {
                    return ImagePageTest.count(0xFF0000) >= 60 * 40 && ImagePageTest.count(0x00FF00) == 0;
                }
            });
            Emulator.key(Emulator.RIGHT);
            assertEquals("RIGHT: next image", 1, ItemScreen.getSelected(show));
            Emulator.waitFor("the second image drawn", new Emulator.Condition() {
                public boolean holds() {
                    return ImagePageTest.count(0x00FF00) >= 60 * 40 && ImagePageTest.count(0xFF0000) == 0;
                }
            });
            Emulator.key(Emulator.LEFT);
            assertEquals("LEFT: back", 0, ItemScreen.getSelected(show));
            Emulator.key(Emulator.LEFT);
            assertEquals("LEFT wraps to the last", 2, ItemScreen.getSelected(show));

            // option 72 is 1 s: the show advances by itself, wrapping to the first
            show.setAutoPlay(true);
            long start = System.currentTimeMillis();
            Emulator.waitFor("the timer advanced", new Emulator.Condition() {
                public boolean holds() {
                    return ItemScreen.getSelected(show) == 0;
                }
            });
            long took = System.currentTimeMillis() - start;
            assertTrue("after about one interval: " + took, took > 700 && took < 2500);
            Emulator.waitFor("and again", new Emulator.Condition() {
                public boolean holds() {
                    return ItemScreen.getSelected(show) == 1 && ImagePageTest.count(0x00FF00) >= 60 * 40;
                }
            });
        } finally {
            show.setAutoPlay(false);
            canvas.removeOverlay(show);
            Strings.setOption(72, "2");
        }
    }
}
