package unnamed;

import java.util.Vector;

/**
 * Maintains the browsing history: a list of visited/requested URLs
 * along with some additional data (like the page title and the browser's
 * state).
 */
public final class History implements Drawable {

    /**
     * Single shared history; the constructor is private, so all callers go through this field.
     */
    public static History INSTANCE = new History();

    private Vector entries;
    /**
     * Cursor into entries, -1 while the history is empty.
     */
    private int index;
    /**
     * Last entry reachable with Forward; push and trimForward lower it to the cursor.
     */
    private int highWater;
    /**
     * Set by push(null). The cursor entry then counts as the page before the current one, so Back
     * returns to it without moving index.
     */
    private boolean atStart;

    private History() {
        entries = new Vector();
        index = -1;
        highWater = -1;
        atStart = false;
    }

    /** Discards all entries after the current URL. */
    public final void trimForward() {
        int size = entries.size();

        // Nothing lies past the cursor, e.g. size 3 with index 2.
        if (size <= index + 1) {
            return;
        }

        // With an empty cursor (-1), existing entries are left as they are.
        if (index > -1) {
            entries.setSize(index + 1);
            highWater = index;
        }
    }

    /** @return true if there is an entry before this one, or if this is the first */
    public final boolean hasPrevious() {
        // Index 0 normally has nothing before it, but when atStart the entry at 0 itself is the
        // way back.
        return index > 0 || (index == 0 && atStart);
    }

    /** @return true if there is an entry after this one. */
    public final boolean hasNext() {
        return index < highWater;
    }

    /** The entry before this one. */
    public final TokenBuffer previousEntry() {
        // When atStart, the previous entry is the one at the cursor, not index - 1.
        return hasPrevious() ? entryAt(atStart ? index : index - 1) : null;
    }

    /** The entry after this one. */
    public final TokenBuffer nextEntry() {
        return hasNext() ? entryAt(index + 1) : null;
    }

    /** The title of the entry before this one. */
    public final String previousTitle() {
        TokenBuffer entry = previousEntry();
        return entry == null ? null : entry.value;
    }

    /** The title of the entry after this one. */
    public final String nextTitle() {
        TokenBuffer entry = nextEntry();
        return entry == null ? null : entry.value;
    }

    /** The title of the current entry. */
    public final String currentTitle() {
        TokenBuffer entry = currentEntry();
        return entry == null ? null : entry.value;
    }

    /**
     * Appends a new URL along with a title and a state,
     * trimming all entries after this one.
     *
     * If the URL is already in the history,
     * only the state is updated.
     *
     * @param url   the URL
     * @param title the title (ignored if the URL is already in the history)
     * @param page  the page's state
     */
    public final void push(String url, String title, BrowserController page) {
        // A null URL only marks a page outside the history; entries and cursor stay put.
        if (url == null) {
            atStart = true;
            return;
        }
        atStart = false;

        // Revisiting the cursor's URL adds no entry and keeps the old title.
        if (isCurrent(url)) {
            setCurrentState(page);
            return;
        }

        index++;
        highWater = index;

        // Drops every forward entry: with 5 entries and index 1, the push leaves 3 entries and
        // index 2.
        entries.setSize(index + 1);

        TokenBuffer entry = new TokenBuffer(url, title);
        entry.entityTable = page;
        entries.setElementAt(entry, index);
    }

    /**
     * Updates the scroll state of the current entry,
     * if it has the given URL.
     *
     * @param url       the URL
     * @param x         the X (horizontal) scroll position
     * @param y         the Y (vertical) scroll position
     * @param height    the page's height
     * @param width     the page's width
     */
    public final void setScrollState(String url, int x, int y, int height, int width) {
        // Skipped while atStart, since the cursor entry then belongs to the page before the
        // current one.
        if (url == null || atStart) {
            return;
        }

        if (isCurrent(url)) {
            TokenBuffer entry = entryAt(this.index);
            entry.index = x;
            entry.start = y;
            entry.end = height;
            entry.line = width;
        }
    }

    /**
     * @param  url the URL to test
     * @return true if the given URL is the one at the cursor
     */
    private boolean isCurrent(String url) {
        String current = currentUrl();
        // Plain string equality, false while the history is empty; callers pass a non-null url.
        return current == null ? false : current.compareTo(url) == 0;
    }

