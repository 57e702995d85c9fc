package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image grid seen through a window that scrolls one row at a time; a "page" is a window position,
 * not a full screen. Without an item list in the config it shows wrapped text instead.
 */
public final class ImagePager extends SizedWidget {
    private ImagePagerCell[] cells;
    public int selectedIndex;
    private int pageOffset;
    public String[] captions;
    private Image[] images;
    private int imageCount;
    private int rows;
    private int columns;
    private Font font;
    private int color;
    private TypedVector pageData;
    private Hashtable[] itemAttributes;
    private int pageIndex;
    private int pageCount;
    private TypedVector pageList;
    private int itemTotal;
    private int cellCount;
    private String[] textLines;

    public ImagePager(int top, int height) {
        super(top, height);
    }

    public final void parseConfig(TypedVector config) {
        // Style -1 selects the theme's body font and colour.
        if (config.getShort(3) != -1) {
            this.font = AppSettings.getFontByStyle(config.getShort(3));
            this.color = config.getInt(4);
        } else {
            this.font = this.theme.getLabelFont();
            this.color = this.theme.getLabelColor();
        }
        this.pageData = config.getVector(5);
    }

    public final void applyConfig(TypedVector config) {
        if (config == null) {
            return;
        }
        this.pageList = config.getVector(2);
        this.textLines = null;
        if (this.pageList == null || this.pageList.size() == 0) {
            this.textLines = AppSettings.wrapText(config.getString(3), 32, this.width - 4, this.font);
            return;
        }
        // Runs before itemTotal and the arrays are replaced, so adjustSelection works on the old
        // layout when the list shrinks.
        if (this.itemTotal > this.pageList.size()) {
            adjustSelection();
        }
        this.itemTotal = this.pageList.size();
        this.images = new Image[this.itemTotal];
        this.captions = new String[this.itemTotal];
        this.itemAttributes = new Hashtable[this.itemTotal];
        for (int i = 0; i < this.itemTotal; i++) {
            TypedVector itemInfo = this.pageList.getVector(i);
            this.captions[i] = itemInfo.getString(0);
            byte[] imgData = itemInfo.getBytes(2);
            // Every item must carry image bytes, since createImage fails on missing or bad data.
            this.images[i] = Image.createImage(imgData, 0, imgData.length);
            this.itemAttributes[i] = itemInfo.getHashtable(3);
        }
        this.imageCount = this.images.length;
        // A zero row or column count derives the grid from the first image, which then must exist.
        if (config.getInt(0) == 0 || config.getInt(1) == 0) {
            int[] grid = computeGrid();
            this.columns = grid[0];
            this.rows = grid[1];
        } else {
            this.rows = config.getInt(0);
            this.columns = config.getInt(1);
        }
        // Pages are row offsets: total rows minus visible rows plus one. For example, 10 images in
        // 3 columns and 2 rows make 4 rows and 3 pages.
        if (this.imageCount <= this.columns * this.rows) {
            this.pageCount = 1;
        } else {
            int extra = this.imageCount % this.columns == 0 ? 0 : 1;
            this.pageCount = ((this.imageCount / this.columns) + extra) - this.rows;
            this.pageCount++;
        }
        layoutCells();
    }

    /**
     * Column width is image width plus 10, and row height is image plus font height plus 7. For
     * example, 240 px with 40 px images gives 4 columns.
     */
    private int[] computeGrid() {
        int[] result = new int[2];
        result[0] = this.width / (this.images[0].getWidth() + 10);
        result[1] = this.height / (((this.images[0].getHeight() + this.font.getHeight()) + 2) + 5);
        return result;
    }

    /**
     * Pulls the window and selection back so they stay inside a list that got shorter.
     */
    private void adjustSelection() {
        int capacity = this.columns * this.rows;
        if (this.pageCount != 1 && this.pageIndex == this.pageCount - 1) {
            if (this.cellCount == capacity - (this.columns - 1)) {
                this.pageIndex--;
                this.pageOffset--;
                if (this.selectedIndex == this.cellCount - 1) {
                    this.selectedIndex = capacity - 1;
                    return;
                } else {
                    this.selectedIndex += this.columns;
                    return;
                }
            } else if (this.selectedIndex == this.cellCount - 1) {
                this.selectedIndex--;
                return;
            } else {
                return;
            }
        }
        if (this.pageCount == 1 && this.selectedIndex == this.cellCount - 1) {
            this.selectedIndex--;
        }
    }

