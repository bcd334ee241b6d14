package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Form2 extends ListenerList implements Drawable {
    public int x;
    public int y;
    public int width;
    public int height;

    public String title;

    public boolean focusable = true;
    public boolean visible = true;

    public String hint = null;
    public String subtitle = null;
    public int borderColor = 0x00ffffff;
    public int focusColor = 0x0030aec7;
    public int fillColor = BrowserCanvas.accentColor;

    public int selectedIndex = 0;

    public int extra;
    public boolean focused = false;

    /**
     * Builds a Form2.
     *
     * @param x       the X position
     * @param y       the Y position
     * @param width   the width in pixels
     * @param height  the height in pixels
     * @param title   the title
     */
    public Form2(int x, int y, int width, int height, String title) {
	this.setBounds(x, y, width, height);
	this.title = title;
    }

    /**
     * Requests a repaint of the form's area.
     */
    public final void requestRepaint() {
        BrowserCanvas canvas = BrowserCanvas.getInstance();
	// Uses the stored bounds, so setBounds must run before repainting a moved form.
	canvas.repaintRegion(this.x, this.y, this.width, this.height);
    }

    /**
     * Breaks a string into chunks that fit within a given width (this method is
     * useful for line-wrapping text).
     *
     * Breaks on spaces where possible.
     *
     * @param str   the string to split.
     * @param width the maximum chunk size
     * @param f     the font on which to measure text widths
     *
     * @return a Vector of String segments all of which are <= width
     * pixels wide. A hard break will occur on all \n characters.
     */
    public static final Vector wrapText(String str, int width, Font f) {
        // Null gives an empty list.
        if (str == null) {
	    return new Vector();
	}

        Vector lines = new Vector();

        int start = 0;
        int end = 0;
        int lastSpace = 0;

        while (start < str.length()) {
            // skip spaces
            while (start < str.length() && str.charAt(start) == ' ') {
                start++;
            }
            lastSpace = 0;
            for (end = 0; start + end < str.length(); end++) {
                // break on newline.
                if (str.charAt(start + end) == '\n') {
                    break;
                }

                // check line width; if new part not too wide, keep
                // adding to current part (line)
                // a space may hang past the width; any other character must fit
                int upTo = (str.charAt(start + end) == ' ') ? end : end + 1;
                if (f.stringWidth(str.substring(start, start + upTo)) <= width) {
                    if (str.charAt(start + end) == ' ') {
                        // Break point is just after the space, so the line keeps its trailing
                        // space.
                        lastSpace = end + 1;
                    }
                } else {
                    if (lastSpace != 0) {
                        end = lastSpace;
                    } else {
		        // No space seen: break before the character that overflowed,
		        // but always take at least one character.
		        end = Math.max(end, 1);
		    }
                    break;
                }
            }

            // add part (line) to vector
            lines.addElement(str.substring(start, start + end));
            start += end;

            // check for hard break
            if(start < str.length() && str.charAt(start) == '\n') {
                start++;
            }
        }

        return lines;
    }

    /**
     * Sets the bounds (X,Y,width,height) of the form.
     */
    public final void setBounds(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    /**
     * Returns the default text color, which should contrast
     * with the fill color.
     */
    public final int getDefaultColor() {
        return 4210752;
    }

    /**
     * Paints the background as a flat rectangle.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(this.fillColor);
        // Fills from (0,0), not from x and y, so g is expected to be relative to the form.
        g.fillRect(0, 0, this.width, this.height);
    }

    /**
     * Paints the content. This method has to be provided by subclasses.
     */
    public abstract void paintContent(Graphics g);
} // Form2
