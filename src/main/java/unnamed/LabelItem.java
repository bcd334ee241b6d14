/*
 * Widget that draws a filled horizontal bar, sized in the constructor from numeric-keyed
 * attributes for thickness, color, width and alignment. Half the default font height is added as
 * vertical padding, and the widget never takes focus.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget implements UiConstants {
   private int color = 0;
   public int xOffset = 0;
   private static int halfFontHeight = Font.getDefaultFont().getHeight() >> 1;

   /**
    * The bar is exactly the thickness tall, because height was set to thickness plus the padding.
    * It starts a quarter font height down. Example: font height 16 and thickness 2 give height 10
    * and a bar 2 tall at y 4.
    */
   public final void paint(Graphics g) {
      g.setColor(this.color);
      int lineHeight = this.height - halfFontHeight;
      int top = halfFontHeight >> 1;
      g.fillRect(this.xOffset, top, this.width - 1, lineHeight);
   }

   public LabelItem(int type, TextIndex attributes, HtmlPageBuilder builder) {
      int barWidth;
      int lineWidth = barWidth = BrowserCanvas.getInstance().getBarWidth();
      int thickness = 1;
      this.xOffset = 0;
      String value;
      int parsed;
      if((value = attributes.getStringByKey(14066)) != null && (parsed = StringUtil.parseInt(value, 0)) > 0) {
         thickness = parsed;
      }

      int attributeColor;
      if((attributeColor = attributes.getHexByKey(10811)) != -1) {
         this.color = attributeColor;
      }

      if((value = attributes.getStringByKey(12009)) != null && value.length() > 0) {
         // Width is either a percentage of the bar width or a pixel count capped at it. With bar
         // width 200, "50%" gives 100 and "300" gives 200. Values that are not positive keep the
         // full width.
         if(value.charAt(value.length() - 1) == '%') {
            if((parsed = StringUtil.parseInt(value.substring(0, value.length() - 1), 0)) > 0) {
               lineWidth = barWidth * parsed / 100;
            }
         } else if((parsed = StringUtil.parseInt(value, 0)) > 0) {
            if(parsed < barWidth) {
               lineWidth = parsed;
            } else {
               lineWidth = barWidth;
            }
         }
      }

      // "right" moves the bar to the far side. "center" splits the free space only when more than
      // one pixel is left.
      if((value = attributes.getStringByKey(10300)) != null) {
         if(value.equals("right")) {
            this.xOffset = barWidth - lineWidth;
         } else {
            int space;
            if(value.equals("center") && (space = barWidth - lineWidth) > 1) {
               this.xOffset = space / 2;
            }
         }
      }

      this.width = lineWidth;
      this.height = thickness + halfFontHeight;
      // Being dirty lets LayoutEngine.layoutLines break the line after this bar.
      this.setDirty(true);
      this.color = builder.currentColor();
   }

   public final boolean isFocused() {
      return false;
   }
}
