/*
 * Mutable state for a byte-driven parser. It holds the source stream, tag and comment flags, line
 * and column counters, nesting depth, a 512-entry index stack, and 256-char name and text buffers
 * with their current lengths.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamParser {
   public InputStream input = null;
   public boolean closed = false;
   public HtmlEntities tagTable = HtmlEntities.getInstance();
   public ElementHandler listener = null;
   public TextIndex attributes = new TextIndex();
   public int[] indexStack = new int[512];
   public int lastCode = -1;
   public boolean inTag = false;
   public boolean inComment = false;
   public int lineNo = 0;
   public int columnNo = 0;
   public int depth = 0;
   public char[] nameBuffer = new char[256];
   public int nameLength = 0;
   public int mark = -1;
   public EntryInfo tokenizer;
   public int startPos = -1;
   public int endPos = -1;
   public char[] textBuffer = new char[256];
   public int bufferSize = 256;
   public int bufferLength = 0;

   /**
    * Returns the next byte as 0-255, or -1 at end of stream, following InputStream.read.
    */
   public final int readByte() throws IOException {
      return this.input.read();
   }
}
