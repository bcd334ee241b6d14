/*
 * Manages and draws a form selection list. Its ChoiceItem entries are kept in a Vector and built
 * either from a plain String array or from a tag's attributes. The list is painted as a bordered
 * box of visibleCount rows with up and down arrows beside the text column. Selection changes go
 * through setItemSelected, which invalidates the cached scroll window; ensureState rebuilds that
 * window before painting. activateSelf and onFocusGained snapshot the selection so submitIfChanged
 * can auto-submit the form. Selections are written as index=flag text into FormBuffer.chars and
 * read back by applyActiveStyle.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends Widget implements Theme {
	/**
	 * Set only by the tag constructor when attribute 11094 is present; without it submitIfChanged
	 * never submits.
	 */
	private boolean autoSubmit;

	/**
	 * Set alongside autoSubmit only when the page current at construction has siteEnabled; it
	 * makes onFocusGained notify the parent instead of submitting.
	 */
	private boolean submitOnSelect;

	private boolean siteMode;

	/**
	 * Item text last read from or saved to the per-site setting; appendDebugInfo saves again only
	 * when the selected text differs from it.
	 */
	private String currentSite;

	/**
	 * Pixels added to the height by recalcSize but left outside the drawn box in paint; zero
	 * unless passed to the String[] constructor.
	 */
	private int extraHeight;


	/**
	 * Builds a single-choice list whose item values are positions as decimal strings ("0", "1",
	 * ...), pre-selecting position sel; hasChanged depends on that value format. extraHeight is
	 * stored before recalcSize so the height includes it.
	 */
	public ChoiceList(String[] strings, int sel, int extraHeight) {
		this.autoSubmit = false;
		this.submitOnSelect = false;
		this.siteMode = false;
		this.currentSite = null;
		this.initialIndex = sel;
		this.multiple = false;

		this.extraHeight = extraHeight;


		recalcSize();

		for (int idx = 0; idx < strings.length; idx++) {
			if (idx == sel) {
				addItem(strings[idx], 1,
						new StringBuffer().append("").append(idx).toString(),
						true, null, false);
			} else {
				addItem(strings[idx], 1, new StringBuffer().append("")
						.append(idx).toString(), false, null, false);
			}
		}

		setFocused(true);
	}

	/**
	 * Parses the selected item's value as an int, so it needs a selected item with a decimal
	 * value; e.g. sel 2 and a later choice of position 0 gives 0 != 2, so it returns true.
	 */
	public final boolean hasChanged() {
		if (Integer.parseInt(getSelectedItem().value) == this.initialIndex) {
			return false;
		}
		return true;
	}

	/**
	 * Numeric attribute ids select what is read. visibleCount and multiple are read before
	 * recalcSize so the height reflects them, and recalcSize then forces 3 rows for a multiple
	 * list whatever visibleCount the tag gave.
	 */
	public ChoiceList(DataSource scanner, HtmlTag tag) {
		this(tag);

		DataSource tagStream = (DataSource) scanner;

		int idx;

		if ((idx = tagStream.findAttribute(14066)) != -1) {
			this.visibleCount = tagStream.getInt(idx);
		}
		this.multiple = -1 != tagStream.findAttribute(11885);

		recalcSize();
		int defaultIdx;
		if ((defaultIdx = tagStream.findAttribute(3617)) != -1) {
			this.selectedIndex = tagStream.getInt(defaultIdx);
		}

		if ((idx = tagStream.findAttribute(11094)) != -1) {
			this.autoSubmit = true;
			if (BrowserCanvas.getInstance().currentPage.siteEnabled) {
				this.submitOnSelect = true;
			}
		}

		this.paramName = tagStream.getString(12026);

		setFocused(true);
	}

	/**
	 * A multiple list writes every item with zeroByte or oneByte, each followed by '&' (38),
	 * including the last, and returns true even when empty. A single list writes only the selected
	 * item with oneByte, or writes nothing and returns false when no item is selected.
	 */
	public final boolean writeTo(OutputStream os) throws IOException {
		int itemCount = this.items.size();
		int i = 0;
		if (this.multiple) {
			ChoiceItem item;
			for (int i1 = 0; i1 < itemCount; i1++) {
				item = (ChoiceItem) this.items
						.elementAt(i1);
				byte[] trueVal = zeroByte;
				if (item.selected) {
					trueVal = oneByte;
				}
				writeParam(item.index, trueVal, os);
				os.write(38);
			}

			return true;
		}
		ChoiceItem sel;
		if ((sel = getSelectedItem()) == null) {
			return false;
		}
		return writeParam(sel.index, oneByte, os);
	}

	/**
	 * Submits the owning form with "index=1" for the first selected item; the parent must be a
	 * FormContainer for the casts. selectFirstChecked runs first, so submitForm receives the index
	 * of the first selected enabled item.
	 */
	public final void submitIfChanged() {
		if (this.autoSubmit && selectionChanged()) {
			selectFirstChecked();
			ChoiceItem sel;
			if ((sel = getSelectedItem()) != null) {
				((FormContainer) this.parent).owner.submitForm(((FormContainer) this.parent).owner.getPageId(),
						this.selectedIndex, new StringBuffer().append(
								sel.index).append("=1").toString());
			}
		}
	}

	/**
	 * Single lists only: copies the index of the first item that is both selected and enabled into
	 * selectedIndex. A multiple list, or a list with no such item, leaves selectedIndex unchanged.
	 */
	private void selectFirstChecked() {
		if (!this.multiple) {
			int itemCount = this.items.size();
			for (int i = 0; i < itemCount; i++) {
				ChoiceItem item;
				if ((item = (ChoiceItem) this.items
						.elementAt(i)).selected && item.enabled) {
					this.selectedIndex = item.index;
					break;
				}
			}

			return;
		}
	}

	public final int getIndex() {
		return this.selectedIndex;
	}

	/**
	 * Clears stateValid so the next ensureState recomputes the window from the selection, then
	 * resets every item and refreshes.
	 */
	public final void onDetach() {
		this.scrollOffset = 0;
		this.stateValid = false;
		int itemCount = this.items.size();
		for (int i = 0; i < itemCount; i++) {
			ChoiceItem item;
			(item = (ChoiceItem) this.items
					.elementAt(i)).reset();
		}
		refresh();
	}

	public final void clearSelections() {
		int itemCount = this.items.size();
		for (int i = 0; i < itemCount; i++) {
			ChoiceItem item;
			(item = (ChoiceItem) this.items
					.elementAt(i)).selected =
							false;
		}
	}

	/**
	 * With submitOnSelect the selection is only snapshotted and the parent notified; nothing is
	 * submitted. Otherwise a pending change is submitted before the snapshot is retaken, so the
	 * next comparison starts from the submitted state.
	 */
	public final void onFocusGained() {
		if (this.submitOnSelect) {
			this.lastSelection = getSelectionStates();
			this.parent.notifySelected(this);
			return;
		}
		submitIfChanged();
		this.lastSelection = getSelectionStates();
		ChoiceItem sel;
		// A selected, enabled item with index above 0 also starts a load with argument 2;
		// exceptions from startLoad are swallowed.
		if ((sel = getSelectedItem()) != null
				&& sel.index > 0 && sel.enabled) {
			try {
				BrowserCanvas.getInstance().startLoad(this, sel.index,
						2);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * ensureState runs before the snapshot, so a default selection it makes in a single list is
	 * part of the baseline and is not later seen as a change that submits.
	 */
	public final boolean activateSelf() {
		ensureState();
		this.lastSelection = getSelectionStates();
		return super.activateSelf();
	}

	/**
	 * The change check runs last, after the single-list scroll and super.detach.
	 */
	public final void detach() {
		if (!this.multiple) {
			scrollToSelected();
		}
		super.detach();
		submitIfChanged();
	}

	public final boolean selectionChanged() {
		// lastSelection must already be set, by onFocusGained or activateSelf. A different
		// item count counts as a change.
		boolean[] currentSelection = getSelectionStates();
		int n;
		if ((n = currentSelection.length) != this.lastSelection.length) {
			return true;
		}
		for (int i = 0; i < n; i++) {
			if (this.lastSelection[i] != currentSelection[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows start padding + 1 below y, so with padding 2 this is y + 3 + the font baseline, the
	 * baseline of the first row.
	 */
	public final int getBottom() {
		return this.y + ChoiceList.padding + 1
				+ ChoiceList.font2.getBaselinePosition();
	}

	/**
	 * Draws a box of width - 1 by height - 3 - extraHeight. It has a focus-dependent fill, one
	 * colour for the top and left edges and another for the bottom and right, two-pixel corner
	 * ticks and a one-pixel shadow line. The rows are drawn next, then the arrows right of
	 * labelColumnWidth - 4. The Graphics colour and font are restored at the end.
	 */
	public final void paint(Graphics g) {
		ensureState();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		int boundW = this.width - 1;
		int boundH = this.height - 1 - 2 - this.extraHeight;
		if (this.parent != null && this.parent.hasFocus(this)) {
			g.setColor(3190471);
			g.fillRect(1, 1, boundW - 1, boundH - 1);
		} else {
			g.setColor(15263976);
			g.fillRect(1, 1, boundW - 1, boundH - 1);
		}

		g.setColor(12829635);
		g.drawLine(3, 0, boundW - 3, 0);
		g.drawLine(0, 3, 0, boundH - 3);

		g.drawLine(1, 1, 2, 1);
		g.drawLine(1, 1, 1, 2);
		g.drawLine(boundW - 1, 1, boundW - 2, 1);
		g.drawLine(boundW - 1, 1, boundW - 1, 2);
		g.drawLine(1, boundH - 1, 2, boundH - 1);
		g.drawLine(1, boundH - 1, 1, boundH - 2);

		g.setColor(8158332);
		g.drawLine(3, boundH, boundW - 3, boundH);
		g.drawLine(boundW, 3, boundW, boundH - 3);

		g.drawLine(boundW - 1, boundH - 1, boundW - 2, boundH - 1);
		g.drawLine(boundW - 1, boundH - 1, boundW - 1, boundH - 2);

		g.setColor(13684944);
		g.drawLine(4, boundH + 1, boundW - 3 + 1, boundH + 1);
		g.drawLine(boundW + 1, 4, boundW + 1, boundH - 3 + 1);
		g.drawLine(boundW - 3 + 1, boundH, boundW, boundH);
		g.drawLine(boundW, boundH - 3 + 1, boundW, boundH);
		paintItems(g);

		// Centres the arrows between the separator and the right edge; e.g. labelColumnWidth 66
		// and boundW 75 give 62 + (75 - 63) / 2 = 68.
		int arrowX = this.labelColumnWidth - 3 - 1 + (boundW - (this.labelColumnWidth - 3)) / 2;
		int arrowY = boundH / 2;
		// atTop is true when scrollOffset is not 0, so the up arrow is black (0) only while rows
		// are hidden above; otherwise it uses the top-edge colour.
		if (this.atTop) {
			g.setColor(0);
		} else {
			g.setColor(12829635);
		}
		g.drawLine(arrowX - 0, arrowY - 4, arrowX + 0, arrowY - 4);
		g.drawLine(arrowX - 1, arrowY - 3, arrowX + 1, arrowY - 3);
		g.drawLine(arrowX - 2, arrowY - 2, arrowX + 2, arrowY - 2);
		g.drawLine(arrowX - 3, arrowY - 1, arrowX + 3, arrowY - 1);

		// Likewise atBottom is true only while rows remain below the window.
		if (this.atBottom) {
			g.setColor(0);
		} else {
			g.setColor(12829635);
		}
		g.drawLine(arrowX - 3, arrowY + 1, arrowX + 3, arrowY + 1);
		g.drawLine(arrowX - 2, arrowY + 2, arrowX + 2, arrowY + 2);
		g.drawLine(arrowX - 1, arrowY + 3, arrowX + 1, arrowY + 3);
		g.drawLine(arrowX - 0, arrowY + 4, arrowX + 0, arrowY + 4);

		g.setColor(12829635);
		g.drawLine(this.labelColumnWidth - 3 - 1, 1,
				this.labelColumnWidth - 3 - 1, boundH - 1);

		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * Draws up to visibleCount rows from scrollOffset, pulled back so the window ends at the last
	 * item. E.g. 2 items, visibleCount 3 and scrollOffset 1 give start -1, so renderLimit becomes
	 * 2 and start 0. Rows begin at padding + 1 and step by lineHeight.
	 */
	private void paintItems(Graphics g) {
		int nItems = this.items.size();
		int renderLimit = this.visibleCount;
		int startOffset = this.scrollOffset;
		int textLeft = ChoiceList.padding + 1;
		int rowY = textLeft;
		if (this.scrollOffset + this.visibleCount > nItems) {
			startOffset = nItems - this.visibleCount;
		}
		if (startOffset < 0) {
			renderLimit += startOffset;
			startOffset = 0;
		}

		g.setFont(ChoiceList.font2);
		int fontWidth = 0;
		int y = 0;
		for (int i = 0; i < renderLimit; i++) {
			ChoiceItem sel = (ChoiceItem) this.items
					.elementAt(startOffset + i);
			int itemBg;
			int itemFg;
			// A selected row gets the focus colours only while the parent reports focus on this
			// list; otherwise it looks like any other row.
			if (sel.selected) {
				if (this.parent.hasFocus(this)) {
					itemBg = 3190471;
					itemFg = 16777215;
				} else {
					itemBg = 16777215;
					itemFg = 0;
				}
			} else {
				itemBg = 16777215;
				itemFg = 0;
			}
			g.setColor(itemBg);
			g.fillRect(1, rowY, this.labelColumnWidth - 4, ChoiceList.lineHeight);
			g.setColor(itemFg);
			// Text is fitted to labelColumnWidth - 5 pixels; anchor 20 is Graphics.TOP |
			// Graphics.LEFT.
			g.drawString(TextUtils.fitText(this.labelColumnWidth - 5,
					sel.text, ChoiceList.font2,
					ChoiceList.wideCharWidth), textLeft, rowY, 20);
			rowY += ChoiceList.lineHeight;
		}
	}

	/**
	 * Small plain system font (face 0, style 0, size 8) shared by every list for measuring and
	 * drawing.
	 */
	public static Font font2 = Font.getFont(0, 0, 8);

	private static int wideCharWidth = ChoiceList.font2
			.charWidth('W');

	private static int lineHeight = ChoiceList.font2.getHeight();

	private int scrollOffset = 0;

	/**
	 * Whether scrollOffset, atTop and atBottom match the selection. setItemSelected, onDetach and
	 * dispatchKey clear it; ensureState sets it.
	 */
	public boolean stateValid = false;

	/**
	 * Positions in this Vector are used for scrolling and setItemSelected, while each item's own
	 * index is what gets written and parsed.
	 */
	public Vector items = new Vector();;

	private int initialIndex;

	public boolean multiple = false;

	public String paramName = null;

	/**
	 * Rows shown at once; recalcSize forces 3 for multiple lists.
	 */
	public int visibleCount = 1;

	/**
	 * Stays -1 until set from the tag or by selectFirstChecked; passed to submitForm.
	 */
	public int selectedIndex = -1;

	private static int padding = 2;

	/**
	 * Width of the text column; the separator and arrows sit to its right, and width is 10 more.
	 */
	private int labelColumnWidth = 0;

	private boolean atTop;

	private boolean atBottom;

	public boolean[] lastSelection;

	public ChoiceList(HtmlTag tag) {
		this.selectedIndex = -1;
		tag.readAttributes();
		setFocused(true);
	}

	/**
	 * Height is visibleCount rows plus 2 * (padding + 1), 2 more pixels and extraHeight; a
	 * multiple list gets 3 * lineHeight + 8 + extraHeight. Width resets to the minimum:
	 * labelColumnWidth is 10 plus three wide chars, and width is 10 more, dropping any widening
	 * from updateWidth.
	 */
	public final void recalcSize() {
		if (this.multiple) {
			this.visibleCount = 3;
		}
		this.height = (ChoiceList.lineHeight * this.visibleCount)
				+ ((ChoiceList.padding + 1) << 1) + 2 + this.extraHeight;

		this.width = (this.labelColumnWidth = 10 + 3 * ChoiceList.wideCharWidth) + 10;
	}

	public final void addItem(String s, int i, String s1, boolean flag,
			String s2, boolean flag1) {
		ChoiceItem item = createItem(s, i, s1, flag, s2, flag1);
		this.items.addElement(item);
		updateWidth(ChoiceList.font2.stringWidth(item.text));
	}

	/**
	 * Only grows: text plus 2 * padding + 2 must fit in labelColumnWidth - 10. E.g. textWidth 50
	 * gives 56; with labelColumnWidth 40, 56 > 30, so labelColumnWidth becomes 66 and width 76.
	 * Both values are then capped by the canvas label width. A changed width asks the parent to
	 * relayout; with no parent, the NullPointerException is caught.
	 */
	public final void updateWidth(int textWidth) {
		int maxWidth = BrowserCanvas.getInstance().getLabelWidth();
		int oldWidth = this.width;
		int newWidth = textWidth + (ChoiceList.padding << 1) + 2;
		if (newWidth > this.labelColumnWidth - 10) {
			this.labelColumnWidth = newWidth + 10;
			this.width = this.labelColumnWidth + 10;
		}

		if (this.width > maxWidth) {
			this.labelColumnWidth = maxWidth - 10;
			this.width = maxWidth;
		}

		if (this.y >= 0 && this.y >= 0) {
			if (this.width != oldWidth) {
				try {
					this.parent.relayout(this);
				} catch (NullPointerException npe) {
				}
			}
		}
	}

	public final ChoiceItem createItem(String text, int valueType,
			String value, boolean defaultSelected, String action,
			boolean enabled) {
		return new ChoiceItem(text, valueType, value,
				defaultSelected, action, enabled);
	}

	public final int getKind() {
		int kind = 0;
		if (this.scrollOffset >= 0) {
			kind = 16;
		}

		return kind;
	}

	/**
	 * Key code 1029 invalidates the cached window and hands the item texts and the multiple flag
	 * to parent.showChoices, consuming the key; any other key goes to the superclass.
	 */
	public final boolean dispatchKey(int keyCode, int repeat) {
		this.items.size();
		if (keyCode == 1029) {
			this.stateValid = false;
			this.parent.showChoices(this, getItemNames(),
					this.multiple);
			return true;
		}
		return super.dispatchKey(keyCode, repeat);
	}

	public final String getLabel() {
		return null;
	}

	public final String[] getItemNames() {
		int itemCount;
		String[] selection = new String[itemCount = this.items.size()];
		for (int i = 0; i < itemCount; i++) {
			selection[i] = ((ChoiceItem) this.items.elementAt(i)).text;
		}

		return selection;
	}

	/**
	 * Returns the first selected item in position order, or null; in a multiple list only the
	 * first of several is returned.
	 */
	public final ChoiceItem getSelectedItem() {
		int itemCount = this.items.size();
		for (int i = 0; i < itemCount; i++) {
			ChoiceItem item;
			if ((item = (ChoiceItem) this.items
					.elementAt(i)).selected) {
				return item;
			}
		}

		return null;
	}

	public final boolean[] getSelectionStates() {
		int itemCount;
		boolean[] state = new boolean[itemCount = this.items.size()];
		for (int i = 0; i < itemCount; i++) {
			state[i] = isItemSelected(i);
		}

		return state;
	}

	private boolean isItemSelected(int i) {
		ChoiceItem item;
		return (item = (ChoiceItem) this.items.elementAt(i)).selected;
	}

	/**
	 * Selecting in a single list first clears every item so at most one stays selected;
	 * deselecting leaves the others alone. i is a position in items.
	 */
	public final void setItemSelected(int i, boolean state) {
		if (!this.multiple && state) {
			clearSelections();
		}
		((ChoiceItem) this.items.elementAt(i)).selected = state;
		this.stateValid = false;
	}

	/**
	 * Places the window at the first selected item, pulled back so it ends at the last item; e.g.
	 * 5 items, visibleCount 3 and a selection at 4 give offset 4, then 5 - 3 = 2.
	 */
	private void ensureState() {
		if (this.stateValid) {
			return;
		}
		this.atBottom = true;
		this.atTop = true;
		this.scrollOffset = 0;
		int itemCount = this.items.size();
		boolean hasSelection = false;
		for (int i = 0; i < itemCount; i++) {
			ChoiceItem item;
			if (!(item = (ChoiceItem) this.items
					.elementAt(i)).selected) {
				continue;
			}
			this.scrollOffset = i;
			if (this.scrollOffset + this.visibleCount > itemCount) {
				this.scrollOffset = (itemCount - this.visibleCount);
			}
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
			hasSelection = true;
			break;
		}

		// Both flags start true. Offset 0 clears atTop, and a window reaching the last item
		// clears atBottom.
		if (this.scrollOffset == 0) {
			this.atTop = false;
		}
		if (this.scrollOffset + this.visibleCount >= itemCount) {
			this.atBottom = false;
		}

		// A single list with items but no selection gets the item at scrollOffset, here 0,
		// selected. setItemSelected clears stateValid, so stateValid must be set after this call.
		if (!this.multiple && !hasSelection && itemCount > 0) {
			setItemSelected(this.scrollOffset, true);
		}

		this.stateValid = true;
	}

	/**
	 * Sets scrollOffset to the first selected position without the end clamp used in ensureState,
	 * and sets the arrow flags the same way; with no selection nothing changes.
	 */
	private void scrollToSelected() {
		int itemCount = this.items.size();
		for (int i = 0; i < itemCount; i++) {
			ChoiceItem item;
			if ((item = (ChoiceItem) this.items
					.elementAt(i)).selected) {
				this.scrollOffset = i;
				if (this.scrollOffset == 0) {
					this.atTop = false;
				} else {
					this.atTop = true;
				}
				if (this.scrollOffset + this.visibleCount >= itemCount) {
					this.atBottom = false;
				} else {
					this.atBottom = true;
				}

				return;
			}
		}

		return;
	}

	public final void appendDebugInfo(StringBuffer info) {
		// Writes nothing without a selected item. In site mode, a changed choice is saved under
		// "host:paramName".
		ChoiceItem sel = getSelectedItem();
		if (sel == null) {
			return;
		}
		// Appends one escaped paramName=value pair with no '&' around it.
		info.append(new StringBuffer().append(
				TextUtils.escape(this.paramName)).append('=').append(
						TextUtils.escape(sel.value)).toString());

		if (this.siteMode
				&& (this.currentSite == null || !sel.text.equals(this.currentSite))) {
			this.currentSite = sel.text;
			SiteEntry entry;
			if ((entry = BrowserCanvas.getInstance().currentPage
					.findSiteEntry(this)) != null) {
				String key = new String(new StringBuffer().append(
						entry.siteHost).append(":").append(this.paramName)
						.toString());
				BrowserCanvas.getInstance().putSetting(key,
						this.currentSite);
			}
		}
	}

	public final void applyStyle(FormBuffer style) {
		writeSelection(style, false);
	}

	public final void applyFocusStyle(FormBuffer style) {
		writeSelection(style, true);
		style.dirty = true;
	}

	/**
	 * Sizes the text first, reserves that many chars in FormBuffer.chars, then writes at the
	 * returned offset. Each pair needs its digits plus 2 for '=' and the flag, with one '&'
	 * between pairs; e.g. indexes 3 and 12 need 3 + 1 + 4 = 8 chars for "3=0&12=1". Flags come
	 * from defaultSelected when trueForCurrent is set, else from selected.
	 */
	private void writeSelection(FormBuffer style, boolean trueForCurrent) {
		ChoiceItem current = null;
		int ptr = 0;
		int itemCount = this.items.size();
		if (this.multiple) {
			for (int i = 0; i < itemCount; i++) {
				ptr += CharArrayUtils.digitCount(((ChoiceItem) this.items.elementAt(i)).index) + 2;
				if (i < itemCount - 1) {
					ptr++;
				}
			}
		} else {
			if (trueForCurrent) {
				// The loop assigns current on every step, so with no defaultSelected item it ends
				// on the last item, which the check below replaces with item 0.
				int i = 0;
				while (i < itemCount
						&& !(current = (ChoiceItem) this.items
								.elementAt(i)).defaultSelected) {
					i++;
				}
				if (i == itemCount && itemCount > 0) {
					current = (ChoiceItem) this.items
							.elementAt(0);
				}
			} else {
				current = getSelectedItem();
				if (current == null && itemCount > 0) {
					current = (ChoiceItem) this.items
							.elementAt(0);
				}
			}

			if (current != null) {
				ptr = CharArrayUtils.digitCount(current.index) + 2;
			}
		}

		// An empty list reserves 0 chars and writes nothing after this.
		ptr = style.reserve(ptr, trueForCurrent);

		if (this.multiple) {
			for (int i = 0; i < itemCount; i++) {
				ChoiceItem item = (ChoiceItem) this.items
						.elementAt(i);
				ptr += CharArrayUtils.writeInt(item.index, FormBuffer.chars, ptr);
				FormBuffer.chars[(ptr++)] = '=';
				boolean selected = trueForCurrent ? item.defaultSelected
						: item.selected;
				FormBuffer.chars[(ptr++)] = (selected ? '1' : '0');
				if (i < itemCount - 1) {
					FormBuffer.chars[(ptr++)] = '&';
				}
			}
		} else if (current != null) {
			ptr += CharArrayUtils.writeInt(current.index, FormBuffer.chars, ptr);
			FormBuffer.chars[ptr++] = '=';
			FormBuffer.chars[ptr] = '1';
		}
	}

	/**
	 * Parses index=flag pairs in FormBuffer.chars and selects an item when its flag char is '1'.
	 * Each flag is taken as one char followed by one '&', so the next pair starts at f + 3. E.g.
	 * "3=0&12=1" parses 3 with f at 1, moves to 4, parses 12 with f at 6, then 9 passes the end at
	 * 8. Parsing stops at the first stretch without '='.
	 */
	public final void applyActiveStyle(FormBuffer style) {
		if (style.length < 0)
			return;
		int offset = style.offset;
		int end = style.offset + style.length;
		int itemCount = this.items.size();
		int i;
		int f;
		for (; offset < end; offset = f + 3) {
			if ((f = CharArrayUtils.indexOf(FormBuffer.chars, offset, end,
					'=')) < 0) {
				return;
			}
			i = CharArrayUtils.parseInt(FormBuffer.chars, offset, f);
			for (int i1 = 0; i1 < itemCount; i1++) {
				ChoiceItem item;
				if ((item = (ChoiceItem) this.items
						.elementAt(i1)).index == i) {
					item.selected = (FormBuffer.chars[(f + 1)] == '1');
					// A multiple list stops at the matching item; a single list keeps scanning and
					// deselects every other item, leaving only the match selected.
					if (this.multiple) {
						break;
					}
				} else if (!this.multiple) {
					item.selected = false;
				}
			}
		}
	}

	/**
	 * Runs only for a list named "site" on a siteEnabled page that has a SiteEntry. It turns on
	 * siteMode, loads the saved text from the host:site setting and selects the first item with
	 * that text, which clears other selections in a single list.
	 */
	public final void restoreSiteSelection() {
		if (BrowserCanvas.getInstance().currentPage.siteEnabled) {
			if (this.paramName != null && this.paramName.equals("site")) {
				SiteEntry entry;
				String key;
				if ((entry = BrowserCanvas.getInstance().currentPage
						.findSiteEntry(this)) != null) {
					this.siteMode = true;
					key = new String(new StringBuffer().append(
							entry.siteHost).append(":").append(this.paramName)
							.toString());
					this.currentSite = BrowserCanvas.getInstance()
							.getSetting(key);
				}
				if (this.siteMode && this.currentSite != null) {
					int itemCount = this.items.size();
					for (int i = 0; i < itemCount; i++) {
						ChoiceItem item;
						if ((item = (ChoiceItem) this.items
								.elementAt(i)).text.equals(this.currentSite)) {
							setItemSelected(i, true);
							return;
						}
					}
				}
			}
		}
	}
}
