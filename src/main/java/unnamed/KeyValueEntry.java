package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A numbered entry whose text is stored as indices into a shared character buffer.
 */
public final class KeyValueEntry {
    /**
     * Shared by all entries. Space is only ever appended, and bufferUsed never shrinks.
     */
    public static char[] buffer = new char[256];
    public static int bufferUsed = 0;
    public int value;
    public Widget delegate = null;
    public int start = -1;
    public int length = -1;
    public int end = -1;
    public int altStart = -1;
    public int altLength = -1;
    public boolean raw = false;

    public KeyValueEntry(int value) {
        this.value = value;
    }

    /**
     * Reserves len chars in the shared buffer and returns their starting index.
     */
    public final int allocate(int len, boolean alt) {
        // simple case first
        if (len < 0) {
            return -1;
        }

        // The primary range is reused when it was allocated large enough before. Alt allocations
        // always take new space.
        if (!alt && start >= 0 && end - start >= len) {
            length = len;
            return start;
        }

        if (bufferUsed + len > buffer.length) {
            int excess;
            int size;
            // Example: length 256, used 200, len 400 gives excess 344, so size 856. A smaller
            // excess simply doubles the buffer.
            if ((excess  = bufferUsed + len - buffer.length) > buffer.length) {
                size = excess + buffer.length * 2;
            } else {
                size = buffer.length * 2;
            }
            char[] tmp = new char[size];
            System.arraycopy(buffer, 0, tmp, 0, bufferUsed);
            buffer = tmp;
        }

        if (alt) {
            altStart = bufferUsed;
            altLength = len;
        } else {
            start = bufferUsed;
            length = len;
            end = start + length;
        }


        // The caller fills the returned range. Nothing here writes the chars.
        bufferUsed += len;

        if (alt) {
            return altStart;
        } else {
            return start;
        }
    }

    /**
     * Writes the entry as the number in decimal, '=' and the encoded text;
     * raw entries write only the text.
     */
    public final boolean writeTo(OutputStream stream) throws IOException {

        // special case written objects
        if (delegate != null) {
            // A delegate writes itself and takes precedence over the text.
            return delegate.write(stream);
        }

        // Without a primary allocation nothing is written, even if an alt range exists.
        if (start < 0) {
            return false;
        }

        if (!raw) {
            // find value's number of decimal digits
            int divisor = 1;
            int len = CharArrays.digitCount(value);
            // Example: value 305 has 3 digits, divisor 100, and writes '3', '0', '5'.
            for (int k = len -1; k > 0; k--) {
                divisor *= 10;
            }

            // write value's digits
            int n = value;
            for (int k = len; k > 0; k--) {
                stream.write(n / divisor + '0');
                n = n % divisor;
                divisor /= 10;
            }
            stream.write('=');

            int start0 = 0;
            int len0 = 0;
            // The alt range is used when no primary length is set.
            if (length < 0) {
                start0 = altStart;
                len0 = altLength;
            } else {
                start0 = start;
                len0 = length;
            }

            // write the encoded text
            String bufferstr;
            String encstring; // reuse references
            if ((bufferstr = String.valueOf(buffer, start0, len0)) != null &&
                (encstring = StringUtil.encode(bufferstr)) != null) {
                len0 = encstring.length();
                for (int k = 0; k < len0; k++) {
                    stream.write(encstring.charAt(k));
                }
            }
            return true;
        } else {

            // write the text as is
            int start0 = 0;
            int len0 = 0;
            // Here len0 is an end index, not a length.
            if (length < 0) {
                start0 = altStart;
                len0 = altStart + altLength;
            } else {
                start0 = start;
                len0 = start + length;
            }

            for (int k = start0; k < len0; k++) {
                stream.write(buffer[k]);
            }

            return true;
        }
    }

}
