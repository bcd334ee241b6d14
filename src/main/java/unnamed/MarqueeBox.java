package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MarqueeBox - Scrolling marquee widget
 *
 * Scrolls child text/image elements horizontally within a container.
 * Supports configurable animation modes (SLIDE/ALTERNATE), scroll
 * direction, and loop count.
 * <p>
 * advance() moves the scroll offset once the tick interval has elapsed.
 * When the scroll reaches the end edge, the marquee either restarts or
 * reverses direction (ALTERNATE), up to the configured loop count.
 */
public final class MarqueeBox extends Widget implements UiConstants {

    /**
     * Vector of child elements (text, images, grids)
     */
    private Vector children = new Vector();

    /**
     * Whether any child contains an input field
     */
    public boolean hasInput = false;

    /**
     * Animation mode: 0=NONE, 1=SLIDE, 2=ALTERNATE
     */
    private byte animMode;

    /**
     * Scroll direction: true=forward (left), false=reverse (right)
     */
    private boolean forward = true;

    /**
     * Number of loops to animate (-1 = infinite)
     */
    private int loopCount = -1;

    /**
     * Scroll step in pixels per frame
     */
    private int step = 6;

    /**
     * Animation tick interval in ms
     */
    private int interval = 200;

    /**
     * Current horizontal scroll offset in pixels
     */
    private int offset;

    /**
     * Current scroll step value (may be negative for reverse)
     */
    private int speed;

    /**
     * Starting offset of the scroll range
     */
    private int minOffset;

    /**
     * Ending offset of the scroll range
     */
    private int maxOffset;

    /**
     * Per-child vertical offsets for stacking
     */
    private int[] childOffsets;

    /**
     * Number of completed loop cycles
     */
    private int loopsDone;

    /**
     * Whether the marquee has reached the current edge
     */
    private boolean atEdge;

    // Input child whose title is loaded on activation
    private Widget focusedChild;

    // Set once the configured loop count has been reached
    private boolean finished;

    // Set once resumeAnimation has been requested
    private boolean notified;

    // Set once the final state has been reported to the view
    public boolean painted;

    /**
     * Timestamp of last animation tick
     */
    private long lastTick = -1L;

    /**
     * Creates a new marquee with configuration from the text node.
     * Extracts animation mode, direction, loop count, scroll step,
     * and animation interval from the node attributes.
     *
     * @param node the marquee configuration node
     */
    public MarqueeBox(TextIndex node) {
        // The width is set from the bar width even when there is no node, so an unconfigured
        // marquee still has a width.
        this.width = BrowserCanvas.getInstance().getBarWidth();

        // Guard: bail early if no configuration node provided
        if (node == null) {
            return;
        }

        // Extract animation properties from the node attributes
        String types = node.getStringByKey(10318); // Animation type (SLIDE/ALTERNATE)
        this.setAnimMode(types);

        types = node.getStringByKey(11508); // Direction (RIGHT reverses)
        this.setDirection(types);

        this.setLoopCount(node.getDecimal(12024));

        int n;

        // Apply scroll step if valid
        if ((n = node.getDecimal(13230)) != -666) {
            step = n;
        }

        // Apply animation interval if valid and greater than default
        if ((n = node.getDecimal(13229)) != -666) {
            // The interval can only be raised above the 200 ms default. For example, 100 is
            // ignored and 300 is used.
            if (n > interval) {
                interval = n;
            }
        }
    }

    /**
     * Parses the animation mode from a string.
     * "SLIDE" -> 1, "ALTERNATE" -> 2, other -> unchanged
     *
     * @param types the animation mode string
     */
    public final void setAnimMode(String types) {
        if (types == null) {
            return;
        }

        // Matching ignores case. An unrecognised value leaves the mode unchanged, which is 0 by
        // default.
        types = types.toUpperCase();

        if (types.equals("SLIDE")) {
            animMode = 1;
        } else if (types.equals("ALTERNATE")) {
            animMode = 2;
        }
    }

    /**
     * Sets the number of animation cycles (positive value only).
     *
     * @param count the number of times to loop the animation;
     *              -666 or non-positive values are ignored
     */
    public final void setLoopCount(int count) {
        if (count != -666 && count > 0) {
            loopCount = count;
        }
    }

