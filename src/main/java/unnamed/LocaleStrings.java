/*
 * Loads the language list from /langs.txt when the class is initialized, and copies a language's
 * string table into Strings2 on request. Both loaders read a resource as UTF-8, split it on
 * newlines and skip the last element, so every real line must end with a newline. Errors are
 * printed and leave the arrays null or only partly filled.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.InputStreamReader;

public final class LocaleStrings {
	public static String[] languageCodes;
	public static String[] languageNames;

	private static void loadStringTable(final int index) {
		// Code "en" gives the resource "/en-strings.str".
		String path = "/" + languageCodes[index] + "-strings.str";
		try {
			String[] lines = readResourceLines(path);
			// Runs from the second-last element down to 0, so line i becomes string id i.
			for (int i = lines.length - 2; i >= 0; --i) {
				Strings2.put(i, lines[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static {
		loadLanguages();
	}

	private static void loadLanguages() {
		try {
			String[] array;
			languageCodes = new String[(array = readResourceLines("/langs.txt")).length - 1];
			languageNames = new String[array.length - 1];
			for (int i = 0; i < array.length - 1; ++i) {
				final String[] parts;
				// Each line is split on '/' into a code and a name, such as "en/English".
				languageCodes[i] = (parts = TextUtil.split(array[i], '/'))[0];
				languageNames[i] = parts[1];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String[] readResourceLines(final String path) throws Exception {
		final InputStreamReader inputStreamReader =
			new InputStreamReader(nWeb.instance.getClass().getResourceAsStream(path), "UTF-8");
		final StringBuffer output = new StringBuffer(768);
		int read;
		final char[] array = new char[256];
		while ((read = inputStreamReader.read(array)) != -1) {
			output.append(array, 0, read);
		}
		final String[] lines = TextUtil.split(output.toString(), '\n');
		inputStreamReader.close();
		return lines;
	}

	public static final int indexOfLanguage(final String code) {
		return 0;
	}

	/**
	 * Table 0 is loaded before StringLoader.init runs.
	 */
	public static final void loadDefaultStrings() {
		loadStringTable(0);
		StringLoader.init();
	}

	public static final String currentLanguageCode() {
		// The preferred id is used directly as an index into languageCodes.
		return languageCodes[Strings.getPreferredId(false)];
	}
}
