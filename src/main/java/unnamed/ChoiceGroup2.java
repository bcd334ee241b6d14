/*
 * A select control drawn as a box of visibleRows option rows beside a strip holding up and down
 * arrows, with its SelectOption entries kept in items. In single mode, selecting through
 * setItemSelected clears the others; multiple mode forces three rows. requestFocus and
 * commitSelection snapshot the selection into lastState, and sendSelection reloads the current
 * page with the chosen index when the selection differs from that snapshot. encode, write and
 * writeFooter serialise choices as index=0|1 pairs. On local pages a control named site stores its
 * chosen text as a setting and restores it in applySiteSelection.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceGroup2 extends Widget implements UiConstants {
   /**
    * Set by the markup constructor when its key is present; sendSelection does nothing unless it
    * is on.
    */
   private boolean sendOnChange = false;
   /**
    * When true, commitSelection only snapshots and unregisters, instead of sending or submitting.
    */
   private boolean remember = false;
   /**
    * persistSelection and savedKey are set by applySiteSelection; savedKey holds the option text
    * last stored or read under the target:name setting.
    */
   private boolean persistSelection = false;
   private String savedKey = null;
   /**
    * Extra pixels added to height in updateDimensions and left outside the drawn box in paint.
    */
   private int extraHeight;
   /**
    * isChanged compares the parsed value of the selected item against this.
    */
   private int initialIndex;
   public static Font font = Font.getFont(0, 0, 8);
   private static int charWidth = font.charWidth('W');
   private static int lineHeight = font.getHeight();
   /**
    * Index of the first drawn row; paintItems clamps it again when drawing.
    */
   private int scrollOffset = 0;
   /**
    * Cleared whenever the selection or visibility changes, so that ensureLayout recomputes
    * scrollOffset and the arrow flags before the next paint or focus.
    */
   public boolean layoutValid = false;
   public Vector items = new Vector();
   public boolean multiple = false;
   public String name = null;
   public int visibleRows = 1;
   /**
    * Returned by getId and passed to loadPage; it holds an option index rather than a position in
    * items.
    */
   public int selectedIndex = -1;
   private static int padding = 2;
   /**
    * Width of the list area; the other 10 pixels of width hold the arrow strip.
    */
   private int contentWidth = 0;
   private boolean canScrollUp;
   private boolean canScrollDown;
   /**
    * Selection snapshot read by hasChanged; it stays null until requestFocus or commitSelection
    * assigns it.
    */
   public boolean[] lastState;

   public ChoiceGroup2(HtmlPageBuilder builder) {
      builder.getCurrentText();
      this.layout(true);
   }

   public ChoiceGroup2(String[] names, int selected, int extraHeight) {
      this.initialIndex = selected;
      this.multiple = false;
      this.extraHeight = extraHeight;
      // Sizes are set before items are added, so each addItem can only widen the box from the
      // default width.
      this.updateDimensions();

      for(int idx = 0; idx < names.length; ++idx) {
         if (idx == selected) {
            // Each value is the item's position as a decimal string, which isChanged parses back.
            this.addItem(names[idx], 1, (new StringBuffer()).append("").append(idx).toString(), true, null, false);
         } else {
            this.addItem(names[idx], 1, (new StringBuffer()).append("").append(idx).toString(), false, null, false);
         }
      }

      this.layout(true);
   }

   public final boolean isChanged() {
      // Relies on the values being the decimal positions set by the array constructor.
      int selected = Integer.parseInt(this.getSelectedItem().value);
      return selected != this.initialIndex;
   }

   public ChoiceGroup2(TextIndex text, HtmlPageBuilder builder) {
      this(builder);
      int pos;
      // Each keyed lookup is optional; when the key is found, a decimal value read at that
      // position is used.
      if ((pos = text.indexOf(14066)) != -1) {
         this.visibleRows = text.parseDecimal(pos);
      }

      this.multiple = -1 != text.indexOf(11885);
      // Called only after visibleRows and multiple are known, because multiple mode overrides the
      // row count with three and the height depends on it.
      this.updateDimensions();
      if ((pos = text.indexOf(3617)) != -1) {
         this.selectedIndex = text.parseDecimal(pos);
      }

      if ((pos = text.indexOf(11094)) != -1) {
         this.sendOnChange = true;
         // remember is set only on pages whose fileUrl flag is on, so commitSelection there skips
         // sending and submitting.
         if (BrowserCanvas.getInstance().currentPage.fileUrl) {
            this.remember = true;
         }
      }

      this.name = text.getStringByKey(12026);
      this.layout(true);
   }

   public final boolean write(OutputStream out) throws IOException {
      // Multiple mode writes a pair for every option with its 1 or 0 flag, followed by '&' after
      // each pair including the last, and always returns true.
      if (this.multiple) {
         int size = this.items.size();

         for(int i = 0; i < size; ++i) {
            SelectOption option = (SelectOption)this.items.elementAt(i);
            byte[] flag = option.selected ? ONE_BYTE : ZERO_BYTE;
            writePair(option.index, flag, out);
            out.write(38);
         }

         return true;
      } else {
         SelectOption option;
         // Single mode writes only the selected option and returns false when nothing is selected.
         if ((option = this.getSelectedItem()) == null) {
            return false;
         } else {
            return writePair(option.index, ONE_BYTE, out);
         }
      }
   }

   public final void sendSelection() {
      // lastState must already hold a snapshot here, since hasChanged reads its length.
      if (this.sendOnChange && this.hasChanged()) {
         // Refreshes selectedIndex before it goes to loadPage, together with a query of the form
         // index=1 built from the selected option.
         this.updateSelectionFromItems();
         SelectOption option;
         if ((option = this.getSelectedItem()) != null) {
            ((ItemContainer)this.parent).host.loadPage(((ItemContainer)this.parent).host.getCurrentUrl(), this.selectedIndex, (new StringBuffer()).append(option.index).append("=1").toString());
         }

      }
   }

   private void updateSelectionFromItems() {
      if (!this.multiple) {
         int size = this.items.size();

         for(int i = 0; i < size; ++i) {
            SelectOption option;
            // The first option that is both selected and actionable wins; if none qualifies,
            // selectedIndex keeps its old value.
            if ((option = (SelectOption)this.items.elementAt(i)).selected && option.actionable) {
               this.selectedIndex = option.index;
               break;
            }
         }

      }
   }

   public final int getId() {
      return this.selectedIndex;
   }

   public final void onHide() {
      // Dropping the scroll position and the layout flag makes ensureLayout scroll back to the
      // selection on the next paint.
      this.scrollOffset = 0;
      this.layoutValid = false;
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         SelectOption option = (SelectOption)this.items.elementAt(i);
         option.reset();
      }

      this.repaint();
   }

   public final void clearSelection() {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         SelectOption option = (SelectOption)this.items.elementAt(i);
         option.selected = false;
      }

   }

   public final void commitSelection() {
      if (this.remember) {
         this.lastState = this.getSelectionStates();
         this.parent.unregisterItem(this);
      } else {
         // sendSelection must run before the snapshot is retaken, because hasChanged compares
         // against the previous snapshot and would see no change afterwards.
         this.sendSelection();
         this.lastState = this.getSelectionStates();
         SelectOption option;
         // Only a selected, actionable option with an index above 0 triggers submitForm; any
         // exception from it is swallowed.
         if ((option = this.getSelectedItem()) != null && option.index > 0 && option.actionable) {
            try {
               BrowserCanvas.getInstance().submitForm(this, option.index, 2);
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   public final boolean requestFocus() {
      this.ensureLayout();
      // Snapshot taken on focus, so that releaseFocus can tell through hasChanged whether the
      // choice was altered.
      this.lastState = this.getSelectionStates();
      return super.requestFocus();
   }

   public final void releaseFocus() {
      if (!this.multiple) {
         // Moves the window so the selected row starts it, before the focus change and the
         // possible page reload in sendSelection.
         this.scrollToSelection();
      }

      super.releaseFocus();
      this.sendSelection();
   }

   public final boolean hasChanged() {
      boolean[] states = this.getSelectionStates();
      int length;
      // Arrays of different length, such as after items were added, count as a change without
      // comparing entries.
      if ((length = states.length) != this.lastState.length) {
         return true;
      } else {
         for(int i = 0; i < length; ++i) {
            if (this.lastState[i] != states[i]) {
               return true;
            }
         }

         return false;
      }
   }

   public final int getBottom() {
      // Offset of the first row's text baseline, since rows start padding + 1 = 3 pixels below
      // posY.
      return this.posY + padding + 1 + font.getBaselinePosition();
   }

   public final void paint(Graphics g) {
      this.ensureLayout();
      int oldColor = g.getColor();
      Font oldFont = g.getFont();
      int width = this.width - 1;
      // Three pixels plus extraHeight are kept for the bottom and shadow lines; a height of 40
      // with extraHeight 0 puts the bottom edge at y = 37 and the shadow at 38.
      int height = this.height - 1 - 2 - this.extraHeight;
      // The fill colour depends on whether the parent currently has this control selected.
      if (this.parent != null && this.parent.isSelected(this)) {
         g.setColor(3190471);
         g.fillRect(1, 1, width - 1, height - 1);
      } else {
         g.setColor(15263976);
         g.fillRect(1, 1, width - 1, height - 1);
      }

      // The first colour draws the top and left edges with two-pixel corner ticks, the second the
      // bottom and right edges, and the third a one-pixel shadow below and to the right.
      g.setColor(12829635);
      g.drawLine(3, 0, width - 3, 0);
      g.drawLine(0, 3, 0, height - 3);
      g.drawLine(1, 1, 2, 1);
      g.drawLine(1, 1, 1, 2);
      g.drawLine(width - 1, 1, width - 2, 1);
      g.drawLine(width - 1, 1, width - 1, 2);
      g.drawLine(1, height - 1, 2, height - 1);
      g.drawLine(1, height - 1, 1, height - 2);
      g.setColor(8158332);
      g.drawLine(3, height, width - 3, height);
      g.drawLine(width, 3, width, height - 3);
      g.drawLine(width - 1, height - 1, width - 2, height - 1);
      g.drawLine(width - 1, height - 1, width - 1, height - 2);
      g.setColor(13684944);
      g.drawLine(4, height + 1, width - 3 + 1, height + 1);
      g.drawLine(width + 1, 4, width + 1, height - 3 + 1);
      g.drawLine(width - 3 + 1, height, width, height);
      g.drawLine(width, height - 3 + 1, width, height);
      this.paintItems(g);
      // Centre of the scroll arrows area
      int arrowX = this.contentWidth - 3 - 1 + (width - (this.contentWidth - 3)) / 2;
      int arrowY = height / 2;
      // Each arrow is a four-row triangle, drawn in colour 0 when the list can scroll that way and
      // in the border colour otherwise.
      if (this.canScrollUp) {
         g.setColor(0);
      } else {
         g.setColor(12829635);
      }

      g.drawLine(arrowX - 0, arrowY - 4, arrowX + 0, arrowY - 4);
      g.drawLine(arrowX - 1, arrowY - 3, arrowX + 1, arrowY - 3);
      g.drawLine(arrowX - 2, arrowY - 2, arrowX + 2, arrowY - 2);
      g.drawLine(arrowX - 3, arrowY - 1, arrowX + 3, arrowY - 1);
      if (this.canScrollDown) {
         g.setColor(0);
      } else {
         g.setColor(12829635);
      }

      g.drawLine(arrowX - 3, arrowY + 1, arrowX + 3, arrowY + 1);
      g.drawLine(arrowX - 2, arrowY + 2, arrowX + 2, arrowY + 2);
      g.drawLine(arrowX - 1, arrowY + 3, arrowX + 1, arrowY + 3);
      g.drawLine(arrowX - 0, arrowY + 4, arrowX + 0, arrowY + 4);
      g.setColor(12829635);
      // Divider between the list rows and the arrow strip.
      g.drawLine(this.contentWidth - 3 - 1, 1, this.contentWidth - 3 - 1, height - 1);
      // Restores the caller's colour and font, since paintItems changed the font.
      g.setColor(oldColor);
      g.setFont(oldFont);
   }

   private void paintItems(Graphics g) {
      int size = this.items.size();
      int rows = this.visibleRows;
      int first = this.scrollOffset;
      int x;
      int y = x = padding + 1;
      // Pulls the window back so it ends at the last item, then shortens it when there are fewer
      // items than rows: with 2 items and 3 rows, first becomes -1, so rows becomes 2 and first 0.
      if (first + this.visibleRows > size) {
         first = size - this.visibleRows;
      }

      if (first < 0) {
         rows += first;
         first = 0;
      }

      g.setFont(font);

      for(int i = 0; i < rows; ++i) {
         SelectOption option;
         int background;
         int foreground;
         if ((option = (SelectOption)this.items.elementAt(first + i)).selected) {
            // A selected row is highlighted only while the parent has this control selected;
            // otherwise it looks like any other row.
            if (this.parent.isSelected(this)) {
               background = 3190471;
               foreground = 16777215;
            } else {
               background = 16777215;
               foreground = 0;
            }
         } else {
            background = 16777215;
            foreground = 0;
         }

         g.setColor(background);
         g.fillRect(1, y, this.contentWidth - 4, lineHeight);
         g.setColor(foreground);
         // Text is cut to fit contentWidth - 5 pixels, and anchor 20 is Graphics.TOP |
         // Graphics.LEFT.
         g.drawString(StringUtil.truncateText(this.contentWidth - 5, option.text, font, charWidth), x, y, 20);
         y += lineHeight;
      }

   }

   public final void updateDimensions() {
      if (this.multiple) {
         this.visibleRows = 3;
      }

      // The shift binds looser than the addition, so the middle term is (2 + 1) << 1 = 6; with a
      // 12-pixel line and one row the height is 12 + 6 + 2 = 20, plus extraHeight.
      this.height = lineHeight * this.visibleRows + (padding + 1 << 1) + 2 + this.extraHeight;
      // The default list width fits three wide characters plus 10, and the full width adds the
      // 10-pixel arrow strip.
      this.contentWidth = charWidth * 3 + 10;
      this.width = this.contentWidth + 10;
   }

   public final void addItem(String text, int type, String value, boolean selected, String label, boolean flag) {
      SelectOption option = this.createItem(text, type, value, selected, label, flag);
      this.items.addElement(option);
      this.updateWidth(font.stringWidth(option.text));
   }

   public final void updateWidth(int textWidth) {
      int barWidth = BrowserCanvas.getInstance().getBarWidth();
      int oldWidth = this.width;
      int needed;
      // needed adds 2 pixels of padding on each side and 2 border pixels: text 50 wide gives 56,
      // which exceeds a contentWidth of 40 minus 10, so contentWidth becomes 66 and width 76.
      if ((needed = textWidth + (padding << 1) + 2) > this.contentWidth - 10) {
         this.contentWidth = needed + 10;
         this.width = this.contentWidth + 10;
      }

      // The width is then capped at the bar width while keeping the arrow strip, so with barWidth
      // 70 the case above becomes contentWidth 60 and width 70.
      if (this.width > barWidth) {
         this.contentWidth = barWidth - 10;
         this.width = barWidth;
      }

      // A placed control whose width changed is detached from its parent; when there is no parent,
      // the NullPointerException is ignored.
      if (this.posY >= 0 && this.posY >= 0 && this.width != oldWidth) {
         try {
            this.parent.detachChild(this);
         } catch (NullPointerException e) {
            ;
         }
      }

   }

   public final SelectOption createItem(String text, int type, String value, boolean selected, String label, boolean flag) {
      return new SelectOption(text, type, value, selected, label, flag);
   }

   public final int getContentWidth() {
      int result = 0;
      // Returns 16 whenever scrollOffset is non-negative and 0 otherwise, regardless of the item
      // widths.
      if (this.scrollOffset >= 0) {
         result = 16;
      }
      return result;
   }

   public final boolean handlePointer(int action, int param) {
      this.items.size();
      // Only this action code is handled here: the layout is invalidated and the parent is asked
      // to show the option texts with the multiple flag; other actions go to the base class.
      if (action == 1029) {
         this.layoutValid = false;
         this.parent.showOptions(this, this.getItemNames(), this.multiple);
         return true;
      } else {
         return super.handlePointer(action, param);
      }
   }

   public final String getTitle() {
      return null;
   }

   public final String[] getItemNames() {
      int size = this.items.size();
      String[] names = new String[size];

      for(int i = 0; i < size; ++i) {
         names[i] = ((SelectOption)this.items.elementAt(i)).text;
      }

      return names;
   }

   /**
    * Returns the first selected option in list order, so in multiple mode later selections are not
    * seen; returns null when none is selected.
    */
   public final SelectOption getSelectedItem() {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         SelectOption option;
         if ((option = (SelectOption)this.items.elementAt(i)).selected) {
            return option;
         }
      }

      return null;
   }

   public final boolean[] getSelectionStates() {
      int size = this.items.size();
      boolean[] states = new boolean[size];

      for(int i = 0; i < size; ++i) {
         states[i] = this.isItemSelected(i);
      }

      return states;
   }

   private boolean isItemSelected(int index) {
      SelectOption option;
      return (option = (SelectOption)this.items.elementAt(index)).selected;
   }

   public final void setItemSelected(int index, boolean selected) {
      // In single mode, selecting first clears all others while deselecting leaves them alone, so
      // a single-mode control can end up with nothing selected.
      if (!this.multiple && selected) {
         this.clearSelection();
      }

      SelectOption option;
      (option = (SelectOption)this.items.elementAt(index)).selected = selected;
      // Invalidated so that the scroll window follows the new selection on the next paint or
      // focus.
      this.layoutValid = false;
   }

   private void ensureLayout() {
      if (!this.layoutValid) {
         this.canScrollDown = true;
         this.canScrollUp = true;
         // Starts from the first selected option and clamps the offset so the window stays full:
         // with 10 items, 3 rows and item 9 selected, the offset becomes 7, and canScrollDown
         // turns false because 7 + 3 >= 10.
         this.scrollOffset = 0;
         int size = this.items.size();
         boolean found = false;

         for(int i = 0; i < size; ++i) {
            SelectOption option;
            if ((option = (SelectOption)this.items.elementAt(i)).selected) {
               this.scrollOffset = i;
               if (this.scrollOffset + this.visibleRows > size) {
                  this.scrollOffset = size - this.visibleRows;
               }

               if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               found = true;
               break;
            }
         }

         if (this.scrollOffset == 0) {
            this.canScrollUp = false;
         }

         if (this.scrollOffset + this.visibleRows >= size) {
            this.canScrollDown = false;
         }

         // A single-mode list with no selection gets its top visible item selected;
         // setItemSelected clears layoutValid, so the assignment below must come after it.
         if (!this.multiple && !found && size > 0) {
            this.setItemSelected(this.scrollOffset, true);
         }

         this.layoutValid = true;
      }

   }

   /**
    * Unlike ensureLayout, this does not clamp the offset, because paintItems pulls the window back
    * when drawing; nothing changes when no option is selected.
    */
   private void scrollToSelection() {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         SelectOption option;
         if ((option = (SelectOption)this.items.elementAt(i)).selected) {
            this.scrollOffset = i;
            if (this.scrollOffset == 0) {
               this.canScrollUp = false;
            } else {
               this.canScrollUp = true;
            }

            if (this.scrollOffset + this.visibleRows >= size) {
               this.canScrollDown = false;
            } else {
               this.canScrollDown = true;
            }

            return;
         }
      }

   }

   public final void writeText(StringBuffer buffer) {
      SelectOption option = this.getSelectedItem();
      if (option == null) {
         return;
      }

      // Appends name=value, both encoded through StringUtil, with no separator before or after.
      buffer.append((new StringBuffer()).append(StringUtil.encode(this.name)).append('=').append(StringUtil.encode(option.value)).toString());
      // For a persisted site control, the option text is stored under the setting key target:name
      // whenever it differs from the text last saved.
      if (this.persistSelection && (this.savedKey == null || !option.text.equals(this.savedKey))) {
         this.savedKey = option.text;
         QueryString handler;
         if ((handler = BrowserCanvas.getInstance().currentPage.findHandler(this)) != null) {
            String key = new String((new StringBuffer()).append(handler.target).append(":").append(this.name).toString());
            BrowserCanvas.getInstance().putSetting(key, this.savedKey);
         }
      }

   }

   public final void writeText(KeyValueEntry entry) {
      // Encodes the current selection, whereas writeHeader encodes the default selections and
      // marks the entry raw.
      this.encode(entry, false);
   }

   public final void writeHeader(KeyValueEntry entry) {
      this.encode(entry, true);
      entry.raw = true;
   }

   // Writes "index=0|1" pairs into the shared buffer; defaults are used when formEncode is set.
   private void encode(KeyValueEntry entry, boolean formEncode) {
      // Length is computed first so that entry.allocate reserves exactly the characters written
      // below: index digits, '=', one flag character, and '&' between pairs; indexes 3 and 12 need
      // 3 + 1 + 4 = 8 characters for 3=0&12=1.
      int length = 0;
      int size = this.items.size();
      SelectOption option = null;
      if (this.multiple) {
         for(int i = 0; i < size; ++i) {
            length += CharArrays.digitCount(((SelectOption)this.items.elementAt(i)).index) + 2;
            if (i < size - 1) {
               ++length;
            }
         }
      } else {
         // Default mode uses the first defaultSelected option and the other mode the selected
         // option, each falling back to the first item; an empty list writes nothing.
         if (formEncode) {
            int i;
            for(i = 0; i < size && !(option = (SelectOption)this.items.elementAt(i)).defaultSelected; ++i) {
               ;
            }

            if (i == size && size > 0) {
               option = (SelectOption)this.items.elementAt(0);
            }
         } else if ((option = this.getSelectedItem()) == null && size > 0) {
            option = (SelectOption)this.items.elementAt(0);
         }

         if (option != null) {
            length = CharArrays.digitCount(option.index) + 2;
         }
      }

      int pos = entry.allocate(length, formEncode);
      if (this.multiple) {
         for(int i = 0; i < size; ++i) {
            SelectOption item = (SelectOption)this.items.elementAt(i);
            pos += CharArrays.writeInt(item.index, KeyValueEntry.buffer, pos);
            KeyValueEntry.buffer[pos++] = '=';
            // Default mode writes each option's defaultSelected flag; the other mode writes its
            // current selected flag.
            boolean on = formEncode ? item.defaultSelected : item.selected;
            KeyValueEntry.buffer[pos++] = on ? '1' : '0';
            if (i < size - 1) {
               KeyValueEntry.buffer[pos++] = '&';
            }
         }

         return;
      }

      if (option != null) {
         int end = pos + CharArrays.writeInt(option.index, KeyValueEntry.buffer, pos);
         KeyValueEntry.buffer[end++] = '=';
         KeyValueEntry.buffer[end] = '1';
      }
   }

   public final void writeFooter(KeyValueEntry entry) {
      // A negative length means there is no stored value to apply.
      if (entry.length >= 0) {
         int pos = entry.start;
         int end = entry.start + entry.length;
         int size = this.items.size();

         int eq;
         // Each pair is an index, '=', one flag character and a separator, so the next pair starts
         // three characters after the '='; parsing stops when no '=' remains.
         for(; pos < end; pos = eq + 3) {
            if ((eq = CharArrays.indexOf(KeyValueEntry.buffer, pos, end, '=')) < 0) {
               return;
            }

            int index = CharArrays.parseInt(KeyValueEntry.buffer, pos, eq);

            // In multiple mode only the first option with the matching index changes, while in
            // single mode every other option is deselected, leaving at most that one selected.
            for(int i = 0; i < size; ++i) {
               SelectOption option;
               if ((option = (SelectOption)this.items.elementAt(i)).index == index) {
                  option.selected = KeyValueEntry.buffer[eq + 1] == '1';
                  if (this.multiple) {
                     break;
                  }
               } else if (!this.multiple) {
                  option.selected = false;
               }
            }
         }

      }
   }

   public final void applySiteSelection() {
      // Only a control named site on a page with fileUrl set takes part; it reads the saved option
      // text under target:name from the browser settings.
      if (BrowserCanvas.getInstance().currentPage.fileUrl && this.name != null && this.name.equals("site")) {
         QueryString handler;
         if ((handler = BrowserCanvas.getInstance().currentPage.findHandler(this)) != null) {
            this.persistSelection = true;
            String key = new String((new StringBuffer()).append(handler.target).append(":").append(this.name).toString());
            this.savedKey = BrowserCanvas.getInstance().getSetting(key);
         }

         // Selects the first option whose text equals the saved text; no match leaves the
         // selection as it was.
         if (this.persistSelection && this.savedKey != null) {
            int size = this.items.size();

            for(int i = 0; i < size; ++i) {
               SelectOption option;
               if ((option = (SelectOption)this.items.elementAt(i)).text.equals(this.savedKey)) {
                  this.setItemSelected(i, true);
                  break;
               }
            }

         }
      }
   }
}
