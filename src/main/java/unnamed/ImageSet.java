/*
 * Bundles an image array with public index and count fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSet {
	public int frameIndex;
	public int frameCount;
	public Image[] frames;
	
	public ImageSet() {
		// -1 marks index and count as not yet set.
		frameIndex = -1;
		frameCount = -1;
		frames = null;
	}
}
