/*
 * Integer helpers over char arrays that work without creating Strings: parsing and writing decimal
 * numbers in place, and scanning a range for a character or for non-whitespace. Each takes a start
 * index and an exclusive end index rather than a count.
 */
package unnamed;

public final class CharArrayUtils
{
    /**
     * Parses chars[index..length) as a signed decimal, where length is the exclusive end index;
     * for "-12" with index 0 and length 3 the digits give 12 and the leading minus makes it -12. A
     * lone "-" or any non-digit throws.
     */
    public static final int parseInt(char chars[], int index, int length)
        throws NumberFormatException
    {
        if(chars != null && index < length)
        {
            int result = 0;
            int base = 0;
            int offset = index;

            if(chars[offset] == '-' && ++offset >= length)
                throw new NumberFormatException("CharArrayUtils.parseInt: invalid integer");
            for(; offset < length; offset++)
            {
                char digit;
                if(!Character.isDigit(digit = chars[offset]))
                    throw new NumberFormatException((new StringBuffer())
                        .append("CharArrayUtils.parseInt: Illegal digit: ").append(digit).toString());
                result = result * 10 + Character.digit(digit, 10);
            }

            return chars[index] == '-' ? -result : result;
        } else
        {
            throw new NumberFormatException("CharArrayUtils.parseInt: invalid parameter");
        }
    }

    public static final boolean hasNonWhitespace(char buffer[], int index, int limit)
    {
        int position = index;

        char current;
        for(; position < limit; position++)
            if(!TextUtil.isWhitespace(current = buffer[position]))
                return true;

        return false;
    }

    public static final int indexOfChar(char chars[], int index, int limit, char target)
    {
        if(chars != null && index < limit)
        {
            int position = index;

            do
            {

                if(position >= limit) break;
                if(chars[position] == target)
                    return position;
                position++;
            } while(true);
            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Writes value right to left, ending at offset plus its width, and returns the chars written,
     * or -1 if they do not fit; for -42 at offset 0, intLength gives 2, the sign makes 3, '2'
     * lands at 2, '4' at 1 and '-' at 0.
     */
    public static final int writeInt(int value, char target[], int offset)
    {
       if(target == null) return -1;

       int length = intLength(value);
       int cursor = 0;
       int digit = 0;

       if(value < 0) {
               length++;
               value = -value;
               digit = 1;
       }

       int position = offset + length;

       if(position > target.length) return -1;

       do
       {

               cursor = value % 10;
               position--;
               target[position] = (char)(cursor + 48);
       } while ((value /= 10) > 0);

       if(digit != 0) {
               target[offset] = '-';
       }
       return length;
    }

    public static final int intLength(int i)
    {
            int length = 0;
            int value = Math.abs(i);

            do
            {

                    length++;
            } while ((value /= 10) > 0);
            return length;
    }
}
