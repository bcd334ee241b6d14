/*
 * Builds a settings screen of fourteen editable fields, each preceded by a caption, followed by
 * fixed lines showing the session key, session tag, flat or volume mode and roaming state. The
 * constructor creates each field with its starting text from labelText and a fixed number.
 * loadValues later passes every field's current value to bindValue with that same number.
 * hasErrors reports whether any of the fourteen fields is invalid.
 */
package unnamed;

public final class ConnectionInfoForm extends Screen {

    /**
     * The fields are kept after construction because hasErrors and loadValues read them again; the
     * caption lines are only held in items.
     */
    public InputField primaryField;

    public InputField secondaryField;

    public InputField tertiaryField;
    public InputField sdfHostField;
    public InputField sdfPortField;
    public InputField sdfPathField;
    public InputField sdcAuthHostField;
    public InputField sdcAuthPortField;
    public InputField sdcAuthSecurePortField;
    public InputField sdcAuthPathField;
    public InputField sdcNoAuthHostField;
    public InputField sdcNoAuthPortField;
    public InputField sdcNoAuthSecurePortField;
    public InputField sdcNoAuthPathField;

    public ConnectionInfoForm(BrowserCanvas canvas) {

        super(canvas, 121);

        // The first three captions come from StringTable and the rest are literal text. Each
        // caption goes into items directly before its field, so every pair stays adjacent in the
        // list.
        LabelItem label1 = canvas.createTextItem(StringTable.getString(60), BrowserCanvas.smallFont, 2, 4, true);
        items.add(label1);

        // The number given to labelText for a field must stay equal to the one loadValues passes
        // to bindValue for it (1 for primaryField, 58 for sdfHostField, and so on), or the number
        // a field is created with and the one it is stored under would diverge.
        primaryField = canvas.createLabel(labelText(1), 2, 4, true);
        items.add(primaryField);

        LabelItem label2 = canvas.createTextItem(StringTable.getString(61), BrowserCanvas.smallFont, 2, 4, true);
        items.add(label2);

        secondaryField = canvas.createLabel(labelText(2), 2, 4, true);
        items.add(secondaryField);

        LabelItem label3 = canvas.createTextItem(StringTable.getString(62), BrowserCanvas.smallFont, 2, 4, true);
        items.add(label3);

        tertiaryField = canvas.createLabel(labelText(3), 2, 4, true);
        items.add(tertiaryField);

        // Fields four to fourteen use the consecutive numbers 58 to 68 in declaration order,
        // matching the order of the bindValue calls in loadValues.
        LabelItem label4 = canvas.createTextItem("sdf host", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label4);

        sdfHostField = canvas.createLabel(labelText(58), 2, 4, true);
        items.add(sdfHostField);

        LabelItem label5 = canvas.createTextItem("sdf port", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label5);

        sdfPortField = canvas.createLabel(labelText(59), 2, 4, true);
        items.add(sdfPortField);

        LabelItem label6 = canvas.createTextItem("sdf path", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label6);

        sdfPathField = canvas.createLabel(labelText(60), 2, 4, true);
        items.add(sdfPathField);

        LabelItem label7 = canvas.createTextItem("sdc auth host", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label7);

        sdcAuthHostField = canvas.createLabel(labelText(61), 2, 4, true);
        items.add(sdcAuthHostField);

        LabelItem label8 = canvas.createTextItem("sdc auth port", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label8);

        sdcAuthPortField = canvas.createLabel(labelText(62), 2, 4, true);
        items.add(sdcAuthPortField);

        LabelItem label9 = canvas.createTextItem("sdc auth secure port", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label9);

        sdcAuthSecurePortField = canvas.createLabel(labelText(63), 2, 4, true);
        items.add(sdcAuthSecurePortField);
        LabelItem label10 = canvas.createTextItem("sdc auth path", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label10);

        sdcAuthPathField = canvas.createLabel(labelText(64), 2, 4, true);
        items.add(sdcAuthPathField);

        LabelItem label11 = canvas.createTextItem("sdc no auth host", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label11);

        sdcNoAuthHostField = canvas.createLabel(labelText(65), 2, 4, true);
        items.add(sdcNoAuthHostField);

        LabelItem label12 = canvas.createTextItem("sdc no auth port", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label12);

        sdcNoAuthPortField = canvas.createLabel(labelText(66), 2, 4, true);
        items.add(sdcNoAuthPortField);

        LabelItem label13 = canvas.createTextItem("sdc no auth secure port", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label13);

        sdcNoAuthSecurePortField = canvas.createLabel(labelText(67), 2, 4, true);
        items.add(sdcNoAuthSecurePortField);

        LabelItem label14 = canvas.createTextItem("sdc no auth path", BrowserCanvas.smallFont, 2, 4, true);
        items.add(label14);

        sdcNoAuthPathField = canvas.createLabel(labelText(68), 2, 4, true);
        items.add(sdcNoAuthPathField);

        // The session key and tag are joined into the text once, at construction; nothing here
        // updates these lines afterwards, so later changes show only on a newly built form.
        LabelItem label15 = canvas.createTextItem("party id : " + BrowserController.sessionKey, BrowserCanvas.smallFont, 2, 4, true);
        items.add(label15);

        LabelItem label16 = canvas.createTextItem("msisdn id : " + BrowserController.sessionTag, BrowserCanvas.smallFont, 2, 4, true);
        items.add(label16);

        LabelItem label17;

        // configEnabled true shows flat mode and false shows volume mode; like the roaming line
        // below, it is read only when the form is built.
        if (BrowserController.configEnabled) {
            label17 = canvas.createTextItem("Mode : flat", BrowserCanvas.smallFont, 2, 4, true);
        } else {
            label17 = canvas.createTextItem("Mode : volume", BrowserCanvas.smallFont, 2, 4, true);
        }
        items.add(label17);

        LabelItem label18;

        if (RoamingState.isRoaming()) {
            label18 = canvas.createTextItem("Roaming : yes", BrowserCanvas.smallFont, 2, 4, true);
        } else {
            label18 = canvas.createTextItem("Roaming : no", BrowserCanvas.smallFont, 2, 4, true);
        }
        items.add(label18);

        // primaryField takes the focus first, as in ConfigSettings.
        primaryField.activateSelf();
    }

