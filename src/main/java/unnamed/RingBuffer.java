package unnamed;

/**
 * Creates a series of memory blocks of a given size that
 * can be read or written to and automatically maintain
 * read and write pointers.
 *
 */
public final class RingBuffer implements Drawable {
    // block specific stuff
    private byte[][] blocks;
    private byte[] writeBlock;
    private int writeIndex;
    private int writeBlockIndex;

    private byte[] readBlock;
    private int readIndex;
    private int readBlockIndex;
    
    // Ring buffer indices
    public int readOffset;
    public int writeOffset;
    
    
    /**
     * Create a new instance of a ring buffer with room for 16
     * 2KB blocks (32 KB total); only the first block is
     * allocated up front.
     */
    public RingBuffer() {
		// 16 slots of 2048 bytes give the 32768 used as the ring size in every offset wrap.
		this.blocks = new byte[16][];
	
		// set read and write blocks equal to one another
		writeBlock = readBlock = new byte[2048];
	
		// add the block to our main array
		blocks[0] = writeBlock;
    }

    
    /**
     * Read the number of bytes needed directly out of the list of buffers
     * and return the number actually read.
     *
     * @return The actual number of bytes copied
     */
    public final int read(byte[] buffer, int offset, int numBytes) {
		int copied = 0;
		// Number of bytes available to read either up to the end of the buffer or
		// up to the write pointer.
		int available;
	
		// normal case where read < write
		if (readOffset <= writeOffset) {
		    // Equal offsets mean empty, so exactly 32768 unread bytes would read as none.
		    available = Math.min((writeOffset - readOffset), numBytes);
		} else {
		    // Wrapped case: bytes to the end of the ring plus bytes from its start; read 30000,
		    // write 100 gives 2868.
		    available = Math.min((32768 - readOffset) + writeOffset, numBytes);
		}
		
		int needed = available;
		
		while (copied < needed) {
		    // figure out how much we need to copy (limited to the rest of the block)
		    int copy = Math.min(needed - copied, 2048 - readIndex);
		    
		    // copy the array out of read block to destination at passed in offset
		    System.arraycopy(readBlock, readIndex, buffer, offset, copy);
	
		    // update positions
		    offset += copy;
		    readIndex += copy;
		    copied += copy;
		    readOffset += copy;
		    readOffset %= 32768;
		    
		    // Moves on once this block is fully read, so no single copy crosses a block boundary.
		    advanceReadBlock();
		}
	
		// Can be less than numBytes, and 0 when nothing is unread.
		return available;
    }

    
    /**
     * Writes the specified data in the byte[] to write buffers.
     *
     */
    public final int write(byte[] data, int offset, int count) {
		// The writer never waits for the reader; more than 32768 unread bytes overwrite the
		// oldest.
		while (count > 0) {
		    // figure out how much we can copy in this iteration
		    int copy = Math.min(count, 2048 - writeIndex);
		    
		    // copy the array into the write block, starting at write index and the starting position being offset
		    System.arraycopy(data, offset, writeBlock, writeIndex, copy);
		    
		    // update positions
		    offset += copy;
		    writeIndex += copy;
		    count -= copy;
		    writeOffset += copy;
		    writeOffset %= 32768;
	
		    advanceWriteBlock();
		}
	
		// Always returns 0, not the number written.
		return 0;
    }


    /**
     * Replay a given number of bytes starting at the specified offset
     * from the data stored in the block buffers.
     *
     */
    public final void replay(int offset, int count) {
		// Bytes are copied one at a time, so a source range overlapping the write position repeats
		// them: offset = writeOffset - 1 with count 4 writes the last byte four times.
		for (int i = 0; i < count; i++) {
		    int realOffset = (offset + i) % 32768;
		    int blockIndex = realOffset / 2048;
		    byte[] block = blocks[blockIndex];
		    byte data = block[realOffset % 2048];
		    writeByte(data);
		}
    }
    
    
    /**
     * Write a single byte to the current block.
     *
     */
    public final void writeByte(byte data) {
		// add the byte to the buffer
		writeBlock[writeIndex] = data;
	
		writeIndex++;
		writeOffset++;
		writeOffset %= 32768;
	
		advanceWriteBlock();
    }
    
    
    /**
     * Go onto the next block if the index has reached the end of the
     * current one.
     */
    private void advanceWriteBlock() {
		// go onto the next block if we have reached end of current
		if (writeIndex == 2048) {
		    writeIndex = 0;
		    writeBlockIndex++;
		    
		    // Have we reached the end of the array of blocks?
		    if (writeBlockIndex >= blocks.length) {
		    	writeBlockIndex = 0;
		    }
	
		    // allocate a new block if this slot has none yet
		    if (blocks[writeBlockIndex] == null) {
				// Blocks are created on first use, so memory reaches 32 KB only as data does.
				blocks[writeBlockIndex] = new byte[2048];
		    }
		    writeBlock = blocks[writeBlockIndex];
		}
    }
    
    
    /**
     * Go onto the next block on the read side if we have read the
     * final byte in the current one.
     */
    private void advanceReadBlock() {
		// go onto the next block if we have reached end of current
		if (readIndex == 2048) {
		    readIndex = 0;
		    readBlockIndex++;
		    
		    // Have we reached the end of the array of blocks?
		    if (readBlockIndex >= blocks.length) {
		    	readBlockIndex = 0;
		    }
	
		    // allocate a new block if this slot has none yet
		    if (blocks[readBlockIndex] == null) {
		    	blocks[readBlockIndex] = new byte[2048];
		    }
		    
		    readBlock = blocks[readBlockIndex];
		}
    }    
}
