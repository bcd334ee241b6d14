package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streaming GZIP/DEFLATE decoder that writes the decoded bytes into a circular window.
 */
public final class GzipInflater {
	/**
	 *  The window.
	 *  Decoded bytes are written here; back-references copy from up to 32K bytes before the current position.
	 */
	private CircularBuffer window;
	
	/** 
	 * The input stream. This is the source of the compressed data.
	 * At most <code>remaining</code> bytes are read from it.
	 */
	private InputStream input;
	
	/** The temporary buffer for data read from input. */
	private byte buffer[] = new byte[1024];
	
	/**
	 * Number of bytes that may still be read from the input stream.
	 */
	private int remaining;

	/** Non-zero if the current block is the last block in the stream */
	public int lastBlock = 0;

	/** The block type as specified in the current block's header.
	 * Block types:<br/>
	 * 0 -> stored,
	 * 1 -> fixed huffman, 
	 * 2 -> dynamic huffman,
	 * 3 -> no block in progress, the next header has to be read.
	 */
	public int blockType = 3;

	/** Input position of the next byte to be read. */
	private int bufferPos = 0;

	/** 
	 * The bit buffer, holding the input byte whose bits are currently being consumed.
	 */
	private int bitBuffer;

	/** 
	 * The number of bits of <code>bitBuffer</code> already consumed.
	 */
	private int bitCount;
	
	/** Input positions of the first byte in buffer and of the end of the data read so far. */
	private int bufferStart = 0;
	private int bufferEnd = 0;

	/** Set after the header has been read and whenever decoding pauses at outputLimit. */
	public boolean eof = false;

	/** Decoding tree for the literal/length codes of the current block. */
	private int[] literalTree = null;

	/** Decoding tree for the distance codes of the current block. */
	private int[] distanceTree = null;

	/** Set when decoding stopped because the window holds at least outputLimit unread bytes. */
	private boolean needInput = false;

	/** Bytes of the current stored block not yet copied, or -1 if its header has not been read. */
	private int storedLength = -1;

	/** 
	 * Decoding of a block pauses once this many unread bytes are in the window.
	 */
	public int outputLimit;

	/** indicates if end of stream has been reached */
	public boolean streamComplete = false;
	
	/** Base lengths for the length codes 257 and up. */
	private static short[] LENGTH_BASE   = {  3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258,  0, 0 };

	/** Base distances for the distance codes. */
	private static short[] DIST_BASE     = {  1,   2,    3,   4,    5,    7,    9,   13,    17,    25,    33,    49,    65,    97,   129,   193,   257,   385,   513,   769,  1025,  1537,  2049,  3073,   4097,   6145,   8193,   12289,  16385,  24577 }; 

	/** Number of extra bits added to the base length of each length code. */
	private static byte[]  EXTRA_BITS    = {  0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };

	/** When reading a match distance, add this many more bits (after the symbol) to the distance */
	private static byte[]  DIST_EXTRA_BITS  = {  0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9,  10,   10,   11,   11,   12,   12,   13,   13 };

	/** Order in which the bit lengths of the code length alphabet are stored. */
	private static byte[]  CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	/** A negative dataLength means the input length is unlimited. */
	public GzipInflater(InputStream input, CircularBuffer window, int dataLength) {
		this.input = input;
		this.window = window;
		this.remaining = dataLength;
		if (this.remaining < 0) {
			this.remaining = Integer.MAX_VALUE;
		}
	}

	private byte[] readCodeLengths(int[] tree, int count) throws IOException {
		byte[] output = new byte[count]; // used to store the expanded lengths to be returned
		int i = 0;
		int lastCode = 0, currentCode = 0;
		while (i < count) {
			lastCode = currentCode;
			if ((currentCode = decodeSymbol(tree)) >= 16) {
				int repeat = 0;
				if (currentCode == 16) { // copy the last entry this many times
					repeat = 3 + readBits(2);
					currentCode = lastCode;
				} else {
					// repeat a zero length
					if (currentCode == 17) {
						repeat = 3 + readBits(3);
					} else {
						repeat = 11 + readBits(7);
					}
					currentCode = 0;
				}
				if (repeat > count - i) {
					throw new IOException("Invalid code lengths");
				}
				while (repeat-- > 0) {
					output[i++] = (byte) currentCode;
				}
			} else if (currentCode != 0) {
				output[i++] = (byte) currentCode; // normal entry, length for symbol i
			} else {
				i++; // zero entry, nothing to do
			}
		}
		return output;
	}

