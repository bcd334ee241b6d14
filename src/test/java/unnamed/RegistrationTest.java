package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.ProxyStandIn;

/**
 * Job: with no subscriber known the first request registers first and then loads the page; a later
 * answer that turns roaming on makes the next request wait behind CoverageMonitor's "leaving
 * coverage" notice, and one that turns it off shows the "back in coverage" notice on the next key.
 */
public class RegistrationTest {

    @Test
    public void registersFirstThenShowsCoverageNotices() throws Exception {
        for (int i = 1; i <= 4; i++) {
            Emulator.pages.put("/p" + i + ".html", "<html><head><title>Page " + i + "</title></head><body><p>Page " + i
                    + ".</p></body></html>");
        }
        final BrowserCanvas canvas = Emulator.start();
        assertNull("no subscriber yet", SessionState.msisdn);
        assertNull(SessionState.partyId);

        // the first request: register.html, then the page itself
        Emulator.openAddress("http://127.0.0.1:8000/p1.html");
        Emulator.waitForTitle("Page 1");
        assertEquals("390000000001", SessionState.msisdn);
        assertEquals("P390000000001", SessionState.partyId);
        assertTrue("operative", SessionState.flatMode);
        assertFalse(CoverageMonitor.isRoaming());

        // the operator now answers with the roaming flag set
        restartStandIn("1");
        Emulator.openAddress("http://127.0.0.1:8000/p2.html");
        Emulator.waitForTitle("Page 2");
        assertTrue("roaming after the answer", CoverageMonitor.isRoaming());

        // the next request waits behind the notice; accepting it sends the request
        Emulator.openAddress("http://127.0.0.1:8000/p3.html");
        expectNotice(canvas, 361, CoverageMonitor.roamingOutMessage);
        assertFalse("request held back", Emulator.originRequests.contains("GET /p3.html"));
        assertEquals("Page 2", canvas.currentPage.title);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForTitle("Page 3");
        assertEquals(null, ToolsDialogsTest.read(canvas, "activeDialog"));

        // back in coverage: the next key on the page opens the other notice
        restartStandIn("0");
        Emulator.openAddress("http://127.0.0.1:8000/p4.html");
        Emulator.waitForTitle("Page 4");
        assertFalse(CoverageMonitor.isRoaming());
        Emulator.key(Emulator.DOWN);
        expectNotice(canvas, 362, CoverageMonitor.roamingInMessage);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the notice to close", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ToolsDialogsTest.read(canvas, "activeDialog") == null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertFalse("no more notices", CoverageMonitor.isLimited());
    }

    private static void restartStandIn(String roaming) throws Exception {
        Emulator.proxy.stop();
        Emulator.proxy = ProxyStandIn.start("--roaming", roaming);
    }

    private static void expectNotice(final BrowserCanvas canvas, final int id, String text) throws Exception {
        Emulator.waitFor("notice " + id, new Emulator.Condition() {
            public boolean holds() {
                try {
                    ListPanel dialog = (ListPanel) ToolsDialogsTest.read(canvas, "activeDialog");
                    return dialog != null && dialog.deviceCode == id;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals(text.replaceAll("\\s+", " "), ToolsDialogsTest.dialogText("activeDialog", canvas));
    }
}
