/*
 * Holds an ordered Vector of Item2 children, lays them out through BlockLayout, paints those that
 * meet the Graphics clip, and tracks keyboard focus as a chain of focusIndex values from the root
 * down to one leaf item. Focus navigation (moveFocus, findFocusable, findNextOf, scrollBy) walks
 * children in index order inside a bounds rectangle, and recurses into nested containers with that
 * rectangle shifted into each child's coordinates. setFocusedChild pushes focus up through parent
 * links, and removeChild pushes invalidation up to the root, where a PageView asks the current
 * page to repaint. Layout progress and content sizes are cached in layout, contentWidth and
 * contentHeight until they are reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Container extends Item2 implements Drawable {
    /**
     * Created lazily by getLayout and dropped by invalidateLayout; resetBounds fills its fields
     * with Integer.MIN_VALUE, which layoutChildren and setSize read as "layout not started".
     */
    private LayoutState layout = null;
    
    /**
     * Stays -1 when either shorter constructor is used; it is only stored here and returned by
     * getSpan.
     */
    public int span = -1;
    
    public final int getSpan(){
    	return this.span;
    }

    /**
     * Each child's childIndex equals its position here, as set by addChild, and focusIndex holds
     * one of those positions.
     */
    public Vector children = null;

    /**
     * -1 means no child has focus; hasFocus and getFocusedChild test for a value of at least 0.
     */
    public int focusIndex = -1;
    public int bgColor = 0xFFFFFF;

    /**
     * isVisibleIn uses fontHeight and spaceWidth as reserves: with useReserve set, at least this
     * much of a child must lie inside the bounds for it to count as visible.
     */
    public static int fontHeight = Font.getDefaultFont().getHeight();
    public static int spaceWidth = Font.getDefaultFont().charWidth(' ');

    /**
     * Delegates with alignment 1 and span -1.
     */
    public Container(int aBgColor, int expectedChildren) {
        this(aBgColor, 1, expectedChildren);
    }

    public Container(int aBgColor, int alignment, int expectedChildren) {
        this(aBgColor, -1, alignment, expectedChildren);
    }

    /**
     * children is still null here because field initializers run before the constructor body, so a
     * new Vector is always made, with expectedChildren as both initial capacity and growth step; a
     * negative value makes Vector throw IllegalArgumentException.
     */
    public Container(int aBgColor, int aSpan, int alignment, int expectedChildren) {
        setAlignment(alignment);
        this.span = aSpan;

        if (this.children == null) {
            this.children = new Vector(expectedChildren, expectedChildren);
        }

        // Flag 256 starts cleared; addChild and removeChild set it once a selectable child is
        // present, and isSelectable reads it.
        setFlag(128, true);
        setFlag(256, false);

        this.bgColor = aBgColor;
    }

    /**
     * Negative originY is treated as 0, so the result is never negative.
     */
    public final int getTopOffset() {
        int topOffset = 0;
        if (this.originY > 0) {
            topOffset = this.originY;
        }

        return topOffset;
    }

    /**
     * Passes the widget straight to checkPageAccess on the canvas's current page; this method and
     * the next two keep no state of their own.
     */
    public final void addToNotifier(Item2 widget) {
    	BrowserCanvas.getInstance().currentPage.checkPageAccess(widget);
    }

    public final void removeFromNotifier(Item2 widget) {
    	BrowserCanvas.getInstance().currentPage.onLinkClicked(widget);
    }

    public final void updateInNotifier(Item2 widget) {
    	BrowserCanvas.getInstance().currentPage.onPageRejected(widget);
    }

    /**
     * Runs under the same monitor as appendChild, layoutChildren and paint, so painting never sees
     * a half-emptied list. focusIndex must be cleared because any old index would point past the
     * now empty Vector.
     */
    public void clearChildren() {
        synchronized (this) {
            this.children.removeAllElements();
            this.focusIndex = -1;

            // BlockLayout is reset only when flag 1024 or 512 is set, the same test used by
            // layoutChildren and removeChild.
            if (hasFlag(1024) || hasFlag(512)) {
                BlockLayout.resetLayout(this);
            }

            setSize(0, 0);
        }
    }

    /**
     * Not synchronized itself; appendChild wraps it in the container's monitor. Flag 256 is only
     * ever turned on here, so adding a non-selectable child leaves the flag as it was.
     */
    public void addChild(Item2 child) {
        child.parent = this;
        this.children.addElement(child);
        // Read after the add, so the count minus one is the new child's position, e.g. the third
        // child gets index 2.
        child.childIndex = getChildCount() - 1;

        if (child.isSelectable()) {
            setFlag(256, true);
        }
    }

    public final void appendChild(Item2 child) {
        synchronized (this) {
            addChild(child);
        }
    }

    /**
     * elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..getChildCount()-1.
     */
    public final Item2 getChild(int index) {
        return (Item2) this.children.elementAt(index);
    }

    public final int getChildCount() {
        return this.children.size();
    }

    /**
     * The Paginator starts at the option list's checked index; the canvas then shows it together
     * with the options.
     */
    public final void showDialog(OptionList options, String[] items, boolean hasBack) {
        Paginator dialog = new Paginator(options.getCheckedIndex(), items, 10);
        BrowserCanvas.getInstance().showChoiceDialog(options, dialog, hasBack);
    }

    /**
     * Acts only on a root that has a selectable child and no focus yet; moveFocus(1) then scans
     * forward from the first child.
     */
    public final void focusFirst() {
        if ((this.parent == null) && isSelectable() && !hasFocus()) {
            moveFocus(1);
        }
    }

    public final LayoutState getLayout() {
        if(this.layout == null){
            this.layout = new LayoutState();
        }
        return this.layout;
    }

    /**
     * With recursive set, every child's invalidateLayout is called too, so nested containers drop
     * their state all the way down.
     */
    public void invalidateLayout(boolean recursive) {
        this.layout = null;

        if (!recursive) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            Item2 child = getChild(i);
            child.invalidateLayout(recursive);
        }
    }

    /**
     * True when one of this container's children is focused, which says nothing about whether this
     * container is focused in its own parent.
     */
    public final boolean hasFocus() {
        if (this.focusIndex >= 0) {
            return true;
        }

        return false;
    }

    public final boolean isSelectable() {
        return hasFlag(256);
    }

    /**
     * Calls detachFromParent on the deepest focused item; with nothing focused below, the request
     * climbs to the parent and stops without effect at the root. findFocusable calls this before
     * activating a new child, so the old leaf is released before the new one is activated.
     */
    public final void requestFocus() {
        Item2 focused = getDeepFocused();
        if (focused != null) {
            focused.detachFromParent();
        }
        else if (this.parent != null) {
            this.parent.requestFocus();
        }
    }

    /**
     * Passes activation to the focused child and reports true whenever a focus index exists,
     * whatever the child's own activateSelf returns.
     */
    public final boolean activateSelf() {
        if (!isSelectable() || this.children.isEmpty()) {
            return false;
        }

        if (this.focusIndex >= 0) {
            Item2 child = getChild(this.focusIndex);
            child.activateSelf();
            return true;
        }

        return false;
    }

    /**
     * Passes the call down the focus chain; this container's own focusIndex is left unchanged
     * here.
     */
    public final void detachFromParent() {
        if (this.focusIndex >= 0) {
            Item2 child = getChild(this.focusIndex);
            child.detachFromParent();
        }
    }

    public final boolean isActiveChild(Item2 child) {
        if ((child != null) && isSelectable() && (this.focusIndex >= 0) && (this.focusIndex == child.childIndex)) {
            return true;
        }

        return false;
    }
    
    public final Item2 getFocusedChild() {
		if(this.hasFocus()){
		    return this.getChild(this.focusIndex);
	    }
	    else{
		    return null;
	    }
    }

    /**
     * Follows focusIndex down through nested containers to the first focused item that is not a
     * Container. For example, root focusIndex 2 leading to a container with focusIndex 0 leading
     * to a leaf returns that leaf; if the inner container has focusIndex -1, the result is null
     * rather than the container.
     */
    public final Item2 getDeepFocused() {
    	Item2 focusedChild = this.getFocusedChild();
        if ((focusedChild == null) || !(focusedChild instanceof Container)) {
            return focusedChild;
        }

        return ((Container) focusedChild).getDeepFocused();
    }

    /**
     * Only width and height are copied, so the rectangle has this container's size; x and y are
     * not set here.
     */
    public OffscreenBuffer createBounds() {
        OffscreenBuffer bounds = new OffscreenBuffer();
        bounds.width = this.width;
        bounds.height = this.height;
        return bounds;
    }

    /**
     * The sign of lines gives the direction and remaining is the scroll budget. With nothing
     * focused, a successful focus move uses up the whole budget (returns 0), and a failed one
     * returns it unchanged. Otherwise the focused leaf scrolls first, and the leftover budget is
     * spent by moving focus.
     */
    public int scrollBy(int lines, int remaining) {
        int linesToScroll = remaining;
        Item2 focused = getDeepFocused();

        if (focused == null) {
            try {
                if (moveFocus(lines > 0 ? 1 : -1)) {
	                return 0;
	            }
            }
            catch (Exception e) {
            }
            return linesToScroll;
        }

        try {
            linesToScroll = focused.scrollBy(lines, linesToScroll);
            if (linesToScroll > 0) {
                Item2 newfocus = null;
                // Each findNext call that returns an item costs one unit; the loop stops at zero
                // or at the first null. For example, a leftover of 3 with an item found each time
                // ends at 0. Focus moves only after the loop, from the old leaf to the last item
                // found.
                while (linesToScroll > 0 && (newfocus = findNext(lines)) != null) {
                    linesToScroll--;
                }

                if (newfocus != null) {
                    focused.detachFromParent();
                    newfocus.activateSelf();
                }
            }
        }
        catch (Exception e) {
        }

        return linesToScroll;
    }

    /**
     * Searches within a rectangle the size of this whole container.
     */
    public final boolean moveFocus(int dir) {
        OffscreenBuffer bounds = createBounds();
        return moveFocusDirection(dir, bounds);
    }

    /**
     * Chooses the index range to scan and leaves the scan to findFocusable. A focused Container
     * child stays inside the range, so it can move focus within itself first. With 5 children and
     * a focused leaf at index 2, dir 1 scans 3..4 and dir -1 scans 0..1. Exceptions are dropped
     * and reported as false.
     */
    public final boolean moveFocusDirection(int dir, OffscreenBuffer bounds) {
        boolean focusMoved = false;
        try {
            int numItems;
            int from = 0;
            int to = 0;

            if ((numItems = getChildCount()) == 0) {
	            return false;
	        }

            Item2 focused = getFocusedChild();

            from = 0;
            to = numItems - 1;
            if (focused != null) {
                if (focused instanceof Container) {
                    if (dir > 0) {
                        from = focused.childIndex;
                    }
                    else {
                        to = focused.childIndex;
                    }
                }
                else {
                    // A focused leaf that is still visible keeps focus and the call reports
                    // success; only a leaf outside the bounds is released, and the scan then
                    // starts beyond it.
                    if (isVisibleIn(focused, bounds, true)) {
                        return true;
                    }

                    focused.detachFromParent();
                    if (dir > 0) {
                        from = focused.childIndex + 1;
                    }
                    else {
                        to = focused.childIndex - 1;
                    }
                }
            }

            focusMoved = findFocusable(dir, from, to, bounds);
        }
        catch (Exception e) {
        }

        return focusMoved;
    }

    /**
     * Scans children from start toward endBound and gives focus to the first selectable one that
     * is visible in bounds, recursing into selectable containers. Vertical pruning uses originY as
     * top and originY plus getWidth() as bottom. Going backward, a child ending above bounds ends
     * the scan and one starting below the window is skipped. Going forward, children ending above
     * the window are skipped, as described further down.
     */
    public final boolean findFocusable(int dir, int from, int to, OffscreenBuffer bounds) {
        boolean focusMoved = false;
        try {
            int numItems;
            if ((numItems = getChildCount()) == 0) return false;

            Item2 focused = getFocusedChild();
            int step = dir > 0 ? 1 : -1;

            // from and to are clamped into 0..numItems-1. A caller can therefore pass
            // focused.childIndex+1 past the end, or -1, and still scan the last or first child. After
            // clamping, from can be greater than to, and then the loop body never runs.
            from = from < 0 ? 0 : from >= numItems ? numItems - 1 : from;
            to = to < 0 ? 0 : to >= numItems ? numItems - 1 : to;

            int start = step < 0 ? to : from;
            int endBound = step < 0 ? from : to;
            int boundEnd = bounds.y + bounds.height;
            // -1 means no child below the window has been seen yet.
            int firstBottomY = -1;

            // A single rectangle is reused for every nested container and is cleared before each
            // intersect.
            OffscreenBuffer cBounds = new OffscreenBuffer();
            for (int i = start; !focusMoved && (step > 0 ? (i <= endBound) : (i >= endBound)); i += step) {
                Item2 child = getChild(i);
                if (child == null)
                    continue;
 

                int top = child.originY;
                int bottom = top + child.getWidth();

                if (step < 0) {
                    if (bottom < bounds.y)
                        return focusMoved;
                    else if (top > boundEnd)
                        continue;
                }
                else if (top > boundEnd) {
                    // Going forward, the first child starting below the window is skipped and its
                    // bottom remembered. Later children starting above that bottom are skipped
                    // too, and the first one starting at or below it ends the scan. With boundEnd
                    // 100 and tops 120 (bottom 140), 130 and 150: 120 is remembered, 130 is
                    // skipped and 150 returns.
                    if (firstBottomY < 0) {
                        firstBottomY = bottom;
                        continue;
                    }
                    else if (top < firstBottomY) {
                        continue;
                    }
                    else {
                        return focusMoved;
                    }
                }
                else if (bottom < bounds.y) {
                    continue;
                }

                if (child.isSelectable()) {
                    if(child instanceof Container){
                	    Container container = (Container) child;

	                    cBounds.clear();
	                    // The part of bounds that overlaps the container is moved into the
	                    // container's own coordinates by subtracting its origin. For example, an
	                    // overlap starting at y=60 inside a container at originY 60 becomes y=0.
	                    if (bounds.intersect(container.originX, container.originY, container.width, container.height, cBounds)) {
	                        cBounds.x -= container.originX;
	                        cBounds.y -= container.originY;
	                        if(container.moveFocusDirection(step, cBounds)){
	                            focusMoved = true;
	                        }
	                    }
                    }
                    else if (isVisibleIn(child, bounds, true)) {
                        focusMoved = true;
                        if (child != focused) {
                            requestFocus();
                            child.activateSelf();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return focusMoved;
    }

    /**
     * Finds the item that focus would move to without changing focus; the search starts from this
     * container's deepest focused leaf.
     */
    public final Item2 findNext(int dir) {
    	Item2 focused = getDeepFocused();
        return findNextOf(focused, dir, createBounds());
    }

    /**
     * Uses the same window pruning as findFocusable but returns an item instead of activating it.
     * The original focused leaf is passed down so nested containers skip it. A focused leaf child
     * starts the scan one index past it, a focused container child starts at its own index so the
     * search resumes inside it, and with no focus a dir of -1 starts at the last child. Any dir
     * other than -1 scans forward.
     */
    private Item2 findNextOf(Item2 focused, int dir, OffscreenBuffer bounds) {
        int start = 0;
        int numChildren;
        Item2 newfocus = null;

        try {
            numChildren = getChildCount();
            Item2 currentFocus = getFocusedChild();
            if (currentFocus != null) {
                start = currentFocus.childIndex;
                if (!(currentFocus instanceof Container)) {
	                if (dir == -1) {
	                    start -= 1;
	                }
	                else {
	                    start += 1;
	                }
	            }
            }
            else if (dir == -1) {
                start = numChildren - 1;
            }

            int step = 1;
            if(dir == -1){
                step = -1;
            }

            OffscreenBuffer cBounds = new OffscreenBuffer();
            int boundEnd = bounds.y + bounds.height;
            int firstBottomY = -1;

            // There is no clamping here: a start past either end runs no iterations and the method
            // returns null.
            for (int i = start; i < numChildren && i >= 0; i += step) {
                Item2 child = getChild(i);
                if (child == null) {
	                continue;
	            }

                int top = child.originY;
                int bottom = top + child.getWidth();

                if (step < 0) {
                    if (bottom < bounds.y)
                        return newfocus;
                    else if (child.originY > boundEnd)
                        continue;
                }
                else if (child.originY > boundEnd) {
                    if (firstBottomY < 0) {
                        firstBottomY = bottom;
                        continue;
                    }
                    else if (child.originY < firstBottomY) {
                        continue;
                    }
                    else {
                        return newfocus;
                    }
                }
                else if (bottom < bounds.y) {
	                continue;
	            }

                if (child.isSelectable()) {
                    if(child instanceof Container){
                	   Container container = (Container) child;
	
	                    cBounds.clear();
	                    if (bounds.intersect(container.originX, container.originY, container.width, container.height, cBounds)) {
                            cBounds.x -= container.originX;
                            cBounds.y -= container.originY;
                            // A nested result equal to the focused leaf is not returned here; the
                            // scan goes on, but newfocus keeps that value and is returned at the
                            // end if no later child is found.
                            newfocus = container.findNextOf(focused, dir, cBounds);
                            if (newfocus != null && newfocus != focused) {
                        	    return newfocus;
                            }
                        }
                    }
                    else if (child != focused && isVisibleIn(child, bounds, true)) {
                        return child;
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return newfocus;
    }

    /**
     * Records the child's index and then calls the parent with this container, so every level from
     * the root down to the child agrees. A null child clears focusIndex at each level up to the
     * root. A container without flag 256 changes nothing and returns false; any levels below it
     * that already updated keep their new values.
     */
    public final boolean setFocusedChild(Item2 child) {
        try {
            if (isSelectable()) {
                if (child != null) {
                    synchronized (this) {
                        this.focusIndex = child.childIndex;
                    }
                    if (this.parent != null) {
                        return this.parent.setFocusedChild(this);
                    }
                }
                else {
                    synchronized (this) {
                        this.focusIndex = -1;
                    }
                    if (this.parent != null) {
                        return this.parent.setFocusedChild(null);
                    }
                }

                return true;
            }
        }
        catch (Exception e) {
        }

        return false;
    }

    /**
     * While a layout is in progress (startX not MIN_VALUE), the new position becomes the layout
     * origin, so the next layoutChildren resumes from there.
     */
    public final void setSize(int x, int y) {
        super.setSize(x, y);

        if ((this.layout != null) && (this.layout.startX != Integer.MIN_VALUE)) {
            this.layout.originX = x;
            this.layout.originY = y;
        }
    }

    /**
     * Only containers with flag 1024 or 512 lay out. The first run seeds the start at 0,0 and the
     * origin at x,y. With x=200, y=300 and a block extent of (250,120), a plain container becomes
     * 250 by 120, while a PageView keeps width 200 and takes height min(120,300)=120. A null
     * result with children present changes nothing, and with no children the size is reset.
     */
    public void layoutChildren(int x, int y) {
        synchronized (this) {
            if (hasFlag(1024) || hasFlag(512)) {
                LayoutState state = this.getLayout();
                if (state.startX == Integer.MIN_VALUE) {
                    state.startX = 0;
                    state.startY = 0;
                    state.originX = x;
                    state.originY = y;
                }

                Point result = BlockLayout.layoutBlock(this, state.startX, state.startY, state.originX, state.originY);

                int maxX = x;
                int newX = x;
                int newY = y;

                if (result != null) {
                    int topOffset = 0;
                    int rightOffset = 0;
                    if(this instanceof PageView){
                        newX = x;
                        int layoutY = topOffset + result.y;
                        this.setSize(newX, Math.min(layoutY, y));
                    }
                    else{
                        maxX = maxOf(x, topOffset + result.x);

                        newX = maxX + rightOffset;
                        newY = topOffset + result.y;
                        this.setSize(newX, newY);
                    }

                    // onPointerMove receives the widest of the current width, x and the block's
                    // extent, together with the block's height.
                    int maxWidth = maxOf(getWidth2(), maxOf(x, topOffset + result.x));
                    int newHeight = topOffset + result.y;
                    this.onPointerMove(maxWidth, newHeight);
                }
                else if (getChildCount() <= 0) {
                    this.onPointerMove(0, 0);
                    if(this instanceof PageView){
                        this.setSize(newX, newY);
                    }
                    else{
                        this.setSize(0, 0);
                    }
                }
            }
        }
    }

    public final int maxOf(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * Integer.MIN_VALUE marks the layout as not started: layoutChildren restarts at 0,0 and
     * setSize stops copying the origin.
     */
    private void resetBounds() {
        if (this.layout != null) {
            this.layout.startX = Integer.MIN_VALUE;
            this.layout.startY = Integer.MIN_VALUE;
            this.layout.originX = Integer.MIN_VALUE;
            this.layout.originY = Integer.MIN_VALUE;
        }
    }


    /**
     * Leaves the children Vector unchanged. It reruns BlockLayout.layoutItems for the given child,
     * works out flag 256 again, moves or drops focus to match, clears the cached content sizes and
     * layout progress, and then calls the parent with this container, so the same happens at every
     * level up to the root.
     */
    public void removeChild(Item2 child) {
        boolean hadFocus = false;
        if ((hasFlag(1024) || hasFlag(512)) && (child != null)) {
            BlockLayout.layoutItems(this, child, this.width, this.height);

            // hadFocus holds flag 256 as it was before this update. A non-selectable child that is
            // currently focused is released, and hadFocus is cleared so the check below looks for
            // a new focus target. Otherwise the flag is rebuilt by scanning for any selectable
            // child.
            hadFocus = hasFlag(256);
            if (child.isSelectable()) {
                setFlag(256, true);
            }
            else if (hasFlag(256)) {
                if (getFocusedChild() == child) {
                    child.detachFromParent();
                    hadFocus = false;
                }
                else {
                    setFlag(256, false);
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount && !hasFlag(256); i++) {
                        Item2 focused = getChild(i);
                        if (focused.isSelectable()) {
                            setFlag(256, true);
                        }
                    }
                }
            }

            // Becoming selectable moves focus forward, and losing every selectable child releases
            // the deep focused leaf.
            if (hasFlag(256) && !hadFocus) {
                moveFocus(1);
            }
            else if (!hasFlag(256) && hadFocus) {
                Item2 focused = getDeepFocused();
                if (focused != null) {
                    focused.detachFromParent();
                }
            }
        }

        // -1 forces computeContentWidth and computeContentHeight to recount on their next call.
        this.contentHeight = -1;
        this.contentWidth = -1;
        resetBounds();

        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        else if(this instanceof PageView){
            BrowserCanvas.getInstance().currentPage.repaintIfNeeded();
        }
    }

    /**
     * Clears layout progress, sets version to 0 (creating the state if needed), resets BlockLayout
     * for flagged containers, and recurses only into Container children.
     */
    public final void resetLayoutTree() {
        resetBounds();
        this.getLayout().version = 0;

        if (hasFlag(1024) || hasFlag(512)) {
            BlockLayout.resetLayout(this);
        }

        int childCount = getChildCount();
        Container previousChildContainer = null;
        for (int i = 0; i < childCount; i++) {
            Item2 child = getChild(i);
            if (child instanceof Container) {
                ((Container)child).resetLayoutTree();
            }
        }
    }

    /**
     * Unlike clearChildren and resetLayoutTree, this resets BlockLayout whatever the 1024 and 512
     * flags hold.
     */
    public final void requestRepaint() {
        BlockLayout.resetLayout(this);
    }

    /**
     * Default content is just the background across the whole container; subclasses can override
     * it.
     */
    public void paintContent(Graphics g) {
        fillBackground(g, 0, 0, this.width, this.height);
    }

    /**
     * Graphics is left holding bgColor afterwards; paintChild sets black before each child paints,
     * so children do not inherit it.
     */
    public final void fillBackground(Graphics g, int x, int y, int width, int height) {
        if (this.bgColor != -2) { // -2 means no background
            int oldColor = g.getColor();
            g.setColor(this.bgColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * A hidden container draws nothing. The background comes first, then the unfocused children,
     * and the focused child last, so it is drawn over any sibling it overlaps. clipRight and
     * clipBottom are inclusive. Any Exception or OutOfMemoryError is caught and dropped, so paint
     * always returns normally.
     */
    public void paint(Graphics g) {
        try {
            synchronized (this) {
                if (!isVisible()) {
	                return;
	            }
                paintContent(g);

                int numChildren = getChildCount();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipRight = clipX + g.getClipWidth() - 1;
                int clipBottom = clipY + g.getClipHeight() - 1;

                if (!hasFocus()) {
                    paintVisibleForward(g, 0, numChildren - 1, clipX, clipY, clipRight, clipBottom);
                }
                else {
                    paintVisibleForward(g, focusIndex + 1, numChildren - 1, clipX, clipY, clipRight, clipBottom);
                    paintVisibleBackward(g, focusIndex - 1, 0, clipX, clipY, clipRight, clipBottom);
                    paintChild(g, getChild(focusIndex));
                }
            }
        }
        catch (OutOfMemoryError err) {
        }
        catch (Exception e) {
        }
    }

    /**
     * Children ending above the clip are skipped, and those outside it horizontally get
     * notifyWidth(true) instead of being painted. A child starting below the clip sets maxY to its
     * own bottom, and the next child starting past maxY ends the loop. With clipBottom 99, a child
     * at 120 with height 30 gives maxY 149, so a following child at 150 stops painting.
     */
    private void paintVisibleForward(Graphics g, int from, int to, int clipX, int clipY, int clipRight, int clipBottom) {
        int maxY = Integer.MAX_VALUE;
        for (int i = from; i <= to; i++) {
            Item2 child = getChild(i);

            if (child.originY > maxY) {
	            return;
	        }

            int bottom = child.originY + child.height;
            if ((bottom < clipY))
                continue;

            if (child.originY > clipBottom)
                maxY = child.originY + child.height - 1;
            else if (child.originX > clipRight || (child.originX + child.width - 1 < clipX))
                child.notifyWidth(true);
            else
                paintChild(g, child);
        }
    }

    /**
     * Walks from just above the focused child down to index 0. Children starting below the clip
     * are skipped, and the first one whose bottom (held at no less than 0) lies above the clip
     * ends the walk.
     */
    private void paintVisibleBackward(Graphics g, int from, int to, int clipX, int clipY, int clipRight, int clipBottom) {
        for (int i = from; i >= to; i--) {
            Item2 child = getChild(i);

            if (child.originY > clipBottom)
                continue;

            int bottom = Math.max(0, child.originY + child.height - 1);
            if (bottom < clipY)
                return;

            if (child.originX > clipRight || (child.originX + child.width - 1 < clipX))
                child.notifyWidth(true);
            else
                paintChild(g, child);
        }
    }

    /**
     * false does nothing; true is passed to every child. paint uses true for children clipped out
     * horizontally, and paintChild uses false after painting a child.
     */
    public final void notifyWidth(boolean dirty) {
        if (!dirty) {
            return;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Item2 child = getChild(i);
            child.notifyWidth(true);
        }
    }

    /**
     * Translating moves the origin to the child's corner so the child paints in its own
     * coordinates; the second translate undoes the first, so later siblings are not offset.
     */
    public final void paintChild(Graphics g, Item2 child) {
        if (!child.isVisible()) {
            return;
        }
        g.translate(child.originX, child.originY);
        g.setColor(0x00000000);
        child.paint(g);
        g.translate(-child.originX, -child.originY);
        child.notifyWidth(false);
    }

    /**
     * Checks placement at 0,0 using the child's own width and height; null and Spacer children are
     * never placeable.
     */
    public boolean canContain(Item2 child) {
        return canPlace(child, 0, 0);
    }

    public final boolean canPlace(Item2 child, int tolerateXPos, int tolerateYPos) {
        if (child == null) {
	        return false;
	    }

        if (child instanceof Spacer) {
	        return false;
	    }

        return checkPlacement(child, 0, 0, child.width, child.height, tolerateXPos, tolerateYPos);
    }
   
    
    /**
     * Each tolerance is capped by a size: xOffset by height and yOffset by width, e.g.
     * tolerateXPos 10 with height 4 gives 4. The horizontal extent starts at translateXUp(y) and
     * spans height, and fails past screenWidth. For example, xStart 238 with xOffset 4 against
     * width 240 gives 242, which is rejected. The vertical extent uses >=, so touching
     * screenHeight already fails.
     */
    public final boolean checkPlacement(Item2 child, int x, int y, int width, int height, int tolerateXPos, int tolerateYPos) {
        int xStart, xEnd, yStart, yEnd;

        if (child == null) {
	        return false;
	    }

        if (child instanceof Spacer) {
	        return false;
	    }

        int xOffset = Math.min(tolerateXPos, height);
        int yOffset = Math.min(tolerateYPos, width);
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        xStart = child.translateXUp(y);
        xEnd = xStart + height;
        if ((xEnd - xOffset) < 0) {
	        return false;
	    }

        if ((xStart + xOffset) > screenWidth) {
	        return false;
	    }

        yStart = child.translateYUp(x);
        yEnd = yStart + width;
        if ((yEnd - yOffset) < 0) {
	        return false;
	    }

        if ((yStart + yOffset) >= screenHeight) {
	        return false;
	    }

        return true;
    }

    /**
     * With useReserve, at least min(fontHeight, child height) must overlap vertically and
     * min(spaceWidth, child width) horizontally. With bounds y 0..100 and fontHeight 12, a child
     * at originY 95 fails because 95+12 is 107, past 100; without the reserve it would pass.
     */
    public final boolean isVisibleIn(Item2 child, OffscreenBuffer bounds, boolean useReserve) {
        if (child == null) {
	        return false;
	    }

        if (child instanceof Spacer) {
	        return false;
	    }

        int xReserve = 0;
        int yReserve = 0;
        int childHeight = child.height;
        int childWidth = child.width;

        if (useReserve) {
            yReserve = Math.min(fontHeight, childHeight);
            xReserve = Math.min(spaceWidth, childWidth);
        }

        if ((child.originY + yReserve) > (bounds.y + bounds.height)) {
	        return false;
	    }

        if ((child.originY + childHeight - yReserve) < bounds.y) {
	        return false;
	    }

        if ((child.originX + childWidth - xReserve) < bounds.x) {
	        return false;
	    }

        if ((child.originX + xReserve) >= (bounds.x + bounds.width)) {
	        return false;
	    }

        return true;
    }

    /**
     * An origin of -1 on either axis means this container is not placed yet, and the request is
     * ignored. The root adds its own origin and passes the area to the canvas, dropping any
     * exception; other containers use Item2's handling.
     */
    public void repaintRegion(int x, int y, int width, int height) {
        if ((this.originX == -1) || (this.originY == -1)) {
	        return;
	    }

        if (this.parent == null) {
            try {

		        BrowserCanvas.getInstance().repaintRegion(x + this.originX, y + this.originY, width, height);
		        return ;
		    }
		    catch (Exception e) {
		        return ;
		    }
        }

        super.repaintRegion(x, y, width, height);

    }

    public final int getHeight2() {
        return this.height;
    }

    // PageView reads this as the view's height (createBounds, canContain, less the horizontal bar),
    // so the root answers the canvas's visible page height.
    public int getScreenWidth() {
        // Non-root containers ask their parent, so every container in a tree gets the root's
        // answer.
        if (this.parent == null) {
	        return BrowserCanvas.getInstance().getVisibleHeight();
	    }

        return this.parent.getScreenWidth();
    }

    /**
     * Unlike getScreenWidth, this ignores the parent chain and always reads the canvas directly.
     */
    public final int getScreenHeight() {
    	return BrowserCanvas.getInstance().getContentHeight();
    }

    public int getPreferredHeight() {
        return computeContentHeight();
    }
       
    /**
     * -1 marks the cached width as stale; removeChild resets it.
     */
    public int contentWidth = -1;
    
    public final int getContentWidth(){
    	return computeContentWidth();
    }

    /**
     * Sums getContentWidth over all children and caches the sum, e.g. 30 and 40 give 70. An empty
     * list caches 0, so later calls return 0 without recounting until the cache is reset.
     */
    public int computeContentWidth() {
        int currentWidth = 0;

        if (this.contentWidth >= 0) {
            return this.contentWidth;
        }

        this.contentWidth = 0;

        int numChildren;

        if ((numChildren = getChildCount()) == 0) {
            return 0;
        }

        for (int i = 0; i < numChildren; i++) {
            Item2 child = getChild(i);
            currentWidth += child.getContentWidth();
        }

        this.contentWidth = Math.max(this.contentWidth, currentWidth);

        return this.contentWidth;
    }

    private int contentHeight = -1;

    /**
     * Uses each child's getPreferredWidth as its height. A child restarts the running total when
     * it is first or follows a child whose isFocused() is true, and its originY differs from the
     * row last restarted; otherwise its value is added. The largest running total becomes
     * contentHeight and is cached until removeChild resets it.
     */
    public int computeContentHeight() {
        int currentHeight = 0;

        int lastY = 0;
        int maxHeight = 0;
        boolean isFirst = true;

        if (this.contentHeight >= 0) {
            return this.contentHeight;
        }

        this.contentHeight = 0;
        
        int numChildren;
        if ((numChildren = getChildCount()) == 0) {
	        return 0;
	    }

        for (int i = 0; i < numChildren; i++) {
            Item2 child = getChild(i);
            int childHeight = child.getPreferredWidth();

            if (isFirst && (lastY == -1 || lastY != child.originY)) {
                lastY = child.originY;
                currentHeight = childHeight;
            }
            else {
                currentHeight += childHeight;
            }

            isFirst = child.isFocused();
            this.contentHeight = Math.max(currentHeight, this.contentHeight);

            maxHeight = Math.max(childHeight, maxHeight);
        }

        // If the total exceeds the canvas's getContentWidth, it is cut to that limit unless one
        // child is taller. With a limit of 300, a total of 400 with a tallest child of 150 gives
        // 300, and with a tallest child of 350 it gives 350.
        int availableHeight = BrowserCanvas.getInstance().getContentWidth();
        if (this.contentHeight > availableHeight) {
            if (maxHeight < availableHeight) {
                this.contentHeight = availableHeight;
            }
            else {
                this.contentHeight = maxHeight;
            }
        }

        return this.contentHeight;
    }

    /**
     * Depends only on the current page's loading and isLocalFile fields, not on this container.
     */
    public final boolean isTopLevel() {
        BrowserController browser = BrowserCanvas.getInstance().currentPage;

        if (browser.loading || browser.isLocalFile) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first child in index order whose hitTest accepts x,y. If that child is a
     * container, its own result is returned even when null, and later siblings are not tried.
     * Coordinates are passed to nested containers unchanged.
     */
    public final Item2 findChildAt(int x, int y) {
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            Item2 child = getChild(i);
            if (!child.hitTest(x, y)) {
	            continue;
	        }

            if (child instanceof Container) {
                return ((Container) child).findChildAt(x, y);
            }

            return child;
        }

        return null;
    }

    // the alignment is kept in bits 11-13 of the flags
    public final void setAlignment(int alignment) {
        // The mask clears the three alignment bits first, and the OR keeps only three bits of the
        // shifted value. Alignment 1 stores 0x800, while 9 also stores 0x800 and reads back as 1.
        this.flags &= 0xffffc7ff;
        this.flags = this.flags | (alignment << 11 & 0x00003800);
    }

    /**
     * Reverses setAlignment, so the result is always in 0..7.
     */
    public final int getAlignment() {
        return (this.flags & 0x00003800) >> 11;
    }
}