	/** Reads and skips the GZIP header. */
	public final void readGzipHeader() throws IOException {
		if (readBits(16) == 0x8b1f && readBits(8) == 8) {
			int flags = readBits(8);
			for (int i = 0; i < 6; i++) readByte(); // skip next 4 bytes (time) + next 1 byte (XFL) + OS
			if ((flags & 4) != 0) for (int i = 0, length = readBits(16); i < length; i++) readByte(); // skip Extra field
			if ((flags & 8) != 0) while (readByte() != 0) { /* skip Original name, null terminated string */}
			if ((flags & 16) != 0) while (readByte() != 0) { /* skip Comment, null terminated string */}
			if ((flags & 2) != 0) {
				readByte(); // skip CRC16 (first)
				readByte(); // skip CRC16 (last)
			}
			eof = true;
		} else {
			throw new IOException("Invalid GZIP format");
		}
	}
	/**
	 * Reads the dynamic huffman trees of a block.
	 * HLIT  - 5 bits, number of Literal/Length codes - 257
	 * HDIST - 5 bits, number of Distance codes - 1
	 * HCLEN - 4 bits, number of Code Length codes - 4
	 * followed by HCLEN + 4 3 bit code lengths in CODE_LENGTH_ORDER
	 * and the code lengths of both trees.
	 */
	private void readDynamicTrees() throws IOException {
		int HLIT  = readBits(5) + 257; // 5 Bits: HLIT + 257
		int HDIST = readBits(5) + 1;   // 5 Bits: HDIST + 1
		int HCLEN = readBits(4) + 4;   // 4 Bits: HCLEN + 4

		byte[] codeLengthLengths = new byte[19];

		for (int i = 0; i < HCLEN; i++) {
			int order = CODE_LENGTH_ORDER[i];
			codeLengthLengths[order] = (byte) readBits(3);
		}

		// decode code lengths for the dynamic trees
		int[] codeTree = buildTree(codeLengthLengths, 18);

		byte[] allLengths = readCodeLengths(codeTree, HLIT + HDIST);

		// Tree for the Literal/Length codes
		byte[] literalLengths = new byte[HLIT];
		System.arraycopy(allLengths, 0, literalLengths, 0, HLIT);
		literalTree = buildTree(literalLengths, HLIT-1);

		// Tree for the Distance codes
		byte[] distanceLengths = new byte[HDIST];
		System.arraycopy(allLengths, HLIT, distanceLengths, 0, HDIST);
		distanceTree = buildTree(distanceLengths, HDIST-1);
	}

