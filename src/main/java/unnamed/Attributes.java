package unnamed;

/**
 * Container class for the attributes of a tag.
 *
 * A single instance is shared and reset for each new tag, so
 * no memory is spent creating a new one per tag.
 *
 * Implementation is a group of fixed arrays to hold up to 64 attributes
 * for any one tag, with room (2K) for string storage.
 */
public final class Attributes {
    public int count = 0;
    /**
     * Keys are matched by digested int value, not by name.
     */
    public int[] keys = new int[64];           // Attribute name keys.
    /**
     * Offsets are shorts; the 2048-char store keeps them within range.
     */
    public short[] starts = new short[64];     // Start positions of attribute values.
    public short[] lengths = new short[64];    // Lengths of attribute values.
    public char[] chars = new char[2048];      // array to store chars of all values.
    public short usedChars = 0;


    private static Attributes INSTANCE = null;
    /**
     * Every call after the first resets the shared instance, so indexes and values from the
     * previous tag are gone.
     */
    public final static Attributes getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Attributes();
        } else {
            INSTANCE.reset();
        }
        return INSTANCE;
    }

    private Attributes() {
        TagTable.getInstance();
    }

    /**
     * Linear scan; the first match wins, -1 when absent.
     */
    public final int indexOfKey(int digestedKey) {
        int i;
        for (i = 0; i < count; i++) {
            if (keys[i] == digestedKey) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Does attribute at index match a string?
     */
    public final boolean matchesAt(int index, String pattern, boolean ignoreCase) {
        if (chars == null) {
            return false;
        }

        // sanity check
        if (index < 0 || index >= count) {
            return false;
        }

        // An empty pattern never matches, even an empty value.
        if (pattern == null || pattern.length() == 0) {
            return false;
        }

        // Lengths are compared first, so the loop never reads past the pattern.
        if (pattern.length() != lengths[index]) {
            return false;
        }

        int patternPosition = 0;
        for (int i = starts[index], count = starts[index] + lengths[index]; i < count; i++) {
            // ignore case if asked to.
            if (TextUtil.charsEqual(pattern.charAt(patternPosition++), chars[i], ignoreCase) == false) {
                return false;
            }
        }
        return true;
    }

    /** Returns string value for attribute at given index. */
    public final String stringAt(int index) {
        if (chars == null || index >= count || index < 0) {
            return null;
        }

        return new String(chars, starts[index], lengths[index]);
    }

    /** Returns numeric color value for attribute at given index. */
    public final int hexValueAt(int index) {
        if (chars == null || index >= count || index < 0) {
            return -1;
        }

        int tmp = 0;
        int i, count;
        try {
            i = starts[index];
            count = starts[index] + lengths[index];

            // A leading '#' is optional: "#1F" and "1F" both give 31.
            if (chars[i] == '#') {
                i++;
            }
            for (; i < count; i++) {
                int digit = Character.digit(chars[i], 16);
                if (digit < 0) {
                    return -1;
                }
                tmp = 16 * tmp + digit;
            }

        } catch (Exception e) {
            // Any index error while reading the value yields -1.
            tmp = -1;
        }

        return tmp;
    }

    /** Returns numeric value for attribute at given index. */
    public final int decimalValueAt(int index) {
        if (chars == null || index >= count) {
            return -1;
        }

        int i = starts[index];
        int count = starts[index] + lengths[index];

        int value = 0;

        // Digits only, no sign: "42" gives 42, an empty value gives 0, "4px" gives -666.
        for (int c = i; c < count; c++) {
            if (chars[c] >= '0' && chars[c] <= '9') {
                value = value * 10 + (chars[c] - '0');
            } else {
                return -666;
            }
        }

        return value;
    }



    /**
     * Only the counters reset; old keys and chars stay in the arrays but lie past count.
     */
    public final void reset() {
        // Number of stored attributes.
        count = 0;

        // Position in chars to put next char.
        usedChars = 0;
    }

    public final boolean containsKey(int key) {
        int index = indexOfKey(key);
        if (index != -1) {
            return true;
        }

        return false;
    }

    public final int decimalByKey(int key) {
        int index = indexOfKey(key);
        if (index < 0) {
            // -666 is also returned for a non-numeric value, so the two cases look alike.
            return -666;
        } else {
            return decimalValueAt(index);
        }
    }

    public final String stringByKey(int key) {
        int index = indexOfKey(key);
        // -1 from a missing key makes stringAt return null.
        return stringAt(index);
    }

    public final boolean matchesKey(int key, String pattern, boolean ignoreCase) {
        int index = indexOfKey(key);
        if (index < 0) {
            return false;
        }
        return matchesAt(index, pattern, ignoreCase);
    }

    public final int hexByKey(int key) {
        int index = indexOfKey(key);
        return hexValueAt(index);
    }

} // End of class Attributes
