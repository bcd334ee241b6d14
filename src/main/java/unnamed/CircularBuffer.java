package unnamed;

/**
 * CircularBuffer - circular byte buffer
 *
 * Stores data in a 32KB circular buffer made of 2KB blocks, with
 * independent read and write positions. Earlier data can be copied
 * again to the write position with replay().
 *
 * <p>Blocks are allocated on first use.
 */
public final class CircularBuffer implements UiConstants {

    /**
     * Block array - 16 blocks of 2KB each (32KB total capacity)
     */
    private byte[][] blocks = new byte[16][];

    /**
     * Current write block (block being written to)
     */
    private byte[] writeBlock;

    /**
     * Current write position within the write block
     */
    private int writePos;

    /**
     * Index of the current write block
     */
    private int writeBlockIndex;

    /**
     * Current read block (block being read from)
     */
    private byte[] readBlock;

    /**
     * Current read position within the read block
     */
    private int readPos;

    /**
     * Index of the current read block
     */
    private int readBlockIndex;

    /**
     * Overall read index (global position across all blocks)
     */
    public int readIndex;

    /**
     * Overall write index (global position across all blocks)
     */
    public int writeIndex;

    /**
     * Creates a new empty buffer. Block 0 is allocated immediately.
     */
    public CircularBuffer() {
        // Only block 0 is allocated up front. The other 15 blocks of 2048 bytes, 32768 in all, are
        // created on first use.
        readBlock = writeBlock = blocks[0] = new byte[2048];
    }

    /**
     * Reads bytes from the buffer into the given array.
     *
     * Advances the read position and updates readIndex. Handles
     * circular buffer wrap-around.
     *
     * @param dest   destination array
     * @param offset offset in destination array
     * @param count  maximum number of bytes to read
     * @return the number of bytes actually read
     */
    public final int read(byte[] dest, int offset, int count) {
        int n = 0;
        // Number of bytes available, limited to count
        // (readIndex == writeIndex means the buffer is empty).
        n = Math.min(readIndex <= writeIndex ? writeIndex -
                readIndex : 32768 - readIndex + writeIndex, count);
        // Store the total expected bytes (before consumption)
        int total = n;

        // Copy chunks from the read block to the destination array
        for (int v = n; 0 < v; readIndex = (readIndex + n) % 32768) {
            // Compute how many bytes to copy from the current block
            n = Math.min(v, 2048 - readPos);

            // Copy chunk from block to destination
            System.arraycopy(readBlock, readPos, dest, offset, n);

            // Advance all positions by the number of bytes read
            offset += n;
            readPos += n;
            v -= n;
            // Moves to the next block once 2048 bytes of the current one have been read.
            this.advanceReadBlock();
        }

        return total;
    }

    /**
     * Writes multiple bytes from the source array into the buffer.
     *
     * @param src    source array
     * @param offset starting offset in source
     * @param count  number of bytes to write
     * @return always 0
     */
    public final int write(byte[] src, int offset, int count) {
        int n = 0;

        // Write chunks from the source to the write block
        for (; 0 < count; writeIndex = (writeIndex + n) % 32768) {
            // Compute how many bytes to write into the current block
            n = Math.min(count, 2048 - writePos);

            // Copy chunk from source to block
            System.arraycopy(src, offset, writeBlock, writePos, n);

            // Advance all positions by the number of bytes written
            offset += n;
            writePos += n;
            count -= n;
            this.advanceWriteBlock();
        }

        return 0;
    }

    /**
     * Copies previously stored data to the write position.
     *
     * @param offset global buffer index of the first byte to copy
     * @param count  number of bytes to copy
     */
    public final void replay(int offset, int count) {
        // The offset must be non-negative. A source index may catch up with bytes written by this
        // same call, which repeats them. For example, "ab" replayed from two bytes back with count
        // 5 appends "ababa".
        for (int i = 0; i < count; ++i) {
            // Compute the source block and byte index
            int source = (offset + i) % 32768;

            // Re-write the stored byte at the write position
            this.writeByte(blocks[source / 2048][source % 2048]);
        }
    }

    /**
     * Writes a single byte into the buffer.
     *
     * Moves to the next block when the current one is full.
     *
     * @param value the byte to write
     */
    public final void writeByte(byte value) {
        // Write directly into the current write block
        writeBlock[writePos] = value;

        // Advance write position and streaming index
        ++writePos;
        ++writeIndex;
        writeIndex %= 32768;
        // This keeps the block switch and wrap-around identical to write().
        this.advanceWriteBlock();
    }

    /**
     * Moves the write pointer to the next block when the current one
     * is full, allocating that block if it does not exist yet.
     */
    private void advanceWriteBlock() {
        // Check if the current block is full (2KB = 2048 bytes)
        if (writePos == 2048) {
            // Reset write position
            writePos = 0;

            // Advance the block index
            ++writeBlockIndex;

            // Wrap around if we've exhausted all blocks
            if (writeBlockIndex >= blocks.length) {
                writeBlockIndex = 0;
            }

            // Allocate the block if needed
            if (blocks[writeBlockIndex] == null) {
                blocks[writeBlockIndex] = new byte[2048];
            }

            // Switch to the next block
            writeBlock = blocks[writeBlockIndex];
        }
    }

    /**
     * Moves the read pointer to the next block when the current one
     * has been read completely, allocating that block if it does not
     * exist yet.
     */
    private void advanceReadBlock() {
        if (readPos == 2048) {
            readPos = 0;
            ++readBlockIndex;
            if (readBlockIndex >= blocks.length) {
                readBlockIndex = 0;
            }
            if (blocks[readBlockIndex] == null) {
                blocks[readBlockIndex] = new byte[2048];
            }

            readBlock = blocks[readBlockIndex];
        }
    }
}
