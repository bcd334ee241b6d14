/*
 * Holds one embedded image on a page; it can also be an element whose type attribute is "button"
 * or "image", a link, or an image map with several selectable regions. The constructors,
 * loadAttributes and loadElement read tag attributes, and readPages with addRegion build the map
 * areas while keeping the region, page-number, alt-text and target vectors index-aligned. Pixels
 * come from a file or embedded image, from a chunked stream in loadImage, or from encoded bytes
 * that decodeImage decodes lazily when drawContent runs; applyDimensions passes any size change to
 * the parent. Painting draws the frames, a focus border and a timed label driven by two Timers
 * that call back through tick. Behaviour is switched by bits in one short flag word, and the
 * static labels and borderWidth are shared by every instance.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageMapElement extends Widget implements Theme, Focusable {
    /**
     * Stands for 100 percent; a scalePercent above it means the image is shown shrunk, with
     * displayed size = original * SCALE_FACTOR / scalePercent.
     */
    protected static final int SCALE_FACTOR = 100;
    public String imageSrc = null;
    /**
     * Bit set that hasFlag and setFlag read and write; it starts at 64, so bit 64 is on until
     * loadAttributes finds no usable width or height attribute.
     */
    private short flags2 = 64;
    public int initialPage = -1;
    public String baseUrl;
    /**
     * Width of one 'X' in the default font, used by drawPlaceholder to decide whether the marker
     * box fits and how large to draw it.
     */
    private final int charWidth = Font.getDefaultFont().charWidth('X');
    /**
     * Last result of getKind, rebuilt from zero on every call.
     */
    private int flagBits = -1;
    public Image[] images = null;
    public int targetIndex = -1;
    public String text = null;
    public String source = null;
    public String href = null;
    public String baseUri = null;
    public String resolvedSource = null;
    public String resolvedHref = null;
    public int naturalWidth = -1;
    public int naturalHeight = -1;
    public Vector altTexts = null;
    public Vector targets = null;
    public Vector regions = null;
    /**
     * Unscaled map rectangles, parallel to regions; regions may be divided by the scale factor,
     * and these keep the original coordinates so copy can rebuild regions from them.
     */
    private Vector originalRegions = null;
    private int baseWidth = -1;
    private int baseHeight = -1;
    public Vector pageNumbers = null;
    /**
     * Index into the region vectors of the focused map area; -1 means no area is selected, and
     * detach always leaves it at -1.
     */
    public int selectedRegion = 0;
    public int scalePercent = SCALE_FACTOR;
    private Rect bounds;
    /**
     * Encoded image bytes that decodeImage can decode again, so releaseImage may drop the frames
     * only while this is set.
     */
    public byte[] imageData;
    public int imageDataOffset;
    private int clipX;
    private int clipY = 0;
    private int clipScale = 0;
    public boolean hasImage = false;
    public Rect labelBounds;
    public Timer expireTimer;
    public Timer startTimer;
    public int frameCount;
    public boolean pendingStart;
    public boolean pendingLoad;
    public boolean active = true;
    public boolean deferred;
    public boolean rollover = false;
    public Image rolloverImage = null;
    /**
     * Matched by getLabelText against the text attribute; index i here corresponds to labels[i],
     * and index 0 is only used for numeric text.
     */
    private static final String[] labelKeywords = {"Segment", "Search", "Previous", "Next", "Navigation", "Main", "Login"};
    /**
     * Localized strings filled by initLabels from StringTable ids 96 down to 90, so labels[0]
     * holds id 96 and labels[6] holds id 90.
     */
    public static String[] labels = new String[7];
    /**
     * Border thickness shared by all instances; drawFocus rewrites it on each paint, so one
     * element's size changes the border that the next map highlight uses.
     */
    public static short borderWidth;

    static {
        // Runs at class load; it calls BrowserCanvas.getInstance(), so the canvas singleton is
        // reached as soon as this class is first used.
        initLabels();
        borderWidth = 2;
    }

    /**
     * Tests whether any bit of flag is set in flags2; with a multi-bit mask, one matching bit is
     * enough.
     */
    public final boolean hasFlag(short flag) {
        if ((flags2 & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(short flag, boolean on) {
        if (on) {
            flags2 |= flag;
        } else {
            flags2 &= ~flag;
        }
    }

    /**
     * Keeps flag 2048 in step with the scale: it is on only while the image is shrunk (scale above
     * 100), and getKind reports bit 256 from it.
     */
    public final void setScale(int scale) {
        this.scalePercent = scale;
        setFlag((short) 2048, scale > SCALE_FACTOR);
    }

    /**
     * The tag id chooses the setup: 10688 only turns on region mode (flag 1), 11551 reads the
     * attributes, and 11667 first checks the type attribute for "button" or "image". Any other id,
     * such as the 0 passed by createEmptyCopy, reads nothing. target may be null only on paths
     * that skip loadAttributes.
     */
    public ImageMapElement(int tag, DataSource stk, HtmlTag target) {
        if (tag == 10688) {
            setFlag((short) 1, true);
        } else if (tag == 11551) {
            loadAttributes(stk, target);
        }
        if (tag == 11667) {
            DataSource st = (DataSource) stk;
            // findAttr returns -1 when the attribute is absent; that index is passed straight to
            // hasValue.
            int typeIdx = st.findAttr(13028);
            if (st.hasValue(typeIdx, "button", false)) {
                setFlag((short) 4, true);
            } else if (st.hasValue(typeIdx, "image", false)) {
                setFlag((short) 2, true);
                this.imageSrc = st.getAttrValue(12026);
                // A src made only of whitespace is stored as null, so later code needs only one
                // null check for "no image source".
                if (this.imageSrc != null) {
                    this.imageSrc = this.imageSrc.trim();
                    if (this.imageSrc.length() == 0) {
                        this.imageSrc = null;
                    }
                }
            }
            // Reads the common attributes after the type flags are set, because loadAttributes
            // skips copying href when flag 4 is on.
            loadAttributes(st, target);
        }
        if (target != null) {
            this.baseUrl = target.text;
        }
    }

    /**
     * Creates a bare element of a known size with no attributes; baseWidth and naturalWidth start
     * equal because no scaling has been applied yet.
     */
    public ImageMapElement(int w, int h) {
        this.baseWidth = w;
        this.baseHeight = h;
        this.naturalWidth = w;
        this.naturalHeight = h;
    }

    public final void loadAttributes(DataSource src, HtmlTag target) {
        this.baseUri = target.getBaseUri();
        if (!hasFlag((short) 4)) {
            this.href = target.href;
        }
        int idx = -1;
        DataSource ds = (DataSource) src;
        // An index carried on the target takes priority over attribute 3617 and also sets flag 8;
        // the attribute value alone leaves flag 8 for the check further down.
        if (target.index != -1) {
            this.targetIndex = target.index;
            setFlag((short) 8, true);
        } else if ((idx = ds.findAttr(3617)) != -1) {
            this.targetIndex = ds.getAttrInt(idx);
        }
        if ((idx = ds.findAttr(13098)) != -1) {
            this.initialPage = ds.getAttrInt(idx);
        }
        // Overwrites flag 1 from attribute 11920, so a region mode set by the constructor survives
        // only if that attribute is present.
        setFlag((short) 1, ds.findAttr(11920) >= 0);
        this.text = ds.getAttrText(ds.findAttr(11287));
        if ((idx = ds.findAttr(11420)) != -1) {
            this.source = ds.getAttrText(idx);
        }
        int width_attr = 10;
        int height_attr = 10;
        if ((idx = ds.findAttr(10809)) != -1) {
            this.source = ds.getAttrText(idx);
            // A source whose fifth-from-last character is 'i' is treated as the rollover form: for
            // "menui.png" the last five characters are replaced, which loads "menuo.png".
            // Otherwise, for "menu.png", the last four are replaced, which preloads "menui.png" as
            // rolloverImage.
            this.rollover = this.source.charAt(this.source.length() - 5) == 'i';
            if (this.rollover) {
                this.source = new StringBuffer().append(this.source.substring(0, this.source.length() - 5)).append("o").append(".png").toString();
            } else {
                this.rolloverImage = BrowserCanvas.loadImage(new StringBuffer().append(this.source.substring(0, this.source.length() - 4)).append("i").append(".png").toString());
            }
            this.hasImage = true;
            this.images = new Image[1];
            this.images[0] = BrowserCanvas.loadImage(this.source);
        }
        if (this.source != null && this.source.startsWith("file://")) {
            this.images = new Image[1];
            this.images[0] = BrowserCanvas.loadImage(this.source.substring(7));
            this.hasImage = true;
        }
        if ((idx = ds.findAttr(12103)) != -1) {
            int cidx = ds.getAttrInt(idx);
            this.images = new Image[1];
            this.images[0] = BrowserCanvas.getInstance().loadEmbeddedImage(cidx);
            this.hasImage = true;
        }
        // Without a loaded image, the size comes from the width and height attributes; an absent
        // attribute or the value -666 falls back to 10 and clears flag 64. If an image was
        // requested but failed to load, the width and height stay at 10.
        if (!this.hasImage) {
            width_attr = ds.findAttr(12009);
            height_attr = ds.findAttr(11030);
            if (width_attr != -1) {
                width_attr = ds.getAttrInt(width_attr);
            }
            if (width_attr == -1 || width_attr == -666) {
                width_attr = 10;
                setFlag((short) 64, false);
            }
            if (height_attr != -1) {
                height_attr = ds.getAttrInt(height_attr);
            }
            if (height_attr == -1 || height_attr == -666) {
                height_attr = 10;
                setFlag((short) 64, false);
            }
        } else if (this.images != null && this.images[0] != null) {
            width_attr = this.images[0].getWidth();
            height_attr = this.images[0].getHeight();
            setSize(width_attr, height_attr);
        }
        // Attribute 11101 raises flag 8 only when a target index is already known.
        if ((idx = ds.findAttr(11101)) != -1 && this.targetIndex != -1) {
            setFlag((short) 8, true);
        }
        // The canvas label width and visible height are the limits; setBounds derives a shrink
        // factor only when the width exceeds the label width.
        setBounds(width_attr, height_attr, BrowserCanvas.getInstance().getLabelWidth(), BrowserCanvas.getInstance().getVisibleHeight());
    }

    /**
     * In region mode, returns the page number stored for the focused area if one exists;
     * otherwise, and for ordinary elements, returns targetIndex.
     */
    public final int getIndex() {
        Integer x;
        if (hasFlag((short) 1) && this.selectedRegion != -1 && this.pageNumbers != null && (x = (Integer) this.pageNumbers.elementAt(this.selectedRegion)) != null) {
            return x.intValue();
        }
        return this.targetIndex;
    }

    /**
     * Reads one map area from a tag and adds it only when it has a non-empty alt text or a page
     * number above 0. The four vectors then each grow by one element, which keeps them
     * index-aligned. The target is the text attribute when that is non-empty, otherwise the alt
     * text. loadElement must have created the vectors first.
     */
    public final void readPages(DataSource st) {
        DataSource src = (DataSource) st;
        String coords = null;
        int idx = -1;
        if ((idx = src.findAttr(11095)) >= 0) {
            coords = src.getAttrText(idx);
        }
        String shape = null;
        if ((idx = src.findAttr(11261)) >= 0) {
            shape = src.getAttrText(idx);
        }
        Integer page = null;
        if ((idx = src.findAttr(3617)) >= 0 && (idx = src.getAttrInt(idx)) > 0) {
            page = new Integer(idx);
        }
        String alt = null;
        if ((idx = src.findAttr(10540)) >= 0) {
            alt = src.getAttrText(idx);
        }
        String href2 = alt;
        if ((idx = src.findAttr(11287)) >= 0) {
            String href3 = src.getAttrText(idx);
            if (href3.length() > 0) {
                href2 = href3;
            }
        }
        if ((alt != null && !alt.equals("")) || page != null) {
            addRegion(shape, coords);
            this.pageNumbers.addElement(page);
            this.altTexts.addElement(alt);
            this.targets.addElement(href2);
        }
    }

    /**
     * In region mode, returns null when the focused area has a page number; otherwise it resolves
     * that area's alt text against baseUri. Any failure, such as selectedRegion being -1, gives
     * null. Outside region mode, the resolved href is computed once and cached.
     */
    public final String getLabel() {
        if (hasFlag((short) 1)) {
            try {
                boolean hasFile = false;
                if (this.pageNumbers != null && !this.pageNumbers.isEmpty()) {
                    Object o = this.pageNumbers.elementAt(this.selectedRegion);
                    if (o != null) {
                        hasFile = true;
                    }
                }
                if (hasFile) {
                    return null;
                }
                return Escaper.resolveUrl(this.baseUri, (String) this.altTexts.elementAt(this.selectedRegion));
            } catch (Exception e) {
                return null;
            }
        } else if (this.resolvedHref == null && this.href != null) {
            this.resolvedHref = Escaper.resolveUrl(this.baseUri, this.href);
            return this.resolvedHref;
        } else {
            return this.resolvedHref;
        }
    }

    /**
     * Tag 0 matches none of the constructor branches, so the copy has default fields and only
     * baseUrl is carried over.
     */
    public final ImageMapElement createEmptyCopy() {
        ImageMapElement copy = new ImageMapElement(0, (DataSource) null, (HtmlTag) null);
        copy.baseUrl = this.baseUrl;
        return copy;
    }

    /**
     * Builds an unloaded duplicate marked with flag 4096. The alt, target and page vectors are
     * shared by reference, while region rectangles are rebuilt as new objects from
     * originalRegions. With flag 64 on, each rebuilt region is multiplied by scalePercent/100:
     * x=40 at scale 150 becomes 60. With flag 64 off, the original coordinates are kept. The copy
     * restarts at scale 100 and has no frames.
     */
    public final ImageMapElement copy() {
        ImageMapElement copy = createEmptyCopy();
        copy.setFlag((short) 4096, true);
        copy.setFlag((short) 1, hasFlag((short) 1));
        copy.setFlag((short) 4, hasFlag((short) 4));
        copy.setFlag((short) 8, hasFlag((short) 8));
        copy.images = null;
        copy.setFlag((short) 16, hasFlag((short) 16));
        copy.targetIndex = this.targetIndex;
        copy.text = this.text;
        copy.source = this.source;
        copy.href = this.href;
        copy.baseUri = this.baseUri;
        copy.resolvedSource = this.resolvedSource;
        copy.resolvedHref = this.resolvedHref;
        copy.altTexts = this.altTexts;
        copy.targets = this.targets;
        copy.naturalWidth = this.baseWidth;
        copy.naturalHeight = this.baseHeight;
        if (this.originalRegions != null) {
            copy.regions = new Vector(this.regions.size());
            copy.originalRegions = new Vector(this.originalRegions.size());
            for (int i = 0; i < this.originalRegions.size(); i++) {
                Rect rect = (Rect) this.originalRegions.elementAt(i);
                if (rect != null) {
                    Rect newRect;
                    if (hasFlag((short) 64)) {
                        newRect = new Rect((rect.x * this.scalePercent) / SCALE_FACTOR, (rect.y * this.scalePercent) / SCALE_FACTOR, (rect.width * this.scalePercent) / SCALE_FACTOR, (rect.height * this.scalePercent) / SCALE_FACTOR);
                    } else {
                        newRect = new Rect(rect.x, rect.y, rect.width, rect.height);
                    }
                    copy.regions.addElement(newRect);
                    Rect newOrig = new Rect(rect.x, rect.y, rect.width, rect.height);
                    copy.originalRegions.addElement(newOrig);
                } else {
                    copy.regions.addElement(null);
                    copy.originalRegions.addElement(null);
                }
            }
            // Flag 32 marks that the copy owns map regions.
            copy.setFlag((short) 32, true);
        } else {
            copy.regions = null;
            copy.originalRegions = null;
        }
        copy.pageNumbers = this.pageNumbers;
        copy.selectedRegion = this.selectedRegion;
        copy.scalePercent = SCALE_FACTOR;
        return copy;
    }

    /**
     * Moves the map focus one area in direction dir and returns how many steps are still to be
     * used. With no selection, it first enters at the first area (dir > 0) or the last. On a copy
     * (flag 4096), any move returns -1. Otherwise the move counts as one step only if the parent
     * reports the new area visible in the view; if not, the old selection is restored and steps is
     * returned unchanged.
     */
    public final int adjustHeight(int dir, int steps) {
        int steps2 = steps;
        if (hasFlag((short) 1) && this.regions != null && this.selectedRegion == -1) {
            if (dir > 0) {
                this.selectedRegion = 0;
            } else {
                this.selectedRegion = this.regions.size() - 1;
            }
        }
        if (hasFlag((short) 1) && this.regions != null && this.selectedRegion >= 0 && this.selectedRegion < this.regions.size()) {
            int oldRegion = this.selectedRegion;
            Rect rect = null;
            Rect jumpRegion = (Rect) this.regions.elementAt(this.selectedRegion);
            if (dir == -1) {
                if (this.selectedRegion > 0) {
                    this.selectedRegion--;
                }
            } else if (this.selectedRegion < this.regions.size() - 1) {
                this.selectedRegion++;
            }
            if (oldRegion != this.selectedRegion) {
                if (hasFlag((short) 4096)) {
                    repaintRegion(oldRegion);
                    steps2 = -1;
                } else {
                    Rect rect2 = (Rect) this.regions.elementAt(this.selectedRegion);
                    if (rect2 != null && this.parent.checkRegionVisible(this, rect2.x, rect2.y, rect2.width, rect2.height, ScreenLayout.viewWidth, ScreenLayout.viewHeight)) {
                        repaintRegion(oldRegion);
                        steps2--;
                    } else {
                        this.selectedRegion = oldRegion;
                    }
                }
            }
        }
        return steps2;
    }

    /**
     * Puts the old index back during detach so the parent's detach handles the area that lost
     * focus. detach then sets -1, so the new index is restored before activateSelf runs.
     */
    private void repaintRegion(int oldRegion) {
        int selected = this.selectedRegion;
        this.selectedRegion = oldRegion;
        detach();
        this.selectedRegion = selected;
        activateSelf();
    }

    /**
     * Makes sure some area is focused before activation; it also resets the label timing so the
     * label shows again.
     */
    public final boolean activateSelf() {
        if (this.regions != null && this.regions.size() > 0 && this.selectedRegion < 0) {
            this.selectedRegion = 0;
        }
        resetLoadState();
        return super.activateSelf();
    }

    /**
     * Like activateSelf, but entering from below (direction -1) focuses the last area instead of
     * the first.
     */
    public final boolean showFromEdge(int direction) {
        if (this.regions != null && this.regions.size() > 0 && this.selectedRegion < 0) {
            if (direction == -1) {
                this.selectedRegion = this.regions.size() - 1;
            } else {
                this.selectedRegion = 0;
            }
        }
        resetLoadState();
        return super.activateSelf();
    }

    /**
     * Cancels both label timers; stopping the start timer also marks the element inactive, so
     * drawPending will not schedule it again until initLabels or activation resets it.
     */
    public final void detach() {
        if (this.startTimer != null) {
            this.startTimer.cancel();
            this.startTimer = null;
            this.active = false;
        }
        if (this.expireTimer != null) {
            this.expireTimer.cancel();
            this.expireTimer = null;
        }
        super.detach();
        this.selectedRegion = -1;
    }

    /**
     * Recomputes the dirty area from scratch: flag 128 is cleared and then set again by
     * computeBounds only for link-like targets. When it is set, the whole tree is repainted from
     * the root, because a label may reach outside this element. Otherwise, after a label was drawn
     * over a non-rollover image that has a rollover form, the label box and element bounds are
     * repainted together.
     */
    public final void invalidateAll() {
        setFlag((short) 128, false);
        Rect fresh = new Rect();
        computeBounds(fresh);
        this.bounds = fresh;
        if (hasFlag((short) 128) && this.parent != null) {
            Widget r = this.parent;
            while (r.parent != null) {
                r = r.parent;
            }
            r.invalidateAll();
        } else if (this.labelBounds != null && this.hasImage && !this.rollover && this.rolloverImage != null) {
            Rect rect = this.labelBounds.union(this.bounds);
            invalidate(rect.x, rect.y, rect.width, rect.height);
        } else {
            invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
    }

    /**
     * With condition true in region mode, draws borderWidth+1 nested rectangles around the focused
     * area, shrinking 2 pixels per step (offsets 0,1,2 for width 2). It adds a label for link-like
     * targets. Otherwise it paints placeholder or focus decoration. drawPending runs on every
     * call, even when condition is false.
     */
    public final void paint(Graphics g, boolean condition) {
        if (hasFlag((short) 1) && condition) {
            if (this.selectedRegion == -1) {
                return;
            }
            g.setStrokeStyle(0);
            g.setColor(3190471);
            short i = 0;
            short k = 0;
            while (i <= borderWidth) {
                g.drawRect(this.bounds.x + i, this.bounds.y + i, (this.bounds.width - 1) - k, (this.bounds.height - 1) - k);
                i = (short) (i + 1);
                k = (short) (k + 2);
            }
            if (hasFlag((short) 128)) {
                try {
                    String target = (String) this.targets.elementAt(this.selectedRegion);
                    if (target != null && target.length() > 0) {
                        drawTooltip(g, target, this.bounds);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
            this.parent.repaintChild(this);
        } else if (condition) {
            if (isPlaceholder()) {
                // Flag 16 marks an image that could not be loaded; it gets the crossed
                // placeholder, while an image still waiting for its data is just filled with
                // white.
                if (hasFlag((short) 16)) {
                    drawPlaceholder(g, 1);
                } else {
                    g.getColor();
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.width, this.height);
                }
                if (isVisible()) {
                    drawFocus(g, 0);
                    this.parent.repaintChild(this);
                }
            } else if (isVisible()) {
                drawFocus(g, 0);
                this.parent.repaintChild(this);
            }
            if (hasFlag((short) 128)) {
                if (this.text != null && this.text.length() > 0) {
                    drawTooltip(g, this.text, this.bounds);
                }
                this.parent.repaintChild(this);
            }
        }
        drawPending(g);
    }

    /**
     * Timer callback: once the label has been painted more than once, or the element is inactive,
     * the pending label is dropped. A deferred element restarts its label cycle, and a repaint
     * clears the area where the old label was drawn.
     */
    private void onTick() {
        if (!this.active || this.frameCount > 1) {
            this.pendingLoad = false;
        }
        if (this.deferred) {
            resetLoadState();
        }
        if (this.labelBounds != null) {
            invalidateAll();
        }
    }

    /**
     * Reloads the 7 localized labels, then resets every element cached by the current page so each
     * shows its label again, and empties that cache. drawPending adds elements to the cache when
     * it starts their timers.
     */
    public static final synchronized void initLabels() {
        int i = 0;
        int k = 96;
        while (k >= 90) {
            labels[i] = StringTable.getString(k);
            k--;
            i++;
        }
        if (BrowserCanvas.getInstance().currentPage != null) {
            Enumeration enumeration = BrowserCanvas.getInstance().currentPage.imageCache.elements();
            while (enumeration.hasMoreElements()) {
                ImageMapElement element = (ImageMapElement) enumeration.nextElement();
                element.active = true;
                element.resetLoadState();
            }
            BrowserCanvas.getInstance().currentPage.imageCache.removeAllElements();
        }
    }

    /**
     * Restarts the label cycle: pendingLoad and pendingStart make the next drawPending draw the
     * label and schedule the timers, and frameCount counts paints from zero.
     */
    private void resetLoadState() {
        this.deferred = false;
        this.pendingLoad = true;
        this.pendingStart = true;
        this.frameCount = 0;
    }

    /**
     * Maps the text attribute to a localized label. The first keyword from index 1 that contains
     * the text wins; a purely numeric text gives labels[0] plus the number, so "3" becomes
     * labels[0] + " 3". Any other text, or null, is returned unchanged.
     */
    private String getLabelText() {
        if (this.text != null) {
            for (int i = 1; i < labels.length; i++) {
                if (labelKeywords[i].indexOf(this.text) >= 0) {
                    return labels[i];
                }
            }
            try {
                Integer.parseInt(this.text);
                return new StringBuffer().append(labels[0]).append(" ").append(this.text).toString();
            } catch (NumberFormatException e) {
            }
        }
        return this.text;
    }

    /**
     * Each call makes a new Timer thread that fires once after interval milliseconds and calls
     * tick on this element; callers cancel the previous Timer before replacing it.
     */
    private Timer scheduleTimer(int interval) {
        TimerTask task = new TimerTask() {
            private final ImageMapElement owner = ImageMapElement.this;

            @Override
            public final void run() {
                ImageMapElement.tick(this.owner);
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, (long) interval);
        return timer;
    }

    /**
     * Draws the label only for a non-rollover image with a pending label. While the status bar is
     * visible, the label is held back instead: the paint count is reset and deferred is set, so
     * the next tick restarts the cycle. The first drawn frame schedules a short start timer
     * (active elements only) and a 3000 ms expiry timer.
     */
    private void drawPending(Graphics g) {
        if (this.pendingLoad && this.hasImage && !this.rollover) {
            if (!BrowserCanvas.getInstance().isStatusBarVisible()) {
                this.labelBounds = drawTooltip(g, getLabelText(), this.bounds);
                if (this.pendingStart) {
                    this.pendingStart = false;
                    if (this.active) {
                        if (BrowserCanvas.getInstance().currentPage != null) {
                            BrowserCanvas.getInstance().currentPage.imageCache.addElement(this);
                        }
                        if (this.startTimer != null) {
                            this.startTimer.cancel();
                        }
                        this.startTimer = scheduleTimer(100);
                    }
                    if (this.expireTimer != null) {
                        this.expireTimer.cancel();
                    }
                    this.expireTimer = scheduleTimer(3000);
                }
                this.frameCount++;
                return;
            }
            this.frameCount = 0;
            this.deferred = true;
        }
    }

    private void drawFocus(Graphics g, int style) {
        // A non-rollover image with a rollover form has that form drawn over it at the top-left
        // (anchor 20 is TOP|LEFT) while focused.
        if (this.hasImage && !this.rollover && this.rolloverImage != null) {
            g.drawImage(this.rolloverImage, 0, 0, 20);
        }
        // Content smaller than 20 pixels in either direction gets a 1-pixel focus width; this
        // writes the shared static value.
        if (getContentWidth() < 20 || getContentHeight() < 20) {
            borderWidth = 1;
        } else {
            borderWidth = 2;
        }
        g.setStrokeStyle(style);
        if (!this.hasImage || this.rollover) {
            g.setColor(3190471);
        } else {
            g.setColor(6192516);
        }
        short i = 0;
        short k = 0;
        while (i <= borderWidth) {
            g.drawRect(i, i, (this.width - 1) - k, (this.height - 1) - k);
            i = (short) (i + 1);
            k = (short) (k + 2);
        }
    }

    /**
     * Fills rect with the area to repaint. In region mode it grows the focused area by borderWidth
     * on each side, clamped at 0: area (10,10,20,20) with width 2 gives (8,8,24,24). With no
     * selection or a null area, rect is left untouched. Otherwise the whole element is used. It
     * also sets flag 128 from the current target or text.
     */
    public final void computeBounds(Rect rect) {
        if (hasFlag((short) 1) && this.altTexts != null) {
            if (this.selectedRegion < 0) {
                return;
            }
            Rect ar = (Rect) this.regions.elementAt(this.selectedRegion);
            if (ar != null) {
                short border_x2 = (short) (borderWidth << 1);
                rect.x = Math.max(ar.x - borderWidth, 0);
                rect.y = Math.max(ar.y - borderWidth, 0);
                rect.width = ar.width + border_x2;
                rect.height = ar.height + border_x2;
                String label = (String) this.targets.elementAt(this.selectedRegion);
                setFlag((short) 128, isHtmlLink(label));
                return;
            }
            return;
        }
        rect.x = 0;
        rect.y = 0;
        rect.width = this.width;
        rect.height = this.height;
        if (isPlaceholder() && this.text != null) {
            setFlag((short) 128, isHtmlLink(this.text));
        }
    }

    /**
     * Treats a string as a link unless it is null or ends in a listed image extension; the check
     * is case-sensitive, so "a.png" is not a link but "A.PNG" is.
     */
    private boolean isHtmlLink(String s) {
        if (s == null || s.endsWith(".gif") || s.endsWith(".jpg")) {
            return false;
        }
        return !s.endsWith(".jpeg") && !s.endsWith(".bmp") && !s.endsWith(".png");
    }

    /**
     * Tapping a placeholder restores its natural size; the coordinates are ignored.
     */
    public final void onTap(int x, int y) {
        if (isPlaceholder()) {
            this.width = this.naturalWidth;
            this.height = this.naturalHeight;
        }
    }

    /**
     * Draws the image first, then the overlay only when the parent reports this child visible.
     */
    public final void paint(Graphics g) {
        drawContent(g);
        if (this.parent.isChildVisible(this)) {
            paint(g, true);
        }
    }

    /**
     * Decodes lazily when there are no frames and no earlier failure. Frames are stacked top to
     * bottom at their own heights, which rejoins the chunks made by loadImage. Without frames, a
     * failed image draws the crossed placeholder and any other gets an outline at natural size.
     */
    public final void drawContent(Graphics g) {
        if (this.images == null && !hasFlag((short) 16)) {
            decodeImage();
        }
        if (this.images != null) {
            int y = 0;
            int count = this.images.length;
            for (int i = 0; i < count; i++) {
                Image image = this.images[i];
                if (image != null) {
                    g.drawImage(image, 0, y, 20);
                    y += image.getHeight();
                }
            }
            if (this.rollover) {
                g.setStrokeStyle(0);
                g.setColor(0);
                g.drawRect(0, 0, this.width - 1, this.height - 1);
                return;
            }
            return;
        } else if (hasFlag((short) 16)) {
            drawPlaceholder(g, 0);
            return;
        } else {
            g.drawRect(0, 0, this.naturalWidth - 1, this.naturalHeight - 1);
            return;
        }
    }

    /**
     * Saves the color and font and restores both. The marker box and red 'X' are drawn only when
     * the element is at least 3 pixels larger than one character in each direction. The other two
     * size checks are implied by that one.
     */
    private void drawPlaceholder(Graphics g, int style) {
        int color = g.getColor();
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(color);
        Font font = g.getFont();
        Font font2 = Font.getDefaultFont();
        g.setFont(font2);
        int fontHeight = font2.getHeight();
        if (this.width >= this.charWidth && this.height >= fontHeight && this.width >= 3 + this.charWidth && this.height >= 3 + fontHeight) {
            int oldStyle = g.getStrokeStyle();
            g.setStrokeStyle(style);
            g.drawRect(0, 0, this.naturalWidth - 1, this.naturalHeight - 1);
            g.setStrokeStyle(oldStyle);
            g.drawRect(3, 3, 3 + this.charWidth, 3 + fontHeight);
            g.setColor(16711680);
            g.drawChar('X', 5, 5, 20);
            g.setColor(color);
        }
        g.setFont(font);
    }

    /**
     * Stores the given size as both base and natural size, then shrinks the natural size when the
     * width exceeds maxWidth. For example, w1=480 with a returned scale of 200 gives a natural
     * width of 240. Regions are divided by the same scale only when flag 32 is on. scalePercent is
     * left as it was when the width fits.
     */
    public final void setBounds(int w1, int h1, int maxWidth, int maxHeight) {
        this.baseWidth = w1;
        this.baseHeight = h1;
        this.naturalWidth = w1;
        this.naturalHeight = h1;
        if (maxWidth < w1) {
            this.scalePercent = ImageDecoder.scalePercent(w1, h1, maxWidth, maxHeight);
        }
        if (this.scalePercent > SCALE_FACTOR) {
            if (hasFlag((short) 32)) {
                scaleRegions(this.scalePercent);
            }
            this.naturalWidth = (w1 * SCALE_FACTOR) / this.scalePercent;
            this.naturalHeight = (h1 * SCALE_FACTOR) / this.scalePercent;
        }
    }

    /**
     * Accepts frames only if the first one and every later one are non-null. Otherwise nothing
     * changes. Width comes from the first frame and height is the sum: two 100x40 frames give
     * 100x80.
     */
    public final void setImages(Image[] imgs) {
        if (imgs == null || imgs.length == 0) {
            return;
        }
        Image image = imgs[0];
        if (image == null) {
            return;
        }
        int width_attr = image.getWidth();
        int height = 0;
        for (int i = 0; i < imgs.length; i++) {
            image = imgs[i];
            if (image == null) {
                return;
            }
            height += image.getHeight();
        }
        this.images = imgs;
        setVisible(true);
        applyDimensions(width_attr, height);
    }

    /**
     * Reads the 4-byte header, then splits the image into one chunk per 8192 pixels, rounded up:
     * 100x100 = 10000 pixels gives 2 chunks. Each chunk's image is created and repainted as it
     * arrives. Any failure clears the frames and data. Flag 16 is set unless the failure was out
     * of memory and saveAll returns true, in which case a later paint tries again.
     */
    public final void loadImage(ImageStream imageStream, int clipX2, int clipY2, int clipScale2) {
        this.clipX = clipX2;
        this.clipY = clipY2;
        this.clipScale = clipScale2;
        InputStream is = imageStream.openStream();
        try {
            int width_attr = 0;
            int height = 0;
            // header: width and height as two 16-bit values
            int read0 = is.read();
            int read1 = is.read();
            int read2 = is.read();
            int read3 = is.read();
            // A header cut short leaves width and height at 0, which still gives one chunk to
            // read.
            if (!(read0 == -1 || read1 == -1 || read2 == -1 || read3 == -1)) {
                width_attr = ImageDecoder.readUnsigned16((byte) read1, (byte) read0);
                height = ImageDecoder.readUnsigned16((byte) read3, (byte) read2);
            }
            int count = 1;
            int sz = width_attr * height;
            if (sz > 8192) {
                count = sz / 8192;
                if (sz % 8192 != 0) {
                    count++;
                }
            }
            this.images = new Image[count];
            setVisible(true);
            applyDimensions(width_attr, height);
            // each chunk: two skipped bytes, a 4-byte length, then the encoded image
            for (int j = 0; j < count; j++) {
                is.read();
                is.read();
                int len = 0;
                for (int k = 0; k < 4; k++) {
                    int b = is.read();
                    if (b == -1) {
                        throw new IOException("Malformed image");
                    }
                    // Builds the length big-endian, high byte first, so bytes 0,0,1,0 give 256.
                    len = (len << 8) | (255 & b);
                }
                byte[] dat = readChunk(is, len);
                this.images[j] = Image.createImage(dat, 0, len);
                invalidateAll();
            }
            this.imageData = imageStream.getImageData();
            this.imageDataOffset = imageStream.getDataOffset();
        } catch (Throwable th) {
            this.images = null;
            this.imageData = null;
            this.imageDataOffset = 0;
            if (!(th instanceof OutOfMemoryError) || !nWeb.getInstance().saveAll()) {
                setFlag((short) 16, true);
            }
        }
    }

    /**
     * Reads exactly len bytes or throws; a negative length or an early end of stream is reported
     * as a malformed image. The initial buffer is capped at 8192 so a large declared length is not
     * allocated up front.
     */
    private static byte[] readChunk(InputStream is, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Malformed image");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[4096];
        int remaining = len;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(remaining, buf.length));
            if (n == -1) {
                throw new IOException("Malformed image");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Takes only the dimensions from the data here; the frames are decoded later by decodeImage
     * when drawContent finds none.
     */
    public final void setImageData(byte[] b, int offset, int clipX2, int clipY2, int clipScale2) {
        this.imageData = b;
        this.imageDataOffset = offset;
        this.clipX = clipX2;
        this.clipY = clipY2;
        this.clipScale = clipScale2;
        ImageInfo info = ImageDecoder.decodeImageInfo(b, offset, clipX2, this.clipY, this.clipScale);
        setVisible(true);
        applyDimensions(info.width, info.height);
    }

    /**
     * An element loaded from a file or embedded image re-applies its existing frames. Encoded data
     * is decoded with at most two attempts. A first out-of-memory failure frees page memory and
     * collects garbage before retrying. Any other failure marks the image as failed, unless it is
     * out of memory and saveAll returns true, and discards the data when no frames exist.
     */
    public final void decodeImage() {
        if (this.hasImage) {
            setImages(this.images);
        } else if (this.imageData != null) {
            for (int retryCount = 0; retryCount < 2; retryCount++) {
                try {
                    this.images = ImageDecoder.decodeFrames(this.imageData, this.imageDataOffset, this.clipX, this.clipY, this.clipScale).frames;
                    return;
                } catch (Throwable th) {
                    if (retryCount == 0 && (th instanceof OutOfMemoryError)) {
                        if (BrowserCanvas.getInstance().currentPage != null) {
                            BrowserCanvas.getInstance().currentPage.releaseMemory();
                            Runtime.getRuntime().gc();
                        }
                    } else if (!(th instanceof OutOfMemoryError) || !nWeb.getInstance().saveAll()) {
                        if (this.images == null) {
                            this.imageData = null;
                        }
                        setFlag((short) 16, true);
                    }
                }
            }
        }
    }

    /**
     * Frees decoded frames only when imageData can rebuild them, so images loaded from files are
     * never dropped here.
     */
    public final void releaseImage() {
        if (this.imageData != null) {
            this.images = null;
        }
    }

    /**
     * Sets the element size, and in region mode divides each area by the scale when the image is
     * shrunk and either this is a copy or flag 64 is off. The parent is told to re-layout only
     * when the size differs from the stored natural size.
     */
    private void applyDimensions(int w1, int h1) {
        setSize(w1, h1);
        if (hasFlag((short) 1) && this.altTexts != null) {
            Rect ar = null;
            for (int i = 0; i < this.regions.size(); i++) {
                ar = (Rect) this.regions.elementAt(i);
                if (ar != null && (hasFlag((short) 4096) || !hasFlag((short) 64)) && this.scalePercent > SCALE_FACTOR) {
                    ar.x = (ar.x * SCALE_FACTOR) / this.scalePercent;
                    ar.y = (ar.y * SCALE_FACTOR) / this.scalePercent;
                    ar.width = (ar.width * SCALE_FACTOR) / this.scalePercent;
                    ar.height = (ar.height * SCALE_FACTOR) / this.scalePercent;
                }
            }
        }
        if ((w1 != this.naturalWidth || h1 != this.naturalHeight) && this.parent != null) {
            this.naturalHeight = h1;
            this.naturalWidth = w1;
            this.parent.onResize(this);
        }
        invalidateAll();
    }

    /**
     * Marks the image as failed so drawContent shows the crossed placeholder and stops retrying
     * the decode.
     */
    public final void markInvalid() {
        setFlag((short) 16, true);
        invalidateAll();
    }

    /**
     * Tag 11551 re-reads the image attributes. Tag 11163 adds one map area, turns on flag 32 and
     * creates the five parallel vectors on the first area, with capacity 4 and growth 4.
     */
    public final void loadElement(int tag, DataSource stk, HtmlTag target) {
        if (tag == 11551) {
            loadAttributes(stk, target);
        } else if (tag == 11163) {
            setFlag((short) 32, true);
            if (this.altTexts == null) {
                this.altTexts = new Vector(4, 4);
                this.targets = new Vector(4, 4);
                this.pageNumbers = new Vector(4, 4);
                this.regions = new Vector(4, 4);
                this.originalRegions = new Vector(4, 4);
            }
            readPages(stk);
        }
    }

    /**
     * Converts one area into a bounding rectangle. A shape starting with 'd' covers the whole
     * image; 'p' uses the min and max of its x,y pairs; 'c' uses the centre minus the radius with
     * side 2r; 'r' uses two corners. Unparseable numbers count as 0. An invalid area adds null to
     * both vectors, so indices stay aligned.
     */
    public final void addRegion(String shape, String coords) {
        Rect region = new Rect();
        boolean valid = false;
        if (shape == null || shape.length() == 0) {
            shape = "rect";
        } else {
            shape = shape.toLowerCase();
        }
        if (shape.charAt(0) == 'd') {
            region.x = 0;
            region.y = 0;
            region.width = this.naturalWidth;
            region.height = this.naturalHeight;
            valid = true;
        } else if (coords != null) {
            String[] parts = Escaper.split(coords, ',');
            int count = parts.length;
            int[] intParts = new int[count];
            for (int i = 0; i < count; i++) {
                try {
                    intParts[i] = Integer.parseInt(parts[i].trim());
                } catch (Exception e) {
                    intParts[i] = 0;
                }
            }
            // A polygon "0,0,40,10,20,30" gives x 0..40 and y 0..30, so the rectangle is
            // (0,0,40,30); a trailing odd coordinate is ignored.
            if (shape.charAt(0) == 'p') {
                int i2 = 0;
                int xmin = Integer.MAX_VALUE;
                int ymin = Integer.MAX_VALUE;
                int xmax = 0;
                int ymax = 0;
                while (i2 + 1 < count) {
                    int aCoord = intParts[i2];
                    i2++;
                    if (aCoord < xmin) {
                        xmin = aCoord;
                    }
                    if (aCoord > xmax) {
                        xmax = aCoord;
                    }
                    aCoord = intParts[i2];
                    if (aCoord < ymin) {
                        ymin = aCoord;
                    }
                    if (aCoord > ymax) {
                        ymax = aCoord;
                    }
                    i2++;
                }
                region.x = xmin;
                region.y = ymin;
                region.width = xmax - xmin;
                region.height = ymax - ymin;
                valid = true;
            } else if (shape.charAt(0) == 'c') {
                if (count >= 3) {
                    int radius = intParts[2];
                    region.x = intParts[0] - radius;
                    region.y = intParts[1] - radius;
                    region.width = radius * 2;
                    region.height = region.width;
                    valid = true;
                }
            } else if (shape.charAt(0) == 'r' && count >= 4) {
                region.x = intParts[0];
                region.y = intParts[1];
                region.width = intParts[2] - region.x;
                region.height = intParts[3] - region.y;
                valid = true;
            }
        }
        if (valid) {
            this.originalRegions.addElement(new Rect(region.x, region.y, region.width, region.height));
        } else {
            this.originalRegions.addElement(null);
        }
        // Only the displayed copy is shrunk, so at scale 200 the rect above becomes (5,10,20,20),
        // while originalRegions keeps (10,20,40,40).
        if (this.scalePercent > SCALE_FACTOR) {
            region.x = (region.x * SCALE_FACTOR) / this.scalePercent;
            region.y = (region.y * SCALE_FACTOR) / this.scalePercent;
            region.width = (region.width * SCALE_FACTOR) / this.scalePercent;
            region.height = (region.height * SCALE_FACTOR) / this.scalePercent;
        }
        if (valid) {
            this.regions.addElement(region);
        } else {
            this.regions.addElement(null);
        }
    }

    /**
     * Divides every non-null area by scale/100, so scale 200 halves each coordinate; null entries
     * stay in place.
     */
    private void scaleRegions(int scale) {
        if (this.regions == null) {
            return;
        }
        int rsz = this.regions.size();
        for (int i = 0; i < rsz; i++) {
            Rect region = (Rect) this.regions.elementAt(i);
            if (region != null) {
                region.x = (region.x * 100) / scale;
                region.y = (region.y * 100) / scale;
                region.width = (region.width * 100) / scale;
                region.height = (region.height * 100) / scale;
            }
        }
    }

    /**
     * Builds the role bits: 64 for flag 4, otherwise 4 for flag 2, 2 for a link or region mode, 8
     * for a placeholder with non-zero size, and 256 for a shrunk image that has frames or data.
     * The element is made visible only when some bit is set.
     */
    public final int getKind() {
        this.flagBits = 0;
        if (hasFlag((short) 4)) {
            this.flagBits |= 64;
        } else if (hasFlag((short) 2)) {
            this.flagBits |= 4;
        }
        if (this.href != null || hasFlag((short) 8)) {
            this.flagBits |= 2;
        }
        if (isPlaceholder() && this.naturalWidth != 0 && this.naturalHeight != 0) {
            this.flagBits |= 8;
        }
        if (hasFlag((short) 1)) {
            this.flagBits |= 2;
        }
        if ((this.images != null || this.imageData != null) && hasFlag((short) 2048)) {
            this.flagBits |= 256;
        }
        setVisible(this.flagBits > 0);
        return this.flagBits;
    }

    /**
     * Key 1029 is always consumed. Elements with flag 2 or 4 report activation to the parent, and
     * link-like elements report a click. Other keys go to Widget.
     */
    public final boolean dispatchKey(int key, int keyCode) {
        if (key == 1029) {
            if (hasFlag((short) 2) || hasFlag((short) 4)) {
                this.parent.childActivated(this);
            } else if (hasFlag((short) 1) || this.href != null || hasFlag((short) 8)) {
                this.parent.childClicked(this);
            }
            return true;
        }
        return super.dispatchKey(key, keyCode);
    }

    /**
     * Resolves the source once and caches it; a leading "./" is removed first, so "./img/a.png"
     * resolves "img/a.png" against baseUri.
     */
    public final String getResolvedSource() {
        if (this.resolvedSource == null && this.source != null) {
            String src = this.source;
            if (src.startsWith("./")) {
                src = src.substring(2);
            }
            this.resolvedSource = Escaper.resolveUrl(this.baseUri, src);
        }
        return this.resolvedSource;
    }

    /**
     * A placeholder has no pixels yet, so its natural size is reported instead of the current
     * size.
     */
    public final int getContentHeight() {
        if (isPlaceholder()) {
            return this.naturalHeight;
        }
        return this.height;
    }

    public final int getContentWidth() {
        if (isPlaceholder()) {
            return this.naturalWidth;
        }
        return this.width;
    }

    /**
     * True only when there are neither decoded frames nor encoded bytes.
     */
    private boolean isPlaceholder() {
        if (this.images != null) {
            return false;
        }
        if (this.imageData == null) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes getKind first, because getKind updates visibility from the current state.
     */
    public final boolean isVisible() {
        getKind();
        return super.isVisible();
    }

    public final String getHref() {
        return this.href;
    }

    public final String getBaseUri() {
        return this.baseUri;
    }

    @Override
    public final boolean writeTo(OutputStream os) throws IOException {
        return false;
    }

    /**
     * Static entry point used by the TimerTask; the callback runs on the Timer's thread, not the
     * painting thread.
     */
    public static final void tick(ImageMapElement el) {
        el.onTick();
    }
}