    /** The previous URL */
    public final String previousUrl() {
        TokenBuffer entry = previousEntry();
        return entry == null ? null : entry.name;
    }

    /** The next URL */
    public final String nextUrl() {
        TokenBuffer entry = nextEntry();
        return entry == null ? null : entry.name;
    }

    /** Moves to the previous entry, if any */
    public final void moveBack() {
        if (hasPrevious()) {
            // From atStart, Back lands on the cursor entry, so only the flag is cleared.
            if (!atStart) {
                index--;
            }
            atStart = false;
        }
    }

    /** Moves to the next entry, if any */
    public final void moveForward() {
        if (hasNext()) {
            index++;
            atStart = false;
        }
    }

    /**
     * Marks a navigation away from the cursor entry, as push(null) does: until the new page is
     * pushed, Back returns to the cursor entry and scroll states are not saved.
     */
    public final void markNavigation() {
        atStart = true;
    }

    /** Sets or clears the mark left by markNavigation. */
    public final void setPending(boolean pending) {
        atStart = pending;
    }

    /** The URL at the cursor (may be null) */
    public final String currentUrl() {
        TokenBuffer entry = currentEntry();
        return entry == null ? null : entry.name;
    }

    public final int currentScrollX() {
        TokenBuffer entry = currentEntry();
        // -1 means there is no current entry.
        return entry == null ? -1 : entry.index;
    }

    public final int currentScrollY() {
        TokenBuffer entry = currentEntry();
        return entry == null ? -1 : entry.start;
    }

    public final int currentScrollHeight() {
        TokenBuffer entry = currentEntry();
        return entry == null ? 0 : entry.line;
    }

    public final int currentScrollWidth() {
        TokenBuffer entry = currentEntry();
        return entry == null ? 0 : entry.end;
    }

    // Internal stuff ------------------------------------------------------------------------

    private TokenBuffer entryAt(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        if (position < 0 || position >= entries.size()) {
            return null;
        }

        return (TokenBuffer)entries.elementAt(position);
    }

    private TokenBuffer currentEntry() {
        return index > -1 ? entryAt(index) : null;
    }

    /**
     * Returns the previous page's state, if any.
     *
     * @return the previous page's state (possibly null)
     */
    public final BrowserController previousState() {
        TokenBuffer entry = previousEntry();
        return entry == null ? null : entry.entityTable;
    }

    /**
     * Returns the next page's state, if any.
     *
     * @return the next page's state (possibly null)
     */
    public final BrowserController nextState() {
        TokenBuffer entry = nextEntry();
        return entry == null ? null : entry.entityTable;
    }

    /**
     * Sets the current page's state.
     */
    public final void setCurrentState(BrowserController page) {
        TokenBuffer entry = currentEntry();
        if (entry != null) {
            entry.entityTable = page;
        }
        // Pruning runs after the assignment, so the new state is counted and, being at the cursor,
        // kept.
        pruneStates(false);
    }

    /**
     * Frees all page states if all is true; otherwise frees the states of
     * the oldest pages (never the current one) until only two remain.
     */
    public final void pruneStates(boolean all) {
        int count = entries.size();
        int stateCount = 0;

        for (int i = 0; i < count; i++) {
            TokenBuffer entry = entryAt(i);
            if (entry != null && entry.entityTable != null) {
                if (all) {
                    entry.entityTable = null;
                } else {
                    stateCount++;
                }
            }
        }
        if (all) {
            return;
        }

        int prunedCount = 0;

        // Clears from the oldest entry forward, skipping the cursor, until two states remain:
        // states at 0 to 4 with index 4 lose those at 0, 1 and 2.
        for (int i = 0; i < count; i++) {
            boolean pruned = false;
            if (i != index && stateCount - prunedCount > 2) {
                pruned = clearStateAt(i);
            }
            // Entries without a state return false and do not count toward the limit.
            prunedCount += pruned ? 1 : 0;
        }
    }

    /**
     * Frees the state at a given index, if any.
     *
     * @param index the index of the state
     *
     * @return true if there was a state
     */
    public final boolean clearStateAt(int index) {
        TokenBuffer entry = entryAt(index);
        boolean hadState = false;
        if (entry != null) {
            hadState = entry.entityTable != null;
            entry.entityTable = null;
        }
        return hadState;
    }
}
