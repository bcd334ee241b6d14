/*
 * Receives callbacks for start and end tags with their LinkInfo node and position, for text runs
 * flagged for head and pre blocks, and for opening and closing a node.
 */
package unnamed;

public interface TagHandler {
    public void handleTag(LinkInfo nn, final int pos, final Attributes ds, final boolean correctParsingRequired) throws Exception;

    public void handleEndTag(LinkInfo node, int offset) throws Exception;

    public void handleText(final int type, final char[] text, final int txtOffset, final int txtLength,
                           final boolean notHead, final boolean inPreBlock) throws Exception;

    public void handleOpen(LinkInfo styleNode) throws Exception;

    public void handleClose(LinkInfo node);
}
