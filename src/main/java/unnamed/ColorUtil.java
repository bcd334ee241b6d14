/*
 * Keeps a text color readable on a background by checking the brightness gap between them and, if
 * it is too small, returning the background pushed 50 units per channel away from the text. Colors
 * are 0xRRGGBB ints; a negative value on either side is returned unchanged.
 */
package unnamed;

public final class ColorUtil {
	private static int threshold = 25;
	public static int white = 16777215;
	public static int black = 0;
	
	private static int luminance(int color) {
		// Weighted brightness (3R + 6G + B) / 10 in 0..255; white gives 2550 / 10 = 255.
		return (((color & 16711680) >> 16) * 3 + ((color & '\uff00') >> 8) * 6 + (color & 255)) / 10;
	}
	
	public static final int contrastColor(int textColor, int backgroundColor) {
		if (textColor >= 0 && backgroundColor >= 0) {
			int difference;
			int textLuminance = luminance(textColor);
			int backgroundLuminance = luminance(backgroundColor);
			// The gap must be at least threshold (25). Each channel below wraps modulo 256 through
			// & 255 rather than clamping: red 30 darkened by 50 becomes 236.
			if ((difference = textLuminance > backgroundLuminance ? textLuminance - backgroundLuminance : backgroundLuminance - textLuminance) < threshold) {
				int red = (backgroundColor & 16711680) >> 16;
				int green = (backgroundColor & '\uff00') >> 8;
				int blue = backgroundColor & 255;
				int newRed;
				int newGreen;
				int newBlue;
				if (textLuminance < backgroundLuminance) {
					newRed = red - 2 * threshold & 255;
					newGreen = green - 2 * threshold & 255;
					newBlue = blue - 2 * threshold & 255;
				} else {
					newRed = red + 2 * threshold & 255;
					newGreen = green + 2 * threshold & 255;
					newBlue = blue + 2 * threshold & 255;
				}
				return newRed << 16 | newGreen << 8 | newBlue;
			}
			return textColor;
		}
		// A negative text or background color skips the adjustment.
		return textColor;
	}
}
