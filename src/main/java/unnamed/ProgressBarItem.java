/*
 * Draws a horizontal filled bar whose height, width, colour and alignment come from attributes in
 * a DataSource, measured against the canvas label width. The constructor computes the size and x
 * offset once, and paint then fills a rectangle inside a box padded by half the default font
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBarItem
        extends Widget
        implements Theme {

    private int color = 0;

    public int offsetX = 0;
    /**
     * Half the default font height is reserved in the item height around the bar: with a 16-pixel
     * font it is 8, so the bar starts 4 below the top and leaves 4 below.
     */
    private static int halfFontHeight = Font.getDefaultFont().getHeight() >> 1;

    public final void paint(Graphics gr) {
        gr.setColor(color);
        gr.fillRect(offsetX, halfFontHeight >> 1, width - 1, height - halfFontHeight);
    }

    public ProgressBarItem(int tagType, DataSource ds, HtmlTag tag) {

        BrowserCanvas canvas = BrowserCanvas.getInstance();
        int pageWidth = canvas.getLabelWidth();
        int desiredWidth = pageWidth;
        int desiredHeight = 1;
        offsetX = 0;
        String height;
        // A height that does not parse to a positive number keeps the default of 1.
        if ((height = ds.getString(14066)) != null) {
            int iVal;
            if ((iVal = Escaper.parseIntAt(height, 0)) > 0) {
                desiredHeight = iVal;
            }
        }

        int color;
        if ((color = ds.getInt(10811)) != -1) {
            this.color = color;
        }

        String width;
        // Example with a page width of 176: "50%" gives 88 and "300" is capped at 176; zero,
        // negative or unparsable values keep the full width.
        if ((width = ds.getString(12009)) != null && width.length() > 0) {
            // width given in percent of the page width or in pixels
            if (width.charAt(width.length() - 1) == '%') {
                final int percent;
                if ((percent = Escaper.parseIntAt(width.substring(0, width.length() - 1), 0)) > 0) {
                    desiredWidth = pageWidth * percent / 100;
                }
            } else {
                final int iVal;
                if ((iVal = Escaper.parseIntAt(width, 0)) > 0) {
                    if (iVal < pageWidth) {
                        desiredWidth = iVal;
                    } else {
                        desiredWidth = pageWidth;
                    }
                }
            }
        }
        String align;
        if ((align = ds.getString(10300)) != null) {
            if (align.equals("right")) {
                offsetX = pageWidth - desiredWidth;
            } else if (align.equals("center")) {
                // Centering needs a gap of at least 2: with a page of 176 and a bar of 88 the
                // offset is 44.
                int iVal;
                if ((iVal = (pageWidth - desiredWidth)) > 1) {
                    offsetX = iVal / 2;
                }
            }
        }
        this.width = desiredWidth;
        this.height = desiredHeight + halfFontHeight;
        setDirty(true);
        this.color = tag.getIndex();
    }

    /**
     * Returns false whatever the bar's size or position.
     */
    public final boolean isVisible() {
      return false;
    }
}
