/*
 * Passes every read through to a wrapped stream while counting bytes and reporting progress to the
 * browser canvas. Each time the bytes added since the last report reach chunkSize, the running
 * total goes to setStatusInfo with false. At end of stream, the remaining whole chunks are
 * reported and then a final call with true is made. When counting is off, end of stream reports
 * false with a total of 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream {
	private InputStream source;
	public int bytesRead = 0;
	private int pending = 0;
	public boolean counting = true;
	public int chunkSize = 768;

	public ProgressInputStream(InputStream source, int requestId) {
		this.source = source;
	}

	public final int read() throws IOException {
		int read;
		if ((read = source.read()) == -1) {
			finish();
		} else {
			bytesRead++;
			track(1);
		}
		return read;
	}

	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int read;
		if ((read = source.read(buffer, offset, length)) == -1) {
			finish();
		} else {
			bytesRead += read;
			track(read);
		}
		return read;
	}

	public final void close() throws IOException {
		source.close();
	}

	// Reports progress once per full chunk; -1 marks the end of the stream.
	private void track(int delta) {
		if (!counting) {
			return;
		}
		if (delta > 0) {
			pending += delta;
			while (pending / chunkSize > 0) {
				pending -= chunkSize;
				BrowserCanvas.getInstance().setStatusInfo(false, bytesRead);
			}
			return;
		}
		if (delta == -1) {
			while (pending / chunkSize > 0) {
				pending -= chunkSize;
				BrowserCanvas.getInstance().setStatusInfo(false, bytesRead);
			}
			BrowserCanvas.getInstance().setStatusInfo(true, bytesRead);
			return;
		}
	}

	private void finish() {
		if (counting) {
			track(-1);
		} else {
			BrowserCanvas.getInstance().setStatusInfo(false, 0);
		}
	}

	public final int available() throws IOException {
		return source.available();
	}

	public final void mark(int readLimit) {
		source.mark(readLimit);
	}

	/**
	 * Only the source is rewound; bytesRead keeps counting from its current value.
	 */
	public final void reset() throws IOException {
		source.reset();
	}

	public final boolean markSupported() {
		return source.markSupported();
	}
}
