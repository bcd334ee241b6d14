/*
 * Lays out a left pane, an optional right pane and a main pane side by side. The main pane is
 * wrapped below the side panes when it is wider than the space left, and the whole row is shifted
 * by the parent's alignment. The setters record each pane and also append it as a child.
 * layoutChildren needs the left and main panes set; an exception during layout is swallowed, so
 * the earlier layout stays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TwoPaneLayout extends Container
{
	private Item2 leftPane;
	private Item2 rightPane;

	public Container mainPane;

	public TwoPaneLayout(int s)
	{
		super(s, 3);

		this.leftPane = null;
		this.rightPane = null;
		this.mainPane = null;
	}

	// Horizontal shift of the panes according to the parent's alignment
	private int computeOffset(int size)
	{
		// Alignment 3 right-aligns and 2 centres within the parent layout's originX; anything else
		// gives 0. For example, originX 200 and size 150 give 50 or 25.
		int offset = 0;

		if (this.parent.getAlignment() == 3)
			offset = this.parent.getLayout().originX - size;
		else if (this.parent.getAlignment() == 2)
			offset = (this.parent.getLayout().originX - size) / 2;

		return offset;
	}

	// Places the panes side by side; the main pane wraps below the others when it does not fit
	public final void layoutChildren(int availableWidth, int availableHeight)
	{
		synchronized (this)
		{
			try
			{
				int xLength = 0;

				int yLengthRight = 0;

				int yMaxLength = 0;
				int xMaxFalling = 0;
				int xMaxRising = 0;
				int xMaxLength = 0;
				
				int xLeftPaneStart = 0;
				int xRightPaneStart = 0;
				int xMainPaneStart = 0;
				int yMainPaneStart = 0;

				// A non-positive width or height falls back to the parent's size.
				availableWidth = availableWidth <= 0 ? parent.width : availableWidth;
				availableHeight = availableHeight <= 0 ? parent.height : availableHeight;

				leftPane.layoutChildren(availableWidth, availableHeight);

				availableWidth -= leftPane.width;

				xLength += leftPane.width;

				xRightPaneStart = xLength;
				xMainPaneStart = xLength;

				if (rightPane != null)
				{
					rightPane.layoutChildren(availableWidth, availableHeight);

					availableWidth -= rightPane.width;
					xLength += rightPane.width;

					xMainPaneStart += rightPane.width;
					yLengthRight = rightPane.height;
				}

				mainPane.layoutChildren(availableWidth, availableHeight);

				// For example, with 240 pixels available, a left pane of 60 and a right pane of 40
				// leave 140. A main pane 160 wide then moves to x 0, below the taller side pane.
				if (mainPane.width > availableWidth)
				{
					xMainPaneStart = 0;

					yMainPaneStart = Math.max(leftPane.height, yLengthRight);
					xMaxLength = Math.max(xLength, mainPane.width);
				}
				else
				{
					xMaxLength = xLength + mainPane.width;
				}

				// Height covers the wrapped main pane and both side panes; width is either the row
				// sum or the wider of the side panes and the main pane.
				yMaxLength = Math.max(yMainPaneStart + mainPane.height, Math.max(leftPane.height, yLengthRight));
				setSize(xMaxLength, yMaxLength);

				int delta = 0;

				// The offset uses only the side panes plus the main pane's measured width (prevWidth),
				// not the main pane's full width.
				if (rightPane != null)
					delta = computeOffset(leftPane.width + rightPane.width + mainPane.getLayout().prevWidth);
				else
					delta = computeOffset(leftPane.width + mainPane.getLayout().prevWidth);

				// Both side panes keep y 0, because xMaxFalling and xMaxRising are never changed
				// from 0.
				leftPane.setPosition(xLeftPaneStart + delta, xMaxFalling);

				if (rightPane != null)
					rightPane.setPosition(xRightPaneStart + delta, xMaxRising);

				mainPane.setPosition(xMainPaneStart + delta, yMainPaneStart);
			} catch (Exception ignore)
			{
			}
		}
	}

	public final void setLeftPane(Item2 p)
	{
		this.leftPane = p;
		this.appendChild(p);
	}

	public final void setMainPane(Container p)
	{
		this.mainPane = p;
		this.appendChild(p);
	}

	public final void setRightPane(Item2 p)
	{
		this.rightPane = p;

		if (p != null)
			this.appendChild(p);
	}

	/**
	 * Painting is left entirely to Container, and paintContent adds nothing of its own.
	 */
	public final void paint(Graphics g)
	{
		super.paint(g);
	}

	public final void paintContent(Graphics g) {}
}
