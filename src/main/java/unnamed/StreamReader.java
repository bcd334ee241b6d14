/*
 * Holds the mutable state of a streaming markup reader as public fields: input stream, entity
 * scanner, tag handler, attribute store, a 512-entry element array and 256-character buffers. It
 * reads single characters straight from the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamReader {

	public InputStream input = null;
	public boolean inputEnded = false;

	public HtmlEntities scanner = HtmlEntities.getInstance();

	public TagHandler handler = null;
	public DataSource attributes = new DataSource();
	public int[] elements = new int[512];
	public int currentElement = -1;

	public boolean inTag = false;
	public boolean inText = false;

	public int textLength = 0;
	public int charCount = 0;
	public int depth 	  = 0;

	public char[] textBuffer = new char[256];

	public int lineCount = 0;

	public int markPosition = -1;

	public Node pending;

	public int nextChar 	= -1;
	public int peekChar 	= -1;

	public char[] readBuffer = new char[256];
	public int bufferLimit = 256;
	public int bufferStart  = 0;

	/**
	 * Calls input.read with no buffering; input starts null, so it must be assigned before the
	 * first call.
	 */
	public final int read() throws IOException {
		return input.read();
	}
}
