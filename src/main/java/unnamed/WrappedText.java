/*
 * Holds a run of text and its style, and lays it out into line segments that wrap within a given
 * width. append gathers characters from the page builder. onPointerPressed performs the
 * line-breaking pass, filling segments with Segment records (character range, x, y) and setting
 * the size and lineWidth. paint, containsPoint, collectBoxes and the alignment methods then read
 * those segments, so layout must run before they are used. measure computes and caches the
 * preferred, minimum and first-line widths on demand, and flags3 holds bit state shared by layout
 * and painting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a Text that wraps to fit some width constraints.
 * <p>
 *   Text breaks (such as the &lt;br&gt; tag) are reflected as newline chars ('\n')
 * </p>
 */
public class WrappedText extends Widget  implements UiConstants {

    public char[] text;
    public TextStyle style = null;
    // bit flags: 1 = separate from preceding text with a space, 2 = collapsed, 4 = force show,
    // 8 = selected, 0x10 = last line stretch, 0x20 = soft hyphen in text
    public byte flags3 = 0;
    // the line segments of the wrapped text
    public Vector segments;
    /**
     * Set through setX with offset added; the layout pass moves it to startX when the text has to
     * begin on a fresh line.
     */
    private int x; // x position where the text starts
    // right edge of the last line, -1 if not laid out
    public int lineWidth = -1;
// the indent level (12 pixels each)
    public int indent = 0;
// offset added to the x position of the first line only
    public int offset = 0;
    // the x position of the indented lines of text
    public int startX;
    /**
     * Added to the height only when the text fits on the current line without creating any
     * segment.
     */
    public int extraHeight = 0;

    /**
     * Pixels added to both the measured minimum width and the preferred width.
     */
    private static int padding = 2;

    /**
     * Cached results of measure(); -1 means not measured yet.
     */
    private int maxLineWidth = -1;
    private int textWidth = -1;

    private int firstLineWidth = -1;

    public final boolean  isCollapsed() {
        return (flags3 & 2) != 0;
    }

    public final void setForceShow(boolean enable) {
        if (enable) {
            flags3 |= 4;
        } else {
            flags3 &= ~4;
        }
     }

    public boolean isFocused() {
        return false;
    }

    public final boolean isEmpty() {
        return (text == null || text.length == 0);
    }

    /**
     * Empty text skips the inherited markDirty call.
     */
    public final void markDirty() {
        if (text != null && text.length != 0) {
            super.markDirty();
        }
    }

    /**
     * Adds at most three rectangles: the first line, one box spanning every middle line, and the
     * last line. With five segments and a 10 px font, the middle box starts 10 px below the top
     * and is 30 px high.
     */
    public final void collectBoxes(Vector rects) {
        int numBoxes;
        if ((numBoxes = getLineCount()) > 3) {
            numBoxes = 3;
        }
        int lineHeight = style.font.getHeight();
        for (int i = 0; i < numBoxes; i++) {
            Rect r = new Rect();
            if (i != 0 && i != numBoxes - 1) {
                // the middle lines fill the whole width
                r.set(absoluteX(0), absoluteY(lineHeight), width, lineHeight * (segments.size() - 2));
            } else if (segments != null && segments.size() > 0) {
                Segment segment;
                int innerIndex = 0;
                // The last box uses the final segment and the first box uses segment zero; with a
                // single line both are the same segment.
                if (i == numBoxes - 1) {
                    innerIndex = segments.size() - 1;
                }
                segment = (Segment)segments.elementAt(innerIndex);
                // measureRange takes a character count, so end - start + 1 covers the segment's
                // inclusive end index.
                r.set(absoluteX(segment.x), absoluteY(segment.y), measureRange(segment.start, segment.end - segment.start + 1), lineHeight);
            } else {
                // Without segments, the whole widget bounds form the box.
                r.set(absoluteX(0), absoluteY(0), width, height);
            }
            rects.addElement(r);
        }
    }

    public final void setX(int x) {
        // The offset applies only to the first line; wrapped lines start at startX instead.
        this.x = x + offset;
    }

