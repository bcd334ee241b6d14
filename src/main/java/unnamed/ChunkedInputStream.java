/*
 * Presents the bytes an StreamBuffer has gathered as one stream, tracking the absolute position in
 * base and the offset within the current chunk separately. Whenever too few bytes are buffered,
 * each read method calls source.fill and wraps anything thrown in an IOException. read2 decodes
 * one-, two- and three-byte UTF-8 sequences and passes each code point through normalizeChar. End
 * of stream is -1 once base reaches source.length and source.eof is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves bytes and UTF-8-decoded chars from the chunk list of an StreamBuffer, asking the source to
 * fill() more when the buffered bytes run out.
 */
public final class ChunkedInputStream extends InputStream implements CharReader,
		Theme {
	/**
	 * Bytes consumed across all chunks; source.length - base is how many remain buffered.
	 */
	private int base;

	private byte[] chunk;

	/**
	 * Starts at -1, with chunkLength -1, so the first read sees chunkPos >= chunkLength and loads
	 * chunk 0.
	 */
	private int chunkIndex;
	
	private int chunkPos;
	
	private int chunkLength;

	private StreamBuffer source;

	public ChunkedInputStream(StreamBuffer stream, boolean wasUsingSubstitutions) {
		this.chunkIndex = -1;
		this.chunkPos = 0;
		this.chunkLength = -1;
		this.source = stream;
		this.base = 0;
	}

	/**
	 * Asks fill for one byte only when none remain; still none afterwards means -1. The byte is
	 * returned unsigned, from 0 to 255.
	 */
	public final int read() throws IOException {
		if (this.base == this.source.length && this.source.eof) {
			return -1;
		}
		int available;
		if ((available = this.source.length - this.base) < 1) {
			try {
				this.source.fill(1);
			} catch (Throwable cause) {
				throw new IOException(new StringBuffer().append(
						cause.toString()).append(" ").append(
						cause.getMessage()).toString());
			}
			available = this.source.length - this.base;
		}
		if (available == 0) {
			return -1;
		}
		if (this.chunkPos >= this.chunkLength) {
			this.chunkIndex++;
			this.chunk = (byte[]) this.source.chunks
					.elementAt(this.chunkIndex);
			this.chunkPos = 0;
			this.chunkLength = this.chunk.length;
		}
		int value;
		value = this.chunk[this.chunkPos++] & 0xff;
		this.base++;
		return value;
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	// Decodes UTF-8 sequences from the chunked source into chars.
	public final int read2(char[] chars, int offset, int length) throws IOException {
		if (this.base == this.source.length && this.source.eof) {
			return -1;
		}
		int count = 0;
		int normalized;
		int byte1 = 0;
		int byte4 = 0;
		int byte2 = 0;
		int byte3 = 0;
		int available = this.source.length - this.base;
		for (int k = 0; k < length; k++) {
			// Requests 3 bytes so a whole three-byte sequence is normally buffered before decoding
			// starts.
			if (available < 3) {
				try {
					this.source.fill(3);
				} catch (Throwable cause) {
					throw new IOException(new StringBuffer().
							append(cause.toString()).
							append(" ").append(cause.getMessage()).
							toString());
				}
				available = this.source.length - this.base;
			}
			// Another char is decoded only while at least one buffered byte remains; otherwise
			// the loop ends.
			if (available < 1) {
				break;
			}
			if (this.chunkPos >= this.chunkLength) {
				this.chunkIndex++;
				this.chunk = (byte[])this.source.chunks.elementAt(this.chunkIndex);
				this.chunkPos = 0;
				this.chunkLength = this.chunk.length;
			}
			int byte0 = this.chunk[this.chunkPos++] & 0xff;
			this.base++;
			available--;
			// A lead byte above 127 takes one trail byte, and a second one when its top four bits
			// are 1110. E.g. 0xE2 & 0xF0 = 0xE0 = 224 uses decodeUtf8Triple, while 0xC3 & 0xF0 =
			// 0xC0 uses decodeUtf8Pair. Running out of bytes mid-sequence breaks before a char is
			// stored.
			if (byte0 > 127) {
				if (available < 1) {
					break;
				}
				if (this.chunkPos >= this.chunkLength) {
					this.chunkIndex++;
					this.chunk = (byte[])this.source.chunks.
							elementAt(this.chunkIndex);
					this.chunkPos = 0;
					this.chunkLength = this.chunk.length;
				}
				int trail1 = this.chunk[this.chunkPos++] & 0xff;
				this.base++;
				available--;
				if (trail1 > 255) {
					throw new IOException(new StringBuffer().
							append("Bad Data on stream ").
							append(trail1).toString());
				}
				if ((byte0 & 0xf0) == 224) {
					if (available < 1) {
						break;
					}
					if (this.chunkPos >= this.chunkLength) {
						this.chunkIndex++;
						this.chunk = (byte[])this.source.chunks.
								elementAt(this.chunkIndex);
						this.chunkPos = 0;
						this.chunkLength = this.chunk.length;
					}
					byte trail2 = this.chunk[this.chunkPos++];
					this.base++;
					available--;
					if (trail2 > 255) {
						throw new IOException(new StringBuffer().
								append("Bad Data on stream ").
								append(trail2).toString());
					}
					normalized =
							CharArrays.decodeUtf8Triple(byte0, trail1, trail2);
				} else {
					normalized = CharArrays.decodeUtf8Pair(byte0, trail1);
				}
			} else {
				normalized = byte0;
			}
			chars[offset + count] = '\0';
			chars[offset + count] =
					(char)normalizeChar(chars, offset, count,
							normalized);
			count++;
		}

		// Returns -1 rather than 0 when no char was decoded.
		if (count == 0) {
			return -1;
		}
		return count;
	}

	// Maps typographic characters to plain ones depending on the device.
	private int normalizeChar(char modifiers[], int i, int j, int k) {
		if (k == 160) {
			k = 32;
			if (BrowserCanvas.deviceMakerId == 3 && j > 0 && modifiers[i + j - 1] == '\302')
				modifiers[i + j - 1] = ' ';
		}
		if (BrowserCanvas.deviceMakerId == 1 || BrowserCanvas.deviceMakerId == 3) {
			if (k >= 8208 && k <= 8213 || k == 8259 || k == 8231 || k == 173)
				k = 45;
			if (k == 8221 || k == 8220)
				k = 34;
		}
		if ((BrowserCanvas.deviceMakerId == 4 || BrowserCanvas.deviceMakerId != 2 && BrowserCanvas.deviceMakerId != 3 && !BrowserCanvas.altDevice && BrowserCanvas.deviceMakerId != 1)
				&& k == 194)
			k = 32;
		if ((BrowserCanvas.deviceMakerId == 3 || BrowserCanvas.deviceMakerId == 1) && k == 155)
			k = 62;
		if (BrowserCanvas.deviceMakerId == 5 && k == 8226)
			k = 183;
		return k;
	}

	/**
	 * Asks fill only for the shortfall len - available, then copies min(len, available) bytes
	 * across chunk boundaries; e.g. len 10 with 4 buffered after fill returns 4. Returns -1 when
	 * nothing is buffered.
	 */
	public final int read(byte[] dest, int off, int len) throws IOException {
		if (this.base == this.source.length && this.source.eof) {
			return -1;
		}
		if (this.source.length - this.base < len) {
			try {
				this.source.fill(len - (this.source.length - this.base));
			} catch (Throwable cause) {
				throw new IOException(new StringBuffer().append(
						cause.toString()).append(" ").append(
						cause.getMessage()).toString());
			}
		}
		int nBytes = Math.min(len, this.source.length - this.base);
		if (this.base >= this.source.length) {
			return -1;
		}
		int totalBytesRead;
		int chunkBytes;
		for (totalBytesRead = 0; totalBytesRead < nBytes; totalBytesRead += chunkBytes) {
			if (this.chunkPos >= this.chunkLength) {
				this.chunkIndex++;
				this.chunk = (byte[]) this.source.chunks
						.elementAt(this.chunkIndex);
				this.chunkPos = 0;
				this.chunkLength = this.chunk.length;
			}
			// Each copy stops at the end of the current chunk or at nBytes, whichever comes first.
			chunkBytes = Math.min(this.chunkLength - this.chunkPos, nBytes
					- totalBytesRead);
			System.arraycopy(this.chunk, this.chunkPos, dest, off
					+ totalBytesRead, chunkBytes);
			this.base += chunkBytes;
			this.chunkPos += chunkBytes;
		}
		return totalBytesRead;
	}
}
