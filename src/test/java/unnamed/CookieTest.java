package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Job: a cookie the origin sets goes back to it on the next request, an expired one is dropped,
 * and a lasting one is saved in option 51 on exit and sent again after the next start.
 */
public class CookieTest {

    @Test
    public void cookiesGoBackExpireAndOutliveARestart() throws Exception {
        Emulator.start();
        OriginRoute first = OriginRoute.serve("/c1", "C1");
        first.setCookie = "k=v1; Max-Age=600";
        OriginRoute second = OriginRoute.serve("/c2", "C2");
        second.setCookie = "t=short; Max-Age=1";
        OriginRoute third = OriginRoute.serve("/c3", "C3");
        OriginRoute fourth = OriginRoute.serve("/c4", "C4");

        FormSupport.open("/c1", "C1");
        load("/c2", "C2");
        assertEquals("the cookie goes back", "Cookie=k=v1 Authorization=null body=", second.seen.elementAt(0));
        Thread.sleep(2500);
        load("/c3", "C3");
        assertEquals("the expired cookie is dropped", "Cookie=k=v1 Authorization=null body=", third.seen.elementAt(0));

        // what exit does, then what the next start does with option 51
        nWeb.getInstance().saveAll();
        assertTrue("saved in option 51: " + Strings.getOption(51), Strings.getOption(51).indexOf("v1\u001ek") >= 0);
        PageLoader.cookies = null;
        Method load = SessionState.class.getDeclaredMethod("loadSessions", String.class);
        load.setAccessible(true);
        load.invoke(SessionState.getInstance(), Strings.getOption(51));
        load("/c4", "C4");
        assertEquals("sent after the restart", "Cookie=k=v1 Authorization=null body=", fourth.seen.elementAt(0));
    }

    private static void load(String path, String title) throws InterruptedException {
        Emulator.canvas.loadUrl("http://127.0.0.1:8000" + path, 0);
        Emulator.waitForTitle(title);
    }
}
