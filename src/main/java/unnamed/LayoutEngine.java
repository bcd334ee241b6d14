/*
 * Positions the children of an ItemContainer, either flowing them into lines (mode 0) or stacking
 * them (mode 1), and returns the width and height they cover. Layout is incremental: pendingIndex
 * is the last child already placed, each pass resumes at pendingIndex+1, and truncate rewinds it
 * so later children are redone. The container's fields double as line state between passes.
 * prevIndex and nextIndex bound the open line, tempY is its top, tempOffset the lowest bottom so
 * far, scrollOffset the line height, resetCounter the widest right edge, and paddingTop and
 * lastSelected the range alignRange still has to shift.
 */
package unnamed;

public final class LayoutEngine implements UiConstants {
   /**
    * Clears all incremental state so the next pass starts from the first child. wrapAround makes
    * layoutLines rebuild line state, which with pendingIndex -1 finds nothing to rebuild.
    */
   public static final void reset(ItemContainer itemContainer) {
      itemContainer.pendingIndex = -1;
      itemContainer.scrollOffset = 0;
      itemContainer.defaultMode = AlignedElement.ALIGN_NONE;
      itemContainer.paddingTop = 0;
      itemContainer.lastSelected = -1;
      itemContainer.resetCounter = 0;
      itemContainer.tempX = 0;
      clearRange(itemContainer);
      itemContainer.wrapAround = true;
      itemContainer.tempY = 0;
      itemContainer.tempOffset = 0;
   }

