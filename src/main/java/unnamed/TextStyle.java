/*
 * Holds the font and colors for drawing text, with the shadow color adjusted at construction so it
 * stands out from the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextStyle {
	public int textColor;
	public int shadowColor;
	public int highlightColor;
	public Font font;
	
	public TextStyle(Font font, int textColor, int shadowColor, int highlightColor) {
		this.textColor = 0;
		this.shadowColor = 0;
		this.highlightColor = 0;
		this.font = null;
		this.font = font;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		// The shadow is compared with highlightColor when textColor is -2, otherwise with
		// textColor, and is replaced by that color shifted 50 per channel when their brightness
		// gap is below 25.
		this.shadowColor = ColorUtil.contrastColor(shadowColor, ((textColor == -2) ? highlightColor : textColor));
	}
}
