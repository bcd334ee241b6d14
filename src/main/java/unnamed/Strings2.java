/*
 * A global table of 186 message slots that put fills and get reads; unset slots return null, and
 * ids outside 0 to 185 throw.
 */
package unnamed;

public final class Strings2
{
	public static String[] strings;

	static
	{
		strings = new String[186];
	}

	public static final void put(int messageId, String message)
	{
		strings[messageId] = message;
	}

	public static final String get(int messageId)
	{
		return strings[messageId];
	}
}
