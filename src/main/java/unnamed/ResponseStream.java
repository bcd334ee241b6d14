/*
 * Input stream wrapper that counts bytes read, caps reads at a known remaining length, and reports
 * progress to BrowserCanvas every reportInterval bytes and once at the end of data. All reads
 * reach source under lock, so close can set source to null while another thread reads, and a
 * stream without a source reads as end of data. skip and drain read byte by byte, so skipped bytes
 * also count as read and as progress.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResponseStream extends InputStream
{

    private InputStream source;
    // Number of bytes read so far
    public int bytesRead;
    // Number of bytes remaining to read, -1 if unknown
    public int remaining;
    // Object to lock the stream
    private Object lock;
    // Number of bytes read since last progress update
    private int pendingBytes;
    // Flag that indicates whether the read event should be reported to BrowserCanvas
    public boolean reportProgress;
    // Minimum number of bytes that should be read before 
    // reporting to BrowserCanvas
    public int reportInterval;

    public ResponseStream(InputStream source, int requestId)
    {
        this.bytesRead = 0;
        // A remaining of -1 means the length is unknown, so reads are not capped until a caller
        // sets it.
        this.remaining = -1;
        this.lock = new Object();
        this.pendingBytes = 0;
        this.reportProgress = true;
        this.reportInterval = 2048;
        this.source = source;

    }

    public final int read() throws IOException
    {
        if (this.remaining == 0)
        {
            return -1;
        }
        else
        {
            int value = -1;
            synchronized (this.lock)
            {
                if (this.source != null)
                {
                    value = this.source.read();
                }
            }

            // A value of -1 is end of data and triggers the final progress report.
            if (value != -1 && this.remaining != 0)
            {
                ++this.bytesRead;
                if (this.remaining > 0)
                {
                    --this.remaining;
                }

                this.reportBytes(1);
            }
            else
            {
                this.reportEnd();
            }

            return value;
        }
    }

    public final int read(byte[] buffer) throws IOException
    {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (length == 0)
        {
            return 0;
        }
        if (this.remaining == 0)
        {
            return -1;
        }
        else
        {
            // Example: remaining 100 and length 512 read at most 100 bytes, and remaining then
            // drops by the count actually read.
            if (this.remaining >= 0)
            {
                length = Math.min(length, this.remaining);
            }

            int count = -1;
            synchronized (this.lock)
            {
                if (this.source != null)
                {
                    count = this.source.read(buffer, offset, length);
                }
            }

            // At end of data remaining becomes 0, so later calls return -1 without touching
            // source.
            if (count == -1)
            {
                this.remaining = 0;
                this.reportEnd();
            }
            else
            {
                if (this.remaining > 0)
                {
                    this.remaining -= count;
                }

                this.bytesRead += count;
                this.reportBytes(count);
            }

            return count;
        }
    }

    /**
     * The count is limited to remaining when that is known, and the loop ends early at end of
     * data. Example: remaining 10 and count 50 read 10 bytes and return 10.
     */
    public final long skip(long count) throws IOException
    {
        if (this.remaining >= 0)
        {
            count = Math.min(count, (long) this.remaining);
        }

        long skipped = 0L;
        int value = 0;

        for (int i = 0; i < count && value != -1; ++i)
        {
            if ((value = this.read()) != -1)
            {
                ++skipped;
            }
        }

        return skipped;
    }

    /**
     * With remaining -1, skip receives -1 and reads nothing, returning 0. Afterwards remaining is
     * -1, which lifts any cap on further reads.
     */
    public final long drain() throws IOException
    {
        long skipped;
        skipped = this.skip((long) this.remaining);
        this.remaining = -1;
        return skipped;
    }

    public final void close() throws IOException
    {
        synchronized (this.lock)
        {
            if (this.source != null)
            {
                this.source.close();
            }
            this.source = null;
        }
    }

    /**
     * Updates are batched: with an interval of 2048, a 5000-byte read sends two updates carrying
     * the current bytesRead and keeps 904 bytes pending. A count of -1 sends any remaining whole
     * intervals, then a final update with true.
     */
    private void reportBytes(int count)
    {
        if (!this.reportProgress)
        {
            return;
        }
        else
        {
            if (count > 0)
            {
                this.pendingBytes += count;
                while (this.pendingBytes / this.reportInterval > 0)
                {
                    this.pendingBytes -= this.reportInterval;
                    BrowserCanvas.getInstance().setLoadProgress(false, this.bytesRead);
                }
            }
            else if (count == -1)
            {
                while (this.pendingBytes / this.reportInterval > 0)
                {
                    this.pendingBytes -= this.reportInterval;
                    BrowserCanvas.getInstance().setLoadProgress(false, this.bytesRead);
                }
                BrowserCanvas.getInstance().setLoadProgress(true, this.bytesRead);
            }

        }
    }

    private void reportEnd()
    {
        if (this.reportProgress)
        {
            this.reportBytes(-1);
        }
    }

    public final int available() throws IOException
    {
        return this.source.available();
    }

    public final void mark(int readLimit)
    {
        this.source.mark(readLimit);
    }

    public final void reset() throws IOException
    {
        this.source.reset();
    }

    public final boolean markSupported()
    {
        return this.source.markSupported();
    }
}
