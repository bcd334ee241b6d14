package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the hidden address about://build shows its message and loads nothing. */
public class AboutBuildTest {

    @Test
    public void aboutBuildShowsItsMessage() throws Exception {
        final BrowserCanvas canvas = Emulator.start();
        Emulator.openAddress("about://build");
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean holds() {
                // A failed reflective read counts as the condition not holding yet, so the poll
                // goes on instead of ending the test.
                try {
                    return ToolsDialogsTest.read(canvas, "activeDialog") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals(350, ((ListPanel) ToolsDialogsTest.read(canvas, "activeDialog")).deviceCode);
        assertEquals("Proxy only midp 2.0 small", ToolsDialogsTest.dialogText("activeDialog", canvas));
        // The right soft key below must reach the canvas, so the test first waits until the canvas
        // is the current displayable again.
        Emulator.waitFor("the canvas back from the address box", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas;
            }
        });

        // the right soft key closes it; the start page is still shown and nothing was requested
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the message closed", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ToolsDialogsTest.read(canvas, "activeDialog") == null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // 199 is the screen state Emulator.startMidlet waits for when a page is shown.
        assertEquals(199, canvas.screenState);
        assertEquals("Start page", canvas.currentPage.title);
        assertNull("no request went out", SessionState.msisdn);
        assertTrue(Emulator.originRequests.isEmpty());
    }
}