	/**
	 * Decodes the next symbol by following the tree bit by bit.
	 * @param tree the decoding tree
	 * @return the decoded symbol
	 * @throws IOException
	 */
	private int decodeSymbol(int[] tree) throws IOException {
		/*
		 * Each inner node packs the index of its 0-child in the upper 16 bits and the index
		 * of its 1-child in the lower 16 bits. Leaves have the sign bit set and the symbol in the lower bits.
		 */
		int currentNode = tree[0];

		while (currentNode >= 0) {
			if (bitCount == 0) bitBuffer = readByte() & 0xFF;
			if ((bitBuffer & (1 << bitCount)) == 0) {
				currentNode = tree[currentNode >> 16];
			} else {
				currentNode = tree[currentNode & 0xFFFF];
			}
			bitCount = (bitCount + 1) & 7; // increase bit count, wrap around
		}

		// negative number indicates a leaf
		return currentNode & 0xFFFF;
	}
	/**
	 * @return the number of bytes in the window that have not been read yet
	 */
	private int windowPosition() {
		if (window.writeIndex >= window.readIndex) {
			return window.writeIndex - window.readIndex;
		}
		return window.writeIndex + 32768 - window.readIndex;
	}
	private void inflateBlock() throws IOException {
		while (true) {
			int symbol = decodeSymbol(literalTree);
			if (symbol == 256)            break; // end of block
			if ( symbol > 256 ) { // length code -- LZ77 decoding
				symbol -= 257;
				if (symbol >= 29) {
					throw new IOException("Invalid length code");
				}
				int length = LENGTH_BASE[symbol], bits = 0, distSym = 0;
				if ((bits = EXTRA_BITS[symbol]) > 0) {
					length += readBits(bits);
				}
				// now repeat length bytes from distance dist back
				distSym = decodeSymbol(distanceTree);
				if (distSym >= DIST_BASE.length) {
					throw new IOException("Invalid distance code");
				}
				int dist = DIST_BASE[distSym];
				if ((bits = DIST_EXTRA_BITS[distSym]) > 0) {
					dist += readBits(bits);
				}
				int currentStats = windowPosition();
				int from = window.writeIndex - dist >= 0 ? window.writeIndex - dist : 32768 + window.writeIndex - dist;
				window.replay(from, length);
				currentStats += length;
				if ( currentStats >= outputLimit ) {
					needInput = true;
					break;
				}
			} else { // literal
				window.writeByte((byte)symbol);
				int currentStats = windowPosition();
				if ( currentStats >= outputLimit ) {
					needInput = true;
					break;
				}
			}
		}
		if (!needInput) {
			blockType = 3;
			literalTree = distanceTree = null;
		}
	}

	private void readTreesAndInflate() throws IOException {
		if (distanceTree == null) readDynamicTrees();
		inflateBlock(); // Just inflate
	}

	private int fillBuffer() throws IOException {
		int processed;
		int readLength = 0;
		bufferStart = bufferPos;
		do {
			int length = 1024 - readLength;
			if (remaining < length) length = remaining;
			if (length <= 0 || (processed = input.read(buffer, readLength, length)) < 0) {
				if (readLength == 0) readLength = -1;
				break;
			}
			readLength += processed;
			remaining -= processed;
		} while (readLength < 1024 && remaining > 0);
		bufferEnd += readLength;
		return readLength;
	}
	
	/** Read a single byte from the input stream */
	private byte readByte() throws IOException {
		if (bufferPos == bufferEnd && fillBuffer() == -1) {
			throw new IOException("Unexpected end of stream");
		}
		return buffer[bufferPos++ - bufferStart];
	}
	
	/**
	 * Copies <code>count</code> bytes from the input stream into the window.
	 * @param count number of bytes to copy into the window
	 * @return the number of bytes copied.
	 */
	private int copyBytes(int count) throws IOException {
		int success = 0;
		if (count > 0) {

			while (true) {
				if (bufferPos == bufferEnd && fillBuffer() == -1) {
					throw new IOException("Unexpected end of stream");
				}
				int length = Math.min(count, bufferEnd - bufferPos);
				window.write(buffer, bufferPos - bufferStart, length);
				
				count -= length;
				bufferPos += length;
				success += length;

				if (count <= 0) {
					break;
				}
			}
		}
		return success;
	}

	/** 
	 * Reads <code>bit_size</code> bits from the input, least significant bit first.
	 * 
	 * @param bit_size The number of bits to read.
	 * @return the bits read
	 */
	private int readBits(int bit_size) throws IOException {
		int finalChunk = 0;
		int boundValue = (1 << bit_size) - 1;
		if (bitCount == 0) {
			finalChunk = bitBuffer = readByte() & 0x000000FF;
		} else {
			finalChunk = bitBuffer >> bitCount;
		}
		for (int shift = 8 - bitCount; shift < bit_size; shift += 8) {
			bitBuffer = 0x000000FF & readByte();
			finalChunk |= bitBuffer << shift;
		}
		bitCount = (bitCount + bit_size) & 7;
		finalChunk &= boundValue;
		return finalChunk;
	}

