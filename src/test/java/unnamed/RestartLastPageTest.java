package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: the start-up action "last page" (option 24 = 2) after a restart: a new start with the
 * option and the last page (option 9) in the stored options shows that page, and its keys work.
 */
public class RestartLastPageTest {

    @Test
    public void newStartShowsTheLastPage() throws Exception {
        Emulator.pages.put("/last.html", "<html><head><title>Last page</title></head><body><p><a href=\"/next.html\">Next</a></p></body></html>");
        Emulator.pages.put("/next.html", "<html><head><title>Next</title></head><body><p>Next</p></body></html>");
        BrowserCanvas canvas = Emulator.restart(new String[] {"24", "2", "9", "http://127.0.0.1:8000/last.html", "0", ""});
        Emulator.waitForTitle("Last page");
        assertEquals("the page screen, not the splash", 199, canvas.screenState);
        assertEquals("a home page the user cleared stays cleared", "", Strings.getOption(0));
        Thread.sleep(2000); // the splash hold ends; keys before it are lost
        Emulator.key(Emulator.FIRE);
        Emulator.waitForTitle("Next");
    }
}
