/*
 * Stream over gzip-decoded data. Each read drains a circular buffer first. When the buffer is
 * empty, it asks the inflater to decode more input into that buffer, until the inflater reports
 * the stream complete.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// ============================================================================
//
// INPUTSTREAM OVER DECODED DATA
//
// ============================================================================
public final class DecodingInputStream extends InputStream
{
	public CircularBuffer buffer;
	public GzipInflater decoder;
	public byte[] singleByte = new byte[1];

	public DecodingInputStream(InputStream in, int encodedSize)
	{
		buffer = new CircularBuffer();
		decoder = new GzipInflater(in, buffer, encodedSize);
	}

	public final int read(byte b[], int off, int len) throws IOException
	{
		return readInternal(b, off, len);
	}

	private int readInternal(byte b[], int off, int len) throws IOException
	{
		int total = 0;
		boolean finished = false;

		while (len > 0 && !finished)
		{
			int bytesRead = 0;
			// Caps each decode request at 0x8000 bytes, so a len of 100000 asks for 32768 per
			// pass.
			int amount = Math.min(len, 0x8000);

			if (buffer.readIndex != buffer.writeIndex)
			{
				// buffer has data
				bytesRead = buffer.read(b, off, len);

				if (bytesRead > 0)
				{
					off += bytesRead;
					len -= bytesRead;
					total += bytesRead;
				}

				else if (bytesRead < 0)
				{
					// End is reported as -1 only when nothing was copied in this call. A partial
					// count is returned instead, and the end shows on the next call.
					if (total == 0)
					{
						// buffer is empty and we're done
						total = -1;
					}
					finished = true;
				}
			}

			else
			{
				// buffer is empty
				if (!decoder.streamComplete)
				{
					// check gzip header
					if (!decoder.eof)
						decoder.readGzipHeader();

					// request more data
					decoder.outputLimit = amount;
					decoder.process();
				}

				else
				{
					// decoder has finished
					if (total == 0)
					{
						total = -1;
					}
					finished = true;
				}
			}
		}

		return total;
	}

	public final int read() throws IOException
	{
		singleByte[0] = 0;
		int ret = readInternal(singleByte, 0, 1);
		if (ret == -1) return -1;
		// Masking gives 0..255, so a 0xFF byte returns 255 rather than the -1 that means end of
		// stream.
		return singleByte[0] & 0xFF;
	}
}
