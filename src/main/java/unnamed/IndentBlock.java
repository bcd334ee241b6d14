package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty item that indents a list entry by its nesting level.
 */
public final class IndentBlock extends Item2 {
    public int indent = 0;

    public final void paint(Graphics g) {
    }

    public final void layoutChildren(int availableWidth, int availableHeight) {
        setSize(indent, 5);
    }

    public final void setState(int level) {
        indent = level * 12;
    }

    public final boolean isSelectable() {
        return false;
    }
}
