/*
 * Builds a form whose select has 25 options and opens the choice dialog with FIRE. It pages
 * forward once with the next entry and picks the third choice on the second page. It then checks
 * that the field shows the option text and that submitting the form sends the option value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.Test;

/**
 * Job: FIRE on a select opens the choice dialog, a long list is paged with next, and the choice
 * shows in the field and goes with the form.
 */
public class SelectTest {

    @Test
    public void choiceFromTheSecondPageShowsInTheField() throws Exception {
        StringBuffer options = new StringBuffer();
        // Option i has the text oi and the value vi, for i from 0 to 24.
        for (int i = 0; i < 25; i++) {
            options.append("<option value=\"v" + i + "\">o" + i + "</option>");
        }
        Emulator.pages.put("/select.html", "<html><head><title>Pick</title></head><body><form action=\"/picked\">"
                + "<select name=\"s\">" + options + "</select><input type=\"submit\" value=\"Go\"></form></body></html>");
        Emulator.pages.put("/picked", "<html><head><title>Picked</title></head><body>ok</body></html>");
        Emulator.start();
        FormSupport.open("/select.html", "Pick");
        Emulator.waitFor("the select", new Emulator.Condition() {
            public boolean holds() {
                return FormSupport.find(OptionList.class).size() == 1;
            }
        });
        OptionList select = (OptionList) FormSupport.find(OptionList.class).elementAt(0);
        FormSupport.focus(select);
        Emulator.key(Emulator.FIRE);
        Form dialog = (Form) FormSupport.waitForScreen(Form.class);
        ChoiceGroup page = (ChoiceGroup) dialog.get(1);
        assertEquals("ten choices a page", 10, page.size());
        // The next entry is the dialog's last item; the first page holds ten choices, o0 to o9.
        ChoiceGroup next = (ChoiceGroup) dialog.get(dialog.size() - 1);
        assertEquals("the next entry", StringTable.getString(97), next.getString(0));

        next.setSelectedIndex(0, true);
        fire(dialog, next);
        final Form first = dialog;
        // Both pages are Forms, so the wait compares identity with the first page; a type check
        // alone would pass at once.
        Emulator.waitFor("the second page", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof Form && Emulator.display().getCurrent() != first;
            }
        });
        dialog = (Form) Emulator.display().getCurrent();
        page = (ChoiceGroup) dialog.get(1);
        // The second page starts at o10, so index 2 is o12.
        assertEquals("o12", page.getString(2));
        page.setSelectedIndex(2, true);
        fire(dialog, page);
        FormSupport.waitForScreen(BrowserCanvas.class);
        // The field shows the text o12, while the request below carries the value v12.
        assertEquals("the choice shows", "o12", select.getCheckedItem().name);

        FormSupport.focus((Item2) FormSupport.find(CheckItem.class).elementAt(0));
        Emulator.key(Emulator.FIRE);
        assertEquals("GET /picked?s=v12", FormSupport.waitForOrigin("GET /picked"));
    }

    /**
     * Calls Form's non-public fireItemStateListener, because MIDP does not notify the listener of
     * selections made from code.
     */
    private static void fire(Form form, Item item) throws Exception {
        Method m = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        m.setAccessible(true);
        m.invoke(form, item);
    }
}
