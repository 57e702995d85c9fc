/*
 * Draws a bordered grid of text cells that scrolls by row and column, or a vertically centred
 * block of wrapped text when the model has no cell rows. parseConfig must run first to choose
 * fonts and colours from a style vector. applyConfig then reads the model, measures each column
 * from its header text, stretches the columns when they all fit, and works out the row height and
 * how many rows fit. paintContent draws the window that starts at firstCol and firstRow and sets
 * the arrow flags. onKeyPressed moves that window, or pages horizontally inside one column wider
 * than the view by moving scrollX.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TableView extends ScreenBase {
    /**
     * Field initializers run after super(top, height), so these read the width, left and top that the base
     * class holds at that point.
     */
    private final int contentWidth = width-3-6;
    /**
     * Number of data rows drawn per column, never more than the model's row count.
     */
    private int visibleRows;
    private int cellWidth;
    private int borderColor;
    private Font titleFont;
    private int titleColor;
    private Font itemFont;
    private int itemColor;
    private Font selectedFont;
    private int selectedColor;
    public int titleLineHeight;
    private int textHeight;
    public int rowHeight;
    /**
     * Number of columns, taken from model index 1; painting runs from firstCol up to this value.
     */
    private int rowCount;
    private String title;
    /**
     * One entry per column: index 0 a style short where 1 selects the selected font, index 1 the
     * default alignment, index 2 the header text, which applyConfig replaces with the column's
     * pixel width.
     */
    private TypedVector rows;
    /**
     * One entry per table row: index 0 a style short, index 1 an alignment override where -1 keeps
     * the column's, index 2 the row's cells, each holding text and a fill colour where -1 means no
     * fill.
     */
    private TypedVector columns;
    private int firstCol;
    private int firstRow;
    /**
     * Left edge plus the widths of the columns drawn in the last paint; the right key is refused
     * while this is under width.
     */
    private int totalWidth;
    /**
     * True once right-key paging has reached the right edge of a wide column.
     */
    private boolean columnFitted = false;
    /**
     * Width of the wide column revealed so far; it grows by contentWidth - 6 per right press and
     * returns to contentWidth.
     */
    private int scrollStep = contentWidth;
    /**
     * X of the first drawn column; it goes left of the view while a wide column is paged.
     */
    private int scrollX = super.left + 3;
    private int totalColumnWidth = 0;
    private int drawY = super.top + 2;
    private boolean hasMoreRight;
    /**
     * Width of the wide column being paged, read from its entry when the right key pages it.
     */
    private int pendingWidth;
    private int overflow;
    /**
     * Wrapped body text; when non-null, the grid is not drawn and firstRow and firstCol are -1.
     */
    private String[] lines;

    public TableView(int top, int height) {
        super(top, height);
    }

    public final void paintContent(Graphics graphics) {
        int blockHeight = 0;
        int lineY = 0;
        // Columns are drawn left to right from scrollX, each one advancing columnX by its width.
        int columnX = scrollX;

        graphics.setClip(super.left + 3, super.top, width, height);

        // Text mode centres the block vertically: three 14-pixel lines in a height of 100 make a
        // 42-pixel block starting at top + 29.
        if (lines != null) {
            this.applyStyle(graphics, itemFont, itemColor);
            blockHeight = itemFont.getHeight() * lines.length;
            lineY = super.top + (height - blockHeight) / 2;
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], columnX, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += itemFont.getHeight();
            }
            return;
        }

        if (title != null) {
            this.applyStyle(graphics, titleFont, titleColor);
            graphics.drawString(title, super.left + width / 2 - (graphics.getFont().stringWidth(title) / 2), drawY, Graphics.TOP | Graphics.LEFT);
            drawY += titleLineHeight;
        }

        // Restarted on each paint, so it reflects only the columns drawn this time.
        this.totalWidth = super.left + 3;

        // loop depending on the number of columns
        for (int col = firstCol; col < rowCount; col++) {
            // A column that starts inside the view is drawn in full and cut by the clip; drawing
            // stops at the first one starting past width.
            if (columnX > width) break;
            TypedVector row = rows.getVector(col);
            int rowStyle = row.getShort(0);
            int rowAlign = row.getInt(1);
            cellWidth = row.getInt(2);
            totalWidth += cellWidth;

            // Draws this column's cell for each visible row, moving drawY down one rowHeight per
            // row.
            for (int rw = firstRow; rw < firstRow + visibleRows; rw++) {
                TypedVector cols = columns.getVector(rw);
                int colAlign = rowAlign;
                int colStyle = cols.getShort(0);
                int align = cols.getInt(1);
                TypedVector vColumns = cols.getVector(2);
                TypedVector cell = vColumns.getVector(col);
                String text = cell.getString(0);
                int color = cell.getInt(1);

                graphics.setColor(borderColor);
                graphics.drawRect(columnX, drawY, cellWidth, rowHeight);

                // The fill is inset by 2 pixels, so the border drawn just before stays visible
                // around it.
                if (color != -1) {
                    graphics.setColor(color);
                    graphics.fillRect(columnX + 2, drawY + 2, cellWidth - 3, rowHeight - 3);
                }

                this.applyStyle(graphics, itemFont, itemColor);

                // A selected style on either the column or the row is enough to draw the cell in
                // the selected font and colour.
                if (rowStyle == 1 || colStyle == 1) {
                    this.applyStyle(graphics, selectedFont, selectedColor);
                }

                if (align != -1) {
                    colAlign = align;
                }

                int textX = columnX;
                int textWidth = graphics.getFont().stringWidth(text);
                // With cellWidth 60 and text 20 pixels wide, alignment 2 puts the text at +40
                // (flush right), 1 at +20 (centred); any other value uses a 3-pixel left padding.
                switch (colAlign) {
                    case 2: {
                        textX += cellWidth - textWidth;
                        break;
                    }
                    case 1: {
                        textX += (cellWidth / 2 - textWidth / 2);
                        break;
                    }
                    default : {
                        textX += 3;
                    }
                }

                // Centres on the font's baseline position rather than its full height.
                int textY = drawY + (rowHeight / 2 - (graphics.getFont().getBaselinePosition() / 2));
                graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
                drawY += rowHeight;
            }
            columnX += cellWidth;
            // The next column starts again at the top of the grid, below the title when there is
            // one.
            drawY = super.top + 2;

            if (title != null) {
                drawY += titleLineHeight;
            }
        }

        // Positive when the last drawn column ends past width. paintFocus reads this.
        this.overflow = columnX - width;

        // show right arrow
        if (focused && columnX > width) {
            this.hasRightIcon = true;
        }


        // This local holds the first visible column's width and hides the width field, so
        // this.width is the view width; a first column wider than the view lets the right key page
        // inside it.
        final int width = this.rows.getVector(firstCol).getInt(2);
        if (!columnFitted && width > this.width) {
            this.hasMoreRight = true;
        }

        // Both origins are reset after every paint, so the key handler's shift of scrollX applies
        // to the next paint only and is worked out again from scrollStep.
        drawY = super.top + 2;
        scrollX = super.left + 3;

        // show down arrow
        if (focused && firstRow + visibleRows < columns.size()) {
            // Set when rows remain below the window. paintContent only sets the arrow flags; onKeyPressed clears
            // them.
            this.hasDownIcon = true;
        }

        // show left arrow
        if (firstCol > 0) {
            this.hasLeftIcon = true;
        }

        // show up arrow
        if (firstRow > 0) {
            this.hasUpIcon = true;
        }
        paintBar();
    }

    private void applyStyle(Graphics graphics, Font font, int color) {
        graphics.setFont(font);
        graphics.setColor(color);
    }

    /**
     * Reads border colour and three font and colour pairs from style indexes 3 to 9; -1 in a font
     * slot takes the theme's label style for title and item, and the item style for selected.
     */
    public final void parseConfig(TypedVector style) {
        // set border color
        borderColor = style.getInt(3);

        // title
        if (style.getShort(4) != -1) {
            titleFont = AppSettings.getFontByStyle(style.getShort(4));
            titleColor = style.getInt(5);
        } else {
            titleFont = theme.getLabelFont();
            titleColor = theme.getLabelColor();
        }
        titleLineHeight = this.titleFont.getHeight() + 2;

        // item
        if (style.getShort(6) != -1) {
            itemFont = AppSettings.getFontByStyle(style.getShort(6));
            itemColor = style.getInt(7);
        } else {
            itemFont = theme.getLabelFont();
            itemColor = theme.getLabelColor();
        }

        // selected
        if (style.getShort(8) != -1) {
            selectedFont = AppSettings.getFontByStyle(style.getShort(8));
            selectedColor = style.getInt(9);
        } else {
            selectedFont = itemFont;
            selectedColor = itemColor;
        }
    }

    /**
     * Call after parseConfig, since widths and row height are measured with its fonts. A null
     * model keeps the previous table.
     */
    public final void applyConfig(TypedVector model) {
        // Cleared before the null check, so a null model leaves the previous table with a zero
        // total.
        totalColumnWidth = 0;

        // table is empty if model is null
        if (model == null) {
            return;
        }

        // get the body content
        String content = model.getString(4);
        columns = model.getVector(3);
        rowCount = model.getInt(1);
        rows = model.getVector(2);
        String trimmedContent;

        // use text from body if rows, columns and properties are not present
        if (columns == null && content != null && !(trimmedContent = content.trim()).equals("")) {
            // When wrapping yields lines the grid setup is skipped; a null result falls through to
            // the grid path.
            lines = AppSettings.wrapText(trimmedContent, 32, width - 6, itemFont);
            if (lines != null) {
                this.firstRow = this.firstCol = -1;
                return;
            }
        }

        String titleContent = model.getString(0);
        if (!AppSettings.isEmpty(titleContent)) {
            title = titleContent;
        }

        // determine column width
        for (int col = 0; col < rows.size(); col++) {
            int width;
            String text = rows.getVector(col).getString(2);
            int unselectedCellWidth = itemFont.stringWidth(text);
            int selectedCellWidth = selectedFont.stringWidth(text);

            // use the wider cell width
            if (unselectedCellWidth > selectedCellWidth) {
                width = unselectedCellWidth + 12;
            } else {
                width = selectedCellWidth + 12;
            }
            // Replaces the header text with the width, so paintContent reads index 2 as a number.
            rows.getVector(col).setElementAt(new Integer(width), 2);
            totalColumnWidth += width;
        }


        // Columns that together fit are stretched to fill the view.
        if (totalColumnWidth < (width - 3)) {
            scaleColumns(totalColumnWidth);
        }

        // set text height and row height
        textHeight = (itemFont.getHeight() >= selectedFont.getHeight()) ? itemFont.getHeight() : selectedFont.getHeight();
        rowHeight = textHeight + 6;

        // get number of rows that can be shown
        visibleRows = (title != null) ? (height - 2 - (titleFont.getHeight() + 2 + 2)) / rowHeight : (height - 2 - 2) / rowHeight;

        if (columns.size() < visibleRows) {
            this.visibleRows = columns.size();
        }
    }

    /**
     * Scales each width by (width - 6) / columnWidth, multiplying first to keep precision: at
     * width 240, widths 50 and 70 (total 120) become 97 and 136.
     */
    private void scaleColumns(int columnWidth) {
        int newWidth = 0;
        int oldWidth = 0;
        int calWidth = width-6;
        for (int col = 0; col < rows.size(); col++) {
            TypedVector strVector = rows.getVector(col);
            oldWidth = strVector.getInt(2);
            newWidth = (oldWidth * calWidth) / columnWidth;
            strVector.setElementAt(new Integer(newWidth), 2);
        }
    }

    /**
     * The cases match the Canvas game-action values UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8;
     * returning false reports the key as not handled.
     */
    public final boolean onKeyPressed(int keyCode) {
        switch (keyCode) {
            case 6: {
                // Down is refused once the last row is in the window.
                if (this.firstRow + visibleRows == columns.size()) {
                    return false;
                }
                this.firstRow++;
                // Since paintContent resets scrollX, these steps shift it again from scrollStep
                // and pendingWidth so horizontal paging is kept across the vertical move.
                if (scrollStep > contentWidth) {
                    scrollX -= scrollStep - contentWidth;
                }
                if (scrollStep == contentWidth && columnFitted) {
                    scrollX += scrollStep - pendingWidth;

                }

                if (this.firstRow != 0) {
                    hasUpIcon = true;
                }
                // Cleared here; paintContent sets it again if more rows remain below.
                this.hasDownIcon = false;
                repaint();
                return true;
            }
            case 1: {
                if (this.firstRow == 0) {
                    return false;
                }
                firstRow--;

                if (this.firstRow == 0) {
                    this.hasUpIcon = false;
                }

                if (scrollStep > contentWidth) {
                    this.scrollX -= scrollStep - contentWidth;
                }
                if (scrollStep == contentWidth && columnFitted) {
                    this.scrollX += scrollStep - pendingWidth;
                }
                repaint();
                return true;
            }
            case 5: {
                // Right is refused when the drawn columns end inside the view, or at the last
                // column with nothing left of it to page.
                if (this.totalWidth < width) {
                    return false;
                }
                if ((firstCol + 1 == rowCount) && !hasMoreRight) {
                    return false;
                }
                this.columnFitted = false;
                // In the paging branch the increment is undone, so firstCol stays on the wide
                // column.
                firstCol++;



                // A column wider than the screen is paged in place. Each press moves scrollX left
                // by scrollStep - 6 and widens scrollStep by contentWidth - 6 until it covers the
                // column. Then scrollX is aligned to the column's right edge and the step resets.
                if (hasMoreRight) {
                    // scroll within the current wide column instead of moving to the next one
                    firstCol--;
                    scrollX -= scrollStep - 6;
                    scrollStep = scrollStep + (contentWidth - 6);
                    pendingWidth = rows.getVector(firstCol).getInt(2);
                    // With contentWidth 231, left 0 and a 500-pixel column: the first press moves
                    // scrollX to 3 - 225 and scrollStep to 456; the second moves scrollX to 3 -
                    // 450 and scrollStep to 681, which covers 500, so scrollX becomes -447 + 183 =
                    // -264 and the column ends at 236.
                    if (pendingWidth > scrollStep) {
                        columnFitted = false;
                        hasMoreRight = true;
                    } else {
                        scrollX = scrollX + (scrollStep - pendingWidth) + 2;
                        scrollStep = contentWidth;
                        columnFitted = true;
                        hasMoreRight = false;
                    }
                }
                // The left arrow shows when columns lie to the left or the first column is
                // scrolled past the view's left edge.
                if ((firstCol == 0 && scrollX < 0) || firstCol > 0) {
                    hasLeftIcon = true;
                }
                this.hasRightIcon = false;
                repaint();
                return true;
            }
            case 2: {
                if (firstCol == 0 && columnFitted && (scrollX < 0)) {
                    return false;
                }
                // Leaving the paging state lets scrollX return to left + 3 at the next paint,
                // because paintContent resets it.
                this.scrollStep = contentWidth;
                if (firstCol != 0) {
                    firstCol--;
                }

                if (firstCol == 0) {
                    this.hasLeftIcon = false;
                }
                this.hasMoreRight = false;
                this.columnFitted = false;
                repaint();
                return true;
            }
            // These keys are consumed without any effect on the table.
            case 8:
            case 13: {
                return true;
            }
            default : {
                return false;
            }
        }
    }

    public final void onHide() {
        // Cleared so vertical keys do not reapply a fitted paging offset when the table is shown
        // again.
        columnFitted = false;
        resetFlags();
        clearBar();
    }

    public final void paintFocus() {
        // Text mode shows no scroll arrows.
        if (this.lines != null) {
            return;
        }
        this.focused = true;

        if (this.firstRow + this.visibleRows < this.columns.size()) {
            this.hasDownIcon = true;
        }

        // Uses overflow from the last paint: positive when the last drawn column ended past width.
        if (overflow > 0) {
            this.hasRightIcon = true;
        }

        if (((firstCol == 0 && (scrollX < 0)) || (firstCol > 0)) && this.firstRow != 0) {
            hasUpIcon = true;
        }
        super.paintFocus();
    }

    public final void onDestroy() {
        resetFlags();
        clearBar();
    }
}