	/**
	 * Builds the decoding tree for the given code lengths of the symbols 0 to <code>maxSymbol</code>.<br/>
	 * <br/>
	 * RFC 1951 - 3.2.2. Use of Huffman coding in the "deflate" format.
	 */
	private int[] buildTree(byte[] lengths, int maxSymbol) {
		int[] blCount = new int[17];
		int[] u = new int[17];
		for (int i = 0; i < lengths.length; i++) {
			blCount[lengths[i]]++;
		}
		int code = 0;
		blCount[0] = 0;
		for (int i = 1; i <= 16; i++) {
			// first code of bit length i
			u[i] = code = ( code + blCount[i - 1] ) << 1;
		}
		int[] tree = new int[16 + (maxSymbol << 1)];
		int treeIndex = 1;
		for (int symbol = 0; symbol <= maxSymbol; symbol++) {
			byte currentLength = 0;
			if ((currentLength = lengths[symbol]) != 0) {
				int length = u[currentLength]++;
				int treeIndex_ = 0;
				for (int i = currentLength - 1; i >= 0; i--) {
					if ((length & (1 << i)) == 0) {
						// 0-child in the upper 16 bits, created if missing
						int next = tree[treeIndex_] >> 16;
						if (next == 0) {
							tree[treeIndex_] |= (treeIndex << 16);
							treeIndex_ = treeIndex++;
						} else {
							treeIndex_ = next;
						}
					} else {
						// 1-child in the lower 16 bits, created if missing
						int next = tree[treeIndex_] & 0xFFFF;
						if (next == 0) {
							tree[treeIndex_] |= treeIndex;
							treeIndex_ = treeIndex++;
						} else {
							treeIndex_ = next;
						}
					}
				}
				// leaf: sign bit set, symbol in the lower bits
				tree[treeIndex_] =  0x80000000 | symbol;
			}
		}
		return tree;
	}
	/**
	 * Decodes the current block, reading the next block header first if needed.
	 * Decoding pauses when <code>outputLimit</code> is reached; <code>streamComplete</code>
	 * is set once the last block has been decoded.
	 * 
	 * @throws IOException
	 */
	public final void process() throws IOException {
		/* Read block info. */
		if (blockType == 3) {
			lastBlock = readBits(1);
			blockType = readBits(2);
		}

		/* Decode the current block. */
		if (blockType == 0) {
			readStoredBlock();
		} else if (blockType == 1) {
			readFixedBlock();
		} else if (blockType == 2) {
			readTreesAndInflate();
		} else {
			throw new IOException("Invalid block type");
		}

		if (needInput) {
			eof = true;
			needInput = false;
		} else {
			/* Reset state variables. */
			blockType = 3;

			if (lastBlock != 0) {
				streamComplete = true;
			}
		}
	}
	private void readStoredBlock() throws IOException {

		if (storedLength < 0) {
			bitCount = 0;
			storedLength = readBits(16);
			readBits(16);
		}

		/* Copy the raw stored bytes. */
		int length = Math.min(storedLength, Math.max(1, outputLimit - windowPosition()));
		copyBytes(length);
		storedLength -= length;
		if (storedLength > 0) {
			needInput = true;
			return;
		}

		/* Reset state variables. */
		storedLength = -1;
		blockType = 3;
	}

	/**
	 * Builds the fixed huffman trees on first use and decodes the block.
	 */
	private void readFixedBlock() throws IOException {
		if (distanceTree == null) {
			byte[] literalLengths = new byte[288];
			int i = 0;
			for (; i < 144; i++) {
				literalLengths[i] = 8;
			}
			for (; i < 256; i++) {
				literalLengths[i] = 9;
			}
			for (; i < 280; i++) {
				literalLengths[i] = 7;
			}
			for (; i < 288; i++) {
				literalLengths[i] = 8;
			}

			int[] literal = buildTree(literalLengths, 287);
			literalTree = literal;
			byte[] distanceLengths = new byte[32];
			for (i = 0; i < distanceLengths.length; i++) {
				distanceLengths[i] = 5;
			}
			int[] distance = buildTree(distanceLengths, 31);
			distanceTree = distance;
		}
		inflateBlock(); // Just inflate
	}
}
