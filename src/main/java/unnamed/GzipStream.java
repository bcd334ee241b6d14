/*
 * Exposes a gzip-compressed InputStream as decompressed bytes. readInto drains the RingBuffer
 * shared with the GzipInflater and, whenever it runs empty, has the decoder read the header (first
 * time only) and inflate up to 32768 more bytes; -1 is returned only once the buffer is empty and
 * the decoder is finished.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GzipStream extends InputStream {
    public RingBuffer state;
    public GzipInflater decoder;

    public byte[] singleByte = new byte[1];

    public GzipStream(InputStream stream, int maximumSize) {
        this.state = new RingBuffer();
        this.decoder = new GzipInflater(stream, this.state, maximumSize);
    }

    public final int read(byte buf[], int off, int len) throws IOException {
        int bytesRead = readInto(buf, off, len);
        return bytesRead;
    }

    public final int available() throws IOException {
        return 32768;
    }

    private int readInto(byte buf[], int off, int len) throws IOException {
        int bytesDecoded = 0;

        // Example: read(buf, 0, 100) on a fresh stream reads the header, inflates with outputLimit
        // 100, then copies out on the next pass until 100 bytes arrive or the data ends.
        while (len > 0) {
            int nextBlock = Math.min(len, 32768);

            if(state.readOffset != state.writeOffset) {
                int bytesRead = state.read(buf, off, len);
                if (bytesRead > 0) {
                    off += bytesRead;
                    len = len - bytesRead;
                    bytesDecoded = bytesDecoded + bytesRead;
                } else if (bytesRead < 0) {
                    if (bytesDecoded == 0) {
                        bytesDecoded = -1;
                    }
                    break;
                }
            } else if (!decoder.finished) {
                if (!decoder.ready) {
                    decoder.readHeader();
                }

                decoder.outputLimit = nextBlock;
                decoder.inflate();
            } else {
                if (bytesDecoded == 0) {
                    bytesDecoded = -1;
                }
                break;
            }
        }
        return bytesDecoded;
    }

    public final int read() throws IOException {
        singleByte[0] = 0;

        int bytesRead = 0;
        bytesRead = readInto(singleByte, 0, 1);

        // Masking keeps a 0xFF byte as 255 so it is not mistaken for -1.
        return bytesRead == -1 ? -1 : singleByte[0] & 0xFF;
    }
}
