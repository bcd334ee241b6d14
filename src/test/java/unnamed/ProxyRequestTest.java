/*
 * Runs an HTTP server on a free loopback port, points the app's proxy and operator options at it,
 * and checks both what the canvas sends and what it then shows. startMidletAndServer saves the
 * current values of the ENDPOINTS options before overwriting them; restore writes them back and
 * stops the server after all tests. Each request's path and lower-cased headers go into requests,
 * which lastRequest searches from the newest. Tests run in name order, so a runs against the
 * answering server before b moves the options to a socket that never answers and afterwards points
 * them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job: a page request from the canvas goes through SessionState and PageLoader to the proxy and the
 * answer comes back to the canvas. The proxy here is a small server on 127.0.0.1 that answers in the
 * text/velvavio envelope PageLoader reads (gzip body, Set-Cookie), and a second one that never answers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyRequestTest {

    /** Options naming the proxy and the operator endpoints (host, port, secure port, path). */
    private static final int[] ENDPOINTS = {1, 2, 3, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68};

    private static BrowserCanvas canvas;
    private static HttpServer server;
    /**
     * Filled from the server's handler thread and read by the test thread; Vector's methods are
     * synchronized.
     */
    private static final Vector requests = new Vector();
    /**
     * Original option values keyed by option number, for restore to write back.
     */
    private static final Hashtable saved = new Hashtable();

    @BeforeClass
    public static void startMidletAndServer() throws Exception {
        canvas = Emulator.startMidlet();

        // Port 0 lets the system pick a free port, read back later with getAddress; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        // Saved before pointEndpointsAt overwrites them, so restore can put them back.
        for (int i = 0; i < ENDPOINTS.length; i++) {
            saved.put(new Integer(ENDPOINTS[i]), Strings.getOption(ENDPOINTS[i]));
        }
        pointEndpointsAt(server.getAddress().getPort());
    }

    @AfterClass
    public static void restore() {
        for (int i = 0; i < ENDPOINTS.length; i++) {
            Strings.setOption(ENDPOINTS[i], (String) saved.get(new Integer(ENDPOINTS[i])));
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static void pointEndpointsAt(int port) {
        String p = Integer.toString(port);
        // Values line up index by index with ENDPOINTS: option 1 gets the host, 60 gets /sdf, 64
        // /sdc and 68 /sdcn, and every port slot gets the same server port.
        String[] values = {"127.0.0.1", p, p, "127.0.0.1", p, "/sdf", "127.0.0.1", p, p, "/sdc", "127.0.0.1", p, p,
                "/sdcn"};
        for (int i = 0; i < ENDPOINTS.length; i++) {
            Strings.setOption(ENDPOINTS[i], values[i]);
        }
    }

    /** The proxy's answer: registration headers for register.html, otherwise the page in the envelope. */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Hashtable headers = new Hashtable();
        // The empty key holds the path and cannot clash with a header name; names are lower-cased
        // so lookups ignore the client's casing, and only each header's first value is kept.
        headers.put("", path);
        for (java.util.Iterator it = exchange.getRequestHeaders().keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        requests.addElement(headers);

        // A registration request gets only the subscriber headers and a plain ok body, with no
        // envelope.
        if (path.endsWith("/register.html")) {
            exchange.getResponseHeaders().add("X-H3G-MSISDN", "393330000001");
            exchange.getResponseHeaders().add("X-H3G-PARTY-ID", "77");
            send(exchange, "text/plain", null, "ok".getBytes("UTF-8"));
            return;
        }
        // Only /news/page.html gets the gzip body and the session cookie; any other path is served
        // uncompressed as Second page.
        boolean first = path.endsWith("/news/page.html");
        String title = first ? "Net page" : "Second page";
        byte[] page = ("<title>" + title + "</title><p>Hello from the proxy</p>").getBytes("UTF-8");
        // Envelope headers sit in the body ahead of the page, each ending in CRLF, with a blank
        // line after Content-Length; the outer HTTP type stays application/octet-stream.
        StringBuffer inner = new StringBuffer();
        inner.append("Content-Type: text/xml\r\n");
        String url = "http://origin.test" + (first ? "/news/page.html" : "/news/next.html");
        inner.append("Velvavio-URI: ").append(url).append("\r\n");
        inner.append("Content-Location: ").append(url).append("\r\n");
        byte[] body = page;
        if (first) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(page);
            gz.close();
            body = out.toByteArray();
            inner.append("Content-Encoding: gzip\r\n");
            // This header carries the uncompressed page length, while Content-Length below is the
            // size of the gzip bytes actually sent.
            inner.append("Velvavio-Content-Length: ").append(page.length).append("\r\n");
            inner.append("Set-Cookie: SESSIONID=abc123\r\n");
        }
        inner.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        send(exchange, "application/octet-stream", inner.toString(), body);
    }

    private static void send(HttpExchange exchange, String type, String inner, byte[] body) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Only an envelope answer gets the marker header; its inner headers are written as
        // ISO-8859-1 bytes ahead of the body.
        if (inner != null) {
            exchange.getResponseHeaders().add("X-Velvavio-Content-Type", "text/velvavio");
            all.write(inner.getBytes("ISO-8859-1"));
        }
        all.write(body);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length is positive here, so HttpServer sends a fixed Content-Length rather than
        // chunking.
        exchange.sendResponseHeaders(200, all.size());
        OutputStream out = exchange.getResponseBody();
        out.write(all.toByteArray());
        out.close();
    }

    /** Waits until the builder holds a page with the given title (the canvas parsed the answer). */
    private static BrowserController waitForPage(String title) throws InterruptedException {
        // Polls the builder's current page up to 300 times at 100 ms, about 30 s, and returns null
        // on timeout so the caller's assertNotNull reports it.
        for (int i = 0; i < 300; i++) {
            BrowserController page = HtmlPageBuilder.getInstance().page;
            if (page != null && title.equals(page.title)) {
                return page;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The last request the server saw for a path ending in the given suffix. */
    private static Hashtable lastRequest(String suffix) {
        // Searches from the newest request back, matching on the end of the path.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Hashtable h = (Hashtable) requests.elementAt(i);
            if (((String) h.get("")).endsWith(suffix)) {
                return h;
            }
        }
        return null;
    }

    @Test
    public void a_pageComesBackDecodedAndTheCookieGoesOut() throws Exception {
        canvas.loadUrl("http://origin.test/news/page.html", 0);
        assertNotNull("the canvas shows the gzip page", waitForPage("Net page"));

        Hashtable sent = lastRequest("/news/page.html");
        assertNotNull("the page request reached the proxy", sent);
        // Headers the canvas adds to the proxy request: target host, accepted types and encoding,
        // device and preference descriptors, and the subscriber number held in SessionState.
        assertEquals("origin.test", sent.get("velvavio-j2me-host"));
        assertEquals("application/octet-stream", sent.get("accept"));
        assertEquals("image/npg,text/xml,image/pngbanded,image/png,text/velvavio", sent.get("x-velvavio-accept"));
        assertEquals("utf-8", sent.get("accept-charset"));
        assertEquals("gzip", sent.get("x-velvavio-accept-encoding"));
        assertEquals("J2ME", sent.get("velvavio-device-type"));
        assertTrue(((String) sent.get("velvavio-user-agent")).startsWith("Velvavio/"));
        assertTrue(((String) sent.get("velvavio-user-prefs")).startsWith("View-Mode="));
        assertTrue(((String) sent.get("velvavio-client-attributes")).startsWith("Bit-Depth="));
        assertEquals(SessionState.msisdn, sent.get("x-h3g-msisdn"));
        // The Set-Cookie inside the envelope was stored as the session id.
        assertEquals("abc123", SessionState.getInstance().getSessionId());

        canvas.loadUrl("http://origin.test/news/next.html", 0);
        assertNotNull("the canvas shows the plain page", waitForPage("Second page"));
        // The second request carries that cookie back even though its own answer sets none.
        assertEquals("SESSIONID=abc123", lastRequest("/news/next.html").get("cookie"));
    }

    @Test
    public void b_aServerThatDoesNotAnswerEndsInTheTimeoutError() throws Exception {
        // Accepts connections but never writes; accepted sockets are kept in held so they stay
        // open and the client keeps waiting for an answer.
        final ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        final Vector held = new Vector();
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    for (;;) {
                        Socket s = silent.accept();
                        held.addElement(s);
                    }
                } catch (IOException closed) {
                }
            }
        };
        // Accepting stops when silent is closed in the finally block, which makes accept throw the
        // IOException the thread swallows.
        acceptor.start();
        pointEndpointsAt(silent.getLocalPort());
        try {
            canvas.loadUrl("http://origin.test/news/slow.html", 0);
            // Expected alert text is string 29 followed by (000); the loop polls up to 1500 times
            // at 100 ms, about 150 s, which covers the 120 s watchdog.
            String expected = Strings2.get(29) + " (000)";
            String shown = null;
            // PageLoader's watchdog fires after 120 s
            for (int i = 0; i < 1500 && !expected.equals(shown); i++) {
                Thread.sleep(100);
                shown = canvas.alert.getString();
            }
            assertEquals(expected, shown);
        } finally {
            // Runs even when the assertion fails: the pending request is cancelled, the listener
            // and held sockets are closed, and the options point back at the server for any later
            // test.
            SessionState.cancelCurrent();
            silent.close();
            for (int i = 0; i < held.size(); i++) {
                ((Socket) held.elementAt(i)).close();
            }
            pointEndpointsAt(server.getAddress().getPort());
            // the user dismissing the alert: the canvas is shown again for the next test
            canvas.restoreDisplay();
        }
    }
}
