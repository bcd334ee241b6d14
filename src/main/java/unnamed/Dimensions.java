/*
 * Holds a position that starts at -1 and a width and height that start at AlignedElement's left
 * and top alignment constants.
 */
package unnamed;

public final class Dimensions {
	public int posX = -1;
	public int posY = -1;
	public int width = AlignedElement.ALIGN_LEFT;
	public int height = AlignedElement.ALIGN_TOP;

	public Dimensions() {
	}

	public Dimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
