package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseTextBox extends EventSource implements UiConstants
{
    public String title;
    public int left,top;
    public int width, height;

    public boolean visible = true;
    public boolean enabled = true;
    public String hint = null;

    public String subtitle = null;
    public int backgroundColor = 0xFFFFFF;
    public int textColor = 0x30AEC7;
    public int fillColor = BrowserCanvas.backgroundColor;
    public int padding = 0; // отступ по краям
    
    public boolean selected = false;
    public int cachedHeight;

    public BaseTextBox(int left, int top, int width, int height,String val) {
        setBounds(left,top,width,height);
        this.title = val;
    }

    public abstract void paint(Graphics g);

    public final void refresh()
    {
        BrowserCanvas bc = BrowserCanvas.getInstance();
        // Repaints only this box's own rectangle.
        bc.repaintRect(this.left, this.top, this.width, this.height);
    }

    // wraps long text to some width using specified font
	public static final Vector wrapText(String text, int width, Font font)
	{
    	// Null text yields an empty list rather than null.
    	if (text == null) return new Vector();
    	
    	Vector result = new Vector();
    	int startPos = 0;
    	
    	while (startPos < text.length())
    	{
        	// Leading spaces of every line are skipped, so no wrapped line starts with a space.
        	while (startPos < text.length() && text.charAt(startPos) == ' ')
        		startPos++;
        	
    		int pos = 0, spaceIndex = 0;
    		while (startPos + pos < text.length()) {
    		    if (text.charAt(startPos + pos) == '\n')
    		        break;
            	// This measures the text up to and including pos; a space at pos may hang past the width.
            	// Once it is too wide, the line ends after the last space, which stays on the line. With
            	// no space, the line drops the last character that was added.
            	int upTo = text.charAt(startPos + pos) == ' ' ? pos : pos + 1;
            	if (font.stringWidth(text.substring(startPos, startPos + upTo)) > width)
            	{
            		pos = spaceIndex != 0 ? spaceIndex : Math.max(pos, 1);
            		break;
            	}
        		if (text.charAt(startPos + pos) == ' ')
        			spaceIndex = pos + 1;

        		pos++;
    		}
            // create the string using current positions
    		String line = text.substring(startPos, startPos + pos);
    		result.addElement(line);
    		startPos += pos;
            if (startPos < text.length()) {
                // The newline that ended the line is consumed and never appears in the output.
                if (text.charAt(startPos) == '\n')
                    startPos++;
            }
    	}

    	return result;
	}
    
    public final void setBounds(int x, int y, int width, int height) {
    	left = x;
    	top = y;
    	this.width = width;
    	this.height = height;                
    }

    // get text color for default state
    public final int getTextColor() {
        return 0x404040;
    }

    public final void paintBackground(Graphics g)
    {
        g.setColor(fillColor);
        // Fills from 0,0, so the caller must already have translated to this box's origin.
        g.fillRect(0, 0, this.width, this.height);
    }

}
