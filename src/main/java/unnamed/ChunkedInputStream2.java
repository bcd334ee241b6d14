/*
 * Presents a Vector of byte arrays as one continuous InputStream. A cursor made of chunkIndex and
 * chunkOffset walks the arrays in order, while position counts consumed bytes against length.
 * Every read path moves to the next Vector element only once the current array is used up, so the
 * arrays must together hold at least length bytes. reset rewinds the counters and reloads the
 * first array, and the constructor calls it so currentChunk is set before any read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

 public final class ChunkedInputStream2 extends InputStream
  implements Theme,ChunkSource
 {
  
  private Vector chunks = null;
  
  public int length = 0;
  
  private int position = 0;
  
  private byte[] currentChunk = null;
  
  private int chunkOffset = 0;
  
  private int chunkIndex = 0;
  
  public ChunkedInputStream2 (int ownerId, Vector chunks, int length)
  {
   this.chunks = chunks;
   this.length = length;
   // reset's IOException is swallowed here; reset loads an array only when length is nonzero, so a
   // zero length leaves currentChunk null and every read returns -1 before touching it.
   try { reset(); } catch (IOException e) { }
 }
 
 public final int read(byte[] b)
  throws IOException
 {
  return this.read(b, 0, b.length);
 }
 
 public final int read(byte[] destination, int offset, int requestedBytes) 
  throws IOException
 {
  if (this.position >= this.length)
   return -1;
  int totalBytesRead = 0;
  // Clamps the request to the bytes left: with length 100, position 90 and a request of 32, only
  // 10 are read.
  int bytesToRead = requestedBytes > this.length - this.position ?
                    this.length - this.position : requestedBytes;
  while (totalBytesRead < bytesToRead) 
  {
   // The switch to the next array happens lazily, before copying, so an array that ends exactly at
   // a read boundary is only left when more bytes are wanted.
   if (this.chunkOffset >= this.currentChunk.length) 
   {
    this.chunkOffset = 0;
    this.currentChunk = (byte[])this.chunks.elementAt(++this.chunkIndex);
   }
   // Copies the smaller of what remains in this array and what is still wanted; with 5 left in the
   // array and 12 wanted, 5 are copied and the next pass fetches a new array for the other 7.
   int int24 = this.currentChunk.length - this.chunkOffset;
   if (int24 > bytesToRead - totalBytesRead)
    int24 = bytesToRead - totalBytesRead;
   System.arraycopy(this.currentChunk, this.chunkOffset, destination, totalBytesRead + offset, int24);
   totalBytesRead += int24;
   this.chunkOffset += int24;
  }
  this.position += totalBytesRead;
  return totalBytesRead;
 }
 
 public final int read()
  throws IOException
 {
  if (this.position >= this.length)
   return -1;
  if (this.chunkOffset >= this.currentChunk.length) 
  {
   this.chunkOffset = 0;
   this.currentChunk = (byte[])this.chunks.elementAt(++this.chunkIndex);
  }
  this.position ++;
  // Masking maps a byte such as -1 to 255, so data can never be mistaken for the -1 end marker.
  return currentChunk[this.chunkOffset ++] & 255;
 }
 
 // Decodes UTF-8 encoded bytes (one to three bytes per char) into the given char array.
 public final int readChars(char[] destination, int offset, int chunkLen)
  throws IOException
 {
  if (this.position >= this.length)
            return -1;
  int readChars = 0;
  int d1 = 0;
  int d2 = 0;
  int d3 = 0;
  int d4 = 0;
  int d5 = 0;
  int remainingBytes = this.length - this.position;
  // The loop runs while at least one byte remains, so the final byte of the stream is decoded too.
  while (readChars < chunkLen && remainingBytes > 0) 
  {
   if (this.chunkOffset >= this.currentChunk.length) 
   {
    this.chunkOffset = 0;
    this.currentChunk = (byte[])this.chunks.elementAt(++this.chunkIndex);
   }
   d1 = currentChunk[this.chunkOffset ++] & 255;
   this.position ++;
   remainingBytes --;
   int readBytes;
   // A byte above 127 starts a multi-byte sequence: a lead byte whose top four bits are 1110 takes
   // two more bytes, any other takes one.
   if (d1 > 127) 
   {
    // When too few bytes remain, decoding stops with the lead byte already consumed and counted in
    // position.
    if (remainingBytes < 1)
     break;
    if (this.chunkOffset >= this.currentChunk.length) 
    {
     this.chunkOffset = 0;
     this.currentChunk = (byte[])this.chunks.elementAt(++this.chunkIndex);
    }
    d2 = currentChunk[this.chunkOffset ++] & 255;
    this.position ++;
    remainingBytes --;
    if (d2 > 255)
        { throw new IOException("Bad Data on stream " + d2); }
    if ((d1 & 240) == 224)
    {
   if (remainingBytes < 1)
     break;
    if (this.chunkOffset >= this.currentChunk.length) 
    {
     this.chunkOffset = 0;
     this.currentChunk = (byte[])this.chunks.elementAt(++this.chunkIndex);
    }
    d3 = currentChunk[this.chunkOffset ++];
    this.position ++;
    remainingBytes --;
    if (d3 > 255)
        { throw new IOException("Bad Data on stream " + d3); }
    readBytes = Utf8.packChar3(d1, d2, d3);
    }
    else
    {      
    readBytes = Utf8.packChar2(d1, d2);
    if (BrowserCanvas.deviceMakerId == 2)
    {
        if(readBytes == 160)
            readBytes = ' ';
    }
    }
   } else 
   readBytes = d1;
   destination[offset+readChars] = 0;
   destination[offset+readChars] = (char)readBytes;
   readChars ++;
  }

  // Returns -1 instead of 0 when no char was produced, so callers see it as end of data.
  if (readChars == 0)
            return -1;
  else {
  return readChars;
  }
 }
 
 public final synchronized void reset()
  throws IOException
 {
  this.position = 0;
  this.chunkOffset = 0;
  this.chunkIndex = 0;
  if (this.length != 0)
   this.currentChunk = (byte[])this.chunks.elementAt(this.chunkIndex);
 }
 
 public final int available()
 {
  // Counts undelivered bytes, not bytes still held in the arrays.
  return this.length - this.position;
 }
}
