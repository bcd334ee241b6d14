/*
 * A checkbox widget that can also act as one member of a group: when built with a non-null vector
 * of items, selecting it clears every item in that vector and then marks itself. It takes its
 * initial state either from a parsed TextIndex source or from a boolean. Its state is written out
 * in several forms: label=value text, a binary id/flag pair, and a single '1'/'0' character in a
 * KeyValueEntry that writeFooter can read back into the selection. pendingValue holds the initial
 * state, and onHide restores it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends Widget implements UiConstants {
	public String label = null;
	public String value = null;
	/**
	 * Set by the TextIndex constructor to the initial selection. It stays false when the boolean
	 * constructor is used, so onHide would then clear the box.
	 */
	public boolean pendingValue = false;
	/**
	 * Only the boolean constructor sets this, and isChanged compares the current selection against
	 * it.
	 */
	private boolean originalValue = false;
	private int size = 8;
	public boolean grouped = false;
	public boolean selected = false;
	/**
	 * Group shared by the items. Non-null means grouped, and clearSelection casts every element to
	 * CheckBoxItem.
	 */
	private Vector items = null;
	public boolean hasAction = false;
	public int itemId = -1;

	public CheckBoxItem(final TextIndex source, final Vector list, final int size) {
		this.init(source, list, size);
		this.label = source.getStringByKey(12026);
		this.value = source.getStringByKey(12850);
		this.label = source.getStringByKey(12026);
		this.value = source.getStringByKey(12850);
		// This must run after init, because init is what sets selected from the source.
		this.pendingValue = this.selected;
		this.itemId = Widget.readIntAttr(source);
	}

	public CheckBoxItem(final boolean originalValue, final int size, final Vector items) {
		this.originalValue = originalValue;
		this.size = size;
		this.items = items;
		this.grouped = items != null;
		this.selected = originalValue;
		// The box is two pixels larger than size; with size 8 it is 10 by 10.
		this.width = this.size + 2;
		this.height = this.size + 2;
	}

	public final boolean isChanged() {
		return this.originalValue == this.selected ? false : true;
	}

	/**
	 * The widget goes back to its initial state, and it repaints only when the state actually
	 * changes.
	 */
	public final void onHide() {
		if (this.selected != this.pendingValue) {
			this.selected = this.pendingValue;
			this.repaint();
		}

	}

	public final void appendTo(final StringBuffer buffer) {
		// A grouped item adds text only while it is selected. An ungrouped item always adds its
		// pair, checked or not, and uses "on" when it has no value.
		if (this.grouped) {
			if (this.selected) {
				buffer.append(StringUtil.escape(this.label)).append('=').append(StringUtil.escape(this.value));
			}
		} else {
			String value;
			if ((value = this.value) == null) {
				value = "on";
			}

			buffer.append(StringUtil.escape(this.label)).append('=').append(StringUtil.escape(value));
		}

	}

	public final int getId() {
		return this.itemId;
	}
	
	public final boolean write(OutputStream out) throws IOException {
		// The state is sent as a one-byte flag keyed by itemId.
		byte[] value = this.selected ? Widget.ONE_BYTE: Widget.ZERO_BYTE;
		return writePair(itemId, value, out);
	}

	/**
	 * Code 1029 clears the group and then toggles. For a grouped item this leaves exactly this
	 * item selected. For an ungrouped item it simply flips the state, because clearSelection only
	 * repaints. Other codes go to the superclass.
	 */
	public final boolean handlePointer(int keyCode, int gameAction) {
		if (keyCode == 1029) {
			this.clearSelection();
			this.toggle();
			this.repaint();
			return true;
		} else {
			return super.handlePointer(keyCode, gameAction);
		}
	}

	public final void clearSelection() {
		// With no group, nothing is cleared. With a group, every member is cleared, this one
		// included, before toggle sets it again.
		if (this.items == null) {
			this.repaint();
		} else {
			Enumeration e1 = this.items.elements();

			while (e1.hasMoreElements()) {
				CheckBoxItem item = (CheckBoxItem) e1.nextElement();
				Widget w = item;
				item.selected = false;
				w.repaint();
			}

		}
	}

	/**
	 * A grouped box draws a fixed 10-pixel frame whatever size is. An ungrouped box scales with
	 * size. The background changes when the parent reports this widget as selected, and the mark
	 * colour changes with it for contrast.
	 */
	public final void paint(final Graphics g) {
		int prevColor = g.getColor();
		g.setColor(0);
		int edgeX;
		int edgeY;
		if (this.grouped) {
			edgeX = 0;
			edgeY = 0;
			boolean inverted = false;
			if (this.parent != null && this.parent.isSelected(this)) {
				g.setColor(3190471);
				g.fillRect(1, 1, 8, 8);
			} else {
				g.setColor(15263976);
				g.fillRect(1, 1, 8, 8);
			}

			g.setColor(12829635);
			g.drawLine(3, 0, 6, 0);
			g.drawLine(0, 3, 0, 6);
			g.drawLine(1, 1, 2, 1);
			g.drawLine(1, 1, 1, 2);
			g.drawLine(8, 1, 7, 1);
			g.drawLine(8, 1, 8, 2);
			g.drawLine(1, 8, 2, 8);
			g.drawLine(1, 8, 1, 7);
			g.setColor(8158332);
			g.drawLine(3, 9, 6, 9);
			g.drawLine(9, 3, 9, 6);
			g.drawLine(8, 8, 7, 8);
			g.drawLine(8, 8, 8, 7);
			if (this.selected) {
				if (this.parent != null && this.parent.isSelected(this)) {
					g.setColor(16777215);
				} else {
					g.setColor(0);
				}

				// A 4x4 square is widened by two lines each way, giving a rounded dot that spans
				// pixels 2 to 7.
				g.fillRect(3, 3, 4, 4);
				g.drawLine(4, 2, 4, 7);
				g.drawLine(5, 2, 5, 7);
				g.drawLine(2, 5, 7, 5);
				g.drawLine(2, 4, 7, 4);
			}
		} else {
			int savedColor = g.getColor();
			// With size 8 the edge is at 7, the fill covers pixels 1 to 6, and the mark is 2x2 at
			// (3,3).
			edgeX = this.size - 1;
			edgeY = this.size - 1;
			if (this.parent != null && this.parent.isSelected(this)) {
				g.setColor(3190471);
				g.fillRect(1, 1, edgeX - 1, edgeY - 1);
			} else {
				g.setColor(15263976);
				g.fillRect(1, 1, edgeX - 1, edgeY - 1);
			}

			g.setColor(12829635);
			g.drawLine(1, 0, edgeX - 1, 0);
			g.drawLine(0, 1, 0, edgeY - 1);
			g.setColor(8158332);
			g.drawLine(1, edgeY, edgeX - 1, edgeY);
			g.drawLine(edgeX, 1, edgeX, edgeY - 1);
			if (this.selected) {
				if (this.parent != null && this.parent.isSelected(this)) {
					g.setColor(16777215);
				} else {
					g.setColor(0);
				}

				g.fillRect(3, 3, this.size - 6, this.size - 6);
			}

			g.setColor(savedColor);
		}

		g.setColor(prevColor);
	}

	public final boolean isFocused() {
		return true;
	}

	public CheckBoxItem() {
	}

	public final void init(final TextIndex source, final Vector items, final int size) {
		this.size = size;
		this.items = items;
		this.grouped = items != null;
		// Both flags come only from whether the attribute is present.
		this.selected = source.contains(10113);
		this.hasAction = source.contains(11101);
		this.width = this.size + 2;
		this.height = this.size + 2;
	}

	public final int getContentWidth() {
		return 0;
	}

	public final int getLayoutHeight() {
		return this.size + 2;
	}

	public final int getLayoutWidth() {
		return this.size + 2;
	}

	public final void toggle() {
		// A grouped item always becomes selected; an ungrouped item flips.
		this.selected = this.grouped || !this.selected;
		if (this.hasAction) {
			BrowserCanvas.getInstance().handleNavigation(3);
		}

	}

	public final void writeText(final KeyValueEntry entry) {
		int index = entry.allocate(1, false);
		KeyValueEntry.buffer[index] = this.selected ? '1' : '0';
	}

	public final void writeHeader(final KeyValueEntry entry) {
		int index = entry.allocate(1, true);
		KeyValueEntry.buffer[index] = this.pendingValue ? '1' : '0';
	}

	public final void writeFooter(final KeyValueEntry entry) {
		// An empty entry leaves the state as it is. Any character other than '1' clears the box.
		if (entry.length > 0) {
			if (KeyValueEntry.buffer[entry.start] == '1') {
				this.selected = true;
			} else {
				this.selected = false;
			}
		}

	}
}
