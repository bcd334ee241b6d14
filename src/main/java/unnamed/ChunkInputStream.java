/*
 * Reads a StreamBuffer's data, which arrives as a Vector of byte arrays, as one continuous stream
 * of bytes or of UTF-8 decoded characters. position counts all bytes consumed, while chunkIndex
 * and chunkOffset locate the next byte inside the current array, and every read advances them
 * together. When fewer bytes are buffered than needed, a read asks the source for more through
 * fillTo and rewraps any failure as an IOException carrying the original text. Once all counted
 * bytes are consumed and the source is finished, reads return -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkInputStream extends InputStream implements CharReader, UiConstants {
  private int position = 0;
  private byte[] chunk;
  private int chunkIndex = -1;
  private int chunkOffset = 0;
  /**
   * Starts at -1 so that the first read, with chunkOffset 0, moves on to chunk 0.
   */
  private int chunkLength = -1;
  private StreamBuffer source;

  /**
   * The boolean argument is not stored.
   */
  public ChunkInputStream(StreamBuffer source, boolean unusedFlag) {
    this.source = source;
  }

  public final int read() throws IOException {
    if (position == source.count && source.finished)
      return -1;
    int avail;
    if ((avail = source.count - position) < 1) {
      try {
        source.fillTo(1);
      } catch (Throwable e) {
        throw new IOException(new StringBuffer().append(e.toString()).append(" ").append(e.getMessage()).toString());
      }
      avail = source.count - position;
    }
    // Still having nothing after fillTo is treated as end of data.
    if (avail == 0)
      return -1;
    // The current array is used up, so the next one in source.chunks becomes current.
    if (chunkOffset >= this.chunkLength) {
      chunkIndex++;
      chunk = (byte[]) source.chunks.elementAt(chunkIndex);
      chunkOffset = 0;
      this.chunkLength = this.chunk.length;
    }
    int value = this.chunk[chunkOffset++] & 0xFF;
    position++;
    return value;
  }

  public final int read(byte[] buf) throws IOException {
    return read(buf, 0, buf.length);
  }

  // Decodes UTF-8 bytes from the stream into characters.
   public final int read2(char[] out, int off, int len) throws IOException {
    if (this.position == this.source.count && this.source.finished)
      return -1;
    int count = 0;
    int spare1 = 0;
    int spare2 = 0;
    int spare3 = 0;
    int spare4 = 0;
    int avail = this.source.count - this.position;
    for (int k = 0; k < len; k++) {
      // Keeps at least three bytes buffered when possible, which is enough for the longest
      // sequence decoded here.
      if (avail < 3) {
        try {
          this.source.fillTo(3);
        } catch (Throwable e) {
          throw new IOException(new StringBuffer().append(e.toString()).append(" ").append(e.getMessage()).toString());
        }
        avail = this.source.count - this.position;
      }
      if (avail < 1)
        break;
      if (this.chunkOffset >= this.chunkLength) {
        this.chunkIndex++;
        this.chunk = (byte[]) this.source.chunks.elementAt(this.chunkIndex);
        this.chunkOffset = 0;
        this.chunkLength = this.chunk.length;
      }
      int b1 = this.chunk[this.chunkOffset++] & 255;
      this.position++;
      avail--;
      int code;
      // A byte above 127 starts a multi-byte sequence: a lead byte whose top four bits are 1110
      // takes two continuation bytes, and any other lead byte takes one. If data runs out
      // mid-sequence, the loop stops after the bytes already consumed.
      if (b1 > 127) {
        if (avail < 1)
          break;
        if (this.chunkOffset >= this.chunkLength) {
          this.chunkIndex++;
          this.chunk = (byte[]) this.source.chunks.elementAt(this.chunkIndex);
          this.chunkOffset = 0;
          this.chunkLength = this.chunk.length;
        }
        int b2 = this.chunk[this.chunkOffset++] & 255;
        this.position++;
        avail--;
        if (b2 > 255)
          throw new IOException(new StringBuffer().append("Bad Data on stream ").append(b2).toString());
        if ((b1 & 0xF0) == 224) {
          if (avail < 1)
            break;
          if (this.chunkOffset >= this.chunkLength) {
            this.chunkIndex++;
            this.chunk = (byte[]) this.source.chunks.elementAt(this.chunkIndex);
            this.chunkOffset = 0;
            this.chunkLength = this.chunk.length;
          }
          byte b3 = this.chunk[this.chunkOffset++];
          this.position++;
          avail--;
          if (b3 > 255)
            throw new IOException(new StringBuffer().append("Bad Data on stream ").append(b3).toString());
          code = CharArrays.decodeUtf8Triple(b1, b2, b3);
        } else {
          code = CharArrays.decodeUtf8Pair(b1, b2);
        }
      } else {
        code = b1;
      }
      out[off + count] = '\0';
      // normalizeChar may rewrite the previous character, which is why it receives the output
      // array.
      out[off + count] = (char) normalizeChar(out, off, count, code);
      count++;
    }
    // Returns -1 when no character could be decoded, otherwise the number of characters written.
    if (count == 0)
      return -1;
    return count;
  }

  // Maps some typographic characters to simpler ones depending on the device.
  private int normalizeChar(char[] out, int off, int pos, int code) {
    // A no-break space becomes a plain space; for one device id, a preceding Â (the Latin-1
    // reading of that space's UTF-8 lead byte) is blanked as well.
    if (code == '\240') {
      code = 32;
      if (BrowserCanvas.deviceMakerId == 3 && pos > 0 && out[off + pos - 1] == '\u00c2')
        out[off + pos - 1] = ' ';
    }
    if (BrowserCanvas.deviceMakerId == 1 || BrowserCanvas.deviceMakerId == 3) {
      // Dash-like code points and the soft hyphen become '-', and curly double quotes become '"'.
      if (code >= 8208 && code <= 8213 || code == 8259 || code == 8231 || code == 173)
        code = 45;
      if (code == 8221 || code == 8220)
        code = 34;
    }
    if ((BrowserCanvas.deviceMakerId == 4 || BrowserCanvas.deviceMakerId != 2 && BrowserCanvas.deviceMakerId != 3 && !BrowserCanvas.isSymbian && BrowserCanvas.deviceMakerId != 1) && code == 194)
      code = 32;
    if (BrowserCanvas.deviceMakerId == 3 || BrowserCanvas.deviceMakerId == 1)
      if (code == 155)
        code = 62;
    if (BrowserCanvas.deviceMakerId == 5)
      if (code == 8226)
        code = 183;
    return code;
  }

  public final int read(byte[] buf, int off, int len) throws IOException {
    if (position == source.count && source.finished)
      return -1;
    // Asks the source only for the shortfall, so fewer than len bytes may still be returned.
    if (source.count - position < len)
      try {
        source.fillTo(len - (source.count - position));
      } catch (Throwable throwable) {
        throw new IOException(new StringBuffer().append(throwable.toString()).append(" ").append(throwable.getMessage()).toString());
      }
    int min = Math.min(len, source.count - position);
    if (position < source.count) {
      int copied;
      int chunkLen;
      // Copies in runs bounded by what is left of the current array: with 5 bytes left in it and
      // 12 wanted, 5 are copied and the next array supplies the other 7.
      for (copied = 0; copied < min; copied += chunkLen) {
        if (chunkOffset >= this.chunkLength) {
          chunkIndex++;
          chunk = (byte[]) source.chunks.elementAt(chunkIndex);
          chunkOffset = 0;
          this.chunkLength = chunk.length;
        }
        chunkLen = Math.min(this.chunkLength - chunkOffset, min - copied);
        System.arraycopy(chunk, chunkOffset, buf, off + copied, chunkLen);
        position += chunkLen;
        chunkOffset += chunkLen;
      }
      return copied;
    }
    return -1;
  }



}
