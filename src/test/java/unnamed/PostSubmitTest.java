package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Job: a POST form goes to the stand-in as the Submit event with the url-encoded body, the origin
 * gets the fields, and its answer page is shown.
 */
public class PostSubmitTest {

    @Test
    public void postFormReachesTheOriginAndItsAnswerShows() throws Exception {
        Emulator.pages.put("/post.html", "<html><head><title>Post</title></head><body><form action=\"/save\" method=\"post\">"
                + "<input type=\"text\" name=\"who\"><input type=\"hidden\" name=\"h\" value=\"1\">"
                + "<input type=\"submit\" value=\"Save\"></form></body></html>");
        Emulator.pages.put("/save", "<html><head><title>Saved</title></head><body>thanks</body></html>");
        Emulator.start();
        final String[] body = new String[1];
        Emulator.origin.createContext("/save", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                body[0] = new String(readAll(exchange.getRequestBody()), "UTF-8");
                Emulator.originRequests.addElement(exchange.getRequestMethod() + " /save");
                byte[] page = ((String) Emulator.pages.get("/save")).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        FormSupport.open("/post.html", "Post");
        Emulator.waitFor("the field", new Emulator.Condition() {
            public boolean holds() {
                return FormSupport.find(CheckItem.class).size() == 1;
            }
        });
        FormSupport.focus((Item2) FormSupport.find(TextField2.class).elementAt(0));
        Emulator.key(Emulator.FIRE);
        TextBox editor = (TextBox) FormSupport.waitForScreen(TextBox.class);
        editor.setString("Ann Lee");
        Emulator.display().commandAction(MenuCommands.homeCommand, editor);
        FormSupport.waitForScreen(BrowserCanvas.class);

        FormSupport.focus((Item2) FormSupport.find(CheckItem.class).elementAt(0));
        Emulator.key(Emulator.FIRE);
        assertEquals("POST /save", FormSupport.waitForOrigin("POST /save"));
        Emulator.waitForTitle("Saved");
        assertEquals("who=Ann+Lee&h=1", body[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