    /**
     * Builds cells for the current window. baseIndex is the first visible image, one row further
     * per page.
     */
    public final void layoutCells() {
        int baseIndex = 0;
        if (this.pageCount == 1) {
            this.cells = new ImagePagerCell[this.imageCount];
        } else {
            if (this.pageIndex != this.pageCount - 1) {
                this.cells = new ImagePagerCell[this.rows * this.columns];
                baseIndex = this.pageIndex * this.columns;
            } else {
                // This reduces to the images left after baseIndex. With 10 images, 3 columns, 2
                // rows on page 2: 10 + 6 - 12 = 4 cells from image 6.
                int adjusted = (this.columns * (this.rows - 1)) * (this.pageCount - 1);
                this.cells = new ImagePagerCell[(this.imageCount + adjusted) - ((this.pageIndex * this.rows) * this.columns)];
                baseIndex = this.pageIndex * this.columns;
            }
        }
        this.cellCount = this.cells.length;
        int cellWidth = this.width / this.columns;
        int cellHeight = (this.height - 4) / this.rows;
        int startY = this.top + 2;
        // Every cell is placed by the first image's size, so images are expected to share one
        // size.
        int imgW = this.images[0].getWidth();
        int imgH = this.images[0].getHeight();
        int startX;
        if (this.captions == null) {
            startY += (cellHeight - imgH) / 2;
            startX = (cellWidth - imgW) / 2;
        } else {
            // With captions, one text line is reserved under the image when centring.
            startY += ((cellHeight - imgH) - this.font.getHeight()) / 2;
            startX = (cellWidth - imgW) / 2;
        }
        for (byte row = 0; row < this.rows; row++) {
            for (byte col = 0; col < this.columns; col++) {
                int idx = (this.columns * row) + col;
                if (idx < this.cells.length) {
                    this.cells[idx] = new ImagePagerCell(this, startX + (cellWidth * col), startY + (cellHeight * row), idx + baseIndex);
                }
            }
        }
    }

    public final void paintContent(Graphics gfx) {
        if (this.textLines != null) {
            gfx.setFont(this.font);
            gfx.setColor(this.color);
            int totalH = this.font.getHeight() * this.textLines.length;
            int drawY = top + ((height - totalH) / 2);
            int drawX = left + 2;
            for (int i = 0; i < this.textLines.length; i++) {
                gfx.drawString(this.textLines[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawY += this.font.getHeight();
            }
            return;
        }
        if (this.focused) {
            drawSelection(gfx);
        }
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i].draw(gfx);
        }
        if (this.pageCount > 1) {
            boolean nextPage = this.pageIndex != this.pageCount - 1;
            if (nextPage) {
                this.hasDownIcon = true;
                this.hasRightIcon = true;
            }
        }
        if (this.pageCount > 1) {
            gfx.setColor(this.theme.getSelectedColor());
            gfx.drawLine(this.width - 2, this.top, this.width - 2, this.top + this.height);
            // The thumb is height / pageCount tall at slot pageIndex. With height 200, 3 pages and
            // page 1, it spans top+66 to top+132.
            int startPos = this.top + ((this.height / this.pageCount) * this.pageIndex);
            int endPos = this.top + ((this.height / this.pageCount) * (this.pageIndex + 1));
            gfx.fillRect(this.width - 4, startPos, 4, endPos - startPos);
        }
        paintBar();
    }

    private void drawSelection(Graphics gfx) {
        gfx.setColor(this.theme.getHighlightColor());
        ImagePagerCell sel = this.cells[this.selectedIndex];
        // The frame sits 3 px outside the image on every side.
        gfx.drawRect(sel.x - 3, sel.y - 3, this.images[this.selectedIndex].getWidth() + 6, this.images[this.selectedIndex].getHeight() + 6);
    }

