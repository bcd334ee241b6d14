package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * Job: "#12456" typed on a page opens the hidden connection screen, which shows the proxy host and
 * ports and the other endpoints from the options; an edited port, saved with the left soft key, is
 * where the next request goes. An emptied chunk size does not stop the save, and a download path
 * edited alone is asked about on Back.
 */
public class ConnectionSettingsTest {

    @Test
    public void hiddenScreenShowsEndpointsAndSavedPortTakesTheNextRequest() throws Exception {
        Emulator.pages.put("/", "<html><head><title>Home</title></head><body><p>Home page</p></body></html>");
        final BrowserCanvas canvas = Emulator.start();
        Emulator.key('3'); // home page: registers and loads through the stand-in
        Emulator.waitForTitle("Home");

        // a second endpoint that only records what reaches it
        final Vector seen = new Vector();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 8829), 0);
        recorder.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                seen.addElement(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        recorder.start();

        ConfigSettings screen = open(canvas);
        assertEquals("proxy host", Strings.getOption(1), screen.primarySetting.getText());
        assertEquals("proxy port", Strings.getOption(2), screen.secondarySetting.getText());
        assertEquals("proxy secure port", Strings.getOption(3), screen.tertiarySetting.getText());
        assertEquals("sdf host", Strings.getOption(58), screen.sdfHost.getText());
        assertEquals("sdc auth port", "8827", screen.sdcAuthPort.getText());
        assertEquals("sdc no auth path", Strings.getOption(68), screen.sdcNoAuthPath.getText());
        assertEquals("download path", Strings.getOption(81), screen.accDownloadFullPath.getText());
        Vector sections = FormSupport.find(Section.class);
        String texts = "";
        for (int i = 0; i < sections.size(); i++) {
            texts += new String(((Section) sections.elementAt(i)).text).trim() + "|";
        }
        assertTrue("labels and session facts in " + texts, texts.indexOf("|Proxy port|") >= 0
                && texts.indexOf("|Mode : flat|") >= 0);

        // the stand-in answers in flat mode, where pages go to the AcnSdcAuth endpoint: edit its port;
        // an emptied chunk size saves as the automatic size and the fields after it are saved too
        edit(canvas, screen.chunkSize, "");
        edit(canvas, screen.sdcAuthPort, "8829");
        Emulator.key(Emulator.LEFT_SOFT);
        waitForPage(canvas);
        assertEquals("saved port", "8829", Strings.getOption(62));
        assertTrue("automatic chunk size", nWeb.instance.chunkLimit > 0);

        // a download path alone is an edit: Back asks to save, and Yes saves it
        screen = open(canvas);
        edit(canvas, screen.accDownloadFullPath, "/dl/full");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the save question", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return FormSupport.read(canvas, "activeDialog") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Emulator.key(Emulator.LEFT_SOFT);
        waitForPage(canvas);
        assertEquals("saved download path", "/dl/full", Strings.getOption(81));

        Emulator.key('7'); // reload: the next request
        Emulator.waitFor("a request at the new port", new Emulator.Condition() {
            public boolean holds() {
                return seen.size() > 0;
            }
        });
        assertEquals("/accesscontrol/client2/", seen.elementAt(0));
        recorder.stop(0);
    }

    private static ConfigSettings open(final BrowserCanvas canvas) throws Exception {
        int[] code = {Emulator.POUND, '1', '2', '4', '5', '6'};
        for (int i = 0; i < code.length; i++) {
            Emulator.key(code[i]);
        }
        Emulator.waitFor("the hidden connection screen", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 121;
            }
        });
        return (ConfigSettings) FormSupport.read(canvas, "helpScreen");
    }

    private static void edit(final BrowserCanvas canvas, TextField2 field, String text) throws Exception {
        FormSupport.focus(field);
        Emulator.key(Emulator.FIRE);
        TextBox box = (TextBox) FormSupport.waitForScreen(TextBox.class);
        box.setString(text);
        Emulator.display().commandAction(MenuCommands.homeCommand, box);
        Emulator.waitFor("the edited field", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == canvas;
            }
        });
    }

    private static void waitForPage(final BrowserCanvas canvas) throws InterruptedException {
        Emulator.waitFor("the page again", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 199;
            }
        });
    }
}
