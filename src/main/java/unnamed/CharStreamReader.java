/*
 * Holds the state of a streaming HTML tokenizer and supplies its characters one at a time.
 * readChar pulls from the reader in 256-char blocks, stops at end of input or after a fixed
 * character cap, and maps some Unicode characters to simpler ones depending on the device maker
 * id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class CharStreamReader
{
    public InputStreamReader reader = null;
    public boolean done = false;
    public TagTable tags = TagTable.getInstance();
    public HtmlPageBuilder builder = null;
    public Attributes styles = Attributes.getInstance();
    /**
     * Holds open tags up to 512 deep; a tagStackTop of -1 means none are open.
     */
    public int tagStack[] = new int[512];
    public int tagStackTop = -1;
    public boolean inTag = false;
    public boolean inScript = false;
    public int tagStart = 0;
    public int tagEnd = 0;
    public int charsRead = 0;
    public char tokenBuffer[] = new char[256];
    public int tokenLength = 0;
    public int attributeStart = -1;
    public LinkInfo currentNode;
    public int attributeNameEnd = -1;
    public int attributeValueStart = -1;
    // set while a closing tag's name is read
    public boolean pendingBreak = false;
    // set when whitespace was dropped before the current text run
    public boolean skipping = false;
    public char readBuffer[] = new char[256];
    public int readPosition = 256;
    public int readLimit = 0;

    public final int readChar() throws IOException
    {
        // The buffer starts empty, so the first call refills it; after end of input both indexes
        // stay at 0 and each later call asks the reader again.
        if(readPosition >= readLimit)
        {
            readPosition = 0;
            readLimit = 0;
            int read;
            if((read = reader.read(readBuffer, 0, readBuffer.length)) == -1)
                return read;
            readLimit = read;
        }
        char c = readBuffer[readPosition++];
        charsRead++;
        // input is cut off after 256K characters
        if(charsRead > 262144)
            return -1;
        if(c == '\u00a0')
            c = ' ';
        // typographic dashes and quotes become plain ASCII
        if(BrowserCanvas.deviceMakerId == 1 || BrowserCanvas.deviceMakerId == 3)
        {
            if(c >= '\u2010' && c <= '\u2015' || c == '\u2043' || c == '\u2027' || c == '\u00ad')
                c = '-';
            else if(c == '\u201d' || c == '\u201c' || c == '\u201e')
                c = '"';
        }
        // A U+00C2 becomes a space when the maker id is 4, or when it is none of 1, 2 and 3 and
        // the device is not Symbian.
        if((BrowserCanvas.deviceMakerId == 4 || BrowserCanvas.deviceMakerId != 2 && BrowserCanvas.deviceMakerId != 3
                && !BrowserCanvas.isSymbian && BrowserCanvas.deviceMakerId != 1) && c == '\u00c2')
            c = ' ';
        if((BrowserCanvas.deviceMakerId == 3 || BrowserCanvas.deviceMakerId == 1) && (c == '\u009b' || c == '\u203a'))
            c = '>';
        if((BrowserCanvas.deviceMakerId == 5 || BrowserCanvas.deviceMakerId == 3 && BrowserCanvas.deviceModelId == 3)
                && c == '\u2022')
            c = '\u00b7';
        return c;
    }
}
