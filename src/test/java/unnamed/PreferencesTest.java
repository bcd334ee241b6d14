package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Job: preferences from the tools menu show the options; leaving with a change asks first; the
 * save item stores the change in ChangedOptions, where it holds after Strings loads again and
 * picks what the next start does; the reset item brings the defaults back.
 */
public class PreferencesTest {

    private static BrowserCanvas canvas;

    @Test
    public void preferencesShowSaveAskAndReset() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><p>Home page</p></body></html>");
        canvas = Emulator.start();

        OptionsScreen screen = open();
        assertEquals("home page", Strings.getOption(0), screen.rootGroup.getText());
        assertEquals("image mode", Strings.getOption(25), "" + screen.modeChoice.getCheckedIndex());
        assertEquals("colour depth", Strings.getOption(26), "" + screen.levelChoice.getCheckedIndex());
        assertEquals("start-up action", Strings.getOption(24), "" + screen.styleChoice.getCheckedIndex());
        assertEquals("auto-jump", Strings.getOption(50).equals("Enabled"), screen.enabledToggle.isChecked());
        assertEquals("slideshow seconds", Strings.getOption(72), screen.footerInput.getText());

        // a change, then the right soft key: "save changes?"; the right soft key again says no
        chooseStartupHome(screen);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the save-changes question", new Emulator.Condition() {
            public boolean holds() {
                return question() != null;
            }
        });
        assertEquals("still on preferences", 120, canvas.screenState);
        Emulator.key(Emulator.RIGHT_SOFT);
        waitForPage();
        assertEquals("not saved", "3", Strings.getOption(24));

        // the same change and the save item (menu, 1)
        chooseStartupHome(open());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('1');
        waitForPage();
        assertEquals("saved start-up action", "0", Strings.getOption(24));
        assertFalse("written to the store", Strings.isDirty());

        // a restart reads ChangedOptions again, and the start-up action opens the home page
        Strings.setOption(24, "3");
        Constructor load = Strings.class.getDeclaredConstructor();
        load.setAccessible(true);
        load.newInstance();
        assertEquals("start-up action after a restart", "0", Strings.getOption(24));
        nWeb.instance.handleLaunchAction();
        Emulator.waitForTitle("Home");

        // the reset item (menu, 2) brings back the default and shows it
        screen = open();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('2');
        Emulator.waitFor("the default start-up action", new Emulator.Condition() {
            public boolean holds() {
                return "3".equals(Strings.getOption(24));
            }
        });
        assertEquals("reset shown", 3, screen.styleChoice.getCheckedIndex());
        assertEquals("still on preferences", 120, canvas.screenState);
    }

    /** Tools menu (6), preferences (3). */
    private static OptionsScreen open() throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key('6');
        Emulator.key('3');
        Emulator.waitFor("the preferences screen", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 120;
            }
        });
        OptionsScreen screen = (OptionsScreen) FormSupport.read(canvas, "aboutScreen");
        assertNotNull(screen);
        return screen;
    }

    /** Moves to the start-up choice, opens it and picks the first entry ("Home page"). */
    private static void chooseStartupHome(final OptionsScreen screen) throws Exception {
        FormSupport.focus(screen.styleChoice);
        Emulator.key(Emulator.FIRE);
        FormSupport.waitForScreen(javax.microedition.lcdui.Form.class);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("home page chosen", new Emulator.Condition() {
            public boolean holds() {
                return screen.styleChoice.getCheckedIndex() == 0 && Emulator.display().getCurrent() == canvas;
            }
        });
        assertTrue(screen.hasPendingChanges());
    }

    private static Object question() {
        try {
            return FormSupport.read(canvas, "activeDialog");
        } catch (Exception e) {
            return null;
        }
    }

    private static void waitForPage() throws InterruptedException {
        Emulator.waitFor("the page again", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 199 && question() == null;
            }
        });
    }
}
