/*
 * A scrolling list of text rows with an optional highlighted selection and a drawn scrollbar.
 * Items live in a Vector whose size updateCounts copies into itemCount, also clamping the
 * selection. paint and handlePointer recompute visibleCount from the height and a row pitch of
 * font height plus one, then clamp topIndex to the last full page. The list is its own change
 * listener, so key codes reaching onChanged move the selection or become fireEvent calls. style
 * bit 2 enables highlighting, bit 1 makes the selection set topIndex, and bit 4 changes one key's
 * event.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends BaseTextBox implements ChangeListener, UiConstants {
  public int style = 2;
  public int itemCount = 0;
  public int visibleCount = 0;
  public Vector items = new Vector();
  public int selected3 = 0;
  public int topIndex = 0;
  public int top2 = 1;
  public int bottomPad = 4;
  public int leftPad = 2;
  public int rightPad = 2;
  public Font font;
  private String currentItem = "";
  private int drawY;
  private int drawX;
  public int tag;

  /**
   * Returns true only when the list overflows and already shows its last page (10 items, 4
   * visible, topIndex 6). Otherwise it advances one row and repaints, or does nothing when
   * everything fits, and returns false.
   */
  public final boolean scrollDown() {
    if(this.itemCount > this.visibleCount) {
      if(this.topIndex == this.itemCount - this.visibleCount) {
        return true;
      }

      ++this.topIndex;
      BrowserCanvas.getInstance().repaintAll();
    }

    return false;
  }

  public final boolean scrollUp() {
    if(this.itemCount > this.visibleCount) {
      if(this.topIndex == 0) {
        return true;
      }

      --this.topIndex;
      BrowserCanvas.getInstance().repaintAll();
    }

    return false;
  }

  public final boolean handlePointer(int y) {
    // Rows are hit-tested in screen coordinates from just below the canvas bar, each row one pixel
    // taller than the font, with inclusive bounds. With a bar of 20 and font height 12, the first
    // row covers 21 to 33 and the next 34 to 46.
    int top = BrowserCanvas.getInstance().barHeight + 1;
    this.visibleCount = (super.height - this.top2 - this.bottomPad) / (this.font.getHeight() + 1);
    int maxTop = Math.max(0, this.itemCount - this.visibleCount);
    if(this.topIndex > maxTop) {
      this.topIndex = maxTop;
    }

    int rowHeight = this.font.getHeight();
    int bottom = top + rowHeight;

    for(int index = this.topIndex; index < Math.min(this.itemCount, this.topIndex + this.visibleCount); ++index) {
      if(y >= top && y <= bottom) {
        this.setSelected(index);
        BrowserCanvas.getInstance().repaintAll();
        return true;
      }

      bottom = (top = bottom + 1) + rowHeight;
    }

    return false;
  }

  public ListBox(int x, int y, int width, int height) {
    super(x, y, width, height, "");
    this.font = BrowserCanvas.largeFont;
    this.font.getHeight();
    this.setChangeListener(this);
  }

  public final void paint(javax.microedition.lcdui.Graphics g) {
    g.setColor(this.padding);
    this.drawY = this.top2;
    this.drawX = this.rightPad;
    g.setFont(this.font);
    this.visibleCount = (super.height - this.drawY - this.bottomPad) / (this.font.getHeight() + 1);
    int index = Math.max(0, this.itemCount - this.visibleCount);
    if(this.topIndex > index) {
      this.topIndex = index;
    }

    // Reserves 7 pixels on the right for the scrollbar; the selection bar below narrows by the
    // same amount.
    if(this.itemCount > this.visibleCount) {
      this.drawX += 7;
    }

    this.paintBackground(g);
    if(this.itemCount != 0) {
      for(index = this.topIndex; index < Math.min(this.itemCount, this.topIndex + this.visibleCount); ++index) {
        boolean selected;
        // The selected row is filled with textColor and its text drawn in backgroundColor,
        // inverting the normal colors; without style bit 2 no row is highlighted.
        if(selected = this.selected3 == index && (this.style & 2) != 0) {
          g.setColor(this.textColor);
          g.fillRect(0, this.drawY, super.width - (this.drawX - this.rightPad), this.font.getHeight() + 1);
        }

        int x = this.leftPad;
        this.currentItem = (String)this.items.elementAt(index);
        if(this.currentItem != null) {
          g.setColor(selected?this.backgroundColor:this.padding);
          g.drawString(this.currentItem, x, this.drawY, 20);
        }

        this.drawY += this.font.getHeight() + 1;
      }
    } else {
      g.drawString("", this.leftPad, this.drawY, 20);
    }

    // scrollbar along the right edge
    if(this.itemCount > this.visibleCount) {
      int trackHeight = super.height - this.top2 - this.bottomPad;
      // topIndex and visibleCount are scaled by track height over itemCount. A 60-pixel track with
      // 10 items, 4 visible and top 3 gives thumbTop 18 and thumbHeight 23.
      int thumbTop = this.topIndex * trackHeight / this.itemCount;
      int thumbHeight = this.visibleCount * trackHeight / this.itemCount - 1;
      // Drawing shifts to the right edge and top margin: shadow-colored track columns, a
      // four-column shaded thumb with an outline, then left and bottom edge lines.
      g.translate(super.width - 5, this.top2);

      int i;
      for(i = 1; i <= shadowColors.length; ++i) {
        g.setColor(shadowColors[shadowColors.length - i]);
        g.drawLine(i, 0, i, trackHeight - 1);
      }

      g.setColor(highlightColors[3]);
      g.drawLine(1, thumbTop + 1, 1, thumbTop + thumbHeight - 2);
      g.setColor(highlightColors[2]);
      g.drawLine(2, thumbTop + 1, 2, thumbTop + thumbHeight - 1);
      g.setColor(highlightColors[1]);
      g.drawLine(3, thumbTop + 1, 3, thumbTop + thumbHeight - 1);
      g.setColor(highlightColors[0]);
      g.drawLine(4, thumbTop + 1, 4, thumbTop + thumbHeight - 2);
      g.setColor(0);

      for(i = 0; i < 1; ++i) {
        g.drawLine(1, thumbTop, 4, thumbTop);
        g.drawLine(1, thumbTop + thumbHeight - 1, 2, thumbTop + thumbHeight);
        g.drawLine(3, thumbTop + thumbHeight, 4, thumbTop + thumbHeight - 1);
      }

      g.drawLine(0, 0, 0, trackHeight - 1);
      g.drawLine(0, trackHeight - 1, 4, trackHeight - 1);
    }

  }

  public final void onChanged(EventSource source, int type, int key) {
    // Only event types 0 and 2 are handled. An IllegalArgumentException raised while handling is
    // swallowed, which drops that key.
    if(type == 0 || type == 2) {
      try {
        switch(key) {
        case 1029:
          // Reports the selected index as event 5 when there are items, or at any time when
          // highlighting is off.
          if(this.itemCount > 0 || (this.style & 2) == 0) {
            super.fireEvent(5, this.selected3);
          }
          break;
        case 1032:
          // Up and down wrap around: moving up from row 0 selects the last row, and moving down
          // from the last row selects row 0.
          if(this.selected3 > 0) {
            this.setSelected(this.selected3 - 1);
          } else {
            this.setSelected(this.itemCount - 1);
          }

          this.refresh();
          break;
        case 1033:
          if(this.selected3 < this.itemCount - 1) {
            this.setSelected(this.selected3 + 1);
          } else {
            this.setSelected(0);
          }

          this.refresh();
          break;
        case 1099:
          // Without style bit 4 this key reports event 7; with it, the key acts like selection
          // when a highlighted item exists.
          if((this.style & 4) == 0) {
            super.fireEvent(7, -1);
          } else if(this.itemCount > 0 && (this.style & 2) != 0) {
            super.fireEvent(5, this.selected3);
          }
          break;
        case 1100:
        case 1101:
          super.fireEvent(6, -1);
        }

      } catch (IllegalArgumentException e) {
        ;
      }
    }
  }

  public final void setItem(String item, int index) {
    // The size does not change, so no count update is needed; an index outside the list throws
    // IllegalArgumentException.
    if(index >= 0 && index < this.items.size()) {
      this.items.setElementAt(item, index);
    } else {
      throw new IllegalArgumentException();
    }
  }

  public final int insertItem(String item, int index) {
    // An out-of-range index appends instead, and the return value gives the real position:
    // inserting at 7 into 3 items returns 3.
    if(index < 0 || index > this.items.size()) {
      index = this.items.size();
    }

    this.items.insertElementAt(item, index);
    this.updateCounts();
    return index;
  }

  public final void removeItem(int index) {
    if(index >= 0 && index < this.items.size()) {
      this.items.removeElementAt(index);
      this.updateCounts();
    } else {
      throw new IllegalArgumentException();
    }
  }

  public final void clearItems() {
    this.items.removeAllElements();
    this.updateCounts();
  }

  public final void setSelected(int index) {
    // Without highlighting, the index is a scroll target. Past the last full page it becomes that
    // page's top if it is the last item, otherwise 0: with 10 items and 4 visible, 9 becomes 6 and
    // 8 becomes 0.
    if((this.style & 2) == 0 && index > this.itemCount - this.visibleCount) {
      if(index == this.itemCount - 1) {
        index = Math.max(0, this.itemCount - this.visibleCount);
      } else {
        index = 0;
      }
    }

    this.selected3 = index;
    // A selection below the window scrolls just enough to show it: top 0, 4 visible and selection
    // 5 give top 2. A selection above the window, or any selection under style bit 1, becomes the
    // top row.
    if(this.selected3 >= this.topIndex && (this.style & 1) == 0) {
      if(this.selected3 >= this.topIndex + this.visibleCount) {
        this.topIndex += this.selected3 - this.topIndex - this.visibleCount + 1;
      }
    } else {
      this.topIndex = this.selected3;
    }
  }

  public final void setItems(String text) {
    this.items = BaseTextBox.wrapText(text, super.width - this.leftPad - this.rightPad - 7, this.font);
    this.updateCounts();
  }

  public final void selectCurrent() {
    this.onChanged(this, 0, 1029);
  }

  public final void updateCounts() {
    this.itemCount = this.items.size();
    // A lone item becomes selected if none was; otherwise the selection is clamped to the last
    // index, becoming -1 when empty. topIndex is clamped only to itemCount, and paint applies the
    // page limit.
    if(this.itemCount == 1 && this.selected3 == -1) {
      this.selected3 = 0;
    } else {
      this.selected3 = Math.min(this.selected3, this.itemCount - 1);
    }

    this.topIndex = Math.min(this.topIndex, this.itemCount);
  }

  public static final ListBox createList(int titleId, String text, int mode, BrowserCanvas canvas, int tag) {
    // Lists are 10 pixels narrower than the canvas and placed at x 5. Mode 2 is four rows plus 6
    // for tag 360, or three soft key bar heights otherwise, raised to end above the soft key bar.
    // Other modes start at mid-screen and reach the bar: height 320 with a 30-pixel bar gives y
    // 160 and height 130.
    int width = ((Displayable)canvas).getWidth() - 10;
    int y = ((Displayable)canvas).getHeight() >> 1;
    int height;
    if(mode == 2) {
      if(tag == 360) {
        height = (BrowserCanvas.largeFont.getHeight() + 1 << 2) + 6;
      } else {
        height = canvas.softKeyBarHeight * 3;
      }

      y = Math.min(y, ((Displayable)canvas).getHeight() - height - canvas.softKeyBarHeight);
    } else {
      height = y - canvas.softKeyBarHeight;
    }

    ListBox list;
    (list = new ListBox(5, y, width, height)).tag = tag;
    // Style 1 turns off highlighting and lets the selection set topIndex directly; the list starts
    // hidden.
    list.style = 1;
    list.visible = false;
    list.setItems(text);
    list.title = StringTable.getString(titleId);
    list.setCanvas(canvas);
    list.fillColor = 15658734;
    switch(mode) {
    case 0:
    default:
      list.hint = null;
      list.subtitle = StringTable.getString(21);
      break;
    case 1:
      list.hint = StringTable.getString(169);
      list.subtitle = StringTable.getString(104);
      break;
    case 2:
      list.hint = null;
      list.subtitle = null;
    }

    return list;
  }
}
