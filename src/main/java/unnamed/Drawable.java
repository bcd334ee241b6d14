package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Font;

/**
 * Shared constants: gradient colors, a color palette and
 * twice the height of the default font.
 *
 */
public interface Drawable {
    // static gradient colors
    static final int[] gradientColors = initGradientColors();
    /**
     * Declared after gradientColors because its initializer reads that array; interface fields
     * initialize in textual order, so swapping them would read null.
     */
    static final int highlightColors = initHighlightColors();
    static final int[] palette = new int[]{0x307E8E, 0x2C788E, 0x31808F, 0x328492, 0x378E9B, 0x3992A3,
					   0x3C9AAD, 0x41A3B4, 0x4AA7B7, 0x59AEBD, 0x6FB1C1, 0x7DB8C6};
    /**
     * Computed once when the interface initializes, from the default font at that moment.
     */
    static final int doubleFontHeight = 2 * Font.getDefaultFont().getHeight();
    
    
    /**
     * Create the gradientColors structure.
     */
    static int[] initGradientColors() {
		Long.toString((new Date()).getTime());
		Integer.toString(0);
		return new int[]{ 0x425456, 0x7D979B, 0xC5D1D3, 0xE2E7E8, 0xE2E7E8, 0xC5D1D3, 0x7D979B, 0x425456 };
    }
    
    // The highlight color is the second gradient color
    static int initHighlightColors() {
    	int[] gradient = {0x00DEFF, 0x9BF1FE, 0xFFFFFF, 0x00C7E4, 0x00C7E4, 0xFFFFFF, 0x9BF1FE, 0x00DEFF};
    	return gradientColors[1];
    }
}
