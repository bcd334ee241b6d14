/*
 * Callbacks a document reader drives as it walks markup: element start with its attributes,
 * element end, character runs, and per-node processing and finishing.
 */
package unnamed;

public interface ElementHandler {

    abstract void startElement(final EntryInfo entry, final int attrCount, final TextIndex attrs, final boolean createAttrObject) throws Exception;

    abstract void endElement(final EntryInfo entry, final int endDocumentRequest) throws Exception;
    
    /**
     * The flags tell the receiver whether to skip spaces and whether a length is required.
     */
    abstract void characters(final int type, final char[] text, final int offset, final int textLen, final boolean skipSpaces, final boolean requireLen) throws Exception;

    abstract void processNode(final EntryInfo entry) throws Exception;

    abstract void finishNode(final EntryInfo entry);
    
}
