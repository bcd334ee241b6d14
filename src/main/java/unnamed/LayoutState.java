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
   * Group layout at this position.
   */
  public GroupLayout owner = null;

  /**
   * Constructor
   */
  public LayoutState() {
    // Empty constructor
  }

}
