package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.InputStreamReader;

/**
 * This class is responsible for loading string resources from a UTF-8 stream.
 */
public final class StringLoader {
  /**
   * Supported languages.
   */
  public static final String[] LANGUAGES
      = {"it"};

  /**
   * Loads the strings file into the string table.
   */
  private static void loadStrings(final int language) {
    final String res = "/it-strings.str";
    try {
      InputStreamReader reader = new InputStreamReader(
          ((Object) nWeb.instance).getClass().getResourceAsStream(res), "UTF-8");
      char[] chars = new char[256];
      int len = 0;
      StringBuffer sb = new StringBuffer(768);

      while ((len = reader.read(chars)) != -1) {
        sb.append(chars, 0, len);
      }

      // Line i of the file becomes string id i, so inserting a line shifts every later id, such as
      // getString(76) in TextPrompt.
      String[] data = TextUtil.split(sb.toString(), '\n');
      int i = 0;
      String string = null;
      // The last split part is not stored
      for (i = data.length - 2; i >= 0; i--) {
        string = data[i];
        StringTable.setString(i, (string));
      }
      reader.close();
    } catch (Exception ex) {
      // A missing resource or read error only prints a trace; init() still goes on to
      // MenuCommands.initCommands.
      ex.printStackTrace();
    }
  }

  /**
   * Initialize translatable strings.
   */
  public static final void init() {
    loadStrings(0);
    // Build commands once the strings are loaded
    MenuCommands.initCommands();
  }

  /**
   * Gets the current language code.
   *
   * @return current language code
   */
  public static final String currentLanguage() {
    // LANGUAGES has one entry, so any language id other than 0 throws
    // ArrayIndexOutOfBoundsException.
    return LANGUAGES[Strings.getPreferredId(false)];
  }

}
