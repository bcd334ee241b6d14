/*
 * A page element that shows an image loaded from a resource path, an embedded index or encoded
 * bytes, and that can also act as a link, a form button or an image map with selectable areas.
 * Attributes arrive through the constructors, applyAttributes and applyAttribute, which set sizes
 * and bits in flags2; map areas fill parallel vectors of ids, titles, alt texts and visible and
 * unscaled rectangles. Encoded bytes come in through loadImages or setImageData, drawContent
 * decodes them on first paint through decodeImages, and releaseImages drops the frames while
 * keeping the bytes. Focus moves selectedIndex through the areas, and painting draws a highlight
 * ring, tooltips and a label tooltip whose lifetime is driven by two timers that call back into
 * onTick. scale is a percentage divisor: values above 100 shrink both the layout size and the area
 * rectangles.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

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

public final class ImageElement extends Widget implements UiConstants, TitledItem {
	/**
	 * Bits of flags2, read with hasFlag and changed with setFlag; IMG_WAS_SCALED starts set in
	 * both constructors and is cleared when a width or height attribute is missing.
	 */
	private static final short IMG_FOCUSABLE = 1;
	private static final short IMG_BUTTON = 4;
	private static final short IMG_IMAGE_INPUT = 2;
	private static final short IMG_HAS_VALUE = 8;
	private static final short IMG_FAILED = 16;
	private static final short IMG_USE_AREAS = 32;
	private static final short IMG_WAS_SCALED = 64;
	// set when the current label or alt text is plain text that is shown as a tooltip
	private static final short IMG_HAS_TOOLTIP = 128;
	/**
	 * Set by setScale when scale exceeds 100; getContentWidth then adds bit 256 to paintFlags
	 * while image data exists.
	 */
	private static final short IMG_SHOW_TIP = 2048;
	/**
	 * Set only on elements built by duplicate; it makes limitHeight redraw in place instead of
	 * scrolling, and lets setImageSize rescale the areas.
	 */
	private static final short IMG_USE_NEW_AREAS = 4096;

	public String src;
	public String name;
	public String label;
	public String href;
	public String url;
	/**
	 * Size reserved before image data exists; getLayoutWidth and getLayoutHeight return it only
	 * while the element is empty.
	 */
	public int layoutWidth;
	public int layoutHeight;
	/**
	 * Unscaled size from the last setLayoutSize; duplicate uses it as the layout size of the copy.
	 */
	private int initWidth;
	private int initHeight;
	public int order;
	private short flags2;
	public Vector titles;
	public Vector altTexts;
	public Vector areas;
	private Vector originalAreas;
	public Vector ids;
	/**
	 * Index into areas, ids, titles and altTexts, which get one entry per kept area; releaseFocus
	 * sets it to -1, meaning no area is selected.
	 */
	public int selectedIndex;
	/**
	 * Percentage divisor: 100 leaves sizes as they are, 200 halves them.
	 */
	public int scale;
	/**
	 * Decoded frames, drawn stacked from top to bottom.
	 */
	public Image[] images;
	public int value;
	public String baseUrl;
	public String resolvedHref;
	public String resolvedUrl;
	private int paintFlags;
	private Rect bounds;
	private final int charWidth;
	/**
	 * Encoded bytes kept so that frames can be decoded again after releaseImages.
	 */
	public byte[] data;
	public int dataOffset;
	/**
	 * Decode parameters passed unchanged to ImageDecoder.
	 */
	private int clipX;
	private int clipY;
	private int clipScale;
	public boolean hasImage;
	/**
	 * Rectangle returned by the last label tooltip draw; repaint unions it with bounds so that the
	 * old tooltip area is invalidated too.
	 */
	public Rect labelBounds;
	/**
	 * One-shot timers started by drawLabel, 3000 ms for the slow one and 100 ms for the quick one;
	 * both end up in onTick.
	 */
	public Timer slowTimer;
	public Timer quickTimer;
	/**
	 * Paints since the last resetState that showed the label; onTick hides the label once this
	 * exceeds 1.
	 */
	public int tickCount;
	public boolean needsLoad;
	/**
	 * While true, drawLabel shows the label tooltip.
	 */
	public boolean pendingReload;
	/**
	 * Cleared when releaseFocus cancels a pending quick timer; initLabels sets it again.
	 */
	public boolean active;
	public boolean retry;
	public boolean borderOnly;
	public Image overlayImage;
	private static final String[] labelKeywords;
	/**
	 * Seven strings filled by initLabels; entry 0 is the prefix for numeric labels.
	 */
	public static String[] labels;
	/**
	 * Shared by all instances; drawBorder rewrites it for each element it draws, so computeBounds
	 * and paint use whichever value was set last.
	 */
	public static short borderWidth;
	
	public final boolean hasFlag(short flag) {
		if ((flags2 & flag) != 0) {
			return true;
		}
		return false;
	}
	
	public final void setFlag(short flag, boolean on) {
		if (on) {
			// The casts are needed because bitwise operators on shorts yield an int.
			flags2 = (short) (flags2 | flag);
		} else {
			flags2 = (short) (flags2 & ~flag);
		}
	}
	
	/**
	 * Keeps IMG_SHOW_TIP in step with scale: 150 sets the flag and 100 clears it. setLayoutSize
	 * writes scale directly and does not update the flag.
	 */
	public final void setScale(int s) {
		scale = s;
		setFlag(IMG_SHOW_TIP, scale > 100);
	}
	
	/**
	 * Resets every field to its default, then lets the tag code choose the work. One code only
	 * marks the element focusable, another applies the attributes, and a third reads the input
	 * type first. With tag code 0 no branch runs, so attrs and ctx may be null, which copy relies
	 * on.
	 */
	public ImageElement(int tagCode, TextIndex attrs, HtmlPageBuilder ctx) {
		this.src = null;
		this.flags2 = (short) (IMG_WAS_SCALED);
		this.order = -1;
		this.images = null;
		this.value = -1;
		this.label = null;
		this.href = null;
		this.url = null;
		this.baseUrl = null;
		this.resolvedHref = null;
		this.resolvedUrl = null;
		this.layoutWidth = -1;
		this.layoutHeight = -1;
		this.titles = null;
		this.altTexts = null;
		this.areas = null;
		this.originalAreas = null;
		this.initWidth = -1;
		this.initHeight = -1;
		this.ids = null;
		this.selectedIndex = 0;
		this.scale = 100;
		this.clipY = 0;
		this.clipScale = 0;
		this.hasImage = false;
		this.active = true;
		this.borderOnly = false;
		this.overlayImage = null;
		this.charWidth = Font.getDefaultFont().charWidth('X');
		this.paintFlags = -1;
		
		if (tagCode == 0x29C0) {
			setFlag(IMG_FOCUSABLE, true);
		} else if (tagCode == 0x2D1F) {
			applyAttributes(attrs, ctx);
		}
		
		if (tagCode == 0x2D93) {
			// The value at key 0x32E4 decides between button and image input before
			// applyAttributes runs, because applyAttributes leaves url unset for buttons.
			int typeOffset = attrs.indexOf(0x32E4);
			if (attrs.matchesAt(typeOffset, "button", false)) {
				setFlag(IMG_BUTTON, true);
			} else if (attrs.matchesAt(typeOffset, "image", false)) {
				setFlag(IMG_IMAGE_INPUT, true);
				// A src that is blank after trimming becomes null, so later code only has to test
				// for null.
				if ((this.src = attrs.getStringByKey(0x2EFA)) != null) {
					this.src = this.src.trim();
					if (this.src.length() == 0) {
						this.src = null;
					}
				}
			}
			
			applyAttributes(attrs, ctx);
		}
		
		if (ctx != null) {
			this.name = ctx.type;
		}
	}
	
	/**
	 * Builds a fixed-size element with no attributes; the initial size and the layout size both
	 * take width and height.
	 */
	public ImageElement(int width, int height) {
		this.src = null;
		this.flags2 = (short) (IMG_WAS_SCALED);
		this.order = -1;
		this.images = null;
		this.value = -1;
		this.label = null;
		this.href = null;
		this.url = null;
		this.baseUrl = null;
		this.resolvedHref = null;
		this.resolvedUrl = null;
		this.layoutWidth = -1;
		this.layoutHeight = -1;
		this.titles = null;
		this.altTexts = null;
		this.areas = null;
		this.originalAreas = null;
		this.initWidth = -1;
		this.initHeight = -1;
		this.ids = null;
		this.selectedIndex = 0;
		this.scale = 100;
		this.clipY = 0;
		this.clipScale = 0;
		this.hasImage = false;
		this.active = true;
		this.borderOnly = false;
		this.overlayImage = null;
		this.charWidth = Font.getDefaultFont().charWidth('X');
		this.paintFlags = -1;
		this.initWidth = width;
		this.initHeight = height;
		this.layoutWidth = width;
		this.layoutHeight = height;
	}
	
	public final void applyAttributes(TextIndex attrs, HtmlPageBuilder ctx) {
		this.baseUrl = ctx.getCurrentText();
		if (!hasFlag(IMG_BUTTON)) {
			this.url = ctx.targetName;
		}
		
		int w = 10;
		int h = 10;
		// A saved index from the builder takes priority over the value attribute and also marks
		// the element as having a value.
		if (ctx.savedIndex != -1) {
			this.value = ctx.savedIndex;
			setFlag(IMG_HAS_VALUE, true);
		} else {
			int valueOffset;
			if ((valueOffset = attrs.indexOf(0xe21)) != -1) {
				this.value = attrs.parseDecimal(valueOffset);
			}
		}
		
		int orderOffset;
		if ((orderOffset = attrs.indexOf(0x332A)) != -1) {
			this.order = attrs.parseDecimal(orderOffset);
		}
		
		setFlag(IMG_FOCUSABLE, attrs.indexOf(0x2E90) >= 0);
		this.label = attrs.getString(attrs.indexOf(0x2C17));
		int usemapOffset;
		if ((usemapOffset = attrs.indexOf(0x2C9C)) != -1) {
			this.href = attrs.getString(usemapOffset);
		}
		
		int furtherWork;
		if ((furtherWork = attrs.indexOf(0x2A39)) != -1) {
			this.href = attrs.getString(furtherWork);
			// a name ending in "i" + extension only draws a border; otherwise the "i" variant is the overlay
			this.borderOnly = this.href.charAt(this.href.length() - 5) == 'i';
			if (this.borderOnly) {
				// Example: href "abci.png" has 'i' five characters from the end, so it becomes
				// "abco.png"; href "abc.png" instead keeps its name and loads "abci.png" as the
				// overlay.
				this.href = this.href.substring(0, this.href.length() - 5) + "o.png";
			} else {
				this.overlayImage = BrowserCanvas.loadImage(this.href.substring(0, this.href.length() - 4) + "i.png");
			}
			
			this.hasImage = true;
			this.images = new Image[1];
			this.images[0] = BrowserCanvas.loadImage(this.href);
		}
		
		if (this.href != null && this.href.startsWith("file://")) {
			this.images = new Image[1];
			this.images[0] = BrowserCanvas.loadImage(this.href.substring(7));
			this.hasImage = true;
		}
		
		int embeddedOffset;
		if ((embeddedOffset = attrs.indexOf(0x2F47)) != -1) {
			embeddedOffset = attrs.parseDecimal(embeddedOffset);
			this.images = new Image[1];
			this.images[0] = BrowserCanvas.getInstance().loadEmbeddedImage(embeddedOffset);
			this.hasImage = true;
		}
		
		// Without a loaded image, width and height come from attributes. A missing key (-1) or a
		// parsed value of -666 falls back to 10 and clears IMG_WAS_SCALED.
		if (!this.hasImage) {
			w = attrs.indexOf(0x2EE9);
			h = attrs.indexOf(0x2B16);
			if (w != -1) {
				w = attrs.parseDecimal(w);
			}
			
			if (w == -1 || w == -666) {
				w = 10;
				this.setFlag(IMG_WAS_SCALED, false);
			}
			
			if (h != -1) {
				h = attrs.parseDecimal(h);
			}
			
			if (h == -1 || h == -666) {
				h = 10;
				this.setFlag(IMG_WAS_SCALED, false);
			}
		} else if (this.images != null && this.images[0] != null) {
			w = this.images[0].getWidth();
			h = this.images[0].getHeight();
			this.setSize(w, h);
		}
		
		// orderOffset is reused for key 0x2B5D; the flag is set only if a value was actually
		// found.
		if ((orderOffset = attrs.indexOf(0x2B5D)) != -1 && this.value != -1) {
			this.setFlag(IMG_HAS_VALUE, true);
		}
		
		// Bar width and visible height cap the layout size, and setLayoutSize may raise scale.
		this.setLayoutSize(w, h, BrowserCanvas.getInstance().getBarWidth(), BrowserCanvas.getInstance().getVisibleHeight());
	}
	
	/**
	 * For a focusable map, returns the id of the selected area when that area has one; otherwise,
	 * or when that id is null, returns value, which is -1 if none was read.
	 */
	public final int getId() {
		if (this.hasFlag(IMG_FOCUSABLE) && this.ids != null && this.selectedIndex != -1) {
			Integer anId;
			if ((anId = (Integer) this.ids.elementAt(this.selectedIndex)) != null) {
				return anId;
			}
		}
		
		return this.value;
	}
	
	/**
	 * Reads the coords, shape, id, title and alt text of one area. The area is kept only if it has
	 * a non-empty title or a positive id. In that case one entry goes to each parallel vector,
	 * with addArea filling both areas and originalAreas, so all five stay the same length. The
	 * vectors must already exist, which applyAttribute ensures.
	 */
	public final void parseAreas(TextIndex attrs) {
		int cdOffset = 0;
		String coords = null;
		String shapeAttr = null;
		String titleAttr = null;
		String altText = null;
		int id = 0;
		if ((cdOffset = attrs.indexOf(0x2B57)) >= 0) {
			coords = attrs.getString(cdOffset);
		}
		
		if ((cdOffset = attrs.indexOf(0x2BFD)) >= 0) {
			shapeAttr = attrs.getString(cdOffset);
		}
		
		cdOffset = attrs.indexOf(0xe21);
		Integer anId = null;
		if (cdOffset >= 0 && (id = attrs.parseDecimal(cdOffset)) > 0) {
			anId = new Integer(id);
		}
		
		cdOffset = attrs.indexOf(0x292C);
		if (cdOffset >= 0) {
			titleAttr = attrs.getString(cdOffset);
		}
		
		cdOffset = attrs.indexOf(0x2C17);
		// The alt text falls back to the title when the alt attribute is missing or empty.
		altText = titleAttr;
		String altAttr;
		if (cdOffset >= 0 && (altAttr = attrs.getString(cdOffset)).length() > 0) {
			altText = altAttr;
		}
		
		if (titleAttr != null && !titleAttr.equals("") || anId != null) {
			this.addArea(shapeAttr, coords);
			this.ids.addElement(anId);
			this.titles.addElement(titleAttr);
			this.altTexts.addElement(altText);
		}
	}
	
	/**
	 * For a focusable element, returns the selected area's title resolved against baseUrl. It
	 * returns null instead when that area has an id, or when a lookup throws, for example with
	 * selectedIndex -1. Otherwise url is resolved once and cached in resolvedUrl.
	 */
	public final String getTitle() {
		if (this.hasFlag(IMG_FOCUSABLE)) {
			try {
				Object title;
				if (this.ids != null && !this.ids.isEmpty() && (title = this.ids.elementAt(this.selectedIndex)) != null) {
					return null;
				}
				
				return StringUtil.resolve(this.baseUrl, (String) this.titles.elementAt(this.selectedIndex));
			} catch (Exception e) {
				return null;
			}
		}
		
		if (this.resolvedUrl == null && this.url != null) {
			this.resolvedUrl = StringUtil.resolve(this.baseUrl, this.url);
		}
		
		return this.resolvedUrl;
	}
	
	/**
	 * Builds a bare element with tag code 0 and null arguments, so no attributes are read and only
	 * name is carried over.
	 */
	public final ImageElement copy() {
		ImageElement imgEl = new ImageElement(0, null, null);
		imgEl.name = this.name;
		return imgEl;
	}
	
	/**
	 * Copies the state into a fresh element. The titles, altTexts and ids vectors are shared by
	 * reference, while the area rectangles are new objects. No frames or bytes are copied, so the
	 * copy starts empty. Its layout size is the source's unscaled initWidth and initHeight, and
	 * scale is reset to 100.
	 */
	public final ImageElement duplicate() {
		ImageElement imgEl = this.copy();
		imgEl.setFlag(IMG_USE_NEW_AREAS, true);
		imgEl.setFlag(IMG_FOCUSABLE, this.hasFlag(IMG_FOCUSABLE));
		imgEl.setFlag(IMG_BUTTON, this.hasFlag(IMG_BUTTON));
		imgEl.setFlag(IMG_HAS_VALUE, this.hasFlag(IMG_HAS_VALUE));
		imgEl.images = null;
		imgEl.setFlag(IMG_FAILED, this.hasFlag(IMG_FAILED));
		imgEl.value = this.value;
		imgEl.label = this.label;
		imgEl.href = this.href;
		imgEl.url = this.url;
		imgEl.baseUrl = this.baseUrl;
		imgEl.resolvedHref = this.resolvedHref;
		imgEl.resolvedUrl = this.resolvedUrl;
		imgEl.titles = this.titles;
		imgEl.altTexts = this.altTexts;
		imgEl.layoutWidth = this.initWidth;
		imgEl.layoutHeight = this.initHeight;
		if (this.originalAreas != null) {
			imgEl.areas = new Vector(this.areas.size());
			imgEl.originalAreas = new Vector(this.originalAreas.size());
			
			for (int i = 0; i < this.originalAreas.size(); ++i) {
				Rect orgArea;
				if ((orgArea = (Rect) this.originalAreas.elementAt(i)) != null) {
					Rect newArea;
					// With IMG_WAS_SCALED set, each visible area is recomputed from its original
					// (at scale 200, x 40 becomes 20); otherwise the original is copied.
					// originalAreas always gets an unscaled copy.
					if (this.hasFlag(IMG_WAS_SCALED)) {
						newArea = new Rect((orgArea.x * this.scale) / 100, (orgArea.y * this.scale) / 100, (orgArea.w * this.scale) / 100, (orgArea.h * this.scale) / 100);
					} else {
						newArea = new Rect(orgArea.x, orgArea.y, orgArea.w, orgArea.h);
					}
					
					imgEl.areas.addElement(newArea);
					newArea = new Rect(orgArea.x, orgArea.y, orgArea.w, orgArea.h);
					imgEl.originalAreas.addElement(newArea);
				} else {
					// Null slots are kept so that indexes still line up with ids and titles.
					imgEl.areas.addElement(null);
					imgEl.originalAreas.addElement(null);
				}
			}
			
			imgEl.setFlag(IMG_USE_AREAS, true);
		} else {
			imgEl.areas = null;
			imgEl.originalAreas = null;
		}
		
		imgEl.ids = this.ids;
		imgEl.selectedIndex = this.selectedIndex;
		imgEl.scale = 100;
		return imgEl;
	}
	
	/**
	 * Moves the selected area one step, backward for direction -1 and forward for any other value,
	 * clamped at both ends. If no area is selected, the first area is chosen for a positive
	 * direction and the last area otherwise. Returns -1 after an in-place redraw on a duplicate,
	 * currentHeight - 1 after the parent scrolled to the new area, and currentHeight unchanged
	 * otherwise.
	 */
	public final int limitHeight(int direction, int currentHeight) {
		if (this.hasFlag(IMG_FOCUSABLE) && this.areas != null && this.selectedIndex == -1) {
			if (direction > 0) {
				this.selectedIndex = 0;
			} else {
				this.selectedIndex = this.areas.size() - 1;
			}
		}
		
		if (this.hasFlag(IMG_FOCUSABLE) && this.areas != null && this.selectedIndex >= 0 && this.selectedIndex < this.areas.size()) {
			int oldIndex = this.selectedIndex;
			Rect area = (Rect) this.areas.elementAt(this.selectedIndex);
			if (direction == -1) {
				if (this.selectedIndex > 0) {
					this.selectedIndex--;
				}
			} else if (this.selectedIndex < this.areas.size() - 1) {
				this.selectedIndex++;
			}
			
			if (oldIndex != this.selectedIndex) {
				if (this.hasFlag(IMG_USE_NEW_AREAS)) {
					this.redrawAt(oldIndex);
					return -1;
				}
				
				area = (Rect) this.areas.elementAt(this.selectedIndex);
				// If the new area is null or the parent does not report scrolling it into view,
				// the selection is rolled back to oldIndex.
				boolean off = area != null && this.parent.scrollIntoView(this, area.x, area.y, area.w, area.h, ItemContainer.fontHeight, ItemContainer.spaceWidth);
				if (off) {
					this.redrawAt(oldIndex);
					currentHeight--;
				} else {
					this.selectedIndex = oldIndex;
				}
			}
		}
		
		return currentHeight;
	}
	
	/**
	 * Releases focus as if index were selected, so that area loses its highlight, then restores
	 * the current index and requests focus again. The index is saved first because releaseFocus
	 * sets selectedIndex to -1.
	 */
	private void redrawAt(int index) {
		int oldIndex = this.selectedIndex;
		this.selectedIndex = index;
		this.releaseFocus();
		this.selectedIndex = oldIndex;
		this.requestFocus();
	}
	
	/**
	 * Selects the first area when none is selected and restarts the label cycle before delegating
	 * to the superclass.
	 */
	public final boolean requestFocus() {
		if (this.areas != null && this.areas.size() > 0 && this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}
		
		this.resetState();
		return super.requestFocus();
	}
	
	/**
	 * Like requestFocus, except that n == -1 selects the last area; any other value selects the
	 * first.
	 */
	public final boolean moveFocus(int n) {
		if (this.areas != null && this.areas.size() > 0 && this.selectedIndex < 0) {
			if (n == -1) {
				this.selectedIndex = this.areas.size() - 1;
			} else {
				this.selectedIndex = 0;
			}
		}
		
		this.resetState();
		return super.requestFocus();
	}
	
	/**
	 * Cancels both label timers. active is cleared only when a quick timer was pending, and while
	 * it stays false drawLabel neither starts a quick timer nor adds the element to
	 * labelledImages.
	 */
	public final void releaseFocus() {
		if (this.quickTimer != null) {
			this.quickTimer.cancel();
			this.quickTimer = null;
			this.active = false;
		}
		if (this.slowTimer != null) {
			this.slowTimer.cancel();
			this.slowTimer = null;
		}
		super.releaseFocus();
		this.selectedIndex = -1;
	}
	
	public final void repaint() {
		// The flag is cleared before computeBounds, which sets it again only when the current
		// label or alt text is plain text.
		this.setFlag(IMG_HAS_TOOLTIP, false);
		Rect fresh = new Rect();
		this.computeBounds(fresh);
		this.bounds = fresh;
		if (this.hasFlag(IMG_HAS_TOOLTIP) && this.parent != null) {
			// a tooltip may reach outside this element, so the topmost container repaints
			Widget top;
			for (top = this.parent; top.parent != null; top = top.parent);
			top.repaint();
		} else if (this.labelBounds != null && this.hasImage && !this.borderOnly && this.overlayImage != null) {
			Rect newBounds = this.labelBounds.union(this.bounds);
			this.invalidate(newBounds.x, newBounds.y, newBounds.w, newBounds.h);
		} else {
			this.invalidate(this.bounds.x, this.bounds.y, this.bounds.w, this.bounds.h);
		}
	}
	
	/**
	 * With hovered true, draws focus decoration. A focusable element gets a ring around its
	 * selected area plus the area's tooltip; other elements get a border or a placeholder plus the
	 * label tooltip. drawLabel runs at the end, except when a focusable element has no selected
	 * area.
	 */
	public final void paint(Graphics g, boolean hovered) {
		if (this.hasFlag(IMG_FOCUSABLE) && hovered) {
			if (this.selectedIndex == -1) {
				return;
			}
			
			g.setStrokeStyle(0);
			g.setColor(3190471);
			
			short iterations;
			short borderOffset;
			// Draws borderWidth + 1 nested rectangles, each inset one more pixel and two pixels
			// narrower. With borderWidth 2 the offsets are 0, 1 and 2, and the widths are w-1, w-3
			// and w-5.
			for(iterations = 0,borderOffset = 0; iterations <= borderWidth; ++iterations) {
				g.drawRect(this.bounds.x + iterations, this.bounds.y + iterations, this.bounds.w - 1 - borderOffset, this.bounds.h - 1 - borderOffset);
				borderOffset += 2;
			}
			
			if (this.hasFlag(IMG_HAS_TOOLTIP)) {
				try {
					String altText;
					// An index past the end of altTexts is caught and only skips the tooltip.
					if ((altText = (String) this.altTexts.elementAt(this.selectedIndex)) != null && altText.length() > 0) {
						Widget.drawTooltip(g, altText, this.bounds);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			
			this.parent.onChildPainted(this);
		} else if (hovered) {
			// An element with neither frames nor bytes shows the dotted failure placeholder, or
			// fills its current size with a single colour.
			if (this.isEmpty()) {
				if (this.hasFlag(IMG_FAILED)) {
					this.drawPlaceholder(g, Graphics.DOTTED);
				} else {
					g.getColor();
					g.setColor(16777215);
					g.fillRect(0, 0, this.width, this.height);
				}
				
				if (this.isFocused()) {
					this.drawBorder(g, Graphics.SOLID);
					this.parent.onChildPainted(this);
				}
			} else if (this.isFocused()) {
				this.drawBorder(g, Graphics.SOLID);
				this.parent.onChildPainted(this);
			}
			
			if (this.hasFlag(IMG_HAS_TOOLTIP)) {
				if (this.label != null && this.label.length() > 0) {
					Widget.drawTooltip(g, this.label, this.bounds);
				}
				
				this.parent.onChildPainted(this);
			}
		}
		
		this.drawLabel(g);
	}
	
	/**
	 * Runs on a Timer thread. If the element is no longer active, or the label was painted more
	 * than once since the last reset, pendingReload is cleared so the next paint hides the label.
	 * retry, set while the status bar hid the label, restarts the cycle. A repaint follows
	 * whenever a label has been drawn.
	 */
	private void onTick() {
		if (!this.active || this.tickCount > 1) {
			this.pendingReload = false;
		}
		
		if (this.retry) {
			this.resetState();
		}
		
		if (this.labelBounds != null) {
			this.repaint();
		}
		
	}
	
	/**
	 * Fills labels from string keys 0x66 down to 0x60, seven entries, so labels[0] comes from
	 * 0x66. It then marks every image that showed a label on the current page active, restarts its
	 * label cycle and empties that list.
	 */
	public static final synchronized void initLabels() {
		int keyCode = 0x66;
		int i = 0;
		
		while (keyCode >= 0x60) {
			labels[i] = StringTable.getString(keyCode);
			--keyCode;
			++i;
		}
		
		if (BrowserCanvas.getInstance().currentPage != null) {
			Enumeration lem;
			for (lem = (BrowserCanvas.getInstance().currentPage.labelledImages).elements(); lem.hasMoreElements();) {
				ImageElement lmg;
				(lmg = (ImageElement) lem.nextElement()).active = true;
				lmg.resetState();
			}
			
			BrowserCanvas.getInstance().currentPage.labelledImages.removeAllElements();
		}
		
	}
	
	/**
	 * Starts a label cycle: the next paint shows the label, schedules new timers and counts paints
	 * from zero.
	 */
	private void resetState() {
		this.retry = false;
		this.pendingReload = true;
		this.needsLoad = true;
		this.tickCount = 0;
	}
	
	/**
	 * Maps the label to display text. The first keyword, from index 1 on, that contains the label
	 * as a substring selects the entry of labels at the same index. A numeric label such as "7"
	 * matches no keyword and becomes labels[0] + " 7". Any other label is returned as it is.
	 */
	private String labelText() {
		if (this.label != null) {
			for (int j = 1; j < labels.length; ++j) {
				if (labelKeywords[j].indexOf(this.label) >= 0) {
					return labels[j];
				}
			}
			
			try {
				Integer.parseInt(this.label);
				return labels[0] + " " + this.label;
			} catch (NumberFormatException e) {
			}
		}
		
		return this.label;
	}
	
	/**
	 * Creates a new Timer on every call and schedules one run of tick after delay milliseconds;
	 * the caller keeps the returned Timer so that it can cancel it later.
	 */
	private Timer scheduleTimer(int delay) {
		TimerTask task = new TimerTask() {
			private final ImageElement owner;

			{
				this.owner = ImageElement.this;
			}

			public final void run() {
				ImageElement.tick(this.owner);
			}
		};
		Timer timer;
		(timer = new Timer()).schedule(task, (long) delay);
		return timer;
	}
	
	/**
	 * Shows the label only for non-border-only image elements and only while pendingReload holds.
	 * When the status bar is visible, nothing is drawn and retry is set so that the next tick
	 * resets the cycle. Otherwise the tooltip is drawn and its bounds are kept. On the first paint
	 * after a reset, both old timers are cancelled, a 100 ms timer starts if active, and a 3000 ms
	 * timer always starts.
	 */
	private void drawLabel(Graphics g) {
		if (this.pendingReload && this.hasImage && !this.borderOnly) {
			if (!BrowserCanvas.getInstance().isStatusVisible()) {
				this.labelBounds = Widget.drawTooltip(g, this.labelText(), this.bounds);
				if (this.needsLoad) {
					this.needsLoad = false;
					if (this.quickTimer != null) {
						this.quickTimer.cancel();
						this.quickTimer = null;
					}
					if (this.slowTimer != null) {
						this.slowTimer.cancel();
						this.slowTimer = null;
					}
					if (this.active) {
						if (BrowserCanvas.getInstance().currentPage != null) {
							BrowserCanvas.getInstance().currentPage.labelledImages.addElement(this);
						}
						
						this.quickTimer = this.scheduleTimer(100);
					}
					
					this.slowTimer = this.scheduleTimer(3000);
				}
				
				// Counts paints that showed the label; onTick hides the label once the count
				// exceeds 1.
				++this.tickCount;
			} else {
				this.tickCount = 0;
				this.retry = true;
			}
		}
	}
	
	/**
	 * Draws the overlay image if there is one, then a nested-rectangle ring. borderWidth becomes 2
	 * for elements at least 20 by 20 pixels and 1 otherwise, and that value stays in the shared
	 * static for later computeBounds and paint calls.
	 */
	private void drawBorder(Graphics g, int strokeStyle) {
		if (this.hasImage && !this.borderOnly && this.overlayImage != null) {
			g.drawImage(this.overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
		if (this.getLayoutWidth() >= 20 && this.getLayoutHeight() >= 20) {
			borderWidth = 2;
		} else {
			borderWidth = 1;
		}
		
		g.setStrokeStyle(strokeStyle);
		if (this.hasImage && !this.borderOnly) {
			g.setColor(6192516);
		} else {
			g.setColor(3190471);
		}
		
		short iterations;
		short borderOffset;
		for(iterations = 0,borderOffset = 0; iterations <= borderWidth; ++iterations) {
			g.drawRect(iterations, iterations, this.width - 1 - borderOffset, this.height - 1 - borderOffset);
			borderOffset += 2;
		}
		
	}
	
	/**
	 * Non-focusable elements, and elements without areas, use their whole box, and while empty may
	 * turn the tooltip on for a plain-text label. For a selected map area, the box grows by
	 * borderWidth on each side, clamped at 0 on the left and top: area (5,5,30,20) with
	 * borderWidth 2 gives (3,3,34,24). With no selection or a null area, result is left untouched.
	 */
	public final void computeBounds(Rect result) {
		if (!this.hasFlag(IMG_FOCUSABLE) || this.titles == null) {
			result.x = 0;
			result.y = 0;
			result.w = this.width;
			result.h = this.height;
			if (this.isEmpty() && this.label != null) {
				this.setFlag(IMG_HAS_TOOLTIP, this.isNotImage(this.label));
			}
		} else {
			if (this.selectedIndex < 0) {
				return;
			}

			Rect area;
			if ((area = (Rect) this.areas.elementAt(this.selectedIndex)) == null) {
				return;
			}

			short brw2;
			result.x = Math.max(area.x - (int) borderWidth, 0);
			result.y = Math.max(area.y - (int) borderWidth, 0);
			result.w = area.w + (brw2 = (short) (borderWidth << 1));
			result.h = area.h + brw2;
			this.setFlag(IMG_HAS_TOOLTIP, this.isNotImage((String) this.altTexts.elementAt(this.selectedIndex)));
		}
		
	}
	
	/**
	 * True for non-null text that does not end in one of five image extensions; the test is
	 * case-sensitive, so "A.PNG" counts as text.
	 */
	private boolean isNotImage(String a) {
		if (a != null && !a.endsWith(".gif") && !a.endsWith(".jpg") && !a.endsWith(".jpeg") && !a.endsWith(".bmp") && !a.endsWith(".png")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * While empty, takes the layout size as the widget size.
	 */
	public final void onPointerPressed(int x, int y) {
		if (this.isEmpty()) {
			this.width = this.layoutWidth;
			this.height = this.layoutHeight;
		}
		
	}
	
	/**
	 * Draws the content, then the focus decoration when the parent reports that this element has
	 * focus.
	 */
	public final void paint(Graphics g) {
		this.drawContent(g);
		if (this.parent.hasFocus((Widget) this)) {
			this.paint(g, true);
		}
		
	}
	
	/**
	 * Decodes on first paint unless an earlier attempt failed. Frames stack downward: two frames
	 * 100 and 60 pixels high are drawn at y 0 and y 100.
	 */
	public final void drawContent(Graphics g) {
		if (this.images == null && !this.hasFlag(IMG_FAILED)) {
			this.decodeImages();
		}
		
		if (this.images != null) {
			int numImages = this.images.length;
			int y = 0;
			
			for (int i = 0; i < numImages; ++i) {
				Image img;
				if ((img = this.images[i]) != null) {
					g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
					y += img.getHeight();
				}
			}
			
			if (this.borderOnly) {
				g.setStrokeStyle(0);
				g.setColor(0);
				g.drawRect(0, 0, this.width - 1, this.height - 1);
			}
			
		} else if (this.hasFlag(IMG_FAILED)) {
			this.drawPlaceholder(g, 0);
		} else {
			// Still waiting for data: only an outline of the reserved layout size is drawn.
			g.drawRect(0, 0, this.layoutWidth - 1, this.layoutHeight - 1);
		}
		
	}
	
	/**
	 * Clears the box, then, if it fits a character cell plus a 3-pixel margin, draws the layout
	 * outline in the given stroke style and a small box with an X at (5,5). The caller's colour,
	 * font and stroke style are restored afterwards.
	 */
	private void drawPlaceholder(Graphics g, int strokeStyle) {
		int c = g.getColor();
		g.setColor(16777215);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(c);
		Font sf = g.getFont();
		g.setFont(Font.getDefaultFont());
		int stringHeight = g.getFont().getHeight();
		if (this.width >= this.charWidth && this.height >= stringHeight && this.width >= 3 + this.charWidth && this.height >= 3 + stringHeight) {
			int oldStrokeStyle = g.getStrokeStyle();
			g.setStrokeStyle(strokeStyle);
			g.drawRect(0, 0, this.layoutWidth - 1, this.layoutHeight - 1);
			g.setStrokeStyle(oldStrokeStyle);
			g.drawRect(3, 3, 3 + this.charWidth, 3 + stringHeight);
			g.setColor(16711680);
			g.drawChar('X', 5, 5, Graphics.LEFT | Graphics.TOP);
			g.setColor(c);
		}
		g.setFont(sf);
		
	}
	
	/**
	 * Stores the unscaled size. A new scale is computed only when origWidth exceeds maxWidth;
	 * otherwise scale keeps its current value. With scale above 100 the layout size is divided by
	 * scale/100, so 480 pixels wide at scale 200 lays out at 240. Areas that already exist are
	 * shrunk in the same way.
	 */
	public final void setLayoutSize(int origWidth, int origHeight, int maxWidth, int maxHeight) {
		this.initWidth = origWidth;
		this.initHeight = origHeight;
		this.layoutWidth = origWidth;
		this.layoutHeight = origHeight;
		if (maxWidth < origWidth) {
			this.scale = ImageDecoder.scaleFactor(origWidth, origHeight, maxWidth, maxHeight);
		}
		
		if (this.scale > 100) {
			if (this.hasFlag(IMG_USE_AREAS)) {
				this.scaleAreas(this.scale);
			}
			
			this.layoutWidth = origWidth * 100 / this.scale;
			this.layoutHeight = origHeight * 100 / this.scale;
		}
		
	}
	
	/**
	 * Accepts the frames only if none is null. Width comes from the first frame and height is the
	 * sum of all frame heights, so frames 100 and 60 high give 160. A null or empty array changes
	 * nothing.
	 */
	public final void setImages(Image[] frames) {
		int width = 0;
		int totalHeight = 0;
		if (frames != null && frames.length != 0) {
			if (frames[0] == null) {
				return;
			}
			
			width = frames[0].getWidth();
			
			for (int i = 0; i < frames.length; ++i) {
				if (frames[i] == null) {
					return;
				}
				
				totalHeight += frames[i].getHeight();
			}
			
			this.images = frames;
			this.setFocused(true);
			this.setImageSize(width, totalHeight);
		}
		
	}
	
	/**
	 * Decodes a framed byte stream into images and keeps the whole buffer in data. Any failure
	 * clears images and data and sets IMG_FAILED, except an OutOfMemoryError for which
	 * nWeb.getInstance().prepare() returns true, which returns without setting the flag.
	 */
	public final void loadImages(StreamBuffer buf, int opt, int scale1, int scale2) {
		this.clipX = opt;
		this.clipY = scale1;
		this.clipScale = scale2;
		InputStream DataIn = buf.openStream();
		
		try {
			// header: width and height as two bytes each, then one length-prefixed image per 8192 pixels
			int width = 0;
			int imageHeight = 0;
			int byte0 = DataIn.read();
			int byte1 = DataIn.read();
			int byte2 = DataIn.read();
			int byte3 = DataIn.read();
			if (byte0 != -1 && byte1 != -1 && byte2 != -1 && byte3 != -1) {
				width = ImageDecoder.combineBytes((byte) byte1, (byte) byte0);
				imageHeight = ImageDecoder.combineBytes((byte) byte3, (byte) byte2);
			}
			
			// One frame per started block of 8192 pixels: 100 by 100 gives 10000 pixels, so 1 full
			// block plus a remainder makes 2 frames.
			int numFrames = 1;
			int numPixels;
			if ((numPixels = width * imageHeight) > 8192) {
				numFrames = numPixels / 8192;
				if (numPixels % 8192 != 0) {
					++numFrames;
				}
			}
			
			this.images = new Image[numFrames];
			this.setFocused(true);
			this.setImageSize(width, imageHeight);
			
			for (int i = 0; i < numFrames; ++i) {
				// Two bytes before each length field are skipped.
				DataIn.read();
				DataIn.read();
				int imgLength = 0;
				
				for (int j = 0; j < 4; ++j) {
					int b;
					if ((b = DataIn.read()) == -1) {
						throw new IOException("Malformed image");
					}
					
					// Masking keeps each byte unsigned, and the length is built big-endian, so
					// bytes 00 00 01 00 give 256.
					imgLength = (imgLength << 8) | (0xFF & (byte) b);
				}
				
				// A negative length, or one larger than the whole buffer, is rejected before
				// allocation.
				if (imgLength < 0 || imgLength > buf.getSize()) {
					throw new IOException("Malformed image");
				}
				
				byte[] imgBuffer = new byte[imgLength];
				int bytesRead;
				// A single read must fill the buffer; a short read is treated as malformed.
				if ((bytesRead = DataIn.read(imgBuffer)) != imgBuffer.length) {
					throw new IOException("Malformed image");
				}
				
				this.images[i] = Image.createImage(imgBuffer, 0, imgBuffer.length);
				// Repainting after each frame makes the frames appear one by one.
				this.repaint();
			}
			
			this.data = buf.toByteArray();
			this.dataOffset = 0;
		} catch (Throwable e) {
			this.images = null;
			this.data = null;
			this.dataOffset = 0;
			if (e instanceof OutOfMemoryError && nWeb.getInstance().prepare()) {
				return;
			}
			
			this.setFlag(IMG_FAILED, true);
		}
		
	}
	
	/**
	 * Stores the encoded bytes and decode parameters without decoding; the header supplies the
	 * size, with decoded.frameIndex used as width and decoded.frameCount as height.
	 */
	public final void setImageData(byte[] data, int offset, int clipX, int clipY, int clipScale) {
		this.data = data;
		this.dataOffset = offset;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipScale = clipScale;
		ImageFrames decoded = ImageDecoder.readHeader(data, offset, clipX, this.clipY, this.clipScale);
		this.setFocused(true);
		this.setImageSize(decoded.frameIndex, decoded.frameCount);
	}
	
	/**
	 * Elements with a preloaded image re-apply those frames. Otherwise data is decoded, and if the
	 * first attempt runs out of memory, the page's images are freed, gc runs and a second attempt
	 * is made. Any other error sets IMG_FAILED and drops data while no frames exist, unless it is
	 * an OutOfMemoryError for which nWeb.getInstance().prepare() returns true.
	 */
	public final void decodeImages() {
		if (this.hasImage) {
			this.setImages(this.images);
		} else if (this.data != null) {
			// a second attempt follows after freeing memory
			for (int attempt = 0; attempt < 2; ++attempt) {
				try {
					ImageFrames od;
					this.images = (od = ImageDecoder.decodeFrames(this.data, this.dataOffset, this.clipX, this.clipY, this.clipScale)).frames;
					break;
				} catch (Throwable e) {
					if (attempt == 0 && e instanceof OutOfMemoryError) {
						if (BrowserCanvas.getInstance().currentPage != null) {
							BrowserCanvas.getInstance().currentPage.freeImages();
							Runtime.getRuntime().gc();
						}
					} else if (!(e instanceof OutOfMemoryError) || !nWeb.getInstance().prepare()) {
						if (this.images == null) {
							this.data = null;
						}
						
						this.setFlag(IMG_FAILED, true);
					}
				}
			}
			
		}
	}
	
	/**
	 * Frames are dropped only when data remains to rebuild them, so preloaded images without bytes
	 * are kept.
	 */
	public final void releaseImages() {
		if (this.data != null) {
			this.images = null;
		}
		
	}
	
	/**
	 * Sets the widget size, shrinks the map areas by scale on duplicates or on elements without
	 * IMG_WAS_SCALED, and adopts a changed size as the layout size, reporting it through
	 * childResized before repainting.
	 */
	private void setImageSize(int w, int h) {
		this.setSize(w, h);
		if (this.hasFlag(IMG_FOCUSABLE) && this.titles != null) {
			Rect area = null;
			
			for (int i = 0; i < this.areas.size(); ++i) {
				area = (Rect) this.areas.elementAt(i);
				// Example: at scale 150, x 30 becomes 30 * 100 / 150 = 20.
				if (area != null && (this.hasFlag(IMG_USE_NEW_AREAS) || !this.hasFlag(IMG_WAS_SCALED)) && this.scale > 100) {
					area.x = area.x * 100 / this.scale;
					area.y = area.y * 100 / this.scale;
					area.w = area.w * 100 / this.scale;
					area.h = area.h * 100 / this.scale;
				}
			}
		}
		
		if ((w != this.layoutWidth || h != this.layoutHeight) && this.parent != null) {
			this.layoutHeight = h;
			this.layoutWidth = w;
			this.parent.childResized(this);
		}
		
		this.repaint();
	}
	
	/**
	 * With the flag set, drawContent no longer tries to decode and shows the placeholder while no
	 * frames exist.
	 */
	public final void invalidate() {
		this.setFlag(IMG_FAILED, true);
		this.repaint();
	}
	
	/**
	 * A later tag either applies the attributes again or adds one map area; the first area creates
	 * all five parallel vectors, each with capacity 4 that grows by 4.
	 */
	public final void applyAttribute(int tagCode, TextIndex data, HtmlPageBuilder ctx) {
		if (tagCode == 0x2D1F) {
			this.applyAttributes(data, ctx);
		} else if (tagCode == 0x2B9B) {
			this.setFlag(IMG_USE_AREAS, true);
			if (this.titles == null) {
				this.titles = new Vector(4, 4);
				this.altTexts = new Vector(4, 4);
				this.ids = new Vector(4, 4);
				this.areas = new Vector(4, 4);
				this.originalAreas = new Vector(4, 4);
			}
			
			this.parseAreas(data);
		}
		
	}
	
	/**
	 * Turns a shape and comma-separated coordinates into a bounding Rect. Only the first letter of
	 * the lower-cased shape matters, and no shape means rect. Numbers that do not parse count as
	 * 0. An unrecognised shape or missing data appends null to both vectors so that indexes stay
	 * aligned.
	 */
	public final void addArea(String shape, String data) {
		Rect r = new Rect();
		boolean created = false;
		if (shape == null || shape.length() == 0) {
			shape = "rect";
		} else {
			shape = shape.toLowerCase();
		}
		
		// A shape starting with 'd' covers the whole layout size and needs no coordinates.
		if (shape.charAt(0) == 'd') {
			r.x = 0;
			r.y = 0;
			r.w = this.layoutWidth;
			r.h = this.layoutHeight;
			created = true;
		} else if (data != null) {
			String[] s;
			int[] quads;
			int numStrings = (s = StringUtil.split(data, ',')).length;
			quads = new int[numStrings];

			int i;
			for (i = 0; i < numStrings; ++i) {
				try {
					quads[i] = Integer.parseInt(s[i].trim());
				} catch (Exception e) {
					quads[i] = 0;
				}
			}

			if (shape.charAt(0) == 'p') {
				// polygon: bounding box of the x,y pairs
				int minX = Integer.MAX_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxX = 0;
				int maxY = 0;
				// The coordinates "10,20,50,5,30,40" give x from 10 to 50 and y from 5 to 40, so
				// Rect(10,5,40,35); an odd trailing value is ignored.
				for (i = 0; i + 1 < numStrings; ++i) {
					int px;
					if ((px = quads[i++]) < minX) {
						minX = px;
					}

					if (px > maxX) {
						maxX = px;
					}

					int py;
					if ((py = quads[i]) < minY) {
						minY = py;
					}

					if (py > maxY) {
						maxY = py;
					}
				}

				r.x = minX;
				r.y = minY;
				r.w = maxX - minX;
				r.h = maxY - minY;
				created = true;
			} else if (shape.charAt(0) == 'c') {
				// The circle "50,50,10" gives the box (40,40,20,20).
				if (numStrings >= 3) {
					int radius = quads[2];
					r.x = quads[0] - radius;
					r.y = quads[1] - radius;
					r.w = radius * 2;
					r.h = r.w;
					created = true;
				}
			} else if (shape.charAt(0) == 'r' && numStrings >= 4) {
				r.x = quads[0];
				r.y = quads[1];
				r.w = quads[2] - r.x;
				r.h = quads[3] - r.y;
				created = true;
			}
		}

		if (created) {
			this.originalAreas.addElement(new Rect(r.x, r.y, r.w, r.h));
		} else {
			this.originalAreas.addElement(null);
		}

		// originalAreas keeps the unscaled box, while the visible one shrinks by scale; scale 200
		// halves every value.
		if (this.scale > 100) {
			r.x = r.x * 100 / this.scale;
			r.y = r.y * 100 / this.scale;
			r.w = r.w * 100 / this.scale;
			r.h = r.h * 100 / this.scale;
		}

		if (created) {
			this.areas.addElement(r);
		} else {
			this.areas.addElement(null);
		}
		
	}
	
	/**
	 * Divides every non-null visible area by newScale/100 in place, so each call shrinks the
	 * current values again.
	 */
	private void scaleAreas(int newScale) {
		if (this.areas == null) {
			return;
		}
		
		int numAreas = this.areas.size();
		Rect r = null;
		
		for (int ai = 0; ai < numAreas; ++ai) {
			if ((r = (Rect) this.areas.elementAt(ai)) != null) {
				r.x = r.x * 100 / newScale;
				r.y = r.y * 100 / newScale;
				r.w = r.w * 100 / newScale;
				r.h = r.h * 100 / newScale;
			}
		}
		
	}
	
	/**
	 * Recomputes paintFlags from the current state and marks the widget focused when any bit is
	 * set. Bit 64 marks a button, 4 an image input, 2 a link, a value or a focusable element, 8 an
	 * empty element with a nonzero layout size, and 256 image content with IMG_SHOW_TIP. A plain
	 * image with a url yields 2.
	 */
	public final int getContentWidth() {
		this.paintFlags = 0;
		if (this.hasFlag(IMG_BUTTON)) {
			this.paintFlags |= 64;
		} else if (this.hasFlag(IMG_IMAGE_INPUT)) {
			this.paintFlags |= 4;
		}
		
		if (this.url != null || this.hasFlag(IMG_HAS_VALUE)) {
			this.paintFlags |= 2;
		}
		
		if (this.isEmpty() && this.layoutWidth != 0 && this.layoutHeight != 0) {
			this.paintFlags |= 8;
		}
		
		if (this.hasFlag(IMG_FOCUSABLE)) {
			this.paintFlags |= 2;
		}
		
		if ((this.images != null || this.data != null) && this.hasFlag(IMG_SHOW_TIP)) {
			this.paintFlags |= 256;
		}
		
		this.setFocused(this.paintFlags > 0);
		return this.paintFlags;
	}
	
	/**
	 * Only toolbar state 0x405 is handled here; other states go to the superclass. Image inputs
	 * and buttons submit the form; other elements activate a link only if they are focusable,
	 * linked or carry a value. Returns true whenever the state matched, even if nothing was
	 * activated.
	 */
	public final boolean handlePointer(int toolbarState, int tabHeight) {
		if (toolbarState != 0x405) {
			return super.handlePointer(toolbarState, tabHeight);
		} else {
			if (!this.hasFlag(IMG_IMAGE_INPUT) && !this.hasFlag(IMG_BUTTON)) {
				if (this.hasFlag(IMG_FOCUSABLE) || this.url != null || this.hasFlag(IMG_HAS_VALUE)) {
					this.parent.activateLink((Widget) this);
				}
			} else {
				this.parent.submitForm((Widget) this);
			}
			
			return true;
		}
	}
	
	/**
	 * Resolves href once against baseUrl after stripping a leading "./" and caches the result, so
	 * "./a.png" resolves as "a.png".
	 */
	public final String getResolvedHref() {
		if (this.resolvedHref == null && this.href != null) {
			String residue = this.href;
			if (residue.startsWith("./")) {
				residue = residue.substring(2);
			}

			this.resolvedHref = StringUtil.resolve(this.baseUrl, residue);
		}

		return this.resolvedHref;
	}

	/**
	 * Returns the reserved size while empty and the real widget size once content exists.
	 */
	public final int getLayoutHeight() {
		return this.isEmpty() ? this.layoutHeight : this.height;
	}
	
	public final int getLayoutWidth() {
		return this.isEmpty() ? this.layoutWidth : this.width;
	}
	
	/**
	 * Either decoded frames or encoded bytes count as content.
	 */
	private boolean isEmpty() {
		return this.images == null && this.data == null;
	}
	
	/**
	 * Refreshes paintFlags first, which updates the focused state before it is read.
	 */
	public final boolean isFocused() {
		this.getContentWidth();
		return super.isFocused();
	}
	
	public final String getKey() {
		return this.url;
	}
	
	public final String getLink() {
		return this.baseUrl;
	}
	
	/**
	 * Writes nothing and reports false.
	 */
	public final boolean write(OutputStream os) throws IOException {
		return false;
	}
	
	/**
	 * Static entry point called by the timer tasks from scheduleTimer.
	 */
	public static final void tick(ImageElement me) {
		me.onTick();
	}
	
	static {
		labelKeywords = new String[]{"Segment", "Search", "Previous", "Next", "Navigation", "Main", "Login"};
		labels = new String[7];
		// initLabels runs during class initialization, after labels is allocated and before
		// borderWidth is set.
		initLabels();
		borderWidth = 2;
	}
}
