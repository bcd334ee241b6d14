/*
 * Represents an image placed on a page, which can also act as a clickable area map, and handles
 * its sizing, decoding, painting and selection. Images come preloaded from a path or an embedded
 * number in readAttributes, streamed in pixel-limited chunks by loadImages, or kept as encoded
 * bytes by setImageData and decoded lazily by decodeImage when paintBackground first needs them.
 * resize and updateSize keep the display size (width2, height2) and the area rectangles scaled by
 * zoom. In area-map mode five parallel vectors in areaMap are indexed by areaMap.count, which
 * scrollBy moves and which fillSize, paintContent and getLabel read. For preloaded images, a
 * BrowserState loader drives a category tooltip that paintLoader shows and two java.util.Timer
 * callbacks switch off again.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Group extends Item2 implements Focusable, Labelled
{
    /**
     * Width of 'X' in the default font, measured once; paintPlaceholder uses it to size the box
     * around its red 'X'.
     */
    private static final int charWidth = Font.getDefaultFont().charWidth('X');

    /**
     * Passes every flag to the base class; turning on flag 128 also creates areaMap the first
     * time, which the area-map code that checks flag 128 depends on.
     */
    public final void setFlag(int flag, boolean value)
    {
        super.setFlag(flag, value);
        if(value && hasFlag(128) && areaMap == null) areaMap = new ListHolder();
    }

    /**
     * Unscaled size given to resize or the second constructor, or -1 until then; duplicate gives
     * it to the copy as that copy's display size.
     */
    private int rawWidth = -1;
    private int rawHeight = -1;
    /**
     * Recomputed by reset through fillSize; repaintAll uses it as the repaint region, and the
     * tooltip drawing code uses it for placement.
     */
    private OffscreenBuffer bounds;

    /**
     * Percentage by which the display size is divided: width2 = original * 100 / zoom, so 200
     * halves a 400-pixel width to 200.
     */
    public int zoom = 100;
	public final void setZoom(int value)
    {
        zoom = value;
		// Flag 262144 records that the item is scaled down; getPriority adds 0x100 only while it
		// is set.
		setFlag(262144, value > 100);
	}

    public BrowserState loader = null;
    /**
     * Matched by index against categoryNames; getCategoryName searches indexes 1 to 6, and index 0
     * serves as the prefix for numeric labels.
     */
    private static final String keywords[] =
    {
        "Segment", "Search", "Previous", "Next", "Navigation", "Main", "Login"
    };

    /**
     * Filled by initCategories from Strings2 entries 110 down to 104, so index 0 holds entry 110
     * and index 6 holds entry 104.
     */
    public static String categoryNames[] = new String[7];
    static
    {
        initCategories();
    }

    /**
     * Static, so all instances share it; paintBorder rewrites it for each item it draws, and
     * fillSize and paintContent then use the value left by the most recent border paint.
     */
    public static short strokeWidth = 2;

    /**
     * copy() calls this with tag 0 and a null builder, so none of the tag branches runs and only
     * the two default flags and the null-checked builder steps apply; the other branches
     * dereference the builder inside readAttributes.
     */
    public Group(int tag, Attributes attributes, HtmlPageBuilder builder)
    {
        setFlag(8192, true);
        setFlag(0x100000, true);
        if(tag == 10688) setFlag(128, true); else
        if(tag == 11551)
        {
            readAttributes(attributes, builder);
        } else
        if(tag == 11667)
        {
            Attributes an = (Attributes)attributes;
            // The value under key 13028 picks the mode: "button" sets flag 512, and "image" sets
            // flag 256 and keeps a trimmed source.
            int i = an.indexOfKey(13028);
            if(an.matchesAt(i, "button", false)) setFlag(512, true); else
            if(an.matchesAt(i, "image", false))
            {
                setFlag(256, true);
                src = an.stringByKey(12026);
                if(src != null)
                {
                    // A source that is blank after trimming is stored as null, so later null
                    // checks treat it as absent.
                    src = src.trim();
                    if(src.length() == 0) src = null;
                }
            }
            readAttributes(an, builder);
        }
        if(builder != null) target = builder.align;
        // A builder with hasScriptLink sets flag 0x4000000, which makes activate focus the item
        // and register it with the parent's notifier instead of using base activation.
        if(builder != null && builder.hasScriptLink) setFlag(0x4000000, true);
    }

    /**
     * Used when the size is already known: display size and raw size start equal, zoom stays at
     * 100 and no attributes are read.
     */
    public Group(int originalWidth, int originalHeight)
    {
        setFlag(8192, true);
        setFlag(0x100000, true);
        rawWidth = originalWidth;
        rawHeight = originalHeight;
        width2 = originalWidth;
        height2 = originalHeight;
    }

    public final void setExpandable(boolean value)
    {
        setFlag(0x400000, value);
    }

    public final void readAttributes(Attributes attributes, HtmlPageBuilder builder)
    {
        baseUrl = builder.peekText();
        if(!hasFlag(512)) href = builder.href;
        if(builder.linkActive) setFlag(0x1000000, true);
        if(attributes.containsKey(13089)) setFlag(0x2000000, true);
        int k;
        int i;
        Attributes an = (Attributes)attributes;
        // A saved index from the builder takes precedence over key 3617 and also sets flag 1024,
        // which getPriority and hitTestParent treat like a link.
        if(builder.savedIndex != -1)
        {
            value = builder.savedIndex;
            setFlag(1024, true);
        } else
        if((k = an.indexOfKey(3617)) != -1) value = an.decimalValueAt(k);
        if((i = an.indexOfKey(13098)) != -1) tabIndex = an.decimalValueAt(i);
        // Sets flag 128 to match whether key 11920 is present, which can also turn area-map mode
        // off for an item created with it on.
        setFlag(128, an.indexOfKey(11920) >= 0);
        label = an.stringAt(an.indexOfKey(11287));
        if((k = an.indexOfKey(11420)) != -1) url = an.stringAt(k);
        int w = 10;
        int j = 10;
        // The path is expected to end in a four-character extension with a marker character in
        // front of it. For "ai.png" the marker is 'i', so the loader is paused and the path
        // becomes "ao.png"; otherwise a snapshot is loaded from the path with "i.png" in place of
        // the extension, so "a.png" gives "ai.png".
        if((i = an.indexOfKey(10809)) != -1)
        {
            if(loader == null) loader = new BrowserState();
            url = an.stringAt(i);
            loader.paused = url.charAt(url.length() - 5) == 'i';
            if(loader.paused) url = url.substring(0, url.length() - 5) + "o.png"; else
            loader.snapshot = BrowserCanvas.loadImage(url.substring(0, url.length() - 4) + "i.png");
            setFlag(0x800000, true);
            images = new Image[1];
            images[0] = BrowserCanvas.loadImage(url);
        }
        if(url != null && url.startsWith("file://"))
        {
            images = new Image[1];
            images[0] = BrowserCanvas.loadImage(url.substring(7, url.length()));
            setFlag(0x800000, true);
            if(loader == null) loader = new BrowserState();
        }
        if((i = an.indexOfKey(12103)) != -1)
        {
            int l1 = an.decimalValueAt(i);
            images = new Image[1];
            images[0] = BrowserCanvas.getInstance().loadEmbeddedImage(l1);
            setFlag(0x800000, true);
        }
        // Without a preloaded image, the size comes from keys 12009 and 11030. A missing key or
        // the value -666 falls back to 10 and clears flag 8192, so a tag without either key gets
        // 10x10.
        if(!hasFlag(0x800000))
        {
            w = an.indexOfKey(12009);
            j = an.indexOfKey(11030);
            if(w != -1) w = an.decimalValueAt(w);
            if(w == -1 || w == -666)
            {
                w = 10;
                setFlag(8192, false);
            }
            if(j != -1) j = an.decimalValueAt(j);
            if(j == -1 || j == -666)
            {
                j = 10;
                setFlag(8192, false);
            }
        } else
        if(images != null && images[0] != null)
        {
            // A preloaded image sets the size directly; if loading returned null, w and j stay at
            // 10 and are passed to resize below.
            w = images[0].getWidth();
            j = images[0].getHeight();
            updateSize(w, j);
        }
        // Key 11101 counts only when an index was already found above.
        if((i = an.indexOfKey(11101)) != -1 && value != -1) setFlag(1024, true);
        // The label width and visible height act as the upper bounds for scaling; resize then
        // picks a zoom only when the image is wider than the label width.
        resize(w, j, BrowserCanvas.getInstance().getLabelWidth(), BrowserCanvas.getInstance().getVisibleHeight());
    }

    /**
     * One or more horizontal strips drawn stacked top to bottom; loadImages fills one strip per
     * chunk.
     */
    public Image images[] = null;
    public int value = -1;

    public final boolean hasImage()
    {
        return hasFlag(0x800000);
    }

    /**
     * In area-map mode with a selected area, returns that area's positive index stored by addArea;
     * a null entry, no selection or no areas falls back to value.
     */
    public final int getIndex()
    {
        Integer j;
        if(!hasFlag(128) || areaMap.count == -1 || areaMap.queue == null) return value;
        if((j = (Integer)areaMap.queue.elementAt(areaMap.count)) != null) return j.intValue();
        else return value;
    }

    /**
     * The value under 11261 goes to addMapArea as the shape and the value under 11095 as the
     * coordinates. An area with neither a link (key 10540) nor a positive index is dropped before
     * anything is stored. Otherwise all five areaMap vectors grow by one entry each, so they stay
     * aligned for areaMap.count.
     */
    public final void addArea(Attributes an1)
    {
        Attributes an = (Attributes)an1;
        String s = null;
        int i;
        if((i = an.indexOfKey(11095)) >= 0) s = an.stringAt(i);
        String s2 = null;
        if((i = an.indexOfKey(11261)) >= 0) s2 = an.stringAt(i);
        i = an.indexOfKey(3617);
        Integer integer = null;
        if(i >= 0)
        {
            // Only indexes above zero are kept; zero or a negative value stores null in the queue.
            if((i = an.decimalValueAt(i)) > 0) integer = new Integer(i);
        }
        i = an.indexOfKey(10540);
        String s3 = null;
        if(i >= 0) s3 = an.stringAt(i);
        i = an.indexOfKey(11287);
        // Tooltip text defaults to the link and is replaced by a non-empty value under 11287; a
        // url containing "snapshotimg" removes the tooltip entirely.
        String s1 = s3;
        String s4;
        if(i >= 0 && (s4 = an.stringAt(i)).length() > 0) s1 = s4;
        if(url != null && url.indexOf("snapshotimg") != -1) s1 = null;
        if((s3 == null || s3.equals("")) && integer == null) return;
        addMapArea(s2, s);
        areaMap.queue.addElement(integer);
        areaMap.headers.addElement(s3);
        areaMap.cookies.addElement(s1);
    }

    /**
     * For areas, returns null when the current area has an index and otherwise the area's link
     * resolved against baseUrl. An unselected area (count -1 with a non-empty queue) throws
     * ArrayIndexOutOfBoundsException inside the try and also yields null.
     */
    public final String getLabel2()
    {
        if(hasFlag(128))
        {
            try
            {
                boolean hasIndex = false;
                if(areaMap != null && areaMap.queue != null && !areaMap.queue.isEmpty() && areaMap.queue.elementAt(areaMap.count) != null) hasIndex = true;
                if(hasIndex) return null;
                return TextUtil.resolveUrl(baseUrl, (String)areaMap.headers.elementAt(areaMap.count));
            }
            catch(Exception exception)
            {
                return null;
            }
        }
        // Outside area-map mode, only an href produces a result, resolved against baseUrl.
        if(hasLink()) return TextUtil.resolveUrl(baseUrl, href);
        return null;
    }

    public String label = null;
    public String url = null;
    public String href = null;
    public String baseUrl = null;
    public String resolvedUrl = null;
    public String src = null;
    public String target;
    public int width2 = -1;
    public int height2 = -1;
    public ListHolder areaMap = null;
    public int tabIndex = -1;

    private final boolean hasText()
    {
        return label != null && label.length() > 0;
    }

    /**
     * Static bridge that the anonymous TimerTask in scheduleTimer uses to reach the private
     * onTimer, on the timer's own thread.
     */
    public static final void dispatchTimer(Group group)
    {
        group.onTimer();
    }

    /**
     * Timers come only from paintLoader, which returns when loader is null, so loader is set
     * whenever this runs.
     */
    private void onTimer()
    {
        // Loading stops once at least two paints were counted since the last reset, or when the
        // loader is disabled; the next paintLoader then draws nothing.
        if(!loader.enabled || loader.retryCount > 1) loader.loading = false;
        // A reset deferred by paintLoader while the status bar was visible is carried out here.
        if(loader.needsRepaint) resetLoader();
        // A recorded tooltip rectangle means something was drawn, so the item and its tooltip area
        // are repainted.
        if(loader.parent != null) repaintAll();
    }

    /**
     * Also runs from the static initializer. Besides refilling the names, it re-enables and
     * restarts every item that paintLoader queued in the current page's loaders list, then empties
     * that list.
     */
    public static final synchronized void initCategories()
    {
        int i = 110;
        // i counts 110 down to 104 while j counts 0 up to 6, filling all seven slots.
        for(int j = 0; i >= 104; j++) categoryNames[j] = Strings2.get(i--);
        if(BrowserCanvas.getInstance().currentPage != null)
        {
            for(Enumeration enumeration = BrowserCanvas.getInstance().currentPage.loaders.elements(); enumeration.hasMoreElements();)
            {
                // Only paintLoader adds to this list, and only for items with a loader, so
                // group.loader is non-null here.
                Group group = (Group)enumeration.nextElement();
                group.loader.enabled = true;
                group.resetLoader();
            }
            BrowserCanvas.getInstance().currentPage.loaders.removeAllElements();
        }
    }

    /**
     * Restarts the tooltip cycle: visible = true makes the next paintLoader schedule fresh timers,
     * and retryCount = 0 restarts the paint count that onTimer checks.
     */
    private void resetLoader()
    {
        if(loader != null)
        {
            loader.needsRepaint = false;
            BrowserState browserState = loader;
            loader.loading = true;
            browserState.visible = true;
            loader.retryCount = 0;
        }
    }

    /**
     * The match runs the other way round: a keyword containing the label. "Next" and "ext" both
     * give categoryNames[3], and an empty label matches "Search" at index 1.
     */
    private String getCategoryName()
    {
        if(label != null)
        {
            for(int i = 1; i < categoryNames.length; i++)
                if(keywords[i].indexOf(label) >= 0) return categoryNames[i];

            // Only a fully numeric label gets here with a result: "5" becomes categoryNames[0] + "
            // 5"; any other label is returned unchanged.
            try
            {
                Integer.parseInt(label);
                return categoryNames[0] + ' ' + label;
            }
            catch(NumberFormatException numberformatexception) { }
        }
        return label;
    }

    /**
     * Each call creates a new Timer thread with one task that runs once after i milliseconds; the
     * caller keeps the Timer so it can cancel it later.
     */
    private Timer scheduleTimer(int i)
    {
        Object task = new TimerTask() {

            public final void run()
            {
                Group.dispatchTimer(Group.this);
            }
        };
        Timer timer;
        (timer = new Timer()).schedule(((java.util.TimerTask) (task)), i);
        return timer;
    }

    /**
     * Acts only while loading, for a preloaded image that isn't paused. Each call draws the
     * category tooltip and stores its rectangle in loader.parent. After a reset the first call
     * starts a 3000 ms timer, and a 100 ms one if the loader is enabled. Later calls only count
     * paints in retryCount until a timer fires.
     */
    private void paintLoader(Graphics g)
    {
        if(loader == null) return;
        if(loader.loading && hasFlag(0x800000) && !loader.paused)
        {
            // While the status bar is showing, nothing is drawn; needsRepaint asks the next
            // onTimer to restart the cycle.
            if(BrowserCanvas.getInstance().isStatusBarVisible())
            {
                loader.retryCount = 0;
                loader.needsRepaint = true;
                return;
            }
            loader.parent = Item2.drawTooltip(g, getCategoryName(), bounds);
            // visible is true only right after resetLoader, so timers are scheduled once per
            // cycle; older timers are cancelled before being replaced.
            if(loader.visible)
            {
                loader.visible = false;
                if(loader.enabled)
                {
                    // Queuing the item on the page lets initCategories find it later and restart
                    // its loader.
                    if(BrowserCanvas.getInstance().currentPage != null) BrowserCanvas.getInstance().currentPage.loaders.addElement(this);
                    if(loader.secondaryTimer != null) loader.secondaryTimer.cancel();
                    loader.secondaryTimer = scheduleTimer(100);
                }
                if(loader.timer != null) loader.timer.cancel();
                loader.timer = scheduleTimer(3000);
            }
            loader.retryCount++;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Before drawing, strokeWidth is set from the display size: 2 for items at least 20x20, 1
     * otherwise. The stroke style comes from the caller. Anchor 20 is TOP|LEFT, so the snapshot's
     * corner sits at the item origin.
     */
    private void paintBorder(Graphics g, int i)
    {
        if(hasFlag(0x800000) && loader != null && !loader.paused && loader.snapshot != null) g.drawImage(loader.snapshot, 0, 0, 20);
        if(width2 >= 20 && height2 >= 20) strokeWidth = 2;
        else strokeWidth = 1;
        g.setStrokeStyle(i);
        if(loader != null)
        {
            if(hasFlag(0x800000) && !loader.paused) g.setColor(6192516);
            else g.setColor(3190471);
        } else
        {
            g.setColor(3190471);
        }
        if(strokeWidth == 1)
        {
            // Small items get their border drawn outside the item area
            int k = 0;
            // With strokeWidth 1 the loop draws two rectangles: (-1, -1, width + 1, height + 1),
            // then (-2, -2, width + 3, height + 3).
            int offset = -1;
            for(int l = 2; k <= strokeWidth; l += 2)
            {
                g.drawRect(offset, offset, width - 1 + l, height - 1 + l);
                k++;
                offset--;
            }

        }
        if(strokeWidth == 2)
        {
            // With strokeWidth 2 it draws three rectangles inward: (0, 0, w - 1, h - 1), (1, 1, w
            // - 3, h - 3) and (2, 2, w - 5, h - 5).
            int j = 0;
            for(int i1 = 0; j <= strokeWidth; i1 += 2)
            {
                g.drawRect(j, j, (width - 1) - i1, (height - 1) - i1);
                j++;
            }

        }
    }

    /**
     * Builds a bare Group through the tag-0 constructor path, so only the default flags and target
     * carry over; duplicate fills in the rest.
     */
    public final Group copy()
    {
        Group group;
        (group = new Group(0, null, null)).target = target;
        return group;
    }

    /**
     * Marks the copy with flag 0x80000, which makes scrollBy select areas without a placement
     * check and changes how updateSize scales areas. The copy gets no images or encoded bytes, its
     * display size is the original's unscaled size, and zoom is 100.
     */
    public final Group duplicate()
    {
        Group group = copy();
        group.setFlag(0x80000, true);
        // This call has to come before the areaMap block, because turning on flag 128 is what
        // creates the copy's areaMap.
        group.setFlag(128, hasFlag(128));
        group.setFlag(512, hasFlag(512));
        group.setFlag(1024, hasFlag(1024));
        group.images = null;
        group.setFlag(2048, hasFlag(2048));
        group.value = value;
        group.label = label;
        group.url = url;
        group.href = href;
        group.baseUrl = baseUrl;
        group.resolvedUrl = resolvedUrl;
        group.width2 = rawWidth;
        group.height2 = rawHeight;
        if(areaMap != null)
        {
            // Links, tooltips and indexes share the original's Vector objects. The rectangles are
            // rebuilt instead: bookmarks are copied and history is regenerated from them.
            group.areaMap.headers = areaMap.headers;
            group.areaMap.cookies = areaMap.cookies;
            if(areaMap.bookmarks != null)
            {
                group.areaMap.history = new Vector(areaMap.history.size());
                group.areaMap.bookmarks = new Vector(areaMap.bookmarks.size());
                for(int i = 0; i < areaMap.bookmarks.size(); i++)
                {
                    OffscreenBuffer rect;
                    if((rect = (OffscreenBuffer)areaMap.bookmarks.elementAt(i)) != null)
                    {
                        OffscreenBuffer rect2;
                        // With flag 8192 the original's zoom is applied as a multiplier: a
                        // bookmark at x = 50 with zoom 200 becomes x = 100 in the copy's history.
                        if(hasFlag(8192)) rect2 = new OffscreenBuffer(rect.x * zoom / 100, rect.y * zoom / 100, rect.width * zoom / 100,
                                rect.height * zoom / 100); else
                        rect2 = new OffscreenBuffer(rect.x, rect.y, rect.width, rect.height);
                        group.areaMap.history.addElement(rect2);
                        OffscreenBuffer rect3 = new OffscreenBuffer(rect.x, rect.y, rect.width, rect.height);
                        group.areaMap.bookmarks.addElement(rect3);
                    } else
                    {
                        group.areaMap.history.addElement(null);
                        group.areaMap.bookmarks.addElement(null);
                    }
                }

                // Flag 4096 lets resize rescale the copy's area rectangles with scaleArea.
                group.setFlag(4096, true);
            } else
            {
                group.areaMap.history = null;
                group.areaMap.bookmarks = null;
            }
            group.areaMap.queue = areaMap.queue;
            group.areaMap.count = areaMap.count;
        }
        group.zoom = 100;
        return group;
    }

    /**
     * Encoded image bytes kept for lazy decoding; together with dataOffset and dataLength they
     * describe the slice to parse. A null array means there is nothing to decode.
     */
    public byte imageData[];
    public int dataOffset;
    public int dataLength;

    public final boolean hasNoData()
    {
        return imageData == null;
    }

    /**
     * Moves the selected area by one step, backward for i == -1 and forward otherwise, without
     * wrapping. Returns -1 when a duplicate changes area, result - 1 when the parent accepts the
     * new area's placement, and result unchanged otherwise.
     */
    public final int scrollBy(int i, int result)
    {
        // Entering with no selection: forward starts at 0 and backward at the last area. The step
        // below still runs, so with three areas a forward call goes from -1 to 0 and then to 1.
        if(hasFlag(128) && areaMap != null && areaMap.history != null && areaMap.count == -1)
            if(i > 0) areaMap.count = 0;
            else areaMap.count = areaMap.history.size() - 1;
        if(hasFlag(128) && areaMap != null && areaMap.history != null && areaMap.count >= 0 && areaMap.count < areaMap.history.size())
        {
            int j = areaMap.count;
            OffscreenBuffer rect = (OffscreenBuffer)areaMap.history.elementAt(areaMap.count);
            if(i == -1)
            {
                if(areaMap.count > 0) areaMap.count--;
            } else
            if(areaMap.count < areaMap.history.size() - 1) areaMap.count++;
            if(j != areaMap.count)
            {
                // Duplicates (flag 0x80000) switch areas without asking the parent about
                // placement.
                if(hasFlag(0x80000))
                {
                    selectArea(j);
                    return -1;
                }
                rect = (OffscreenBuffer)areaMap.history.elementAt(areaMap.count);
                // The parent must accept the new area's rectangle with the current font metrics;
                // otherwise the old index is restored and nothing is repainted.
                if(rect != null && parent.checkPlacement(this, rect.x, rect.y, rect.width, rect.height, Container.fontHeight, Container.spaceWidth))
                {
                    selectArea(j);
                    result--;
                } else
                {
                    areaMap.count = j;
                }
            }
        }
        return result;
    }

    /**
     * j is the previous area. Setting count back to j makes detachFromParent work on the old area;
     * detachFromParent clears count to -1, so the new index k is put back before activateSelf.
     */
    private void selectArea(int j)
    {
        if(areaMap == null) return;
        int k = areaMap.count;
        areaMap.count = j;
        detachFromParent();
        areaMap.count = k;
        activateSelf();
    }

    /**
     * Restarts the loader on every activation.
     */
    private boolean activate()
    {
        resetLoader();
        // With flag 0x4000000 the item focuses itself in its parent and registers with the
        // parent's notifier; it can be refused when isSelectable is false.
        if(hasFlag(0x4000000))
        {
            if(!isSelectable()) return false;
            if(parent != null) parent.setFocusedChild(this);
            parent.addToNotifier(this);
            return true;
        } else
        {
            return super.activateSelf();
        }
    }

    public final boolean activateSelf()
    {
        // An area map with areas but no selection starts at its first area.
        if(areaMap != null && areaMap.history != null && areaMap.history.size() > 0 && areaMap.count < 0) areaMap.count = 0;
        if(hasFlag(0x8000000)) setChildrenFlag(true);
        return activate();
    }

    /**
     * Cancels both timers. Cancelling the 100 ms timer also disables the loader, so paintLoader
     * schedules only the 3000 ms timer until initCategories re-enables it.
     */
    public final void detachFromParent()
    {
        if(loader != null)
        {
            if(loader.secondaryTimer != null)
            {
                loader.secondaryTimer.cancel();
                loader.secondaryTimer = null;
                loader.enabled = false;
            }
            if(loader.timer != null)
            {
                loader.timer.cancel();
                loader.timer = null;
            }
        }
        if(hasFlag(0x8000000)) setChildrenFlag(false);
        super.detachFromParent();
        // The area selection is cleared after base detaching, so fillSize and paintContent draw no
        // area until a new activation.
        if(areaMap != null) areaMap.count = -1;
    }

    /**
     * Clears flag 16384 before fillSize, so the tooltip flag ends up set only when fillSize finds
     * text to show for the current state.
     */
    private void reset()
    {
        setFlag(16384, false);
        OffscreenBuffer fresh = new OffscreenBuffer();
        fillSize(fresh);
        bounds = fresh;
    }

    /**
     * Recomputes bounds first. A visible tooltip (flag 16384) repaints the topmost ancestor
     * instead of a region. Otherwise the region is the bounds, joined with the loader tooltip
     * rectangle while that tooltip is active.
     */
    public final void repaintAll()
    {
        reset();
        if(hasFlag(16384) && parent != null)
        {
            Item2 item = parent;
            for(; item.parent != null; item = item.parent);
            item.repaintAll();
            return;
        }
        if(loader != null && loader.parent != null && hasFlag(0x800000) && !loader.paused)
        {
            OffscreenBuffer rect = loader.parent.union(bounds);
            repaintRegion(rect.x, rect.y, rect.width, rect.height);
        } else
        {
            repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public final void paint(Graphics graphics)
    {
        paintBackground(graphics);
        boolean flag = true;
        // The overlay (border, area frame, tooltips) is drawn only when the parent treats this
        // item as its active child, or when flags 0x10000000 and 0x20000000 are both set, and the
        // parent can contain it. The background is always drawn.
        if(parent != null && (parent.isActiveChild(this) || hasFlag(0x10000000) && hasFlag(0x20000000)) && parent.canContain(this)) paintContent(graphics, flag);
    }

    /**
     * In area-map mode it frames the selected area and shows its tooltip. Otherwise it paints a
     * placeholder or white fill when there is no image, then the border and label tooltip.
     * paintLoader runs last in both cases.
     */
    public final void paintContent(Graphics g, boolean flag)
    {

        if(hasFlag(128) && flag)
        {
            // No selected area means no frame, but paintLoader is skipped too, because this return
            // leaves the method.
            if(areaMap.count == -1) return;
            g.setStrokeStyle(0);
            g.setColor(3190471);
            int k = 0;
            // Draws strokeWidth + 1 nested rectangles inside bounds, shrinking by 2 pixels each
            // time, using the shared static strokeWidth.
            for(int l = 0; k <= strokeWidth; l += 2)
            {
                g.drawRect(bounds.x + k, bounds.y + k, (bounds.width - 1) - l, (bounds.height - 1) - l);
                k++;
            }

            // A tooltip index past the end of the cookies vector is ignored.
            if(hasFlag(16384))
                try
                {
                    String s;
                    if((s = (String)areaMap.cookies.elementAt(areaMap.count)) != null && s.length() > 0) Item2.drawTooltip(g, s, bounds);
                }
                catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) { }
        } else
        if(flag)
        {
            if(isEmptyImage())
            {
                // A broken item (flag 2048) gets the dotted placeholder (stroke style 1); an item
                // that is still empty is just filled white.
                if(hasFlag(2048))
                {
                    paintPlaceholder(g, 1);
                } else
                {
                    g.getColor();
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, width, height);
                }
            }
            paintBorder(g, 0);
            if(hasFlag(16384) && hasText()) Item2.drawTooltip(g, label, bounds);
        }
        paintLoader(g);
    }

    /**
     * For the selected area, bounds cover its scaled rectangle plus strokeWidth on every side,
     * clamped at 0 on the left and top. Rectangle (1, 5, 30, 20) with strokeWidth 2 gives x = 0, y
     * = 3, width 34, height 24.
     */
    public final void fillSize(OffscreenBuffer bounds)
    {
        if(hasFlag(128) && areaMap != null && areaMap.headers != null)
        {
            // With no selection or a null rectangle, bounds keep their incoming values, which
            // reset passes in freshly created.
            if(areaMap.count < 0) return;
            OffscreenBuffer rect = (OffscreenBuffer)areaMap.history.elementAt(areaMap.count);
            if(rect == null) return;
            short s = (short)(strokeWidth << 1);
            bounds.x = Math.max(rect.x - strokeWidth, 0);
            bounds.y = Math.max(rect.y - strokeWidth, 0);
            bounds.width = rect.width + s;
            bounds.height = rect.height + s;
            // The area's tooltip shows only when its text isn't an image file name.
            setFlag(16384, isNotImage((String)areaMap.cookies.elementAt(areaMap.count)));
        } else
        {
            bounds.x = 0;
            bounds.y = 0;
            bounds.width = width;
            bounds.height = height;
            // A label tooltip is considered only when there is no image, or a preloaded image
            // while the page layout is dirty.
            if(hasText() && (isEmptyImage() || hasFlag(0x800000) && BrowserCanvas.getInstance().currentPage.layoutDirty)) setFlag(16384, isNotImage(label));
        }
    }

    /**
     * Case-sensitive suffix test: "a.PNG" counts as not an image, and null returns false, so no
     * tooltip.
     */
    private boolean isNotImage(String s)
    {
        return s != null && !s.endsWith(".gif") && !s.endsWith(".jpg") && !s.endsWith(".jpeg") && !s.endsWith(".bmp") && !s.endsWith(".png");
    }

    /**
     * Ignores the offered width and height; the display size from resize or updateSize decides.
     * Setting flag 0x100000 again lets paintBackground draw images after updateSize cleared it.
     */
    public final void layoutChildren(int w, int h)
    {
        width = width2;
        height = height2;
        if(!hasFlag(0x100000)) setFlag(0x100000, true);
    }

    public final boolean hitTestParent(int msgId, int msgParam)
    {
        // For message 1029, button and image inputs are taken off the parent's notifier, while
        // areas, links and items with flags 1024 or 0x1000000 are added. Every 1029 message counts
        // as handled.
        if(msgId == 1029)
        {
            if(hasFlag(256) || hasFlag(512))
            {
                parent.removeFromNotifier(this);

            } else
            if(hasFlag(128) || hasLink() || hasFlag(1024) || hasFlag(0x1000000)) parent.addToNotifier(this);
            return true;
        } else
        {
            return super.hitTestParent(msgId, msgParam);
        }
    }

    public final void paintBackground(Graphics g)
    {
        // Decoding is tried only when no images exist and the item isn't broken. Only an item
        // decoded from its encoded bytes is registered as a page overlay.
        if(images == null && !hasFlag(2048))
        {
            decodeImage();
            if(!hasNoData() && images != null) BrowserCanvas.getInstance().currentPage.addOverlay(this);
        }
        // Images are drawn only while flag 0x100000 is set, which updateSize clears after a size
        // change inside a parent until layoutChildren sets it again.
        if(images != null && hasFlag(0x100000))
        {
            int len = images.length;
            int y = 0;
            // Strips stack vertically; a null strip (a chunk still loading) is skipped and doesn't
            // advance y.
            for(int i = 0; i < len; i++)
            {
                Image image;
                if((image = images[i]) != null)
                {
                    g.drawImage(image, 0, y, 20);
                    y += image.getHeight();
                }
            }

            // A paused loader's image gets a solid black frame.
            if(loader != null && loader.paused)
            {
                g.setStrokeStyle(0);
                g.setColor(0);
                g.drawRect(0, 0, width - 1, height - 1);
            }
            return;
        }
        // Without drawable images, a broken item gets the solid placeholder and any other item a
        // plain outline.
        if(hasFlag(2048)) paintPlaceholder(g, 0);
        else
            g.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Fills white, then draws a framed box with a red 'X' when space allows, then restores the
     * caller's color, font and stroke style.
     */
    private void paintPlaceholder(Graphics graphics, int strokeStyle)
    {
        int color = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color);
        Font font = graphics.getFont();
        Font defaultFont = BrowserCanvas.smallFont;
        graphics.setFont(defaultFont);
        int lineHeight = defaultFont.getHeight();
        // Effectively requires width >= charWidth + 3 and height >= font height + 3; with
        // charWidth 6 and height 12 that is 9 by 15. Smaller items stay white.
        if(width < charWidth || height < lineHeight || width < 3 + charWidth || height < 3 + lineHeight)
        {
            graphics.setFont(font);
            return;
        }
        int previousStrokeStyle = graphics.getStrokeStyle();
        graphics.setStrokeStyle(strokeStyle);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setStrokeStyle(previousStrokeStyle);
        graphics.drawRect(3, 3, charWidth + 3, lineHeight + 3);
        graphics.setColor(0xff0000);
        graphics.drawChar('X', 5, 5, 20);
        graphics.setColor(color);
        graphics.setFont(font);
    }

    /**
     * Stores the unscaled size, then derives the display size. zoom is recomputed only when the
     * image is wider than maxWidth; otherwise any earlier zoom, such as one from setZoom, stays in
     * force.
     */
    public final void resize(int originalWidth, int originalHeight, int maxWidth, int maxHeight)
    {
        rawWidth = originalWidth;
        rawHeight = originalHeight;
        width2 = originalWidth;
        height2 = originalHeight;
        if(maxWidth < originalWidth)
        {
            zoom = ImageDecoder.scaleFactor(originalWidth, originalHeight, maxWidth, maxHeight);
        }
        if(zoom > 100)
        {
            // Integer division: 401x301 at zoom 200 becomes 200x150.
            width2 = (originalWidth * 100) / zoom;
            height2 = (originalHeight * 100) / zoom;
            // With flag 4096, the area rectangles are shrunk by the same factor.
            if(hasFlag(4096))
            {
                 scaleArea(zoom);
            }
        }
    }

    /**
     * All or nothing: if the first or any later strip is null, the current images and size are
     * kept. The width comes from the first strip and the height is the sum, so strips 100x40 and
     * 100x25 give 100x65.
     */
    public final void setImages(Image newImages[])
    {
        if(newImages != null && newImages.length != 0)
        {
            Image image;
            if((image = newImages[0]) == null) return;
            int imageWidth = image.getWidth();
            int totalHeight = 0;
            for(int i = 0; i < newImages.length; i++)
            {
                Image part;
                if((part = newImages[i]) == null) return;
                totalHeight += part.getHeight();
            }
            images = newImages;
            setSelectable(true);
            updateSize(imageWidth, totalHeight);
        }
    }

    /**
     * length, when positive, caps both the chunk count and each chunk's byte size; zero or less
     * disables both checks. The image is split into chunks of at most 8192 pixels, and each
     * decoded chunk is painted as it arrives.
     */
    public final void loadImages(InputStream stream, int length, int dataLength)
    {
        this.dataLength = dataLength;
        try
        {
            // Header: width and height as little-endian 16-bit values, then
            // chunks of two skipped bytes, a 4-byte length and the image bytes
            int imageWidth = 0;
            int imageHeight = 0;
            int read0 = stream.read();
            int read1 = stream.read();
            int read2 = stream.read();
            int read3 = stream.read();
            // A stream shorter than four bytes leaves the size at 0x0, which still reads a single
            // chunk.
            if(read0 != -1 && read1 != -1 && read2 != -1 && read3 != -1)
            {
                imageWidth = ImageDecoder.toUnsignedShort((byte)read1, (byte)read0);
                imageHeight = ImageDecoder.toUnsignedShort((byte)read3, (byte)read2);
            }
            int chunks = 1;
            int area;
            // A product that overflows into a negative number is rejected as malformed.
            if((area = imageWidth * imageHeight) < 0) throw new IOException("Malformed image");
            // Rounds up: 120x100 = 12000 pixels gives 1 full chunk plus a remainder, so 2 chunks.
            if(area > 8192)
            {
                chunks = area / 8192;
                if(area % 8192 != 0) chunks++;
            }
            if(length > 0 && chunks > length) throw new IOException("Malformed image");
            images = new Image[chunks];
            setSelectable(true);
            updateSize(imageWidth, imageHeight);
            for(int i = 0; i < chunks; i++)
            {
                stream.read();
                stream.read();
                int size = 0;
                for(int j = 0; j < 4; j++)
                {
                    int b;
                    if((b = stream.read()) == -1) throw new IOException("Malformed image");
                    // The chunk size is read big-endian: bytes 00 00 01 00 give 256.
                    size = size << 8 | 0xff & (byte)b;
                }
                // A size that came out negative after overflow, or one larger than the cap, is
                // rejected before the array is allocated.
                if(size < 0 || length > 0 && size > length) throw new IOException("Malformed image");
                byte chunk[] = new byte[size];
                if(ByteUtil.readFully(stream, chunk, 0, size) != size) throw new IOException("Malformed image");
                images[i] = Image.createImage(chunk, 0, size);
                repaintAll();
            }
        }
        catch(Throwable t)
        {
            // Any failure, including out of memory, drops all strips and the encoded bytes; the
            // item is marked broken unless the error is OutOfMemoryError and nWeb reports it can
            // continue.
            images = null;
            imageData = null;
            dataOffset = 0;
            if(!(t instanceof OutOfMemoryError) || !nWeb.getInstance().canContinue()) setFlag(2048, true);
        }
    }

    /**
     * Keeps a reference to the caller's array and reads only the header for the size; the frames
     * are decoded later by decodeImage.
     */
    public final void setImageData(byte data[], int offset, int length)
    {
        imageData = data;
        dataOffset = offset;
        dataLength = length;
        ImageInfo info = ImageDecoder.readImageSet(data, offset, length);
        setSelectable(true);
        updateSize(info.width, info.height);
    }

    public final void decodeImage()
    {
        // A preloaded image is passed through setImages again, which checks the strips and
        // reapplies the size.
        if(hasFlag(0x800000))
        {
            setImages(images);
            return;
        }
        if(!hasNoData())
        {
            // One retry after an out-of-memory error
            for(int attempt = 0; attempt < 2; attempt++)
            {
                try
                {
                    images = ImageDecoder.parseImage(imageData, dataOffset, dataLength).frames;
                    return;
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                    // The first out-of-memory error frees finished overlays and requests garbage
                    // collection before the second attempt; that happens only when a page is open.
                    if(attempt == 0 && t instanceof OutOfMemoryError)
                    {
                        if(BrowserCanvas.getInstance().currentPage != null)
                        {
                            BrowserCanvas.getInstance().currentPage.removeFinishedOverlays();
                            Runtime.getRuntime().gc();
                        }
                    } else
                    if(!(t instanceof OutOfMemoryError) || !nWeb.getInstance().canContinue())
                    {
                        // The encoded bytes are dropped only if nothing was decoded; an
                        // out-of-memory error when nWeb can continue leaves the item unbroken so a
                        // later paint can try again.
                        if(images == null) imageData = null;
                        setFlag(2048, true);
                    }
                }
            }
        }
    }

    /**
     * Only an item that still holds encoded bytes drops its frames, since decodeImage can rebuild
     * them; streamed or preloaded images are kept.
     */
    public final void releaseImages()
    {
        if(!hasNoData()) images = null;
    }

    private void updateSize(int newWidth, int newHeight)
    {
        // Shrinks every area rectangle by zoom, but only for duplicates or items without flag
        // 8192, and only when zoom is above 100.
        if(hasFlag(128) && areaMap != null && areaMap.headers != null)
        {
            for(int i = 0; i < areaMap.history.size(); i++)
            {
                OffscreenBuffer rect = (OffscreenBuffer)areaMap.history.elementAt(i);
                if(rect != null && (hasFlag(0x80000) || !hasFlag(8192)) && zoom > 100)
                {
                    rect.x = (rect.x * 100) / zoom;
                    rect.y = (rect.y * 100) / zoom;
                    rect.width = (rect.width * 100) / zoom;
                    rect.height = (rect.height * 100) / zoom;
                }
            }
        }
        // An unchanged size just repaints.
        if(newWidth == width2 && newHeight == height2)
        {
            repaintAll();
            return;
        }
        height2 = newHeight;
        width2 = newWidth;
        // Inside a parent, the page view is notified and the item removes itself from the parent,
        // in that order, with image drawing paused until layoutChildren runs.
        if(parent != null)
        {
            setFlag(0x100000, false);
            BrowserCanvas.getInstance().currentPage.view.fieldMoved(this);
            parent.removeChild(this);
        }
        // Bounds are recomputed for the new size whether or not there is a parent.
        reset();
    }

    /**
     * Flag 2048 switches painting to the placeholder and stops further decode attempts in
     * paintBackground.
     */
    public final void markBroken()
    {
        setFlag(2048, true);
        repaintAll();
    }

    public final void handleAttribute(int i, Attributes attributes, HtmlPageBuilder htmlPageBuilder)
    {
        if(i == 11551)
        {
            readAttributes(attributes, htmlPageBuilder);
            return;
        }
        // Adding an area requires areaMap to exist, which depends on flag 128 being set earlier.
        // The five vectors are created together so their indexes line up.
        if(i == 11163)
        {
            setFlag(4096, true);
            if(areaMap.headers == null)
            {
                areaMap.headers = new Vector(4, 4);
                areaMap.cookies = new Vector(4, 4);
                areaMap.queue = new Vector(4, 4);
                areaMap.history = new Vector(4, 4);
                areaMap.bookmarks = new Vector(4, 4);
            }
            addArea(attributes);
        }
    }

    /**
     * Chooses the rectangle from the first letter of the lowercased shape, which defaults to
     * "rect". Both vectors always grow by one entry, with null for an unknown shape or too few
     * coordinates. bookmarks keep the unscaled rectangle; history gets it divided by zoom.
     */
    public final void addMapArea(String s, String s1)
    {
        OffscreenBuffer rect = new OffscreenBuffer();
        boolean flag = false;
        if(s == null || s.length() == 0) s = "rect"; else
        s = s.toLowerCase();
        // 'd' covers the whole image at its current display size, whether or not coordinates were
        // given.
        if(s.charAt(0) == 'd')
        {
            rect.x = 0;
            rect.y = 0;
            rect.width = width2;
            rect.height = height2;
            flag = true;
        } else
        if(s1 != null)
        {
            String as[];
            // A coordinate that isn't a number becomes 0 rather than dropping the area.
            int ai[] = new int[(as = TextUtil.split(s1, ',')).length];
            for(int c = 0; c < ai.length; c++)
            {
                try
                {
                    ai[c] = Integer.parseInt(as[c].trim());
                }
                catch(Exception exception)
                {
                    ai[c] = 0;
                }
            }
            if(s.charAt(0) == 'p')
            {
                int k = 0x7fffffff;
                int l = 0x7fffffff;
                int i1 = 0;
                int j1 = 0;
                // Treats the values as x,y pairs; a trailing odd value is ignored.
                // "10,20,50,5,30,40" gives x = 10, y = 5, width 40 and height 35. The maxima start
                // at 0.
                for(int k1 = 0; k1 < ai.length - 1; k1++)
                {
                    int l1;
                    if((l1 = ai[k1++]) < k) k = l1;
                    if(l1 > i1) i1 = l1;
                    if((l1 = ai[k1]) < l) l = l1;
                    if(l1 > j1) j1 = l1;
                }

                rect.x = k;
                rect.y = l;
                rect.width = i1 - k;
                rect.height = j1 - l;
                flag = true;
            } else
            if(s.charAt(0) == 'c')
            {
                // Centre and radius: "30,40,10" gives x = 20, y = 30 and a 20x20 square.
                if(ai.length >= 3)
                {
                    int i = ai[2];
                    rect.x = ai[0] - i;
                    rect.y = ai[1] - i;
                    rect.width = i * 2;
                    rect.height = rect.width;
                    flag = true;
                }
            } else
            if(s.charAt(0) == 'r' && ai.length >= 4)
            {
                // Two corners: "5,5,25,15" gives x = 5, y = 5, width 20 and height 10.
                rect.x = ai[0];
                rect.y = ai[1];
                rect.width = ai[2] - rect.x;
                rect.height = ai[3] - rect.y;
                flag = true;
            }
        }
        if(flag) areaMap.bookmarks.addElement(new OffscreenBuffer(rect.x, rect.y, rect.width, rect.height)); else
        areaMap.bookmarks.addElement(null);
        // With zoom 200 the rectangle (5, 5, 20, 10) is stored in history as (2, 2, 10, 5) after
        // integer truncation.
        if(zoom > 100)
        {
            rect.x = (rect.x * 100) / zoom;
            rect.y = (rect.y * 100) / zoom;
            rect.width = (rect.width * 100) / zoom;
            rect.height = (rect.height * 100) / zoom;
        }
        if(flag) areaMap.history.addElement(rect); else
        areaMap.history.addElement(null);
    }

    /**
     * Divides the history rectangles in place by scale / 100, truncating; bookmarks keep the
     * unscaled originals.
     */
    private void scaleArea(int scale)
    {
        if(areaMap == null || areaMap.history == null) return;
        int len = areaMap.history.size();
        for(int i = 0; i < len; i++)
        {
            OffscreenBuffer rect;
            if((rect = (OffscreenBuffer)areaMap.history.elementAt(i)) != null)
            {
                rect.x = (rect.x * 100) / scale;
                rect.y = (rect.y * 100) / scale;
                rect.width = (rect.width * 100) / scale;
                rect.height = (rect.height * 100) / scale;
            }
        }
    }

    private final boolean hasLink()
    {
        return href != null;
    }

    private final boolean hasSource()
    {
        return url != null;
    }

    /**
     * Builds a bitmask: 64 for a button, 4 for an image input, 2 for a link, an index or an area
     * map, 8 for an empty item with a non-zero size, 0x100 for a scaled-down image that isn't
     * broken, and 0x400 for an expandable item with image data that isn't preloaded. A linked
     * empty 50x20 item gives 2 | 8 = 10. The item is selectable only when the result is non-zero.
     */
    public final int getPriority()
    {
        int priority = 0;
        if(hasFlag(512)) priority = 64;
        else
        if(hasFlag(256)) priority = 4;
        if((hasLink() || hasFlag(1024)) && !hasFlag(0x10000000)) priority |= 2;
        if(isEmptyImage() && width2 != 0 && height2 != 0) priority |= 8;
        if(hasFlag(128)) priority |= 2;
        if((images != null || !hasNoData()) && !hasFlag(2048) && hasFlag(262144)) priority |= 0x100;
        if(hasFlag(0x400000) && (!hasNoData() || images != null) && !hasFlag(0x800000)) priority |= 0x400;
        setSelectable(priority > 0);
        return priority;
    }

    public final boolean handleEvent2Placeholder()
    {
        return false;
    }

    /**
     * Resolves once and caches the result; while resolvedUrl is set, later changes to url or
     * baseUrl are not reflected. A leading "./" is removed before resolving.
     */
    public final String getAbsoluteUrl()
    {
        String url1;
        if(resolvedUrl == null && hasSource())
        {
            if((url1 = url).startsWith("./")) url1 = url1.substring(2);
            resolvedUrl = TextUtil.resolveUrl(baseUrl, url1);
        }
        return resolvedUrl;
    }

    public final int getHeight3()
    {
        return height2;
    }

    public final int getWidth2()
    {
        return width2;
    }

    private boolean isEmptyImage()
    {
        return images == null && hasNoData();
    }

    /**
     * getPriority runs first to refresh the selectable state. When screenState is 211, ItemScreen
     * can also make the item selectable if it is large enough.
     */
    public final boolean isSelectable()
    {
        getPriority();
        boolean selectable = super.isSelectable();
        int lastKeyCode = BrowserCanvas.getInstance().screenState;
        BrowserCanvas.getInstance();
        if(lastKeyCode == 211) selectable |= ItemScreen.getInstance().isLargeEnough(this);
        return selectable;
    }

    /**
     * Unlike getLabel2, the area link or href is returned unresolved; with flag 128 set but no
     * selection it falls back to href.
     */
    public final String getLabel()
    {
        if(hasFlag(128) && areaMap.count != -1) return (String)areaMap.headers.elementAt(areaMap.count);
        else return href;
    }

    /**
     * Returns the base url taken from the builder in readAttributes.
     */
    public final String getHint()
    {
        return baseUrl;
    }
}
