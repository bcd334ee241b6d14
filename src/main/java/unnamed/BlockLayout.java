/*
 * Positions a container's children and keeps the progress in the container's LayoutState, so a
 * later call can resume at the first child not yet placed. layoutBlock picks one of two
 * strategies. Inline layout wraps items onto lines and tracks a float range of the items on the
 * current line; placeFloats bottom-aligns that range when the line closes, and alignLines shifts
 * the closed line right or to the center. The other strategy, flow layout, stacks the blocks one
 * below the other. resetLayout and layoutItems rewind laidOut so that the next layoutBlock call
 * places children again. Both layout methods return the shared static layoutBounds point, which
 * each call overwrites.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * This class contains layout routines for Container items.
 */
public final class BlockLayout implements Drawable
{
	/**
	 * Half the default font height, added to the y of a selected Section during inline layout.
	 */
	private static final int halfFontHeight = Font.getDefaultFont().getHeight() / 2;
 /**
  * Shared result object reused by every layout call, so callers must read x and y before the next
  * layout call changes them.
  */
 public static Point layoutBounds = new Point();

 /**
  * Forgets all layout progress so the next layout places every child from index 0; laidOut -1
  * means no child has been placed yet.
  */
 public static final void resetLayout(Container container)
 {
  final LayoutState layoutState = container.getLayout();
  
  layoutState.laidOut = -1;
  layoutState.lineHeight = 0;
  layoutState.rangeStart = 0;
  // A rangeEnd of -1, below rangeStart, marks that no line is waiting to be aligned.
  layoutState.rangeEnd = -1;
  layoutState.contentWidth = 0;
  layoutState.contentHeight = 0;
  
  clearRange(container);
  
  // flag 128: children that are already laid out must be re-measured
  container.setFlag(128, true);
  
  layoutState.lineY = 0;
  layoutState.maxBottom = 0;
 }
 
 
 /**
  * Rewinds progress so layout resumes at startFromItem. Example: laidOut 9 and childIndex 4 make
  * laidOut 3 and set flag 128, so layoutInline replays children 0..3 and places 4 onward; if
  * laidOut is already 3 or less, nothing changes.
  */
 public static final void layoutItems(Container container, Item2 startFromItem, int containerWidth, int containerHeight)
 {
  try
  {
   final LayoutState layoutState = container.getLayout();
   
   layoutState.rangeStart = 0;
   layoutState.rangeEnd = -1;
   layoutState.lineHeight = 0;
   
   final int itemIdx = startFromItem.childIndex;
   
   // A negative childIndex leaves the stored progress untouched.
   if (itemIdx >= 0)
   {
    if (layoutState.laidOut > (itemIdx - 1))
    {
     container.setFlag(128, true);
     layoutState.laidOut = itemIdx - 1;
    }
   }
  }
  catch (Exception e)
  {
   // errors during relayout are ignored
  }
 }

 /**
  * Runs under the container's monitor, so two layouts of the same container cannot interleave.
  * Returns null when there are no children, when neither flag 512 (inline) nor flag 1024 (flow) is
  * set, or when layout throws.
  */
 public static final Point layoutBlock(Container container, int startX, int startY, int containerWidth, int containerHeight)
 {
  Point extent = null;
  
  try
  {
   synchronized (container)
   {
    if (container.getChildCount() > 0)
    {
     if (container.hasFlag(512))
     {
      extent = layoutInline(container, startX, startY, containerWidth, containerHeight);
     }
     else if (container.hasFlag(1024))
     {
      extent = layoutFlow(container, startX, startY, containerWidth, containerHeight);
     }
    }
   }
  }
  catch (Exception e)
  {
   // layout errors are ignored; null is returned
  }
  
  return extent;
 }
 
 
 /**
  * Only top-level containers get their lines aligned after wrapping.
  */
 public static final boolean hasPendingLayout(Container container)
 {
  return container.isTopLevel();
 }

 /**
  * Adds a child to the current line's float range; the first call after clearRange fixes the
  * start, and each call moves the end, so children must be added in index order.
  */
 private static void extendRange(Container container, int itemIdx)
 {
  final LayoutState layoutState = container.getLayout();
  
  if (layoutState.floatStart == -1)
  {
   layoutState.floatStart = itemIdx;
  }

  layoutState.floatEnd = itemIdx;
 }
 

