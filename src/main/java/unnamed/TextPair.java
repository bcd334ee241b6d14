package unnamed;

public final class TextPair extends ComponentFactory {

    public TextField2 nameField;
    public TextField2 valueField;

    /**
     * Builds a name row and a value row, each after a bold label. The name field gets the first
     * focus.
     */
    public TextPair(BrowserCanvas canvas, String name, String value) {
        super(canvas, 110);
        this.marginAfter = 2;
        this.addText(Strings2.get(172), BrowserCanvas.getBoldFont());
        this.nameField = this.addTitle(name);
        this.addText(Strings2.get(4), BrowserCanvas.getBoldFont());
        this.valueField = this.addTitle(value);
        this.nameField.activate();
    }

    public final boolean isValid() {
        return !this.nameField.getText().equals("") && !this.valueField.equals("");
    }

    public final String getName() {
        return this.nameField.getText();
    }

    public final String getValue() {
    	return this.valueField.getText();
    }

}
