/*
 * Defines the base for page items, which sit in a tree of Container parents. Each item keeps a set
 * of flag bits, an origin relative to its parent and a size. Coordinate conversions and repaint
 * requests climb the parent chain and add each origin on the way; at the root, the conversion
 * returns its sum and the repaint is dropped. Most layout, paint and serialization hooks are empty
 * or return defaults for subclasses to override. The static drawTooltip draws a one-line label
 * near an anchor box.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Item2 implements unnamed.Drawable {

    public static final byte[]  trueValue               = new byte[] { '1' };
    public static final byte[]  falseValue              = new byte[] { '0' };

    /**
     * Position among the parent's children. setChildrenFlag scans siblings from the one after it,
     * so the default of -1 starts that scan at child 0.
     */
    public int                  childIndex              = -1;
    public Container            parent                  = null;                         // Parent container.
    /**
     * 71 is 1|2|4|64: active, visible (2) and selectable (4), but not focused (16).
     */
    public int                  flags                   =
                                                                71;                     // Bit flags: 1 active, 2 visible, 4 selectable, 16 focused, 32 disabled.
    /**
     * Origins are in the parent's coordinate space, not absolute; translateX and translateY add
     * them up to root coordinates.
     */
    public int                  originX                 = -1;
    public int                  originY                 = -1;
    public int                  width                   = 0;
    public int                  height                  = 0;
    /**
     * In MIDP terms, a small, plain, proportional font, used for tooltips.
     */
    private static Font         labelFont               = Font.getFont(64, 0, 8);

    /**
     * Each new item raises the page builder's indent by one, unless the indent is negative, in
     * which case it stays unchanged.
     */
    public Item2() {
    	HtmlPageBuilder pageBuilder = HtmlPageBuilder.getInstance();
        if (pageBuilder.indent >= 0) {
            pageBuilder.indent++;
        }
        
    }

    public final boolean isVisible() {
        return this.hasFlag(2);
    }
    
    public final void setVisible(boolean flag) {
        this.setFlag(2, flag);
    }

    public void requestFocus() {
        this.setFlag(16, true);
    }
        
    public final boolean isFocused() {
        return this.hasFlag(16);
    }
        
    public final void setFocused(boolean focus) {
        this.setFlag(16, focus);
    }

    public boolean isSelectable() {
        return this.hasFlag(4);
    }
    
    public final void setSelectable(boolean flag) {
        this.setFlag(4, flag);
    }
  
    /**
     * A non-selectable item returns false and changes nothing; otherwise its parent makes it the
     * focused child and the item repaints.
     */
    public boolean activateSelf() {
        if (!this.isSelectable()) {
            return false;
        }
        if (this.parent != null) {
            this.parent.setFocusedChild(this);
        }
        this.repaintAll();
        return true;
    }
    
    /**
     * Needs bit 1 set and the disabled bit 32 clear.
     */
    public final boolean isActive() {
        return this.hasFlag(1) && !this.isDisabled();
    }
    
    public final void setActive(boolean active) {
        this.setFlag(1, active);
    }

    public final boolean isDisabled() {
        return this.hasFlag(32);
    }

    public final boolean onBorder(int x, int y) {
        return OffscreenBuffer.onRectBorder(x, y, this.originX, this.originY, this.width, this.height);
    }

    /**
     * Converts the origin to root coordinates first, so x and y must be absolute; hitTest compares
     * them with the parent-relative origin instead.
     */
    public final boolean hitTestAbsolute(int x, int y) {
        return OffscreenBuffer.containsPoint(x, y, this.translateX(0), this.translateY(0), this.width, this.height);
    }

    public boolean hitTest(int x, int y) {
        return OffscreenBuffer.containsPoint(x, y, this.originX, this.originY, this.width, this.height);
    }
    
    public boolean isActiveInParent() {
        if (this.parent != null) {
            return this.parent.isActiveChild(this);
        }
        return false;
    }
    
    /**
     * Clears the parent's focused child only when this item is the active one, but repaints in
     * either case.
     */
    public void detachFromParent() {
        if (this.isActiveInParent()) {
            if (this.parent != null) {
                this.parent.setFocusedChild(null);
            }
        }
        this.repaintAll();
    }
    
    /**
     * Needs parent to be set. Walks the following siblings: it sets or clears bit 32768 on
     * Sections that carry 16384 and bit 536870912 on Groups that carry 268435456, and stops at the
     * first sibling that matches neither.
     */
    public final void setChildrenFlag (boolean toggle) {
    
        int childCount = this.parent.getChildCount();
        for (int i = this.childIndex+1; i < childCount; i++) {
            Item2 next = this.parent.getChild(i);
            if (next instanceof Section && next.hasFlag(16384)) {
                next.setFlag(32768,toggle);
            } else if (next instanceof Group && next.hasFlag(268435456)) {
                next.setFlag(536870912,toggle);
            } else {
                break;
            }
            next.repaintAll();
        }
        
    }
    
    public int getIndex() {
        return -1;
    }

    public boolean writeTo(OutputStream os) throws IOException {
        return false;
    }
    
    /**
     * Writes the key in decimal, then '=', then the data decoded as UTF-8, escaped by TextUtil and
     * re-encoded as UTF-8; key 7 therefore starts with the bytes "7=". When escape returns null,
     * only the key and '=' are written. No separator follows, and the result is always true.
     */
    public final boolean writeNamedBytes(int key, byte[] data, OutputStream os) throws IOException {
        os.write(Integer.toString(key).getBytes());
        os.write('=');
        String s;
        String s1;
        if ((s1 = TextUtil.escape(s = new String(data, "UTF-8"))) != null) {
            os.write(s1.getBytes("UTF-8"));
        }
        return true;
    }

    public static final int readIntAttr(Attributes an)       {
        return an.decimalByKey(3617);
    }

    public static final OffscreenBuffer drawTooltip(Graphics graphics, String tipStr, OffscreenBuffer anchorArea) {
        // A null tip, or one ending in the listed image extensions (compared case-sensitively),
        // draws nothing and returns null.
        if (tipStr == null || tipStr.endsWith(".gif") || tipStr.endsWith(".jpg") || tipStr.endsWith(".jpeg") || tipStr.endsWith(".bmp") || tipStr.endsWith(".png")) {
            return null;
        }
        int left = 0;
        int screenHeight = BrowserCanvas.getInstance().getContentHeight();
        int screenWidth = BrowserCanvas.getInstance().getLabelWidth();
        int boxHeight = labelFont.getHeight() + 2 * 2;
        int stringMid = tipStr.length();
        int lastTry = 0;
        int tipWidth = 0;
        // Binary search for the longest prefix that fits the screen width.
        do {
            // When the prefix is too wide, its length is stored in lastTry and halved; when it
            // fits, the length moves halfway toward lastTry until it is within one of it. For 40
            // characters where 25 fit, the lengths are 40, 20, 30, 15, 22, 26, 13, 19, 22, 24, 25.
            // A string that fits whole stops at once. The loop ends on a fitting width, which
            // includes 2 px padding on each side.
            if ((tipWidth = labelFont.substringWidth(tipStr, 0, stringMid) + 2 * 2) > screenWidth) {
                lastTry = stringMid;
                stringMid >>= 1;
            } else {
                if (stringMid >= lastTry - 1) {
                    break;
                }
                stringMid = lastTry + stringMid >> 1;
            }
        } while (true);
        int halfWidth = tipWidth >> 1;
        // Screen x of the anchor's centre. The tooltip is centred there but kept at least 2 px
        // from the left edge and inside screenWidth on the right, then shifted back into graphics
        // coordinates.
        int anchorMidX = graphics.getTranslateX() + anchorArea.x + (anchorArea.width + 1) / 2;
        if (anchorMidX - halfWidth < 2) {
            left = halfWidth + 2;
        } else {
            left = Math.min(anchorMidX, screenWidth - halfWidth);
        }
        left -= graphics.getTranslateX();
        // Places the box 2 px below the anchor. If it would pass the content height it moves above
        // the anchor, and if that puts it above the top it is pinned to the bottom of the screen.
        int anchorBottom = graphics.getTranslateY() + anchorArea.y + anchorArea.height + 2;
        if (anchorBottom + boxHeight > screenHeight) { // tooltip won't fit below anchor; draw above
            anchorBottom -= anchorArea.height + boxHeight + 2 * 2;
        }
        if (anchorBottom < 0) {
            anchorBottom = screenHeight - boxHeight;
        }
        anchorBottom -= graphics.getTranslateY();
        graphics.setFont(labelFont);
        graphics.setColor(16777164);
        // The box is in graphics coordinates, always has the odd width halfWidth * 2 + 1, and is
        // the value returned.
        OffscreenBuffer labelBox = new OffscreenBuffer(left - halfWidth, anchorBottom, halfWidth * 2 + 1, boxHeight);
        graphics.fillRect(labelBox.x + 1, labelBox.y + 1, labelBox.width - 2, labelBox.height - 2);
        graphics.setColor(11184810);
        int radius = 2;
        // With radius 2 this loop runs once and draws a single border inset by 1 pixel.
        for (int inset = 1; inset < radius; inset++) {
            graphics.drawRect(labelBox.x + inset, labelBox.y + inset, labelBox.width - 2 * inset, labelBox.height - 2 * inset);
        }

        graphics.setColor(0);
        // Anchor 17 is TOP | HCENTER, so the prefix is centred on left + 1, 2 px below the box
        // top.
        graphics.drawSubstring(tipStr, 0,
                stringMid, left + 1,
                anchorBottom + 2,
                17);
        return labelBox;
    }

    public void onAttached() {
    }

    public Item2 self() {
        return this;       
    }

    public void setSize(int wp, int hp) {
        this.width = wp; 
        this.height = hp;
    }

    public int getPreferredWidth() {
        return this.getWidth2();
    }

    /**
     * Right edge in parent coordinates; getFirstLineEnd returns the same value by default.
     */
    public int getLastLineEnd() {
        return this.originX + this.getWidth2(); 
    }

    public int getFirstLineEnd() {
        return this.getLastLineEnd();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getContentWidth() {
        return this.getWidth2();
    }

    public int getPreferredHeight() {
        return this.getHeight3();       
    }

    public int getWidth2() {
        return this.width;
    }

    public int getHeight3() {
        return this.height;       
    }

    public void invalidateLayout(boolean cascade) {        
    }

    public int getPriority() {
        return 0;
    }

    public void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public Point getOrigin() {
        return new Point(this.originX, this.originY);
    }

    public void fillSize(OffscreenBuffer box) {
        box.width = this.width;
        box.height = this.height;
    }

    public boolean hitTestParent(int x, int y) {
        if (this.parent != null) {
            return this.parent.hitTestParent(x, y);
        }
        return false;        
    } 

    public void setFlag(int f, boolean v) {
        if (v) {
            this.flags |= f;
        } else {
            this.flags &= ~f;
        }
    }     
    
    public int getBottom() {
        return this.originY + this.height;
    }
    
    public final int translateX(int childX) {
        if (this.parent != null) {
            return this.parent.translateX(childX + this.originX);
        }
        return childX;        
    }

    /**
     * Sums origins like translateX, but it is not final and passes the first child along unchanged
     * to every ancestor.
     */
    public int translateXVia(int childX, Item2 immediateChild) {
        if (this.parent != null) {
            return this.parent.translateXVia(childX + this.originX, immediateChild);
        }
        return childX;        
    }

    public final int translateY(int childY) {
        if (this.parent != null) {
            return this.parent.translateY(childY + this.originY);
        }
        return childY;        
    }
    
    /**
     * Passes x up to the root unchanged; no origins are added on the way.
     */
    public int parentTranslateX(int x) { 
        if (this.parent != null) {
            return this.parent.parentTranslateX(x);
        }
        return x;        
    }
    
    public int parentTranslateY(int y) {
        if (this.parent != null) {
            return this.parent.parentTranslateY(y);
        }
        return y;        
    }
    
    public int translateXUp(int x) {
        if (this.parent != null) {
            return this.parent.translateXUp(x + this.originX);
        }
        return x;        
    }
    
    public int translateYUp(int y) {
        if (this.parent != null) {
            return this.parent.translateYUp(y + this.originY);
        }
        return y;        
    }
    
    public void onDeactivated() {
    }

    public void notifyWidth(boolean planeSides) {
        // Hands the width up the parent chain through translateXVia and drops the result.
        this.translateXVia(this.width, this);
    }

    public void adjustOrigin(int align, int shift, boolean ignoreLastLine) {
        this.originX += shift;
    }

    public void adjustOriginY(int delta) {
        this.originY += delta;
        if (this.parent != null) {
            int bottom = this.getBottom();
        }
    }
   
    public void repaintAll() {
        this.repaintRegion(0, 0, this.width, this.height);            
    }

    /**
     * Adds this item's origin at each level. A region at (0,0) of an item at (10,5) whose parent
     * sits at (3,4) reaches the grandparent as (13,9). An item with no parent drops the request.
     */
    public void repaintRegion(int x, int y, int wp, int hp) {
        if (this.parent != null) {
            this.parent.repaintRegion(this.originX + x, this.originY + y, wp, hp);
        }
    }

    /**
     * True when any bit of f is set, so a mask such as 3 matches an item that is only active.
     */
    public final boolean hasFlag(int f) {
        if ((this.flags & f) != 0) {
            return true;
        }
        return false;      
    }

    public void onPointerMove(int x, int y) {
    }

    public void addChild(Item2 newChild) {   
    }
    
    public int scrollBy(int yOffset, int yo) {
        return yo;        
    }

    public String getLabel2() {
        return null;
    }

    public abstract void paint(Graphics g);

    public void layoutChildren(int wap, int defaultAlign) {
    }

    public void writeHeader(BitStream bs) {
    }   
    
    public void encode(BitStream bs) {
    }

    public void decode(BitStream bs) {
    }
    
    public void appendDebug(StringBuffer buf) {
    }
    
}
