/*
 * Drives the MIDlet's markup parsing directly and checks the page tree it produces. startMidlet
 * boots the emulator and polls until the canvas's own start page has children, so the tests then
 * use the shared HtmlPageBuilder after that load rather than alongside it. parse binds the builder
 * to the canvas, creates a page for a fixed LinkInfo and runs HtmlTokenizer.parse over the
 * markup's UTF-8 bytes while holding the tokenizer's class lock. collect and collectFields walk
 * the resulting view tree depth-first, turning items into short strings or gathering form
 * controls, and the tests compare these with expected sequences and with the page's form handler.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: markup goes through HtmlTokenizer and HtmlPageBuilder the way BrowserCanvas feeds a page, and
 * the page holds its elements in order; markup that does not nest stops in the parser's own error.
 */
public class PageParseTest {

    /**
     * Set once in startMidlet and read by parse for its load counter and as the builder's screen,
     * so every test in the class shares one canvas.
     */
    private static BrowserCanvas canvas;

    /** Runs the MIDlet in the headless emulator (once per JVM) and waits for its canvas. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = Emulator.startMidlet();
        // the canvas builds its start page through the same builder; let that finish first
        HtmlPageBuilder builder = HtmlPageBuilder.getInstance();
        // Polls at most 100 times at 100 ms, about 10 s, until the builder has a page whose view
        // has children; the loop ends either way and does not fail if that page never appears.
        for (int i = 0; i < 100 && (builder.page == null || builder.page.view.getChildCount() == 0); i++) {
            Thread.sleep(100);
        }
        // A further 500 ms after the poll, whether or not the poll saw the page.
        Thread.sleep(500);
    }

    /** Parses the markup as the canvas does: builder bound to the canvas, a new page, then the tokenizer. */
    private static BrowserController parse(String markup) throws Exception {
        // The same singleton that startMidlet polls and the canvas builds through, so its state is
        // shared with the MIDlet.
        HtmlPageBuilder builder = HtmlPageBuilder.getInstance();
        // parse is synchronized on the tokenizer class; holding that lock keeps the MIDlet's own
        // page loads out while this page is built
        synchronized (HtmlTokenizer.class) {
            LinkInfo info = new LinkInfo();
            // The markup comes from the byte stream below, not from this URL; startOffset takes
            // the canvas's current loadCounter.
            info.startOffset = canvas.loadCounter;
            info.endOffset = -1;
            info.linkText = "http://127.0.0.1/test.html";
            info.linkTarget = "http://127.0.0.1/test.html";
            // Binding the screen, initialize and createPage all come before the tokenizer runs,
            // because the tokenizer reports into this builder and the tests read title and view
            // from the page createPage returns.
            builder.screen = canvas;
            builder.initialize();
            BrowserController page = builder.createPage(info);
            // A ParseException from the tokenizer leaves parse unchanged, and the synchronized
            // block releases the lock on the way out.
            HtmlTokenizer.parse(new ByteArrayInputStream(markup.getBytes("UTF-8")), 0, builder, info);
            return page;
        }
    }

    /** Lists the page's items in document order, lists and tables as one entry each. */
    private static void collect(Item2 item, Vector out) {
        // A link's text is read through a cast to Section, so LinkElement has to be tested before
        // Section; Container comes last, so any earlier type that is also a Container is listed as
        // one entry rather than walked.
        if (item instanceof LinkElement) {
            out.addElement("link:" + ((LinkElement) item).href + ":" + new String(((Section) item).text));
        } else if (item instanceof Section) {
            Section section = (Section) item;
            // Sections with null or whitespace-only text are dropped, so the spaces between the
            // bold, italic and underlined runs add no entry; kept text is trimmed and tagged with
            // its font's style letters, e.g. text:Bold:b.
            if (section.text != null && new String(section.text).trim().length() > 0) {
                out.addElement("text:" + new String(section.text).trim() + ":" + style(section.style.font));
            }
        } else if (item instanceof ListBlock) {
            out.addElement("list");
        } else if (item instanceof GridLayout) {
            // One entry carrying the direct child count; the test page's two rows of two cells
            // expect table:4.
            out.addElement("table:" + ((GridLayout) item).getChildCount());
        } else if (item instanceof TextField2) {
            out.addElement("textfield");
        } else if (item instanceof CheckBox) {
            out.addElement("checkbox");
        } else if (item instanceof OptionList) {
            // Counts the entries in items, so two option tags give select:2.
            out.addElement("select:" + ((OptionList) item).items.size());
        } else if (item instanceof CheckItem) {
            out.addElement("submit");
        } else if (item instanceof Group) {
            // Group items are reported as img, the name the expected list gives the picture at the
            // end of the test page.
            out.addElement("img");
        } else if (item instanceof Container) {
            Container container = (Container) item;
            // Any other container is walked in child order, which keeps document order in the
            // output; items of no listed type add nothing.
            for (int i = 0; i < container.getChildCount(); i++) {
                collect(container.getChild(i), out);
            }
        }
    }