    /**
     * Sets the scroll direction.
     *
     * @param types direction string ("RIGHT" reverses the direction)
     */
    public final void setDirection(String types) {
        if (types == null) {
            return;
        }

        types = types.toUpperCase();

        // Only "RIGHT" changes the direction. No value sets forward back to true.
        if (types.equals("RIGHT")) {
            forward = false;
        }
    }

    /**
     * Clears the notified flag.
     */
    public final synchronized void resetNotified() {
        if (notified) {
            notified = false;
        }
    }

    /**
     * Paints all children at their current offset and per-child vertical position.
     * The graphics context is translated by the scroll offset, the child is painted,
     * then the context is translated back to its original position.
     *
     * @param g the graphics context
     */
    private void paintChildren(Graphics g) {
        int count = children.size();

        for (int i = 0; i < count; ++i) {
            Widget child = (Widget) children.elementAt(i);

            // Translate to current scroll position and child's vertical offset
            g.translate(offset, childOffsets[i]);
            child.paint(g);

            // Restore graphics context to avoid accumulated transforms
            g.translate(-offset, -childOffsets[i]);
        }
    }

    /**
     * Paints the marquee at its current scroll offset. Once finished, reports
     * the end to the view and paints only if an animation mode was set.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        // Early exit: no children to render
        if (children.size() < 1) {
            return;
        }

        // The parent must be an ItemContainer with a host, otherwise this cast or lookup fails.
        ReaderView view = ((ItemContainer) parent).host.currentPage;

        // Once finished, setAnimating(false) is sent only once, guarded by painted. In mode 0
        // nothing is painted after that, since the content has scrolled off.
        if (finished) {
            if (!painted) {
                synchronized (this) {
                    painted = true;
                }

                view.setAnimating(false);
            }

            // Paint final position if animation mode was set
            if (animMode != 0) {
                paintChildren(g);
            }

            return;
        }

        // Paint children at current scroll offset
        paintChildren(g);

        // Start the animation timer on first paint
        if (lastTick == -1L) {
            // lastTick stays -1 until the first paint. An advance() call before that sees a large
            // elapsed time and steps at once.
            lastTick = System.currentTimeMillis();
        }

        // Ask a paused view to resume once
        if (view.paused) {
            if (!notified) {
                view.resumeAnimation();
                synchronized (this) {
                    notified = true;
                }

                return;
            }
        }

    }

    /**
     * Called when a child element is added to this marquee.
     * Accepts only marquee-compatible types: WrappedText, ImageElement, GridLayout.
     * Lays out grid children, remembers input children, and accumulates total height.
     *
     * @param child the child element to add
     */
    public final void onAttached(Widget child) {
        // Only accept marquee-compatible child types
        if (child instanceof WrappedText || child instanceof ImageElement
                || child instanceof GridLayout) {

            // Add child to the scroll container
            children.addElement(child);

            // Grid layout children are laid out to the screen size
            if (child instanceof GridLayout) {
                BrowserCanvas canvas = BrowserCanvas
                        .getInstance();

                child.onPointerPressed(canvas.getBarWidth(),
                        canvas.getVisibleHeight());
            }

            // An input child's title is loaded when the marquee is activated
            if (child instanceof StyledText2) {
                hasInput = true;
                focusedChild = child;
            }

            // Accumulate child's layout height for total marquee height
            this.height += child.getLayoutHeight();
        }
    }

    /**
     * Returns true if this marquee contains an input element.
     *
     * @return true if the marquee has focusable content
     */
    public final boolean isFocused() {
        return hasInput;
    }

    /**
     * Loads the input child's title (type 48) on event 1029 when the marquee
     * holds an input; otherwise delegates to the parent widget.
     *
     * @return true if the event was consumed
     */
    public final boolean handlePointer(int x, int y) {
        // The x argument is compared against event code 1029. Only that code is consumed, and only
        // when an input child exists.
        if (hasInput && x == 1029) {
            ((ItemContainer) parent).host
                    .loadUrl(focusedChild.getTitle(), 48);

            return true;
        }

        return super.handlePointer(x, y);
    }

