/*
 * Base for settings items: it creates a ReaderView zoomed by the canvas background colour,
 * attaches it to the canvas, and flips string options between "Enabled" and "Disabled" through
 * Options.
 */
package unnamed;

public abstract class ToggleSetting implements UiConstants {
    public BrowserCanvas manager;
    public ReaderView pageState;
    public int flags;
    public int itemId;

    public ToggleSetting(BrowserCanvas arg0, int arg1) {
        manager = arg0;
        pageState = new ReaderView();
        pageState.setZoom(BrowserCanvas.backgroundColor);
        arg0.attachPage(pageState);
        itemId = arg1;
    }

    public final void applySetting(int arg0, boolean arg1) {
        // Option 30 is paired: enabling it saves option 5 into 37 and then disables 5; disabling
        // it restores 5 from the saved value.
        if (arg0 == 30) {
            if (arg1 && Options.getValue(arg0).equals("Disabled")) {
                Options.setValue(arg0, "Enabled");
                Options.setValue(37, Options.getValue(5));
                applySetting(5, false);
                return;
            }

            if (!arg1 && Options.getValue(arg0).equals("Enabled")) {
                Options.setValue(arg0, "Disabled");
                Options.setValue(5, Options.getValue(37));
                return;
            }
        }

        // Values other than Enabled or Disabled are left alone, and asking for an option's current
        // state changes nothing.
        if (arg1 && (Options.getValue(arg0).equals("Disabled"))) {
            Options.setValue(arg0, "Enabled");
        } else if (!arg1 && (Options.getValue(arg0).equals("Enabled"))) {
            Options.setValue(arg0, "Disabled");
        }
    }

    public final String getSetting(int arg) {
        String setting = Options.getValue(arg);
        return setting;
    }
}
