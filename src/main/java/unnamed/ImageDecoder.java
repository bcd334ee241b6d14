/*
 * Reads image sizes from headers and turns image bytes into MIDP Image frames. readImageSet only
 * fills width and height through parseHeader, while parseImage runs readImages from offset 0 to
 * decode whole images. Type 0x1011 is scanned as a JPEG marker stream, 0x1001 is read at fixed
 * offsets, and 0x1010 is a width and height pair followed by size-prefixed chunks.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes image data into image sets and reads image dimensions from the
 * image headers.
 */
public final class ImageDecoder implements Drawable {

	/**
	 * Returns by what percentage the image exceeds the layout on its worse axis, never below 100;
	 * e.g. 300x100 in 200x200 gives w 150, h 100, result 150.
	 */
	public static final int scaleFactor(int width, int height, int layoutWidth, int layoutHeight) {
		int h = 100;
		int w = 100;
		if (width > layoutWidth)
			w = (100 * width) / layoutWidth;
		if (height > layoutHeight)
			h = (100 * height) / layoutHeight;
		return Math.max(w, h);
	}

	/**
	 * a is the low byte and b the high byte; masking with 0xFF drops sign extension, so (0x34,
	 * 0x12) gives 0x1234 and (-1, 0) gives 255.
	 */
	public static final int toUnsignedShort(byte a, byte b) {
		return (a & 0xFF) | ((b & 0xFF) << 8);
	}

	static private ImageInfo parseHeader(byte[] data, int size, int type) {
		ImageInfo imageSet = new ImageInfo();

		if (type == 0x1001 && size > 23) {
			imageSet.width = toUnsignedShort(data[19], data[18]);
			imageSet.height = toUnsignedShort(data[23], data[22]);
		}

		if (type == 0x1010 && size > 3) {
			imageSet.width = toUnsignedShort(data[1], data[0]);
			imageSet.height = toUnsignedShort(data[3], data[2]);
		}

		if (type == 0x1011) { // jpeg: find the SOI marker, then walk the segments up to a SOF marker
			int i = 0;
			int imax = size;
			while (true) {
				if ((i < imax - 3) && (data[i] == -1 && data[(i + 1)] == -40
						&& data[(i + 2)] == -1))
					break;
				if (i >= imax - 10) {
					break;
				}
				i++;
			}
			i += 2;
			if (i >= imax - 10) {
				return imageSet;
			}
			while (true) {
				if ((i < imax - 3) && (data[i] == -1) && (data[(i + 1)] != -1)) {
					if (i >= imax - 10)
						return imageSet;
					i++;
					// Signed bytes -64..-61, -59..-57, -55..-53 and -51..-49 are markers
					// 0xC0-0xC3, 0xC5-0xC7, 0xC9-0xCB and 0xCD-0xCF; with i on the marker byte,
					// height sits at i+4 and width at i+6.
					if (((data[i] >= -64) && (data[i] <= -61))
							|| ((data[i] >= -59) && (data[i] <= -57))
							|| ((data[i] >= -55) && (data[i] <= -53))
							|| ((data[i] >= -51) && (data[i] <= -49))) {
						imageSet.height = toUnsignedShort(data[(i + 5)],
								data[(i + 4)]);

						imageSet.width = toUnsignedShort(data[(i + 7)],
								data[(i + 6)]);
						return imageSet;
					}
					// Other segments are skipped by their big-endian length, which counts its own
					// two bytes, so i lands on the segment's last byte and the else branch steps
					// on.
					if ((i = i + toUnsignedShort(data[(i + 2)], data[(i + 1)])) >= imax - 10) {
						return imageSet;
					}
				} else {
					i++;
					if (i >= imax - 10)
						return imageSet;
				}
			}
		}
		return imageSet;
	}

	static public final ImageInfo parseImage(byte[] data, int size, int type) {
	
		ImageInfo imgset = readImages(data, 0, size, type);
	
		return imgset;
	}

	static public final ImageInfo readImageSet(byte[] data, int size, int type) {
		ImageInfo imageSet = parseHeader(data, size, type);
		return imageSet;
	}

	public static final ImageInfo readImages(byte[] buffer, int start,
			int size, int type) {
		ImageInfo imageSet = new ImageInfo();
		if ((type == 0x1001) || (type == 0x1011)) {
			// Only JPEG and PNG images are part of the ImageInfo approach.

			imageSet.frames = new Image[] { Image.createImage(buffer, start,
					size) };

		} else if (type == 0x1010) {

			// image width
			int i = start;
			int end = Math.min(start + size, buffer.length);
			int width = ByteUtil.getShort(buffer, i);
			i += 2;

			// image height
			int height = ByteUtil.getShort(buffer, i);
			int totalSize = width * height;
			int numberImages = 1;
			// One chunk per started 8192 pixels: 200x100 is 20000 pixels, 20000 / 8192 = 2
			// remainder 3616, so 3 chunks.
			if (totalSize > 8192) {
				numberImages = totalSize / 8192;
				if (totalSize % 8192 != 0) {
					numberImages++;
				}
			}

			i += 2;
			// every chunk takes at least two skipped bytes and a four byte size
			if (numberImages > (end - i) / 6) {
				throw new IllegalArgumentException();
			}
			imageSet.frames = new Image[numberImages];

			for (int c = 0; c < numberImages; c++) {
				if (end - i < 6) {
					throw new IllegalArgumentException();
				}
				i += 2; // skip two bytes
				// read size. (int). then read so many bytes,
				int read = ByteUtil.getInt(buffer, i);
				if ((read < 0) || (read > end - i - 4)) {
					throw new IllegalArgumentException();
				}

				imageSet.frames[c] = Image.createImage(buffer, i += 4, read);
				i += read;
			}
		}
		return imageSet;
	}

}
