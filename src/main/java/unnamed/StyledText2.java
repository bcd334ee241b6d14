package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text with font and color information attached.
 */
public final class StyledText2 extends WrappedText
    implements TitledItem {

  /**
   * Text color.
   */
  public int color = 0;
  /**
   * Background color.
   */
  public int background = 0xFFFFFF;

  /**
   * Style of this part of text in string format list.
   */
  public String style2 = null;
  /**
   * Font of this part of text.
   */
  public int fontId = -1;

  /**
   * Target attribute of anchor.
   */
  public String elementType;
  /**
   * Anchor text.
   */
  public String text2 = null;

  /**
   * Default constructor.
   */
  public StyledText2() { }

  /**
   * Constructor
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   */
  public StyledText2(final TextIndex indexable,
                     final HtmlPageBuilder pageBuilder) {

    // Remember current character style
    style2 = pageBuilder.getCurrentText();

    // Underlining is disabled by style="text-decoration:none"
    pageBuilder.underlineActive = true;
    // Underline starts on for every new anchor and is turned off only when this attribute contains
    // text-decoration:none.
    String style = indexable.getStringByKey(14021);
    if (style != null &&
        style.indexOf("text-decoration:none") >= 0) {
      // The match is on the exact substring, so "text-decoration: none" with a space keeps the
      // underline.
      pageBuilder.underlineActive = false;
    }

    // Get target attribute
    elementType = indexable.getStringByKey(12990);
    if (elementType != null) {
      // Stored lower-case; any comparison against it must use lower-case values.
      elementType = elementType.toLowerCase();
    }

    // Get anchor text
    text2 = pageBuilder.targetName;

    // Font
    fontId = pageBuilder.currentIndex;
    color = pageBuilder.currentColor();
    background = pageBuilder.currentTagDepth();
    int g = pageBuilder.currentZOrder();
    // When the background is -2, contrast is checked against the z-order value instead. TextStyle
    // applies the same rule.
    color = ColorUtil.adjustColor(color, (background == -2) ? g : background);
  }

  /**
   * Constructor
   *
   * @param text the text itself
   * @param s    the characters of the wrapped text
   */
  public StyledText2(final String text, final String s) {
    // Anchor text
    text2 = text;

    // Set wrapped text characters
    this.text = s.toCharArray();

    // This constructor skips adjustColor, so its color gets no contrast check.
    color = 255;
    background = 0xFFFFFF;
  }

  /**
   * Creates a StyledText2 holding only this style, anchor text and font.
   *
   * @return the new StyledText2
   */
  public final StyledText2 copy() {
    // The copy keeps the field defaults: color 0, background 0xFFFFFF and a null elementType.
    StyledText2 copy = new StyledText2();
    copy.style2 = style2;
    copy.text2 = text2;
    copy.fontId = fontId;
    return copy;
  }

  /**
   * Gets the font id of this part of text.
   *
   * @return font id of this part
   */
  public final int getId() {
    return fontId;
  }

  /**
   * Gets content width.
   *
   * @return 2
   */
  public final int getContentWidth() {
    // Fixed at 2 whatever the text holds.
    return 2;
  }

  /**
   * Gets anchor text.
   *
   * @return anchor text
   */
  public final String getKey() {
    return text2;
  }

  /**
   * Gets style.
   *
   * @return style
   */
  public final String getLink() {
    return style2;
  }

  /**
   * Checks focused state.
   *
   * @return true in any case
   */
  public final boolean isFocused() {
    // Always true, whatever the key state.
    return true;
  }

  /**
   * Paints this StyledText2 segment.
   *
   * @param g    graphics to paint to
   * @param x    the x coordinate of segment
   * @param y    the y coordinate of segment
   * @param w    the width of segment
   * @param maxH the max height of segment
   */
  public final void paintSegment(final Graphics g,
                                 final int x, final int y,
                                 final int w, final int maxH) {
    paintSegmentColored(g, x, y, w, maxH, color, background);
  }

  /**
   * Handles a key event for this StyledText2.
   *
   * @param keyCode the pressed keys code
   * @param state   the key pressing state
   * @return true if handled
   */
  public final boolean handlePointer(
      final int keyCode, final int state) {
    // 1029 is the value KeyMapper gives for Canvas.FIRE. Every other key goes to the superclass.
    if (keyCode == 1029) {
      parent.activateLink(this);
      return true;
    }
    return super.handlePointer(keyCode, state);
  }

  /**
   * Appends characters to StyledText2.
   *
   * @param chars     to be appended
   * @param off      the offset
   * @param len       the length of sequence
   * @param builder   the page builder
   * @param style     the style of appended characters
   * @param collapseSpaces if true,
   *                  appended characters will contain one space
   */
  public final void append(final char[] chars, final int off,
                           final int len, final HtmlPageBuilder builder,
                           final TextStyle style, final boolean collapseSpaces) {
    // The flag is cleared after the first append, so only the text appended right after
    // construction sees the constructor's underline setting.
    super.append(chars, off, len, builder, style, collapseSpaces);
    // Reset underline indicator
    builder.underlineActive = false;
  }

  /**
   * Gets title.
   *
   * @return style joined with anchor text, or null without anchor text
   */
  public final String getTitle() {
    String result = null;
    // Without anchor text there is no title, even when style2 is set.
    if (text2 == null) {
      return (null);
    }

    result = StringUtil.join(style2, text2);
    return result;
  }

}