 /**
  * -1 in both ends marks an empty range, which placeFloats treats as nothing to align.
  */
 private static void clearRange(Container container)
 {
  container.getLayout().floatStart = -1;
  container.getLayout().floatEnd = -1;
 }

 
 /**
  * Lays out the container's children inline, wrapping an item to a new line
  * when it does not fit into the available width.
  * The current line position (lineY) is kept in the layout state.
  * 
  * @param container the container whose items to arrange
  * @param startX left edge of each line
  * @param startY top of the first line
  * @param containerWidth the available width for arrangement
  * @param containerHeight the available height for arrangement
  * @return the x extent and y extent of the block the collection of items occupies
  */
 public static final Point layoutInline(Container container, int startX, int startY, int containerWidth, int containerHeight)
 {
  final LayoutState layoutState = container.getLayout();
  final int topIndex = 0;
  final int bottomIndex = container.getChildCount() - 1;
  
  // Nothing is left to place when laidOut is already the last index; with no children, bottomIndex
  // is -1 and laidOut -1 gives 0 > -1, so the stored extent is returned.
  if (layoutState.laidOut + 1 > bottomIndex)
  {
   // everything is laid out already
   layoutBounds.x = layoutState.contentWidth;
   layoutBounds.y = layoutState.contentHeight;
   return layoutBounds;
  }
  
  Item2 item = null;
  Item2 previousItem = null;
  int itemWidth = 0;
  int availableWidth = containerWidth;
  int availableHeight = containerHeight;
  layoutState.contentHeight = 0;

  if (layoutState.laidOut < 0)
  {
   layoutState.lineHeight = 0;
  }

  boolean onNewLine = false;
  
  // Replays already placed children without moving them, rebuilding lineY, maxBottom and the float
  // range so that new children continue the last line.
  if (container.hasFlag(128))
  {
   container.setFlag(128, false);
   layoutState.lineY = startY;
   layoutState.maxBottom = startY;
   
   // Set floats up to last laid out
   clearRange(container);
   
   for (int i = topIndex; i < layoutState.laidOut + 1; i++)
   {
    item = container.getChild(i);
    final int itemY = item.originY;

    // A child starting at or below every bottom seen so far opens a new line, so the float range
    // restarts with it.
    if (itemY >= layoutState.maxBottom)
    {
     clearRange(container);
     layoutState.lineY = itemY;
    }
    else if (item instanceof Section)
    {
     final Section section = (Section) item;
     
     // For a multi-line section, following items continue on its last line, whose top is originY +
     // height - preferredHeight; with 40, 60 and 15 this gives a lineY of 85.
     if (section.getLineCount() > 1)
     {
      clearRange(container);
      section.setUnderlined(true);
      layoutState.lineY = section.originY + section.height - section.getPreferredHeight();
     }
     else
     {
      layoutState.lineY = Math.min(layoutState.lineY, itemY);
     }
    }
    else
    {
     layoutState.lineY = Math.min(layoutState.lineY, itemY);
    }
    
    layoutState.maxBottom = Math.max(layoutState.maxBottom, item.originY + item.height);
    
    extendRange(container, item.childIndex);
   }
  }

  // Places each child not yet laid out, in index order.
  for (int i = layoutState.laidOut + 1; i <= bottomIndex; i++)
  {
   int currentX = startX;
   int currentY = startY;
   
   item = container.getChild(i);
   final int prevX = item.originX;
   final int prevY = item.originY;
   final int prevWidth = item.width;
   final int prevHeight = item.height;
   
   if (i != topIndex)
   {
    previousItem = container.getChild(i - 1);
   }
   
   itemWidth = 0;
   
   // Sections are measured only by their maximum width here; they are laid out further down, once
   // cursorX is known.
   if (item instanceof Section)
   {
    itemWidth = ((Section)item).getMaxWidth();
   }
   else
   {
    item.layoutChildren(availableWidth, availableHeight);
    itemWidth = item.getWidth();

    if (!BrowserCanvas.getInstance().currentPage.sticky)
    {
     // Tall groups beside sections or containers are flagged for centering. Marking the group and
     // the child before it as focused forces a line break before the group and after it, through
     // the isFocused check in the wrap test.
     if ((item instanceof Group) && (item.getHeight() > Container.spaceWidth))
     {
      final Item2 nextItem = (i < bottomIndex) ? container.getChild(i + 1) : null;
      final boolean prevFloat = ((previousItem != null) && (previousItem instanceof Section) && (previousItem.getWidth() > 0) && !previousItem.isFocused());
      final boolean nextFloat = ((nextItem != null) && (nextItem instanceof Section) && (nextItem.getWidth() > 0) && !item.isFocused());
      final boolean candidate = 
       (
  		((previousItem != null) && (previousItem.isFocused() || (previousItem instanceof Container))) ||
        (previousItem == null)
       ) &&
       (
        item.isFocused() || (nextItem == null) || (nextItem instanceof Container)
       );
      
      if (prevFloat || nextFloat || candidate)
      {
       ((Group)item).setFlag(2097152, true);
       item.setFocused(true);
       
       if (i != topIndex)
       {
        container.getChild(i - 1).setFocused(true);
       }
      }
     }
    }
   }

   if (i != topIndex)
   {
    // The child continues where the previous child's last line ends, with a 2 px gap when it is
    // not at the line start and the previous child is visible.
    currentX = previousItem.getLastLineEnd();

    if ((currentX > startX) && (previousItem.isVisible()))
    {
     currentX += 2;
    }
    
    // Wraps when a focused previous child forces a break, or when the child's width does not fit
    // in the width left.
    if ((previousItem.isFocused() && (currentX > startX)) ||
        (currentX >= availableWidth) || 
        (itemWidth + currentX > availableWidth))
    {
     // wrapping this item to a new line
     layoutState.maxBottom = Math.max(layoutState.maxBottom, placeFloats(container));
     clearRange(container);
     onNewLine = true;
     
     try
     {
      // Marks the closed line as ending at the previous child, so alignLines shifts only that
      // line.
      layoutState.rangeEnd = i - 1;
      
      if (hasPendingLayout(container))
      {
       alignLines(container, containerWidth, false);
      }
     }
     catch (Exception e)
     {
      
     }
     
     currentX = startX;
     // The new line's height starts from this child's preferred height.
     layoutState.lineHeight = item.getPreferredHeight();
    }
    else if ((previousItem instanceof Section) && (((Section)previousItem).getLineCount() > 1))
    {
     // After a multi-line section, its last line becomes the current line, and floats restart with
     // the section, so the new child is bottom-aligned against that last line rather than the
     // section's first line.
     layoutState.maxBottom = Math.max(layoutState.maxBottom, placeFloats(container));
     clearRange(container);
     ((Section)previousItem).setUnderlined(true);
     extendRange(container, previousItem.childIndex);
     layoutState.lineHeight = previousItem.getPreferredHeight();
     layoutState.lineY = previousItem.originY + previousItem.height - previousItem.getPreferredHeight();
    }
   }

   if (item instanceof Section)
   {
    ((Section)item).cursorX = currentX;
    
    final int prevCurrentX = currentX;
    
    currentX = startX;
    
    item.layoutChildren(availableWidth, availableHeight);
    
    // When the section's endX falls left of where its first line began, the current line is closed
    // as in the wrap case.
    if (((Section)item).endX < prevCurrentX)
    {
     layoutState.maxBottom = Math.max(layoutState.maxBottom, placeFloats(container));
     clearRange(container);
     onNewLine = true;
     
     try
     {
      layoutState.rangeEnd = i - 1;
      
      if (hasPendingLayout(container))
      {
       alignLines(container, containerWidth, false);
      }
     }
     catch (Exception e)
     {
      
     }
    }
   }

   // if item height is 0 - it will expand to the current line (dynamical)
   if (item.getHeight() == 0)
   {
    item.setSize(0, layoutState.lineHeight);
   }

   if (i > 0)
   {
    // On a new line, the child goes below the lower of maxBottom and the previous child's bottom.
    // Otherwise it shares the current lineY; the first child stays at startY.
    if (onNewLine)
    {
     currentY = Math.max(layoutState.maxBottom, previousItem.originY + previousItem.height);
     layoutState.lineY = currentY;
    }
    else
    {
     currentY = layoutState.lineY;
    }
   }
   
   if ((item instanceof Section) && (((Section)item).isSelected()))
   {
	currentY += halfFontHeight;
   }
   
   if (item instanceof Container)
   {
    item.setPosition(currentX, currentY);
   }
   else
   {
    item.setPosition(currentX, currentY);
   }
   
   item.getBottom();

   layoutState.maxBottom = Math.max(layoutState.maxBottom, item.originY + item.height);
   
   layoutState.lineHeight = Math.max(layoutState.lineHeight, item.getHeight());
   layoutState.contentWidth = Math.max(layoutState.contentWidth, item.originX + item.width);

   // render flag 524288 suppresses the repaint notification
   if (!BrowserCanvas.getInstance().currentPage.view.hasFlag(524288))
   {
    // Only children whose bounds changed are repainted, in their own coordinates.
    if ((item.originX != prevX) || (item.originY != prevY) || (item.width != prevWidth) || (item.height != prevHeight))
    {
     item.repaintRegion(0, 0, item.width, item.height);
    }
   }
   
   extendRange(container, item.childIndex);
   // Advancing laidOut per child lets a later call resume right after the last placed child.
   layoutState.laidOut++;
   onNewLine = false;
  }
  
  // Closes the last line's float range; a result of -1 from placeFloats leaves maxBottom
  // unchanged.
  layoutState.maxBottom = Math.max(layoutState.maxBottom, placeFloats(container));
  // prevWidth keeps the measured width before it is raised to at least containerWidth.
  layoutState.prevWidth = layoutState.contentWidth;
  layoutState.contentWidth = Math.max(containerWidth, layoutState.contentWidth);
  
  // The last line is aligned here only if children were placed after the last aligned range.
  if ((layoutState.laidOut > layoutState.rangeEnd) && hasPendingLayout(container))
  {
   // align the lines not aligned yet
   alignLines(container, availableWidth, false);
  }
  
  if (!BrowserCanvas.getInstance().currentPage.sticky)
  {
   Group group = null;
   int groupWidth = 0;
   int shiftWidth = 0;
	
   // center the groups flagged during layout
   for (int i = topIndex; i <= bottomIndex; i++)
   {
    item = container.getChild(i);

    if ((item instanceof Group) && ((Group)item).hasFlag(2097152))
    {
     group = (Group)item;
     groupWidth = group.width;
     // Centers the group within layoutState.originX, for example 240 - 200 gives an originX of 20;
     // a group wider than originX keeps its position.
     shiftWidth = layoutState.originX - groupWidth;
   
     if (shiftWidth > 0)
     {
      item.originX = shiftWidth / 2;
     }
    }
   }
  }
  
  // Content height is the bottom of the child last visited, or maxBottom if that is lower.
  layoutState.contentHeight = item.originY + item.height;
  
  layoutState.contentHeight = Math.max(layoutState.maxBottom, layoutState.contentHeight);
  
  layoutBounds.x = layoutState.contentWidth;
  layoutBounds.y = layoutState.contentHeight;
  
  return layoutBounds;
 }
 
 
 /**
  * Lays out the container's children as blocks stacked one below the other.
  * 
  * @return the x extent and y extent of the laid out blocks
  */
 public static final Point layoutFlow(Container container, int startX, int startY, int containerWidth, int containerHeight)
 {
  final int topIndex = 0;
  final int bottomIndex = container.getChildCount() - 1;
  int currentX = 0;
  Container item = null;
  Container previousItem = null;
  int availableWidth = containerWidth;
  int availableHeight = containerHeight;
  final LayoutState layoutState = container.getLayout();

  // A negative laidOut means a fresh layout, so no earlier line height carries over.
  if (layoutState.laidOut < 0)
  {
   layoutState.lineHeight = 0;
  }

  // Memorize the largest x extent of the blocks already laid out
  for (int i = topIndex; i < layoutState.laidOut + 1; i++)
  {
   item = (Container) container.getChild(i);
   currentX = Math.max(currentX, item.originX + item.width);
  }

  int XInBlock = 0;
  int YInBlock = 0;

  for (int i = layoutState.laidOut + 1; i <= bottomIndex; i++)
  {
   XInBlock = startX;
   item = (Container) container.getChild(i);
   final int prevX = item.originX;
   final int prevY = item.originY;
   final int prevWidth = item.width;
   final int prevHeight = item.height;

   item.layoutChildren(availableWidth, availableHeight);

   if (i != topIndex)
   {
    previousItem = (Container) container.getChild(i - 1);
    // Each block after the first takes its own preferred height as the fallback height for a
    // zero-height block.
    layoutState.lineHeight = item.getPreferredHeight();
   }

   // if item height is 0 - it will expand to the current line (dynamical)
   if (item.getHeight() == 0)
   {
    item.setSize(0, layoutState.lineHeight);
   }

   // The first block starts at the top, the others right below the previous one
   if (i > 0)
   {
    YInBlock = previousItem.originY + previousItem.height;
   }
   else
   {
    YInBlock = 0;
   }

   item.setPosition(XInBlock, YInBlock);

   layoutState.lineHeight = Math.max(layoutState.lineHeight, item.getPreferredHeight());
   // currentX tracks the widest right edge, which becomes the returned x extent.
   currentX = Math.max(currentX, item.originX + item.width);

   if ((!BrowserCanvas.getInstance().currentPage.view.hasFlag(524288)))
   {
    if ((item.originX != prevX) || (item.originY != prevY) || (item.width != prevWidth) || (item.height != prevHeight))
    {
     // Only blocks whose bounds changed are repainted.
     item.repaintAll();
    }
   }
  }

  // This accounts for all blocks
  layoutState.laidOut = bottomIndex;

  // No block was visited: measure the last one
  if (item == null)
  {
   item = (Container) container.getChild(bottomIndex);
   currentX = containerWidth;
  }

  // The y extent is the bottom of the last block visited.
  int currentY = item.originY + item.height;

  layoutBounds.x = currentX;
  layoutBounds.y = currentY;

  return layoutBounds;
 }
 
 
 /**
  * Bottom-aligns the children in the float range, which is one line, and returns the lowest bottom
  * among the adjusted children. It returns -1 when the range is empty, holds one child, or needs
  * no move. Example: bottoms 20, 30 and 25 give maxAlign 30, so the first child moves down 10 and
  * the third 5.
  */
 private static int placeFloats(Container container)
 {
  int contentHeight = -1;
  final LayoutState layoutState = container.getLayout();

  if (layoutState.floatStart != -1)
  {
   if (layoutState.floatStart == layoutState.floatEnd)
   {
    return -1;
   }
   
   Item2 item = null;
   int align = -1;
   int maxAlign = -1;
   boolean differentAlignment = false;
   boolean allHavePixelData = true;
   
   for (int i = layoutState.floatStart; i <= layoutState.floatEnd; i++)
   {
    item = container.getChild(i);
    align = item.getBottom();
   
    if (allHavePixelData && !(item instanceof Container))
    {
     allHavePixelData = false;
    }
   
    if (!differentAlignment && (maxAlign != -1) && (align != maxAlign))
    {
     differentAlignment = true;
    }
   
    maxAlign = Math.max(maxAlign, align);
   }
   
   // Children move only when their bottoms differ and at least one of them is not a Container.
   if (differentAlignment && !allHavePixelData)
   {
    int delta = 0;
    
    for (int i = layoutState.floatStart; i <= layoutState.floatEnd; i++)
    {
     item = container.getChild(i);
    
     // Spacers, SpacerItems and collapsed sections keep their place unless they end the range.
     if (
         (i == layoutState.floatEnd) ||
         (
          !(item instanceof SpacerItem) &&
          !(item instanceof Spacer) &&
          !((item instanceof Section) && ((Section)item).isCollapsed())
         )
        )
     {
      delta = maxAlign - item.getBottom();
      
      if (0 != delta)
      {
       item.adjustOriginY(delta);
      }
      
      if ((i == layoutState.floatEnd) && item instanceof Section)
      {
       ((Section)item).moveWrappedLinesTo(contentHeight);
      }
     
      contentHeight = Math.max(contentHeight, item.originY + item.height);
     }
    }
   }
  }
  
  return contentHeight;
 }
 
 
 /**
  * Shifts the children of one closed line, from rangeStart to rangeEnd, only on formatted or
  * sticky pages. Early returns leave rangeStart unchanged; otherwise rangeStart moves past
  * rangeEnd, so the next call starts at the following line.
  */
 public static final void alignLines(Container container, int availWidth, boolean rangeEndSet)
 {
  if (BrowserCanvas.getInstance().currentPage.formatted || BrowserCanvas.getInstance().currentPage.sticky)
  {
   final LayoutState layoutState = container.getLayout();
   
   try
   {
    Item2 item = null;
    Item2 lastItem = null;
    int lineWidth = -1;
    int dynamicAlignment = 0;
    int itemAlignment = container.getAlignment();

    // alignment 3 shifts lines fully to the right, alignment 2 centers them
    if ((itemAlignment == 3) || (itemAlignment == 2))
    {
     // An inverted range means one of two things: with rangeEnd -1 the line runs to the last laid
     // out child, otherwise it collapses to rangeStart.
     if (layoutState.rangeEnd < layoutState.rangeStart)
     {
      if (layoutState.rangeEnd == -1)
      {
       layoutState.rangeEnd = layoutState.laidOut;
      }
      else
      {
       layoutState.rangeEnd = layoutState.rangeStart;
      }
     }

     if (layoutState.rangeStart == -1 || layoutState.rangeEnd == -1)
     {
      return;
     }

     lastItem = container.getChild(layoutState.rangeEnd);

     // Spacers at either end of the line are trimmed so they do not widen or start the aligned
     // line.
     while (lastItem instanceof Spacer)
     {
      if (layoutState.rangeEnd > layoutState.rangeStart)
      {
       lastItem = container.getChild(--layoutState.rangeEnd);
      }
      else
      {
       break;
      }
     }

     item = container.getChild(layoutState.rangeStart);

     while (item instanceof Spacer)
     {
      if (layoutState.rangeEnd > layoutState.rangeStart)
      {
       item = container.getChild(++layoutState.rangeStart);
      }
      else
      {
       break;
      }
     }

     if ((layoutState.rangeStart == layoutState.rangeEnd) && item instanceof Spacer)
     {
      return;
     }

     lineWidth = lastItem.getFirstLineEnd();

     // Steps rangeEnd back over children whose first line ends at or before focusLimit, and
     // measures the line at the last child that ends beyond it.
     while ((lineWidth <= layoutState.focusLimit) && (layoutState.rangeEnd >= layoutState.rangeStart))
     {
      layoutState.rangeEnd--;
      lineWidth = container.getChild(layoutState.rangeEnd).getFirstLineEnd();
     }
     
     if (lineWidth == -1)
     {
      return;
     }
     
     dynamicAlignment = 0;
     
     // The shift is the free space, or half of it: with originX 240 and lineWidth 180, right
     // alignment moves by 60 and centering by 30; negative values become 0.
     if (itemAlignment == 3)
     {
      dynamicAlignment = layoutState.originX - lineWidth;
     }
     else if (itemAlignment == 2)
     {
      dynamicAlignment = (layoutState.originX - lineWidth) / 2;
     }

     if (dynamicAlignment < 0)
     {
      dynamicAlignment = 0;
     }

     item = container.getChild(layoutState.rangeStart);
     
     Point pt = item.getOrigin();
     pt.x += dynamicAlignment;

    	if ((layoutState.rangeStart - 1 >= 0) && (layoutState.rangeStart != layoutState.rangeEnd))
     {
      final Item2 previousItem = container.getChild(layoutState.rangeStart - 1);
      
      // If the previous child covers the shifted start point inside its border, it shares this
      // line and is shifted too.
      if (previousItem.hitTest(pt.x, pt.y))
      {
       if (!previousItem.onBorder(pt.x, pt.y))
       {
        layoutState.rangeStart--;
       }
      } 
     }
     
     int maxShift = 0;
     
     for (int i = layoutState.rangeStart; i <= layoutState.rangeEnd; i++)
     {
      item = container.getChild(i);

      // Each child before the last two gets a shift based on the widest first-line end among it
      // and the children following it, so an earlier child is never pushed past the line's right
      // edge.
      if (i < layoutState.rangeEnd - 1)
      {
       maxShift = lineWidth;

       for (int j = i + 1; j < layoutState.rangeEnd; j++)
       {
        maxShift = Math.max(maxShift, container.getChild(j).getFirstLineEnd());
       }

       if (itemAlignment == 3)
       {
        maxShift = layoutState.originX - maxShift;
       }
       else if (itemAlignment == 2)
       {
        maxShift = (layoutState.originX - maxShift) / 2;
       }

       if (maxShift < 0)
       {
        maxShift = 0;
       }
      }
      else
      {
       maxShift = dynamicAlignment;
      }

      // The last argument tells the child whether it ends the line.
      item.adjustOrigin(itemAlignment, maxShift, i == layoutState.rangeEnd);
     }
    }
   }
   catch (Exception e)
   {
   }
    
   layoutState.rangeStart = layoutState.rangeEnd + 1;
  }
 }
}
