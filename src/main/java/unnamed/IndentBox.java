package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty widget that indents a list entry by its nesting level.
 */
public final class IndentBox extends Widget {
	public int indent = 0;
	public final void paint(Graphics g) {
		int styleBck = 0, styleFrgrd = 0, hmarLen = 0, hparLen = 0;
	}
	public final void onPointerPressed(int x, int y) {
		setSize(indent, 5);
	}
	public final void setIndentLevel(int level) {
		indent = level * 12;
	}
	public final boolean isFocused() {
		return false;
	}
}
