/*
 * Serves a form with one checkbox and a two-button radio group named r, then waits until three
 * CheckBox items exist, taken as box, A and B. FIRE on the box must toggle it on and off. FIRE on
 * B must check B and clear A, and a second FIRE on B must leave B as the only choice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: FIRE toggles a checkbox, and a radio group keeps exactly one choice. */
public class CheckBoxTest {

    @Test
    public void fireTogglesBoxesAndRadioGroupKeepsOne() throws Exception {
        Emulator.pages.put("/boxes.html", "<html><head><title>Boxes</title></head><body><form action=\"/b\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\"> box<br>"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked> A<br>"
                + "<input type=\"radio\" name=\"r\" value=\"b\"> B</form></body></html>");
        Emulator.start();
        FormSupport.open("/boxes.html", "Boxes");
        // The count is polled rather than read once, since items keep appearing while the page is
        // parsed.
        Emulator.waitFor("three boxes", new Emulator.Condition() {
            public boolean holds() {
                return FormSupport.find(CheckBox.class).size() == 3;
            }
        });
        // Indices 0, 1 and 2 are taken to be the checkbox, A and B, the order they have in the
        // markup.
        CheckBox box = (CheckBox) FormSupport.find(CheckBox.class).elementAt(0);
        CheckBox a = (CheckBox) FormSupport.find(CheckBox.class).elementAt(1);
        CheckBox b = (CheckBox) FormSupport.find(CheckBox.class).elementAt(2);
        assertTrue("A starts checked", a.isChecked() && !b.isChecked());

        FormSupport.focus(box);
        Emulator.key(Emulator.FIRE);
        waitFor("FIRE checks the box", box, true);
        Emulator.key(Emulator.FIRE);
        waitFor("FIRE again clears it", box, false);

        FormSupport.focus(b);
        Emulator.key(Emulator.FIRE);
        waitFor("B is checked", b, true);
        waitFor("A is cleared", a, false);
        // Here no state change is expected, so there is nothing to poll for: a fixed 1 s pause
        // lets the key reach the canvas before both states are read.
        Emulator.key(Emulator.FIRE);
        Thread.sleep(1000);
        // Both states go into one string so a failure shows A and B together.
        assertEquals("B stays the one choice", "false true", a.isChecked() + " " + b.isChecked());
    }

    /** Key events reach the canvas on the emulator's event thread, a little later. */
    private static void waitFor(String what, final CheckBox box, final boolean checked) throws InterruptedException {
        // Polls for up to 15 s, as Emulator.waitFor does, and fails with the given description if
        // the state never matches.
        Emulator.waitFor(what, new Emulator.Condition() {
            public boolean holds() {
                return box.isChecked() == checked;
            }
        });
    }
}