    /**
     * Returns where the first line ends only when that line sits at y 0, -1 when the first segment
     * starts lower, and lineWidth when there are no segments.
     */
    public final int getRightEdge() {
        int rightX = -1;
        if (segments != null && segments.size() > 0) {
            Segment segment;
            if ((segment = (Segment)segments.elementAt(0)).y == 0) {
                int segWidth = measureRange(segment.start, segment.end - segment.start + 1);
                rightX = segment.x + segWidth;
            }
        } else {
            rightX = lineWidth;
        }
        return rightX;
    }

    public final int getRight() {
        return lineWidth;
    }

    /**
     * Width of the whole text on one line, with no wrapping and no padding.
     */
    public final int getLayoutWidth() {
        return style.font.charsWidth(text, 0, text.length);
    }

    public final int getLayoutHeight() {
        // One font line plus one pixel, the same step layout uses when the text must begin on a
        // new line.
        return style.font.getHeight() + 1;
    }

    public final int getPreferredHeight() {
        if (height != 0) {
            return style.font.getHeight() + 1;
        }
        return 0;
    }

    public final Point getPosition() {
        return new Point(x, posY);
    }

    public final void setLastLineStretch(boolean enable) {
        if (enable) {
            flags3 |= 0x10;
        } else {
            flags3 &= ~0x10;
        }
    }

    /**
     * With the stretch bit set and more than one segment, the bottom is taken at the last line's
     * baseline; otherwise it is the first line's baseline.
     */
    public final int getBottom() {
        int y = posY + style.font.getBaselinePosition();
        if (segments != null && segments.size() > 1) {
            if ((flags3 & 0x10) != 0) {
                return y + ((Segment)segments.elementAt(segments.size() - 1)).y;
            } else {
                return y;
            }
        }
        return y;
    }

    /**
     * With the stretch bit set and several lines, only the last segment moves down and the height
     * grows by delta, so earlier lines stay put while the parent is told the new bottom.
     */
    public final void shiftY(int delta) {
        if ((flags3 & 0x10) != 0) {
            if (segments == null || segments.size() <= 1) {
                super.shiftY(delta);
                return;
            }
            Segment lastSegment = (Segment)segments.elementAt(segments.size() - 1);
            Segment lastSegment0 = lastSegment;
            lastSegment0.y += delta;
            height += delta;
            if (parent != null) {
                parent.updateExtent(getBottom());
            }
        } else {
            super.shiftY(delta);
        }
    }

    /**
     * Segmented text is realigned line by line; unsegmented text is just widened and moved right
     * by delta.
     */
    public final void adjustPosition(int align, int delta, boolean ignoreFirstLine) {
        if (segments != null && segments.size() > 0) {
            alignSegments(align, delta, ignoreFirstLine);
        } else {
            width += delta;
            x += delta;
        }
    }

    /**
     * Unless ignoreFirstLine is set, the final segment is only shifted by delta and then left out
     * of the realignment loop.
     */
    private void alignSegments(int align, int delta, boolean ignoreFirstLine) {
        Segment segment = null;
        int segShift = 0;
        int endSegment = segments.size() - 1;
        if (!ignoreFirstLine) {
            if ((segment = (Segment)segments.elementAt(endSegment)) != null) {
                segment.x += delta;
            }
            --endSegment;
        }

        for (int i = 0; i <= endSegment; ++i) {
            if ((segment = (Segment)segments.elementAt(i)) != null) {
                int segWidth = measureRange(segment.start, segment.end - segment.start + 1);
                // Any alignment other than right or center leaves the line where it is, even when
                // delta is nonzero.
                segShift = 0;
                if (align == AlignedElement.ALIGN_RIGHT) {
                    // Right alignment moves a line by the free space at its right end plus delta;
                    // for width 100, a 60 px line at x 0 with delta 0 moves by 41.
                    segShift = width - segWidth - segment.x + 1 + delta;
                } else if (align == AlignedElement.ALIGN_CENTER) {
                    // Centering moves a line by half of that free space, so the same 60 px line in
                    // width 100 moves by 20.
                    segShift = (width - segWidth - segment.x + 1) / 2 + delta;
                }
                segment.x += segShift;
            }
        }
    }

