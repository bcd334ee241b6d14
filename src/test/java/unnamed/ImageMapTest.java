/*
 * First serves a page whose 80x40 green image uses a map of three areas; the third is a polygon
 * with only five coordinates. With images on (option 25 "2"), it waits until the map `Group` is
 * drawn and focused. It then checks that `getLabel` follows DOWN and UP through the areas, and
 * that FIRE opens the focused area's page. Next it turns images off and loads a page that declares
 * the map before the image. That page must hold one `LinkElement` per area, carrying the area's
 * alt text, and no `Group`. The finally block turns images back on for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: an image map's areas are cycled with the direction keys and FIRE follows the focused
 * area's link; with images off each area shows as a text link.
 */
public class ImageMapTest {

    @Test
    public void areasCycledAndFollowed() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Map</title></head><body><p>Top</p>"
                + "<img src=\"/map.png\" alt=\"Map\" usemap=\"#m\">"
                + "<map name=\"m\"><area href=\"/left.html\" shape=\"rect\" coords=\"0,0,40,40\" alt=\"Left half\">"
                + "<area href=\"/right.html\" shape=\"rect\" coords=\"40,0,80,40\" alt=\"Right half\">"
                + "<area href=\"/top.html\" shape=\"poly\" coords=\"0,0,80,0,40\" alt=\"Top edge\"></map><p>Below</p></body></html>");
        Emulator.pages.put("/map.png", ImagePageTest.png(80, 40, 0x00AA00));
        Emulator.pages.put("/left.html", "<html><head><title>Left</title></head><body>L</body></html>");
        Emulator.pages.put("/right.html", "<html><head><title>Right</title></head><body>R</body></html>");
        BrowserCanvas canvas = Emulator.start();
        Strings.setOption(25, "2");
        Emulator.key('3');
        Emulator.waitForTitle("Map");
        // The map image is the first `Group` on the page.
        final Group map = (Group) ImagePageTest.find(canvas.currentPage.view, Group.class, new Vector()).elementAt(0);
        Emulator.waitFor("the map image drawn and focused", new Emulator.Condition() {
            public boolean holds() {
                // The image covers 3200 pixels, so over 1000 green pixels means it has been drawn,
                // even if scaled or partly off screen.
                return ImagePageTest.count(0x00AA00) > 1000 && map.isFocused();
            }
        });
        // a polygon with an odd number of coordinates keeps the rest of the page
        assertTrue("the text after the map", ImagePageTest.text(canvas.currentPage.view).indexOf("Below") >= 0);
        assertEquals("first area focused", "http://127.0.0.1:8000/left.html", map.getLabel());
        Emulator.key(Emulator.DOWN);
        assertEquals("DOWN: second area", "http://127.0.0.1:8000/right.html", map.getLabel());
        Emulator.key(Emulator.UP);
        assertEquals("UP: back to the first", "http://127.0.0.1:8000/left.html", map.getLabel());
        Emulator.key(Emulator.DOWN);
        // DOWN moves the focus to the right area, so FIRE must open "Right".
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Right");

        // images off: the areas are text links (the map comes before the image, as the builder reads it)
        Strings.setOption(25, "0");
        try {
            Emulator.pages.put("/", "<html><head><title>Map off</title></head><body>"
                    + "<map name=\"m\"><area href=\"/left.html\" shape=\"rect\" coords=\"0,0,40,40\" alt=\"Left half\">"
                    + "<area href=\"/right.html\" shape=\"rect\" coords=\"40,0,80,40\" alt=\"Right half\"></map>"
                    + "<img src=\"/map.png\" alt=\"Map\" usemap=\"#m\"></body></html>");
            Emulator.key('3');
            Emulator.waitForTitle("Map off");
            Thread.sleep(500);
            Vector links = ImagePageTest.find(canvas.currentPage.view, LinkElement.class, new Vector());
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < links.size(); i++) {
                LinkElement l = (LinkElement) links.elementAt(i);
                // The link text is trimmed before comparing, so the expected string is just each
                // href, '=', and the alt text, joined by '|'.
                b.append(l.href).append('=').append(new String(l.text).trim()).append('|');
            }
            assertEquals("http://127.0.0.1:8000/left.html=Left half|http://127.0.0.1:8000/right.html=Right half|", b.toString());
            assertEquals("no image", 0, ImagePageTest.find(canvas.currentPage.view, Group.class, new Vector()).size());
        } finally {
            Strings.setOption(25, "2");
        }
    }
}
