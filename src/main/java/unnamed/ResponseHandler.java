/*
 * Receives the result of a fetch for a Group callback: an error becomes a dialog, and a successful
 * body is passed to the callback, which then lays itself out. The callback is handed to the
 * container's onPageAdded as soon as the handler is built.
 */
package unnamed;

import java.io.IOException;

public final class ResponseHandler extends ComponentFactory {

    public Group callback;

    public ResponseHandler(BrowserCanvas canvas, Group callback) {
        super(canvas, 115);
        this.callback = callback;
        this.container.onPageAdded((Item2) this.callback);
    }

    public final void handleResponse(FetchRequest req) throws IOException {
        if (req.error != null) {
            String msg;
            // Without a message of its own, the text is picked by error type (I/O, out-of-memory
            // or anything else), with a fixed code appended in parentheses.
            if ((msg = req.message) == null) {
                Throwable throwable = req.error;
                if (throwable instanceof IOException) {
                    msg = Strings2.get(29);
                } else {
                    if (throwable instanceof OutOfMemoryError) {
                        msg = Strings2.get(93);
                    } else {
                        msg = Strings2.get(74);
                    }
                }
                msg = msg + " (" + "004" + ")";
            }
            super.display.showDialog(350, 49, msg);
        } else {
            this.callback.setZoom(req.bufferSize);
            // For mime flags 4112 the callback reads the stream itself; other types are first read
            // fully into memory.
            if (req.mimeFlags == 4112) {
                this.callback.loadImages(req.stream, req.streamLength,
                        req.mimeFlags);
            } else {
                int len = req.streamLength;
                if (len < 0) {
                    throw new IOException();
                }
                // The buffer starts at up to 4096 bytes and doubles, capped at the length,
                // whenever it is full, so 10000 bytes grow through 4096, 8192 and 10000. A zero
                // length reads nothing, and a negative one throws.
                byte[] content = new byte[Math.min(len, 4096)];
                int read = 0;
                while (read < len) {
                    if (read == content.length) {
                        byte[] grown = new byte[read + Math.min(read, len - read)];
                        System.arraycopy(content, 0, grown, 0, read);
                        content = grown;
                    }
                    int count = content.length - read;
                    ByteUtil.readFully(req.stream, content, read, count);
                    read += count;
                }
                this.callback.setImageData(content, len, req.mimeFlags);
            }
            this.callback.layoutChildren(super.display.getContentWidth(),
                    super.display.bottomY);
        }
    }
}
