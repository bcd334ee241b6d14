/*
 * An item that takes up layout space but draws nothing and cannot be selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpacerItem extends Item2 implements Drawable {
    public final boolean isSelectable() {
        return false;
    }

    public final void paint(final Graphics graphics) {
    }
}