    /**
     * Breaks the text into lines in a single walk, measuring from the last break point. Each
     * finished line becomes a Segment at x segment_startx and y accumHeight, relative to this
     * item. Breaks fall at spaces, newlines and soft hyphens, and a word with no break point that
     * still overflows is split character by character. Each line adds the font height and the
     * final line one extra pixel; a single line takes its width from x, several lines from startX.
     */
    public final void onPointerPressed( int maxWidth, int accumHeight) {
        boolean attachBuffer = false;

        Font currFont = style.font;
        // Italic widths are always measured over the whole run from the segment start instead of
        // being summed piece by piece.
        final boolean isItalic = (currFont.getStyle() == Font.STYLE_ITALIC);
        int newlen = 0; // number of segments added
        int spaceWidth = (style != null ? style.font.charWidth(' ') : 3);
        int lineHeight = currFont.getHeight();

        // Empty text takes a zero-width box one line high and ends where it begins.
        if (text.length == 0) {
            lineWidth = x;
            setSize(0, lineHeight + 1);
            return;
        }
        // Earlier segments are discarded so each pass starts with an empty line list.
        getKey();

        setLastLineStretch(false);
        lineWidth = -1;
        // the height is measured from the top of this block; the incoming value is not used
        accumHeight = 0;

        flags3 &= ~2;
        startX = 0;
        // Integer.MIN_VALUE marks an unset parent value; otherwise that value becomes the x where
        // wrapped lines start.
        if (((ItemContainer)parent).cachedWidth != Integer.MIN_VALUE) {
            startX = ((ItemContainer)parent).cachedWidth;
        }
        final int px_indentInterval = 12;
        int indentLen = px_indentInterval * indent;
        startX += indentLen;
        int max = maxWidth;
        // Outside a table, the right limit is shifted by the same parent value as startX, keeping
        // both on one origin.
        if (!isInsideTable() && ((ItemContainer)parent).cachedWidth != Integer.MIN_VALUE) {
            max += ((ItemContainer)parent).cachedWidth;
        }

        // When x is already at or past the limit, the text begins on a new line at startX.
        if (x >= max) {
            x = startX;
            // no room left on the current line: start on the next one
            accumHeight += getLayoutHeight();
        } else if (indentLen > 0 && x < indentLen) {
            // An indented item that would start left of its indent is moved to startX.
            x = startX;
        }

        // Bit 1 puts a space before text that follows other content on the line; if that space
        // alone passes the limit, fittedWidth starts at max.
        if ((flags3 & 1) != 0 && x > startX && indentLen <= 0) {
            x += spaceWidth;
            if (x > max) {
                attachBuffer = true;
            }
        } else if (x <= startX && (flags3 & 4) == 0 && !CharArrays.hasNonSpace(text, 0, text.length)) {
            // Whitespace-only text at the start of a line is collapsed unless bit 4 forces it to
            // show.
            flags3 |= 2;
            // nothing is displayed if the item is only whitespace
            lineWidth = x;
            setSize(0, lineHeight + 1);
            return;
        }

        // the x position where the current segment starts
        int segment_startx = x;

        // the index where the current segment starts
        int segment_start = 0;

        // nextLineWidth is the running right edge of the current line, fittedWidth the widest line
        // seen so far, and currentRightEdge the right edge of the most recently finished line.
        int nextLineWidth = x;
        int fittedWidth = nextLineWidth;
        int currentRightEdge = nextLineWidth;
        boolean pushBack = false;
        if (attachBuffer) {
            fittedWidth = max;
        }
        // Index just after the last break that still fit, or -1 when the current line has none
        // yet.
        int lastBreak = -1;

        for (int k = 0; k < text.length; k++) {
            char curr = text[k];
            int previousWidth = nextLineWidth;

            // Widths are measured only at candidate break characters and at the last character,
            // not after every letter.
            if (curr == ' ' || curr == '\n' || k == text.length - 1 || curr == '\u00AD') {
                if (curr == '\u00AD' && (flags3 & 0x20) == 0) {
                    flags3 |= 0x20;
                    }
                if (isItalic) {
                    nextLineWidth = segment_startx + currFont.charsWidth(text, segment_start, k - segment_start + 1);
                } else {
                    if (lastBreak == -1) {
                        // Without a break point the run since the segment start is added;
                        // otherwise only the piece after the last break is added, because the
                        // width before it is already in nextLineWidth.
                        nextLineWidth += currFont.charsWidth(text, segment_start, k - segment_start + 1);
                    } else {
                        // measure only from the last break point that fitted
                        nextLineWidth += currFont.charsWidth(text, lastBreak, k - lastBreak + 1);
                    }
                }
                // The run fits: a newline closes the line, a space at the start of a wrapped line
                // is skipped, and anything else is noted as a break point.
                if (nextLineWidth <= max) {
                    if (curr == '\n') {
                        // if there's a newline as the last character
                        if (k == text.length - 1 && newlen <= 0) {
                            // A trailing newline on text that produced no segment adds only a line
                            // height and a pixel.
                            accumHeight += lineHeight + 1;
                        } else {
                            // add the last bit of the text until the newline
                            addSegment(segment_start, k, segment_startx, accumHeight);
                            fittedWidth = fittedWidth > nextLineWidth ? fittedWidth : nextLineWidth;

                            accumHeight += lineHeight;
                            currentRightEdge = nextLineWidth;
                            ++newlen;
                            // At the end of the text only the closing pixel is added; otherwise
                            // the next line starts at startX just after the newline.
                            if (k == text.length - 1) {
                                ++accumHeight;
                            } else {
                                segment_startx = startX;
                                nextLineWidth = startX;
                                lastBreak = -1;
                                segment_start = k + 1;
                            }
                        }
                        continue;
                    }
                    // ignore spaces at the beginning of segments
                    if (newlen > 0 && (curr == ' ' || curr == '\u00AD') && segment_start == k) {
                        // A space that would start a wrapped line is skipped by moving the segment
                        // start past it.
                        if (k == text.length - 1) {
                            ++accumHeight;
                            continue;
                        }
                        segment_startx = startX;
                        nextLineWidth = startX;
                        lastBreak = -1;
                        segment_start = k + 1;
                        continue;
                    }
                    // if space and fits, note the fact
                    lastBreak = k + 1;
                    // The last character ends the text: once a line has wrapped, the remaining
                    // words become the final segment; if nothing wrapped, no segment is created
                    // and lineWidth later comes from nextLineWidth.
                    if (k == text.length - 1 ) {
                        // add any chunk of words previously switched to a new line
                        if (newlen > 0) {
                            addSegment(segment_start, k, segment_startx, accumHeight);
                            fittedWidth = fittedWidth > nextLineWidth ? fittedWidth : nextLineWidth;
                            currentRightEdge = nextLineWidth;
                            ++newlen;
                        }
                        accumHeight += lineHeight + 1;
                        continue;
                    }
                } else {
                    // the line overflows; a space or soft hyphen may break just before itself
                    if ((curr == ' ' || curr == '\u00AD')) {
                        // Dropping the trailing space may bring the line back under the limit;
                        // with max 100, nextLineWidth 103 and a space width of 4, this gives 99,
                        // so the line ends just before the space.
                        int preSpaceX = nextLineWidth;
                        if (!isItalic) {
                            preSpaceX -=  spaceWidth; // strip space @ the end of line
                        } else {
                            preSpaceX = segment_startx + currFont.charsWidth(text, segment_start, k - segment_start);
                            }
                       if (preSpaceX <= max) { //  <-- normal break
                           currentRightEdge =  preSpaceX;
                           fittedWidth = fittedWidth > currentRightEdge ? fittedWidth : currentRightEdge;
                           addSegment(segment_start, k - 1, segment_startx, accumHeight);
                           accumHeight += lineHeight;
                           ++newlen;
                           segment_startx = startX;
                           nextLineWidth = startX;
                           lastBreak = -1;
                           segment_start = k + 1;
                            // remove any skipped spaces
                           while (segment_start < text.length  && ((curr = text[segment_start]) == ' ' ||  curr == '\u00AD')) {
                               // k advances together with segment_start, so the outer loop does
                               // not process the skipped spaces again.
                               ++k;
                               ++segment_start;
                           }
                           continue;
                       }
                    }

                    if (lastBreak != -1) { // if at least one break point has been encountered in the text
                        // break at the last break point; previousWidth is the width up to it
                        addSegment(segment_start, lastBreak - 1, segment_startx, accumHeight);
                        // previousWidth is nextLineWidth before this piece was added, which is the
                        // right edge at the last break.
                        fittedWidth = fittedWidth > previousWidth ? fittedWidth : previousWidth;

                        accumHeight += lineHeight;
                        ++newlen;
                        currentRightEdge = previousWidth;
                        segment_startx = startX;
                        segment_start = lastBreak;
                        lastBreak = -1;
                        // set up next segment
                        if (!isItalic) {
                            // The overflowing piece moves to the new line and keeps its own width:
                            // before 95 and after 120 give 25, so with startX 0 the new line
                            // reaches 25.
                            nextLineWidth = startX + nextLineWidth - previousWidth;
                        } else {
                            nextLineWidth = segment_startx + currFont.charsWidth(text, segment_start, k - segment_start + 1);
                        }
                        // the leftover part may fit on the new line
                        if (nextLineWidth <= max) {
                            // If that piece ends at a newline or at the end of the text it is
                            // closed as a segment now; otherwise it becomes the new last break
                            // point.
                            if (curr == '\n' || k == text.length - 1) {
                                addSegment(segment_start, k, segment_startx, accumHeight);
                                fittedWidth = fittedWidth > nextLineWidth ? fittedWidth : nextLineWidth;

                                accumHeight += lineHeight;
                                ++newlen;
                                currentRightEdge = nextLineWidth;
                                if (k == text.length - 1) {
                                    ++accumHeight;
                                } else {
                                    nextLineWidth = startX;
                                    segment_start = k + 1;
                                }
                                continue;
                            } else {
                                lastBreak = k + 1;
                                continue;
                            }
                        } else {
                            // The moved piece alone is wider than the line, so it is split by
                            // characters below.
                            pushBack = true;
                        }
                    } else {
                        // handles the case where the current word has no break point in the text
                        if (segment_startx != startX) {
                            // the current word will have to be shifted to the next line
                            segment_startx = startX;
                            accumHeight += lineHeight;
                            ++newlen;
                            currentRightEdge = nextLineWidth = segment_startx + currFont.charsWidth(text, segment_start, k - segment_start + 1);
                            addSegment(segment_start, k, segment_startx, accumHeight);
                        }
                        // the word may still be too long for a line of its own
                        pushBack = true;
                    }
                }

            }

            // break the remaining text character by character
            if (pushBack) {
                pushBack = false;
                int l = 0;
                int c = 0;

                // Widths are rebuilt one character at a time from the segment's x, and the
                // character that passes max starts the next line.
                nextLineWidth = segment_startx;
                // run through remainder
                for (c = segment_start; c <= k; c++) {

                    if (isItalic) {
                        nextLineWidth = segment_startx + currFont.charsWidth(text, segment_start, c - segment_start + 1);
                    } else {
                        l = currFont.charWidth(text[c]);
                        nextLineWidth += l;
                    }

                    // if the addition of the next character goes over...
                    if (nextLineWidth > max) {
                        // Everything before the overflowing character c fills the current line.
                        addSegment(segment_start, c - 1, segment_startx, accumHeight);

                        // if italic, use charsWidth above, otherwise just remove the length of the next char
                        if (isItalic) {
                            // The italic right edge is measured again over the run before c rather
                            // than found by subtraction.
                            currentRightEdge = segment_startx + currFont.charsWidth(text, segment_start, c - segment_start);
                        } else {
                            currentRightEdge = nextLineWidth - l;
                        }

                        fittedWidth = fittedWidth > currentRightEdge ? fittedWidth : currentRightEdge;
                        accumHeight += lineHeight;
                        ++newlen;
                        segment_startx = startX;
                        if (!isItalic) {
                            // The overflowing character is the first on the new line, so its width
                            // is already counted.
                            nextLineWidth = segment_startx + l;
                        }
                        segment_start = c;
                    }
                }
                // The remaining characters form the last segment when they end at a newline or at
                // the end of the text; otherwise they stay open and k + 1 is noted as a break
                // point.
                if (curr == '\n' || k == text.length - 1) {
                    addSegment(segment_start, k, segment_startx, accumHeight);
                    fittedWidth = fittedWidth > nextLineWidth ? fittedWidth : nextLineWidth;
                    accumHeight += lineHeight;
                    ++newlen;
                    currentRightEdge = nextLineWidth;

                    // if it's the end of the text, increment by an extra pixel
                    if (k == text.length - 1) {
                        ++accumHeight;
                        continue;
                    }

                    segment_startx = startX;
                    nextLineWidth = startX;
                    segment_start = k + 1;
                    lastBreak = -1;
                } else {
                    segment_startx = startX;
                    lastBreak = k + 1;
                }
            }
        }

        // When segments were created, the right edge of the last finished line becomes lineWidth.
        if (newlen > 0) {
            lineWidth = currentRightEdge;

            // if only 1 line...
            if (newlen == 1) {
                // set the width from the start position to the end of the line
                setSize(lineWidth - x, accumHeight);
                return;
            }

            // if multiple lines, measure from the indented start
            maxWidth = fittedWidth - startX;
            // With several lines the width runs from startX to the widest right edge, so startX 12
            // and a widest edge of 150 give 138.
            setSize(maxWidth, accumHeight);
            return;
        }

        // No segment was made: the text sits on the current line from x to nextLineWidth, and only
        // this case adds extraHeight.
        lineWidth = nextLineWidth;
        setSize(lineWidth - x, accumHeight + extraHeight);
        return;
    }

