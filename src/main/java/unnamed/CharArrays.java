/*
 * Static helpers that parse, scan and write decimal integers in char arrays over half-open
 * start-to-end ranges, plus two decoders that rebuild a char from a two- or three-byte UTF-8
 * sequence.
 */
package unnamed;

public final class CharArrays {
   /**
    * Accepts an optional leading '-' followed only by digits. A null array, an empty range or a
    * lone '-' throws. Example: "-42" sets negative, accumulates 4 then 42, and returns -42.
    */
   public static final int parseInt(char[] chars, int start, int end) throws NumberFormatException {
      int result = 0;
      if(chars != null && start < end) {
         boolean negative = false;
         if(chars[start] == 45) {
            negative = true;
            ++start;
            if(start >= end) {
               throw new NumberFormatException("CharArrayUtils.parseInt: invalid integer");
            }
         }

         for(int i = start; i < end; ++i) {
            char c;
            if(!Character.isDigit(c = chars[i])) {
               throw new NumberFormatException(new StringBuffer().append("CharArrayUtils.parseInt: Illegal digit: ").append(c).toString());
            }

            result = result * 10 + Character.digit(c, 10);
         }

         return negative ? -result : result;
      } else {
         throw new NumberFormatException("CharArrayUtils.parseInt: invalid parameter");
      }
   }

   /**
    * Whitespace is judged by TextUtil.isWhitespace, and an empty range yields false.
    */
   public static final boolean hasNonSpace(char[] chars, int start, int end) {
      for(int i = start; i < end; ++i) {
         char c;
         if(!TextUtil.isWhitespace(c = chars[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * A null array or an empty range gives -1, the same as no match.
    */
   public static final int indexOf(char[] chars, int start, int end, char target) {
      if(chars != null && start < end) {
         for(int i = start; i < end; ++i) {
            if(chars[i] == target) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Returns the number of chars written, or -1 when the buffer is null or the text would run past
    * its end. Digits are written right to left, ending just before offset+length. Example: -305 at
    * offset 2 needs 4 chars, fills indexes 5, 4 and 3 with 5, 0 and 3, and puts '-' at index 2.
    */
   public static final int writeInt(int value, char[] buffer, int offset) {
      if(buffer == null) {
         return -1;
      } else {
         int length = digitCount(value);
         boolean negative = false;
         if(value < 0) {
            ++length;
            value = -value;
            negative = true;
         }

         int pos;
         if((pos = offset + length) > buffer.length) {
            return -1;
         } else {
            do {
               int digit = value % 10;
               buffer[--pos] = (char)(digit + 48);
            } while((value /= 10) > 0);

            if(negative) {
               buffer[offset] = 45;
            }

            return length;
         }
      }
   }

   public static final int digitCount(int value) {
      int count = 0;
      int rest = Math.abs(value);

      // The do-while counts zero as one digit.
      do {
         ++count;
      } while((rest /= 10) > 0);

      return count;
   }

   /**
    * Combines the low 4 bits of the lead byte with the low 6 bits of each following byte, so bytes
    * E2 82 AC give U+20AC.
    */
   public static final char decodeUtf8Triple(int first, int second, int third) {
      int high = (first & 15) << 12;
      int middle = (second & 60) << 6 | (second & 3) << 6;
      return (char)(high | middle | third & 63);
   }

   /**
    * Takes the low 5 bits of the first byte and the low 6 bits of the second, so bytes C3 A9 give
    * U+00E9.
    */
   public static final char decodeUtf8Pair(int first, int second) {
      return (char)(((first & 28) >> 2 << 8 | (first & 3) << 6) | second & 63);
   }
}
