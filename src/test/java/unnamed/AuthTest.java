package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job: a page the origin protects asks for user and password; a wrong password asks again, the
 * right one brings the page.
 */
public class AuthTest {

    @Test
    public void protectedPageAsksUntilTheRightPassword() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        OriginRoute secret = OriginRoute.serve("/secret", "Secret");
        secret.credentials = "ann:pw1";
        Thread.sleep(2000);
        canvas.loadUrl("http://127.0.0.1:8000/secret", 0);

        Form ask = answer("ann", "wrong", null);
        answer("ann", "pw1", ask);
        Emulator.waitForTitle("Secret");
        assertEquals("Authorization=Basic " + java.util.Base64.getEncoder().encodeToString("ann:pw1".getBytes()),
                ((String) secret.seen.lastElement()).split(" body")[0].split(" ", 2)[1]);
    }

    /** Waits for the user/password dialog (a new one, not previous), fills it in and confirms. */
    private static Form answer(String user, String password, final Form previous) throws Exception {
        Emulator.waitFor("the user and password dialog", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() instanceof Form && Emulator.display().getCurrent() != previous;
            }
        });
        Form dialog = (Form) Emulator.display().getCurrent();
        ((TextField) dialog.get(1)).setString(user);
        ((TextField) dialog.get(2)).setString(password);
        Emulator.display().commandAction(MenuCommands.homeCommand, dialog);
        return dialog;
    }
}