   /**
    * Moves pendingIndex back to just before the widget, so it and later children are laid out
    * again. It never moves pendingIndex forward, and a negative widget index changes only the
    * alignment state. Example: pendingIndex 9 and widget index 4 give pendingIndex 3. Setting
    * defaultMode to ALIGN_LEFT rather than ALIGN_NONE keeps the next pass from re-deriving it
    * through getAlignment. Exceptions are swallowed.
    */
   public static final void truncate(ItemContainer itemContainer, Widget widget, int unused2, int unused3) {
      try {
         itemContainer.paddingTop = 0;
         itemContainer.lastSelected = -1;
         itemContainer.defaultMode = AlignedElement.ALIGN_LEFT;
         itemContainer.scrollOffset = 0;
         int truncateIndex;
         if((truncateIndex = widget.index) >= 0 && itemContainer.pendingIndex > truncateIndex - 1) {
            itemContainer.wrapAround = true;
            itemContainer.pendingIndex = truncateIndex - 1;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Holds the container lock for the whole pass. Returns null when there are no children, the
    * mode is neither 0 nor 1, or any exception was thrown; otherwise returns a Point of width and
    * bottom.
    */
   public static final Point layout(ItemContainer itemContainer, int layoutMode, int x, int y, int width, int height) {
      Point result = null;

      try {
         synchronized (itemContainer.lock) {
            if (itemContainer.getChildCount() > 0) {
               if (layoutMode == 0) {
                  result = layoutLines(itemContainer, x, y, width, height);
               } else if (layoutMode == 1) {
                  result = layoutStacked(itemContainer, x, y, width, height);
               }
            }
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Resolves the default alignment once and caches it in defaultMode. GroupLayout stays left;
    * other containers use getParentSize, and ALIGN_NONE from it falls back to left.
    */
   public static final int getAlignment(ItemContainer itemContainer) {
      if(itemContainer.defaultMode == AlignedElement.ALIGN_NONE) {
         itemContainer.defaultMode = AlignedElement.ALIGN_LEFT;
         if(itemContainer != null && !(itemContainer instanceof GroupLayout)) {
            itemContainer.defaultMode = itemContainer.getParentSize();
            if(itemContainer.defaultMode == AlignedElement.ALIGN_NONE) {
               itemContainer.defaultMode = AlignedElement.ALIGN_LEFT;
            }
         }
      }

      return itemContainer.defaultMode;
   }

   /**
    * Decides whether alignRange runs during line layout.
    */
   public static final boolean needsRelayout(ItemContainer itemContainer) {
      return itemContainer.hasSoftKeys();
   }

   /**
    * prevIndex keeps the first child of the open line and nextIndex the latest one.
    */
   private static void extendRange(ItemContainer itemContainer, int index) {
      if(itemContainer.prevIndex == -1) {
         itemContainer.prevIndex = index;
      }

      itemContainer.nextIndex = index;
   }

   /**
    * -1 in both means no line is open, which flushRange treats as nothing to align.
    */
   private static void clearRange(ItemContainer itemContainer) {
      itemContainer.prevIndex = itemContainer.nextIndex = -1;
   }

   /**
    * Returns Point(width, bottom), where width is at least widthLimit. When every child is already
    * placed, it returns the values from the previous pass without doing any work.
    */
   public static final Point layoutLines(ItemContainer itemContainer, int startX, int startY, int widthLimit, int heightLimit) {
      int lastIndex = itemContainer.getChildCount() - 1;
      if(itemContainer.pendingIndex + 1 > lastIndex) {
         return new Point(itemContainer.resetCounter, itemContainer.tempX);
      }

      Widget child = null;
      Widget previous = null;
      itemContainer.tempX = 0;
      int availableWidth = widthLimit;
      int availableHeight = heightLimit;
      // A negative pendingIndex means a fresh start, so the line height restarts at 0.
      if(itemContainer.pendingIndex < 0) {
         itemContainer.scrollOffset = 0;
      }

      if(itemContainer.defaultMode == AlignedElement.ALIGN_NONE) {
         itemContainer.defaultMode = getAlignment(itemContainer);
      }

      boolean newLine = false;
      // rebuild the state of the current line from the items already laid out
      if(itemContainer.wrapAround) {
         itemContainer.wrapAround = false;
         itemContainer.tempY = startY;
         itemContainer.tempOffset = startY;
         clearRange(itemContainer);

         // A child starting at or below the lowest bottom so far opened a new line. A multi-line
         // WrappedText makes its last line the open line, whose top is its bottom minus
         // getPreferredHeight.
         for(int i = 0; i < itemContainer.pendingIndex + 1; ++i) {
            int childY;
            if((childY = (child = itemContainer.getChild(i)).posY) >= itemContainer.tempOffset) {
               clearRange(itemContainer);
               itemContainer.tempY = childY;
            } else if(child instanceof WrappedText) {
               WrappedText text;
               if((text = (WrappedText)child).getLineCount() > 1) {
                  clearRange(itemContainer);
                  text.setLastLineStretch(true);
                  itemContainer.tempY = text.posY + text.height - text.getPreferredHeight();
               } else {
                  itemContainer.tempY = Math.min(itemContainer.tempY, childY);
               }
            } else {
               itemContainer.tempY = Math.min(itemContainer.tempY, childY);
            }

            itemContainer.tempOffset = Math.max(itemContainer.tempOffset, child.posY + child.height);
            extendRange(itemContainer, child.index);
         }
      }

      int k = itemContainer.pendingIndex + 1;
      while(k <= lastIndex) {
         int childX = startX;
         int childY = startY;
         int oldX = (child = itemContainer.getChild(k)).posX;
         int oldY = child.posY;
         int oldWidth = child.width;
         int oldHeight = child.height;
         // An AlignedElement ends an alignment run. Children up to k-1 are aligned with the old
         // mode before the element's own alignment becomes the mode.
         if(child instanceof AlignedElement) {
            try {
               itemContainer.lastSelected = k - 1;
               if(needsRelayout(itemContainer)) {
                  alignRange(itemContainer, itemContainer.defaultMode, availableWidth, false);
               }
            } catch (Exception e) {
            }

            if(itemContainer.defaultMode != ((AlignedElement)child).alignment) {
               itemContainer.defaultMode = ((AlignedElement)child).alignment;
            }
         }

         int childWidth;
         // Other children receive the available size through onPointerPressed before their layout
         // width is read. For WrappedText, only the first line's width decides whether it fits.
         if(!(child instanceof WrappedText)) {
            child.onPointerPressed(availableWidth, availableHeight);
            childWidth = child.getLayoutWidth();
            // Outside full layout, an image taller than spaceWidth is marked dirty, and so is the
            // child before it. A dirty previous child forces a line break, so the image ends up on
            // a line of its own.
            if(!itemContainer.host.currentPage.fullLayout && child instanceof ImageElement && child.getLayoutHeight() > spaceWidth) {
               child.setDirty(true);
               if(k != 0) {
                  itemContainer.getChild(k - 1).setDirty(true);
               }
            }
         } else {
            childWidth = ((WrappedText)child).getFirstLineWidth();
         }

         if(k != 0) {
            // Two pixels of gap follow a selected previous child.
            if((childX = (previous = itemContainer.getChild(k - 1)).getRight()) > startX && previous.isSelected()) {
               childX += 2;
            }

            // start a new line when the item does not fit behind the previous one
            if(previous.isDirty() && childX > startX || childX >= availableWidth || childWidth + childX > availableWidth) {
               // Example: width 100, previous right edge 70 and child width 40 give 110 > 100. The
               // open line's bottoms are aligned first, then the child restarts at startX with the
               // line height reset to its own.
               itemContainer.tempOffset = Math.max(itemContainer.tempOffset, flushRange(itemContainer));
               clearRange(itemContainer);
               newLine = true;

               try {
                  itemContainer.lastSelected = k - 1;
                  if(needsRelayout(itemContainer)) {
                     alignRange(itemContainer, itemContainer.defaultMode, availableWidth, false);
                  }
               } catch (Exception e) {
               }

               childX = startX;
               itemContainer.scrollOffset = child.getPreferredHeight();
            } else if(previous instanceof WrappedText && ((WrappedText)previous).getLineCount() > 1) {
               itemContainer.tempOffset = Math.max(itemContainer.tempOffset, flushRange(itemContainer));
               clearRange(itemContainer);
               ((WrappedText)previous).setLastLineStretch(true);
               extendRange(itemContainer, previous.index);
               itemContainer.scrollOffset = previous.getPreferredHeight();
               itemContainer.tempY = previous.posY + previous.height - previous.getPreferredHeight();
            }
         }

         // The text's first line starts where the child would, but its box goes to startX because
         // its wrapped lines begin at the left edge. It is measured again after setX.
         if(child instanceof WrappedText) {
            ((WrappedText)child).setX(childX);
            childX = startX;
            child.onPointerPressed(availableWidth, availableHeight);
         }

         // An empty child takes the current line height, so it still occupies the line.
         if(child.getLayoutHeight() == 0) {
            child.setSize(0, itemContainer.scrollOffset);
         }

         if(k > 0) {
            // A new line goes below both the lowest bottom so far and the previous child.
            // Otherwise the child shares the open line's top.
            if(newLine) {
               childY = Math.max(itemContainer.tempOffset, previous.posY + previous.height);
               itemContainer.tempY = childY;
            } else {
               childY = itemContainer.tempY;
            }
         }

         if(child instanceof ItemContainer) {
            child.setPosition(childX, childY);
         } else {
            child.setPosition(childX, childY);
         }

         itemContainer.updateExtent(child.getBottom());
         itemContainer.tempOffset = Math.max(itemContainer.tempOffset, child.posY + child.height);
         itemContainer.scrollOffset = Math.max(itemContainer.scrollOffset, child.getLayoutHeight());
         itemContainer.resetCounter = Math.max(itemContainer.resetCounter, child.posX + child.width);
         // Only children whose position or size changed are invalidated.
         if(child.posX != oldX || child.posY != oldY || child.width != oldWidth || child.height != oldHeight) {
            child.invalidate(0, 0, child.width, child.height);
         }

         extendRange(itemContainer, child.index);
         ++itemContainer.pendingIndex;
         ++k;
         newLine = false;
      }

      // Aligns the bottoms of the last open line.
      itemContainer.tempOffset = Math.max(itemContainer.tempOffset, flushRange(itemContainer));
      // scrollAmount keeps the real content width before the result is widened to at least
      // widthLimit.
      itemContainer.scrollAmount = itemContainer.resetCounter;
      itemContainer.resetCounter = Math.max(widthLimit, itemContainer.resetCounter);
      // Aligns the trailing line when children were placed after the last aligned index.
      if(itemContainer.pendingIndex > itemContainer.lastSelected && needsRelayout(itemContainer)) {
         alignRange(itemContainer, itemContainer.defaultMode, availableWidth, false);
      }

      if(!itemContainer.host.currentPage.fullLayout) {
         // center wide images
         for(int i = 0; i < itemContainer.getChildCount(); ++i) {
            int space;
            if((child = itemContainer.getChild(i)) instanceof ImageElement && child.getLayoutHeight() > spaceWidth && (space = itemContainer.cachedWidth - child.width) > 0) {
               child.posX = space / 2;
            }
         }
      }

      // Both loops leave child as the last child, so the bottom is the later of its bottom and the
      // lowest bottom recorded.
      itemContainer.tempX = child.posY + child.height;
      itemContainer.tempX = Math.max(itemContainer.tempOffset, itemContainer.tempX);
      return new Point(itemContainer.resetCounter, itemContainer.tempX);
   }

   /**
    * Stacks children top to bottom at startX, each under the previous one, with the first at y 0.
    * Every child is cast to ItemContainer; a child of another type throws ClassCastException,
    * which layout swallows. Children already placed only add to the width. Returns Point(widest
    * right edge, bottom of the last child).
    */
   public static final Point layoutStacked(ItemContainer itemContainer, int startX, int startY, int widthLimit, int heightLimit) {
      int lastIndex = itemContainer.getChildCount() - 1;
      ItemContainer child = null;
      Widget previous = null;
      int maxRight = 0;
      int availableWidth = widthLimit;
      int availableHeight = heightLimit;
      if(itemContainer.pendingIndex < 0) {
         itemContainer.scrollOffset = 0;
      }

      if(itemContainer.defaultMode == AlignedElement.ALIGN_NONE) {
         itemContainer.defaultMode = getAlignment(itemContainer);
      }

      for(int i = 0; i < itemContainer.pendingIndex + 1; ++i) {
         child = (ItemContainer)itemContainer.getChild(i);
         maxRight = Math.max(maxRight, child.posX + child.width);
      }

      for(int k = itemContainer.pendingIndex + 1; k <= lastIndex; ++k) {
         int childX = startX;
         int oldX = (child = (ItemContainer)itemContainer.getChild(k)).posX;
         int oldY = child.posY;
         int oldWidth = child.width;
         int oldHeight = child.height;
         child.onPointerPressed(availableWidth, availableHeight);
         if(k != 0) {
            previous = (ItemContainer)itemContainer.getChild(k - 1);
            childX = startX;
            // The line height restarts at each new child's preferred height.
            itemContainer.scrollOffset = child.getPreferredHeight();
         }

         if(child.getLayoutHeight() == 0) {
            child.setSize(0, itemContainer.scrollOffset);
         }

         int childY;
         if(k > 0) {
            childY = previous.posY + previous.height;
         } else {
            childY = 0;
         }

         child.setPosition(childX, childY);
         itemContainer.scrollOffset = Math.max(itemContainer.scrollOffset, child.getPreferredHeight());
         maxRight = Math.max(maxRight, child.posX + child.width);
         if(child.posX != oldX || child.posY != oldY || child.width != oldWidth || child.height != oldHeight) {
            // Repaints only children whose geometry changed.
            child.repaint();
         }
      }

      // Marks every child as placed, so the next pass has no new children to stack.
      itemContainer.pendingIndex = lastIndex;
      // Fallback for when neither loop visited a child: the last child supplies the bottom and
      // widthLimit supplies the width.
      if(child == null) {
         child = (ItemContainer)itemContainer.getChild(lastIndex);
         maxRight = widthLimit;
      }

      int bottom = child.posY + child.height;
      return new Point(maxRight, bottom);
   }

   // Aligns the bottoms of the items in the current line; returns the new line bottom or -1
   private static int flushRange(ItemContainer itemContainer) {
      int result = -1;
      if(itemContainer.prevIndex != -1) {
         // A single-child line needs no alignment.
         if(itemContainer.prevIndex == itemContainer.nextIndex) {
            return -1;
         }

         boolean uneven = false;
         boolean allContainers = true;
         int maxBottom = -1;

         for(int index = itemContainer.prevIndex; index <= itemContainer.nextIndex; ++index) {
            Widget child;
            int bottom = (child = itemContainer.getChild(index)).getBottom();
            if(allContainers && !(child instanceof ItemContainer)) {
               allContainers = false;
            }

            if(!uneven && maxBottom != -1 && bottom != maxBottom) {
               uneven = true;
            }

            maxBottom = Math.max(maxBottom, bottom);
         }

         // Bottoms are aligned only when they differ and the line is not made up solely of
         // containers. Spacers, AlignedElements and FormInputs stay put unless they are the last
         // child. Example: bottoms 20 and 30 shift the first child down by 10, and the new lowest
         // bottom is returned.
         if(uneven && !allContainers) {
            for(int index = itemContainer.prevIndex; index <= itemContainer.nextIndex; ++index) {
               Widget child = itemContainer.getChild(index);
               if(index == itemContainer.nextIndex || !(child instanceof SpacerItem) && !(child instanceof AlignedElement) && !(child instanceof FormInput)) {
                  int shift;
                  if((shift = maxBottom - child.getBottom()) != 0) {
                     child.shiftY(shift);
                  }

                  // The last WrappedText receives the lowest bottom of the earlier shifted
                  // children, or -1 when none was shifted.
                  if(index == itemContainer.nextIndex && child instanceof WrappedText) {
                     ((WrappedText)child).shiftLinesFrom(result);
                  }

                  result = Math.max(result, child.posY + child.height);
               }
            }

            return result;
         }

         // -1 tells callers that nothing moved. They combine it with Math.max, so the bottom they
         // track stays unchanged.
         return -1;
      }

      return result;
   }

   /**
    * Shifts children paddingTop..lastSelected horizontally for right or center alignment; left
    * alignment moves nothing. Runs only when the current page has alignEnabled or fullLayout. The
    * range offset is cachedWidth minus the last right edge, halved for center and clamped at 0.
    * With cachedWidth 240 and right edge 180, right alignment adds 60 and center adds 30.
    */
   public static final void alignRange(ItemContainer itemContainer, int alignment, int offsetX, boolean lastLine) {
      if(itemContainer.host.currentPage.alignEnabled || itemContainer.host.currentPage.fullLayout) {
         try {
            if(alignment != itemContainer.defaultMode) {
               itemContainer.defaultMode = alignment;
            }

            if(alignment != AlignedElement.ALIGN_LEFT) {
               // An end index before the start means the range is empty. -1 resets the end to
               // pendingIndex; otherwise the range collapses to one child.
               if(itemContainer.lastSelected < itemContainer.paddingTop) {
                  if(itemContainer.lastSelected == -1) {
                     itemContainer.lastSelected = itemContainer.pendingIndex;
                  } else {
                     itemContainer.lastSelected = itemContainer.paddingTop;
                  }
               }

               if(itemContainer.paddingTop == -1 || itemContainer.lastSelected == -1) {
                  return;
               }

               Widget last = itemContainer.getChild(itemContainer.lastSelected);

               // AlignedElements and FormInputs are trimmed from both ends of the range. A range
               // holding only such a child is left alone.
               while(last instanceof AlignedElement || last instanceof FormInput) {
                  if(itemContainer.lastSelected <= itemContainer.paddingTop) {
                     break;
                  }

                  last = itemContainer.getChild(--itemContainer.lastSelected);
               }

               Widget first = itemContainer.getChild(itemContainer.paddingTop);

               while(first instanceof AlignedElement || first instanceof FormInput) {
                  if(itemContainer.lastSelected <= itemContainer.paddingTop) {
                     break;
                  }

                  first = itemContainer.getChild(++itemContainer.paddingTop);
               }

               if(itemContainer.paddingTop == itemContainer.lastSelected && (first instanceof AlignedElement || first instanceof FormInput)) {
                  return;
               }

               int right = last.getRightEdge();

               // Children whose right edge does not pass cachedX are dropped from the end, and a
               // right edge of -1 aborts.
               while(right <= itemContainer.cachedX && itemContainer.lastSelected >= itemContainer.paddingTop) {
                  --itemContainer.lastSelected;
                  right = itemContainer.getChild(itemContainer.lastSelected).getRightEdge();
               }

               if(right == -1) {
                  return;
               }

               int offset = 0;
               if(alignment == AlignedElement.ALIGN_RIGHT) {
                  offset = itemContainer.cachedWidth - right;
               } else if(alignment == AlignedElement.ALIGN_CENTER) {
                  offset = (itemContainer.cachedWidth - right) / 2;
               }

               if(offset < 0) {
                  offset = 0;
               }

               Point position = itemContainer.getChild(itemContainer.paddingTop).getPosition();
               Point start = position;
               position.x += offset;
               Widget before;
               if(itemContainer.paddingTop - 1 >= 0 && itemContainer.paddingTop != itemContainer.lastSelected && (before = itemContainer.getChild(itemContainer.paddingTop - 1)).containsPoint(start.x, start.y) && !before.hitTestRelative(start.x, start.y)) {
                  --itemContainer.paddingTop;
               }

               for(int index = itemContainer.paddingTop; index <= itemContainer.lastSelected; ++index) {
                  Widget child = itemContainer.getChild(index);
                  int lineOffset = 0;
                  // Children before the last two take an offset from the widest right edge among
                  // the children after them, compared with right. The last two use the range
                  // offset.
                  if(index < itemContainer.lastSelected - 1) {
                     int maxRight = 0;

                     for(int next = index + 1; next < itemContainer.lastSelected; ++next) {
                        maxRight = Math.max(maxRight, Math.max(right, itemContainer.getChild(next).getRightEdge()));
                     }

                     if(alignment == AlignedElement.ALIGN_RIGHT) {
                        lineOffset = itemContainer.cachedWidth - maxRight;
                     } else if(alignment == AlignedElement.ALIGN_CENTER) {
                        lineOffset = (itemContainer.cachedWidth - maxRight) / 2;
                     }

                     if(lineOffset < 0) {
                        lineOffset = 0;
                     }
                  } else {
                     lineOffset = offset;
                  }

                  // adjustPosition is told which child ends the range.
                  child.adjustPosition(alignment, lineOffset, index == itemContainer.lastSelected);
               }
            }
         } catch (Exception e) {
         }

         // The next range starts after this one, even after an exception. The early returns above
         // leave paddingTop unchanged.
         itemContainer.paddingTop = itemContainer.lastSelected + 1;
      }

   }

}
