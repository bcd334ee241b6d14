/*
 * Starts the MIDlet headless once for the class and checks how Strings stores options. The
 * BeforeClass method launches only when no MIDlet is running yet, so it reuses one started earlier
 * in the same JVM, then polls up to 300 times at 100 ms for the browser canvas. reloadStrings
 * invokes Strings' private no-argument constructor by reflection, so values read afterwards come
 * from what save wrote. Each test reads the options it touches first and writes them back with
 * save in a finally block, so the stored settings end as they began even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Job: the settings. Options that are set and saved come back from the "ChangedOptions" record store
 * when Strings loads again, and server options flagged "noforce" do not overwrite what the user changed.
 */
public class OptionsStoreTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A non-null current MIDlet means an earlier test class already launched it, and launching
        // twice would start a second instance.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/nWeb.jad",
                    "com.velvavio.j2me.browser.nWeb"});
        }
        boolean shown = false;
        // 300 tries of 100 ms give the canvas about 30 seconds to appear.
        for (int i = 0; i < 300 && !shown; i++) {
            Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            shown = current instanceof BrowserCanvas;
            if (!shown) {
                Thread.sleep(100);
            }
        }
        assertTrue("the browser canvas is shown", shown);
    }

    /** Runs Strings' own start-up again: defaults first, then the changed options from the store. */
    private static void reloadStrings() throws Exception {
        // The constructor is not public, so setAccessible is needed before newInstance.
        Constructor load = Strings.class.getDeclaredConstructor();
        load.setAccessible(true);
        load.newInstance();
    }

    @Test
    public void savedOptionsComeBackAfterAReload() throws Exception {
        String title = Strings.getOption(8);
        String free = Strings.getOption(15);
        try {
            Strings.setOption(8, "Saved title");
            Strings.setOption(15, "two words");
            // Setting options marks Strings dirty, and save clears the mark once the values are
            // written.
            assertTrue(Strings.isDirty());
            Strings.save();
            assertFalse(Strings.isDirty());

            reloadStrings();
            assertEquals("Saved title", Strings.getOption(8));
            assertEquals("two words", Strings.getOption(15));
        } finally {
            Strings.setOption(8, title);
            Strings.setOption(15, free);
            Strings.save();
        }
    }

    @Test
    public void noforceServerOptionsKeepWhatTheUserChanged() throws Exception {
        // Option 70 is saved and restored as well, next to the two options the server list names.
        String version = Strings.getOption(70);
        String kept = Strings.getOption(17);
        String other = Strings.getOption(54);
        try {
            Strings.setOption(17, "user value");
            Vector options = new Vector();
            // The list is read in groups of four: option number, value, flag and an empty field;
            // the flag is given in two spellings, "NoForce" and "noforce". Option 17 was set by
            // the user first, so it keeps "user value", while 54 is not set here and takes the
            // server value.
            String[] fields = {"17", "server value", "NoForce", "", "54", "server default", "noforce", ""};
            for (int i = 0; i < fields.length; i++) {
                options.addElement(fields[i]);
            }
            Strings.applyServerOptions(options);
            assertEquals("user value", Strings.getOption(17));
            assertEquals("server default", Strings.getOption(54));
        } finally {
            Strings.setOption(70, version);
            Strings.setOption(17, kept);
            Strings.setOption(54, other);
            Strings.save();
        }
    }
}
