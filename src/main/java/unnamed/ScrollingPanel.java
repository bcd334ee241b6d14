package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This item type creates a panel that can contain one or more
 * items within it and have them scroll across the top of the
 * window with multiple transitions.
 */
public final class ScrollingPanel extends Item2 implements Drawable {

    // Transition types
    private static final byte TRANSITION_NONE = 0;
    private static final byte TRANSITION_SLIDE = 1;
    private static final byte TRANSITION_ALTERNATE = 2;
    
    // Default values
    private static final boolean DEFAULT_LEFT_TO_RIGHT = true;
    /**
     * -1 means repeat without limit; advance counts cycles only when this differs.
     */
    private static final int DEFAULT_REPEAT_COUNT = -1;
    private static final int DEFAULT_STEP_SIZE = 6;
    private static final int DEFAULT_FRAME_DELAY = 200;
    
    // Child items associated with this scrolling panel
    private Vector children;
    
    // If false, prevent the user from interacting with this element when it enters focus
    public boolean hasModal;
    
    // Animation values
    private byte transition;
    private boolean leftToRight;
    private int repeatCount;
    private int stepSize; // number of pixels to jump each step
    private int frameDelay; // number of ms between frame updates
    private int offset; // actual x position of scrolling items
    private int step;
    private int startPos;
    private int endPos;
    private int[] childOffsets; // contains a list of the y offsets of all the children
    private int cycles;
    private boolean reversing;
    
    // If hasModal is true, this child is the item modal along with this item
    private Item2 modalChild;

    // System values
    private boolean finished;
    private boolean redrawPending;
    public boolean started;
    
    // Offscreen bounds buffer
    private OffscreenBuffer bounds;
    
    // The last time we advanced the frames
    private long lastTickTime = -1;
    
    
    /**
     * Create a new instance of the scrolling panel.
     *
     * @param attributes The attributes for this item.
     */
    public ScrollingPanel(Attributes attributes) {
    	leftToRight = DEFAULT_LEFT_TO_RIGHT;
    	transition = TRANSITION_NONE;
    	repeatCount = DEFAULT_REPEAT_COUNT;
    	stepSize = DEFAULT_STEP_SIZE;
    	frameDelay = DEFAULT_FRAME_DELAY;
    	this.children = new Vector();
		// default the width to the width of the canvas
    	this.width = BrowserCanvas.getInstance().getLabelWidth();
    		
    	// Without attributes the panel keeps the defaults: left to right, no transition, unlimited
    	// repeats, 6 px steps, 200 ms delay.
    	if (attributes == null) {
    		return;
    	}

    	setTransition(attributes.stringByKey(10318));
    	setDirection(attributes.stringByKey(11508));
    	setRepeatCount(attributes.decimalByKey(12024));

    	// Step size
		int speed = attributes.decimalByKey(13230);
		// Any value other than -666 is taken as the step, including zero or negative.
		if (speed != -666) {
		    stepSize = speed;
		}

		// Frame delay, never below the default
		final int delay = attributes.decimalByKey(13229);
		if (delay != -666 && delay > frameDelay) {
		    frameDelay = delay;
		}
    }
    
    
    /**
     * Set the transition for this scrolling panel.
     *
     * @param value The transition value
     */
    public final void setTransition(String value) {
    	// No transition specified
    	if (value == null) {
    		return;
    	}
		// Matching is case-insensitive; unknown values keep the current transition.
		value = value.toUpperCase();
		if (value.equals("SLIDE")) {
			transition = TRANSITION_SLIDE;
		} else if (value.equals("ALTERNATE")) {
			transition = TRANSITION_ALTERNATE;
		}
    }
    
    
    /**
     * Set the repeat count for this transition.
     *
     * @param count The number of times to repeat
     */
    public final void setRepeatCount(int count) {
		// at least 1 repeat count
		if (count != -666 && count > 0) {
		    this.repeatCount = count;
		}
    }
    
    
    /**
     * Set the direction that this scrolling panel should
     * play.
     *
     * @param value The direction
     */
    public final void setDirection(String value) {
    	if (value != null) {
			value = value.toUpperCase();
			// Only "RIGHT", in any case, changes the direction; anything else keeps left to right.
			if (value.equals("RIGHT")) {
			    leftToRight = false;
			}
    	}
    }
    
    
    /**
     * Clear out the redraw pending flag.
     */
    public final synchronized void clearRedrawPending() {
    	if (redrawPending) {
    		redrawPending = false;
    	}
    }
    
    
    /**
     * Paint all children using the new position and size of the item.
     *
     * @param g The graphics to draw on
     */
    private void paintChildren(Graphics g) {
		int size = children.size();
		for (int i = 0; i < size; i++) {
		    Item2 child = (Item2)children.elementAt(i);
		    // Each child is shifted by the shared x offset and its own y offset, then shifted back
		    // so later drawing is unaffected; childOffsets must come from layout with the current
		    // children.
		    g.translate(offset, childOffsets[i]);
		    child.paint(g);
		    g.translate(-offset, -childOffsets[i]);
		}
		
		// Only draw the frame when the user has focus on this element
		if (parent.isActiveChild(this)) {
			paintFrame(g, true /* active */);
		}
    }
    
    
    /**
     * Paint the scrolling children.
     */
    public final void paint(final Graphics g) {
    	if (children.size() < 1) {
    		return;
    	}
    	// Painting also drives the loader: once finished it unpauses the loader a single time,
    	// otherwise it resumes it once per redraw cycle.
    	final BrowserController controller = BrowserCanvas.getInstance().currentPage;
    	
    	// No more work to do.
    	if (finished) {
		    
		    // Unpause the loader once.
		    if (!started) {
		    	synchronized (this) {
		    		started = true;
		    	}
				controller.pauseLoader(false);
		    }
		    
		    // Unless there is no transition, paint the children only (no updates)
		    if (transition != TRANSITION_NONE) {
				paintChildren(g);
		    }
		    return;
		}
		
		paintChildren(g);
		// The first paint seeds the clock, so the first advance waits a full frame delay.
		if (lastTickTime == -1) {
			lastTickTime = System.currentTimeMillis();
		}
		
		// Resume the loader once.
		if (controller.redrawPending && !redrawPending) {
			controller.resumeLoader();
			
			synchronized (this) {
				redrawPending = true;
			}
		}
    }
    