    /**
     * Checks to see if the given x/y coords
     * intersect with *ANY* of the bounds for the segments.
     */
    public final boolean containsPoint(int x, int y) {

        if (segments != null && segments.size() != 0) {
            int s = 0;
            while (s < segments.size()) {
                Segment segment = (Segment)segments.elementAt(s);

                // Each segment's box uses its own x, posY plus its y offset, the width of its
                // characters and one font height.
                Rect segRect = new Rect(segment.x, posY + segment.y, style.font.charsWidth(text, segment.start, segment.end - segment.start + 1), style.font.getHeight());
                if (segRect.contains(x, y)) {
                    return true;
                }
                ++s;
            }
            return false;
        } else {
            // if not broken up into segments, use the whole bounds
            return Rect.intersects(x, y, posX, posY, width, height);
        }
    }

    /**
     * Paints the text, segment by segment when it is wrapped.
     */
    public void paint(Graphics g) {

        // Bit 4 forces painting even for empty or collapsed text.
        if (((flags3 & 4) == 0) && (text.length == 0 || isCollapsed())) {
            return;
        }

        // Bit 8 marks the selection only for this paint call and is cleared on both return paths.
        if (parent.isSelected(this)) {
            flags3 |= 8;
        }
        g.setFont(style.font);

        // use segments so we don't have to recalculate lines every time
        if (segments != null && segments.size() != 0) {
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = (Segment)segments.elementAt(i);
                // Each segment's x is drawn relative to posX, at its own line offset.
                paintSegment(g, segment.start, segment.end, segment.x - posX, segment.y);
            }
            flags3 &= ~8;
            return;
        }
        // Unwrapped text is drawn from x, relative to posX, on the top row.
        paintSegment(g, 0, text.length - 1, x - posX, 0);
        flags3 &= ~8;
    }

    public void paintSegment(Graphics g, int start, int end, int x, int y) {
        paintSegmentColored(g, start, end, x, y, style.width, style.leftPadding);
    }

    /**
     * Draws a range of the text; when selected, the colours are swapped
     * and the background is filled.
     */
    public final void paintSegmentColored(Graphics g, int start, int end, int x, int y, int fgColor, int bgColor) {
        int bg, fg;
        // When selected the two colours swap, so the text is drawn in bgColor over a box filled
        // with fgColor.
        if ((flags3 & 8) != 0) {
            bg = fgColor;
            fg = bgColor;
        } else {
            bg = bgColor;
            fg = fgColor;
        }

        if ((flags3 & 8) != 0) {
            g.setColor(bg);
            int widthX = x;
            int width = style.font.charsWidth(text, start, end - start + 1);
            int space = style.font.charWidth(' ');
            // With the leading-space bit set and no indent, the highlight extends left by one
            // space width to cover the separator that layout inserted.
            if ((flags3 & 1) != 0 && indent == 0 && widthX >= space) {
                widthX -= space;
                width += space;
                }
            g.fillRect(widthX, y, width, style.font.getHeight());
        }

        g.setColor(fg);
        // Layout sets bit 0x20 when the text holds a soft hyphen.
        if ((flags3 & 0x20) != 0) {
            final String crack = "" + '\u00AD';
            final char c_crack = crack.charAt(0);

            // The copy has the drawn range's length, and a soft hyphen's slot is filled only at
            // the end of the range; elsewhere that slot keeps the array's default char.
            char[] cracked = new char[end - start + 1]; // only as big as the text to be drawn!
            char curr;
            int z = 0;
            for (int i = start; i <= end; ++i) {
                if ( ( curr = text[i] ) != c_crack) {
                    cracked[z] = curr;
                } else {
                    // a soft hyphen is only kept at the end of the segment
                    if (i == end) {
                        cracked[z] = curr;
                    }
                }
                ++z;
            }

            g.drawChars(cracked, 0, cracked.length, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawChars(text, start, end - start + 1, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Underlining needs both an underlined font and the canvas's static useSoftKeyOverlay
        // flag; the line sits one pixel below the baseline.
        if (style.font.isUnderlined() && BrowserCanvas.useSoftKeyOverlay) {
            // draw underline
            final int line = y + style.font.getBaselinePosition()+ 1;
            g.drawLine(x, line, x + style.font.charsWidth(text, start, end - start + 1), line);
        }
    }


    public void append(char[] text, int start, int length, HtmlPageBuilder pageBuilder, TextStyle style, boolean breakLines) {
        // The style is replaced on every call, so the style of the last appended run applies to
        // the whole text.
        this.style = style;

        // The page builder's inCdata state decides the leading-space bit 1 for this item.
        if (pageBuilder.inCdata) {
            flags3 |= 1;
        } else {
            flags3 &= ~1;
        }

        try {

            if (this.text == null) {
                this.text = new char[length];
                System.arraycopy(text, start, this.text, 0, length);
            } else {
                char[] buf;
                int length0;
                int length1 = (buf = this.text).length + length;
                boolean requiresNonSpace = false;
                // While inCdata, a space is inserted between the existing text and the new run
                // unless the existing text already ends in whitespace, so "ab" plus "cd" becomes
                // "ab cd".
                if (pageBuilder.inCdata && buf.length > 0 && !StringUtil.isSpace(this.text[buf.length - 1])) {
                    // separate the appended text with a space
                    requiresNonSpace = true;
                    length1++;
                }
                this.text = new char[length1];
                System.arraycopy(buf, 0, this.text, 0, buf.length);
                if (requiresNonSpace) {
                    this.text[buf.length] = ' ';
                }

                // length0 is where the new run begins, after any inserted space.
                length0 = length1 - length;
                System.arraycopy(text, start, this.text, length0, length);
            }
        } catch (Exception ze) {
            ze.printStackTrace();
        }
    }

    /**
     * Clears the previous line segments and keeps the Vector for reuse.
     */
    private void getKey() {
        if (segments != null) {
            segments.removeAllElements();
        }
    }

    private void addSegment(int start, int end, int indexInItem, int height) {
        if (segments == null) {
            // The vector starts with room for two segments and grows by two.
            segments = new Vector(2, 2);
        }
        segments.addElement(new Segment(start, end, indexInItem, height));
    }

    /**
     * The three width getters share one measure() pass, and getMinWidth returns that pass's result
     * directly.
     */
    public final int getFirstLineWidth() {
        if (firstLineWidth == -1) {
            measure();
        }
        return firstLineWidth;
    }

    public final int getPreferredWidth() {
        if (textWidth == -1) {
            measure();
        }
        return textWidth;
    }

    public final int getMinWidth() {
        if (maxLineWidth == -1) {
            return measure();
        }
        return maxLineWidth;
    }

    /**
     * The second argument is a character count, not an end index.
     */
    public final int measureRange(int start, int end) {
        return style.font.charsWidth(text, start, end);
    }

    /**
     * Walks the text once: textWidth sums every character, maxLineWidth keeps the widest word
     * between spaces or newlines, and firstLineWidth records the widest word up to the first
     * break. Only textWidth and maxLineWidth receive the padding.
     */
    private int measure() {
        textWidth = 0;
        maxLineWidth = 0;
        firstLineWidth = 0;
        int l;
        int width=0;
        boolean firstBreak = true;
        for (int k = 0; k < text.length; k++) {
            char curr = text[k];
            l = style.font.charWidth(curr);
            if (curr == ' ' || curr == '\n') {
                if (k == 0) {
                    // A leading space or newline seeds the minimum width with its own width.
                    maxLineWidth = l;
                }
                maxLineWidth = width > maxLineWidth ? width : maxLineWidth;
                if (firstBreak) {
                    firstLineWidth = maxLineWidth;
                    firstBreak = false;
                }
                width = 0;
            } else {
                width += l;
            }
            textWidth += l;
        }
        maxLineWidth = (width > maxLineWidth ? width : maxLineWidth) + padding;
        // long text gets a minimum width relative to the screen width
        int screenWidth = BrowserCanvas.getInstance().getBarWidth();
        // Long text is given a wider minimum. With a bar width of 176, text over 352 px wide gets
        // at least 176; text over 176 px wide gets at least 88.
        if (maxLineWidth < screenWidth && textWidth > 2 * screenWidth) {
             maxLineWidth = screenWidth;
        } else if (maxLineWidth < screenWidth/2 && textWidth > screenWidth) {
             maxLineWidth = screenWidth/2;
        }
        textWidth += padding;

        // Text with no break uses the minimum width as its first-line width.
        if (firstBreak) {
            firstLineWidth = maxLineWidth;
        }
        return maxLineWidth;
    }

    public final int getLineCount() {
        if (segments != null && segments.size() >= 1) {
            return segments.size();
        } else {
            return 1;
        }
    }

    /**
     * For a single line, posX moves to x minus offset and the width grows by offset; for several
     * lines, the width grows by startX minus the given posX.
     */
    public final void setPosition(int posX, int posY) {
        super.setPosition(posX, posY);
        int numLines;
        if ((numLines = getLineCount()) == 1) {
            this.posX = x - offset;
            width += x - this.posX;
        } else {
            width += startX - posX;
        }
    }

    /**
     * True when the grandparent is a SplitLayout; layout then leaves the right limit unshifted.
     */
    public final boolean isInsideTable() {
        if (parent != null && parent.parent != null && parent.parent instanceof SplitLayout) {
            return true;
        }
        return false;
    }

    /**
     * Moves every line after the first down so the second line starts at y, but only when y lies
     * more than one pixel below it. With the second line at posY + 12 and y = posY + 20, the lines
     * from the second one move by 8 and the height grows by 8.
     */
    public final void shiftLinesFrom(int y) {
        int lines;
        if ((lines = getLineCount()) > 1 &&
            y > posY + ((Segment)segments.elementAt(1)).y +  1) {
            int delta = y - (posY + ((Segment)segments.elementAt(1)).y);
            for (int k = 1; k < lines; k++) {
                ((Segment)segments.elementAt(k)).y += delta;
            }
            height += delta;
        }
    }



}
