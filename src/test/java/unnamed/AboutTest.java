/*
 * Opens About through the main menu (left soft key, then 6 twice) and waits for screen state 122.
 * It walks the page's item tree, gathering section texts and link labels, and checks the title,
 * the feedback link and the version line. The right soft key must then bring back state 199 with
 * the very same BrowserController object as before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: About from the tools menu shows the title, the feedback link from Velvavio-FeedbackUrl and
 * the version line from MIDlet-Version and Velvavio-Version; the right soft key closes it.
 */
public class AboutTest {

    @Test
    public void aboutShowsTitleLinkAndVersionAndRightSoftKeyCloses() throws Exception {
        final BrowserCanvas canvas = Emulator.start();
        // Kept so the last wait can check that the earlier controller returns, not a newly loaded
        // page.
        final BrowserController page = canvas.currentPage;
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('6'); // tools
        Emulator.key('6'); // about
        Emulator.waitFor("the about screen", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 122;
            }
        });
        // collect fills both vectors depth first, so links.elementAt(0) is the first link met in
        // the tree.
        Vector texts = new Vector();
        Vector links = new Vector();
        collect(canvas.currentPage.view, texts, links);
        assertTrue("title " + Strings2.get(1) + " in " + texts, texts.contains(Strings2.get(1)));
        assertEquals("feedback link", "http://127.0.0.1:8000/feedback", links.elementAt(0));
        assertTrue("version line in " + texts, texts.contains("Version 1.0.0 (1.0.0)"));

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the page again", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 199 && canvas.currentPage == page;
            }
        });
    }

    /**
     * The instanceof checks are independent, so an item that is both a Section and a Container
     * adds its text and then its children. A Container whose children vector is null is not
     * descended, and section text is trimmed so padding around it does not break the contains
     * checks.
     */
    private static void collect(Item2 item, Vector texts, Vector links) {
        if (item instanceof LinkElement) {
            links.addElement(((LinkElement) item).getLabel());
        }
        if (item instanceof Section && ((Section) item).text != null) {
            texts.addElement(new String(((Section) item).text).trim());
        }
        if (item instanceof Container && ((Container) item).children != null) {
            Container container = (Container) item;
            for (int i = 0; i < container.getChildCount(); i++) {
                collect(container.getChild(i), texts, links);
            }
        }
    }
}
