/*
 * Builds a form with two fields: a label and a text box for a name, then a label and a text box
 * for a value. They are added to the page in that order, and focus starts on the name box. getName
 * and getValue return the boxes' current text.
 */
package unnamed;

public final class NameValueForm extends ToggleSetting {
	public StyledText nameField;
	public StyledText valueField;

	public NameValueForm(final BrowserCanvas browser, final String name, final String value) {
		super(browser, 110);
		int h = 0;
		int w = 0;
		WrappedText label = browser.createTextLayout(StringTable.getString(160), BrowserCanvas.largeFont, 2, 4, true);
		this.pageState.add(label);
		this.nameField = browser.createTextBox(name, 2, 4, true);
		this.pageState.add(this.nameField);
		label = browser.createTextLayout(StringTable.getString(4), BrowserCanvas.largeFont, 2, 4, true);
		this.pageState.add(label);
		this.valueField = browser.createTextBox(value, 2, 4, true);
		this.pageState.add(this.valueField);
		((Widget) this.nameField).requestFocus();
	}

	public final boolean isValid() {
		// Both fields must be non-empty. Whitespace alone passes, because the text is not trimmed.
		return !this.nameField.getText().equals("") && !this.valueField.getText().equals("");
	}

	public final String getName() {
		return this.nameField.getText();
	}

	public final String getValue() {
		return this.valueField.getText();
	}
}
