/*
 * A separator item that cannot be selected and draws nothing, only taking up space. It is 2 pixels
 * thick, with the given length across (orientation 1) or down (orientation 2).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplitPane extends Item2 implements Drawable
{
	private byte orientation;

	public SplitPane(Attributes attributes)
	{
		// The length comes from attribute key 14066. If key 13028 is neither "horizontal" nor
		// "vertical", the orientation stays 0 and no size is set.
		int dim = attributes.decimalByKey(14066);

		if (attributes.matchesKey(13028, "horizontal", false))
		{
			this.orientation = 1;
			this.setSize(dim, 2);
		}
		else if (attributes.matchesKey(13028, "vertical", false))
		{
			this.orientation = 2;
			this.setSize(2, dim);
		}
	}

	public SplitPane(byte type, int part)
	{
		this.orientation = type;

		if (type == 1)
			this.setSize(part, 2);
		else if (type == 2)
			this.setSize(2, part);
	}
	
	public final boolean isVertical() {
		if (this.orientation == 2) {
			return true;
		}
		return false;
	}
	
	public final boolean isSelectable() 
	{
		return false;
	};
	
	public final void paint(Graphics g) {
	};
}
