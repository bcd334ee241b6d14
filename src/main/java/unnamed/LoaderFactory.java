/*
 * Keeps one lazily created LoaderFactory, and createStream builds a new RequestForwarder tied to
 * the shared HtmlPageBuilder each call; it ignores both its URL and its icon flag.
 */
package unnamed;

/** Factory for request forwarders. */
public final class LoaderFactory implements UiConstants {


    private static LoaderFactory instance = null;

    private LoaderFactory() {
    }

    public final static LoaderFactory getInstance()
    {
        if (instance == null) {
            instance = new LoaderFactory();
        }
        return instance;
    }

    // Creates a forwarder bound to the page builder.
    public final RequestForwarder createStream(String anURL, boolean anIconFlag)
    {
        HtmlPageBuilder page = HtmlPageBuilder.getInstance();
        RequestForwarder proxyRawStream;
        proxyRawStream = new RequestForwarder(page);
        return proxyRawStream;
    }
}
