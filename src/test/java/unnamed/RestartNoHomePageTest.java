package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: the start-up action "home page" (option 24 = 0) after a restart when the user cleared the
 * home page (option 0 stored empty): the new start shows its message, and Back closes it.
 */
public class RestartNoHomePageTest {

    @Test
    public void newStartShowsTheNoHomePageMessage() throws Exception {
        Emulator.pageAtStart = false;
        final BrowserCanvas canvas = Emulator.restart(new String[] {"24", "0", "0", ""});
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ToolsDialogsTest.read(canvas, "activeDialog") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals("the page screen, not the splash", 199, canvas.screenState);
        assertEquals(Strings2.get(52), ToolsDialogsTest.dialogText("activeDialog", canvas));
        Thread.sleep(2000); // the splash hold ends; keys before it are lost
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(null, ToolsDialogsTest.read(canvas, "activeDialog"));
    }
}
