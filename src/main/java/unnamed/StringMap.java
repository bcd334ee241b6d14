/*
 * A Hashtable with String-typed put and get helpers; getString returns null for a missing key.
 */
package unnamed;

import java.util.Hashtable;

public final class StringMap extends Hashtable {

	public final void putString(String key, String value) {
		super.put(key, value);
	}

	public final String getString(String key) {
		String s;
		s = (String) super.get(key);
		return s;
	}
}
