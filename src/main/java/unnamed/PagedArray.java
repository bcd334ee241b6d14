package unnamed;

/**
 * A utility class that preserves selection arrays while dealing with pages.
 */
public final class PagedArray {
  /**
   * Offset.
   */
  private int offset = 0;

  /**
   * Items.
   */
  private String[] items = null;

  /**
   * Page effective size.
   */
  private int pageSize = 10;

  /**
   * Constructor.
   *
   * @param nItems   items
   * @param nPageSize page size
   */
  public PagedArray(
      final String[] nItems, final int nPageSize) {
    items = nItems;
    pageSize = nPageSize;
  }

  /**
   * Gets current page.
   *
   * @return the page
   */
  public final String[] currentPage() {
    int size = pageLength();
    return slice(offset, size);
  }

  /**
   * Cuts a segment of items.
   *
   * @param off      the offset
   * @param length the length of segment
   * @return sliced segment
   */
  private String[] slice(final int off, final int length) {
    // Needs off + length <= items.length.
    String[] slice = new String[length];
    System.arraycopy(items, off, slice, 0, length);
    return slice;
  }

  /**
   * Checks if has more data.
   *
   * @return true if has more data
   */
  public final boolean hasMore() {
    // With 25 items and a page size of 10: true at offsets 0 and 10, false at 20.
    if (offset + pageSize < items.length) {
      return true;
    }
    return false;
  }

  /**
   * Stores the page states and moves to the next page.
   *
   * @param choices      choices containers
   * @param choiceStates the choice states
   */
  public final void readNext(final ChoiceGroup2 choices,
      final boolean[] choiceStates) {
    int size = pageLength();
    writeFlags(choices, choiceStates);
    // Moves by the actual page length, so after the last partial page the offset equals
    // items.length.
    offset += size;
  }

  /**
   * Checks whether the offset is at least one page.
   *
   * @return true if offset is not below the page size
   */
  public final boolean atEnd() {
    // True once the offset has reached a full page, i.e. an earlier page exists.
    if (offset >= pageSize) {
      return true;
    }
    return false;
  }

  /**
   * Stores the page states and moves to the previous page.
   *
   * @param choices      choices containers
   * @param choiceStates the choice states
   */
  public final void readPrevious(final ChoiceGroup2 choices,
      final boolean[] choiceStates) {
    // Go to previous page
    int newOffset = offset;
    // From offset 20 with page size 10, this moves back to 10.
    int amount = (newOffset < pageSize) ? (newOffset + 1) : pageSize;
    // Flags are written before the offset moves, so they land on the page being left.
    writeFlags(choices, choiceStates);

    offset -= amount;
  }

  /**
   * Cuts a segment that contains selection states.
   *
   * @param choices choices containers
   * @return the boolean array of selected states
   */
  public final boolean[] sliceFlags(final ChoiceGroup2 choices) {
    boolean[] states = choices.getSelectionStates();
    int size = pageLength();
    boolean[] slice = new boolean[size];
    // The selection states must cover offset + size entries.
    System.arraycopy(states, offset, slice, 0, size);
    return slice;
  }

  /**
   * Sets all selection states.
   *
   * @param choices      choices containers
   * @param choiceStates the choice states
   */
  public final void writeFlags(final ChoiceGroup2 choices,
      final boolean[] choiceStates) {
    // Set selection states
    for (int i = 0, j = choiceStates.length, k = offset; i < j;
         i++, k++) {
      // choiceStates[i] applies to item offset + i.
      choices.setItemSelected(k, choiceStates[i]);
    }
  }

  /**
   * Returns the length of page, according to current page pos and items.
   *
   * @return the length of items in the current page
   */
  public final int pageLength() {
    // With 25 items, a page size of 10 and offset 20, the page length is 5.
    return (offset + pageSize > items.length) ?
        (items.length - offset) : pageSize;
  }

}
