/*
 * Draws a filled horizontal rule and is never selectable. The constructor reads its thickness,
 * width and alignment from element attributes. Width is either a percentage of the label width or
 * a pixel count capped at that width. The rule's height adds half a font height of spacing to the
 * thickness.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HorizontalRule extends Item2 implements Drawable
{
 private int color = 0x00000000;
 public int offsetX = 0;
 private static int defaultHalfHeight = Font.getDefaultFont().getHeight() >> 1;
 
 
 /**
  * With a 16 px font, defaultHalfHeight is 8; a 3 px rule is then 11 high and is drawn 3 px tall
  * starting at y 4.
  */
 public final void paint(Graphics g)
 {
  g.setColor(color);
  
  final int w = width - 1;
  final int h = height - defaultHalfHeight;
  final int x = offsetX;
  final int y = defaultHalfHeight >> 1;
 
  g.fillRect(x, y, w, h);
 }
 
 
 public HorizontalRule(int index, Attributes atts, HtmlPageBuilder builder)
 {
  final BrowserCanvas browserCanvas = BrowserCanvas.getInstance();
  final int containerWidth = browserCanvas.getLabelWidth();
  int sizeToSet = 1;
  int widthToSet = containerWidth;
  offsetX = 0;
  
  String ruleSize = atts.stringByKey(14066);
  
  int tmp = 0;
  
  // A missing, unparsable or non-positive size keeps the 1 px default.
  if ((ruleSize != null) && ((tmp = TextUtil.parseInt(ruleSize, 0)) > 0))
  {
   sizeToSet = tmp;
  }
  
  int ruleColor;
  
  if ((ruleColor = atts.hexByKey(10811)) != -1)
  {
   color = ruleColor;
  }
  
  String ruleWidth = atts.stringByKey(12009);
  
  if (ruleWidth != null && ruleWidth.length() > 0)
  {
   if (ruleWidth.charAt(ruleWidth.length() - 1) == '%')
   {
    tmp = 0;
    
    if ((tmp = TextUtil.parseInt(ruleWidth.substring(0, ruleWidth.length() - 1), 0)) > 0)
    {
     // Example: a label width of 200 and "50%" give 100.
     widthToSet = (containerWidth * tmp) / 100;
    }
   }
   else
   {
    tmp = 0;
    
    if ((tmp = TextUtil.parseInt(ruleWidth, 0)) > 0)
    {
     // A pixel width is capped at the label width.
     if (tmp < containerWidth)
     {
      widthToSet = tmp;
     }
     else
     {
      widthToSet = containerWidth;
     }
    }
   }
  }
  
  String ruleAlign = atts.stringByKey(10300);
  
  if (ruleAlign != null)
  {
   if (ruleAlign.equals("right"))
   {
    offsetX = containerWidth - widthToSet;
   }
   else if (ruleAlign.equals("center"))
   {
    // Centering happens only when more than 1 px is left over.
    tmp = containerWidth - widthToSet;

    if (tmp > 1)
    {
     offsetX = tmp / 2;
    }
   }
  }
  
  this.width = widthToSet;
  this.height = sizeToSet + defaultHalfHeight; // horizontal line size + some pixels above and below (defaultHalfHeight)
  
  setFocused(true);
  color = builder.getColor();
 }
 
 
 public final boolean isSelectable()
 {
  return false;
 }
}