    /**
     * Advances the scroll animation by one frame once the interval has
     * elapsed since the last tick.
     * Updates the scroll offset, detects edge hits, tracks loop
     * completion, and reverses direction for ALTERNATE mode.
     *
     * @param time the current system time in ms
     * @return true if a frame was advanced (should repaint)
     */
    public final boolean advance(long time) {
        // Bail early if the time between ticks hasn't elapsed
        if (time - lastTick < interval) {
            // The interval is measured from the clock time recorded at the end of the previous
            // step, not from the time argument.
            return false;
        }

        // Apply the scroll step to advance the position
        offset += speed;

        // Check if we've passed the end edge based on current direction
        if ((forward && offset < maxOffset)
                || (!forward && offset > maxOffset)) {
            // On the first edge hit, the offset is clamped and held for one interval. The next
            // step past the edge restarts the scroll. Loops are counted at the first hit only.
            if (!atEdge) {
                // First time hitting this edge
                atEdge = true;
                offset = maxOffset;

                // Count loop iterations; finish when target reached
                if (loopCount != -1) {
                    ++loopsDone;
                    if (loopsDone >= loopCount) {
                        finished = true;
                    }
                }
            } else {
                // At the edge again; reset based on animation mode
                if (animMode == 2) // ALTERNATE
                {
                    // Reverse direction by negating the scroll speed
                    speed = -speed;

                    // Swap min and max bounds for bidirectional scrolling
                    int swap = minOffset;
                    minOffset = maxOffset;
                    maxOffset = swap;

                    forward = !forward;
                }

                // Reset to the starting edge position
                offset = minOffset;
                atEdge = false;
            }
        }

        // Record the time when this frame completed
        lastTick = System.currentTimeMillis();
        return true;
    }

    /**
     * Arranges children for display.
     * Calculates each child's vertical offset and determines scroll bounds
     * based on the animation mode and direction.
     */
    public final void arrange() {
        int numChildren = children.size();
        int maxChildWidth = 0;
        int slack = 0;
        int maxChildHeight = 0;

        // Recalculate child vertical offsets
        childOffsets = new int[numChildren];

        // Child offsets grow vertically as children are appended
        for (int i = 0; i < numChildren; ++i) {
            Widget child = (Widget) children.elementAt(i);
            // Children report the marquee's parent as their own, so they resolve the same host.
            child.parent = parent;
            int childWidth = child.getLayoutWidth();

            // Children are stacked top to bottom. For example, heights 20 and 30 give offsets 0
            // and 20.
            childOffsets[i] = maxChildHeight;

            // Track widest child to constrain scroll range
            if (childWidth > maxChildWidth) {
                maxChildWidth = childWidth;
            }

            // Advance vertical position for the next child
            maxChildHeight += child.getLayoutHeight();
        }

        // Scrolling direction: forward = decreasing offset (leftward),
        // reverse = increasing offset (rightward)
        speed = forward ? -step : step;

        // Determine scroll bounds based on the animation mode and direction
        if (animMode == 0) // NONE
        {
            // NONE mode: content enters from one edge and exits the other
            if (forward) {
                minOffset = width;               // start just past the right edge
                maxOffset = -maxChildWidth;      // end past the left edge
            } else {
                minOffset = -maxChildWidth;      // start fully left of the viewport
                maxOffset = width;               // exit past the right edge
            }
        } else if (animMode == 1) // SLIDE
        {
            // SLIDE mode: content scrolls in and stops at the far edge
            if (forward) {
                minOffset = width;   // start just right of viewport
                maxOffset = 0;       // end at left edge of viewport
            } else {
                minOffset = -maxChildWidth;   // start fully left
                maxOffset = width - maxChildWidth; // end at right edge
            }
        } else {
            // ALTERNATE mode: bounce between two edges
            slack = width - maxChildWidth;
            if (slack > 0) {
                if (forward) {
                    minOffset = slack;
                } else {
                    maxOffset = slack;
                }
            } else if (forward) {
                maxOffset = slack;
            } else {
                minOffset = slack;
            }
        }

        // Reset to the starting position for this new layout
        offset = minOffset;
    }
}
