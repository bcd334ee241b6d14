/*
 * A form push button that sizes itself from its caption and a shared font and draws a framed
 * caption whose colors follow whether its parent has it focused. On one key code it calls the
 * parent to reset, press or submit, depending on kind. The attribute constructor fills caption,
 * value and id, falling back to string-table captions. Only kind 2 adds an encoded value=caption
 * pair in appendTo.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends Widget implements UiConstants, TitledItem {
  public static Font font = Font.getFont(0, 1, 8);
  public static int fontHeight;
  public int kind = 0;
  public String caption = null;
  public int index2 = -1;
  private String key = null;
  public String value = null;
  public String link = null;

  public final int getId() {
    return this.index2;
  }

  public final String getKey() {
    String result;
    return result = this.key;
  }

  public final void onPointerPressed(int width, int height) {
    // Height is the font height plus 8, and width is the caption width plus 6, capped at the bar
    // width. For example, a 150-pixel caption on a 120-pixel bar gives width 120.
    super.height = fontHeight + 6 + 2;
    int buttonWidth;
    if((buttonWidth = font.stringWidth(this.caption) + 4 + 2) == 0 || buttonWidth > BrowserCanvas.getInstance().getBarWidth()) {
      buttonWidth = BrowserCanvas.getInstance().getBarWidth();
    }

    super.width = buttonWidth;
  }

  public final int getBottom() {
    // Baseline of the caption, which drawCaption places 3 pixels below the widget top.
    return super.posY + 3 + font.getBaselinePosition();
  }

  public final void paint(Graphics g) {
    g.getColor();
    this.drawCaption(g);
  }

  public final boolean isPressed() {
    return super.parent != null && super.parent.isFocused(this);
  }

  public final void drawCaption(Graphics g) {
    int right = super.width - 1;
    int bottom = super.height - 1;
    if(this.isPressed()) {
      this.drawFrame(g, right, bottom - 2);
    } else {
      this.drawFrame(g, right, bottom - 2);
    }

    if(this.isPressed()) {
      g.setColor(16777215);
    } else {
      g.setColor(0);
    }

    // The caption is drawn at (3,3) with top-left anchoring, in a color chosen above to contrast
    // with the pressed or unpressed fill.
    g.setFont(font);
    g.drawString(this.caption, 3, 3, 20);
  }

  public final void drawFrame(Graphics g, int right, int bottom) {
    if(this.isPressed()) {
      g.setColor(3190471);
    } else {
      g.setColor(16777215);
    }

    // Fills the interior, then draws a border with trimmed corners and small corner strokes, a
    // darker lower and right edge, and a one-pixel outer shadow past bottom and right.
    g.fillRect(1, 1, right - 1, bottom - 1);
    g.setColor(12829635);
    g.drawLine(3, 0, right - 3, 0);
    g.drawLine(0, 3, 0, bottom - 3);
    g.drawLine(1, 1, 2, 1);
    g.drawLine(1, 1, 1, 2);
    g.drawLine(right - 1, 1, right - 2, 1);
    g.drawLine(right - 1, 1, right - 1, 2);
    g.drawLine(1, bottom - 1, 2, bottom - 1);
    g.drawLine(1, bottom - 1, 1, bottom - 2);
    g.setColor(8158332);
    g.drawLine(3, bottom, right - 3, bottom);
    g.drawLine(right, 3, right, bottom - 3);
    g.drawLine(right - 1, bottom - 1, right - 2, bottom - 1);
    g.drawLine(right - 1, bottom - 1, right - 1, bottom - 2);
    g.setColor(13684944);
    g.drawLine(4, bottom + 1, right - 3 + 1, bottom + 1);
    g.drawLine(right + 1, 4, right + 1, bottom - 3 + 1);
    g.drawLine(right - 3 + 1, bottom, right, bottom);
    g.drawLine(right, bottom - 3 + 1, right, bottom);
  }

  public Button(int kind, HtmlPageBuilder builder) {
    this.kind = kind;
    this.setSelected(true);
  }

  public Button(TextIndex attributes, HtmlPageBuilder builder, int kind) {
    this(kind, builder);
    TextIndex index;
    int position;
    // The caption comes from the attribute when present, otherwise from a string-table entry
    // chosen for kind 1 versus any other kind.
    if((position = (index = attributes).indexOf(12850)) != -1) {
      this.caption = index.getString(position);
    } else if(kind == 1) {
      this.caption = StringTable.getString(133);
    } else {
      this.caption = StringTable.getString(158);
    }

    this.value = index.getStringByKey(12026);
    if((position = index.indexOf(3617)) != -1) {
      // The id is read only when that attribute exists; otherwise it stays -1, which getId
      // returns.
      this.index2 = Widget.readIntAttr(index);
    }

    this.setSelected(true);
  }

  public final void appendTo(StringBuffer buffer) {
    if(this.kind == 2) {
      buffer.append(StringUtil.encode(this.value) + '=' + StringUtil.encode(this.caption));
    }

  }

  public final int getContentWidth() {
    return this.kind == 2?64:(this.kind == 1?128:4);
  }

  public final boolean handlePointer(int key, int param) {
    // Only this key code is consumed: kind 1 resets the parent form, kind 0 presses, and every
    // other kind submits. All other keys go to the superclass.
    if(key == 1029) {
      if(this.kind == 1) {
        super.parent.resetForm(this);
      } else if(this.kind == 0) {
        super.parent.pressButton(this);
      } else {
        super.parent.submitForm(this);
      }

      return true;
    } else {
      return super.handlePointer(key, param);
    }
  }

  public final int getLayoutHeight() {
    // Same size as onPointerPressed computes, but without the bar-width cap.
    return fontHeight + 6 + 2;
  }

  public final int getLayoutWidth() {
    return font.stringWidth(this.caption) + 4 + 2;
  }

  public final String getLink() {
    return this.link;
  }

  static {
    // Cached once at class load, so assigning a new font later leaves fontHeight at the old font's
    // value.
    fontHeight = font.getHeight();
  }
}
