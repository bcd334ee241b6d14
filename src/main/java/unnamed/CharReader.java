package unnamed;

import java.io.IOException;

/**
 * Callers should use the returned count, not length, to know how many chars were written.
 */
public interface CharReader {

  /**
   * Reads a sequence of characters into the given array.
   * The return value denotes the length of sequence.
   *
   * @param target the target
   * @param offset the position in the target array which the characters
   *               will be written
   * @param length     the count of characters to read
   * @return the length of sequence
   * @throws IOException If an input error occurred
   */
  int read2(final char[] target,
           final int offset, final int length) throws IOException;
}
