package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the start-up action "home page" (option 24 = 0) after a restart: a new start with the
 * option stored shows the home page (option 0, the JAD's Home), and the menu opens on it.
 */
public class RestartHomePageTest {

    @Test
    public void newStartShowsTheHomePage() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><p>Home</p></body></html>");
        BrowserCanvas canvas = Emulator.restart(new String[] {"24", "0"});
        Emulator.waitForTitle("Home");
        assertEquals("the page screen, not the splash", 199, canvas.screenState);
        Thread.sleep(2000); // the splash hold ends; keys before it are lost
        Emulator.key(Emulator.LEFT_SOFT);
        assertTrue("the main menu", canvas.isOverlayShown(canvas.menuCursor));
    }
}