    /**
     * Add a child to this scrolling panel.
     *
     * @param item The item to add
     */
    public final void addChild(final Item2 item) {
		// If it's not a renderable Item2, don't support it
		if (!(item instanceof Section) && !(item instanceof Group) && !(item instanceof GridLayout)) {
		    return;
		}
		children.addElement(item);
		
		// Grid layouts are laid out against the canvas size before their height is added below.
		if (item instanceof GridLayout) {
		    BrowserCanvas browser = BrowserCanvas.getInstance();	
		    item.layoutChildren(browser.getLabelWidth(), browser.getVisibleHeight());
		}
		
		// The last link child added is the one opened on Launch.
		if (item instanceof LinkElement) {
			hasModal = true;
			modalChild = item;
		}
		
		// Grow the height by the height of the new child
		this.height += item.getHeight3();
    }



    /**
     * Return true if this item can be selected by the user.
     */
    public final boolean isSelectable() {
    	return hasModal;
    }
    
    
    /**
     * Pick up keys and see if the user has hit Launch.  If so,
     * we open the hyperlink associated with this scrolling panel.
     *
     */
    public final boolean hitTestParent(final int code, final int count) {
		// Key code 1029 opens the modal child's label as a URL; all other keys get the inherited
		// handling.
		if (hasModal && code == 1029) {
	    	BrowserCanvas.getInstance().loadUrl(modalChild.getLabel2(), 48);
	    	return true;
		} else {
			return super.hitTestParent(code, count);
		}
    }
    
    
    /**
     * Compute the bounds of this item.
     *
     * @param bounds The bounds object to populate
     */
    public final void fillSize(OffscreenBuffer bounds) {
    	// Bounds are relative to the item, so the frame is drawn at its own origin.
    	bounds.x = 0;
    	bounds.y = 0;
		bounds.width = width;
		bounds.height = height;
    }    
    
    
    /**
     * Ensure that the bounds object has been created and cleaned out.
     */
    private void ensureBounds() {
		if (bounds == null) {
		    bounds = new OffscreenBuffer();
		} else {
		    bounds.clear();
		}
    }
    
    
    /**
     * Paint a border that lets the user know that
     * something can be selected.
     *
     * @param g The graphics to draw on
     * @param active True if this item has the user's focus
     */
    public final void paintFrame(Graphics g, boolean active) {
		ensureBounds();
		fillSize(bounds);
	
		g.setStrokeStyle(Graphics.SOLID);
	
	    g.setColor(0x30AEC7);
	    // Left edges land at 0, -1, -2 and right edges at width-1, width, width+1, giving a
	    // three-pixel border, two pixels of it outside the item.
	    g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
	    g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1);
	    g.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
	    g.drawRect(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3);
    }

    
    /**
     * Check if it's time to advance frames again.
     *
     * @param time The current time in ms
     */
	public final boolean advance(long time) {
    	// Check the frame delay
    	if (time - lastTickTime < frameDelay) {
    		return false;
    	}
    	
		// Make the change
		offset += step;
		
		// Passed the end position
		if ((leftToRight && offset < endPos) || (!leftToRight && offset > endPos)) {
			// stop at the end position first, then start over on the next pass
			if (!reversing) {
				// E.g. step -6, start 240, end 0: offset reaches 0, overshoots to -6 and is
				// clamped to 0, and the following tick resets it to 240.
				reversing = true;
				offset = endPos;
				
				// Set this scroller to finished if we have a repeat count
				if (repeatCount != -1) {
					// With repeat count 2 the panel finishes on its second arrival at the end.
					cycles++;
					if (cycles >= repeatCount) {
					    finished = true;
					}
				}
			} else {
				if (transition == TRANSITION_ALTERNATE) {
					// ALTERNATE swaps the ends and the direction so the next pass runs back; other
					// transitions restart from startPos.
					step = -step;
					int oldPos = startPos;		    
					startPos = endPos;
					endPos = oldPos;
					leftToRight = !leftToRight;
				}
				offset = startPos;
				reversing = false;
			}
		}
		
		// The tick is stamped from the clock rather than the passed time.
		lastTickTime = System.currentTimeMillis();
		return true;
    }

    
    /**
     * Lay out any items contained within this item.
     */
    public final void layout() {
		int size = children.size();
	
		// Go through each item and update the y position.  Also
		// find the widest item to set the size properly.
		int maxWidth = 0;
	
		int offset = 0;
		// Child y offsets stack in add order; heights 10, 20, 15 give offsets 0, 10, 30.
		childOffsets = new int[size];
	
		for (int i = 0; i < size; i++) {
		    Item2 item = (Item2)children.elementAt(i);
		    item.parent = parent;
		    
		    int width = item.getWidth2();
		    childOffsets[i] = offset;
		    if (width > maxWidth) {
		    	maxWidth = width;
		    }
		    
		    // Y Offset accumulates with each item
		    offset += item.getHeight3();
		}
	
		// Determine what starting and ending positions are
		this.step = leftToRight ? -stepSize : stepSize;
	
		if (transition == TRANSITION_NONE) {
		    // consists of a single pass across the canvas
		    // and then off the canvas
		    if (leftToRight) {
				// Here width is the panel's field, the loop's local having gone out of scope; e.g.
				// width 240 and widest child 100 runs from 240 to -100, fully off the left edge.
				startPos = width;
				endPos = -maxWidth;
		    } else {
				startPos = -maxWidth;
				endPos = width;
		    }
		} else
		if (transition == TRANSITION_SLIDE) {
		    // consists of 1 pass from start position to end position
		    if (leftToRight) {
				startPos = width;
				endPos = 0;
		    } else {
				startPos = -maxWidth;
				// A right-moving slide stops with the widest child flush to the right edge: 240 -
				// 100 = 140.
				endPos = width - maxWidth;
		    }
		} else {
		    // consists of moving one way and then back again
		    int lastPos = width - maxWidth;
	
		    // Only one end is set here; the other keeps its earlier value, 0 on first layout. E.g.
		    // width 240, widest 100 moving left runs 140 to 0; a widest child of 300 gives 0 to
		    // -60.
		    if (lastPos > 0) {
				if (leftToRight) {
				    startPos = lastPos;
				} else {
				    endPos = lastPos;
				}
		    } else {
				if (leftToRight) {
				    endPos = lastPos;
				} else {
				    startPos = lastPos;
				}
		    }
		}
	
		// Initial starting position
		this.offset = startPos;
    }
}
