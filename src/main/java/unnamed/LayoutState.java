package unnamed;

/**
 * Layout state class.
 */
public final class LayoutState {

  /**
   * Level in table.
   */
  public int level = 1;

  /**
   * Column.
   */
  public int x = 0;

  /**
   * Row.
   */
  public int y = 0;

  /**
   * Group layout at this position (typed Object: GroupLayout is not built).
   */
  public Object owner = null;

  /**
   * Index of the last child laid out; -1 when none is.
   */
  public int laidOut = -1;

  /**
   * Height of the current line.
   */
  public int lineHeight = 0;

  /**
   * First and last child of the line range still to be aligned.
   */
  public int rangeStart = 0;
  public int rangeEnd = -1;

  /**
   * Extent of the laid out children.
   */
  public int contentWidth = 0;
  public int contentHeight = 0;

  /**
   * Measured width before it was widened to the container width.
   */
  public int prevWidth = 0;

  /**
   * Top of the current line, and the lowest bottom reached so far.
   */
  public int lineY = 0;
  public int maxBottom = 0;

  /**
   * First and last child of the current float range; -1 when empty.
   */
  public int floatStart = -1;
  public int floatEnd = -1;

  /**
   * Trailing items whose focus row is at or below this are left out of line alignment.
   */
  public int focusLimit = 0;

  /**
   * Line start and available size of the layout; Integer.MIN_VALUE until a layout pass starts.
   */
  public int startX = Integer.MIN_VALUE;
  public int startY = Integer.MIN_VALUE;
  public int originX = Integer.MIN_VALUE;
  public int originY = Integer.MIN_VALUE;

  /**
   * Layout version, cleared when the layout tree is reset.
   */
  public int version = 0;

  /**
   * Constructor
   */
  public LayoutState() {
    // Empty constructor
  }

}
