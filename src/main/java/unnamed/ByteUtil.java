/*
 * Static helpers that pack and unpack big-endian integers, one-byte-per-char strings and array
 * slices, and fill a buffer from a stream. The put methods return the offset just past what they
 * wrote, so several writes can be chained on one buffer; the get methods take an offset and return
 * only the value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteUtil {
	/**
	 * Reads two bytes big-endian as an unsigned value from 0 to 65535: bytes 0x12, 0x34 give
	 * 0x1234. Masking each byte with 0xFF stops a negative byte from sign-extending into the
	 * result.
	 */
	public static final int getShort(final byte[] buffer, int offset) {
		int value = 0;
		for (int i = 0; i < 2; ++i) {
			value = (value << 8 | (0xFF & buffer[offset++]));
		}
		return value;
	}
	
	/**
	 * The first byte lands in the sign bit, so bytes 0xFF, 0, 0, 0 give a negative int.
	 */
	public static final int getInt(final byte[] buffer, int offset) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			value = (value << 8 | (0xFF & buffer[offset++]));
		}
		return value;
	}
	
	/**
	 * Only the low 16 bits of value are written; the return is offset + 2.
	 */
	public static final int putShort(final int value, final byte[] buffer, int offset) {
		final short shortValue;
		buffer[offset++] = (byte)((0xFF00 & (shortValue = (short)value)) >>> 8);
		buffer[offset++] = (byte)((0xFF & shortValue) >>> 0);
		return offset;
	}
	
	public static final int putInt(final int value, final byte[] buffer, int offset) {
		buffer[offset++] = (byte)((0xFF000000 & value) >>> 24);
		buffer[offset++] = (byte)((0xFF0000 & value) >>> 16);
		buffer[offset++] = (byte)((0xFF00 & value) >>> 8);
		buffer[offset++] = (byte)((0xFF & value) >>> 0);
		return offset;
	}
	
	public static final String getString(final byte[] buffer, final int offset, final int length) {
		// Decodes with the platform default character encoding.
		return new String(buffer, offset, length);
	}
	
	/**
	 * Each char keeps only its low 8 bits, so chars above 255 lose their high byte; the return is
	 * offset + s.length().
	 */
	public static final int putString(final String s, final byte[] buffer, int offset) {
		for (int i = 0; i < s.length(); ++i) {
			buffer[offset++] = (byte)s.charAt(i);
		}
		return offset;
	}
	
	public static final byte[] subArray(final byte[] buffer, final int offset, final int length) {
		final byte[] result = new byte[length];
		System.arraycopy(buffer, offset, result, 0, length);
		return result;
	}
	
	public static final void copy(final byte[] source, final int sourceOffset, final byte[] target, final int targetOffset, final int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}
	
	/**
	 * Reads in chunks of at most 768 bytes until length bytes have arrived or read returns less
	 * than 1. The return is the count actually read, which can be below length at end of stream.
	 */
	public static final int readFully(final InputStream inputStream, final byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		for (int read = 0; length > 0; length -= read, total += read, offset += read) {
			if ((read = inputStream.read(buffer, offset, Math.min(length, 768))) < 1) {
				break;
			}
		}
		return total;
	}
}
