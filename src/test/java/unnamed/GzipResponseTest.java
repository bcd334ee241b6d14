/*
 * Compresses bytes with the JDK's `GZIPOutputStream` and reads them back through
 * `DecodingInputStream` in 700-byte reads. Two inputs are checked for exact equality: about 60000
 * characters of repetitive markup at the default level, and 30000 random bytes at level 0, which
 * deflate writes as stored blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Job: a gzip-compressed response body is read through the inflater stream that PageLoader uses. */
public class GzipResponseTest {

    /**
     * `GZIPOutputStream` has no constructor that takes a level, so an anonymous subclass sets the
     * inherited protected `Deflater` `def` in its instance initializer.
     */
    private static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out) {
            {
                def.setLevel(level);
            }
        };
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] encoded) throws IOException {
        InputStream in = new DecodingInputStream(new ByteArrayInputStream(encoded), encoded.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void compressedTextAndStoredBlocksComeBackWhole() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; text.length() < 60000; i++) {
            text.append("<p>Line ").append(i).append(" of a page, ").append(i * 7919 % 1000).append("</p>\n");
        }
        byte[] plain = text.toString().getBytes("UTF-8");
        assertArrayEquals(plain, inflate(gzip(plain, Deflater.DEFAULT_COMPRESSION)));

        byte[] noise = new byte[30000];
        // The fixed seed makes the random bytes the same on every run.
        new java.util.Random(5).nextBytes(noise);
        assertArrayEquals(noise, inflate(gzip(noise, Deflater.NO_COMPRESSION)));
    }
}
