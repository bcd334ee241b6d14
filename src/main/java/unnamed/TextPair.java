/*
 * Builds a small form with two captioned text fields, one for a name and one for a value, using
 * caption strings 172 and 4 in the small font, and gives the name field focus.
 */
package unnamed;

public final class TextPair extends ComponentFactory {

    public TextField2 nameField;
    public TextField2 valueField;

    public TextPair(BrowserCanvas canvas, String name, String value) {
        super(canvas, 110);
        this.marginAfter = 2;
        this.addText(Strings2.get(172), BrowserCanvas.smallFont);
        this.nameField = this.addTitle(name);
        this.addText(Strings2.get(4), BrowserCanvas.smallFont);
        this.valueField = this.addTitle(value);
        this.nameField.activateSelf();
    }

    /**
     * Both fields must hold some text; any non-empty string, even a space, is accepted.
     */
    public final boolean isValid() {
        return !this.nameField.getText().equals("") && !this.valueField.getText().equals("");
    }

    public final String getName() {
        return this.nameField.getText();
    }

    public final String getValue() {
    	return this.valueField.getText();
    }

}
