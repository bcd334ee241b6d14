/*
 * Constants inherited by implementing classes: a "0" string, three int tables and a row height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Theme{

    public static final String zeroText = Integer.toString(0);

    public static final int[] shadeColors = new int[]{
        14870504,
        12964307,
        8230811,
        4346966};

    public static final int[] accentColors = new int[]{
        57087,
        10220030,
        16777215,
        51172};

    public static final int[] paletteColors = new int[]{
        3178126,
        2914446,
        3244175,
        3310738,
        3640987,
        3773091,
        3971757,
        4301748,
        4892599,
        5877437,
        7320001,
        8239302};

    /**
     * One and a half default font heights, rounded down: a 13-pixel font gives 39 / 2 = 19.
     */
    public static final int rowHeight = 3 * Font.getDefaultFont().getHeight() / 2;

}
