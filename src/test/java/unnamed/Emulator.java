package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.ProxyStandIn;

/**
 * Test harness for the job tests: the MIDlet in MicroEmulator's Headless mode (one per JVM), the
 * proxy stand-in from stubs/, and a small origin web server on 127.0.0.1:8000 (the JAD's Home).
 */
public final class Emulator {

    /** Key codes the emulator hands to the canvas. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            CLEAR = -8, STAR = '*', POUND = '#';

    public static BrowserCanvas canvas;
    public static ProxyStandIn proxy;
    public static HttpServer origin;
    /** Origin pages by path: String (served as text/html) or byte[] (served as image/png). */
    public static final Hashtable pages = new Hashtable();
    /** Each origin request as "METHOD path?query", in order. */
    public static final Vector originRequests = new Vector();

    private Emulator() {
    }

    /** Starts the origin, the stand-in and the MIDlet (once per JVM) and waits for the start page. */
    public static BrowserCanvas start() throws Exception {
        if (origin == null) {
            origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            origin.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    String query = exchange.getRequestURI().getRawQuery();
                    originRequests.addElement(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
                    Object page = pages.get(path);
                    if (page == null) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    byte[] body = page instanceof byte[] ? (byte[]) page : ((String) page).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", page instanceof byte[] ? "image/png" : "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            origin.start();
        }
        if (proxy == null) {
            proxy = ProxyStandIn.start();
        }
        return startMidlet();
    }

    /**
     * Starts the MIDlet as a new start after an earlier run: its ChangedOptions store is on file
     * (--rms file under a fresh user.home) and holds the given options (id, value, id, value, ...)
     * in the record layout Strings.save writes. Waits for a page as start() does.
     */
    public static BrowserCanvas restart(String[] options) throws Exception {
        File home = new File("target/restart-home").getAbsoluteFile();
        File suite = new File(home, ".microemulator/suite-null");
        suite.mkdirs();
        new File(suite, "ChangedOptions.rs").delete();
        System.setProperty("user.home", home.getPath());
        RecordStoreImpl store = new RecordStoreImpl(new MemoryRecordStoreManager(), "ChangedOptions");
        store.setOpen(true);
        for (int i = 0; i < options.length; i += 2) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(record);
            out.writeInt(Integer.parseInt(options[i]));
            out.writeInt(options[i + 1].length());
            out.writeBytes(options[i + 1]);
            store.addRecord(record.toByteArray(), 0, record.size());
        }
        DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(suite, "ChangedOptions.rs")));
        store.write(file);
        file.close();
        rmsOnFile = true;
        return start();
    }

    private static boolean rmsOnFile;

    /** Starts the MIDlet (once per JVM) and waits for its canvas to show the start page. */
    public static BrowserCanvas startMidlet() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", rmsOnFile ? "file" : "memory",
                    "--propertiesjad", "target/nWeb.jad", "com.velvavio.j2me.browser.nWeb"});
        }
        for (int i = 0; i < 300 && canvas == null; i++) {
            Displayable current = display().getCurrent();
            if (current instanceof BrowserCanvas) {
                canvas = (BrowserCanvas) current;
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue("the browser canvas is shown", canvas != null);
        waitFor("the start page", new Condition() {
            public boolean holds() {
                return !pageAtStart || canvas.screenState == 199 && canvas.currentPage != null && canvas.currentPage.title != null;
            }
        });
        return canvas;
    }

    /** False for a start that shows no page (a start-up action with nothing to load). */
    public static boolean pageAtStart = true;

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, then lets the canvas handle it. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Opens an address as a user does: main menu, key 1 (item 106), the address box, its OK command. */
    public static void openAddress(String address) throws InterruptedException {
        key(LEFT_SOFT);
        key('1');
        waitFor("the address box", new Condition() {
            public boolean holds() {
                return display().getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display().getCurrent();
        box.setString(address);
        display().commandAction(MenuCommands.homeCommand, box);
    }

    /** Something a test waits for. */
    public interface Condition {
        boolean holds();
    }

    /** Polls the condition for up to 15 s and fails the test when it never holds. */
    public static void waitFor(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("waited for " + what, condition.holds());
    }

    /** Waits until the shown page has the given title. */
    public static void waitForTitle(final String title) throws InterruptedException {
        waitFor("the page titled " + title, new Condition() {
            public boolean holds() {
                return canvas.currentPage != null && title.equals(canvas.currentPage.title);
            }
        });
        // The title comes at the start of the parse: wait until the page's items stop growing.
        int last = -1;
        for (int stable = 0, i = 0; stable < 4 && i < 100; i++) {
            int count = countItems(canvas.currentPage.view);
            stable = count == last ? stable + 1 : 0;
            last = count;
            Thread.sleep(100);
        }
    }

    private static int countItems(Item2 item) {
        int count = 1;
        if (item instanceof Container && ((Container) item).children != null) {
            for (int i = 0; i < ((Container) item).getChildCount(); i++) {
                count += countItems(((Container) item).getChild(i));
            }
        }
        return count;
    }

    /** The emulator's display image as ARGB pixels. */
    public static int[] screenPixels() {
        MutableImage screen = ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .getDisplayImage();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }
}
