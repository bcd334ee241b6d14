/*
 * Builds a settings page of a text box, three choice groups and one or two check boxes, each set
 * from a numbered setting and added with its label to pageState in order. applySettings reloads
 * the controls from the same settings, and isModified reports whether any control changed.
 * saveSettings writes the controls back through Options and then persists them. The optional check
 * box exists only when setting 69 reads "Disabled", so each later method checks it for null.
 */
package unnamed;

public final class SettingsScreen extends ToggleSetting {

    public StyledText textBox;
    public ChoiceGroup2 modeChoice;
    public ChoiceGroup2 sizeChoice;
    public ChoiceGroup2 qualityChoice;
    public CheckBoxItem optionalToggle;
    public CheckBoxItem mainToggle;

    public SettingsScreen(BrowserCanvas canvas) {
        super(canvas, 120);

        WrappedText label = canvas.createTextLayout(StringTable.getString(61), BrowserCanvas.tinyFont, 2, 1, true);

        pageState.add(label);

        textBox = canvas.createTextBox(getSetting(0), 2, 1, true);

        pageState.add(textBox);

        label = canvas.createTextLayout(StringTable.getString(65), BrowserCanvas.tinyFont, 2, 1, true);

        pageState.add(label);

        String labels[] = new String[3];

        labels[0] = StringTable.getString(107);
        labels[1] = StringTable.getString(86);
        labels[2] = StringTable.getString(109);

        // The stored value is parsed as a zero-based index into labels, so setting 25 holding "1"
        // starts on the entry from string 86; a non-numeric value throws NumberFormatException
        // here.
        modeChoice = canvas.createChoice(labels, Integer.parseInt(getSetting(25)), 0);

        pageState.add(modeChoice);

        label = canvas.createTextLayout(StringTable.getString(11), BrowserCanvas.tinyFont, 2, 1, true);

        pageState.add(label);

        labels[0] = StringTable.getString(50);
        labels[1] = StringTable.getString(147);
        labels[2] = StringTable.getString(36);

        sizeChoice = canvas.createChoice(labels, Integer.parseInt(getSetting(26)), 0);

        pageState.add(sizeChoice);

        label = canvas.createTextLayout(StringTable.getString(153), BrowserCanvas.tinyFont, 2, 1, true);

        pageState.add(label);

        // Quality offers a fourth option, so it needs its own four-entry array.
        String labels2[] = new String[4];

        labels2[0] = StringTable.getString(61);
        labels2[1] = StringTable.getString(46);
        labels2[2] = StringTable.getString(78);
        labels2[3] = StringTable.getString(93);

        qualityChoice = canvas.createChoice(labels2, Integer.parseInt(getSetting(24)), 0);

        pageState.add(qualityChoice);

        // When setting 69 is anything but "Disabled", optionalToggle stays null and neither it nor
        // its label is added.
        if (getSetting(69).equals("Disabled")) {
            boolean flag;

            // Only the exact string "Enabled" checks the box; any other value, including a
            // different letter case, leaves it unchecked.
            if (getSetting(53).equals("Enabled")) {
                flag = true;
            } else {
                flag = false;
            }

            optionalToggle = canvas.createList(null, flag, false);

            pageState.add(optionalToggle);

            label = canvas.createTextLayout(StringTable.getString(151), BrowserCanvas.tinyFont, 6, 1, true);

            pageState.add(label);
        }

        boolean flag1;

        if (getSetting(40).equals("Enabled")) {
            flag1 = true;
        } else {
            flag1 = false;
        }

        mainToggle = canvas.createList(null, flag1, false);

        pageState.add(mainToggle);

        label = canvas.createTextLayout(StringTable.getString(30), BrowserCanvas.tinyFont, 6, 1, true);

        pageState.add(label);

        textBox.requestFocus();
    }

    public final void applySettings() {
        // Sets each control back to its stored value, using the same setting indices as the
        // constructor.
        textBox.setText(getSetting(0));
        modeChoice.setItemSelected(Integer.parseInt(getSetting(25)), true);
        sizeChoice.setItemSelected(Integer.parseInt(getSetting(26)), true);
        qualityChoice.setItemSelected(Integer.parseInt(getSetting(24)), true);

        if (optionalToggle != null) if (getSetting(53).equals("Enabled")) {
            optionalToggle.selected = true;
        } else {
            optionalToggle.selected = false;
        }

        if (getSetting(40).equals("Enabled")) {
            mainToggle.selected = true;
        } else {
            mainToggle.selected = false;
        }

        return;
    }

    public final boolean isModified() {
        // Returns at the first changed control; the optional check box counts only when it was
        // created.
        if (textBox.isChanged()) return true;

        if (modeChoice.isChanged()) return true;

        if (sizeChoice.isChanged()) return true;

        if (qualityChoice.isChanged()) return true;

        if (optionalToggle != null && optionalToggle.isChanged()) return true;

        if (mainToggle.isChanged()) return true;
        else return false;
    }

    public final void saveSettings() {
        // The text box value is stored only when option 11 is not "Enabled" and the text differs
        // from option 0, so clearDirty runs only on a real change.
        if (!Options.getValue(11).equals("Enabled")) {
            if (!Options.getValue(0).equals(textBox.getText())) {
                Options.setValue(0, textBox.getText());

                BrowserCanvas.getInstance().clearDirty();
            }
        }

        // Each choice saves the value field of its selected item under the index it was loaded
        // from.
        Options.setValue(25, modeChoice.getSelectedItem().value);
        Options.setValue(26, sizeChoice.getSelectedItem().value);
        Options.setValue(24, qualityChoice.getSelectedItem().value);

        if (optionalToggle != null) setSetting(53, optionalToggle.selected);
        setSetting(40, mainToggle.selected);

        try {
            // Writes all the values set above in one call; an exception here is caught, so
            // saveSettings still returns normally.
            Options.saveChanges();
        } catch (Exception e) {}
        
        return;
    }
}
