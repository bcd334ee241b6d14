package unnamed;

// ============================================================================
//
// HTML ENTITY INDEX
//
// ============================================================================
public final class TextIndex
{
	/**
	 * Number of entries in use. Entry i's text is chars[starts[i] .. starts[i] + lengths[i]).
	 * Capacity is 256 entries and 256 << 5 = 8192 chars.
	 */
	public int count = 0;

	// arrays referencing a symbolic name and
	// string content for each entity element
	public int[] keys = new int[256];
	public int[] starts = new int[256];
	public int[] lengths = new int[256];
	public char[] chars = new char[256 << 5];

	// current working length of char array
	public int charCount = 0;


	public TextIndex()
	{
		HtmlEntities.getInstance();
	}

	/** @return the index of a symbolic element name
	 *  or -1 if name cannot be mapped */
	public final int indexOf(int symbolicName)
	{
		int keyLocation = -1;

		// Linear scan; with duplicate keys the first entry wins.
		for (int i = 0; i < count; ++i)
		{
			if (keys[i] == symbolicName)
			{
				keyLocation = i;
				break;
			}
		}

		return keyLocation;
	}

	public final boolean matchesAt(int entityIndex, String match, boolean ignoreCase)
	{
		if (chars == null)
			return false;

		if (entityIndex < 0 || entityIndex >= count) return false;
		if (match == null || match.length() == 0) return false;
		// The lengths must be equal, and an empty match is always false.
		if (match.length() != lengths[entityIndex]) return false;

		int matchIndex = 0;
		int start = starts[entityIndex];
		int end = start + lengths[entityIndex];

		for (int i = start; i < end; ++i)
		{
			if (false == StringUtil.charsMatch(match.charAt(matchIndex++), chars[i], ignoreCase))
			{
				return false;
			}
		}

		return true;
	}

	/** @return the string mapped to a symbolic entity name
	 *  or null if entity doesn't exist */
	public final String getString(int entityIndex)
	{
		if (chars == null || entityIndex >= count || entityIndex < 0)
			return null;

		return new String(chars, starts[entityIndex], lengths[entityIndex]);
	}

	/** @return the hexadecimal integer value of a symbolic entity name
	 *  or -1 if entity doesn't exist */
	public final int parseHex(int entityIndex)
	{
		if (chars == null || entityIndex >= count || entityIndex < 0)
			return -1;

		int ret = 0;
		int start = starts[entityIndex];
		int end = start + lengths[entityIndex];

		try {
			// A leading '#' is skipped, so "#1F" and "1F" both give 31. Any exception gives -1.
			if (chars[start] == '#') ++start;
			for (int k = start; k < end; ++k)
			{
				int digit = Character.digit(chars[k], 16);
				if (digit < 0) {
					return -1;
				}
				ret = ret * 16 + digit;
			}
		} catch (Exception e)	{
			ret = -1;
		}

		return ret;
	}

	/** @return the decimal integer value of symbolic entity name,
	 *  -1 if entity doesn't exist or -666 if it isn't a decimal number */
	public final int parseDecimal(int entityIndex)
	{
		if (chars == null || entityIndex >= count) return -1;

		char c;
		int start = starts[entityIndex];
		int end = start + lengths[entityIndex];

		int ret = 0;
		// For example, "65" gives 65. Any non-digit gives -666, and an empty entry gives 0.
		for (int k = start; k < end; ++k)
		{
			if ((c = chars[k]) >= '0' && c <= '9')
			{
				ret = ret * 10 + (c - '0');
			}
			else
			{
				ret = -666;
				break;
			}
		}
		return ret;
	}

	/** Clear element and character data */
	public final void reset()
	{
		// The arrays keep their contents; resetting the counts lets later writes overwrite from
		// the start.
		count = charCount = 0;
	}

	/** @return true if the symbolic name exists in the index
	 *  otherwise false */
	public final boolean contains(int symbolicName)
	{
		int entityIndex = indexOf(symbolicName);
		return (entityIndex != -1) ? true : false;
	}

	/** @return the decimal integer value of symbolic entity name
	 *  or -666 if entity doesn't exist or isn't a decimal number */
	public final int getDecimal(int symbolicName)
	{
		int idx = indexOf(symbolicName);
		// An unknown key gives -666 here, whereas parseDecimal gives -1 for a bad index.
		return (idx < 0) ? -666 : parseDecimal(idx);
	}

	/** @return the string mapped to a symbolic entity name
	 *  or null if entity doesn't exist */
	public final String getStringByKey(int symbolicName)
	{
		return getString(indexOf(symbolicName));
	}

	/** @return the hexadecimal integer value of a symbolic entity name
	 *  or -1 if entity doesn't exist */
	public final int getHexByKey(int symbolicName)
	{
		return parseHex(indexOf(symbolicName));
	}

	/** Checks to see if a value matches what is mapped to
	 *  the passed-in entity name
	 *  @return 	true if it matches, otherwise false */
	public final boolean matchesKey(int keyId, String match, boolean ignoreCase)
	{
		int key = indexOf(keyId);
		if (key < 0) return false;

		return matchesAt(key, match, ignoreCase);
	}
}
