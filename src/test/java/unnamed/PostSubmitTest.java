/*
 * Serves a page with two forms through the emulator, fills in a field of the second form, submits
 * it with that form's own button and checks the body the origin receives. A context on
 * Emulator.origin for /save captures the request body, logs the method in Emulator.originRequests
 * and answers with the /save page text. The test then waits in turn for both submit buttons, the
 * text editor screen, the canvas again, the origin log and the answer's title, each marking one
 * step finished.
 */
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
 * Job: a POST form below a GET form goes to the stand-in as the Submit event with the url-encoded
 * body, the origin gets that form's fields only (a checked checkbox and the chosen option as their
 * values, an unchecked checkbox left out), and its answer page is shown.
 */
public class PostSubmitTest {

    @Test
    public void postFormReachesTheOriginAndItsAnswerShows() throws Exception {
        // The GET form holds text, password, checkbox, radio and submit inputs; the POST form
        // holds a text field, a hidden field, two checkboxes, a select and its own submit.
        Emulator.pages.put("/post.html", "<html><head><title>Post</title></head><body><form action=\"/find\" method=\"get\">"
                + "<input type=\"text\" name=\"q\"><input type=\"password\" name=\"pw\"><input type=\"checkbox\" name=\"all\">"
                + "<input type=\"radio\" name=\"size\" value=\"s\"><input type=\"radio\" name=\"size\" value=\"l\" checked>"
                + "<input type=\"submit\" value=\"Find\"></form><form action=\"/save\" method=\"post\">"
                + "<input type=\"text\" name=\"who\"><input type=\"hidden\" name=\"h\" value=\"1\">"
                + "<input type=\"checkbox\" name=\"news\" value=\"yes\" checked><input type=\"checkbox\" name=\"ads\" value=\"yes\">"
                + "<select name=\"colour\"><option>red</option><option selected>green</option></select>"
                + "<input type=\"submit\" value=\"Save\"></form></body></html>");
        Emulator.pages.put("/save", "<html><head><title>Saved</title></head><body>thanks</body></html>");
        Emulator.start();
        // A one-element array lets the anonymous handler, which runs on the server's thread, hand
        // the body back to the test; it is read only after the answer's title shows.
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
                // Two submit buttons mean both forms have been built.
                return FormSupport.find(CheckItem.class).size() == 2;
            }
        });
        // Index 2 among the text fields is taken as the POST form's who field, after q and pw of
        // the first form.
        FormSupport.focus((Item2) FormSupport.find(TextField2.class).elementAt(2));
        Emulator.key(Emulator.FIRE);
        TextBox editor = (TextBox) FormSupport.waitForScreen(TextBox.class);
        editor.setString("Ann Lee");
        Emulator.display().commandAction(MenuCommands.homeCommand, editor);
        FormSupport.waitForScreen(BrowserCanvas.class);

        // Button 1 is the second form's Save, so only that form is sent.
        FormSupport.focus((Item2) FormSupport.find(CheckItem.class).elementAt(1));
        Emulator.key(Emulator.FIRE);
        assertEquals("POST /save", FormSupport.waitForOrigin("POST /save"));
        Emulator.waitForTitle("Saved");
        // Fields appear in form order: the space becomes +, the unchecked ads box is absent, news
        // sends its value and the select sends the chosen option's text, as its options have no
        // value attribute.
        assertEquals("who=Ann+Lee&h=1&news=yes&colour=green", body[0]);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns zero or -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
