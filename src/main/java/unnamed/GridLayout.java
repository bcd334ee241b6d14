/*
 * Lays out RowLayout children as a table whose row and column counts come from attributes, plus an
 * optional list of Section items stacked above or below the table. A builder calls addCell to open
 * each row at the current child count, adds that row's children, and then calls closeRow, so every
 * row is a contiguous range of child indices. layoutCells turns those ranges into the cells grid,
 * using each child's gapX as its column span and gapY as its row span. It sizes the columns from
 * the cells' measured values, then either stretches the table to the available width or wraps each
 * row onto several lines when it is too wide, and finally sizes and positions every placed child.
 * layoutChildren skips this work while the child count is unchanged; removeChild and
 * invalidateLayout make it run again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridLayout extends Container implements Drawable {
    /**
     * Gap in pixels between columns and between rows in the fitted layout. Negative attribute
     * values are clamped to 0, and 0 turns off every spacing addition.
     */
    private int spacing = 0;
    /**
     * Current width of each column. It is rebuilt on every layoutCells call and grown by
     * distributeSpace.
     */
    private int[] colWidths;
    /**
     * Upper bound each column may grow to when distributeSpace runs limited. Integer.MAX_VALUE
     * marks a column that no single-column cell has measured yet.
     */
    private int[] colMaxWidths;
    /**
     * Height of each row in the fitted layout. It comes from single-row cells and is then raised
     * by cells that span several rows.
     */
    private int[] rowHeights;
    /**
     * First child index of each row, or -1 while addCell has not opened the row. rowEnd holds the
     * last index and stays -1 until closeRow runs.
     */
    private int[] rowStart;
    private int[] rowEnd;
    /**
     * Per-row alignment: bits 0-2 hold the horizontal value and the bits above them hold the
     * vertical value.
     */
    private int[] rowFlags;
    /**
     * Grid of child indices by [row][column]: -1 for an empty cell, -2 for a cell covered by a
     * span that starts elsewhere, otherwise the index of the child that starts there.
     */
    private int[][] cells;
    private int columnCount = 0;
    private int rowCount = 0;
    /**
     * Section children, kept apart from the container's own child list so they are laid out and
     * placed after the table cells.
     */
    private Vector children2;

    /**
     * Reads spacing, column count and row count from attrs. Both counts stay 0 when their keys are
     * absent; that leaves the row arrays empty and makes addCell ignore every call. Any exception
     * while reading is swallowed, leaving the fields as far as they were set.
     */
    public GridLayout(int tag, Attributes attrs, int width, int height) {
        super(width, height, 4);
        try {
            this.spacing = attrs.decimalByKey(10818);
            if (this.spacing < 0) {
                this.spacing = 0;
            }
            if (attrs.containsKey(10728)) {
                this.columnCount = attrs.decimalByKey(10728);
            }
            if (attrs.containsKey(13602)) {
                this.rowCount = attrs.decimalByKey(13602);
            }
            // Every row starts unopened, with start and end at -1 and no alignment bits.
            this.rowStart = new int[this.rowCount];
            this.rowEnd = new int[this.rowCount];
            this.rowFlags = new int[this.rowCount];
            for (int row = 0; row < this.rowCount; ++row) {
                this.rowStart[row] = -1;
                this.rowEnd[row] = -1;
                this.rowFlags[row] = 0;
            }
            this.bgColor = width;
        } catch (Exception e) {
        }
    }

    /**
     * Opens the next row. If closeRow was not called for the previously opened row, that row is
     * closed first. The new row starts at the index the next added child will receive, and calls
     * beyond rowCount rows are ignored. Example: with rowStart [0, 3, -1] and 5 children, row 1 is
     * closed at index 4 and row 2 starts at 5.
     */
    public final void addCell(int align, int valign) {
        int row;
        if ((row = this.findOpenRow()) >= 0 && this.rowEnd[row] == -1) {
            this.closeRow();
        }
        if (++row >= this.rowCount) {
            return;
        }
        this.rowStart[row] = this.getChildCount();
        setRowAlign(row, align);
        setRowValign(row, valign);
    }

    /**
     * Ends the most recently opened row at the last existing child and marks that child focused. A
     * row must have been opened first: with none open, findOpenRow gives -1 and the array store
     * throws.
     */
    public final void closeRow() {
        int last = this.getChildCount() - 1;
        this.rowEnd[this.findOpenRow()] = last;
        if (last >= 0) {
            Item2 lastChild;
            (lastChild = this.getChild(last))
                    .setFocused(true);
        }

    }

    /**
     * Returns the last opened row, which is the row before the first one whose start is still -1,
     * or the final row when all rows are open. Example: rowStart [0, 3, -1, -1] gives 1, and no
     * opened row gives -1.
     */
    private int findOpenRow() {
        for (int row = 0; row < this.rowCount; ++row) {
            if (this.rowStart[row] == -1) {
                return row - 1;
            }
        }

        return this.rowCount - 1;
    }

    /**
     * -8 clears bits 0-2; the new horizontal value is then masked to 3 bits and stored there.
     */
    private void setRowAlign(int row, int align) {
        this.rowFlags[row] &= -8;
        this.rowFlags[row] |= align & 7;
    }

    private int getRowAlign(int row) {
        return this.rowFlags[row] & 7;
    }

    /**
     * Keeps only the horizontal bits and stores valign shifted up by 3. Example: align 2 followed
     * by valign 1 leaves the flags at 10.
     */
    private void setRowValign(int row, int valign) {
        this.rowFlags[row] &= 7;
        this.rowFlags[row] |= valign << 3 & -8;
    }

    /**
     * Drops the horizontal bits and shifts back down, so a stored valign of 1 reads back as 1.
     */
    private int getRowValign(int row) {
        return (this.rowFlags[row] & -8) >> 3;
    }

    /**
     * Resets every row's layout tree before handing the removal to the container.
     */
    public final void removeChild(Item2 child) {
        this.getLayout().laidOut = -1;
        int count = this.getChildCount();

        // Each child is cast to RowLayout; addChild passes only RowLayout items on to the
        // container list, so the cast holds for children added through it.
        for (int i = 0; i < count; ++i) {
            RowLayout row;
            (row = (RowLayout) this.getChild(i)).resetLayoutTree();
        }

        super.removeChild(child);
    }

    /**
     * Routes RowLayout items into the table's child list and Section items into children2, which
     * is created on first use, with this grid as their parent. Any other item is dropped without
     * effect.
     */
    public final void addChild(Item2 child) {
        if (child instanceof RowLayout) {
            super.addChild(child);
        } else if (child instanceof Section) {
            if (this.children2 == null) {
                this.children2 = new Vector(1, 2);
            }

            this.children2.addElement(child);
            child.parent = this;
        }

    }

    /**
     * Grows columns first..last until their summed width reaches target and returns the resulting
     * sum; if the sum already meets target it is returned unchanged. When limited, only columns
     * with a non-zero width below their maximum grow, each clamped to that maximum, so the result
     * can stay below target. When not limited, every column grows. Example, not limited: widths 10
     * and 20 with target 50 give a step of 10, making them 20 and 30 and returning 50.
     */
    public final int distributeSpace(int first, int last, int target, boolean limited) {
        int total = 0;
        int growable = 0;

        for (int col = first; col <= last; ++col) {
            total += this.colWidths[col];
            if (!limited || this.colWidths[col] < this.colMaxWidths[col] && this.colWidths[col] != 0) {
                ++growable;
            }
        }

        if (total >= target) {
            return total;
        } else if (growable != 0) {
            int step;
            // The share per growing column is rounded down, with a floor of 1 so that a gap
            // smaller than the column count still advances. Each pass raises some column by at
            // least 1 or returns, so the recursion below ends.
            if ((step = (target - total) / growable) == 0) {
                step = 1;
            }

            for (int col = first; col <= last; ++col) {
                if (!limited || this.colWidths[col] < this.colMaxWidths[col] && this.colWidths[col] != 0) {
                    this.colWidths[col] += step;
                    total += step;
                    // Clamping takes the overshoot back off total so that total keeps matching the
                    // columns. Example: width 10, maximum 15 and step 10 give 20, which is cut
                    // back to 15, so total rises by only 5.
                    if (limited && this.colWidths[col] > this.colMaxWidths[col]) {
                        total += this.colMaxWidths[col] - this.colWidths[col];
                        this.colWidths[col] = this.colMaxWidths[col];
                    }
                }

                // Stops mid-pass once target is met, so columns later in the range receive no
                // share.
                if (total >= target) {
                    return total;
                }
            }

            // Another pass spreads what is left and recounts which columns can still grow.
            return this.distributeSpace(first, last, target, limited);
        } else {
            // When nothing can grow, an unlimited call puts the whole remainder on the last
            // column, and a limited call returns the short sum unchanged.
            if (!limited) {
                this.colWidths[last] += target - total;
                total = target;
            }

            return total;
        }
    }

    /**
     * laidOut stores the child count minus one from the last layout; a matching value skips
     * relayout, and removeChild sets it to -1 to force one.
     */
    public final void layoutChildren(int availableWidth, int availableHeight) {
        if (this.getLayout().laidOut == this.getChildCount() - 1) {
            return;
        }
        this.layoutCells(availableWidth, availableHeight);
        this.getLayout().laidOut = this.getChildCount() - 1;
    }

    /**
     * Sums getPreferredHeight over the children of each row and returns the largest row sum. Rows
     * that were never opened or never closed add nothing, because their loop condition fails at
     * once.
     */
    public final int computeContentHeight() {
        int max = 0;

        for (int row = 0; row < this.rowCount; ++row) {
            int sum = 0;
            int index = this.rowStart[row];

            while (index != -1 && index <= this.rowEnd[row]) {
                RowLayout cell;
                sum += (cell = (RowLayout) this.getChild(index)).getPreferredHeight();
                ++index;
            }

            if (max < sum) {
                max = sum;
            }
        }

        return max;
    }

    /**
     * Same walk as computeContentHeight, but summing getContentWidth, so the result is the widest
     * row with its cells placed side by side.
     */
    public final int computeContentWidth() {
        int max = 0;

        for (int row = 0; row < this.rowCount; ++row) {
            int sum = 0;
            int index = this.rowStart[row];

            while (index != -1 && index <= this.rowEnd[row]) {
                sum += this.getChild(index).getContentWidth();
                ++index;
            }

            if (max < sum) {
                max = sum;
            }
        }

        return max;
    }

    /**
     * Zeroes row heights and column widths and resets every column maximum to the unmeasured
     * marker. With rebuild set, it also clears the cells grid and places the children again from
     * the row ranges.
     */
    private void resetGrid(boolean rebuild) {
        for (int row = 0; row < this.rowCount; ++row) {
            this.rowHeights[row] = 0;

            for (int col = 0; col < this.columnCount; ++col) {
                // Columns are reset only once, during row 0; with rowCount 0 they keep their
                // previous values.
                if (row == 0) {
                    this.colWidths[col] = 0;
                    this.colMaxWidths[col] = Integer.MAX_VALUE;
                }

                if (rebuild) {
                    this.cells[row][col] = -1;
                }
            }
        }

        if (rebuild) {
            // place each child into the next free cell, marking spanned cells with -2
            for (int row = 0; row < this.rowCount; ++row) {
                int col = 0;
                if (this.rowStart[row] != -1) {
                    for (int index = this.rowStart[row]; index <= this.rowEnd[row]; ++index) {
                        // Cells covered by a span from an earlier row are skipped, so a row's
                        // children fill the columns that are still free.
                        while (col < this.columnCount && this.cells[row][col] == -2) {
                            ++col;
                        }

                        // Children beyond the last free column of their row get no cell, so
                        // layoutCells never sizes or positions them.
                        if (col >= this.columnCount) {
                            break;
                        }

                        this.cells[row][col] = index;
                        RowLayout cell;
                        int rowSpan;
                        // A row span reaching past the last row is cut to the rows left and
                        // written back to the child. Later passes can then sum rowHeights over
                        // gapY rows without going out of range.
                        if ((rowSpan = (cell = (RowLayout) this.getChild(index)).gapY) > this.rowCount - row) {
                            rowSpan = this.rowCount - row;
                            cell.gapY = rowSpan;
                        }

                        int colSpan;
                        // A column span of -1 means the whole width: it becomes columnCount, and
                        // the clamp below then cuts it to the columns remaining from this
                        // position.
                        if ((colSpan = cell.gapX) == -1) {
                            colSpan = this.columnCount;
                            cell.gapX = colSpan;
                        }

                        if (colSpan > this.columnCount - col) {
                            colSpan = this.columnCount - col;
                            cell.gapX = colSpan;
                        }

                        // The three loops mark the span's first column below this cell, the rest
                        // of its top row, and the remaining rectangle. Example: a 2x2 span
                        // starting at row 0, column 1 marks (1,1), (0,2) and (1,2) with -2.
                        for (int down = 1; down < rowSpan; ++down) {
                            this.cells[row + down][col] = -2;
                        }

                        for (int across = 1; across < colSpan; ++across) {
                            this.cells[row][col + across] = -2;
                        }

                        for (int down = 1; down < rowSpan; ++down) {
                            for (int across = 1; across < colSpan; ++across) {
                                this.cells[row + down][col + across] = -2;
                            }
                        }

                        // Moves past the span so that the next child in the row starts after it.
                        col += colSpan;
                    }
                }
            }
        }

    }

    /**
     * The result is cell.getPreferredHeight(); layoutCells uses it as the size a cell asks for
     * when sizing columns and spans.
     */
    private int measureCell(RowLayout cell, int maxWidth) {
        int preferred;
        return preferred = cell.getPreferredHeight();
    }

    /**
     * Computes all column widths and row heights, sizes and positions every placed child, then
     * sizes this grid; sections are laid out and placed after the table. The table arrays are
     * allocated, and the cells grid built, only when cells is null. Later calls reuse the existing
     * placement and only recompute sizes.
     */
    public final void layoutCells(int availableWidth, int availableHeight) {
        int maxWidth = availableWidth;
        if (this.cells == null) {
            this.cells = new int[this.rowCount][this.columnCount];
            this.colWidths = new int[this.columnCount];
            this.rowHeights = new int[this.rowCount];
            this.colMaxWidths = new int[this.columnCount];
            this.resetGrid(true);
        } else {
            this.resetGrid(false);
        }

        RowLayout cell = null;

        // single-column cells define the column widths
        for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.columnCount; ++col) {
                int index;
                // A gapX of 0 also counts as single-column here. Wider spans wait for the next
                // pass, which needs these column sizes.
                if ((index = this.cells[row][col]) >= 0 && (cell = (RowLayout) this.getChild(index))
                        .gapX <= 1) {
                    int preferred = this.measureCell(cell, maxWidth);
                    this.colWidths[col] = Math.max(this.colWidths[col], preferred);
                    // A column's maximum is the larger of the cell's content width and its
                    // measured value, capped at the available width; the widest cell in the column
                    // wins. Example: measured 40, content width 90 and available width 80 give a
                    // maximum of 80.
                    if (this.colMaxWidths[col] == Integer.MAX_VALUE) {
                        this.colMaxWidths[col] = Math.min(Math.max(cell.getContentWidth(), preferred), maxWidth);
                    } else {
                        this.colMaxWidths[col] = Math.max(Math.min(Math.max(cell.getContentWidth(), preferred),
                                maxWidth), this.colMaxWidths[col]);
                    }
                }
            }
        }

        // cells spanning several columns widen the columns they cover
        for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.columnCount; ++col) {
                int index = this.cells[row][col];
                int colSpan = 0;
                if (index >= 0) {
                    colSpan = (cell = (RowLayout) this.getChild(index)).gapX;
                }

                if (colSpan > 1) {
                    int preferred = this.measureCell(cell, maxWidth);
                    int spanWidth = 0;
                    int spanMax = 0;
                    int end = col + colSpan;

                    // Unmeasured maxima count as 0 so that the marker value does not overflow the
                    // sum.
                    for (int span = col; span < end; ++span) {
                        spanWidth += this.colWidths[span];
                        spanMax += this.colMaxWidths[span] == Integer.MAX_VALUE ? 0 : this.colMaxWidths[span];
                    }

                    int limit;
                    // limit is the cell's content width, capped by the canvas label width. When it
                    // exceeds the combined maxima, the shortfall is given to one column of the
                    // span so that limited growth can reach it.
                    if ((limit = Math.min(cell.getContentWidth(), BrowserCanvas.getInstance().getLabelWidth())) > spanMax) {
                        int target;
                        // Walks left from the span's last column past columns that are zero-width
                        // or unmeasured. It settles on the rightmost measured non-zero column, or
                        // on the span's first column when none qualifies.
                        for (int span = target = end - 1; span >= col
                                && (this.colWidths[span] == 0 || this.colMaxWidths[span] == Integer.MAX_VALUE); --span) {
                            --target;
                        }

                        if (target < col) {
                            target = col;
                        }

                        if (this.colMaxWidths[target] == Integer.MAX_VALUE) {
                            this.colMaxWidths[target] = limit;
                        } else {
                            this.colMaxWidths[target] += limit - spanMax;
                        }

                        spanMax = limit;
                    }

                    // A span narrower than the cell's measured value is widened. With several
                    // children and a span short of the full width, growth stays within the column
                    // maxima when those allow the target and some width already exists; otherwise
                    // growth ignores the maxima. Example: widths 30 and 20 with maxima 50 and 40
                    // and a measured 70 add 10 to each column, giving 40 and 30.
                    if (spanWidth < preferred) {
                        if (this.getChildCount() != 1 && colSpan != this.columnCount) {
                            if (spanMax >= preferred && spanWidth != 0) {
                                this.distributeSpace(col, end - 1, preferred, true);
                            } else {
                                this.distributeSpace(col, end - 1, preferred, false);
                            }
                        } else {
                            // A lone child, or a span over every column, grows to limit instead
                            // and ignores the maxima.
                            this.distributeSpace(col, end - 1, limit, false);
                        }
                    }
                }
            }
        }

        int totalHeight = 0;
        int totalWidth = 0;

        for (int col = 0; col < this.columnCount; ++col) {
            totalWidth += this.colWidths[col];
        }

        int spacingTotal = 0;
        if (this.spacing != 0) {
            // One gap goes between each pair of columns. Example: spacing 3 over 4 columns adds 9.
            spacingTotal = 0 + this.spacing * (this.columnCount - 1);
        }

        int cursorX = 0;
        int cursorY = 0;
        int contentWidth;
        // In this branch the cells are separated by a fixed 2-pixel gap, and spacing, rowHeights
        // and row spans are not used.
        if (totalWidth + spacingTotal > availableWidth * 1) {
            // too wide: wrap the cells of each row onto several lines
            contentWidth = 0;
            int lineWidth = 0;
            int lineStart = 0;
            int lineCount = 0;

            // Groups consecutive columns into lines that fit, counting 2 pixels after each column,
            // and stretches each finished line's columns to fill its room. Growth stays within the
            // maxima only when the spare space averages more than 5 pixels per column. Example:
            // available width 100 with widths 40, 50 and 30: the first two columns make a line of
            // 94, and the third would pass the room of 98, so columns 0 and 1 grow unlimited
            // (average spare 2) to 44 and 54.
            for (int col = 0; col < this.columnCount; ++col) {
                int colWidth = this.colWidths[col];
                // room leaves space for the gaps between the columns already on the line.
                int room = availableWidth - (lineCount - 1) * 2;
                if (lineWidth + colWidth > room && lineCount > 0) {
                    try {
                        contentWidth = Math.max(contentWidth, Math.min(this.distributeSpace
                                (lineStart, lineStart + lineCount - 1, room, (room - lineWidth) / lineCount > 5), maxWidth));
                    } catch (Exception e) {
                    }

                    lineCount = 0;
                    lineStart = col;
                    lineWidth = 0;
                }

                lineWidth += colWidth + 2;
                ++lineCount;
            }

            if (lineCount > 0) {
                int room = availableWidth - (lineCount - 1) * 2;

                try {
                    contentWidth = Math.max(contentWidth, Math.min(this.distributeSpace(lineStart, lineStart + lineCount - 1,
                            room, (room - lineWidth) / lineCount > 5), maxWidth));
                } catch (Exception e) {
                }
            }

            // Per-cell widths for placement. Each placed cell's entry is overwritten below with
            // its spanned width before it is used.
            int[][] widths = new int[this.rowCount][this.columnCount];

            for (int row = 0; row < this.rowCount; ++row) {
                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        cell = (RowLayout) this.getChild(index);
                        widths[row][col] = this.measureCell(cell, maxWidth);
                    } else {
                        widths[row][col] = 0;
                    }
                }
            }

            for (int row = 0; row < this.rowCount; ++row) {
                int lineFirst = 0;
                int lineUsed = 0;
                int lineCells = 0;
                int lineHeight = 0;

                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        cell = (RowLayout) this.getChild(index);
                        int cellWidth = 0;
                        int end = col + cell.gapX;

                        for (int span = col; span < end; ++span) {
                            cellWidth += this.colWidths[span];
                        }

                        // A span wider than availableWidth is cut to it, so no single cell is laid
                        // out wider than the grid's available width.
                        if (cellWidth > maxWidth) {
                            cellWidth = maxWidth;
                        }

                        cell.layoutChildren(cellWidth, availableHeight);
                        widths[row][col] = cellWidth;
                        // The cell would overflow the current line, so the cells gathered so far
                        // are placed first and a new line starts at this column.
                        if (lineUsed + cellWidth > availableWidth) {
                            int lineX = 0;
                            int free;
                            if ((free = availableWidth - lineUsed) > 1) {
                                int align;
                                // Alignment 2 centres a line in its free space and 3 pushes it to
                                // the right; other values keep it at the left edge. A line with at
                                // most 1 pixel free is not shifted.
                                if ((align = this.getAlignment()) == 2) {
                                    lineX = free / 2;
                                } else if (align == 3) {
                                    lineX = free;
                                }
                            }

                            int lineEnd = lineFirst + lineCells;

                            for (int placed = lineFirst; placed < lineEnd; ++placed) {
                                int placedIndex;
                                if ((placedIndex = this.cells[row][placed]) >= 0) {
                                    RowLayout placedCell = (RowLayout) this.getChild(placedIndex);
                                    int placedWidth = widths[row][placed];

                                    try {
                                        placedCell.setSize(placedWidth, lineHeight);
                                        placedCell.setPosition(lineX, cursorY);
                                        lineX += placedWidth;
                                        // The 2-pixel gap goes only between cells of the same
                                        // line, not after the line's last cell.
                                        if (placed + placedCell.gapX < lineEnd) {
                                            lineX += 2;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            if (contentWidth < lineX) {
                                contentWidth = lineX;
                            }

                            lineFirst = col;
                            lineCells = 0;
                            lineUsed = 0;
                            // Each line's height includes a 2-pixel gap below it.
                            lineHeight += 2;
                            cursorY += lineHeight;
                            totalHeight += lineHeight;
                            lineHeight = 0;
                        }

                        lineUsed += cellWidth + 2;
                        if (lineHeight < cell.height) {
                            lineHeight = cell.height;
                        }
                    }

                    // Counted for every column, including empty and covered ones, so lineFirst +
                    // lineCells marks column positions rather than a number of cells.
                    ++lineCells;
                }

                // Places the row's last, unfinished line in the same way.
                if (lineCells > 0) {
                    int lineX = 0;
                    int free;
                    if ((free = availableWidth - lineUsed) > 1) {
                        int align;
                        if ((align = this.getAlignment()) == 2) {
                            lineX = free / 2;
                        } else if (align == 3) {
                            lineX = free;
                        }
                    }

                    int lineEnd = lineFirst + lineCells;

                    for (int placed = lineFirst; placed < lineEnd; ++placed) {
                        int placedIndex;
                        if ((placedIndex = this.cells[row][placed]) >= 0) {
                            RowLayout placedCell = (RowLayout) this.getChild(placedIndex);
                            int placedWidth = widths[row][placed];

                            try {
                                placedCell.setSize(placedWidth, lineHeight);
                                placedCell.setPosition(lineX, cursorY);
                                lineX += placedWidth;
                                if (placed + placedCell.gapX < lineEnd) {
                                    lineX += 2;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (contentWidth < lineX) {
                        contentWidth = lineX;
                    }

                    lineHeight += 2;
                    cursorY += lineHeight;
                    totalHeight += lineHeight;
                }
            }
        } else {
            // The table fits, so any extra width is spread over the columns within their maxima.
            if (this.columnCount > 0 && totalWidth + spacingTotal < availableWidth) {
                totalWidth = this.distributeSpace(0, this.columnCount - 1, availableWidth - spacingTotal, true);
                // If growth within the maxima still leaves width over, the last column takes the
                // rest. When bgColor is -2 it does not, and the table stays narrower than
                // availableWidth.
                if (this.bgColor != -2 && totalWidth + spacingTotal < availableWidth) {
                    this.colWidths[this.columnCount - 1] += availableWidth - (totalWidth + spacingTotal);
                    totalWidth = availableWidth - spacingTotal;
                }
            }

            for (int row = 0; row < this.rowCount; ++row) {
                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        RowLayout child = (RowLayout) this.getChild(index);
                        int end = col + child.gapX;
                        int cellWidth = 0;

                        for (int span = col; span < end; ++span) {
                            cellWidth += this.colWidths[span];
                            // A spanning cell also covers the spacing between its columns.
                            // Example: two columns of 40 with spacing 4 give 84.
                            if (this.spacing != 0 && span < end - 1) {
                                cellWidth += this.spacing;
                            }
                        }

                        child.layoutChildren(cellWidth, availableHeight);
                        // Only cells occupying a single row set row heights; taller spanning cells
                        // are handled in a later pass.
                        if (child.gapY == 1 && this.rowHeights[row] < child.height) {
                            this.rowHeights[row] = child.height;
                        }
                    }
                }
            }

            for (int row = 0; row < this.rowCount; ++row) {
                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        RowLayout child;
                        // After layout, a child may be wider than its columns. Spanning children
                        // widen their columns, ignoring the maxima and taking the inner gaps off
                        // the target; single-column children raise their own column.
                        if ((child = (RowLayout) this.getChild(index)).gapX != 1) {
                            int spanWidth = 0;
                            int spanGaps = 0;
                            int end = col + child.gapX;

                            for (int span = col; span < end; ++span) {
                                spanWidth += this.colWidths[span];
                                if (this.spacing != 0 && span < end - 1) {
                                    spanGaps += this.spacing;
                                }
                            }

                            if (spanWidth + spanGaps < child.width) {
                                this.distributeSpace(col, end - 1, child.width - spanGaps, false);
                            }
                        } else if (this.colWidths[col] < child.width) {
                            this.colWidths[col] = child.width;
                        }
                    }
                }
            }

            // cells spanning several rows spread their missing height over those rows
            for (int row = 0; row < this.rowCount; ++row) {
                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        RowLayout child = (RowLayout) this.getChild(index);
                        int rowSpan;
                        if ((rowSpan = child.gapY) > 1) {
                            int end = row + rowSpan;
                            int needed = child.height;
                            int spanHeight = 0;

                            for (int span = row; span < end; ++span) {
                                spanHeight += this.rowHeights[span];
                            }

                            if (needed > spanHeight) {
                                // The missing height is split evenly, and the remainder goes one
                                // pixel at a time to the top rows. Example: a child 50 high over
                                // rows of 10 and 15 adds 12 to each row and 1 more to the first,
                                // giving 23 and 27.
                                int share = (needed - spanHeight) / rowSpan;
                                int remainder = (needed - spanHeight) % rowSpan;

                                for (int span = row; span < end; ++span) {
                                    this.rowHeights[span] += share;
                                    if (remainder > 0) {
                                        ++this.rowHeights[span];
                                        --remainder;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            int startX = 0;
            int rowY = 0;
            int free;
            // Alignment 2 centres the whole table in the leftover width and 3 right-aligns it.
            // With at most 1 pixel left, the table starts at 0.
            if ((free = availableWidth - totalWidth - spacingTotal) > 1) {
                int align;
                if ((align = this.getAlignment()) == 2) {
                    startX = 0 + free / 2;
                } else if (align == 3) {
                    startX = 0 + free;
                }
            }

            for (int row = 0; row < this.rowCount; ++row) {
                cursorX = startX;

                for (int col = 0; col < this.columnCount; ++col) {
                    int index;
                    if ((index = this.cells[row][col]) >= 0) {
                        RowLayout child = (RowLayout) this.getChild(index);
                        int rowLimit = row + child.gapY;
                        int bottomGap = 0;
                        // bottomGap and rightGap are the spacing after this cell, or 0 when it
                        // reaches the last row or column. They are passed to the child's alignment
                        // calls.
                        if (this.spacing != 0 && rowLimit != this.rowCount) {
                            bottomGap = this.spacing;
                        }

                        int cellHeight = 0;

                        for (int span = row; span < rowLimit; ++span) {
                            cellHeight += this.rowHeights[span];
                            if (this.spacing != 0 && span < rowLimit - 1) {
                                cellHeight += this.spacing;
                            }
                        }

                        int cellWidth = 0;
                        int colLimit = col + child.gapX;
                        int rightGap = 0;
                        if (this.spacing != 0 && colLimit != this.columnCount) {
                            rightGap = this.spacing;
                        }

                        for (int span = col; span < colLimit; ++span) {
                            cellWidth += this.colWidths[span];
                            if (this.spacing != 0 && span < colLimit - 1) {
                                cellWidth += this.spacing;
                            }
                        }

                        child.setSize(cellWidth, cellHeight);
                        child.setPosition(cursorX, rowY);
                        // At top level, a child's own non-zero alignment overrides its row's. A
                        // horizontal alignment of 2 or 3 re-arranges the child's lines, and any
                        // non-zero vertical alignment re-arranges its row placement.
                        if (super.isTopLevel()) {
                            int align = this.getRowAlign(row);
                            int cellAlign;
                            if ((cellAlign = child.getAlignment()) != 0) {
                                align = cellAlign;
                            }

                            if (align == 2 || align == 3) {
                                child.arrangeLines(align, rightGap);
                            }

                            int valign = this.getRowValign(row);
                            int cellValign;
                            if ((cellValign = child.getAlignment2()) != 0) {
                                valign = cellValign;
                            }

                            if (valign != 0) {
                                child.arrangeRow(valign, bottomGap);
                            }
                        }
                    }

                    // Advances for every column, including empty and covered ones, so the cells
                    // stay on the column grid.
                    cursorX += this.colWidths[col];
                    if (this.spacing != 0) {
                        cursorX += this.spacing;
                    }
                }

                rowY += this.rowHeights[row];
                if (this.spacing != 0) {
                    rowY += this.spacing;
                }
            }

            // The width is the last row's end position, which includes the alignment offset and
            // the spacing after the last column; the height likewise includes the spacing after
            // the last row.
            contentWidth = cursorX;
            totalHeight = rowY;
        }

        // The table size is set first; when sections are present it is replaced below by a size
        // that covers both the table and the sections.
        this.setSize(contentWidth, totalHeight);
        if (this.children2 != null) {
            int size = this.children2.size();
            // All sections share one width: the table width or, if larger, the biggest
            // getPreferredHeight value among the sections.
            int sectionWidth = contentWidth;

            for (int i = 0; i < size; ++i) {
                Item2 section;
                int preferred = (section = (Item2) this.children2.elementAt(i)).getPreferredHeight();
                if (sectionWidth < preferred) {
                    sectionWidth = preferred;
                }
            }

            for (int i = 0; i < size; ++i) {
                Item2 section;
                (section = (Item2) this.children2.elementAt(i)).layoutChildren(sectionWidth,
                        availableHeight);
            }

            int sectionsHeight = 0;

            for (int i = 0; i < size; ++i) {
                Item2 section = (Item2) this.children2.elementAt(i);
                int sectionY = sectionsHeight;
                // In layout mode 3 the sections stack below the table; in any other mode they
                // stack from the top.
                if (this.getLayoutMode() == 3) {
                    sectionY += totalHeight;
                }

                section.setPosition(0, sectionY);
                if (super.isTopLevel()) {
                    section.adjustOrigin(2, sectionWidth - section.width, false);
                }

                sectionsHeight += section.height;
            }

            // When the sections occupy the top, every table child's Y origin is offset by the
            // sections' combined height.
            if (super.isTopLevel() && this.getLayoutMode() != 3) {
                int count = this.children.size();

                for (int i = 0; i < count; ++i) {
                    ((Item2) this.children.elementAt(i)).adjustOriginY(sectionsHeight);
                }
            }

            // The final size is the shared section width by the table height plus all section
            // heights.
            this.setSize(sectionWidth, totalHeight + sectionsHeight);
        }

    }

    /**
     * Paints the table through the container, then paints the sections here, but only in layout
     * mode 3.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.children2 != null && this.getLayoutMode() == 3) {
            this.paintChildren(graphics);
        }

    }

    /**
     * Each section paints in its own coordinates. The graphics origin is moved to the section's
     * origin and moved back afterwards, so the next section starts from the grid's origin.
     */
    private void paintChildren(Graphics graphics) {
        int size = this.children2.size();

        for (int i = 0; i < size; ++i) {
            Item2 section = (Item2) this.children2.elementAt(i);
            graphics.translate(section.originX, section.originY);
            section.paint(graphics);
            graphics.translate(-section.originX, -section.originY);
        }

    }

    /**
     * Points this grid's focus at the first row whose own focusIndex is set. If no row has one,
     * focusIndex stays unchanged.
     */
    public final void onAttached() {
        int count = this.getChildCount();

        for (int i = 0; i < count; ++i) {
            RowLayout row = (RowLayout) this.children.elementAt(i);
            if (((Container) row).focusIndex != -1) {
                super.focusIndex = i;
                return;
            }
        }

    }

    /**
     * Lets the focused row fill the buffer, then adds that row's origin to buffer.x and buffer.y
     * so the values are relative to this grid. Does nothing when no row has focus.
     */
    public final void fillSize(OffscreenBuffer buffer) {
        if (super.focusIndex != -1) {
            Item2 focused;
            (focused = (RowLayout)
                    this.children.elementAt(super.focusIndex)).fillSize(buffer);
            buffer.x += focused.originX;
            buffer.y += focused.originY;
        }

    }

    /**
     * Moves the table as one block by shift pixels on X.
     */
    public final void adjustOrigin(int align, int shift, boolean ignoreLastLine) {
        this.originX += shift;
    }

    /**
     * Stores the mode in bits 15-16 of flags (mask 98304). -98305 clears those bits first, so only
     * the values 0-3 survive. Example: mode 3 sets both bits, giving 98304.
     */
    public final void setLayoutMode(int mode) {
        super.flags &= -98305;
        super.flags |= mode << 15 & 98304;
    }

    public final int getLayoutMode() {
        return (super.flags & 98304) >> 15;
    }

    /**
     * Dropping the arrays makes the next layoutCells reallocate them and place every child in the
     * cells grid again.
     */
    public final void invalidateLayout(boolean deep) {
        super.invalidateLayout(deep);
        this.cells = null;
        this.colWidths = null;
        this.colMaxWidths = null;
        this.rowHeights = null;
    }
}
