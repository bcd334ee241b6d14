/*
 * Accumulates characters through appendText, then layoutChildren turns them into LineSpan entries
 * (via setLine) plus endX, width and height. Those spans drive paint, hitTest, the baseline in
 * getBottom and later shifts by alignLines, adjustOriginY and moveWrappedLinesTo. The three cached
 * widths are filled together by computeWidths on first request. Layout must run before painting or
 * hit testing so that lines, cursorX and the size agree. With no spans, the text is treated as one
 * line starting at cursorX.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text that either sits on one line starting at cursorX or is split into LineSpan entries
 * by layoutChildren. Behaviour is driven by Item2 flag bits: 128 reserves a leading space, 256 marks
 * it collapsed, 512 keeps it visible, 1024 paints swapped colors, 2048 ties the baseline to the last
 * line, and 4096 marks text holding a soft hyphen.
 */
public class Section extends Item2 implements Drawable {
	/**
	 * -1 means not yet computed. minWidth is the longest word plus padding, maxWidth the whole
	 * text plus padding, and contentWidth the first word's width.
	 */
	private int minWidth = -1, maxWidth = -1, contentWidth = -1;
	/**
	 * x where the text ends on its last line; it is -1 only while layoutChildren is running.
	 */
	public int endX = -1;
	public final boolean isCollapsed()
	{
		return hasFlag(256);
	}
	public final void setWrapped(boolean wrapped)
	{
		setFlag(512, wrapped);
	}
	public final void setSelected(boolean selected)
	{
		setFlag(8192, selected);
	}
	public final boolean isSelected()
	{
		return hasFlag(8192);
	}
	// start offset of a wrapped line, taken from the parent's layout
	private int getLastLineWidth()
	{
		LayoutState state = parent.getLayout();
		// Integer.MIN_VALUE marks an unset wrap start, which is read as 0.
		if (state.startX != Integer.MIN_VALUE)
		{
			return state.startX;
		}
		return 0;
	}
	public boolean isSelectable()
	{
		return false;
	}
	public final boolean isTextEmpty()
	{
		return ((text == null) || (text.length == 0));
	}
	public final void requestFocus()
	{
		if (isTextEmpty())
		{
			return;
		}
		super.requestFocus();
	}
	public final void fillSize(OffscreenBuffer area)
	{
		int lineCount = getLineCount();
		// A single line covers only cursorX up to the right edge; wrapped text covers the item
		// from x 0.
		if (lineCount == 1)
		{
			area.x = cursorX;
			area.y = 0;
			area.width = width - cursorX + originX;
		}
		else
		{
			int start = 0;
			area.x = start;
			area.width = originX + width - start;
		}

		area.height = height;
	}
	// right edge of the first line, or -1 when the first line does not start at the top
	public final int getFirstLineEnd()
	{
		int end = -1;
		if ((lines != null) && (lines.size() > 0))
		{
			LineSpan first = (LineSpan) lines.elementAt(0);
			if (first.y == 0)
			{
				// end is inclusive, hence the + 1 in the character count.
				int lineWidth = measureRange(first.start, first.end - first.start + 1);
				end = first.x + lineWidth;
			}
		}
		else
		{
			end = endX;
		}
		return end;
	}
	public final int getLastLineEnd()
	{
		return endX;
	}
	public final int getWidth2()
	{
		return measureChars(style.font, 0, getLength());
	}
	public final int getHeight3()
	{
		// The extra pixel matches the lineHeight + 1 that layoutChildren gives a single line.
		return style.font.getHeight() + 1;
	}
	public final int getPreferredHeight()
	{
		// Returns one line's height whatever the number of spans, and 0 once height is zero.
		if (height != 0)
		{
			return style.font.getHeight() + 1;
		}
		return 0;
	}
	public final Point getOrigin()
	{
		return new Point(cursorX, originY);
	}
	public final void setUnderlined(boolean underlined)
	{
		setFlag(2048, underlined);
	}
	public final int getBottom()
	{
		int baselinePosition = style.font.getBaselinePosition();
		// on this platform the baseline is measured from the bottom
		if ((BrowserCanvas.deviceMakerId == 2) && (BrowserCanvas.deviceModelId == 6))
		{
			baselinePosition = style.font.getHeight() - baselinePosition;
		}
		int baseline = baselinePosition + originY;
		// With flag 2048 and several spans, the baseline moves to the last span. For example,
		// baseline 12, originY 40 and last span y 30 give 82.
		if ((lines != null) && (lines.size() > 1))
		{
			if (hasFlag(2048))
			{
				return baseline + ((LineSpan) lines.elementAt(lines.size() - 1)).y;
			}
			return baseline;
		}
		return baseline;
	}
	public final void adjustOriginY(int delta)
	{
		if (hasFlag(2048))
		{
			// With flag 2048 and several spans, only the last span and the height move; the other
			// spans keep their y.
			if ((lines == null) || (lines.size() <= 1))
			{
				super.adjustOriginY(delta);
			}
			else
			{
				LineSpan last = (LineSpan) lines.elementAt(lines.size() - 1);
				last.y += delta;
				height += delta;
				if (parent != null)
				{
					getBottom();
				}
			}
		}
		else
		{
			super.adjustOriginY(delta);
		}
	}
	public char[] text;
	public int cursorX;
	public TextStyle style = null;
	private static int padding = 2;
	public Vector lines;
	/**
	 * Without spans the whole item just moves right by the shift, widening by the same amount.
	 */
	public final void adjustOrigin(int align, int shift, boolean ignoreLastLine)
	{
		if ((lines != null) && (lines.size() > 0))
		{
			alignLines(align, shift, ignoreLastLine);
			return;
		}
		width += shift;
		cursorX += shift;
	}
	private void alignLines(int align, int shift, boolean ignoreLastLine)
	{
		int firstLine = 0;
		int lastLine = lines.size() - 1;
		// unless told otherwise, the last line is only shifted and not aligned
		if (!ignoreLastLine)
		{
			LineSpan ls = (LineSpan) lines.elementAt(lastLine);
			if (ls != null)
			{
				ls.x += shift;
			}
			lastLine--;
		}
		for (int i = firstLine; i <= lastLine; i++)
		{
			LineSpan ls = (LineSpan) lines.elementAt(i);
			if (ls != null)
			{
				int lineWidth = measureRange(ls.start, ls.end - ls.start + 1);
				int newPos = 0;
				// Any other align value leaves newPos at 0, so that line is not shifted at all,
				// not even by shift.
				if (align == 3)
				{
					// right align
					newPos = width - lineWidth - ls.x + 1 + shift;
				}
				else if (align == 2)
				{
					// center align
					newPos = (width - lineWidth - ls.x + 1) / 2 + shift;
				}
				// For example, width 100, span width 60, x 10 and shift 5 give a right-align
				// offset of 36 (x becomes 46) and a center offset of 15 + 5 = 20 (x becomes 30).
				ls.x += newPos;
			}
		}
	}
	private final int getLength()
	{
		return text.length;
	}
	private final int measureChars(Font font, int position, int length)
	{
		return font.charsWidth(text, position, length);
	}
	private final char charAtPos(int i)
	{
		return text[i];
	}
	/**
	 * Lays the text out within contentWidth. The first line starts at cursorX and later lines at
	 * the parent's wrapped-line start (lastLineW). Spans are reused by index and extra ones are
	 * dropped at the end. The final size is set through setSize. yPosition is not read.
	 */
	public final void layoutChildren(int contentWidth, int yPosition)
	{
		boolean isItalic = false;
		Font displayFont = style.font;
		if (displayFont.getStyle() == Font.STYLE_ITALIC)
		{
			isItalic = true;
		}
		int spaceWidth = (this.style != null) ? this.style.font.charWidth(' ') : 3;
		int lineHeight = displayFont.getHeight();

		// Empty text gets zero width, the one-line height and no spans, and endX equals cursorX so
		// the next item continues at the same x.
		if (this.isTextEmpty())
		{
			endX = this.cursorX;
			setSize(0, lineHeight + 1);
			return;
		}

		// Flags 2048 and 256 are cleared before each layout, and endX stays -1 until a result is
		// known.
		this.setUnderlined(false);
		endX = -1;
		int ypos = 0;
		int nLines = 0;
		int startX = this.cursorX;
		this.setFlag(256, false);
		int contentWidth2 = contentWidth;
		LayoutState state;
		// Outside a TwoPaneLayout grandparent, the width limit is shifted right by the parent's
		// wrap start.
		if (!(this.isLinkText()))
		{
			state = this.parent.getLayout();
			if (state.startX != Integer.MIN_VALUE)
			{
				contentWidth2 += state.startX;
			}
		}
		int lastLineW = this.getLastLineWidth();
		// the text starts past the available width, so begin on a new line
		if (this.cursorX >= contentWidth2)
		{
			startX = lastLineW;
			// The item's first line drops by one line height plus one.
			ypos = getHeight3();
			this.cursorX = startX;
		}

		boolean doReformat = false;
		// Flag 128 adds one space width unless the text starts at the wrap start; for example,
		// startX 40 with a space of 3 gives 43. If that passes the limit, maxWrappedWidth starts
		// at the limit.
		if (hasFlag(128) && (startX > lastLineW))
		{
			startX += spaceWidth;
			this.cursorX = startX;
			if (this.cursorX > contentWidth2)
			{
				doReformat = true;
			}
		}
		else if ((startX <= lastLineW) && (!hasFlag(512)) && (!isPlainAscii()))
		{
			this.setFlag(256, true);

			endX = this.cursorX;

			setSize(0, lineHeight + 1);
			return;
		}
		// lastBreakPos is the index after the last fitting break candidate (-1 for none),
		// startWrapPos is the current line's first char, and lastPos is the right edge of the last
		// finished line.
		int lastBreakPos = -1;
		int startWrapPos = 0;
		int lineStartX = startX;
		int currentLineX = startX;
		int lastPos = startX;
		int maxWrappedWidth = startX;
		if (doReformat)
		{
			maxWrappedWidth = contentWidth2;
		}
		boolean needReformat = false;
		int len = this.getLength();
		for (int i = 0; i < len; i++)
		{
			char ch = this.charAtPos(i);
			int cellWidth = currentLineX;
			// Widths are measured only at break candidates (space, newline, soft hyphen, last
			// char), covering the text since the last candidate inclusive.
			if ((ch == ' ') || (ch == '\n') || (i == len - 1) || (ch == '\u00ad'))
			{
				// soft hyphens need special painting
				if ((ch == '\u00ad') && !hasFlag(4096))
				{
					this.setFlag(4096, true);
				}
				// the current character is a break candidate, so measure the
				// characters up until now
				if (isItalic)
				{
					// Italic text is remeasured from the line start in one run instead of adding
					// segment widths.
					currentLineX = lineStartX + measureChars(displayFont, startWrapPos, i - startWrapPos + 1);
				}
				else if (lastBreakPos == -1)
				{
					currentLineX = currentLineX + measureChars(displayFont, startWrapPos, i - startWrapPos + 1);
				}
				else
				{
					currentLineX = currentLineX + measureChars(displayFont, lastBreakPos, i - lastBreakPos + 1);
				}
				if (currentLineX <= contentWidth2)
				{
					if (ch == '\n')
					{
						// A trailing newline on unwrapped text adds height but no span, so paint
						// keeps the single-line path.
						if ((i == len - 1) && (nLines <= 0))
						{
							ypos += lineHeight + 1;
						}
						else
						{
							// The span includes the newline itself; paintRangeColored omits a
							// trailing '\n' when drawing.
							setLine(nLines, startWrapPos, i, lineStartX, ypos);
							maxWrappedWidth = (maxWrappedWidth > currentLineX) ? maxWrappedWidth : currentLineX;
							ypos += lineHeight;
							nLines++;
							lastPos = currentLineX;
							if (i == len - 1)
							{
								ypos++;
							}
							else
							{
								lineStartX = lastLineW;
								currentLineX = lastLineW;
								lastBreakPos = -1;
								startWrapPos = i + 1;
							}
						}
					}
					else if ((nLines > 0) && ((ch == ' ') || (ch == '\u00ad')) && (startWrapPos == i))
					{
						// skip spaces at the beginning of a wrapped line
						if (i == len - 1)
						{
							ypos++;
						}
						else
						{
							lineStartX = lastLineW;
							currentLineX = lastLineW;
							lastBreakPos = -1;
							startWrapPos = i + 1;
						}
					}
					else
					{
						// The next wrapped line can start right after this candidate.
						lastBreakPos = i + 1;
						if (i == len - 1)
						{
							// A span is recorded only when earlier lines exist; text that fits on
							// one line keeps no spans.
							if (nLines > 0)
							{
								setLine(nLines, startWrapPos, i, lineStartX, ypos);
								maxWrappedWidth = (maxWrappedWidth > currentLineX) ? maxWrappedWidth : currentLineX;
								nLines++;
								lastPos = currentLineX;
							}
							ypos += lineHeight + 1;
						}
					}
				}
				else
				{
					// the line does not fit in the current width
					boolean doBreak = false;
					// An overflowing space or soft hyphen may end the line just before itself.
					// Non-italic text subtracts one space width (also for a soft hyphen), and the
					// line must hold at least one char.
					if ((ch == ' ') || (ch == '\u00ad'))
					{
						int tmpwdt = currentLineX;
						if (!isItalic)
						{
							tmpwdt = tmpwdt - spaceWidth;
						}
						else
						{
							tmpwdt = lineStartX + measureChars(displayFont, startWrapPos, i - startWrapPos);
						}
						if ((tmpwdt <= contentWidth2) && (i - 1 >= startWrapPos))
						{
							maxWrappedWidth = (maxWrappedWidth > tmpwdt) ? maxWrappedWidth : tmpwdt;
							lastPos = tmpwdt;
							setLine(nLines, startWrapPos, i - 1, lineStartX, ypos);
							ypos += lineHeight;
							nLines++;
							lineStartX = lastLineW;
							currentLineX = lastLineW;
							lastBreakPos = -1;
							// skip the spaces that follow the break
							int backup3 = i + 1;
							while ((backup3 < len) && ((this.charAtPos(backup3) == ' ') || (this.charAtPos(backup3) == '\u00ad')))
							{
								backup3++;
								i++;
							}
							startWrapPos = i + 1;
							doBreak = true;
						}
					}

					if (doBreak == false)
					{
						// it didn't fit, back up to the last breakpos
						if (lastBreakPos != -1)
						{
							// cellWidth is the right edge before this segment was measured, so it
							// is the kept line's end. For example, cellWidth 80, currentLineX 110
							// and lastLineW 0 carry 30 to the new line.
							setLine(nLines, startWrapPos, lastBreakPos - 1, lineStartX, ypos);
							maxWrappedWidth = (maxWrappedWidth > cellWidth) ? maxWrappedWidth : cellWidth;
							ypos += lineHeight;
							nLines++;
							lastPos = cellWidth;
							lineStartX = lastLineW;
							startWrapPos = lastBreakPos;
							lastBreakPos = -1;
							if (!isItalic)
							{
								currentLineX = lastLineW + currentLineX - cellWidth;
							}
							else
							{
								currentLineX = lineStartX + measureChars(displayFont, startWrapPos, i - startWrapPos + 1);
							}

							if (currentLineX <= contentWidth2)
							{
								if ((ch != '\n') && (i != len - 1))
								{
									lastBreakPos = i + 1;
								}
								else
								{
									setLine(nLines, startWrapPos, i, lineStartX, ypos);
									maxWrappedWidth = (maxWrappedWidth > currentLineX) ? maxWrappedWidth : currentLineX;
									ypos += lineHeight;
									nLines++;
									lastPos = currentLineX;
									if (i == len - 1)
									{
										ypos++;
									}
									else
									{
										currentLineX = lastLineW;
										startWrapPos = i + 1;
									}
								}
							}
							else
							{
								// Even the carried segment is too wide, so it is split char by
								// char below.
								needReformat = true;
							}
						}
						else
						{
							// a single word is wider than the line
							needReformat = true;
							// When the line began right of the wrap start, the word is retried
							// from the wrap start. If it fits, cursorX itself moves there.
							if (lineStartX != lastLineW)
							{
								currentLineX -= lineStartX - lastLineW;
								if (currentLineX <= contentWidth2)
								{
									lineStartX = lastLineW;
									this.cursorX = lastLineW;
									needReformat = false;
									if ((ch != '\n') && (i != len - 1))
									{
										lastBreakPos = i + 1;
									}
									else
									{
										setLine(nLines, startWrapPos, i, lineStartX, ypos);
										maxWrappedWidth = (maxWrappedWidth > currentLineX) ? maxWrappedWidth : currentLineX;
										ypos += lineHeight;
										nLines++;
										lastPos = currentLineX;
										if (i == len - 1)
										{
											ypos++;
										}
										else
										{
											currentLineX = lastLineW;
											startWrapPos = i + 1;
										}
									}
								}
							}
						}
					}
				}
			}
			// break the pending text character by character
			if (needReformat)
			{
				needReformat = false;
				currentLineX = lineStartX;
				int charWidth = 0;
				// On overflow, the span ends at k - 1 and char k starts the next line. For
				// example, with a limit 50 and 12-pixel chars, the fifth char reaches 60, the span
				// keeps 48 and the new line starts at 12.
				for (int k = startWrapPos; k <= i; k++)
				{
					if (isItalic)
					{
						currentLineX = lineStartX + measureChars(displayFont, startWrapPos, k - startWrapPos + 1);
					}
					else
					{
						charWidth = displayFont.charWidth(this.charAtPos(k));
						currentLineX = currentLineX + charWidth;
					}
					if (currentLineX > contentWidth2)
					{
						setLine(nLines, startWrapPos, k - 1, lineStartX, ypos);
						if (isItalic)
						{
							lastPos = lineStartX + measureChars(displayFont, startWrapPos, k - startWrapPos);
						}
						else
						{
							lastPos = currentLineX - charWidth;
						}
						maxWrappedWidth = (maxWrappedWidth > lastPos) ? maxWrappedWidth : lastPos;
						ypos += lineHeight;
						nLines++;
						lineStartX = lastLineW;
						if (!isItalic)
						{
							currentLineX = lastLineW + charWidth;
						}
						startWrapPos = k;
					}
				}
				// If more text follows, the remainder stays pending with a break candidate after
				// i; otherwise it becomes the final span.
				if ((ch != '\n') && (i != len - 1))
				{
					lineStartX = lastLineW;
					lastBreakPos = i + 1;
				}
				else
				{
					setLine(nLines, startWrapPos, i, lineStartX, ypos);
					maxWrappedWidth = (maxWrappedWidth > currentLineX) ? maxWrappedWidth : currentLineX;
					ypos += lineHeight;
					nLines++;
					lastPos = currentLineX;
					if (i == len - 1)
					{
						ypos++;
					}
					else
					{
						lineStartX = lastLineW;
						currentLineX = lastLineW;
						lastBreakPos = -1;
						startWrapPos = i + 1;
					}
				}
			}
		}
		// One span measures width from cursorX, several spans from the wrap start to the widest
		// line end, and no spans from cursorX to the running x.
		if (nLines > 0)
		{
			endX = lastPos;
			if (nLines == 1)
			{
				setSize(endX - this.cursorX, ypos);
			}
			else
			{
				setSize(maxWrappedWidth - lastLineW, ypos);
			}
		}
		else
		{
			endX = currentLineX;
			setSize(endX - this.cursorX, ypos);
		}

		// Spans left from an earlier, longer layout are dropped from the end.
		if (lines != null)
		{
			int nLines2 = lines.size();
			if (nLines < nLines2)
			{
				for (int i = nLines2 - 1; i >= nLines; i--)
				{
					lines.removeElementAt(i);
				}
			}
		}
	}
	public final boolean hitTest(int x, int y)
	{
		// Span x values are absolute, while span y values are relative to originY.
		if ((lines == null) || (lines.size() == 0))
		{
			return OffscreenBuffer.containsPoint(x, y, originX, originY, width, height);
		}
		else
		{
			for (int i = 0; i < lines.size(); i++)
			{
				LineSpan ls = (LineSpan) lines.elementAt(i);
				OffscreenBuffer area = new OffscreenBuffer(ls.x, originY + ls.y, measureChars(style.font, ls.start, ls.end - ls.start + 1), style.font.getHeight());
				if (area.contains(x, y))
				{
					return true;
				}
			}
		}
		return false;
	}
	private final boolean isPlainAscii()
	{
		return CharArrays.hasNonSpace(this.text, 0, this.text.length);
	}
	public final boolean isInvisible()
	{
		if (((!isCollapsed()) && (getLength() != 0)) || hasFlag(512))
		{
			return false;
		}

		return true;
	}
	public final void paint(Graphics g)
	{
		if (isTextEmpty() || isInvisible())
		{
			return;
		}
		// Flag 1024 is set only for this call and cleared afterwards, so the swapped colors never
		// persist.
		if ((parent.isActiveChild(this)) || ((hasFlag(16384)) && (hasFlag(32768))))
		{
			setFlag(1024, true);
		}
		g.setFont(style.font);

		if ((lines != null) && (lines.size() != 0))
		{
			for (int i = 0; i < lines.size(); i++)
			{
				LineSpan ls = (LineSpan) lines.elementAt(i);
				// Subtracting originX converts the absolute span x into the local drawing
				// position.
				paintRange(g, ls.start, ls.end, ls.x - originX, ls.y);
			}
			setFlag(1024, false);
			return;
		}

		paintRange(g, 0, this.getLength() - 1, cursorX - originX, 0);
		setFlag(1024, false);
	}
	public final void paintRange(Graphics g, int start, int end, int topLeftX, int topLeftY)
	{
		// Without flag 1024 the glyphs are drawn in style.shadowColor; with it the colors swap, so
		// the fill uses shadowColor and the glyphs use textColor.
		paintRangeColored(g, start, end, topLeftX, topLeftY, style.shadowColor, style.textColor);
	}
	public final void paintRangeColored(Graphics g, int start, int end, int topLeftX, int topLeftY, int textColor, int color)
	{
		// selected text is painted with swapped colors
		if (hasFlag(1024))
		{
			int swap = color;
			color = textColor;
			textColor = swap;
		}
		if (hasFlag(1024))
		{
			g.setColor(color);
			int startX = topLeftX;
			int width = measureChars(style.font, start, end - start + 1);
			int spaceWidth = style.font.charWidth(' ');
			// With flag 128 the highlight extends left over the space reserved in layoutChildren.
			if (hasFlag(128) && (startX >= spaceWidth))
			{
				startX -= spaceWidth;
				width += spaceWidth;
			}

			g.fillRect(startX, topLeftY, width, style.font.getHeight());
		}
		g.setColor(textColor);
		if (hasFlag(4096))
		{
			// The array keeps the full range length, so a non-final soft hyphen leaves the default
			// zero char in its slot.
			char[] charBuf = new char[end - start + 1];

			int realIdx = 0;
			// soft hyphens are only drawn at the end of the range
			String forbidChar = "\u00ad";
			for (int idx = start; idx <= end; idx++)
			{
				char c;
				if ((c = this.charAtPos(idx)) != forbidChar.charAt(0))
				{
					charBuf[realIdx] = c;
				}
				else
				{
					if (idx == end)
					{
						charBuf[realIdx] = c;
					}
				}
				realIdx++;
			}
			g.drawChars(charBuf, 0, charBuf.length, topLeftX, topLeftY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// A range ending in '\n' or '\r' is drawn without that last char.
			char last = this.charAtPos(end);
			if ((last != '\n') && (last != '\r'))
			{
				g.drawChars(text, start, end - start + 1, topLeftX, topLeftY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawChars(text, start, end - start, topLeftX, topLeftY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The line length is the width of the whole range, including any char left out when
		// drawing.
		if (style.font.isUnderlined() && BrowserCanvas.needsSoftKeyFallback)
		{
			// The underline sits one pixel below the baseline and is drawn only when the font and
			// BrowserCanvas.needsSoftKeyFallback both ask for it.
			int uY = topLeftY + style.font.getBaselinePosition() + 1;
			g.drawLine(topLeftX, uY, topLeftX + measureChars(style.font, start, end - start + 1), uY);
		}
	}
	public final void setText(String s)
	{
		text = s.toCharArray();
	}
	public void appendText(char[] charList, int ndx, int charListLen, HtmlPageBuilder parser, TextStyle style, boolean forceWhitespace)
	{
		// Each call replaces style. The first call copies the chars; later calls grow the array,
		// adding a separating space when preformatted and the text so far ends in a non-whitespace
		// char.
		this.style = style;
		boolean lastItemWhitespace = true;

		try
		{
			int lastTextPos = 0;
			if (text == null)
			{
				text = new char[charListLen];
				System.arraycopy(charList, ndx, text, 0, charListLen);
			}
			else
			{
				lastItemWhitespace = false;
				int index1 = charListLen + (text.length);
				boolean addSpace = false;
				if (parser.preformatted && (text.length > 0) && !TextUtil.isWhitespace(text[text.length - 1]))
				{
					index1++;
					addSpace = true;
				}
				char[] newBuf = new char[index1];
				System.arraycopy(text, 0, newBuf, 0, text.length);
				lastTextPos = text.length;
				text = newBuf;
				if (addSpace)
				{
					text[lastTextPos] = ' ';
				}
				System.arraycopy(charList, ndx, text, (text.length) - charListLen, charListLen);
			}

			// lastItemWhitespace stays true only on the first append, so flag 128 is set only by a
			// first preformatted append.
			if (lastItemWhitespace && parser.preformatted)
			{
				this.setFlag(128, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void setLine(int index, int startCharPos, int endCharPos, int x, int y)
	{
		if (lines == null)
		{
			lines = new Vector(2, 2);
		}
		// Spans are reused by index; layoutChildren fills indexes in order, so index is at most
		// the current size.
		if (index < lines.size())
		{
			((LineSpan) lines.elementAt(index)).set(startCharPos, endCharPos, x, y);
		}
		else
		{
			lines.addElement(new LineSpan(startCharPos, endCharPos, x, y));
		}
	}
	public final int getMaxWidth()
	{
		// Returns contentWidth, the first word's width, filling all three caches on first use.
		if (contentWidth == -1)
		{
			computeWidths();
		}
		return contentWidth;
	}
	public final int getPreferredWidth()
	{
		if (maxWidth == -1)
		{
			computeWidths();
		}
		return maxWidth;
	}
	public final int getContentWidth()
	{
		if (minWidth == -1)
		{
			return computeWidths();
		}
		return minWidth;
	}
	public final int measureRange(int startPos, int len)
	{
		return measureChars(style.font, startPos, len);
	}
	/**
	 * For example, with "ab cd", letters 5 wide and a space 3 wide: the space gives minWidth and
	 * contentWidth 10, then minWidth becomes 10 + 2 = 12 and maxWidth 23 + 2 = 25.
	 */
	private int computeWidths()
	{
		int nChars = this.getLength();
		maxWidth = 0;
		minWidth = 0;
		contentWidth = 0;
		int nLongestWord = 0;
		boolean firstWord = true;
		for (int i = 0; i < nChars; i++)
		{
			char ch = this.charAtPos(i);
			int charWidth = style.font.charWidth(ch);
			// spaces, linefeeds and CJK ideographs end a word
			if ((ch == ' ') || (ch == '\n') || (ch >= '\u4e00' && ch <= '\u9FBF'))
			{
				// A break at index 0 seeds minWidth with that char's width.
				if (i == 0)
				{
					minWidth = charWidth;
				}
				minWidth = (nLongestWord > minWidth) ? nLongestWord : minWidth;
				if (firstWord == true)
				{
					contentWidth = minWidth;
					firstWord = false;
				}
				nLongestWord = 0;
				// A CJK ideograph ends the previous word and starts the next one with its own
				// width.
				nLongestWord = (ch >= '\u4e00' && ch <= '\u9FBF') ? charWidth : 0;
			}
			else
			{
				nLongestWord += charWidth;
			}
			maxWidth += charWidth;
		}
		minWidth = ((nLongestWord > minWidth) ? nLongestWord : minWidth) + padding;
		maxWidth += padding;
		if (firstWord == true)
		{
			contentWidth = minWidth;
		}
		return minWidth;
	}
	public final int getLineCount()
	{
		if ((lines == null) || (lines.size() < 1))
		{
			return 1;
		}
		return lines.size();
	}
	public final void setPosition(int x, int y)
	{
		super.setPosition(x, y);
		if (getLineCount() == 1)
		{
			originX = cursorX;
			width += cursorX - originX;
			return;
		}
		// For wrapped text the width changes by the wrap start minus the new x.
		width += getLastLineWidth() - x;
	}
	public final boolean isLinkText()
	{
		// A link item skips widening the width limit in layoutChildren.
		if ((parent != null) && (parent.parent != null) && (parent.parent instanceof TwoPaneLayout))
		{
			return true;
		}
		return false;
	}
	// moves the wrapped lines down so that the second line starts at y
	public final void moveWrappedLinesTo(int y)
	{
		int lineCount = getLineCount();
		if (lineCount > 1)
		{
			LineSpan second = (LineSpan) lines.elementAt(1);
			// Lines move only when y is more than one pixel below the second line. For example,
			// originY 10, second y 14 and target 30 give a delta of 6 for every span after the
			// first and for the height.
			if (y > originY + second.y + 1)
			{
				int delta = y - (originY + second.y);
				for (int i = 1; i < lineCount; i++)
				{
					((LineSpan) lines.elementAt(i)).y += delta;
				}
				height += delta;
			}
		}
	}

}