    /**
     * Builds the style code in the fixed order bold, italic, underlined: a plain font gives the
     * empty string and a bold italic one gives bi.
     */
    private static String style(Font font) {
        String s = "";
        if (font.isBold()) {
            s += "b";
        }
        if (font.isItalic()) {
            s += "i";
        }
        if (font.isUnderlined()) {
            s += "u";
        }
        return s;
    }

    @Test
    public void pageHoldsTheElementsInOrder() throws Exception {
        BrowserController page = parse("<title>Test page</title>"
                + "<p><b>Bold</b> <i>italic</i> <u>under</u></p>"
                + "<a href=\"#frag\">Jump</a>"
                + "<ol><li>one</li><li>two</li></ol>"
                + "<ul><li>three</li></ul>"
                + "<table rows=\"2\" cols=\"2\"><tr><td>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table>"
                + "<form action=\"/search\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"x\"/>"
                + "<input type=\"checkbox\" name=\"c\" value=\"1\"/>"
                + "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\">Two</option></select>"
                + "<input type=\"submit\" value=\"Go\"/>"
                + "</form>"
                + "<img src=\"pic.png\" alt=\"pic\" width=\"8\" height=\"8\"/>");

        assertEquals("Test page", page.title);

        Vector items = new Vector();
        collect(page.view, items);
        // Both lists appear as separate entries, and the four form controls follow the table in
        // markup order.
        String[] expected = {"text:Bold:b", "text:italic:i", "text:under:u", "link:#frag:Jump", "list", "list",
                "table:4", "textfield", "checkbox", "select:2", "submit", "img"};
        assertEquals(java.util.Arrays.asList(expected).toString(), items.toString());

        // The single form yields the page's only handler, and each of the four controls found in
        // the view must be registered with it.
        assertEquals(1, page.handlers.size());
        FormTag form = (FormTag) page.handlers.elementAt(0);
        assertEquals("/search", form.url);
        Vector fields = new Vector();
        collectFields(page.view, fields);
        assertEquals(4, fields.size());
        for (int i = 0; i < fields.size(); i++) {
            assertTrue("form holds " + fields.elementAt(i), form.hasParam((Item2) fields.elementAt(i)));
        }
    }

    @Test
    public void singleQuotedAndUnquotedValuesAreRead() throws Exception {
        // The first href is single-quoted and the second unquoted; both must arrive without
        // quotes, as /one and /two.
        BrowserController page = parse("<a href='/one' title=\"1\">One</a><a href=/two title=\"2\">Two</a>");
        Vector items = new Vector();
        collect(page.view, items);
        assertEquals("[link:/one:One, link:/two:Two]", items.toString());
    }

    /**
     * Same depth-first walk as collect, but gathers the item objects of the four form control
     * types and does not descend into them.
     */
    private static void collectFields(Item2 item, Vector out) {
        if (item instanceof TextField2 || item instanceof CheckBox || item instanceof OptionList || item instanceof CheckItem) {
            out.addElement(item);
        } else if (item instanceof Container) {
            Container container = (Container) item;
            for (int i = 0; i < container.getChildCount(); i++) {
                collectFields(container.getChild(i), out);
            }
        }
    }

    @Test
    public void closingTagsThatDoNotNestEndInTheParsersError() throws Exception {
        try {
            // b opens inside p and i inside b, but </b> arrives while i is still open; if no
            // ParseException comes, fail throws an AssertionError, which the catch below does not
            // take.
            parse("<p><b><i>text</b></i></p>");
            fail("the parse went through");
        } catch (ParseException expected) {
            assertTrue(expected.getMessage().startsWith("closing none-existing tag"));
        }
    }
}
