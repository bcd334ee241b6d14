/*
 * Provides an editable one-line text input: buffer holds what is shown and sent, while text holds
 * the initial or stored value that reloadText copies into buffer. paint draws a bevelled box and
 * the leading characters, a cursor gated by flag 4096 and a repeating timer task while the field
 * is the active child. Editing happens in an LCDUI TextBox; for long values only the buffer slice
 * from selectionStart to selectionEnd is edited, and commitEdit splices the box back in before the
 * slice moves or the box closes. encode, writeHeader and decode pass text through BitStream, and
 * writeTo sends buffer as UTF-8.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class TextField2 extends Item2 implements Drawable,
		CommandListener {

	/**
	 * -1 means no slice is active and the box edits the whole buffer; 0 or more is the exclusive
	 * end of the edited slice.
	 */
	private int selectionEnd = -1;
	private int maxLength = Integer.MAX_VALUE;
	private int columns = 0;
	public String text;
	private static int textInset = 2;
	public static int maxChars = 512;
	public Font font;
	public int charWidth;
	private String name = "";
	/**
	 * Shared by all fields: openEditor shows the titleCommand dialog on its own only while this
	 * counts down from 3, so at most three times per run.
	 */
	private static int retries = 3;
	private int selectionStart;
	private static int scrollPeriod = 400;
	/**
	 * editor is the box on screen; overflowEditor is a spare that commandAction swaps in when the
	 * slice moves.
	 */
	private TextBox editor, overflowEditor;
	public int type;

	/**
	 * Paint-time copy of buffer, masked with '*' under flag 256; reallocated when the length
	 * changes and dropped while the field is not the active child.
	 */
	private char[] chars;

	public final boolean isNumericMode() {
		return hasFlag(1 << 7);
	}

	private TimerTask scrollTask;
	private Timer scrollTimer;
	public StringBuffer buffer = new StringBuffer();
	private int length;

	static {
		// MIDP lets a TextBox grant a smaller maximum than requested, so this keeps the size the
		// platform actually allows, up to 512.
		maxChars = (new TextBox(null, "", maxChars, 0)).getMaxSize();
	}

	public final boolean isUrlMode() {
		return hasFlag(1 << 9);
	}

	/**
	 * onDeactivated copies text into buffer and repaints; defaultText is also what isModified
	 * compares against.
	 */
	public TextField2(Font font, String defaultText) {
		if (defaultText != null) {
			this.defaultText = defaultText;
			this.text = defaultText;
		}
		this.font = font;
		charWidth = font.charWidth('W');
		onDeactivated();
		setFocused(true);
	}

	/**
	 * Cancels the Timer too, ending its thread, and leaves flag 4096 set.
	 */
	public final void stopScrolling() {
		if (scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer = null;
			}
			setFlag(4096, true);
		}
	}

	public final String getText() {
		return buffer.toString();
	}
	/**
	 * sets text limited by the maxlength.
	 */
	public final void setText(String newText) {
		// setTextLimited only stores text; onDeactivated is what copies it into buffer.
		setTextLimited(newText);
		onDeactivated();
	}

	public final void setTextLimited(String newText) {
		text = newText;
		if ((newText != null) && (newText.length() > maxLength))
			text = newText.substring(0, maxLength);
	}

	public final void setBufferText(String newText) {
		if ((newText != null) && (newText.length() != 0))
			setChars(newText.toCharArray(), 0, newText.length(), true);
		else
			setChars(null, 0, 0, true);
	}

	/**
	 * Keeps at most maxLength chars from offset, e.g. length 50 with maxLength 20 keeps 20. reset
	 * clears the slice, while commitEdit passes false to keep it.
	 */
	public final void setChars(char[] data, int offset, int length, boolean reset) {
		this.buffer.setLength(0);
		if ((data != null) && (data.length != 0))
			this.buffer.append(data, offset, Math.min(length, maxLength));
		this.length = this.buffer.length();
		if (reset)
			selectionEnd = -1;
	}

	public final boolean isModified() {
		// The trimmed buffer is compared with the untrimmed defaultText, so a default with outer
		// spaces counts as modified.
		return !this.buffer.toString().trim().equals(defaultText);
	}

	public final int getPaddedHeight() {
		return super.originY + super.height - 1 - 1;
	}

	/**
	 * A negative column count becomes 0 and a negative maximum length keeps Integer.MAX_VALUE.
	 */
	public TextField2(Attributes atts, HtmlPageBuilder builder) {
		String name = atts.stringByKey(12026);
		type = Item2.readIntAttr(atts);
		this.name = name;

		if (name != null) {
			String nameLower = name.toLowerCase();
			if (BrowserCanvas.getInstance().licensed) {
				if (nameLower.equals("licensenum"))
					setFlag(2048, true);
			}
		}
		this.columns = atts.decimalByKey(14066);
		if (this.columns < 0)
			this.columns = 0;

		int maxLength = atts.decimalByKey(13190);

		if (maxLength >= 0) {
			this.maxLength = maxLength;
		}

		String defaultText = atts.stringByKey(12850);
		if ((BrowserCanvas.getInstance().currentPage != null)
				&& (BrowserCanvas.getInstance().currentPage.isLocalFile)
				&& (atts.decimalByKey(11094) > -1)) {
			setFlag(8192, true);

			if ((this.name != null) && (defaultText != null)
					&& (this.name.equals("site")) && (defaultText.equals("www."))) {
				setFlag(512, true);
				String temp = Strings.getOption(52);
				if ((temp != null) && (temp.length() > 0))
					defaultText = temp;
			}
		}

		setTextLimited(defaultText);
		// Writes the possibly truncated value back so reloadText reads the same text.
		if ((this.text != null) && (isUrlMode())) {
			Strings.setOption(52, this.text);
		}
		if (atts.containsKey(11177)) {
			setFlag(128, true);
		}
		if (atts.matchesKey(13028, "password", false)) {
			setFlag(256, true);
		}
		this.font = builder.getFont();
		this.charWidth = this.font.charWidth('W');
		onDeactivated();
		setFocused(true);
	}

	public final boolean writeTo(OutputStream out) throws IOException {
		return writeNamedBytes(type, buffer.toString().getBytes("UTF-8"), out);
	}

	public final void appendDebug(StringBuffer buf) {
		buf.append(TextUtil.escape(this.name) + '=' + TextUtil.escape(this.buffer.toString()));

	}

	public final boolean writeState(OutputStream out) throws IOException {
		return writeTo(out);
	}

	public final void onDeactivated() {
		reloadText(true);
	}

	/**
	 * In URL mode text is reread from option 52 on every call; t decides whether a full repaint is
	 * requested.
	 */
	private void reloadText(boolean t) {
		if (isUrlMode())
			this.text = Strings.getOption(52);
		setBufferText(this.text);

		if (t) {
			repaintAll();
		}

	}

	public final int getIndex() {
		return this.type;
	}

	public final int getScrollOffset() {
		return 0;
	}

	public final void layoutChildren(int maxWidth, int maxHeight) {
		setSize(Math.min(maxWidth, getPreferredWidth()), font.getHeight() + 2
				+ 2);
	}

	public final int getPreferredWidth() {
		// Columns 0 take the whole canvas width; otherwise each column is charWidth+1 pixels plus
		// 1, e.g. charWidth 8 and 10 columns give 91, capped at the canvas width.
		int prefWidth = this.columns == 0 ? BrowserCanvas.getInstance().getWidth()
				: Math.min((this.charWidth + 1) * (this.columns) + 1,
						BrowserCanvas.getInstance().getWidth());

		return prefWidth;
	}

	public final int getPreferredHeight() {
		return font.getHeight() + 2 + 2;
	}

	public final void paint(Graphics g) {

		int saveColor = g.getColor();

		int totalRight = super.height - 1;
		// Passes false so painting does not itself request another repaint.
		if (isUrlMode())
			reloadText(false);
		g.setFont(font);

		int numberOfChars = buffer.length();

		if ((chars == null) || (numberOfChars != chars.length)) {
			chars = new char[numberOfChars];
		}
		if (hasFlag(256)) {
			for (int i = 0; i < numberOfChars; i++) {
				chars[i] = '*';
			}
		} else {
			buffer.getChars(0, numberOfChars, chars, 0);
		}
		// Background and text are drawn only with a parent; the highlight colour marks the active
		// child.
		if (parent != null) {
			int tempColor = 0xFFFFFF;
			if (parent.isActiveChild(this)) {
				tempColor = 0x30AEC7;
			}
			int tempColor2 = g.getColor();
			g.setColor(tempColor);
			g.fillRect(0, 0, super.width, super.height);
			g.setColor(tempColor2);
		}

		int sss = g.getStrokeStyle();
		g.setColor(0x7C7C7C);
		g.drawLine(0, 0, super.width - 1, 0);
		g.setColor(0xC3C3C3);
		g.drawLine(0, 1, super.width - 1, 1);
		g.drawLine(0, 1 + 1, 0, totalRight - 1 - 1);
		g.drawLine(super.width - 1, 1 + 1, super.width - 1, totalRight - 1 - 1);

		g.setColor(0xD0D0D0);

		g.drawLine(0, totalRight - 1, super.width - 1, totalRight - 1);

		g.setColor(0xE8E8E8);
		g.drawLine(1, 1 + 1, 1, totalRight - 1 - 1);
		g.drawLine(super.width - 1 - 1, 1 + 1, super.width - 1 - 1, totalRight
				- 1 - 1);
		g.setStrokeStyle(sss);

		if (parent != null) {
			int tempColor;
			if (parent.isActiveChild(this)) {
				tempColor = 0xFFFFFF;
			} else {
				tempColor = 0;
			}
			// Text starts after the 1-pixel border and the inset; drawing stops at the first char
			// that would reach the right edge, so a long value shows only its start, and prevLeft
			// ends where the cursor goes.
			int prevLeft = 1 + textInset;
			g.setColor(tempColor);
			for (int i = 0; i < numberOfChars;) {
				char charToPaint = chars[i];
				int currentCharWidth = font.charWidth(charToPaint);
				if (prevLeft + currentCharWidth >= super.width)
					break;
				g.drawChar(charToPaint, prevLeft, 1 + 1,
						Graphics.LEFT | Graphics.TOP);
				prevLeft += currentCharWidth;
				i++;
			}
			if (!parent.isActiveChild(this))
				chars = null;

			// The timer is created once and repeats every scrollPeriod ms until stopScrolling,
			// which also runs once the field stops being active.
			if (parent.isActiveChild(this) && parent.canContain(this)) {
				if (hasFlag(4096)) {
					// cursor
					g.setColor(tempColor);
					g.fillRect(prevLeft + 1, 1 + 2, 2, super.height - 5 - 1);
				}
				if (scrollTask == null) {
					scrollTask = new FlagToggleTask(this);
					scrollTimer = new Timer();
					scrollTimer.schedule(scrollTask, 0, scrollPeriod);
				}
			} else if (scrollTask != null) {
				stopScrolling();
			}
		}

		g.setColor(saveColor);
	}

	/**
	 * Opens a TextBox to edit the text. With flag 128 set the text is only
	 * shown in a form.
	 */
	public final void openEditor() {
		if (!hasFlag(1 << 7)) {
			if (maxLength == 0)
				return;

			if (isUrlMode()) {
				BrowserCanvas.getInstance().showAddressInput();
				return;
			}

			// Values longer than this are edited one slice at a time.
			int maxSize = Math.min(maxChars, maxLength);

			String reading = hasFlag(1 << 10) ? Strings2
					.get(4)
					: Strings2.get(46);

			editor = new TextBox(reading, null, maxSize, getConstraints());
				editor.addCommand(MenuCommands.homeCommand);
				editor.addCommand(MenuCommands.backCommand);
				editor.setCommandListener(this);
				// Paging commands appear only when the field may hold more than the box and the
				// buffer is within 120 chars of that limit. The first time, the slice becomes
				// 0..0, an empty insertion point, and while retries lasts the titleCommand dialog
				// is shown instead of the box.
				if ((maxLength > maxChars)
						&& (buffer.length() > maxChars - (120))) {
					editor.addCommand(MenuCommands.bookmarksCommand);
					editor.addCommand(MenuCommands.reloadCommand);
					editor.addCommand(MenuCommands.stopCommand);
					editor.addCommand(MenuCommands.titleCommand);
					if (selectionEnd < 0) {
						selectionStart = selectionEnd = 0;
						updateMaxSize();
						if (retries-- > 0) {
							commandAction(MenuCommands.titleCommand, editor);
							return;
						}
					}
				}
				int start = 0;

				int length = buffer.length();

				// With a slice, the box gets only buffer[selectionStart, selectionEnd) and its
				// size is limited so the whole text stays within maxLength.
				if (selectionEnd > -1) {
					start = selectionStart;
					length = selectionEnd - selectionStart;
					updateMaxSize();
				}
				char[] chars = new char[length];
				buffer.getChars(start, start + length, chars, 0);
				editor.setChars(chars, 0, length);
				BrowserCanvas.getInstance().showDisplayable(editor);
			return;
		}
		showDialog(null, buffer.toString());
	}

	public final int getConstraints() {
		int constraints = TextField.ANY;
		if (hasFlag(2048))
			constraints = TextField.NUMERIC;
		else if (hasFlag(1024))
			constraints = TextField.EMAILADDR | TextField.NON_PREDICTIVE;
		// Under flag 256 the text is still masked in paint even when the PASSWORD constraint is
		// left off.
		if ((hasFlag(1 << 8)) && (!BrowserCanvas.hasMotorolaLnf))
			constraints |= TextField.PASSWORD;
		return constraints;
	}

	private int getRemainingCapacity() {
		// Length of buffer once the slice is replaced by the box: prefix plus box plus suffix,
		// e.g. buffer 1000, slice 200..400, box 150 gives 200 + 150 + 600 = 950.
		return selectionStart + editor.size() + buffer.length() - selectionEnd;
	}

	private void updateMaxSize() {
		// The box may hold what maxLength leaves after the text outside the slice, e.g. maxLength
		// 2000, buffer 1500, slice 0..0 gives 500, capped at maxChars.
		editor.setMaxSize(Math.min(
				maxLength - buffer.length() + selectionEnd - selectionStart,
				maxChars));
	}

	private void commitEdit() {
		char[] newBuffer = new char[getRemainingCapacity()];
		editor.getChars(newBuffer);

		// Auto-capitalisation mode 1 can insert a leading space. It is deleted from the editor
		// and the copy is read again without it.
		if ((BrowserCanvas.deviceMakerId == 1) && (editor.size() > 0)
				&& (newBuffer[0] == ' ')) {
			editor.delete(0, 1);
			editor.getChars(newBuffer);
		}
		// The box text was read to index 0, so it must move to selectionStart before the prefix is
		// copied over index 0; arraycopy handles the overlap.
		System.arraycopy(newBuffer, 0, newBuffer, selectionStart,
				editor.size());
		buffer.getChars(0, selectionStart, newBuffer, 0);
		buffer.getChars(selectionEnd, buffer.length(), newBuffer, selectionStart
				+ editor.size());
		// The length is recomputed from the box's current size, so a deleted space drops the
		// array's last slot; false keeps the slice.
		setChars(newBuffer, 0, getRemainingCapacity(), false);
	}

	private void showDialog(Command cmd, String text) {

		Form f = new Form("");
		f.append(new StringItem(null, text));

		f.setCommandListener(this);
		int buttonTitle = 0;
		// exitCommand, which commandAction answers by showing the editor again, is offered for
		// titleCommand and stopCommand; the text view from openEditor has only homeCommand and no
		// title.
		if (cmd == MenuCommands.titleCommand) {
			buttonTitle = 66;
			f.addCommand(MenuCommands.exitCommand);
		} else if (cmd == MenuCommands.stopCommand) {
			buttonTitle = 128;
			f.addCommand(MenuCommands.exitCommand);
			f.addCommand(MenuCommands.homeCommand);
		} else {
			f.addCommand(MenuCommands.homeCommand);
		}

		if (cmd != null)
			f.setTitle(Strings2.get(buttonTitle));

		BrowserCanvas.getInstance().showDisplayable(f);
	}

	public final void commandAction(Command cmd, Displayable screen) {

		// Any exception or error raised below is dropped without report, and the steps already run
		// stay in effect.
		try {
			String text;
			if (cmd == MenuCommands.exitCommand) {
				BrowserCanvas.getInstance().showDisplayable(editor);
			} else if ((cmd == MenuCommands.bookmarksCommand)
					|| (cmd == MenuCommands.reloadCommand)
					|| (cmd == MenuCommands.stopCommand)
					|| (cmd == MenuCommands.titleCommand)) {
				// Commits the box first so edits in the slice survive moving it or showing a
				// dialog.
				commitEdit();
				if (cmd == MenuCommands.titleCommand) {
					text = Strings2.get(80);
					text = TextUtil.replaceAll(text, "<MIDlet-Name>", ((MIDlet) nWeb.instance).getAppProperty("MIDlet-Name"));

				} else {
					text = buffer.toString();
				}

				boolean showingURL = (cmd == MenuCommands.stopCommand)
						|| (cmd == MenuCommands.titleCommand);
				if (!showingURL) {
					// Leaves up to 120 chars of room for typing in the next slice.
					int maxTextLength = Math.min(120, maxLength - text.length());
					// bookmarksCommand moves the slice back 120; a 0..0 slice whose box fits stays
					// at 0; otherwise the slice moves forward 120 but not past the start that ends
					// it at the text end. E.g. maxChars 1000, 3000 chars, maxLength 5000: headroom
					// 120, and from start 0 the new slice is 120..1000.
					if (cmd == MenuCommands.bookmarksCommand)
						selectionStart = Math.max(0, selectionStart - 120);
					else if ((selectionStart | selectionEnd) == 0
							&& editor.size() <= maxChars - maxTextLength) {
						selectionStart = 0;
					} else {
						selectionStart = Math
								.max(0,
										Math.min(selectionStart + 120, text
												.length()
												- maxChars + maxTextLength));
					}
					selectionEnd = Math.min(text.length(), selectionStart
							+ maxChars - maxTextLength);
					String newText = text.substring(selectionStart, selectionEnd);
					if (overflowEditor == null) {
						overflowEditor = new TextBox(editor.getTitle(), newText,
								maxChars, getConstraints());
						overflowEditor.addCommand(MenuCommands.homeCommand);
						overflowEditor.addCommand(MenuCommands.backCommand);
						overflowEditor.addCommand(MenuCommands.bookmarksCommand);
						overflowEditor.addCommand(MenuCommands.reloadCommand);
						overflowEditor.addCommand(MenuCommands.stopCommand);
						overflowEditor.addCommand(MenuCommands.titleCommand);
						overflowEditor.setCommandListener(this);
					} else {
						overflowEditor.setString(newText);
						overflowEditor.setMaxSize(maxChars);

					}
					BrowserCanvas.getInstance().showDisplayable(overflowEditor);
					// Swaps the boxes so editor names the one on screen, which the next commitEdit
					// reads; the other is reused for the next page.
					TextBox box = editor;
					editor = overflowEditor;
					overflowEditor = box;

				} else {
					// The slice now ends after the committed box text, so later commits splice in
					// the right place.
					selectionEnd = selectionStart + editor.size();
					showDialog(cmd, text);
				}

			} else {
				if (!isNumericMode()) {
					// Only homeCommand from a TextBox saves the edit; backCommand and the others
					// close without committing.
					if ((cmd == MenuCommands.homeCommand)
							&& ((screen instanceof TextBox))) {
						// Without a slice the whole buffer is treated as one for the commit, then
						// -1 is restored.
						boolean resetEnd = selectionEnd < 0;
						if (resetEnd) {
							selectionStart = 0;
							selectionEnd = buffer.length();
						}
						commitEdit();
						if (resetEnd) {
							selectionEnd = -1;
						} else {
							selectionEnd = selectionStart + editor.size();
						}

					}
				}
				BrowserCanvas.getInstance().restoreDisplay();
				// On pages with flag 8192, a non-blank entry confirmed with home removes the field
				// from its parent's notifier.
				if ((editor != null) && (cmd == MenuCommands.homeCommand)
						&& (hasFlag(8192))) {
					String lowerCaseText = editor.getString();
					if ((lowerCaseText != null)
							&& (lowerCaseText.trim().length() > 0))
						parent.removeFromNotifier(this);
				}
				// The next openEditor builds a fresh box, while selectionStart and selectionEnd
				// are kept.
				editor = null;
				overflowEditor = null;
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * Returns true unless one of the six listed codes goes to the parent handler; key 1029 skips
	 * that check.
	 */
	public final boolean hitTestParent(int keycode, int parameter) {

		// navigation keys get the default handling, any other key opens the editor
		if (keycode != 1029)
			if ((keycode == 1032)
					|| (keycode == 1033)
					|| (keycode == 1030)
					|| (keycode == 1031)
					|| (keycode == 1019)
					|| (keycode == 1020)) {
				return super.hitTestParent(keycode, parameter);
			}
		openEditor();
		return true;
	}

	public final void encode(BitStream out) {
		int writeStart;
		// Copies the buffer into the shared BitStream.buffer at the offset that allocate returns.
		int count = writeStart = buffer.length();
		writeStart = out.allocate(count, false);
		buffer.getChars(0, count, BitStream.buffer, writeStart);
	}

	public String defaultText = "";

	public final void writeHeader(BitStream out) {
		// Writes text, the initial or stored value rather than the edited buffer; null writes zero
		// chars.
		int count = text == null ? 0 : text.length();
		int allocate = out.allocate(count, true);
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				BitStream.buffer[allocate + i] = text.charAt(i);
			}
		}
	}

	public final void decode(BitStream in) {

		// A negative length leaves the buffer unchanged; otherwise the chars are copied, capped at
		// maxLength, and the slice is cleared.
		if (in.length >= 0)
			setChars(BitStream.buffer, in.start, in.length, true);
	}

}
