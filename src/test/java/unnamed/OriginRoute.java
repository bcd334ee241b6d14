package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * An origin path for the form, cookie and authentication job tests: answers with a titled page,
 * can set a cookie or ask for basic authentication, and keeps what each request carried.
 */
final class OriginRoute implements HttpHandler {

    /** Set-Cookie value sent with the answer, or null. */
    String setCookie;
    /** "user:password" this page wants as basic authentication, or null. */
    String credentials;
    /** Per request: "Cookie=<header> Authorization=<header> body=<body>". */
    final Vector seen = new Vector();
    private final String title;

    private OriginRoute(String title) {
        this.title = title;
    }

    /** Serves path on the test origin with a page titled title. */
    static OriginRoute serve(String path, String title) {
        OriginRoute route = new OriginRoute(title);
        Emulator.origin.createContext(path, route);
        return route;
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        seen.addElement("Cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " Authorization=" + auth
                + " body=" + new String(body.toByteArray(), "UTF-8"));
        Emulator.originRequests.addElement(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        int status = 200;
        String page = "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>";
        if (credentials != null && (auth == null || !auth.equals("Basic "
                + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"))))) {
            status = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
            page = "<html><head><title>Unauthorized</title></head><body>no</body></html>";
        }
        if (setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        byte[] bytes = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
