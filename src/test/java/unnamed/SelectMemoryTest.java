/*
 * Stores a start page with a remembered select directly in the MyNweb record store, then loads it,
 * picks the third option through the choice dialog and submits the form. It then checks that
 * option 49 holds the choice, and that reloading the start page shows a fresh select with that
 * choice checked again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job: on the start page a remembered select (attribute save) keeps the choice sent with its form
 * in option 49, and the next visit shows it again.
 */
public class SelectMemoryTest {

    @Test
    public void rememberedChoiceIsRestoredOnTheNextVisit() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        Emulator.pages.put("/go", "<html><head><title>Gone</title></head><body>ok</body></html>");
        byte[] page = ("<html><head><title>Picks</title></head><body><form name=\"f\" action=\"http://127.0.0.1:8000/go\">"
                + "<select name=\"s\" save=\"save\"><option>o0</option><option>o1</option><option>o2</option></select>"
                + "<input type=\"submit\" value=\"Go\"/></form></body></html>").getBytes("UTF-8");
        // The record is a short length followed by that many bytes, twice: first the one-byte
        // string "1", then the page; writeBytes keeps only the low byte of each char.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeShort(1);
        out.writeBytes("1");
        out.writeShort(page.length);
        out.write(page);
        RecordStore store = RecordStore.openRecordStore("MyNweb", true);
        // Every existing record is deleted first, so the new record is the only one in the store.
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            store.deleteRecord(e.nextRecordId());
        }
        store.addRecord(record.toByteArray(), 0, record.size());
        store.closeRecordStore();
        Thread.sleep(2000);
        canvas.loadUrl(BrowserCanvas.startPageUrl, 0);
        Emulator.waitForTitle("Picks");

        OptionList select = (OptionList) FormSupport.find(OptionList.class).elementAt(0);
        FormSupport.focus(select);
        Emulator.key(Emulator.FIRE);
        Form dialog = (Form) FormSupport.waitForScreen(Form.class);
        ChoiceGroup choices = (ChoiceGroup) dialog.get(0);
        // Index 2 is o2. MIDP does not notify the form's ItemStateListener when a selection is set
        // from code, so the listener is fired by reflection, as a user's pick would fire it.
        choices.setSelectedIndex(2, true);
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(dialog, choices);
        FormSupport.waitForScreen(BrowserCanvas.class);
        FormSupport.focus((Item2) FormSupport.find(CheckItem.class).elementAt(0));
        Emulator.key(Emulator.FIRE);
        FormSupport.waitForOrigin("GET /go?");
        Emulator.waitForTitle("Gone");
        // The options have no value attributes, so the option text is the value: form f, field s
        // and choice o2 give f:s=o2.
        assertTrue("remembered in option 49: " + Strings.getOption(49), Strings.getOption(49).indexOf("f:s=o2") >= 0);

        canvas.loadUrl(BrowserCanvas.startPageUrl, 0);
        Emulator.waitForTitle("Picks");
        // The reload builds a new page, so the select is looked up again instead of reusing the
        // old reference.
        select = (OptionList) FormSupport.find(OptionList.class).elementAt(0);
        assertEquals("the choice is back", "o2", select.getCheckedItem().name);
    }
}
