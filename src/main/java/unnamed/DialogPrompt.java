/*
 * Shows a form on the browser canvas and blocks the calling thread until the user picks a command,
 * passing the outcome back through static fields. runDialog builds the form for its mode (0
 * message, 1 confirm, 2 text entry, 3 user and password), hands it to BrowserCanvas and polls
 * closed every 200 ms. commandAction, called by the display when a command fires, writes result or
 * confirmed and then sets closed. All fields are static and shared by every call.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DialogPrompt implements CommandListener {
	private static DialogPrompt instance = new DialogPrompt();
	private static Form form;
	private static TextField userField, passwordField, textField;
	private static int mode;
	private static String initialText;
	/**
	 * These three are volatile because commandAction writes them on the event thread while
	 * runDialog's caller reads them in its polling loop.
	 */
	private static volatile String result;
	private static volatile boolean confirmed;
	private static volatile boolean closed;
	
	private DialogPrompt() {
	}
	
	public static final void showMessage(String message) {
		instance.runDialog(0, message);
	}
	
	public static final boolean askConfirm(String message) {
		instance.runDialog(1, message);
		// True only when the home command closed the dialog.
		return confirmed;
	}
	
	public static final String askText(String message, String initialText) {
		DialogPrompt.initialText = initialText;
		instance.runDialog(2, message);
		return result;
	}
	
	public static final String askPair(String message) {
		instance.runDialog(3, message);
		return result;
	}
	
	private void runDialog(int mode, String message) {
		DialogPrompt.mode = mode;
		form = new Form("");
		result = null;
		closed = false;
		form.append(message);
		if (mode == 2) {
			// Max size 1024; 524288 is TextField.NON_PREDICTIVE, and 589824 below adds
			// TextField.PASSWORD to it.
			textField = new TextField("", initialText, 1024, 524288);
			form.append(textField);
		} else if (mode == 3) {
			userField = new TextField(Strings2.get(85), "", 1024, 524288);
			passwordField = new TextField(Strings2.get(84), "", 1024, 589824);
			form.append(userField);
			form.append(passwordField);
		}
		form.addCommand(MenuCommands.homeCommand);
		// A plain message offers only the home command; every other mode also gets back, which
		// cancels.
		if (mode != 0) {
			form.addCommand(MenuCommands.backCommand);
		}
		form.setCommandListener(this);
		BrowserCanvas browserCanvas;
		(browserCanvas = BrowserCanvas.getInstance()).showDisplayable(form);
		// Block until one of the commands closes the form
		while (!closed) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException ex) {
			}
		}
		browserCanvas.restoreDisplay();
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// Any other command is ignored and leaves the form open.
		if (command == MenuCommands.homeCommand || command == MenuCommands.backCommand) {
			switch (mode) {
			case 0:
			case 1:
				confirmed = command == MenuCommands.homeCommand;
				break;
			case 2:
				String tex = textField.getString();
				// On maker id 1 a single leading space is stripped from the entry.
				if (BrowserCanvas.deviceMakerId == 1 && tex != null && tex.length() > 0 && tex.charAt(0) == ' ') {
					tex = tex.substring(1, tex.length());
				}
				result = command == MenuCommands.homeCommand ? tex : null;
				break;
			case 3:
				String p1 = userField.getString();
				if (BrowserCanvas.deviceMakerId == 1 && p1 != null && p1.length() > 0 && p1.charAt(0) == ' ') {
					p1 = p1.substring(1, p1.length());
				}
				String p2 = passwordField.getString();
				if (BrowserCanvas.deviceMakerId == 1 && p2 != null && p2.length() > 0 && p2.charAt(0) == ' ') {
					p2 = p2.substring(1, p2.length());
				}
				// User and password are joined with a colon before encoding, so "a" and "b" encode
				// "a:b"; back yields null.
				result = command == MenuCommands.homeCommand ? TextUtil.encodeCredentials(p1 + ':' + p2) : null;
				break;
			}
			// Set last so that the polling caller, on seeing closed, also sees the result already
			// written.
			closed = true;
		}
	}
}
