/*
 * Holds one key/value entry whose characters live in a single static char buffer shared by every
 * instance. allocate reserves or reuses a region of that buffer and returns its offset, and the
 * caller fills it. writeTo then either writes "key=" plus the escaped value, or the raw
 * characters. When next is set, writeTo delegates to it instead.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitStream {
	public int key;
	public Item2 next = null;
	public int start = -1;
	public int length = -1;
	public int end = -1;
	public int valueStart = -1;
	public int valueLength = -1;
	public boolean literal = false;
	public static char[] buffer = new char[256];
	public static int bufferLength = 0;
	public BitStream(int itemKey)
	{
		this.key = itemKey;
	}
	/**
	 * Returns the buffer offset of the reserved region, or -1 for a negative length. Value regions
	 * are always appended, and name regions are too unless the current one (end - start) already
	 * has room.
	 */
	public final int allocate(int reqLength, boolean isValue)
	{
		if (reqLength < 0)
		{
			return -1;
		}

		// Reusing a name region only shortens length and leaves end alone, so a later, longer
		// request can reuse up to the first size. Appended space is never given back.
		if (isValue || start < 0 || end - start < reqLength)
		{
			if ((bufferLength + reqLength) > buffer.length)
			{
				int extent = 0;
				extent = (bufferLength + reqLength) - buffer.length;
				// Growth doubles the buffer unless the shortfall is larger than it. For example,
				// 250 used plus 10 requested in 256 gives 512; 0 used plus 600 requested gives 344
				// + 512 = 856.
				int expandCount = (extent > buffer.length) ? extent + (buffer.length * 2)
						: buffer.length * 2;
				char newBuffer[] = new char[expandCount];
				System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
				buffer = newBuffer;
			}
			if (isValue == true)
			{
				valueStart = bufferLength;
				valueLength = reqLength;
			}
			else
			{
				start = bufferLength;
				length = reqLength;
				end = start + reqLength;
			}
			bufferLength += reqLength;
		}
		else
		{
			length = reqLength;
		}
		if (isValue == true)
		{
			return valueStart;
		}
		return start;
	}
	/**
	 * Returns false when no name region was ever allocated, so nothing is written; otherwise true.
	 */
	public final boolean writeTo(OutputStream stream) throws IOException
	{
		if (next != null)
		{
			return next.writeTo(stream);
		}
		if (start < 0)
		{
			return false;
		}
		if (literal == false)
		{
			// write the key as decimal digits followed by '='
			int digitCount = CharArrays.digitCount(key);
			// multiplier becomes 10 to the power (digitCount - 1). For key 305 with a count of 3,
			// it is 100 and the loop writes '3', '0', '5'.
			int multiplier = 1;
			for (int i = digitCount - 1; i > 0; i--)
			{
				multiplier *= 10;
			}
			int keyValue = key;
			for (int i = digitCount; i > 0; i--)
			{
				int toWrite = (keyValue / multiplier) + 48;
				stream.write(toWrite);
				keyValue = keyValue % multiplier;
				multiplier /= 10;
			}
			stream.write((int) '=');

			int len;
			int bufStart = 0;
			// A negative length selects the value region instead of the name region.
			if (length < 0)
			{
				bufStart = valueStart;
				len = valueLength;
			}
			else
			{
				bufStart = start;
				len = length;
			}
			String value = String.valueOf(buffer, bufStart, len);
			if (value != null)
			{
				value = TextUtil.escape(value);
				if (value != null)
				{
					int vl = value.length();
					for (int i = 0; i < vl; i++)
					{
						stream.write((int) value.charAt(i));
					}
				}
			}
		}
		else
		{
			// Literal mode skips the key and escaping; OutputStream.write keeps only the low 8
			// bits of each char.
			int bufStart = 0;
			int fullEnd2;
			if (length < 0)
			{
				bufStart = this.valueStart;
				fullEnd2 = bufStart + valueLength;
			}
			else
			{
				bufStart = start;
				fullEnd2 = bufStart + length;
			}
			for (int i = bufStart; i < fullEnd2; i++)
			{
				stream.write((int) buffer[i]);
			}
		}
		return true;
	}
}
