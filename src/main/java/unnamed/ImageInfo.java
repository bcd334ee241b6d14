/*
 * Image size and frames; size starts at -1, frames null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageInfo{


    public int width = -1;
    public int height = -1;
    public Image frames[] = null;
}
