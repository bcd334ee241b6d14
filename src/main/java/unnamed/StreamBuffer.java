/*
 * Pulls bytes from an input stream on demand into a list of byte-array chunks, tracking the
 * running total in count. fillTo reads at most 768 bytes per read, holding streamLock around each
 * read so close can cut the stream off. It updates count under lock and calls notifyAll, so
 * threads waiting on lock see progress. A failure is stored and rethrown by later calls.
 * toByteArray, getSize and toBlock read everything first, then expose the chunks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StreamBuffer implements UiConstants {
  private byte[] buffer = null;
  private Object streamLock;
  private int bufferOffset = 0;
  public int count = 0;
  public int length;
  public InputStream input;
  public ResourceRequest options;
  public boolean finished = false;
  public Throwable error = null;
  public Vector chunks;
  private boolean closed = false;
  public Object lock = new Object();

  public StreamBuffer(ResourceRequest options, InputStream input, int length, Object streamLock) {
    this.options = options;
    this.length = length;
    this.input = input;
    this.streamLock = streamLock;
    this.chunks = new Vector(2, 6);
    // A known length gets a first chunk of up to 8192 bytes, except types 10 and 23, which get one
    // chunk of the whole length; an unknown length starts with 8192 bytes.
    if(this.length > 0) {
      if(this.options.type != 10 && this.options.type != 23) {
        this.buffer = new byte[this.length < 8192?this.length:8192];
      } else {
        this.buffer = new byte[this.length];
      }
    } else {
      this.buffer = new byte[8192];
    }
  }

  public final void readAll() throws Throwable {
    this.fillTo(2147483647);
  }

  public final synchronized void fillTo(int amount) throws Throwable {
    if(this.finished) {
      return;
    }

    if(this.closed) {
      throw new IOException("Stream closed");
    }

    if(this.error != null) {
      throw this.error;
    }

    try {
      int target = amount;
      if(amount < 2147483647) {
        // amount is counted past the bytes already read: count 1000 and amount 500 give target
        // 1500. The maximum int means read everything and is not added, which avoids overflow.
        target = amount + this.count;
      }

      int offset;
      int read;
      if(this.length >= 0) {
        int limit = Math.min(target, this.length);

        while(true) {
          do {
            int toRead;
            if((offset = this.count) >= limit) {
              if(this.count == this.length) {
                this.finished = true;
              }

              return;
            }

            offset -= this.bufferOffset;
            toRead = Math.min(Math.min(this.buffer.length - offset, this.length - this.count), 768);
            synchronized(this.streamLock) {
              if(this.closed) {
                throw new IOException();
              }

              read = this.input.read(this.buffer, offset, toRead);
            }

            // A chunk joins the list when its first bytes arrive, so unused new buffers stay out
            // of it.
            if(read > 0 && offset == 0) {
              this.chunks.addElement(this.buffer);
            }

            synchronized(this.lock) {
              if(read > 0) {
                this.count += read;
              }

              // A full chunk is followed by one sized to the remaining bytes, capped at 8192.
              if(this.count - this.bufferOffset >= this.buffer.length) {
                this.bufferOffset += this.buffer.length;
                this.buffer = new byte[this.length - this.count < 8192?this.length - this.count:8192];
              }

              this.lock.notifyAll();
            }
          } while(read != -1);

          throw new IOException("Stream ended prematurely");
        }
      }

      while(true) {
        offset = this.count - this.bufferOffset;
        int toRead = Math.min(this.buffer.length - offset, 768);
        synchronized(this.streamLock) {
          if(this.closed) {
            throw new IOException();
          }

          read = this.input.read(this.buffer, offset, toRead);
        }

        if(read > 0 && offset == 0) {
          this.chunks.addElement(this.buffer);
        }

        synchronized(this.lock) {
          if(read > 0) {
            this.count += read;
          }

          // With an unknown length, a new 8192-byte chunk starts only after a read filled the
          // current one; a read of 0 or -1 ends the stream.
          if(read == toRead && this.count - this.bufferOffset >= this.buffer.length) {
            this.bufferOffset += this.buffer.length;
            this.buffer = new byte[8192];
          }

          this.lock.notifyAll();
        }

        if(read <= 0 || this.count >= target) {
          if(read <= 0) {
            this.finished = true;
          }

          return;
        }
      }
    } catch (Throwable e) {
      // Kept so later calls rethrow it; the finally block wakes waiters even on failure.
      this.error = e;
      throw e;
    } finally {
      synchronized(this.lock) {
        this.lock.notifyAll();
      }
    }
  }

  public final void close() {
    synchronized(this.streamLock) {
      // Taking streamLock waits out a read in progress; the next read sees closed and throws.
      this.closed = true;
      this.input = null;
    }
    this.buffer = null;
    this.chunks = null;
  }

  public final byte[] toByteArray() {
    try {
      this.readAll();
    } catch (Throwable e) {
      return null;
    }

    int size;
    // A single chunk holding exactly count bytes is returned as is. Otherwise chunks are copied in
    // order and the last is cut at count: 10000 bytes come from an 8192-byte chunk and a 1808-byte
    // chunk.
    if((size = this.chunks.size()) == 1 && ((byte[])this.chunks.elementAt(0)).length == this.count) {
      return (byte[])this.chunks.elementAt(0);
    } else {
      byte[] result = new byte[this.count];
      int position = 0;

      for(int i = 0; i < size; ++i) {
        byte[] chunk;
        System.arraycopy(chunk = (byte[])this.chunks.elementAt(i), 0, result, position, Math.min(chunk.length, this.count - position));
        position += chunk.length;
      }

      return result;
    }
  }

  public final int getSize() {
    try {
      this.readAll();
    } catch (Throwable e) {
      return -1;
    }

    return this.count;
  }

  public final ChunkedInputStream toBlock() {
    try {
      this.readAll();
    } catch (Throwable e) {
      return null;
    }

    this.chunks.trimToSize();
    return new ChunkedInputStream(this.options.ownerId, this.chunks, this.count);
  }

  public final InputStream openStream() {
    return new ChunkInputStream(this, false);
  }
}
