package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Shows dialogs form.
 */
public final class TextPrompt implements CommandListener {
  // Dialog types
  private static final int DIALOG_ALERT = 0;
  private static final int DIALOG_CONFIRM = 1;
  private static final int DIALOG_INPUT = 2;
  private static final int DIALOG_AUTH = 3;

  /**
   * Shared by every dialog: showDialog polls it and commandAction sets it. All state here is
   * static, so only one dialog can be open at a time.
   */
  private static volatile boolean done;

  // Singleton instance
  private static TextPrompt instance = new TextPrompt();

  // Form for dialog
  private static Form form;
  // Input fields
  private static TextField inputField;
  private static TextField userField;
  private static TextField passField;

  // Current mode for commandAction()
  private static int mode;
  /**
   * Read only when an input dialog is built; input() sets it just before showing.
   */
  private static String initialValue;
  // Result (input value or normalized "username:password")
  private static String result;
  // Confirmation result
  private static boolean confirmed;

  /**
   * Private constructor for the singleton instance.
   */
  private TextPrompt() {
    // empty constructor
  }

  /**
   * Shows an alert dialog
   *
   * @param message the message to display
   */
  public static final void show(final String message) {
    instance.showDialog(DIALOG_ALERT, message);
  }

  /**
   * Shows confirm dialog
   *
   * @param message the message to display
   * @return true if confirmed
   */
  public static final boolean confirm(final String message) {
    instance.showDialog(DIALOG_CONFIRM, message);
    // True only if the dialog was closed with the exit command.
    return confirmed;
  }

  /**
   * Shows input dialog
   *
   * @param prompt  the prompt for input
   * @param defText the default text
   * @return the input text or null if cancelled
   */
  public static final String input(final String prompt, final String defText) {
    initialValue = defText;
    instance.showDialog(DIALOG_INPUT, prompt);
    return result;
  }

  /**
   * Shows auth dialog
   *
   * @param prompt the prompt for authentication
   * @return normalized "username:password" or null if cancelled
   */
  public static final String ask(final String prompt) {
    instance.showDialog(DIALOG_AUTH, prompt);
    return result;
  }

  /**
   * Shows dialog of specified type and waits until it is closed.
   *
   * @param dialogType the type of dialog
   * @param prompt     the prompt for dialog
   */
  private void showDialog(
      final int dialogType, final String prompt){

    mode = dialogType;
    form = new Form("");
    // Cleared so that closing with back returns null rather than a previous dialog's result.
    result = null;
    done = false;

    form.append(prompt);

    if (dialogType == DIALOG_INPUT) {
      inputField = new TextField(
          "", initialValue, 1024,
          TextField.NON_PREDICTIVE);
      form.append(inputField);
    } else if (dialogType == DIALOG_AUTH) {
      userField = new TextField(StringTable.getString(76),
          "", 1024,
          TextField.NON_PREDICTIVE);
      passField = new TextField(StringTable.getString(75),
          "", 1024,
          TextField.NON_PREDICTIVE | TextField.PASSWORD);
      form.append(userField);
      form.append(passField);
    }

    form.addCommand(Commands.exitCommand);
    // Alerts offer only the exit command. Other types also get back, which counts as cancel.
    if (dialogType != DIALOG_ALERT) form.addCommand(Commands.backCommand);
    form.setCommandListener(this);

    BrowserCanvas bc = BrowserCanvas.getInstance();
    bc.findChoice(form);

    // Blocks the caller, checking every 200 ms, until commandAction sets done. If this ran on the
    // thread that delivers commands, commandAction could not run and the loop would never end.
    while (!done) {
      try {
        Thread.sleep(200);
      } catch (InterruptedException ie) {
        //
      }
    }

    bc.showCanvas();
  }

  /**
   * Handles form commands and dialog results.
   *
   * @param command     the command
   * @param displayable the displayable
   */
  public final void commandAction(
      final Command command, final Displayable displayable) {

    if (command == Commands.exitCommand
        || command == Commands.backCommand) {

      switch (mode) {
        case DIALOG_ALERT:
        case DIALOG_CONFIRM:
          // Exit counts as yes and back as no. For alerts the value is stored but not returned.
          confirmed = (command == Commands.exitCommand);
          break;
        case DIALOG_INPUT:
          String text = inputField.getString();
          if (BrowserCanvas.deviceMakerId == 1) {
            // Drop a leading space on this device type
            if (text != null && text.length() > 0
                && text.charAt(0) == ' ')
              text = text.substring(1, text.length());
          }
          // Back discards the typed text.
          result = (command == Commands.exitCommand) ? text : null;
          break;
        case DIALOG_AUTH:
          text = userField.getString();
          if (BrowserCanvas.deviceMakerId == 1) {
            // Drop a leading space on this device type
            if (text != null && text.length() > 0
                && text.charAt(0) == ' ')
              text = text.substring(1, text.length());
          }
          String pass = passField.getString();
          if (BrowserCanvas.deviceMakerId == 1) {
            // Drop a leading space on this device type
            if (pass != null && pass.length() > 0
                && pass.charAt(0) == ' ')
              pass = pass.substring(1, pass.length());
          }
          // The user and password are joined as user:password before normalizing, so "bob" and "x"
          // give normalize("bob:x").
          result = (command == Commands.exitCommand)
              ? StringUtil.normalize(text + ':' + pass) : null;
          break;
      }

      // Any other command leaves the dialog open and the caller waiting.
      done = true;
    }
  }

}
