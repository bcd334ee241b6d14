/*
 * Builds a settings form of labels, two text fields, three single-choice lists and one or two
 * check boxes, each filled from a stored setting, and writes the edited values back. loadSettings
 * refreshes the controls from the settings, hasPendingChanges reports whether any control changed,
 * and saveSettings stores the values and persists them. The second check box exists only when
 * setting 69 read "Disabled" at construction, so every later use tests it for null.
 */
package unnamed;

public final class OptionsScreen extends ComponentFactory {
    public TextField2 rootGroup;
    public OptionList modeChoice;
    public OptionList levelChoice;
    public OptionList styleChoice;
    public CheckBox enabledToggle;
    public CheckBox secondaryToggle;
    public TextField2 footerInput;

    public OptionsScreen(BrowserCanvas canvas) {
        super(canvas, 120);
        super.marginAfter = 2;
        super.marginBefore = 1;
        this.addText(Strings2.get(69),
                BrowserCanvas.mediumFont);
        this.rootGroup = this.addTitle(getSetting(0));
        this.addText(Strings2.get(73),
                BrowserCanvas.mediumFont);
        String[] labels = new String[3];
        labels[0] = Strings2.get(115);
        labels[1] = Strings2.get(95);
        labels[2] = Strings2.get(117);
        // Settings 25, 26 and 24 must hold decimal integers; Integer.parseInt throws otherwise.
        this.modeChoice = this.addChoice(labels, Integer.parseInt(getSetting(25)));
        this.addText(Strings2.get(18),
                BrowserCanvas.mediumFont);
        labels[0] = Strings2.get(60);
        labels[1] = Strings2.get(156);
        labels[2] = Strings2.get(47);
        this.levelChoice = this.addChoice(labels, Integer.parseInt(getSetting(26)));
        this.addText(Strings2.get(165),
                BrowserCanvas.mediumFont);
        String[] styleLabels = new String[4];
        styleLabels[0] = Strings2.get(69);
        styleLabels[1] = Strings2.get(56);
        styleLabels[2] = Strings2.get(87);
        styleLabels[3] = Strings2.get(102);
        this.styleChoice = this.addChoice(styleLabels, Integer.parseInt(getSetting(24)));
        super.marginAfter = 6;
        if (getSetting(50).equals("Enabled")) {
            this.enabledToggle = this.addList(null, true, false);
        } else {
            this.enabledToggle = this.addList(null, false, false);
        }

        this.addText(Strings2.get(9),
                BrowserCanvas.mediumFont);
        if (getSetting(69).equals("Disabled")) {
            if (getSetting(53).equals("Enabled")) {
                this.secondaryToggle = this.addList(null, true, false);
            } else {
                this.secondaryToggle = this.addList(null, false, false);
            }

            this.addText(
                    Strings2.get(164),
                    BrowserCanvas.mediumFont);
        }

        super.marginAfter = 2;
        this.addText(Strings2.get(163),
                BrowserCanvas.mediumFont);
        this.footerInput = this.addTitle(getSetting(72));
        ((Item2) this.rootGroup).requestFocus();
    }

    /**
     * Resets every control to the stored values and discards unsaved edits. A check box is on only
     * when its setting is exactly "Enabled".
     */
    public final void loadSettings() {
        this.rootGroup.setText(getSetting(0));
        this.modeChoice.setChecked(Integer.parseInt(getSetting(25)), true);
        this.levelChoice.setChecked(Integer.parseInt(getSetting(26)), true);
        this.styleChoice.setChecked(Integer.parseInt(getSetting(24)), true);
        if (getSetting(50).equals("Enabled")) {
            this.enabledToggle.setChecked(true);
        } else {
            this.enabledToggle.setChecked(false);
        }

        if (this.secondaryToggle != null) {
            if (getSetting(53).equals("Enabled")) {
                this.secondaryToggle.setChecked(true);
            } else {
                this.secondaryToggle.setChecked(false);
            }
        }

        this.footerInput.setText(getSetting(72));
    }

    /**
     * Checks the controls in form order and returns true at the first one that reports a change.
     */
    public final boolean hasPendingChanges() {
        if (this.rootGroup.isModified()) {
            return true;
        } else if (this.modeChoice.hasChanged()) {
            return true;
        } else if (this.levelChoice.hasChanged()) {
            return true;
        } else if (this.styleChoice.hasChanged()) {
            return true;
        } else if (this.enabledToggle.isChanged()) {
            return true;
        } else if (this.secondaryToggle != null && this.secondaryToggle.isChanged()) {
            return true;
        } else {
            return this.footerInput.isModified();
        }
    }

    /**
     * Setting 0 is written only when option 11 is not "Enabled" and the text differs from the
     * stored value; only then is the canvas busy state cleared.
     */
    public final void saveSettings() {
        if (!Strings.getOption(11).equals("Enabled")
                && !Strings.getOption(0).equals(this.rootGroup.getText())) {
            Strings.setOption(0, this.rootGroup.getText());
            BrowserCanvas.getInstance().clearBusy();
        }

        // Each choice is stored as the label of its checked item.
        Strings.setOption(25, this.modeChoice.getCheckedItem().label);
        Strings.setOption(26, this.levelChoice.getCheckedItem().label);
        Strings.setOption(24, this.styleChoice.getCheckedItem().label);
        setFlag(50, this.enabledToggle.isChecked());
        if (this.secondaryToggle != null) {
            setFlag(53, this.secondaryToggle.isChecked());
        }

        String interval;
        int seconds;
        // Option 72 and the interval change only for non-empty text that TextUtil.parseInt turns
        // into a positive number; otherwise both keep their old values.
        if ((interval = this.footerInput.getText()) != null && !interval.equals("") && (seconds = TextUtil.parseInt(interval, 0)) > 0) {
            Strings.setOption(72, interval);
            ItemScreen.getInstance().setIntervalSeconds(seconds);
        }

        // Any exception from Strings.save is swallowed, so a failed save gives the caller no
        // signal.
        try {
            Strings.save();
        } catch (Exception e) {
        }

    }
}