    /**
     * Returns true at the first field whose isInvalid is true, checking in the order the fields
     * were added, and false only when all fourteen pass. The || chain short-circuits, so fields
     * after a failing one are not queried.
     */
    public final boolean hasErrors() {
        if (primaryField.isInvalid() == true) {
            return true;
        }

        if (secondaryField.isInvalid() == true) {
            return true;
        }

        if (tertiaryField.isInvalid() == true) {
            return true;
        }
        if (sdfHostField.isInvalid() == true || sdfPortField.isInvalid() == true
                || sdfPathField.isInvalid() == true
                || sdcAuthHostField.isInvalid() == true
                || sdcAuthPortField.isInvalid() == true
                || sdcAuthSecurePortField.isInvalid() == true
                || sdcAuthPathField.isInvalid() == true
                || sdcNoAuthHostField.isInvalid() == true
                || sdcNoAuthPortField.isInvalid() == true
                || sdcNoAuthSecurePortField.isInvalid() == true
                || sdcNoAuthPathField.isInvalid() == true) {
            return true;

        }
        return false;
    }

    /**
     * Hands each field's current text to bindValue under the number it was created with. Nothing
     * here checks validity, so values reach bindValue even when hasErrors would return true.
     */
    public final void loadValues() {
        bindValue(primaryField.getValue(), 1);
        bindValue(secondaryField.getValue(), 2);
        bindValue(tertiaryField.getValue(), 3);
        bindValue(sdfHostField.getValue(), 58);
        bindValue(sdfPortField.getValue(), 59);
        bindValue(sdfPathField.getValue(), 60);
        bindValue(sdcAuthHostField.getValue(), 61);
        bindValue(sdcAuthPortField.getValue(), 62);
        bindValue(sdcAuthSecurePortField.getValue(), 63);
        bindValue(sdcAuthPathField.getValue(), 64);
        bindValue(sdcNoAuthHostField.getValue(), 65);
        bindValue(sdcNoAuthPortField.getValue(), 66);
        bindValue(sdcNoAuthSecurePortField.getValue(), 67);
        bindValue(sdcNoAuthPathField.getValue(), 68);

    }
}
