/*
 * A ring buffer of 32768 bytes with separate read and write cursors. writeFrom and writeByte
 * append at writePos, readInto drains unread bytes from readPos, and copyFromWindow re-appends
 * bytes from an earlier position. Each cursor keeps a position modulo 32768 alongside a block
 * index and offset, and the advance helpers keep the two in step.
 */
package unnamed;

/**
 * Circular 32 KB window made of 2 KB blocks, allocated as they are reached.
 */
public final class SlidingWindow implements Theme {


	/**
	 * Both run from 0 to 32767; equal values mean nothing is unread.
	 */
	public int readPos, writePos;
	
	/**
	 * 16 blocks of 2048 bytes make up the 32768-byte window; only block 0 exists at construction.
	 */
	private byte[][] blocks = new byte[16][];
	
	private byte[] writeBuffer;
	private int writeOffset, writeBlockIndex;

	private byte[] readBuffer;
	private int readOffset, readBlockIndex;
	

	public SlidingWindow(){
		byte[] firstBlock = new byte[2048];
		this.readBuffer = firstBlock;
		this.writeBuffer = firstBlock;
		this.blocks[0] = firstBlock;
	}

	
	public final int readInto(byte[] target, int offset, int length){
    	int count = 0;

    	if(this.readPos <= this.writePos){
    		count = Math.min(this.writePos - this.readPos, length);
    	}
    	else{
    		// The wrapped case: readPos 32000 and writePos 100 give 768 + 100 = 868 unread bytes.
    		count = Math.min((32768 - this.readPos) + this.writePos, length);
    	}

    	int length1 = count;

        while(count > 0){
            int length2 = Math.min(count, 2048 - this.readOffset);
            System.arraycopy(this.readBuffer, this.readOffset, target, offset, length2);
            offset += length2;
            this.readOffset += length2;
            count -= length2;
            this.readPos = (this.readPos + length2) % 32768;
			// Called after each chunk, so a read that ends exactly on a block boundary starts the
			// next call in the following block.
			advanceReadBlock();
        }

        return length1;
    }


    public final int writeFrom(byte[] source, int offset, int length){

    	int count = 0;

        while(length > 0){
            count = Math.min(length, 2048 - this.writeOffset);
            System.arraycopy(source, offset, this.writeBuffer, this.writeOffset, count);
            offset += count;
            this.writeOffset += count;
            length -= count;
			this.writePos = (this.writePos + count) % 32768;
			advanceWriteBlock();
        }

        // Returns 0 however many bytes were written.
        return 0;
    }


	/**
	 * Copies one byte at a time, so when sourceOffset is closer behind writePos than length, bytes
	 * written earlier in the same call are read again. For example, with sourceOffset one behind
	 * writePos and length 3, the last byte is written three times.
	 */
	public final void copyFromWindow(int sourceOffset, int length){

		int offset = 0;

		while(offset < length){
			int offsetInWindow = (sourceOffset + offset) % 32768;
			int blockIndex = (offsetInWindow) / 2048;
			int blockOffset = offsetInWindow % 2048;
			byte currentByte = this.blocks[blockIndex][blockOffset];

			writeByte(currentByte);
			offset++;
		}
	}


	public final void writeByte(byte currentByte){

		this.writeBuffer[this.writeOffset] = currentByte;
		this.writeOffset++;
		this.writePos++;
		this.writePos %= 32768;
		advanceWriteBlock();
	}


	/**
	 * Moves on once the current block is full, wraps to block 0 after the sixteenth, and allocates
	 * each block on first use.
	 */
	private void advanceWriteBlock(){
		if(this.writeOffset == 2048){
			this.writeOffset = 0;
			this.writeBlockIndex++;
			if(this.writeBlockIndex >= this.blocks.length){
				this.writeBlockIndex = 0;
			}
			if(this.blocks[this.writeBlockIndex] == null){
        		this.blocks[this.writeBlockIndex] = new byte[2048];
        	}
			this.writeBuffer = this.blocks[this.writeBlockIndex];
		}
	}


	private void advanceReadBlock(){
		if(this.readOffset == 2048){
			this.readOffset = 0;
			this.readBlockIndex++;
			if(this.readBlockIndex >= this.blocks.length){
				this.readBlockIndex = 0;
			}
			if(this.blocks[this.readBlockIndex] == null){
        		this.blocks[this.readBlockIndex] = new byte[2048];
        	}
			this.readBuffer = this.blocks[this.readBlockIndex];
		}
	}
}
