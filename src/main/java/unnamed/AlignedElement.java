/*
 * Layout marker widget that carries only an alignment code: it paints nothing, reports zero width
 * and is never focused. The static table maps attribute words to these codes, folding "justify"
 * into left and "baseline" into top.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AlignedElement extends Widget
{
	public static int ALIGN_NONE = -1;
	public static int ALIGN_LEFT = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_RIGHT = 2;
	public static int ALIGN_TOP = 3;
	public static int ALIGN_MIDDLE = 4;
	public static int ALIGN_BOTTOM = 5;

	/**
	 * Lookup from attribute word to alignment code, with each code boxed as an Integer; a word not
	 * in the table gets null back.
	 */
	public static Hashtable ALIGNMENTS = new Hashtable(23);

	static 
	{
		ALIGNMENTS.put("left",		new Integer(ALIGN_LEFT));
		ALIGNMENTS.put("center",	new Integer(ALIGN_CENTER));
		ALIGNMENTS.put("right",		new Integer(ALIGN_RIGHT));
		ALIGNMENTS.put("justify",	new Integer(ALIGN_LEFT));
		ALIGNMENTS.put("top",		new Integer(ALIGN_TOP));
		ALIGNMENTS.put("middle",	new Integer(ALIGN_MIDDLE));
		ALIGNMENTS.put("bottom",	new Integer(ALIGN_BOTTOM));
		ALIGNMENTS.put("baseline",	new Integer(ALIGN_TOP));
	}

	public int alignment = ALIGN_LEFT;

	/** CONSTRUCTOR */
	public AlignedElement(int alignment)
	{
		this.alignment = alignment;
	}

	/** Does nothing for this element */
	public final void adjustPosition(int width, int height, boolean modified) {}

	/**
	 * Reporting zero width lets the marker sit in a layout without taking up room.
	 */
	public final int getMinWidth() { return 0; }
	public final int getPreferredWidth() { return 0; }
	public final void paint(Graphics g) {}
	public final boolean isFocused() { return false; }
}
