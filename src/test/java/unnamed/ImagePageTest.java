package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Job: img PNGs from the origin come through the stand-in, are decoded by ImageDecoder into the
 * page's image items and drawn, a small linked one at its size (FIRE opens its link) and a wide one
 * scaled to fit the screen;
 * the site's icon, sent as image 0, becomes the page's background image (drawn in the soft-key bar);
 * with images off (option 25 "0") the alt text shows instead, and the load ends.
 */
public class ImagePageTest {

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Screen pixels within 40 of the colour in each channel. */
    static int count(int rgb) {
        int[] px = Emulator.screenPixels();
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if (Math.abs(((px[i] >> 16) & 255) - ((rgb >> 16) & 255)) < 40 && Math.abs(((px[i] >> 8) & 255) - ((rgb >> 8) & 255)) < 40
                    && Math.abs((px[i] & 255) - (rgb & 255)) < 40) {
                n++;
            }
        }
        return n;
    }

    /** The page's items of one class in document order. */
    static Vector find(Item2 item, Class type, Vector out) {
        if (type.isInstance(item)) {
            out.addElement(item);
        }
        if (item instanceof Container && ((Container) item).children != null) {
            Container c = (Container) item;
            for (int i = 0; i < c.getChildCount(); i++) {
                find(c.getChild(i), type, out);
            }
        }
        return out;
    }

    /** The page's text, every Section's characters joined by spaces. */
    static String text(Item2 item) {
        Vector sections = find(item, Section.class, new Vector());
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < sections.size(); i++) {
            char[] t = ((Section) sections.elementAt(i)).text;
            b.append(t == null ? "" : new String(t)).append(' ');
        }
        return b.toString();
    }

    @Test
    public void imagesDrawnAtTheirSizeOrScaledAndAltTextWhenOff() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Pics</title></head><body><p>Above</p>"
                + "<p><a href=\"/b.html\"><img src=\"/red.png\" alt=\"Red box\"></a></p><p>Below</p><img src=\"/wide.png\" alt=\"Wide blue\"></body></html>");
        Emulator.pages.put("/red.png", png(40, 30, 0xFF0000));
        Emulator.pages.put("/wide.png", png(400, 40, 0x0000FF));
        Emulator.pages.put("/favicon.ico", png(16, 16, 0xFF00FF));
        final BrowserCanvas canvas = Emulator.start();
        Strings.setOption(25, "2"); // images on (the default), whatever an earlier run stored
        Emulator.key('3');
        Emulator.waitForTitle("Pics");
        final Vector groups = find(canvas.currentPage.view, Group.class, new Vector());
        assertEquals(2, groups.size());
        Emulator.waitFor("both images decoded", new Emulator.Condition() {
            public boolean holds() {
                return ((Group) groups.elementAt(1)).width > 0 && count(0xFF0000) >= 30 * 20 && count(0x0000FF) > 1000;
            }
        });
        Group red = (Group) groups.elementAt(0);
        Group wide = (Group) groups.elementAt(1);
        assertEquals("small image at its size", 40, red.width);
        assertEquals(30, red.height);
        assertTrue("wide image scaled to the screen: " + wide.width + "x" + wide.height,
                wide.width < 400 && wide.width <= canvas.getWidth() && wide.height < 40);

        Emulator.waitFor("the icon as the page's background image, drawn in the soft-key bar", new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentPage.backgroundImage != null && count(0xFF00FF) >= 16 * 16;
            }
        });
        assertEquals(16, canvas.currentPage.backgroundImage.getWidth());

        // the red image is a link: drawn above, and FIRE on it opens the link
        Emulator.pages.put("/b.html", "<html><head><title>Page B</title></head><body><p>B</p></body></html>");
        assertTrue("the linked image has the focus", red.isFocused());
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Page B");

        // images off: the same page shows the alt texts and holds no image
        Strings.setOption(25, "0");
        Emulator.pages.put("/", ((String) Emulator.pages.get("/")).replace("Pics", "No pics"));
        Emulator.key('3');
        Emulator.waitForTitle("No pics");
        waitForLoadEnd(canvas, "No pics");
        assertEquals(0, find(canvas.currentPage.view, Group.class, new Vector()).size());
        String text = text(canvas.currentPage.view);
        assertTrue(text, text.indexOf("Red box") >= 0 && text.indexOf("Wide blue") >= 0);
        assertEquals("no image drawn", 0, count(0xFF0000));
        Strings.setOption(25, "2");
    }

    /** The load has ended: the status bar is gone, the right soft key says Back, the header has the title. */
    static void waitForLoadEnd(final BrowserCanvas canvas, final String title) throws Exception {
        Emulator.waitFor("the end of the load", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return !canvas.isStatusBarVisible() && StringTable.getString(9).equals(canvas.softRightLabel)
                            && title.equals(FormSupport.read(canvas, "headerTitle"));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    static void dump(Item2 item, String ind) {
        System.out.println(ind + item.getClass().getSimpleName() + " " + item.originX + "," + item.originY + " " + item.width + "x" + item.height
                + (item instanceof Section && ((Section) item).text != null ? " '" + new String(((Section) item).text) + "'" : "")
                + (item instanceof MarkerItem ? " [" + ((MarkerItem) item).text + "]" : ""));
        if (item instanceof Container && ((Container) item).children != null) {
            Container c = (Container) item;
            for (int i = 0; i < c.getChildCount(); i++) {
                dump(c.getChild(i), ind + "  ");
            }
        }
    }
}
