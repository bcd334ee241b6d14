package unnamed;

import javax.microedition.lcdui.Image;

/**
 * ImageFrames — holds a set of image frames with an index and a count.
 */
public final class ImageFrames {

    /**
     * The frame images.
     */
    public Image[] frames = null;

    /**
     * Current frame index; -1 until set.
     */
    public int frameIndex = -1;

    /**
     * Number of frames; -1 until set.
     */
    public int frameCount = -1;
}
