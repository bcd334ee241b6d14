/*
 * A thin scrollbar that maps a scroll position within maxValue onto a thumb along its length:
 * vertical for orientation 1, horizontal for 0. The size setters and setMaxValue recompute
 * thumbSize and thumbPos from the current length. paint draws only when the thumb does not already
 * fill the track, and records that in visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scrollbar2 extends Widget {
  private int thumbPos = 0;
  private int scrollPos = 0;
  private int thumbSize;
  public int maxValue;
  private int orientation;
  public boolean visible = false;

  public Scrollbar2(int orientation) {
    this.orientation = orientation;
  }

  public final void onPointerPressed(int width, int height) {
    // The height argument reaches super.height through setWidth, and the width argument reaches
    // super.width through setHeight; each setter recomputes the thumb only for its own
    // orientation.
    this.setWidth(height);
    this.setHeight(width);
  }

  public final void setWidth(int value) {
    super.height = value;
    if(this.maxValue != 0 && this.orientation == 1) {
      // Thumb length is (length-1)²/maxValue+1 and its offset is scrollPos·(length-1)/maxValue+1.
      // A 101-pixel track, maxValue 400 and position 100 give size 26 and offset 26. A zero
      // maxValue skips this to avoid dividing by zero.
      this.thumbSize = (super.height - 1) * (super.height - 1) / this.maxValue + 1;
      this.thumbPos = this.scrollPos * (super.height - 1) / this.maxValue + 1;
    }

  }

  public final void setHeight(int value) {
    super.width = value;
    if(this.maxValue != 0 && this.orientation == 0) {
      this.thumbSize = (super.width - 1) * (super.width - 1) / this.maxValue + 1;
      this.thumbPos = this.scrollPos * (super.width - 1) / this.maxValue + 1;
    }

  }

  /**
   * An unchanged position is ignored; otherwise only the offset changes, since the thumb length
   * does not depend on position.
   */
  public final void setScrollPosition(int position) {
    if(position != this.scrollPos) {
      this.scrollPos = position;
      if(this.maxValue != 0) {
        if(this.orientation == 1) {
          this.thumbPos = position * (super.height - 1) / this.maxValue + 1;
        } else {
          this.thumbPos = position * (super.width - 1) / this.maxValue + 1;
        }

      }
    }
  }

  public final void setMaxValue(int max) {
    if(max != this.maxValue) {
      // A maximum of 0 is ignored, so the previous maximum and thumb stay in effect.
      if(max != 0) {
        this.maxValue = max;
        if(this.orientation == 1) {
          this.thumbSize = (super.height - 1) * (super.height - 1) / this.maxValue + 1;
          this.thumbPos = this.scrollPos * (super.height - 1) / this.maxValue + 1;
        } else {
          this.thumbSize = (super.width - 1) * (super.width - 1) / this.maxValue + 1;
          this.thumbPos = this.scrollPos * (super.width - 1) / this.maxValue + 1;
        }

      }
    }
  }

  public final void paint(Graphics g) {
    int oldColor = g.getColor();
    int oldStroke = g.getStrokeStyle();
    // A thumb at the origin that spans the whole length means everything is in view. Nothing is
    // drawn, and color and stroke are left untouched.
    if(this.orientation == 0 && this.thumbPos <= 1 && this.thumbSize >= super.width || this.orientation == 1 && this.thumbPos <= 1 && this.thumbSize >= super.height) {
      this.visible = false;
    } else {
      this.visible = true;
      g.setStrokeStyle(0);
      int start;
      int i;
      if(this.orientation == 1) {
        start = this.thumbPos - 1;

        for(i = 1; i <= shadowColors.length; ++i) {
          g.setColor(shadowColors[shadowColors.length - i]);
          g.drawLine(i, 0, i, super.height - 1);
        }

        g.setColor(highlightColors[3]);
        g.drawLine(1, start + 1, 1, start + this.thumbSize - 2);
        g.setColor(highlightColors[2]);
        g.drawLine(2, start + 1, 2, start + this.thumbSize - 1);
        g.setColor(highlightColors[1]);
        g.drawLine(3, start + 1, 3, start + this.thumbSize - 1);
        g.setColor(highlightColors[0]);
        g.drawLine(4, start + 1, 4, start + this.thumbSize - 2);
        g.setColor(0);

        for(i = 0; i < 1; ++i) {
          g.drawLine(1, start, 4, start);
          g.drawLine(1, start + this.thumbSize - 1, 2, start + this.thumbSize);
          g.drawLine(3, start + this.thumbSize, 4, start + this.thumbSize - 1);
        }
      } else {
        start = this.thumbPos - 1;

        // Horizontal bars lay the shadow colors out as rows rather than columns.
        for(i = 0; i < shadowColors.length; ++i) {
          g.setColor(shadowColors[i]);
          g.drawLine(1, i, super.width, i);
        }

        g.setColor(highlightColors[3]);
        g.drawLine(start + 1, 1, start + this.thumbSize - 2, 1);
        g.setColor(highlightColors[2]);
        g.drawLine(start + 1, 2, start + this.thumbSize - 1, 2);
        g.setColor(highlightColors[1]);
        g.drawLine(start + 1, 3, start + this.thumbSize - 1, 3);
        g.setColor(highlightColors[0]);
        g.drawLine(start + 1, 4, start + this.thumbSize - 2, 4);
        g.setColor(0);

        for(i = 0; i < 1; ++i) {
          g.drawLine(start, 0, start, 3);
          g.drawLine(start + this.thumbSize - 1, 0, start + this.thumbSize, 1);
          g.drawLine(start + this.thumbSize, 2, start + this.thumbSize - 1, 3);
        }
      }

      g.drawLine(0, 0, 0, super.height - 1);
      g.drawLine(0, super.height - 1, super.width - 1, super.height - 1);
      // Color and stroke style are restored only in this drawing branch, the only place they were
      // changed.
      g.setColor(oldColor);
      g.setStrokeStyle(oldStroke);
    }
  }
}
