/*
 * A numbered pop-up menu of up to eight actions, each labelled by StringTable text for its action
 * id. showAt sizes and places it and marks it for a full repaint. paintContent draws either the
 * whole menu or only the previous and current highlighted rows. The menu registers itself as its
 * own listener, so onItemChanged maps incoming key states to highlight moves and to
 * notifyListeners calls with event 5, 6, 8 or 9.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends Form2 implements LayoutListener
{
	/**
	 * Every per-item array has 8 entries, and addItem writes at itemCount without checking the
	 * size.
	 */
	private String[] items;
	private int[] itemActions;

	private boolean[] itemEnabled;
	private boolean[] itemHasArrow;

	private int itemCount;
	public int selectedItemOffset;

	/**
	 * -1 means no enabled item could be highlighted; the selection keys are then ignored.
	 */
	private int highlightIndex;
	private int maxItemWidth;

	private Font menuFont;

	public int arrowOffset;
	public int scrollTarget;

	private int arrowWidth;

	public PopupMenu(int initialWidth, int initialHeight)
	{
		super(0, 0, initialWidth, initialHeight, null);

		this.items = new String[8];
		this.itemActions = new int[8];
		this.itemEnabled = new boolean[8];
		this.itemHasArrow = new boolean[8];
		this.itemCount = 0;
		this.maxItemWidth = -1;

		super.focusable = false;
		this.visible = false;

		this.menuFont = BrowserCanvas.smallFont;
		this.addListener(this);

		// The inherited fields act as colours here: selectedIndex is the normal text colour,
		// fillColor the fill of the previously highlighted row, borderColor the highlighted text
		// and focusColor the highlight bar.
		this.selectedIndex = 0x464A4C;
		this.fillColor = 0xE8F2F8;
		this.borderColor = 0xFFFFFF;
		this.focusColor = 0x7CBFCC;

		// Width of the submenu arrow. For example, a font height of 16 gives (16 - 6) * 173 / 200
		// = 8.
		this.arrowWidth = (this.menuFont.getHeight() - 6) * 173 / 200;
	}

	public final void showAt(int x, int y, boolean reverse)
	{
		// Each row is the font height plus 5, the last row plus 4, and 3 is added at the end. For
		// example, font height 16 and 4 items give 21*3 + 20 + 3 = 86.
		int menuHeight = (this.menuFont.getHeight() + 5) * (this.itemCount - 1) + (this.menuFont.getHeight() + 4) + 3;
		// Room for the widest label plus the "N " number prefix, measured with "8 ", plus 5 pixels
		// of padding.
		int menuWidth = this.maxItemWidth + this.menuFont.stringWidth("8 ") + 2 + 3;
		int menuX = x;
		int menuY = y;

		// A y of 0 puts the menu at the bottom of the screen, above the status bar unless reverse
		// is true. Any other y is pulled up so that the menu ends 6 pixels above the status bar.
		if (y == 0)
		{
			if (reverse)
				menuY = ((Displayable)BrowserCanvas.getInstance()).getHeight() - menuHeight - 2 - 1;
			else
				menuY = ((Displayable)BrowserCanvas.getInstance()).getHeight() - menuHeight - BrowserCanvas.getInstance().statusBarHeight - 2 - 1;
		}
		else
		{
			int limit = ((Displayable)BrowserCanvas.getInstance()).getHeight() - BrowserCanvas.getInstance().statusBarHeight - 6;

			if (menuY + menuHeight > limit)
				menuY = limit - menuHeight;
		}

		this.arrowOffset = (menuWidth * 9 / 10);

		int screenWidth = ((Displayable)BrowserCanvas.getInstance()).getWidth();

		// Keeps the menu 8 pixels from the right edge of the screen.
		if (menuX + menuWidth >= screenWidth - 8)
			menuX = screenWidth - menuWidth - 8;

		this.setBounds(menuX, menuY, menuWidth, menuHeight);

		// focused asks the next paint for the full frame and every row; extra = -1 means no
		// previous highlight needs redrawing.
		this.focused = true;
		this.extra = -1;
	}

	public final void paintContent(Graphics g)
	{
		int itemY = 4;
		int arrowStart = 0; // this var is useless

		g.setFont(this.menuFont);

		// Only a full paint draws the background and frame; the loop below runs once, with i = 1,
		// for an inner line.
		if (this.focused)
		{
			this.paintBackground(g);
			g.setColor(0x056E85);

			g.drawRect(0, 0, this.width, this.height);

			for (int i = 1; i > 0; i--)
			{
				g.drawLine(i, i, this.width - i, i);
				g.drawLine(i, i, i, this.height - i);
			}
		}

		// Rows are 4 pixels apart from the top. A partial paint draws only the previous highlight
		// (extra) and the current one.
		for (int i = 0; i < this.itemCount; i++)
		{
			// Every row except the last gets a two-tone separator: dark on the first line below
			// the text, white on the next.
			if (i != this.itemCount - 1 && (this.focused || i == this.extra || i == this.highlightIndex))
			{
				g.setColor(0x056E85);
				g.drawLine(1 + 1, itemY + this.menuFont.getHeight() + 2, this.width, itemY + this.menuFont.getHeight() + 2);
				g.setColor(0xFFFFFF);
				g.drawLine(1 + 1, itemY + this.menuFont.getHeight() + 3, this.width, itemY + this.menuFont.getHeight() + 3);
			}

			// Colour order: the highlighted row gets a bar; disabled rows are grey only on a full
			// paint; a full paint uses the text colour; and the previous highlight on a partial
			// paint is refilled to erase its bar.
			if (this.highlightIndex == i)
			{
				g.setColor(this.focusColor);
				g.fillRect(1 + 1, itemY - 2, this.width, this.menuFont.getHeight() + 4);
				g.setColor(this.borderColor);
			}
			else if (!this.itemEnabled[i] && this.focused)
			{
				g.setColor(0xC5C6C7);
			}
			else if (this.focused)
			{
				g.setColor(this.selectedIndex);
			}
			else if (i == this.extra)
			{
				g.setColor(this.fillColor);
				g.fillRect(1 + 1, itemY - 2, this.width, this.menuFont.getHeight() + 4);
				g.setColor(this.selectedIndex);
			}

			if (this.focused || i == this.extra || i == this.highlightIndex)
			{
				// Labels get a 1-based number prefix; anchor 20 is Graphics.TOP | LEFT.
				g.drawString((i + 1) + " " + this.items[i], 1 + 3, itemY + 1, 20);

				if (this.itemHasArrow[i])
				{
					g.fillTriangle(this.width - this.arrowWidth - 1, itemY + 3, this.width - this.arrowWidth - 1, itemY + this.menuFont.getHeight() - 3, this.width - 1, itemY + this.menuFont.getHeight() / 2);
				}
			}

			itemY += g.getFont().getHeight() + 5;
		}

		// After any paint, later paints redraw only rows that changed until showAt sets the flag
		// again.
		this.focused = false;
	}

	/**
	 * Only events 0 and 2 are handled, and each ends in a repaint. State 1000 + n selects item n
	 * directly, if it exists and is enabled. 1099 and 1029 confirm the highlighted row with event
	 * 5, and 1031 sends event 9. 1100, 1101 and 1021 send 6, 1030 sends 8, and 1032 and 1033 move
	 * the highlight up or down.
	 */
	public final void onItemChanged(ListenerList container, int event, int state)
	{
		if (event == 0 || event == 2)
		{
			try
			{
				switch (state)
				{
					case 1000:
					case 1001:
					case 1002:
					case 1003:
					case 1004:
					case 1005:
					case 1006:
					case 1007:
					case 1008:

						if (this.highlightIndex != -1)
						{
							int selectedItem = state - 1000;

							if (selectedItem < this.itemCount && this.itemEnabled[selectedItem])
							{
								this.extra = this.highlightIndex;
								this.highlightIndex = selectedItem;
								// scrollTarget is the screen y of the chosen row. For example,
								// menu y 100, font height 16 and row 2 give 100 + 21*2 = 142.
								this.scrollTarget = this.y + (this.menuFont.getHeight() + 5) * this.highlightIndex;
								this.notifyListeners(5, this.itemActions[this.highlightIndex]);
							}
						}

						break;
					case 1101:
						this.notifyListeners(6, -1);

						break;
					case 1100:
						this.notifyListeners(6, -1);

						break;
					case 1099:
						if (this.highlightIndex != -1)
						{
							this.scrollTarget = this.y + (this.menuFont.getHeight() + 5) * this.highlightIndex;
							this.notifyListeners(5, this.itemActions[this.highlightIndex]);
						}

						break;
					case 1021:
						this.notifyListeners(6, -1);

						break;
					case 1030:
						this.notifyListeners(8, -1);

						break;
					case 1032:
						if (this.highlightIndex != -1)
							this.moveHighlight(this.highlightIndex - 1, 1032);

						break;
					case 1033:
						if (this.highlightIndex != -1)
							this.moveHighlight(this.highlightIndex + 1, 1033);

						break;
					case 1029:
						if (this.highlightIndex != -1)
						{
							this.scrollTarget = this.y + (this.menuFont.getHeight() + 5) * this.highlightIndex;
							this.notifyListeners(5, this.itemActions[this.highlightIndex]);
						}

						break;
					case 1031:
						if (this.highlightIndex != -1)
						{
							this.scrollTarget = this.y + (this.menuFont.getHeight() + 5) * this.highlightIndex;
							this.notifyListeners(9, this.itemActions[this.highlightIndex]);
						}

						break;
				}
			} catch (IllegalArgumentException ignore)
			{
			
			}

			this.requestRepaint();
		}
	}

	public final void addItem(int action, boolean enabled, boolean hasArrow)
	{
		// Labels come from StringTable through the action id, which is also what listeners receive
		// on selection.
		this.items[this.itemCount] = StringTable.getString(action);
		this.itemActions[this.itemCount] = action;
		this.itemEnabled[this.itemCount] = enabled;
		this.itemHasArrow[this.itemCount] = hasArrow;

		this.itemCount++;

		// maxItemWidth of -1 marks an empty menu, so the first item sets the width directly.
		if (this.maxItemWidth != -1)
		{
			int width = this.menuFont.stringWidth(this.items[this.itemCount - 1]);

			if (width > this.maxItemWidth)
				this.maxItemWidth = width;
		}
		else
		{
			this.maxItemWidth = this.menuFont.stringWidth(this.items[this.itemCount - 1]);
		}
	}

	/**
	 * Only the count and the width are reset; the highlight index is kept.
	 */
	public final void clearItems()
	{
		this.itemCount = 0;
		this.maxItemWidth = -1;
	}

	// Moves the highlight to the next enabled item in the given direction, wrapping around
	public final void moveHighlight(int itemIndex, int direction)
	{
		// The old highlight goes into extra so that a partial paint can redraw that row without
		// its bar.
		this.extra = this.highlightIndex;

		if (itemIndex < 0)
			itemIndex = this.itemCount - 1;
		else if (itemIndex >= this.itemCount)
			itemIndex = 0;

		boolean moved = false;

		// The start index doubles as the loop's stop marker, so the search ends after one full
		// circle. For example, with items enabled [true, false, true], moving down from 0 starts
		// at 1, skips it and lands on 2; moving up from 0 wraps to 2.
		this.highlightIndex = itemIndex;

		do
		{
			if (this.itemEnabled[itemIndex])
			{
				this.highlightIndex = itemIndex;
				moved = true;

				break;
			}

			if (direction == 1032)
				itemIndex -= 1;
			else
				itemIndex += 1;

			if (itemIndex < 0)
				itemIndex = this.itemCount - 1;
			else if (itemIndex >= this.itemCount)
				itemIndex = 0;
		} while (this.highlightIndex != itemIndex);

		// If no item is enabled, the highlight becomes -1.
		if (!moved)
			this.highlightIndex = -1;
	}
}
