/*
 * Draws a numbered pop-up menu of up to eight items and turns command codes into selection moves
 * and listener events. Items are appended with addItem, then layout sizes and places the box and
 * marks it for a full repaint. paint draws the whole menu once after layout and, on later calls,
 * only the previous and current rows, recording each row's hit box. onChanged and selectItem move
 * selected2, store the row being left in cachedHeight and call refresh.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList extends BaseTextBox implements ChangeListener {
	/**
	 * The four parallel arrays hold eight entries, so at most eight items may be added between
	 * clearItems calls; hitAreas has 8 × 4 slots to match.
	 */
	private String[] labels = new String[8];
	private int[] ids = new int[8];
	private boolean[] enabled2 = new boolean[8];
	private boolean[] hasArrow = new boolean[8];
	private int count = 0;
	public int scrollOffset;
	public int selected2;
	private int labelWidth = -1;
	private Font font;
	public int cursorWidth;
	public int selectedY;
	private int arrowOffset;
	public int[] hitAreas = new int[32];

	public MenuList(int x, int y) {
		super(0, 0, x, y, null);
		super.visible = false;
		super.enabled = false;
		font = BrowserCanvas.largeFont;
		addListener(this);
		padding = 4606540;
		fillColor = 15266552;
		backgroundColor = 16777215;
		textColor = 8175564;
		// Inset of the arrow triangle from the right edge; with a 16 px font this is
		// (16-6)*173/200 = 8.
		arrowOffset = (font.getHeight() - 6) * 173 / 200;
	}

	public final void layout(int x, int y, boolean flag) {
		// Box height: each row takes fontHeight+5, the last takes fontHeight plus 7 for the
		// border. With three items and a 16 px font this is 21*2 + 23 = 65.
		int width = (font.getHeight() + 5) * (count - 1) + font.getHeight() + 4 + 3;
		// Widest label plus room for the "n " number prefix and 5 px of border.
		int w = labelWidth + font.stringWidth("8 ") + 2 + 3;
		int sx = x;
		int sy = y;
		// A y of 0 docks the box at the screen bottom, above the soft-key bar unless flag is set;
		// other y values are only pushed up enough to stay above the bar.
		if (y == 0) {
			if (flag) {
				sy = ((Displayable) BrowserCanvas.getInstance()).getHeight() - width - 2 - 1;
			} else {
				sy = ((Displayable) BrowserCanvas.getInstance()).getHeight() - width - BrowserCanvas.getInstance().softKeyBarHeight - 2 - 1;
			}
		} else {
			int maxY = ((Displayable) BrowserCanvas.getInstance()).getHeight() - BrowserCanvas.getInstance().softKeyBarHeight - 6;
			if (sy + width > maxY) {
				sy = maxY - width;
			}
		}
		cursorWidth = w * 9 / 10;
		int screenWidth = ((Displayable) BrowserCanvas.getInstance()).getWidth();
		if (sx + w >= screenWidth - 8) {
			sx = screenWidth - w - 8;
		}
		setBounds(sx, sy, w, width);
		// selected here forces paint to draw the background and every row; cachedHeight -1 means
		// no previous row needs repainting.
		selected = true;
		super.cachedHeight = -1;
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(font);
		if (selected) {
			paintBackground(graphics);
			graphics.setColor(355973);
			graphics.drawRect(0, 0, width, height);
			// Runs once with i = 1, adding an inner line along the top and left edges.
			for (int i = 1; i > 0; i--) {
				graphics.drawLine(i, i, width - i, i);
				graphics.drawLine(i, i, i, height - i);
			}
		}
		int i = 4;
		int offset = 0;
		// Rows start at y = 4 and advance fontHeight+5, the same pitch onChanged uses for
		// selectedY.
		for (int i2 = 0; i2 < count; i2++) {
			// In a partial repaint only the old and new selection rows are drawn; other rows keep
			// their earlier pixels.
			if (i2 != count - 1 && (selected || i2 == super.cachedHeight || i2 == selected2)) {
				graphics.setColor(355973);
				graphics.drawLine(2, i + font.getHeight() + 2, width, i + font.getHeight() + 2);
				graphics.setColor(16777215);
				graphics.drawLine(2, i + font.getHeight() + 3, width, i + font.getHeight() + 3);
			}
			if (selected2 == i2) {
				graphics.setColor(textColor);
				graphics.fillRect(2, i - 2, width, font.getHeight() + 4);
				graphics.setColor(backgroundColor);
			} else if (!enabled2[i2] && selected) {
				graphics.setColor(12961479);
			} else if (selected) {
				graphics.setColor(padding);
			} else if (i2 == super.cachedHeight) {
				graphics.setColor(fillColor);
				graphics.fillRect(2, i - 2, width, font.getHeight() + 4);
				graphics.setColor(padding);
			}
			if (selected || i2 == super.cachedHeight || i2 == selected2) {
				graphics.drawString(new StringBuffer().append("").append(i2 + 1).append(" ").append(labels[i2]).toString(),
						4, i + 1, 20);
				if (hasArrow[i2]) {
					graphics.fillTriangle(width - arrowOffset - 1, i + 3, width - arrowOffset - 1,
							i + font.getHeight() - 3, width - 1, i + font.getHeight() / 2);
				}
			}
			// Screen hit box of each item: left, top, right, bottom.
			int base = i2 * 4;
			hitAreas[base] = graphics.getTranslateX() + 2;
			hitAreas[base + 1] = graphics.getTranslateY() + i;
			hitAreas[base + 2] = graphics.getTranslateX() + width;
			i += graphics.getFont().getHeight() + 5;
			hitAreas[base + 3] = graphics.getTranslateY() + i;
		}
		// Later paints become partial until layout runs again.
		selected = false;
	}

	public final void onChanged(EventSource eventSource, int id, int component) {
		// Only event kinds 0 and 2 are handled; others are ignored without a refresh.
		if (id != 0 && id != 2) {
			return;
		}
		int i = component;
		try {
			switch (i) {
			case 1021:
				notifyListeners(6, -1);
				break;

			case 1029:
				if (selected2 != -1) {
					// selectedY is the chosen row's top in screen coordinates, passed along with
					// event 5 so a listener can place a sub-menu next to it.
					selectedY = top + (font.getHeight() + 5) * selected2;
					notifyListeners(5, ids[selected2]);
				}
				break;

			case 1030:
				notifyListeners(8, -1);
				break;

			case 1031:
				if (selected2 != -1) {
					selectedY = top + (font.getHeight() + 5) * selected2;
					notifyListeners(9, ids[selected2]);
				}
				break;

			case 1032:
				if (selected2 != -1) {
					selectItem(selected2 - 1, i);
				}
				break;

			case 1033:
				if (selected2 != -1) {
					selectItem(selected2 + 1, i);
				}
				break;

			case 1099:
				if (selected2 != -1) {
					selectedY = top + (font.getHeight() + 5) * selected2;
					notifyListeners(5, ids[selected2]);
				}
				break;

			case 1100:
			case 1101:
				notifyListeners(6, -1);
				break;

			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
			case 1007:
			case 1008:
				// Codes 1000 to 1008 pick item 0 to 8 directly; a code past the item count or a
				// disabled item is ignored.
				int index = i - 1000;
				if (selected2 != -1 && index < count && enabled2[index]) {
					selected2 = index;
					selectedY = top + (font.getHeight() + 5) * selected2;
					notifyListeners(5, ids[selected2]);
				}
				break;

			default:
				break;
			}
		} catch (IllegalArgumentException e) {
		}
		// Runs after every handled command, so the partial repaint shows the new selection.
		super.refresh();
	}

	public final void addItem(int textId, boolean enabled, boolean hasArrow) {
		labels[count] = StringTable.getString(textId);
		ids[count] = textId;
		enabled2[count] = enabled;
		this.hasArrow[count] = hasArrow;
		count++;
		// labelWidth of -1 means the list is empty, so the first label sets the width outright.
		if (labelWidth != -1) {
			int w;
			if ((w = font.stringWidth(labels[count - 1])) > labelWidth) {
				labelWidth = w;
			}
		} else {
			labelWidth = font.stringWidth(labels[count - 1]);
		}
	}

	public final void clearItems() {
		// Arrays are not cleared; count alone bounds every later read.
		count = 0;
		labelWidth = -1;
	}

	public final void selectItem(int index, int commandId) {
		// The row being left is kept so the next partial paint can redraw it unhighlighted.
		super.cachedHeight = selected2;
		int idx = index;
		if (idx < 0) {
			idx = count - 1;
		} else if (idx >= count) {
			idx = 0;
		}
		selected2 = idx;
		// Walk in the command's direction, wrapping around, to the next enabled item.
		for (;;) {
			if (enabled2[idx]) {
				selected2 = idx;
				return;
			}
			if (commandId == 1032) {
				idx--;
			} else {
				idx++;
			}
			if (idx < 0) {
				idx = count - 1;
			} else if (idx >= count) {
				idx = 0;
			}
			if (selected2 == idx) {
				break;
			}
		}
		selected2 = -1;
	}

	public final boolean isItemEnabled(int index) {
		return enabled2[index];
	}
}