    public final boolean onKeyPressed(int key) {
        // With no images, only key 13 is handled.
        if (this.imageCount == 0 && key != 13) {
            return false;
        }
        switch (key) {
            // Key 1 moves one row back. From the top row it scrolls the window back instead,
            // keeping the column.
            case 1:
                if (this.pageOffset != 0) {
                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                        repaint();
                        return true;
                    }
                    if (this.pageIndex > 0) {
                        this.pageIndex--;
                    }
                    this.pageOffset--;
                    layoutCells();
                    if (this.pageIndex == 0) {
                        this.hasUpIcon = false;
                        this.hasLeftIcon = false;
                    }
                    repaint();
                    return true;
                } else if (this.selectedIndex >= this.columns) {
                    this.selectedIndex -= this.columns;
                    repaint();
                    return true;
                }
                break;
            // Repaints, then falls through to the key 2 handling.
            case 999:
                repaint();
            // Key 2 steps back one cell. From cell 0 it scrolls back and selects the end of the
            // first row.
            case 2:
                if (this.selectedIndex == 0 && this.pageOffset != 0) {
                    if (this.pageIndex > 0) {
                        this.pageIndex--;
                    }
                    this.pageOffset--;
                    this.selectedIndex = this.columns - 1;
                    layoutCells();
                    if (this.pageIndex == 0) {
                        this.hasLeftIcon = false;
                        this.hasUpIcon = false;
                    }
                    repaint();
                    return true;
                } else if (this.selectedIndex % this.columns != 0 || this.selectedIndex != 0) {
                    this.selectedIndex--;
                    repaint();
                    return true;
                }
                break;
            // Key 5 steps forward one cell. From the last visible cell it scrolls forward and
            // selects the start of the new last row.
            case 5:
                if (((this.selectedIndex + 1) % this.columns != 0 || this.selectedIndex + 1 != this.rows * this.columns) && this.cells.length > this.selectedIndex + 1) {
                    this.selectedIndex++;
                    repaint();
                    return true;
                } else if (this.pageIndex != this.pageCount - 1 && this.selectedIndex + 1 == this.rows * this.columns && this.pageOffset + (this.rows * this.columns) < this.imageCount) {
                    this.hasDownIcon = false;
                    this.hasRightIcon = false;
                    if (this.pageIndex + 1 < this.pageCount) {
                        this.pageIndex++;
                    }
                    this.pageOffset++;
                    this.selectedIndex -= this.columns - 1;
                    layoutCells();
                    if (this.pageIndex != 0) {
                        this.hasLeftIcon = true;
                        this.hasUpIcon = true;
                    }
                    repaint();
                    return true;
                }
                break;
            // Key 6 moves a row forward, scrolling from the last visible row. The selection is
            // then clamped to the existing cells.
            case 6:
                if (!isLastPage() || this.pageCount != 1) {
                    if (this.selectedIndex < this.cells.length) {
                        if (this.selectedIndex + this.columns >= this.rows * this.columns) {
                            if (this.pageIndex + 1 < this.pageCount) {
                                this.pageIndex++;
                                this.pageOffset++;
                            } else if (this.selectedIndex + (this.pageOffset * this.columns) + this.columns == this.imageCount) {
                                return false;
                            }
                            layoutCells();
                            this.hasDownIcon = false;
                            this.hasRightIcon = false;
                            if (this.pageIndex != 0) {
                                this.hasUpIcon = true;
                                this.hasLeftIcon = true;
                            }
                            while (this.selectedIndex >= this.cells.length) {
                                this.selectedIndex--;
                            }
                            repaint();
                            return true;
                        }
                        this.selectedIndex += this.columns;
                        while (this.selectedIndex >= this.cells.length) {
                            this.selectedIndex--;
                        }
                        repaint();
                        return true;
                    }
                    break;
                } else {
                    return false;
                }
            // Keys 8 and 13 activate: text mode repaints the screen, list mode sends a request for the
            // selected item.
            case 8:
            case 13:
                if (this.pageList == null) {
                    ScreenNavigator.instance.currentScreen().paint();
                } else {
                    TypedVector request = null;
                    TypedVector config = null;
                    Hashtable attrs = null;
                    Hashtable itemAttrs = null;
                    if (this.config != null) {
                        config = new TypedVector(this.config);
                    }
                    if (config != null) {
                        request = config.getVector(0);
                    } else if (this.pageData != null) {
                        // The absolute item is selectedIndex + pageOffset * columns. For example,
                        // 3 columns, offset 2 and cell 1 give item 7.
                        request = this.pageData.getVector(this.selectedIndex + (this.pageOffset * this.columns));
                    }
                    // The item's attributes go into the request table at index 2, overwriting keys
                    // that already exist there.
                    if (request != null) {
                        attrs = request.getHashtable(2);
                        itemAttrs = this.itemAttributes[this.selectedIndex + (this.pageOffset * this.columns)];
                        if (attrs == null) {
                            request.setElementAt(itemAttrs, 2);
                        } else if (itemAttrs != null) {
                            Enumeration keys = itemAttrs.keys();
                            while (keys.hasMoreElements()) {
                                Object attrKey = keys.nextElement();
                                attrs.put(attrKey, itemAttrs.get(attrKey));
                            }
                        }
                        RequestDispatcher.dispatchRequest(request);
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * True when the selection is in the grid's last row. For example, 10 images in 3 columns make
     * 4 rows, so cells 9 and up.
     */
    public final boolean isLastPage() {
        int rem = this.imageCount % this.columns;
        int totalRows = rem != 0 ? (this.imageCount / this.columns) + 1 : this.imageCount / this.columns;
        return this.selectedIndex + 1 > this.columns * (totalRows - 1);
    }

    /**
     * The hit test allows a 3 px margin around each image. It only selects and repaints, and
     * always returns false.
     */
    public final boolean pressAt(int px, int py) {
        if (this.imageCount > 0) {
            int i = 0;
            while (true) {
                if (i >= this.cells.length) {
                    break;
                } else if (this.cells[i].x - 3 > px || px > this.cells[i].x + this.images[i].getWidth() + 6 || this.cells[i].y - 3 > py || py > this.cells[i].y + this.images[i].getHeight() + 6) {
                    i++;
                } else {
                    this.selectedIndex = i;
                    break;
                }
            }
            if (i < this.cells.length) {
                repaint();
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Repeats the hit test only once the pointer leaves the selected frame.
     */
    public final boolean dragAt(int px, int py) {
        int bx = this.cells[this.selectedIndex].x - 3;
        int by = this.cells[this.selectedIndex].y - 3;
        int bw = this.images[this.selectedIndex].getWidth() + 3;
        int bh = this.images[this.selectedIndex].getHeight() + 3;
        if (px < bx || px > bx + bw || py < by || py > by + bh) {
            return pressAt(px, py);
        }
        return false;
    }

    /**
     * A release inside the selected frame acts like key 8.
     */
    public final boolean releaseAt(int px, int py) {
        int bx = this.cells[this.selectedIndex].x - 3;
        int by = this.cells[this.selectedIndex].y - 3;
        int bw = this.images[this.selectedIndex].getWidth() + 3;
        int bh = this.images[this.selectedIndex].getHeight() + 3;
        if (px < bx || px > bx + bw || py < by || py > by + bh) {
            return false;
        }
        return onKeyPressed(8);
    }

    /**
     * Returns a new table, which stays empty when no items are loaded.
     */
    public final Hashtable getProperties() {
        Hashtable props = new Hashtable();
        if (this.itemAttributes != null) {
            AppSettings.copyHashtable(this.itemAttributes[this.selectedIndex + (this.pageOffset * this.columns)], props);
        }
        return props;
    }

    public final void onReset() {
        this.cells = null;
        this.images = null;
        this.captions = null;
        this.itemAttributes = null;
    }

    public final void onDestroy() {
        clearIcons();
        this.cells = null;
        this.images = null;
        this.captions = null;
        this.itemAttributes = null;
        // Empties the pageData vector in place before dropping the reference.
        if (this.pageData != null) {
            this.pageData.removeAllElements();
        }
        this.pageData = null;
    }

    /**
     * Sets the scroll hints for the current window before the base class paints focus.
     */
    public final void paintFocus() {
        if (this.pageCount > 1) {
            boolean nextPage = this.pageIndex != this.pageCount - 1;
            if (nextPage) {
                this.hasDownIcon = true;
                this.hasRightIcon = true;
            }
        }
        if (this.pageIndex != 0) {
            this.hasLeftIcon = true;
            this.hasUpIcon = true;
        }
        super.paintFocus();
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            Graphics gfx = null;
            // Only list mode has a selection to draw.
            if (this.pageList != null) {
                gfx = MainCanvas.getInstance().graphics;
                drawSelection(gfx);
            }
            paintFocus();
            return;
        }
        paintUnfocus();
    }

    public final void paintUnfocus() {
        super.paintUnfocus();
        onHide();
        repaint();
    }

    /**
     * These accessors let ImagePagerCell read the pager's private fields.
     */
    public static final Image[] imagesOf(ImagePager pager) {
        return pager.images;
    }

    public static final Font fontOf(ImagePager pager) {
        return pager.font;
    }

    public static final int colorOf(ImagePager pager) {
        return pager.color;
    }
}
