package unnamed;

/**
 * Parser callbacks. Every method but handleClose may throw.
 */
public interface TagHandler {
    public void handleTag(Node nn, final int pos, final Attributes ds, final boolean correctParsingRequired) throws Exception;

    public void handleEndTag(Node node, int offset) throws Exception;

    public void handleText(final int type, final char[] text, final int txtOffset, final int txtLength,
                           final boolean notHead, final boolean inPreBlock) throws Exception;

    public void handleOpen(Node styleNode) throws Exception;

    public void handleClose(Node node);
}
