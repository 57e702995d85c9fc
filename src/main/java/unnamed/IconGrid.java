/*
 * Shows server-supplied icons, each with an optional label, as a grid that scrolls one row at a
 * time, or wrapped text when there are no entries. parseConfig reads the font, colour and action
 * list. applyConfig then decodes the images, labels and attribute tables, counts the scroll
 * positions and lays out IconCell objects for the visible rows. Key and pointer handlers move the
 * selection and scroll. Activating an item merges its attributes into its action and hands the
 * action to RequestDispatcher.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconGrid extends ScreenBase {
    /**
     * Labels, images and attributes are parallel arrays over every loaded item, indexed by
     * absolute item number.
     */
    public String[] labels;
    /**
     * Cells for the visible rows only; selected indexes this array.
     */
    private IconCell[] cells;
    private Image[] images;
    private Hashtable[] attributes;
    private Font font;
    private int color;
    private TypedVector items;
    private TypedVector pageData;
    private String[] textLines;
    private int rows;
    private int cols;
    /**
     * Count of scroll positions. The view moves one row at a time, so a list needing N rows, of
     * which rows fit, has N - rows + 1 positions.
     */
    private int pageCount;
    /**
     * Size of the previous load, compared with the new one to detect a shrinking list.
     */
    private int loadedCount;
    private int itemCount;
    private int cellCount;
    /**
     * pageIndex and pageOffset both count rows scrolled. pageOffset * cols turns a cell index into
     * an item index, and pageIndex picks the layout.
     */
    private int pageIndex;
    private int pageOffset;
    /**
     * Index of the highlighted cell within cells, not an item number.
     */
    public int selected;
    
    public IconGrid(final int top, final int height) {
        super(top, height);
    }
    
    /**
     * Must run before applyConfig, which needs the font for wrapping and layout. A style of -1 at
     * slot 3 selects the theme's label font and colour instead of slot 4's colour.
     */
    public final void parseConfig(final TypedVector record) {
        if (record.getShort(3) != -1) {
            this.font = AppSettings.getFontByStyle(record.getShort(3));
            this.color = record.getInt(4);
        }
        else {
            this.font = theme.getLabelFont();
            this.color = theme.getLabelColor();
        }
        this.items = record.getVector(5);
    }
    
    /**
     * A null record leaves the grid unchanged. With no page entries, slot 3's text is wrapped to
     * the width less 4 and drawn instead of icons.
     */
    public final void applyConfig(final TypedVector record) {
        if (record == null) {
            return;
        }
        this.rows = record.getInt(0);
        this.cols = record.getInt(1);
        this.pageData = record.getVector(2);
        this.textLines = null;
        if (this.pageData == null || this.pageData.size() == 0) {
            this.textLines = AppSettings.wrapText(record.getString(3), 32, this.width - 4, this.font);
            return;
        }
        // Runs before loadedCount and the arrays change, so adjustSelection still sees the old
        // page count and cell count.
        if (this.loadedCount > this.pageData.size()) {
            this.adjustSelection();
        }
        this.loadedCount = this.pageData.size();
        this.images = new Image[this.loadedCount];
        this.labels = new String[this.loadedCount];
        this.attributes = new Hashtable[this.loadedCount];
        for (int i = 0; i < this.loadedCount; ++i) {
            final TypedVector entry = this.pageData.getVector(i);
            this.labels[i] = entry.getString(0);
            final byte[] bytes = entry.getBytes(2);
            // Each entry holds its label at slot 0, encoded image bytes at slot 2 and an attribute
            // table at slot 3.
            this.images[i] = Image.createImage(bytes, 0, bytes.length);
            this.attributes[i] = entry.getHashtable(3);
        }
        this.itemCount = this.images.length;
        if (this.itemCount <= this.rows * this.cols) {
            this.pageCount = 1;
        }
        else {
            // For 10 items in 3 columns and 2 rows: 10 / 3 + 1 = 4 rows are needed, giving 4 - 2 +
            // 1 = 3 positions.
            final int remainder = this.itemCount % this.cols;
            int extraRow;
            if (remainder == 0) {
                extraRow = 0;
            }
            else {
                extraRow = 1;
            }
            this.pageCount = this.itemCount / this.cols + extraRow - this.rows + 1;
        }
        this.layoutCells();
    }
    
    // Keeps the selection valid after the item list has shrunk.
    private void adjustSelection() {
        final int pageSize = this.cols * this.rows;
        // Only the last position of a multi-position list can lose cells. Elsewhere the selection
        // is stepped back only when it sits on the last cell of a single page.
        if (this.pageCount == 1 || this.pageIndex != this.pageCount - 1) {
            if (this.pageCount == 1 && this.selected == this.cellCount - 1) {
                --this.selected;
            }
            return;
        }
        // This is a last page holding one item in its bottom row, for example a cellCount of 4
        // with 3 columns and 2 rows. That row disappears, so the view scrolls up a row and the
        // selection moves down a row to keep the same item. If its own item went, the last cell is
        // selected instead.
        if (this.cellCount == pageSize - (this.cols - 1)) {
            --this.pageIndex;
            --this.pageOffset;
            if (this.selected == this.cellCount - 1) {
                this.selected = pageSize - 1;
                return;
            }
            this.selected += this.cols;
        }
        else if (this.selected == this.cellCount - 1) {
            --this.selected;
        }
    }
    
    /**
     * Builds cells for the current pageIndex: the whole list when it fits, a full rows * cols page
     * at a middle position, or only the remaining items at the last position.
     */
    public final void layoutCells() {
        int firstIndex = 0;
        if (this.pageCount == 1) {
            this.cells = new IconCell[this.itemCount];
        }
        else if (this.pageIndex != this.pageCount - 1) {
            this.cells = new IconCell[this.rows * this.cols];
            firstIndex = this.pageIndex * this.cols;
        }
        else {
            final int lastRows = this.cols * (this.rows - 1);
            // Number of items from firstIndex to the end. With 10 items, 3 columns, 2 rows and
            // pageIndex 2: -12 + (10 + 3 * 2) = 4 cells, items 6 to 9.
            this.cells = new IconCell[-this.pageIndex * this.rows * this.cols + (this.itemCount + lastRows * (this.pageCount - 1))];
            firstIndex = this.pageIndex * this.cols;
        }
        this.cellCount = this.cells.length;
        final int cellWidth = this.width / this.cols;
        final int cellHeight = (this.height - 4) / this.rows;
        final int top = this.top + 2;
        // Every cell is placed from the first image's size, so at least one image must be loaded.
        final int imageWidth = this.images[0].getWidth();
        final int imageHeight = this.images[0].getHeight();
        int imageY;
        if (this.labels == null) {
            imageY = top + (cellHeight - imageHeight) / 2;
        }
        else {
            // Leaves room for one label line under the image when centring vertically.
            imageY = top + (cellHeight - imageHeight - this.font.getHeight()) / 2;
        }
        final int imageX = (cellWidth - imageWidth) / 2;
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.cols; ++j) {
                final int cellIndex;
                // Skips grid slots past the last item on a short final page.
                if ((cellIndex = this.cols * i + j) < this.cells.length) {
                    this.cells[cellIndex] = new IconCell(this, imageX + cellWidth * j, imageY + cellHeight * i, cellIndex + firstIndex);
                }
            }
        }
    }
    
    public final void paintContent(final Graphics graphics) {
        if (this.textLines != null) {
            graphics.setFont(this.font);
            graphics.setColor(this.color);
            // Text lines are centred vertically as a block and indented 2 pixels.
            int textY = this.top + (this.height - this.textLines.length * this.font.getHeight()) / 2;
            final int textX = this.left;
            for (int i = 0; i < this.textLines.length; ++i) {
                graphics.drawString(this.textLines[i], textX + 2, textY, 20);
                textY += this.font.getHeight();
            }
            return;
        }
        if (this.focused) {
            this.drawSelection(graphics);
        }
        for (int j = 0; j < this.cells.length; ++j) {
            this.cells[j].paint(graphics);
        }
        // Sets the inherited indicator flags while more rows lie below.
        if (this.pageCount > 1 && this.pageIndex != this.pageCount - 1) {
            this.hasDownIcon = true;
            this.hasRightIcon = true;
        }
        if (this.pageCount > 1) {
            graphics.setColor(theme.getSelectedColor());
            // Scroll bar on the right edge. The thumb is height / pageCount tall and moves by that
            // much per position; with height 120 and 3 positions, position 1 covers top+40 to
            // top+80.
            graphics.drawLine(this.width - 2, this.top, this.width - 2, this.top + this.height);
            graphics.fillRect(this.width - 4, this.top + this.height / this.pageCount * this.pageIndex, 4, this.top + this.height / this.pageCount * (this.pageIndex + 1) - (this.top + this.height / this.pageCount * this.pageIndex));
        }
        this.paintBar();
    }
    
    private void drawSelection(final Graphics graphics) {
        graphics.setColor(theme.getHighlightColor());
        // Outline drawn 3 pixels outside the image on every side.
        graphics.drawRect(this.cells[this.selected].x - 3, this.cells[this.selected].y - 3, this.images[this.selected].getWidth() + 6, this.images[this.selected].getHeight() + 6);
    }
    
    public final boolean onKeyPressed(final int keyCode) {
        // With no items, only code 13 goes on to the branch below that repaints or dispatches.
        if (this.itemCount == 0 && keyCode != 13) {
            return false;
        }
        switch (keyCode) {
            case 8:
            // Codes 8 and 13 activate the selected item. When config is set, its first vector is
            // the action. Otherwise the item-list entry at selected + pageOffset * cols is used;
            // for example, cell 4 at offset 1 in 3 columns is item 7.
            case 13: {
                if (this.pageData == null) {
                    ScreenNavigator.instance.currentScreen().paint();
                    return true;
                }
                TypedVector contentRecord = null;
                if (this.config != null) {
                    contentRecord = new TypedVector(this.config);
                }
                TypedVector action;
                if (contentRecord != null) {
                    action = contentRecord.getVector(0);
                }
                else {
                    action = this.items.getVector(this.selected + this.pageOffset * this.cols);
                }
                final Hashtable params = action.getHashtable(2);
                final Hashtable itemAttributes = this.attributes[this.selected + this.pageOffset * this.cols];
                // The item's attributes go into slot 2 of the action. They are used as the table
                // itself when the action has none, and are otherwise copied over it key by key,
                // replacing equal keys.
                if (params == null) {
                    action.setElementAt(itemAttributes, 2);
                }
                else if (itemAttributes != null) {
                    final Enumeration keys = itemAttributes.keys();
                    while (keys.hasMoreElements()) {
                        final Object key = keys.nextElement();
                        params.put(key, itemAttributes.get(key));
                    }
                }
                RequestDispatcher.dispatchRequest(action);
                return true;
            }
            // Code 2 moves back one cell. At cell 0 after scrolling, the view scrolls up a row and
            // the last cell of the new top row is selected, which is the previous item: with 3
            // columns, cell 0 at offset 1 (item 3) becomes cell 2 at offset 0 (item 2).
            case 2: {
                if (this.selected == 0 && this.pageOffset != 0) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    --this.pageOffset;
                    this.selected = this.cols - 1;
                    this.layoutCells();
                    // Back at the first position nothing lies above, so the up and left indicators
                    // are cleared.
                    if (this.pageIndex == 0) {
                        this.hasLeftIcon = false;
                        this.hasUpIcon = false;
                    }
                    this.repaint();
                    return true;
                }
                if (this.selected % this.cols == 0 && this.selected == 0) {
                    // At the very first item the key is not consumed.
                    return false;
                }
                --this.selected;
                this.repaint();
                return true;
            }
            // Code 1 moves up a row. In the top row with rows scrolled, the view scrolls up
            // instead and selected keeps its value, so the item one row higher in the same column
            // becomes highlighted.
            case 1: {
                if (this.pageOffset == 0) {
                    if (this.selected < this.cols) {
                        return false;
                    }
                    this.selected -= this.cols;
                    this.repaint();
                    return true;
                }
                else {
                    if (this.selected < this.cols) {
                        if (this.pageIndex > 0) {
                            --this.pageIndex;
                        }
                        --this.pageOffset;
                        this.layoutCells();
                        if (this.pageIndex == 0) {
                            this.hasUpIcon = false;
                            this.hasLeftIcon = false;
                            this.repaint();
                            return true;
                        }
                        this.repaint();
                        return true;
                    }
                    else {
                        this.selected -= this.cols;
                        this.repaint();
                        return true;
                    }
                }
            }
            case 5: {
                // Code 5 moves forward one cell. At the last cell of a full grid, or at the last
                // cell present, the view scrolls down one row when the checks below allow it;
                // otherwise the key is not consumed.
                if ((this.selected + 1) % this.cols == 0 && this.selected + 1 == this.rows * this.cols || this.cells.length <= this.selected + 1) {
                    if (this.pageIndex != this.pageCount - 1 && this.selected + 1 == this.rows * this.cols && this.pageOffset + this.rows * this.cols < this.itemCount) {
                        this.hasDownIcon = false;
                        this.hasRightIcon = false;
                        if (this.pageIndex + 1 < this.pageCount) {
                            ++this.pageIndex;
                        }
                        ++this.pageOffset;
                        // Selects the first cell of the bottom row, which is the item after the
                        // previous one: with 3 columns and 2 rows, cell 5 becomes cell 3 one row
                        // further on.
                        this.selected -= this.cols - 1;
                        this.layoutCells();
                        if (this.pageIndex == 0) {
                            this.repaint();
                            return true;
                        }
                        this.hasLeftIcon = true;
                        this.hasUpIcon = true;
                        this.repaint();
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    ++this.selected;
                    this.repaint();
                    return true;
                }
            }
            case 6: {
                // Code 6 moves down a row and is refused when selected + pageOffset * cols + cols
                // lies beyond the item count.
                if (this.selected + this.pageOffset * this.cols + this.cols > this.itemCount) {
                    return false;
                }
                // From the bottom row the view scrolls down a row and selected keeps its value,
                // landing on the same column one row lower.
                if (this.selected + this.cols >= this.rows * this.cols) {
                    if (this.pageIndex + 1 < this.pageCount) {
                        ++this.pageIndex;
                    }
                    else if (this.selected + this.pageOffset * this.cols + this.cols == this.itemCount) {
                        return false;
                    }
                    ++this.pageOffset;
                    this.layoutCells();
                    this.hasDownIcon = false;
                    this.hasRightIcon = false;
                    if (this.pageIndex != 0) {
                        this.hasUpIcon = true;
                        this.hasLeftIcon = true;
                    }
                    // On a shorter last page the kept index can fall one past the end, so it steps
                    // back to the last cell.
                    if (this.selected == this.cells.length) {
                        --this.selected;
                    }
                    this.repaint();
                    return true;
                }
                else {
                    this.selected += this.cols;
                    // If the move lands one past the last cell, the last cell is taken instead.
                    if (this.selected == this.cells.length) {
                        --this.selected;
                    }
                    this.repaint();
                    return true;
                }
            }
            // Code 999 behaves as code 2, with an extra repaint first.
            case 999: {
                this.repaint();
                if (this.selected == 0 && this.pageOffset != 0) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    --this.pageOffset;
                    this.selected = this.cols - 1;
                    this.layoutCells();
                    if (this.pageIndex == 0) {
                        this.hasLeftIcon = false;
                        this.hasUpIcon = false;
                    }
                    this.repaint();
                    return true;
                }
                if (this.selected % this.cols == 0 && this.selected == 0) {
                    return false;
                }
                --this.selected;
                this.repaint();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Hit-tests each cell's image box, grown by 3 pixels at the left and top and 6 at the right
     * and bottom, and selects the first hit. It always returns false, so a press only selects.
     */
    public final boolean pressAt(final int x, final int y) {
        if (this.itemCount > 0) {
            int index;
            for (index = 0; index < this.cells.length && (this.cells[index].x - 3 > x || x > this.cells[index].x + this.images[index].getWidth() + 6 || this.cells[index].y - 3 > y || y > this.cells[index].y + this.images[index].getHeight() + 6); ++index) {}
            if (index < this.cells.length) {
                this.selected = index;
                this.repaint();
            }
        }
        return false;
    }
    
    public final boolean dragAt(final int x, final int y) {
        // Dragging inside the selected box keeps the selection; anywhere else it is hit-tested
        // again like a press.
        final int left = this.cells[this.selected].x - 3;
        final int top = this.cells[this.selected].y - 3;
        final int boxWidth = this.images[this.selected].getWidth() + 3;
        final int boxHeight = this.images[this.selected].getHeight() + 3;
        if (x >= left && x <= left + boxWidth && y >= top && y <= top + boxHeight) {
            return false;
        }
        return this.pressAt(x, y);
    }
    
    public final boolean releaseAt(final int x, final int y) {
        final int left = this.cells[this.selected].x - 3;
        final int top = this.cells[this.selected].y - 3;
        // A release inside the selected item's box activates it as code 8 would; anywhere else it
        // returns false.
        return x >= left && x <= left + (this.images[this.selected].getWidth() + 3) && y >= top && y <= top + (this.images[this.selected].getHeight() + 3) && this.onKeyPressed(8);
    }
    
    /**
     * Returns a new table holding the selected item's attributes, empty when none are loaded.
     */
    public final Hashtable getProperties() {
        final Hashtable hashtable = new Hashtable();
        if (this.attributes != null) {
            AppSettings.copyHashtable(this.attributes[this.selected + this.pageOffset * this.cols], hashtable);
        }
        return hashtable;
    }
    
    /**
     * Drops the decoded data but keeps the action list and counters, unlike onDestroy.
     */
    public final void onReset() {
        this.cells = null;
        this.images = null;
        this.labels = null;
        this.attributes = null;
    }
    
    /**
     * Also clears the inherited flags and empties the action list.
     */
    public final void onDestroy() {
        this.resetFlags();
        this.cells = null;
        this.images = null;
        this.labels = null;
        this.attributes = null;
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.items = null;
    }
    
    /**
     * Sets the down and right indicators while more rows lie below, and the up and left ones after
     * scrolling, before the inherited focus painting.
     */
    public final void paintFocus() {
        if (this.pageCount > 1 && this.pageIndex != this.pageCount - 1) {
            this.hasDownIcon = true;
            this.hasRightIcon = true;
        }
        if (this.pageIndex != 0) {
            this.hasLeftIcon = true;
            this.hasUpIcon = true;
        }
        super.paintFocus();
    }
    
    public final void setFocused(final boolean focused) {
        this.focused = focused;
        if (this.focused) {
            if (this.pageData != null) {
                // Draws the highlight straight onto the MainCanvas graphics when icons are
                // present.
                this.drawSelection(MainCanvas.getInstance().graphics);
            }
            this.paintFocus();
        }
        else {
            this.paintUnfocus();
        }
    }
    
    public final void paintUnfocus() {
        super.paintUnfocus();
        this.onHide();
        this.repaint();
    }
    
    /**
     * Static accessors that IconCell uses to read private fields.
     */
    public static final Image[] getImages(final IconGrid iconGrid) {
        return iconGrid.images;
    }
    
    public static final Font getFont(final IconGrid iconGrid) {
        return iconGrid.font;
    }
    
    public static final int getColor(final IconGrid iconGrid) {
        return iconGrid.color;
    }
}
