/*
 * Holds one record with a serial, url, label and optional image, decoded from bytes in either of
 * two formats. One format is tagged: a byte 30, one more byte, then fields of a 2-byte kind, a
 * 2-byte length and a value. The other is the text "serial url label". buildPacket writes the
 * tagged form. getImage decodes the image bytes lazily and caches the result.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourcePacket
{
 public int kind = 0;
 public long serial = 0;
 public String url = null;
 public String label = null;
 public byte[] imageData = null;
 public Image image = null;
 
 public final Image getImage()
 {
  // The image is decoded from imageData only once; later calls return the cached Image.
  if ((imageData != null) && (image == null))
  {
   image = Image.createImage(imageData, 0, imageData.length);
  }
  
  return image;
 }
 
 
 public ResourcePacket(int kind, byte[] data) throws Exception
 {
  this.kind = kind;
  
  int i = 0;
  
  // packets starting with 30 are type/length/value encoded, others are "serial url label"
  if (data[i] == 30)
  {
   // Skips the two header bytes that buildPacket writes.
   i = 2;

   // Fields are read while more than four bytes remain after i.
   while (i + 4 < data.length)
   {
    final int fieldKind = ByteUtil.getShort(data, i);
    final int fieldValLength = ByteUtil.getShort(data, i + 2);
    i += (2 * 2);
    parseField(fieldKind, data, i, fieldValLength);
    i += fieldValLength;
   }
  }
  else
  {
   int j = 0;
   int k = 0;

   while (data[i] != ' ')
    i++;
   
   j = i;
   
   i++;
   
   while (data[i] != ' ')
    i++;
   
   k = i;
   
   try
   {
    // If UTF-8 is unsupported, the platform default encoding is used instead.
    serial = Long.parseLong(new String(data, 0, j, "UTF-8"));
   }
   catch (UnsupportedEncodingException uee)
   {
    serial = Long.parseLong(new String(data, 0, j));
   }
   
   try
   {
    url = new String(data, j + 1, k - (j + 1), "UTF-8");
   }
   catch (UnsupportedEncodingException uee)
   {
    url = new String(data, j + 1, k - (j + 1));
   }
   
   try
   {
    label = new String(data, k + 1, data.length - (k + 1), "UTF-8");
   }
   catch (UnsupportedEncodingException uee)
   {
    label = new String(data, k + 1, data.length - (k + 1));
   }
  }
 }
 
 
 /**
  * Stores one decoded field by kind: 1 serial, 2 label, 3 url, 7 image; other kinds are ignored.
  */
 private void parseField(int fieldKind, byte[] data, int startPos, int length)
 {
  // field 1: serial
  if (1 == fieldKind)
  {
   try
   {
    serial = Long.parseLong(new String(data, startPos, length, "UTF-8"));
   }
   catch (UnsupportedEncodingException uee)
   {
    serial = Long.parseLong(new String(data, startPos, length));
   }
   
   return;
  }
  
  // field 7: image
  if (7 == fieldKind)
  {
   try
   {
    imageData = new byte[length];
    System.arraycopy(data, startPos, imageData, 0, length);
    // If decoding fails, image stays null but imageData is kept, so getImage tries again later.
    image = Image.createImage(data, startPos, length);
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
   
   return;
  }

  String fieldValue;
  
  try
  {
   fieldValue = new String(data, startPos, length, "UTF-8");
  }
  catch (UnsupportedEncodingException uee)
  {
   fieldValue = new String(data, startPos, length);
  }
  
  // field 2: label
  if (2 == fieldKind)
  {
   label = fieldValue;
   
   return;
  }
  
  // field 3: url
  if (3 == fieldKind)
  {
   url = fieldValue;
  }
 }
 
 
 public static final byte[] encodeUtf8(String s)
 {
  try
  {
   return s.getBytes("UTF-8");
  }
  catch (UnsupportedEncodingException uee)
  {
   return s.getBytes();
  }
 }
 
 
 public static final byte[] buildPacket(String label, String url, long serial, byte[] imageData)
 {
  if (!url.startsWith("http://") && !url.startsWith("https://"))
  {
   url = "http://" + url; //$NON-NLS-1$
  }
  
  int dataLength = 0;
  final byte[] serialData = (serial + "").getBytes(); //$NON-NLS-1$
  final byte[] labelData = encodeUtf8(label);
  final byte[] urlData = encodeUtf8(url);

  int headerLength = 2; // encoding token + one zero byte
  
  headerLength += serialData.length + 4; // t:type(2 bytes) + l:length(2 bytes) + v:value

  headerLength += urlData.length + 4; // t:type(2 bytes) + l:length(2 bytes) + v:value

  headerLength += labelData.length + 4; // t:type(2 bytes) + l:length(2 bytes) + v:value

  dataLength += headerLength;

  if (null != imageData)
  {
   dataLength += 4 + imageData.length;
  }
  
  int i = 0;

  final byte[] tlve = new byte[dataLength];
  
  tlve[i++] = 30;
  tlve[i++] = 0;
  
  i = writeField(1, serialData, tlve, i);
  i = writeField(3, urlData, tlve, i);
  i = writeField(2, labelData, tlve, i);

  if (null != imageData)
  {
   i = writeField(7, imageData, tlve, i);
  }
  
  return tlve;
 }
 
 
 /**
  * Writes kind, length and value at destPos and returns the position just after the field.
  */
 private static int writeField(int fieldKind, byte[] fieldValue, byte[] targetBuf, int destPos)
 {
  int tmpPos = destPos;

  ByteUtil.putShort(fieldKind, targetBuf, tmpPos);
  tmpPos += 2;

  ByteUtil.putShort(fieldValue.length, targetBuf, tmpPos);
  tmpPos += 2;

  ByteUtil.copy(fieldValue, 0, targetBuf, tmpPos, fieldValue.length);
  tmpPos += fieldValue.length;
  
  return tmpPos;
 }
}
