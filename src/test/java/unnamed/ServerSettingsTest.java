package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.ProxyStandIn;

/**
 * Job: the stand-in announces a settings file and a start-page file; after the next page the
 * browser fetches both, once: the options are set (a "noforce" one the user changed is kept, the notice is shown and
 * closes with Back) and the new start page is saved in the MyNweb store and shown by key 1; the next page load fetches
 * neither again. The page answer's configuration list adds a bookmark.
 */
public class ServerSettingsTest {

    @Test
    public void announcedSettingsAndStartPageAreApplied() throws Exception {
        String settingsText = "72\r\n9\r\n\r\nSlides every 9 seconds\r\n52\r\nserver.example\r\nnoforce\r\n\r\n";
        File settings = File.createTempFile("settings", ".txt");
        write(settings, settingsText.getBytes("UTF-8"));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        byte[] page = "<html><head><title>Fresh start</title></head><body><a href=\"http://127.0.0.1:8000/\">Home</a></body></html>"
                .getBytes("UTF-8");
        out.writeShort(1);
        out.writeBytes("2");
        out.writeShort(page.length);
        out.write(page);
        File mynweb = File.createTempFile("mynweb", ".rec");
        write(mynweb, record.toByteArray());
        File config = File.createTempFile("config", ".txt");
        write(config, "Add-Bookmark=Server pick(http://127.0.0.1:8000/pick.html),Velvavio-Config-Update-ID=7".getBytes("UTF-8"));
        Emulator.proxy = ProxyStandIn.start("--settings", settings.getPath(), "--mynweb", mynweb.getPath(), "--config",
                config.getPath());
        Emulator.pages.put("/plain.html", "<html><head><title>Plain</title></head><body>plain</body></html>");

        // the stand-in logs each request on System.out: kept here to count the fetches
        final PrintStream console = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        FormSupport.open("/plain.html", "Plain");
        Strings.setOption(52, "mine");
        Emulator.waitFor("the forced option", new Emulator.Condition() {
            public boolean holds() {
                return "9".equals(Strings.getOption(72));
            }
        });
        assertEquals("the user's noforce option stays", "mine", Strings.getOption(52));
        Emulator.waitFor("the settings notice", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.canvas.isOverlayShown((Form2) FormSupport.read(Emulator.canvas, "activeDialog"));
                } catch (Exception e) {
                    return false;
                }
            }
        });
        CRC32 crc = new CRC32();
        crc.update(settingsText.getBytes("UTF-8"));
        assertEquals("the settings version", Long.toString(crc.getValue()), Strings.getOption(70));
        assertEquals("the configuration id", "7", Strings.getOption(13));
        assertTrue("the server's bookmark", Arrays.asList(Emulator.canvas.getBookmarksStore().getNames()).contains("Server pick"));
        final byte[] expected = record.toByteArray();
        Emulator.waitFor("the new start page in MyNweb", new Emulator.Condition() {
            public boolean holds() {
                try {
                    RecordStore store = RecordStore.openRecordStore("MyNweb", false);
                    byte[] stored = store.enumerateRecords(null, null, false).nextRecord();
                    store.closeRecordStore();
                    return Arrays.equals(expected, stored);
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // each file is fetched once; the notice closes with Back; key 1 shows the new start page
        Thread.sleep(1000);
        assertEquals(1, fetches(log, "/settings"));
        assertEquals(1, fetches(log, "/mynweb"));
        Form2 notice = (Form2) FormSupport.read(Emulator.canvas, "activeDialog");
        Emulator.key(Emulator.RIGHT_SOFT);
        assertFalse("the notice is closed", Emulator.canvas.isOverlayShown(notice));
        Emulator.key('1');
        Emulator.waitForTitle("Fresh start");
        // the next page load announces the same versions: nothing is fetched again
        Emulator.canvas.loadUrl("http://127.0.0.1:8000/plain.html", 0);
        Emulator.waitForTitle("Plain");
        Thread.sleep(1000);
        assertEquals(1, fetches(log, "/settings"));
        assertEquals(1, fetches(log, "/mynweb"));
    }

    /** How often the stand-in logged a fetch of one of its own files. */
    private static int fetches(ByteArrayOutputStream log, String file) {
        String text;
        synchronized (log) {
            text = log.toString();
        }
        return text.split(file + " host=htdocs", -1).length - 1;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        file.deleteOnExit();
    }
}
