package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * SplitLayout — places a header, an optional sidebar and the main
 * content side by side. Content that is wider than the space left
 * beside the header and sidebar is moved below them.
 */
public final class SplitLayout extends ItemContainer {

    /**
     * The left-side header.
     */
    private IndentBox header = null;

    /**
     * Optional sidebar placed between the header and the content.
     */
    private Widget sidebar = null;

    /**
     * The main content.
     */
    private ItemContainer content = null;

    /**
     * The parent list, consulted for the horizontal alignment mode.
     */
    private ListContainer parent2 = null;

    /**
     * The margin goes to the superclass. The parent list is kept only so its alignment mode can be
     * read.
     */
    public SplitLayout(ListContainer parent, int margin) {
        super(margin);
        this.parent2 = parent;
    }

    /**
     * Calculates the horizontal offset from the parent's alignment mode.
     *
     * @param requestedWidth total width required by the children
     * @return horizontal offset (0 for left, half the free space for center, all of it for right)
     */
    private int alignOffset(int requestedWidth) {
        // The parent's cachedX is the width that alignment is measured against. For example, with
        // cachedX 240 and 200 requested, right alignment gives 40 and center gives 20. Children
        // wider than cachedX give a negative offset.
        if (parent2.listType == AlignedElement.ALIGN_RIGHT) {
            return ((ItemContainer) parent2).cachedX
                    - requestedWidth;
        }
        return parent2.listType == AlignedElement.ALIGN_CENTER
                ? (((ItemContainer) parent2).cachedX
                - requestedWidth) / 2
                : 0;
    }

    /**
     * Measures and positions the header, sidebar and content, sets this
     * container's size and applies the parent's horizontal alignment.
     * Exceptions during layout are ignored.
     *
     * @param availWidth  available width (0 or less = use parent width)
     * @param availHeight available height (0 or less = use parent height)
     */
    public final void onPointerPressed(int availWidth, int availHeight) {
        // The whole measure-and-place pass runs under the lock, so sizes and positions are never
        // seen half updated.
        synchronized (lock) {
            // Header and content must be set before this runs. Any exception, such as a null
            // child, ends the pass silently and leaves earlier positions in place.
            try {
                int w = availWidth;
                int h = availHeight;
                int paginatedFromY = 0;
                int paginatedFromX = 0;
                int sidebarYOff = 0;
                int fullContentWidth = 0;
                int sidebarXOff = 0;

                // Default to parent dimensions if no bounds given
                if (availWidth <= 0) {
                    w = parent.width;
                }

                if (availHeight <= 0) {
                    h = parent.height;
                }

                // 1. Measure the header
                header.onPointerPressed(w, h);
                int paginationY = 0;

                // 2. Subtract header width from available width
                int remainingWidth = w - header.width;

                // Accumulators for total layout dimensions:
                int totalWidth = 0
                        + header.width;

                // 3. If sidebar exists, measure it
                int contentXOffset = 0
                        + header.width;

                int sidebarHeight = 0;
                if (sidebar != null) {
                    // The sidebar is offered only the width left after the header.
                    sidebar.onPointerPressed(remainingWidth, h);
                    // Sidebar sits right after the header
                    sidebarXOff = contentXOffset;
                    // Content gets whatever width is left after sidebar
                    remainingWidth -= sidebar.width;
                    totalWidth += sidebar.width;
                    contentXOffset += sidebar.width;
                    sidebarHeight = sidebar.height;
                }

                // 4. Measure the content
                content.onPointerPressed(remainingWidth, h);

                int contentXPos = contentXOffset;
                int contentYPos = 0;

                // Content wider than the remaining space goes below header and sidebar
                if (content.width > remainingWidth) {
                    contentXPos = 0;
                    contentYPos = 0
                            + Math.max(header.height, sidebarHeight);
                }

                // The marker gets the current content again on every layout pass.
                if (sidebar != null && sidebar instanceof MarkerItem) {
                    ((MarkerItem) sidebar).container = content;
                }

                // 5. Set cached dimensions
                this.setSize(
                        totalWidth + remainingWidth,
                        0
                                + Math.max(
                                contentYPos + content.height,
                                Math.max(header.height, sidebarHeight)));

                // 6. Apply horizontal alignment
                int xOffset = 0;
                int alignOffset;

                // Alignment is based on the content's scrollAmount, not its laid-out width.
                if (sidebar != null) {
                    alignOffset = alignOffset(header.width
                            + sidebar.width + content.scrollAmount);
                } else {
                    alignOffset = alignOffset(header.width
                            + content.scrollAmount);
                }

                // 7. Position all children
                header.setPosition(paginatedFromY + alignOffset, 0);

                if (sidebar != null) {
                    sidebar.setPosition(sidebarXOff
                            + alignOffset, 0);
                }

                content.setPosition(contentXPos + alignOffset,
                        contentYPos);
            } catch (Exception ignored) {
            }
        }
    }

    public final void setHeader(IndentBox header) {
        this.header = header;
        this.appendChild(header);
    }

    public final void setContent(ItemContainer content) {
        this.content = content;
        this.appendChild(content);
    }

    public final void setSidebar(Widget sidebar) {
        this.sidebar = sidebar;
        // A null sidebar is stored but not appended, so layout then skips it.
        if (sidebar != null) {
            this.appendChild(sidebar);
        }

    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final void paint2(Graphics graphics) {
    }
}
