/*
 * Fetches one page on its own thread: run builds a proxy URL from stored options and the request,
 * opens an HttpConnection under a 120-second watchdog timer, and sends headers and any POST body
 * through setRequestHeaders. handleResponseHeaders then parses the answer and returns a status
 * code, and run's switch turns that code into canvas events, page delivery, a retry or a follow-up
 * request. When neither MSISDN nor party id is known, a registration page is fetched first, and
 * the original request goes back to the canvas once registration succeeds. A text/velvavio answer
 * carries its own header block at the start of the body, read by readHeaders, and may be followed
 * by further parts that readResponse delivers in turn. The connection and the response stream are
 * shared with cancel and the timer thread, so they are set under this object's lock, and
 * disconnect releases them after every attempt.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;

/**
 * Loads a page over an HTTP connection and hands the responses to the browser canvas.
 */
final public class PageLoader extends Thread implements Drawable {
    /**
     * The next page to retrieve.
     */
    private FetchRequest request;
    /**
     * Immediately cancel any operation from here on out
     */
    private boolean cancelled = false;
    /**
     * compiled list of headers
     */
    private Hashtable headers = new Hashtable();
    /**
     * are we retrying the last fetch request?
     */
    private boolean retry = false;
    /**
     * stream of the current response
     */
    private InputStream responseStream = null;
    /**
     * set once the current request is done
     */
    private boolean finished = false;
    /**
     * HTTP connection of the current request
     */
    private HttpConnection connection = null;
    /**
     * that watches the connection for us
     */
    private java.util.Timer timeoutTimer = null;
    /**
     * Never created here; it is cancelled and cleared together with timeoutTimer by cancelTimers.
     */
    private java.util.Timer refreshTimer = null;

    /**
     * Should we issue a switch to use HTTPS?
     */
    private boolean useHttps = false;

    /**
     * Set once a response header block has been parsed; it ends the run loop and stops the error
     * handler from retrying.
     */
    private boolean headersReceived = false;

    /**
     * Part that readResponse is delivering at the moment; while it is set, errors are reported on
     * it instead of on the main request, and a cancelling disconnect also closes its stream.
     */
    private FetchRequest currentImage = null;

    /**
     * True while the registration page is being fetched; it selects option group 58–60 for the
     * URL, the (J2ME-OPT) capability tag, and the special handling of a 200 answer.
     */
    private boolean registering;
    /**
     * Set after a payment answer (status 5000), so the follow-up POST names its host in
     * Velvavio-J2ME-Host and is sent to the host built from options 65 to 68.
     */
    private boolean sendHost;
    /**
     * Request held aside while the registration page loads; it is restored when the registration
     * answer carries both identities.
     */
    private FetchRequest originalRequest = null;
    /**
     * Session object that strips fragments, builds the preferences header, receives delivered
     * pages and applies server configuration.
     */
    private SessionState prefs;

    /**
     * MIME types sent in the X-Velvavio-Accept header
     */
    static private String acceptTypes = "image/npg,text/xml,image/pngbanded,image/png,text/velvavio";

    /**
     * Raw Velvavio-Image-Index value; it is parsed into the request's errorCode and then set back
     * to null.
     */
    public String imageIndex;

    /**
     * Built once, when the class loads, from the MIDlet's Velvavio-Version property;
     * setRequestHeaders appends the capability tag on each request.
     */
    private static final String userAgent = "Velvavio/" + ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Version");
    /**
     * Identity and coverage values from the last answer, taken from the HTTP headers or, during
     * registration, from the velvavio header block; they are reset at the start of
     * handleResponseHeaders and copied into SessionState when present.
     */
    public String msisdn = null;
    public String partyId = null;
    public String operativeMode = null;
    public String roamingFlag = null;

    /**
     * Version and URL pairs announced by the server; a version that differs from the stored one
     * marks a pending download on the canvas.
     */
    public String mynwebVersion = null;
    public String mynwebUrl = null;
    public String settingsVersion = null;
    public String settingsUrl = null;

    /**
     * Raw Velvavio-Image-Scale value; parseScale turns it into a number, and only results above
     * 100 are stored in bufferSize.
     */
    public String imageScale = null;
    /**
     * Holds only the X-Velvavio-Content-Type header; a null value together with an
     * application/octet-stream Content-Type marks a payment answer.
     */
    public String contentType;

    /*
     * Cookie store.
     */
    public static Hashtable cookies = null;

    /**
     * Only stores the arguments; nothing is fetched until the thread is started and run executes.
     */
    public PageLoader(SessionState prefs, FetchRequest request) {
        super();
        this.request = request;
        this.prefs = prefs;

    }

    /**
     * Notify our owner about a new page.
     */
    public final void runInBackground() {
        // The OwnerNotifier runs on a new thread, so cancel and the timer task return without
        // waiting for the notification.
        Thread runner;
        (runner = new Thread(new OwnerNotifier(this))).start();
    }

    /**
     * Interrupt this thread
     */
    public final void cancel() {
        // Sets the flags that the run loop, readResponse, readHeaders and disconnect all check;
        // the connection itself is closed later by disconnect.
        request.finished = true;
        cancelled = true;
        runInBackground();
    }

    private void accountStreamClose() {
        // Requires responseStream to be a ResponseStream; disconnect calls this only when the
        // stream is non-null.
        int serverBytes = ((ResponseStream) responseStream).bytesRead;
        // the canvas keeps one byte total (statistics), so the answer's bytes are counted once
        BrowserCanvas.getInstance().addBytesRead(serverBytes);
    }

