/*
 * Shared UI constants: colour tables, an id seed, and a line spacing taken from the default font
 * when the interface is initialized.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Font;

public interface UiConstants {
    public static final String idSeed = initIdSeed();
    public static final int[] shadowColors = initShadowColors();
    public static final int[] highlightColors = {0xdeff, 0x9bf1fe, 0xffffff, 0xc7e4};
    public static final int[] palette = {0x307e8e, 0x2c788e, 0x31808f, 0x328492, 0x378e9b, 0x3992a3, 0x3c9aad, 0x41a3b4, 0x4aa7b7, 0x59aebd, 0x6fb1c1, 0x7db8c6};
    /**
     * Integer maths: a font height of 13 gives 39 / 2 = 19.
     */
    public static final int lineSpacing = 3 * Font.getDefaultFont().getHeight() / 2;

    static String initIdSeed() {
        Long.toString(new Date().getTime());
        // The timestamp string above is discarded; the seed is always "0".
        return Integer.toString(0);
    }

    static int[] initShadowColors() {
        Integer.toString(0);
        return new int[]{0xe2e7e8, 0xc5d1d3, 0x7d979b, 0x425456};
    }
}
