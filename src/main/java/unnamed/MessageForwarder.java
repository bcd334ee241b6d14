/*
 * Adapts HTML parser callbacks to an HtmlPageBuilder: handleRequest parses a stream with this
 * object as the handler, and each element, text and node callback is passed straight to the
 * builder. dispatchRequest starts a new page by copying EntryInfo fields into a fresh ReaderView,
 * installing a new ObjectFactory and the page on the builder, then showing the page on listener
 * when one is set.
 */
package unnamed;

public final class MessageForwarder implements ElementHandler {
    private HtmlPageBuilder session = null;

    public BrowserCanvas listener;

    public MessageForwarder(HtmlPageBuilder session) {
        this.session = session;
    }

    public final void dispatchRequest(EntryInfo bucket) {
        ReaderView page;
        page = new ReaderView();

        if (((HtmlPageBuilder) session).document != null && bucket.name != null && bucket.name.startsWith("http://more/")) {
            page.sprites = ((HtmlPageBuilder) session).document.sprites;
        } else {
            page.sprites.removeAllElements();
        }

        page.busy = bucket.selected;
        page.label = bucket.name;
        page.location = bucket.description;
        page.downX = bucket.count;
        page.downY = bucket.level;
        page.pendingUrl = bucket.url;
        page.baseUrl = bucket.path;
        page.locked = bucket.enabled;
        page.host = listener;

        // The page url is the entry's title when set, else its description.
        if (bucket.title == null) {
            page.setUrl(bucket.description);
        } else {
            page.setUrl(bucket.title);
        }

        page.fileUrl = bucket.hidden;
        ObjectFactory factory = new ObjectFactory();
        // A new ObjectFactory replaces the builder's previous one for every dispatched page.
        session.elementFactory = factory;
        session.setDocument(page);

        if (listener != null) {
            listener.showPage(page);
        }
    }

    public final void finishNode(EntryInfo bucket) {
        session.finishNode(bucket);
    }

    public final void startElement(EntryInfo bucket, int arg1,
                                   TextIndex attrs, boolean arg3)
        throws Exception {
        session.startElement(bucket, arg1, attrs, arg3);
    }

    public final void endElement(EntryInfo bucket, int arg1)
        throws Exception {
        session.endElement(bucket, arg1);
    }

    public final void characters(int arg1, char[] arg2,
                                 int arg3, int arg4,
                                 boolean arg5, boolean arg6)
        throws Exception {
        session.characters(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public final void processNode(EntryInfo bucket)
        throws Exception {
        session.processNode(bucket);
    }

    public final void handleRequest(StreamBuffer stream, EntryInfo bucket)
        throws Exception {
        HtmlParser.parse(stream.openStream(), this, bucket);
    }
}