    /**
     * Disconnect to the page we've been fetching
     */
    synchronized public final void disconnect(boolean isSwitch) {
        // Timers are cancelled first so the watchdog can't fire during teardown; close errors are
        // swallowed, and the finally clears both fields even if the byte accounting throws.
        try {
            cancelTimers();
            try {
                if (responseStream != null) {
                    accountStreamClose();
                    try {
                        responseStream.close();
                    } catch (Throwable e) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Throwable e) {
                    }
                }
            } finally {
                connection = null;
                responseStream = null;
            }
            // The request's stream and the current part's stream are closed only on cancel, so the
            // disconnect that follows every normal attempt leaves those streams to their
            // consumers.
            if (cancelled) {
                request.closeStream();
                if (currentImage != null) {
                    currentImage.closeStream();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Cancel the timeout timer and the refresh timer
     */
    private void cancelTimers() {
        // Each timer is set to null after it is cancelled, so the repeated calls from
        // handleResponseHeaders, readResponse and disconnect do nothing the second time.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Obtain appropriate acceptTypes header based on server version and device class
     */
    private String acceptHeader() {
        // In either case the first entry of acceptTypes is dropped: indexOf(',') finds the first
        // comma, so the value sent starts at text/xml.
        if ((BrowserCanvas.getInstance().screenState == 115) || (BrowserCanvas.deviceMakerId == 4)) {
            return acceptTypes.substring(acceptTypes.indexOf(',') + 1);
        }
        return acceptTypes;
    }

    /**
     * Set the standard request properties for this connection
     */
    private void setRequestHeaders() throws IOException {
        // Must run after Connector.open and before the response is read; in the POST branch
        // writeBody comes last, after every header has been set.
        String capabilities = (request.cacheable || registering) ? "(J2ME-OPT)" : "(J2ME)";

        String bitDepth = null;
        String prefix = "Bit-Depth=";
        String suffix = ",Color-Model=PALETTE";

        // Type 23 asks for 8 bits; otherwise option 26 maps "0" to 4, "1" to 6 and any other value
        // to 8.
        if (request.type == 23) {
            bitDepth = "8";
        } else {
            bitDepth = Strings.getOption(26);
            if ("0".equals(bitDepth)) //4
            {
                bitDepth = "4";
            } else if ("1".equals(bitDepth)) //6
            {
                bitDepth = "6";
            } else // 8
            {
                bitDepth = "8";
            }
        }

        // With option 26 set to "1" and a chunk limit of 2048 this yields
        // Bit-Depth=6,Color-Model=PALETTE,Chunk-Size=2048,favicon,imgindex,Nav-Icons=9.
        String clientAttributes = prefix + bitDepth + suffix + ",Chunk-Size=" + nWeb.instance.chunkLimit;
        clientAttributes = clientAttributes + ",favicon";
        clientAttributes = clientAttributes + ",imgindex";
        clientAttributes = clientAttributes + ",Nav-Icons=9";

        //if a version of OTA data supported by application is not empty then
        //add otaFormatVerId value to client attributes.
        String formatVersion = Strings.getOption(79);
        // Only a non-empty option 79 adds otaFormatVerId; the same option is the version that
        // handleResponseHeaders requires in a text/mynweb answer.
        if (!formatVersion.equals("")) {
            clientAttributes = clientAttributes + ",otaFormatVerId=" + formatVersion;
        }

        String url = prefs.stripFragment(request.url);
        String cookieHeader = null;
        // Cookies with a positive expiryTime in the past are removed from the store by name during
        // this pass; an expiryTime of 0 or less never expires here, and the remaining cookies are
        // joined as name=value pairs.
        if (cookies != null) {
            Enumeration cookieEnum;
            Cookie cookie;
            String cookieString;
            cookieString = "";
            cookieEnum = cookies.elements();
            while (cookieEnum.hasMoreElements()) {
                cookie = (Cookie) cookieEnum.nextElement();
                if (cookie.expiryTime > 0L && cookie.expiryTime < System.currentTimeMillis()) {
                    cookies.remove(cookie.name);
                } else {
                    cookieString += cookie.name + "=" + cookie.value + ",";
                }
            }
            // The trailing comma is cut, so a=1,b=2, becomes a=1,b=2; when no cookie remains, no
            // Cookie header is sent.
            if (cookieString.equals("")) {
                cookieHeader = null;
            } else {
                cookieHeader = cookieString.substring(0, cookieString.length() - 1);
            }
        }

        int type = request.type;
        String parameters = request.query;

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept", "application/octet-stream");
        connection.setRequestProperty("X-Velvavio-Accept", acceptHeader());
        connection.setRequestProperty("Accept-Language", LocaleStrings.currentLanguageCode());
        if (request.encoding != null) {
            connection.setRequestProperty("Referer", request.encoding);
        }
        connection.setRequestProperty("Accept-Charset", "utf-8");
        // gzip is offered only while the canvas isn't in fallback mode; handleResponseHeaders
        // wraps a gzip answer in DecodingInputStream.
        if (BrowserCanvas.getInstance().fallbackUsed == false) {
            connection.setRequestProperty("X-Velvavio-Accept-Encoding", "gzip");
        }

        BrowserCanvas c = BrowserCanvas.getInstance();
        // Requests with option 8192 report the canvas's recordUrl in Velvavio-Mynweb-Version; the
        // same option selects the fallback branches in run.
        if (request.hasOption(8192) && c.recordUrl != null) {
            connection.setRequestProperty("Velvavio-Mynweb-Version", c.recordUrl);
        }


        connection.setRequestProperty("User-Agent", userAgent + capabilities);

        connection.setRequestProperty("Velvavio-User-Agent", userAgent + capabilities);

        // The preferences header is built by the session from the request's priority, retries and
        // type.
        connection.setRequestProperty("Velvavio-User-Prefs", prefs.buildViewOptions(request.priority, request.retries, request.type));

        // Options 12 and 13 are sent only when non-empty; handleResponseHeaders stores a
        // Velvavio-Device-Id sent by the server into option 12.
        if (Strings.getOption(12).length() != 0) {
            connection.setRequestProperty("Velvavio-Device-Id", Strings.getOption(12));
        }
        if (Strings.getOption(13).length() != 0) {
            connection.setRequestProperty("Velvavio-Config-Update-ID", Strings.getOption(13));
        }

        connection.setRequestProperty("Velvavio-Device-Type", "J2ME");
        connection.setRequestProperty("Velvavio-Client-Attributes", clientAttributes);
        if (cookieHeader != null) {
            connection.setRequestProperty("Cookie", cookieHeader);
        }
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");

        if (BrowserCanvas.makeModel != null) {
            connection.setRequestProperty("X-VELVAVIO-MAKE-MODEL", BrowserCanvas.makeModel);
        }

        // Identity headers are sent only once they are known; when both are missing, run fetches
        // the registration page first.
        if (SessionState.msisdn != null) {
            connection.setRequestProperty("X-H3G-MSISDN", SessionState.msisdn);
        }

        if (SessionState.partyId != null) {
            connection.setRequestProperty("X-H3G-PARTY-ID", SessionState.partyId);
        }

        // Flat mode is sent as 1 and any other state as 0; roaming follows the same encoding
        // below.
        if (SessionState.flatMode) {
            connection.setRequestProperty("X-SDC-VELVAVIO-OPERATIVE-MODE", "1");
        } else {
            connection.setRequestProperty("X-SDC-VELVAVIO-OPERATIVE-MODE", "0");
        }

        String roaming = CoverageMonitor.isRoaming() ? "1" : "0";
        connection.setRequestProperty("X-SDC-VELVAVIO-ROAMING-FLAG", roaming);

        // When httpsEnabled is false the connection itself stays plain http and a secure target is
        // requested through this header; when it is true, run builds an https URL instead.
        if (useHttps && !BrowserCanvas.httpsEnabled) {
            connection.setRequestProperty("Velvavio-Protocol", "https");
        }

        // Types 10, 1 and 23 are GETs that only name the host; every other type is a POST whose
        // body is the request's query. For example, a type 2 request with maxLength 500 sends its
        // action name followed by ;500 as Velvavio-Event-Type.
        if (type != 10 && type != 1 && type != 23) {
            connection.setRequestMethod("POST");

            // The URL is reduced to its host before being sent in Velvavio-J2ME-Host.
            if (sendHost) {
                url = TextUtil.hostOf(url);
                connection.setRequestProperty("Velvavio-J2ME-Host", url);
            }

            {
                int maxLen = request.maxLength;
                String serverMethod;
                if (maxLen != -1) {
                    serverMethod = SessionState.getActionName(type) + ";" + Integer.toString(maxLen);
                } else {
                    serverMethod = SessionState.getActionName(type);
                }
                connection.setRequestProperty("Velvavio-Event-Type", serverMethod);
                // Velvavio-Page-Id echoes the page id that handleResponseHeaders stored in
                // request.timeout from an earlier answer; -1 means no id was stored.
                if (type != 10 && request.timeout != -1) {
                    connection.setRequestProperty("Velvavio-Page-Id", Integer.toString(request.timeout));
                }
                writeBody(parameters);
            }
        } else {
            connection.setRequestMethod("GET");
            url = TextUtil.hostOf(url);
            connection.setRequestProperty("Velvavio-J2ME-Host", url);
        }
    }

    /**
     * Fetch the page.
     */
    public final void run() {
        // Counts retries after a failure: with values 0 and 1 another try follows, and at 2 the
        // error is reported; payment and unrecognised statuses reset it to 0.
        int attempts = 0;
        String url = null;
        try {
            try {

                // Recomputed on each run, so registration happens whenever both identities are
                // still unknown when a fetch starts.
                registering = SessionState.msisdn == null && SessionState.partyId == null;
                SessionState.registering = registering;

                if (registering) {
                    // No MSISDN and no party id yet: load the registration page first and keep the original request.
                    FetchRequest r = request;
                    // The registration request is type 1, so setRequestHeaders sends it as a GET
                    // that only names its host.
                    request = new FetchRequest(r.id, 1, 0, "http://htdocs/register.html", null, null, 0, 0, 0, -1, -1);
                    originalRequest = r;
                }

                // The loop repeats until something finishes or cancels it or a header block
                // arrives; a payment answer clears headersReceived so that the follow-up request
                // is fetched in the next pass.
                while (!finished && !cancelled && !headersReceived) {
                    // Cached requests, type -1 and secure URLs count as https; this picks the
                    // https option in each group and, without httpsEnabled, the Velvavio-Protocol
                    // header.
                    useHttps = request.fromCache || (request.type == -1) || UrlUtil2.isSecureUrl(request.url);

                    url = "";

                    try {
                        String finalUrl = request.finalUrl;
                        // finalUrl "direct" uses the request URL unchanged, while "velvavio1" and
                        // "velvavio2" force the option groups chosen below.
                        boolean direct = finalUrl != null && finalUrl.equals("direct");
                        boolean velvavio1 = finalUrl != null && finalUrl.equals("velvavio1");
                        boolean velvavio2 = finalUrl != null && finalUrl.equals("velvavio2");

                        if (direct) {
                            url = request.url;
                        } else {
                            boolean secure = useHttps && BrowserCanvas.httpsEnabled;
                            String proto;
                            String host = null;
                            String numbers = null;
                            String path = "";

                            if (secure) {
                                proto = "https://";
                            } else {
                                proto = "http://";
                            }

                            if (registering) {
                                host = Strings.getOption(58);
                                numbers = Strings.getOption(59);
                                path = Strings.getOption(60);
                            } else if (sendHost || velvavio1) {
                                host = Strings.getOption(65);
                                numbers = secure ? Strings.getOption(67) : Strings.getOption(66);
                                path = Strings.getOption(68);
                            } else {
                                // Parsed as (flatMode && !roaming) || velvavio2, so velvavio2
                                // picks this group even while roaming.
                                if (SessionState.flatMode && !CoverageMonitor.isRoaming() || velvavio2) {
                                    host = Strings.getOption(61);
                                    numbers = (secure) ? Strings.getOption(63) : Strings.getOption(62);
                                    path = Strings.getOption(64);
                                } else {
                                    host = Strings.getOption(1);
                                    numbers = (secure) ? Strings.getOption(3) : Strings.getOption(2);
                                }
                            }

                            url = proto + host + ":" + numbers + path;
                        }

                        // append the path of the requested page
                        if (!direct) {
                            String cookieHeaders = prefs.stripFragment(request.url);
                            url += extractPath(cookieHeaders);
                        }

                        // Encoding runs before normalisation, and both act on the full URL,
                        // including the proxy base.
                        url = TextUtil.encodeUrl(url);
                        url = TextUtil.normalizeUrl(url);

                        // On maker id 4, every %2525 sequence is replaced by %25%32%35 before the
                        // connection is opened.
                        if (BrowserCanvas.deviceMakerId == 4) {
                            url = TextUtil.replaceAll(url, "%2525", "%25%32%35");
                        }

                        // If 120000 ms (two minutes) pass without the timer being cancelled, it
                        // flags a retry, notifies the owner and reports an IOException with suffix
                        // (000) on the current request; it does not close the connection.
                        // handleResponseHeaders and readResponse cancel it once the response code
                        // has arrived.
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimerTask() {
                            public final void run() {
                                setRetry(PageLoader.this, true);
                                PageLoader.this.runInBackground();
                                getRequest(PageLoader.this).setError(new IOException());
                                getRequest(PageLoader.this).message = Strings2.get(29) + " (000)";
                                BrowserCanvas.getInstance().onResponse(getRequest(PageLoader.this));
                            }
                        }, 120000L);

                        // disconnect is synchronized on this object too, so it sees either no
                        // connection or the one opened here; a cancel that already happened stops
                        // the attempt before anything is opened.
                        synchronized (this) {
                            if (cancelled) {
                                break;
                            }
                            // The third argument asks the platform to throw timeout exceptions,
                            // which reach the error handler below as IOExceptions.
                            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                        }

                        setRequestHeaders();


                        // The returned status drives everything below; during this call the page
                        // may already have been delivered or handed to the canvas.
                        int status = handleResponseHeaders();

                        // check here if there is a request for change in mynweb
                        BrowserCanvas c = BrowserCanvas.getInstance();
                        // For option 8192 requests while the canvas is in fallback mode: a status
                        // 0 answer for the pending fallbackUrl or backupUrl clears that pending
                        // flag and its tries counter, and any other answer only leaves fallback
                        // mode. Every branch ends the loop with load event 8.
                        if (request.hasOption(8192) && c.fallbackUsed && c.hasFallbackUrl && request.url != null && c.fallbackUrl != null && request.url.equals(c.fallbackUrl) && status == 0) {
                            finished = true;
                            c.hasFallbackUrl = false;
                            c.fallbackTries = 0;
                            c.fallbackUsed = false;
                            BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                        } else if (request.hasOption(8192) && c.fallbackUsed && c.hasFallbackUrl) {
                            finished = true;
                            c.fallbackUsed = false;
                            BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                        } else if (request.hasOption(8192) && c.fallbackUsed && c.hasSecondaryUrl && request.url != null && c.backupUrl != null && request.url.equals(c.backupUrl) && status == 0) {
                            finished = true;
                            c.hasSecondaryUrl = false;
                            c.backupTries = 0;
                            c.fallbackUsed = false;
                            BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                        } else if (request.hasOption(8192) && c.fallbackUsed && c.hasSecondaryUrl) {
                            finished = true;
                            c.fallbackUsed = false;
                            BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                        } else {  // it was not a mynweb request, let it pass through.
                            switch (status) {
                                // Statuses 0 and 2005 need no further delivery and only raise load
                                // event 8.
                                case 0:
                                case 2005:
                                    BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                                    finished = true;
                                    break;
                                case 200:
                                    // A successful registration hands the original request back to
                                    // the canvas to start, and this loader finishes.
                                    if (registering) {
                                        registering = false;
                                        SessionState.registering = false;
                                        request = originalRequest;
                                        finished = true;
                                        BrowserCanvas.getInstance().startRequest(request);
                                        break;
                                    }
                                    // a page without image events, or an item or zoom answer, ends here
                                    BrowserCanvas.getInstance().handleLoadEvent((byte) 8, request.id, request.url, null);
                                // A 200 outside registration falls through to here after its load
                                // event; the page was already delivered inside
                                // handleResponseHeaders, so delivery and draining happen only for
                                // a real 400.
                                case 400:
                                    finished = true;
                                    if (status == 400) {
                                        prefs.deliverPage(request);
                                        if (responseStream != null) {
                                            ((ResponseStream) responseStream).drain();
                                        }
                                    }
                                    break;
                                // The event statuses 2001–2004 and 401 store the status on the
                                // request before delivering it, then drain whatever remains of the
                                // body.
                                case 401:
                                case 2001:
                                case 2002:
                                case 2003:
                                case 2004:
                                    request.status = status;
                                    prefs.deliverPage(request);
                                    if (responseStream != null) {
                                        ((ResponseStream) responseStream).drain();
                                    }
                                    finished = true;
                                    break;
                                // The payment body is read in full, using the stream and length
                                // that handleResponseHeaders attached, and the connection is
                                // closed. A type 2 POST to the control servlet then replaces the
                                // request, and sendHost routes it through options 65–68.
                                case 5000: {
                                    attempts = 0;
                                    byte[] b = readBody(request.stream, request.streamLength);
                                    String payment = new String(b, 0, b.length);
                                    disconnect(false);
                                    request = new FetchRequest(request.id, 2, 1, "http://htdocs/controlServlet?paymentResponse", payment, null, 0, BrowserCanvas.getInstance().getLabelWidth(), BrowserCanvas.getInstance().getVisibleHeight(), -1, -1);
                                    request.cacheable = true;
                                    sendHost = true;
                                    headersReceived = false;
                                    break;
                                }
                                // Any other status, such as 1 from a malformed mynweb packet,
                                // resets attempts and leaves finished as it was; if
                                // headersReceived is still false, the same request is fetched
                                // again.
                                default:

                                    attempts = 0;
                            }
                        }
                    } catch (Throwable t) {
                        // Every failure leaves fallback mode and disconnects before the error is
                        // classified; nothing is reported once the loader is cancelled.
                        BrowserCanvas.getInstance().fallbackUsed = false;
                        disconnect(true);

                        if (!cancelled) {
                            // While readResponse is delivering a part, the error is reported on
                            // that part rather than on the main request.
                            FetchRequest errRequest = currentImage != null ? currentImage : request;

                            // Certificate failures are reported at once with message 22 and are
                            // not retried; continue rechecks the loop condition, which finished
                            // now ends.
                            if (t instanceof CertificateException) {
                                errRequest.setError(t);
                                errRequest.message = Strings2.get(22);
                                BrowserCanvas.getInstance().onResponse(errRequest);
                                finished = true;
                                continue;
                            } else if (t instanceof Error) {
                                errRequest.setError(t);
                                errRequest.message = t instanceof OutOfMemoryError ? Strings2.get(93) : Strings2.get(29) + " (" + "001" + ")";
                                BrowserCanvas.getInstance().onResponse(errRequest);
                                finished = true;
                                continue;
                            } else {
                                // Only IOExceptions whose text lacks "size over" come here. A URL
                                // over 256 characters gets message 53 and still goes on to the
                                // retry check; a secure URL is reported at once with message 82.
                                if (t instanceof IOException && t.toString().indexOf("size over") == -1 && url != null) {
                                    if (url.length() > 256) {
                                        errRequest.setError(t);
                                        errRequest.message = Strings2.get(53);
                                    } else if (UrlUtil2.isSecureUrl(url)) {
                                        errRequest.setError(t);
                                        errRequest.message = Strings2.get(82);
                                        BrowserCanvas.getInstance().onResponse(errRequest);
                                        finished = true;
                                        continue;
                                    }
                                }

                                // A retry happens while fewer than two have run, no header block
                                // has arrived, and either the timer flagged no retry or this is an
                                // IOException; the canvas navigates to the request URL under a
                                // retry title, and the loop tries again.
                                if (attempts < 2 && (!retry || t instanceof IOException) && !headersReceived) {
                                    attempts++;
                                    finished = false;
                                    String title = Strings2.get(142) + " " + Strings2.get(137);
                                    BrowserCanvas.getInstance().navigate(0, request.url, title);
                                } else {
                                    // The suffix is (002) when the request already had a positive
                                    // stream length and (006) otherwise; an error or message set
                                    // earlier, such as the timer's (000) or message 53, is kept.
                                    String reason = errRequest.streamLength > 0 ? " (" + "002" + ")" : " (" + "006" + ")";
                                    if (errRequest.error == null) {
                                        errRequest.setError(t);
                                    }
                                    if (errRequest.message == null) {
                                        errRequest.message = Strings2.get(29) + reason;
                                    }
                                    BrowserCanvas.getInstance().onResponse(errRequest);
                                    finished = true;
                                }
                            }
                            // Cleared so that the timer flag from this attempt doesn't weigh on
                            // the next failure.
                            retry = false;
                        }
                    } finally {
                        // Runs after every pass, successful or not, so each retry opens a fresh
                        // connection.
                        disconnect(false);
                    }
                }
            } catch (Throwable t) {
                // Failures outside the per-attempt handler are reported without any retry.
                FetchRequest errRequest = currentImage != null ? currentImage : request;
                errRequest.setError(t);
                BrowserCanvas.getInstance().onResponse(errRequest);
            }
        } finally {
            try {
                disconnect(true);
            } catch (Throwable t2) {
            }
            // The session's connection slot is cleared only while it still refers to this loader,
            // so a newer loader stored there is left alone.
            if (this.equals(SessionState.getInstance().connection)) {
                SessionState.getInstance().connection = null;
            }
        }
    }

    /**
     * Returns the path part of the URL, or "/" if there is none.
     */
    private String extractPath(String url) {
        if (url == null) {
            return "/";
        }
        try {
            int idxToken = 0;
            String path = null;
            if (url.toLowerCase().startsWith("http://")) {
                idxToken = 7;
            } else if (url.toLowerCase().startsWith("https://")) {
                idxToken = 8;
            }
            idxToken = url.indexOf('/', idxToken);
            if (idxToken == -1) {
                return "/";
            }
            path = url.substring(idxToken);
            return path;
        } catch (Exception ef) {
            return "/";
        }
    }

    /**
     * easier data output
     */
    private void writeBody(String body) throws IOException {
        // A null or empty body is sent as the word empty, so every POST has content; for example,
        // "a=b" is sent with Content-Length 3.
        if (body == null || body.equals("")) {
            body = "empty";
        }
        // getBytes uses the platform's default encoding, and Content-Length counts those bytes,
        // not characters.
        byte[] data = body.getBytes();
        connection.setRequestProperty("Content-Length", Integer.toString(data.length));
        OutputStream o = ((OutputConnection) connection).openOutputStream();
        o.write(data);
        // The sent body is added to the same canvas counter that accountStreamClose feeds with
        // received bytes.
        BrowserCanvas.getInstance().addBytesRead(data.length);
        // Maker id 1 gets an explicit flush before the close; the others rely on close alone.
        if (BrowserCanvas.deviceMakerId == 1) {
            o.flush();
        }
        o.close();
    }

    /**
     * Fetch responses
     */
    private int readResponse(InputStream in) throws Throwable {
        // Reads the parts that follow the first velvavio page on the same stream: each part is a
        // header block followed by Content-Length bytes, delivered as a copy of the request
        // carrying that part's URI and drained before the next block. It returns 200 when
        // cancelled before starting, and 2005 in every other case.
        int nImages = 0;

        if (cancelled) {
            return 200;
        }

        int responseCode = connection.getResponseCode();
        cancelTimers();

        // A null stream opens a new one from the connection and wraps it as the shared
        // responseStream.
        if (in == null) {
            synchronized (this) {
                in = ((InputConnection) connection).openInputStream();
                responseStream = new ResponseStream(in, request.id);
            }
        }
        // Headers from the previous block are cleared so that a failed or empty read can't leave
        // stale values behind.
        headers.clear();

        if (responseCode == 200) {
            for (; ; ) {
                if (cancelled) {
                    return 2005;
                }
                readHeaders(in);
                headersReceived = true;
                // An empty block, a missing Content-Type, or a Done or ImageLoadList type ends the
                // part sequence.
                if (headers.size() == 0) {
                    return 2005;
                }
                String mimeType = (String) headers.get("Content-Type");
                if (mimeType == null || mimeType.equals("Done") || mimeType.equals("ImageLoadList")) {
                    // consume any data left over
                    try {
                        in.read();
                    } catch (IOException e) {
                    }
                    return 2005;
                }

                {
                    // Total-Images is passed to scrollToPosition, and the count it returns becomes
                    // nImages; the stream's own progress reporting is switched off. A value that
                    // doesn't parse is ignored.
                    String sTotalImages = (String) headers.get("Total-Images");
                    if (sTotalImages != null) {
                        try {
                            int totalImages = Integer.parseInt(sTotalImages);
                            nImages = BrowserCanvas.getInstance().scrollToPosition(totalImages);
                            ((ResponseStream) in).reportProgress = false;
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }

                int streamLength = parseLength((String) headers.get("Content-Length"));
                String url = (String) headers.get("Velvavio-URI");
                // Each part is a clone of the current request that carries the part's Velvavio-URI
                // and keeps the HTTP response code as its status.
                FetchRequest req2 = request.cloneWithUrl(url);

                req2.status = responseCode;
                req2.setMimeType(mimeType);

                long origin = 0L;
                long modified = 0L;

                // The image index is parsed into errorCode, and a value that doesn't parse gives
                // -1.
                imageIndex = (String) headers.get("Velvavio-Image-Index");
                if (imageIndex != null) {
                    req2.errorCode = TextUtil.parseInt(imageIndex, -1);
                    imageIndex = null;
                }

                String imgScale;

                if ((imgScale = (String) headers.get("Velvavio-Image-Scale")) != null) {
                    int val;
                    if ((val = parseScale(imgScale)) > 100) {
                        req2.bufferSize = val;
                    }
                }

                String downloadable;

                // Velvavio-Downloadable 1 sets aborted; any other value clears it, and a missing
                // header leaves the cloned value.
                if ((downloadable = (String) headers.get("Velvavio-Downloadable")) != null) {
                    int val;
                    if ((val = TextUtil.parseInt(downloadable, -1)) == 1) {
                        req2.aborted = true;
                    } else // 0
                    {
                        req2.aborted = false;
                    }
                }

                // remaining is set to the part length, and the part takes the stream, under the
                // same lock that disconnect uses.
                synchronized (this) {
                    ((ResponseStream) responseStream).remaining = streamLength;
                    req2.setStream(in, streamLength);
                }
                // After a cancel, the part is not delivered and the loop ends with 2005.
                if (cancelled) {
                    break;
                } else {
                    currentImage = req2;
                    req2.cacheable = true;
                    prefs.deliverPage(req2);
                }

                ((ResponseStream) responseStream).drain();
                // Images left to load.
                if (nImages-- <= 0) {
                    // The canvas progress is updated only after nImages parts have passed: with
                    // nImages 3, the fourth part and every later one trigger it.
                    BrowserCanvas.getInstance().setLoadProgress(false, ((ResponseStream) in).bytesRead);
                }
                // Cleared after each part, so errors outside part delivery go back to the main
                // request.
                currentImage = null;
            }
        }
        return 2005;
    }

    private int parseScale(String imgScale) {
        // Keeps the digits among the first four characters in order; non-digits are skipped but
        // still count. A three-character string is multiplied by 10: 1.25 gives 125, 150 gives
        // 1500, 2.0 gives 200 and 12345 gives 1234.
        int accum = 0;
        int fixed = 0;
        char[] arr = imgScale.toCharArray();
        int i;
        for (i = 0; i < arr.length && i < 4; ++i) {
            char ch;
            if (Character.isDigit(ch = arr[i])) {
                accum = accum * 10 + Character.digit(ch, 10 /* decimal */);
            }
        }
        if (i == 3) {
            accum *= 10;
        }
        return accum;
    }

    /**
     * Reads the answer's metadata from HTTP headers or, for text/velvavio, from the body's header
     * block; updates session, coverage, device id, cookies and pending downloads; and attaches the
     * body stream, gzip-decoded when needed, to the request. The status returned to run is 0 when
     * handled or cancelled, 1 for a malformed mynweb packet, 200, 400, 401, 2001–2004 or 5000.
     */
    private int handleResponseHeaders() throws Throwable {
        if (cancelled) {
            return 0;
        }

        // Per-attempt values are reset so that an answer lacking a header can't inherit one from
        // the previous attempt.
        msisdn = null;
        partyId = null;
        operativeMode = null;
        roamingFlag = null;
        request.maxLength = -1;

        int streamLength = 0;
        boolean velvavio = false;
        mynwebVersion = null;
        mynwebUrl = null;
        settingsVersion = null;
        settingsUrl = null;
        contentType = null;

        ResponseStream in;
        InputStream body;
        try {
            body = ((InputConnection) connection).openInputStream();
        } catch (IOException e) {
            // MicroEmulator's HttpConnection throws on a 4xx answer; a 401 needs only its headers
            if (connection.getResponseCode() != 401) {
                throw e;
            }
            body = new java.io.ByteArrayInputStream(new byte[0]);
        }
        // The stream is published under the lock, so disconnect sees either no stream or this one.
        synchronized (this) {
            in = new ResponseStream(body, request.id);
            responseStream = in;
        }
        if (cancelled) {
            return 0;
        }

        int responseCode = connection.getResponseCode();
        cancelTimers();


        // getLength returns -1 when the length is unknown, and the scroll parameters are set only
        // for a known length.
        streamLength = (int) ((ContentConnection) connection).getLength(); // via content-length
        if (streamLength != -1) {
            BrowserCanvas.getInstance().setScrollParams(false, streamLength, in);
        }

        // X-Velvavio-Content-Type takes priority over Content-Type; the plain Content-Type is kept
        // apart in buried for the payment check.
        String mimeType = connection.getHeaderField("X-Velvavio-Content-Type");
        contentType = mimeType;
        String buried = connection.getHeaderField("Content-Type");
        if (mimeType == null) {
            mimeType = buried;
        }
        String deviceId = connection.getHeaderField("Velvavio-Device-Id");
        String configUpdateId = connection.getHeaderField("Velvavio-Config-Update-ID");
        String url = connection.getHeaderField("Velvavio-URI");
        String referer = connection.getHeaderField("Content-Location");
        String cookie = connection.getHeaderField("Set-Cookie");
        String pageId = connection.getHeaderField("Velvavio-Page-Id");
        String eventType = connection.getHeaderField("Velvavio-Event-Type");
        String cacheControl = connection.getHeaderField("Velvavio-Cache-Control");
        parseDigits(cacheControl);
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        String velvavioContentLength = connection.getHeaderField("Velvavio-Content-Length");

        imageIndex = connection.getHeaderField("Velvavio-Image-Index");
        imageScale = connection.getHeaderField("Velvavio-Image-Scale");

        mynwebVersion = connection.getHeaderField("Velvavio-Mynweb-Version");
        mynwebUrl = connection.getHeaderField("Velvavio-Mynweb-URL");
        settingsVersion = connection.getHeaderField("Velvavio-Settings-Version");
        settingsUrl = connection.getHeaderField("Velvavio-Settings-Url");

        msisdn = connection.getHeaderField("X-H3G-MSISDN");
        partyId = connection.getHeaderField("X-H3G-PARTY-ID");
        operativeMode = connection.getHeaderField("X-SDC-VELVAVIO-OPERATIVE-MODE");
        roamingFlag = connection.getHeaderField("X-SDC-VELVAVIO-ROAMING-FLAG");

        String toAnchor = null;
        int anchorToken = -1;
        // A fragment is split off only when something follows the #: page#top gives URL page and
        // anchor top, while page# keeps its # and sets no anchor. The canvas anchor is overwritten
        // in every case, with null when there is none.
        if (url != null && (anchorToken = url.indexOf('#')) > -1) {
            if (anchorToken < url.length() - 1) {
                toAnchor = url.substring(anchorToken + 1);
                url = url.substring(0, anchorToken);
            }
        }
        BrowserCanvas.getInstance().pendingAnchor = toAnchor;

        if (imageIndex != null) {
            request.errorCode = TextUtil.parseInt(imageIndex, -1);
            imageIndex = null;
        }

        int val;
        if (imageScale != null && (val = parseScale(imageScale)) > 100) {
            request.bufferSize = val;
        }

        // A device id from the server is stored in option 12 and saved at once, so later requests
        // send it back.
        if (deviceId != null) {
            Strings.setOption(12, deviceId);
            Strings.save();
        }

        // text/velvavio answers carry a header block at the start of the body; other answers are
        // marked not cacheable.
        if (mimeType != null && mimeType.trim().startsWith("text/velvavio")) {
            readHeaders(in);
            velvavio = true;
        } else {
            request.cacheable = false;
        }

        // During registration, any identity value missing from the HTTP headers is taken from the
        // velvavio header block, and so is the device id.
        if (registering && velvavio && headers != null) {
            msisdn = msisdn == null ? (String) headers.get("X-H3G-MSISDN") : msisdn;
            partyId = partyId == null ? (String) headers.get("X-H3G-PARTY-ID") : partyId;
            operativeMode = operativeMode == null ? (String) headers.get("X-SDC-VELVAVIO-OPERATIVE-MODE") : operativeMode;
            roamingFlag = roamingFlag == null ? (String) headers.get("X-SDC-VELVAVIO-ROAMING-FLAG") : roamingFlag;

            if (deviceId == null) {
                deviceId = (String) headers.get("Velvavio-Device-Id");
                if (deviceId != null) {
                    Strings.setOption(12, deviceId);
                    Strings.save();
                }
            }
        }

        if (msisdn != null) {
            SessionState.msisdn = msisdn;
        }
        if (partyId != null) {
            SessionState.partyId = partyId;
        }
        // Any operative mode other than "0" turns flat mode on.
        if (operativeMode != null) {
            SessionState.flatMode = true;
            if (operativeMode.toLowerCase().equals("0")) {
                SessionState.flatMode = false;
            }
        }
        // A registration 200 that lacks either identity is treated as 500, which ends as status
        // 400. With both identities, coverage is updated and 200 is returned before any body is
        // attached.
        if (this.registering && responseCode == 200) {
            if (SessionState.msisdn == null || SessionState.partyId == null) {
                responseCode = 500;
            } else {
                if (operativeMode != null) {
                    CoverageMonitor.update(SessionState.flatMode, "1".equals(roamingFlag));
                }
                return 200;
            }
        } else {
            if (operativeMode != null) {
                CoverageMonitor.setOperative(SessionState.flatMode);
            }

            if (roamingFlag != null) {
                CoverageMonitor.setRoaming("1".equals(roamingFlag));
            }

        }


        BrowserCanvas c = BrowserCanvas.getInstance();
        // A changed Mynweb version records the new version and URL on the canvas and resets its
        // tries; hasFallbackUrl stays set until run sees a status 0 answer for that URL.
        if (mynwebVersion != null && mynwebUrl != null) {
            if (!mynwebVersion.equals(c.recordUrl)) {
                c.hasFallbackUrl = true;
                c.recordUrl = mynwebVersion;
                c.fallbackUrl = mynwebUrl;
                c.fallbackTries = 0;
            }
        }

        // Settings are compared with option 70, and a difference stores a pending secondary
        // download that run clears on a status 0 answer for backupUrl.
        if (settingsVersion != null && settingsUrl != null) {
            if (!Strings.getOption(70).equals(settingsVersion)) {
                c.hasSecondaryUrl = true;
                c.secondaryUrl = settingsVersion;
                c.backupUrl = settingsUrl;
                c.backupTries = 0;
            }
        }

        if (responseCode == 200) // ok to proceed
        {
            byte[] b = null;
            if (mimeType != null) {
                // The body starts with two 16-bit values read through ByteUtil.getShort: the first
                // must be 0 and the second must equal option 79, or the answer is dropped with
                // status 0. Only then does verifyMynwebPacket decide, and a true result gives 1.
                if (mimeType.trim().startsWith("text/mynweb")) {
                    b = new byte[2];
                    ByteUtil.readFully(in, b, 0, 2);
                    int packetSize = ByteUtil.getShort(b, 0);
                    if (packetSize != 0) {
                        return 0;
                    }

                    ByteUtil.readFully(in, b, 0, 2);
                    int v = ByteUtil.getShort(b, 0);
                    if (!String.valueOf(v).equals(Strings.getOption(79))) {
                        return 0;
                    }

                    boolean malformed = c.verifyMynwebPacket(in);
                    if (malformed) {
                        return 1;
                    }

                    return 0;
                } else if (mimeType.trim().startsWith("text/nwebsettings")) {
                    b = readBody(in, streamLength);

                    c.onDataReceived(b);

                    return 0;
                }
            }
        }

        // From here on, each value comes from the velvavio header block when there is one, and
        // otherwise from the HTTP header read above.
        configUpdateId = velvavio ? (String) headers.get("Velvavio-Config-Update-ID") : configUpdateId;

        url = velvavio ? (String) headers.get("Velvavio-URI") : url;
        // Without a URI, Content-Location becomes the request URL.
        if (url == null) {
            url = velvavio ? (String) headers.get("Content-Location") : referer;
        }
        request.url = url;

        request.contentType = velvavio ? (String) headers.get("Content-Location") : referer;
        request.referer = velvavio ? (String) headers.get("Content-Location") : referer;

        cookie = velvavio ? (String) headers.get("Set-Cookie") : cookie;

        // Cookies are stored outside registration except for a payment answer (Content-Type
        // application/octet-stream with no X-Velvavio-Content-Type). Set-Cookie is split on
        // commas, each part goes to new Cookie, and the store starts sized for 75% load; any
        // failure is ignored.
        if (!registering && (buried == null || !buried.toLowerCase().equals("application/octet-stream") || contentType != null)) {
            String[] parts = null;

            try {
                if (cookie != null) {
                    parts = TextUtil.split(cookie, ',');

                    Cookie.enabled = true;
                    if (cookies == null) {
                        cookies = new Hashtable(parts.length * 3 / 4 + 1); // 75%
                    }
                    for (int i = 0; i < parts.length; i++) {
                        new Cookie(parts[i]);
                    }
                }
            } catch (Throwable t) {
            }
        }

        // The page id is kept in request.timeout and sent back in Velvavio-Page-Id; a non-numeric
        // value throws, and run treats that as a failed attempt.
        if ((pageId = velvavio ? (String) headers.get("Velvavio-Page-Id") : pageId) != null) {
            request.timeout = Integer.parseInt(pageId);
        }

        String reason;

        // A missing event type counts as load, and the lowercasing lets it match the lowercased
        // action names below.
        if ((reason = velvavio ? (String) headers.get("Velvavio-Event-Type") : eventType) == null) {
            reason = "load";
        }
        reason = reason.toLowerCase();

        String type = velvavio ? (String) headers.get("Content-Type") : mimeType;

        // For velvavio answers, the block's Content-Length replaces the HTTP length and resets the
        // scroll parameters.
        if (velvavio) {
            String sContentLength = (String) headers.get("Content-Length");
            if (sContentLength != null) {
                streamLength = Integer.parseInt(sContentLength);

                BrowserCanvas.getInstance().setScrollParams(true, streamLength, (ResponseStream) responseStream);
            }
        }

        ((ResponseStream) responseStream).remaining = streamLength;

        InputStream stream = in;

        // A gzip body is wrapped in the decoder, and the length the request sees becomes
        // Velvavio-Content-Length, 0 when that doesn't parse, or -1 (unknown) when it is absent.
        if ((contentEncoding = velvavio ? (String) headers.get("Content-Encoding") : contentEncoding) != null) {
            if (contentEncoding.toLowerCase().equals("gzip")) {
                stream = new DecodingInputStream(stream, streamLength);
                if ((velvavioContentLength = velvavio ? (String) headers.get("Velvavio-Content-Length") : velvavioContentLength) != null) {
                    streamLength = parseLength(velvavioContentLength);
                } else {
                    streamLength = -1;
                }
            }
        }

        synchronized (this) {
            request.setStream(stream, streamLength);
        }
        request.setMimeType(type);

        // We're done here
        headersReceived = true;

        // Obtained from buried header
        if (buried != null && buried.toLowerCase().equals("application/octet-stream") && contentType == null) {
            // A payment answer returns before the status is set, so run reads the body from the
            // request's stream.
            request.setMimeType(buried);
            return 5000;
        }

        request.status = responseCode;

        if (responseCode == 200) {
            // fromCache takes useHttps, and run reads it to decide whether a later pass on this
            // request counts as secure.
            request.fromCache = useHttps;

            if (type != null) {
                // XML and velvavio pages whose event matches action 6, 7 or 8, or
                // secureclientconnection, return 2001–2004 undelivered, so run delivers them.
                boolean isHtml = type.startsWith("text/xml") || type.trim().startsWith("text/velvavio");
                if (isHtml && !cancelled) {
                    if (reason.compareTo(SessionState.getActionName(6).toLowerCase()) == 0) {
                        return 2001;
                    } else if (reason.compareTo(SessionState.getActionName(7).toLowerCase()) == 0) {
                        return 2002;
                    } else if (reason.compareTo(SessionState.getActionName(8).toLowerCase()) == 0) {
                        return 2003;
                    } else if (reason.compareTo("secureclientconnection") == 0) {
                        return 2004;
                    }
                    if (cancelled) {
                        return 200;
                    }

                    // Other pages go straight to the canvas; after the body is drained, server
                    // configuration is applied from Velvavio-Config-Update-ID.
                    BrowserCanvas.getInstance().onResponse(request);
                    ((ResponseStream) responseStream).drain();
                    if (cancelled) {
                        return 200;
                    }
                    prefs.applyServerConfig(configUpdateId);

                    // When option 25 is "2", velvavio answers go on to read their further parts,
                    // and 0 is returned so that run only raises the load event.
                    if ("2".equals(Strings.getOption(25))) {
                        if (velvavio) {
                            int evt = readResponse(in);
                            if (evt == 1000) {
                                return 1000;
                            }
                        }
                        return 0;
                    }
                    return 200;
                }
            }

            // Non-page content is delivered through the session and drained here, which is why run
            // skips delivery for this 200.
            prefs.deliverPage(request);
            ((ResponseStream) responseStream).drain();
            return 200;
        } else if (responseCode == 401) {
            // 401 stays separate, every other code of 400 or more becomes 400, and the remaining
            // codes give 0.
            return 401;
        } else if (responseCode >= 400) {
            return 400;
        }

        return 0;
    }

    /**
     * Reads the given number of bytes, or up to the end of the stream if the length is unknown.
     */
    static byte[] readBody(InputStream in, int length) throws IOException {
        // A positive length reads exactly that many bytes and throws if the stream ends early; a
        // negative length reads to the end; 0 returns an empty array. Length 2500 reads 1024,
        // 1024, then 452, with the buffer starting at 2500.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < 4096 ? length : 4096);
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (length < 0 || remaining > 0) {
            int n = in.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, remaining));
            if (n == -1) {
                if (length < 0) {
                    break;
                }
                throw new IOException("unexpected end of stream");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * parseLength
     */
    private int parseLength(String lengthString) {
        // A null or unparsable value gives 0, so a part with a missing length counts as empty.
        int length = 0;
        if (lengthString == null) {
            return 0;
        }

        try {
            length = Integer.parseInt(lengthString);
        } catch (Exception e) {
        }
        return length;
    }

    private int parseDigits(String s) {
        // Joins every decimal digit in order and skips other characters: max-age=60 gives 60, 1a2
        // gives 12, and null gives 0.
        int result = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    result = result * 10 + (c - '0');
                }
            }
        }
        return result;
    }

    /**
     * Parse headers
     */
    private void readHeaders(InputStream in) throws IOException {
        // Parses CR LF terminated Name: Value lines into headers until an empty line, replacing
        // earlier contents; a stream already at its end leaves headers empty. Lines without a
        // colon are ignored, and one space after the colon is dropped, so Content-Length: 12
        // stores 12 under Content-Length.
        headers.clear();
        StringBuffer header = new StringBuffer();
        byte c = (byte) in.read();
        if (c == -1) {
            return;
        }
        for (; c < 65 && c > 90 && c < 97 && c > 122; c = (byte) in.read()) {
        }
        int charCount = 0;
        int i;
        for (; ; ) {
            if (cancelled) {
                return;
            }
            header.setLength(0);
            i = 0;
            int letterIndex = 0;
            boolean header2 = false;
            // The line ends at CR (13); a stream that ends inside a line throws instead of
            // returning a partial block.
            while (c != 13) {
                if (c == -1) {
                    throw new IOException("unexpected end of stream");
                }
                header.append((char) c);
                c = (byte) in.read();
                ++i;
                // The first colon (58) is recorded at its index within the line, so a colon inside
                // the value stays part of the value.
                if (!header2 && c == 58) {
                    header2 = true;
                    letterIndex = i;
                }
            }

            // The byte after CR is consumed without being checked, on the expectation that it is
            // LF.
            in.read();
            if (header.length() == 0) {
                break;
            }
            if (header2) {
                String h2 = header.toString();
                String headerKey = h2.substring(0, letterIndex++);
                if (h2.charAt(letterIndex) == ' ') {
                    ++letterIndex;
                }
                String headerValue = h2.substring(letterIndex, header.length());
                headers.put(headerKey, headerValue);

            }
            // Reads the first byte of the next line; an empty line then ends the block at the
            // check above.
            c = (byte) in.read();
        }
    }

    /**
     * Static access for the watchdog task; returns the value it stored.
     */
    public static final boolean setRetry(PageLoader pageLoader, boolean retry) {
        pageLoader.retry = retry;
        return retry;
    }

    /**
     * Returns the loader's current request, which run may have replaced with the registration or
     * payment request.
     */
    public static final FetchRequest getRequest(PageLoader pageLoader) {
        return pageLoader.request;
    }
}
