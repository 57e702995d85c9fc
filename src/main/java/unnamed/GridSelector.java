/*
 * Shows a scrollable grid of labelled cells with a cursor, and lets the user toggle cells into a
 * selected set by key or touch. parseConfig must run first: it builds the tile strip, per-item
 * metadata and cursor image that applyConfig then lays out as a TiledLayer framed by up to four
 * optional sprites inside a LayerManager. The view window, the range of fully visible cells and
 * the cursor position are shared state that the key, scroll and touch handlers keep in step before
 * repainting. Selections are kept in a table keyed by cell label, which getProperties reports as
 * one comma-joined value under the configured key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GridSelector extends SizedWidget {
	/**
	 * Taken once when the class loads, so later changes to the canvas size don't reach these
	 * constants.
	 */
	private static final int screenWidth = MainCanvas.getInstance().getWidth();
	/**
	 * Gap between each side sprite and the grid.
	 */
	private static final int cellPadding = AppSettings.percentOf(4, screenWidth);
	
	/**
	 * Property name under which getProperties reports the selection.
	 */
	private String key;
	
	/**
	 * Set by applyConfig from config element 1; a value above 0 swaps the configured cells for the
	 * built-in layout from buildKeyboard.
	 */
	private int variant = -1;
	
	private Font font;
	
	private int fontColor;
	
	/**
	 * A value of -1 means no box is drawn behind the cursor label.
	 */
	private int backColor;
	
	private int borderColor;
	
	/**
	 * Item configs from parseConfig; item i owns the i-th tileWidth slot of tileImage, which is
	 * tile i+1 of the grid.
	 */
	private TypedVector items;
	/**
	 * Item type per item; FIRE only selects a cell whose shown tile belongs to an item of type 1.
	 */
	private short[] itemTypes;
	/**
	 * Tile index per item; a cell of type t shows cellIndices[t-1], and an item with neither image
	 * nor color maps to the empty tile 0.
	 */
	private short[] cellIndices;
	
	/**
	 * Horizontal strip of items.size() tiles, each tileWidth by tileHeight, that the grid draws
	 * from.
	 */
	private Image tileImage;
	private Image cursorImage;
	private Sprite cursor;
	
	private int tileHeight;
	private int tileWidth;
	
	private Sprite leftSprite;
	private Sprite rightSprite;
	private Sprite topSprite;
	private Sprite bottomSprite;
	/**
	 * The cell matrix; its tile values double as the selection state that FIRE reads back.
	 */
	private TiledLayer grid;
	
	/**
	 * Holds the cursor, grid and sprites in layer coordinates; the view window picks the part
	 * painted at the origin.
	 */
	private LayerManager layers;
	
	/**
	 * Label per cell; the cursor cell's label is painted over the grid, and labels are the keys of
	 * the selected table.
	 */
	private String[][] labels;
	// cell type per cell: 2 marks a blank cell the cursor skips,
	// the 0x40 flag marks an initially selected cell,
	// otherwise the value picks the cell's tile
	private short[][] cellTypes;
	
	private int columns;
	private int rows;
	
	// paint origin y in the parent's coordinates
	private int originY = top + 2;
	// paint origin x in the parent's coordinates
	private int originX = left + 3;
	
	// row of the cursor in the cell matrix
	private int cursorRow = 0;
	// column of the cursor in the cell matrix
	private int cursorCol = 0;
	
	/**
	 * Height of the label band: font height plus 2, so the 2-pixel text inset fits; also the
	 * starting gridY.
	 */
	public int rowHeight;
	
	/**
	 * Size of the grid plus sprites plus label band; scrolling never moves the view past it.
	 */
	private int contentWidth = 0;
	private int contentHeight = 0;
	
	/**
	 * Top-left of the view window in layer coordinates.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Size of the area below and right of the paint origin inside the widget.
	 */
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Columns and rows whose cells lie fully inside the view, set by updateVisibleRange; the
	 * cursor only moves within this range.
	 */
	private int firstCol = -1;
	private int firstRow = -1;
	private int lastCol = -1;
	private int lastRow = -1;
	
	/**
	 * Top-left of the grid in layer coordinates, after sprites and centering padding.
	 */
	private int gridX;
	private int gridY;
	
	private String currentLabel;
	
	/**
	 * Selected labels, each mapped to itself; cells with equal labels share one entry.
	 */
	private Hashtable selected = new Hashtable();
	
	/**
	 * Set when a tap lands on a non-blank cell, so that the next release toggles that cell.
	 */
	private boolean tapPending = false;
	
	/**
	 * The layer manager stays empty until applyConfig appends the layers.
	 */
	public GridSelector(int top, int height) {
		super(top, height);
		layers = new LayerManager();
	}
	
	/**
	 * Paints the layers at the origin, then the cursor cell's label over the top-left corner. When
	 * focused, each scroll hint is on exactly when the view can move further that way; e.g. viewX
	 * 100, viewWidth 100 and contentWidth 300 turn on both the left and right hints.
	 */
	public final void paintContent(Graphics graphics) {
		layers.paint(graphics, originX, originY);
		currentLabel = labels[cursorRow][cursorCol];
		if (backColor != -1) {
			// The box is the label width plus 2 pixels on each side, matching the text inset used
			// below.
			int backgroundWidth = font.stringWidth(currentLabel) + 4;
			graphics.setColor(backColor);
			graphics.fillRoundRect(originX, originY, backgroundWidth, rowHeight, 2, 2);
			graphics.setColor(borderColor);
			graphics.drawRoundRect(originX, originY, backgroundWidth, rowHeight, 2, 2);
		}
		applyFontAndColor(graphics, font, fontColor);
		graphics.drawString(labels[cursorRow][cursorCol], originX + 2, originY + 2, Graphics.LEFT | Graphics.TOP);
		originY = top + 2;
		originX = left + 3;
		
		if (focused) {
			if (viewX > 0) {
				hasLeftIcon = true;
			} else {
				hasLeftIcon = false;
			}
			if (viewX + viewWidth < contentWidth) {
				hasRightIcon = true;
			} else {
				hasRightIcon = false;
			}
			if (viewY > 0) {
				hasUpIcon = true;
			} else {
				hasUpIcon = false;
			}
			if (viewY + viewHeight < contentHeight) {
				hasDownIcon = true;
			} else {
				hasDownIcon = false;
			}
			paintBar();
		}
	}
	
	private void applyFontAndColor(Graphics graphics, Font font, int color) {
		graphics.setFont(font);
		graphics.setColor(color);
	}
	
	/**
	 * Reads the look and the item list and draws each item into the tile strip. Indices: 3 key, 4
	 * border color, 5 font style with 6 and 7 its colors, 8 items, 9 cursor image, 10 and 11 tile
	 * size; -1 falls back to theme or defaults. Must run before applyConfig, which needs
	 * tileImage, cursor and cellIndices.
	 */
	public final void parseConfig(TypedVector codec) {
		key = codec.getString(3);
		
		borderColor = codec.getInt(4);
		if (borderColor == -1) {
			borderColor = theme.getBorderColor();
		}
		
		// A style of -1 takes the font and both colors from the theme, ignoring elements 6 and 7.
		if (codec.getShort(5) != -1) {
			font = AppSettings.getFontByStyle(codec.getShort(5));
			fontColor = codec.getInt(6);
			backColor = codec.getInt(7);
		} else {
			font = theme.getLabelFont();
			fontColor = theme.getLabelColor();
			backColor = theme.getHighlightColor();
		}
		rowHeight = font.getHeight() + 2;
		
		tileWidth = codec.getInt(10);
		tileHeight = codec.getInt(11);
		
		// If either size is missing, both fall back to one square size.
		if (tileWidth == -1 || tileHeight == -1) {
			tileWidth = AppSettings.percentOf(4, screenWidth);
			tileHeight = AppSettings.percentOf(4, screenWidth);
		}
		
		items = codec.getVector(8);
		
		// Needs at least one item, since a zero-width image can't be created.
		tileImage = Image.createImage(tileWidth * items.size(), tileHeight);
		Graphics imageGraphics = tileImage.getGraphics();
		
		// Create tile image and metadata for each item
		TypedVector cellConfig = null;
		itemTypes = new short[items.size()];
		cellIndices = new short[items.size()];
		for (int i = 0; i < items.size(); i++) {
			cellConfig = items.getVector(i);
			// Item fields: 0 tile index, 1 fill color, 2 image bytes, 3 item type.
			itemTypes[i] = cellConfig.getShort(3);
			cellIndices[i] = cellConfig.getShort(0);
			// Image bytes take precedence over the color.
			if (cellConfig.elementAt(2) != null) {
				byte[] imageData = cellConfig.getBytes(2);
				Image image = Image.createImage(imageData, 0, imageData.length);
				imageGraphics.drawImage(image, tileWidth * i, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				int color;
				if ((color = cellConfig.getInt(1)) == -1) {
					cellIndices[i] = 0;
				} else {
					imageGraphics.setColor(color);
					// fillRect spans tileWidth-1 pixels while drawRect of the same size covers
					// tileWidth, so the border closes the right and bottom edges; tile index 2
					// skips the border and leaves that edge unpainted.
					imageGraphics.fillRect(tileWidth * i, 0, tileWidth - 1, tileHeight - 1);
					if (cellIndices[i] != 2) {
						imageGraphics.setColor(borderColor);
						imageGraphics.drawRect(tileWidth * i, 0, tileWidth - 1, tileHeight - 1);
					}
				}
			}
		}
		
		if (codec.elementAt(9) != null) {
			byte[] imageData = codec.getBytes(9);
			cursorImage = Image.createImage(imageData, 0, imageData.length);
		} else {
			// The default cursor is an opaque tile in the theme's selected color, so it covers the
			// cell below it.
			cursorImage = Image.createImage(tileWidth, tileHeight);
			Graphics cursorImageGraphics = cursorImage.getGraphics();
			cursorImageGraphics.setColor(theme.getSelectedColor());
			cursorImageGraphics.fillRect(0, 0, tileWidth - 1, tileHeight - 1);
			cursorImageGraphics.setColor(borderColor);
			cursorImageGraphics.drawRect(0, 0, tileWidth - 1, tileHeight - 1);
		}
		
		cursor = new Sprite(cursorImage);
	}
	
	/**
	 * Lays the grid out once: later calls return early because cellTypes is already set, and a
	 * null config leaves the widget unbuilt. Reads 0 columns, 1 variant, 2 to 5 the left, right,
	 * top and bottom sprites and 6 the row vectors, then centers everything and opens the view on
	 * the cursor cell.
	 */
	public final void applyConfig(TypedVector codec) {
		if (cellTypes != null) {
			return;
		}
		
		if (codec == null) {
			return;
		}
		
		contentWidth = 0;
		// The label band sits above the grid, so the grid and the content start one rowHeight
		// down.
		gridY = contentHeight = rowHeight;
		
		// left icon
		leftSprite = loadSprite(codec, 2);
		if (leftSprite != null) {
			contentWidth += leftSprite.getWidth() + cellPadding;
			gridX = leftSprite.getWidth() + cellPadding;
		}
		
		// right icon
		rightSprite = loadSprite(codec, 3);
		if (rightSprite != null) {
			contentWidth += rightSprite.getWidth() + cellPadding;
		}
		
		// top icon
		topSprite = loadSprite(codec, 4);
		if (topSprite != null) {
			// A top sprite no taller than the label band shares that band and adds no height; a
			// taller one replaces it, e.g. rowHeight 14, sprite 20 and padding 8 give gridY 28.
			if (rowHeight < topSprite.getHeight()) {
				contentHeight -= rowHeight;
				contentHeight += topSprite.getHeight() + cellPadding;
				gridY = topSprite.getHeight() + cellPadding;
			}
		}
		
		// bottom icon
		bottomSprite = loadSprite(codec, 5);
		if (bottomSprite != null) {
			contentHeight += bottomSprite.getHeight() + cellPadding;
		}
		
		TypedVector cells = codec.getVector(6);
		variant = codec.getShort(1);
		columns = codec.getInt(0);
		// The built-in layout overrides both the column count and the cells.
		if (variant > 0) {
			TypedVector keyboard = buildKeyboard();
			columns = keyboard.getInt(0);
			cells = keyboard.getVector(1);
		}
		
		rows = cells.size();
		
		// One grid row per row vector; each row must hold at least columns cells.
		grid = new TiledLayer(columns, cells.size(), tileImage, tileWidth, tileHeight);
		
		contentHeight += grid.getHeight();
		contentWidth += grid.getWidth();
		
		cellTypes = new short[cells.size()][columns];
		labels = new String[cells.size()][columns];
		for (int row = 0; row < cells.size(); row++) {
			for (int column = 0; column < columns; column++) {
				TypedVector rowVector = cells.getVector(row);
				TypedVector cellVector = rowVector.getVector(0).getVector(column);
				cellTypes[row][column] = cellVector.getShort(1);
				labels[row][column] = cellVector.getString(0);
				
				// Flagged cells start selected with the tile of item 0; with several flags the
				// cursor ends on the last one in row order.
				if ((cellTypes[row][column] & 0x40) == 64) {
					grid.setCell(column, row, cellIndices[0]);
					selected.put(labels[row][column], labels[row][column]);
					cursorRow = row;
					cursorCol = column;
				} else {
					// Unflagged types must lie from 1 to the item count, since type t indexes
					// cellIndices[t-1].
					grid.setCell(column, row, cellIndices[cellTypes[row][column] - 1]);
					
					// if current position is undefined, set it to first click-able position
					if (cursorCol == -1 && cellTypes[row][column] == 4) {
						cursorCol = column;
						cursorRow = row;
					}
				}
			}
		}
		
		// Spare space is split evenly so the content is centered; content larger than the area
		// gets no padding and scrolls instead. E.g. width 200, inset 3 and content 157 give
		// paddingX 20.
		int paddingX = 0;
		int paddingY = 0;
		
		int extraWidth = (width - (originX - left) - contentWidth);
		int extraHeight = (height - (originY - top) - contentHeight);
		if (extraWidth > 0) {
			paddingX = extraWidth / 2;
		}
		if (extraHeight > 0) {
			paddingY = extraHeight / 2;
		}
		
		// Appended first so it is drawn above the grid, as earlier layers in a LayerManager paint
		// on top.
		layers.append(cursor);
		
		layers.append(grid);
		
		if (topSprite != null) {
			// Top and bottom sprites are centered across the whole content width, and left and
			// right ones across its height.
			topSprite.setPosition((contentWidth - topSprite.getWidth()) / 2 + paddingX, paddingY);
			layers.append(topSprite);
		}
		
		if (leftSprite != null) {
			leftSprite.setPosition(paddingX, (contentHeight - leftSprite.getHeight()) / 2 + paddingY);
			layers.append(leftSprite);
		}
		
		// Without a left sprite, gridX is still its default 0 before the padding is added.
		gridX += paddingX;
		gridY += paddingY;
		
		grid.setPosition(gridX, gridY);
		
		if (rightSprite != null) {
			rightSprite.setPosition(grid.getX() + grid.getWidth() + cellPadding, (contentHeight - rightSprite.getHeight()) / 2 + paddingY);
			layers.append(rightSprite);
		}
		
		if (bottomSprite != null) {
			bottomSprite.setPosition((contentWidth - bottomSprite.getWidth()) / 2 + paddingX, grid.getY() + grid.getHeight() + cellPadding);
			layers.append(bottomSprite);
		}
		
		viewWidth = width - (originX - left);
		viewHeight = height - (originY - top);
		
		// Starts the view at the cursor cell, then pulls it back to 0 when that cell already fits
		// in the first screen, or back from the far edge when the view would overrun the content.
		// E.g. viewHeight 100, tileHeight 10, gridY 14, cursorRow 9 and contentHeight 164 give
		// 104, then 64.
		viewX = gridX + cursorCol * tileWidth;
		viewY = gridY + cursorRow * tileHeight;
		if (viewY + tileHeight < viewHeight) {
			viewY = 0;
		} else if (viewY + viewHeight > contentHeight) {
			viewY = contentHeight - viewHeight;
		}
		if (viewX + tileWidth < viewWidth) {
			viewX = 0;
		} else if (viewX + viewWidth > contentWidth) {
			viewX = contentWidth - viewWidth;
		}
		
		// The visible range must follow the final view, since moveCursor is bounded by it.
		updateVisibleRange();
		updateCursorSprite();
		
		layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
	}
	
	/**
	 * Returns null when the config slot is empty, so the caller leaves that side out.
	 */
	private Sprite loadSprite(TypedVector codec, int index) {
		if (codec.elementAt(index) == null) {
			return null;
		}
		byte[] imageData = codec.getBytes(index);
		Image image = Image.createImage(imageData, 0, imageData.length);
		return new Sprite(image);
	}
	
	/**
	 * firstCol rounds the view's left edge up to a column boundary and lastCol rounds the right
	 * edge down, then both are clamped to the grid. E.g. viewX 0, viewWidth 100, gridX 20,
	 * tileWidth 10 give firstCol -11/10 = -1, clamped to 0, and lastCol 80/10-1 = 7.
	 */
	private void updateVisibleRange() {
		firstCol = (viewX - gridX - 1 + tileWidth) / tileWidth;
		firstRow = (viewY - gridY - 1 + tileHeight) / tileHeight;
		lastCol = (viewX + viewWidth - gridX) / tileWidth - 1;
		lastRow = (viewY + viewHeight - gridY) / tileHeight - 1;
		
		// clamp the range to the grid bounds
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastCol >= columns) {
			lastCol = columns - 1;
		}
		if (lastRow >= rows) {
			lastRow = rows - 1;
		}
	}
	
	/**
	 * Arrows first try to move the cursor within the visible cells, and page the view only when no
	 * cell is left that way. FIRE or key code 13 toggles the cursor cell. Every key is reported as
	 * handled.
	 */
	public final boolean onKeyPressed(int keyCode) {
		boolean needToUpdate = false;
		switch (keyCode) {
			case Canvas.UP:
				if (!(needToUpdate = moveCursor(Canvas.UP))) {
					needToUpdate = scrollView(Canvas.UP);
				}
				break;
				
			case Canvas.LEFT:
				if (!(needToUpdate = moveCursor(Canvas.LEFT))) {
					needToUpdate = scrollView(Canvas.LEFT);
				}
				break;
				
			case Canvas.RIGHT:
				if (!(needToUpdate = moveCursor(Canvas.RIGHT))) {
					needToUpdate = scrollView(Canvas.RIGHT);
				}
				break;
				
			case Canvas.DOWN:
				if (!(needToUpdate = moveCursor(Canvas.DOWN))) {
					needToUpdate = scrollView(Canvas.DOWN);
				}
				break;
				
			case Canvas.FIRE:
			case 13:
				// invert the state
				int gridCellValue;
				// Tile 1 is the first tile of the strip and marks a selected cell. Deselecting
				// restores the tile from the low six bits of the cell type, dropping the 0x40
				// flag. Selecting needs the item behind the current tile to have item type 1, so
				// other cells, and those showing the empty tile 0, ignore FIRE.
				if ((gridCellValue = grid.getCell(cursorCol, cursorRow)) == 1) {
					grid.setCell(cursorCol, cursorRow, (cellTypes[cursorRow][cursorCol] & 0x3F));
					selected.remove(labels[cursorRow][cursorCol]);
				} else if (gridCellValue > 0 && itemTypes[gridCellValue - 1] == 1) {
					grid.setCell(cursorCol, cursorRow, 1);
					selected.put(labels[cursorRow][cursorCol], labels[cursorRow][cursorCol]);
				}
				
				repaint();
				return true;
		}
		
		// The cursor sprite and the view window are refreshed only when a move or a scroll
		// happened.
		if (needToUpdate) {
			updateCursorSprite();
			layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
			repaint();
		}
		
		return true;
	}
	
	/**
	 * Steps from the cursor toward the edge of the visible range and stops on the first cell that
	 * isn't blank; returns false if there is none, leaving the cursor in place.
	 */
	private boolean moveCursor(int key) {
		switch (key) {
			case Canvas.LEFT:
				for (int column = cursorCol - 1; column >= firstCol; column--) {
					if (cellTypes[cursorRow][column] != 2) {
						cursorCol = column;
						return true;
					}
				}
				break;
				
			case Canvas.RIGHT:
				for (int column = cursorCol + 1; column <= lastCol; column++) {
					if (cellTypes[cursorRow][column] != 2) {
						cursorCol = column;
						return true;
					}
				}
				break;
				
			case Canvas.UP:
				for (int row = cursorRow - 1; row >= firstRow; row--) {
					if (cellTypes[row][cursorCol] != 2) {
						cursorRow = row;
						return true;
					}
				}
				break;
				
			case Canvas.DOWN:
				for (int row = cursorRow + 1; row <= lastRow; row++) {
					if (cellTypes[row][cursorCol] != 2) {
						cursorRow = row;
						return true;
					}
				}
				break;
		}
		return false;
	}
	
	/**
	 * Pages the view one screen, or returns false at the content edge. Left and up put the old
	 * first visible column or row at the far side of the view; right and down start the view just
	 * past the old last one. The cursor then moves into the new range, with true returned even if
	 * it can't. E.g. viewX 0, viewWidth 100, gridX 20, tileWidth 10, lastCol 7: right gives viewX
	 * 100 and columns 8 to 17.
	 */
	private boolean scrollView(int key) {
		switch (key) {
			case Canvas.LEFT:
				if (viewX == 0) {
					return false;
				}
				
				viewX = (firstCol + 1) * tileWidth - viewWidth + gridX;
				if (viewX < 0) {
					viewX = 0;
				}
				break;
				
			case Canvas.RIGHT:
				if (viewX >= contentWidth - viewWidth) {
					return false;
				}
				viewX = gridX + (lastCol + 1) * tileWidth;
				if (viewX + viewWidth > contentWidth) {
					viewX = contentWidth - viewWidth;
				}
				break;
				
			case Canvas.UP:
				if (viewY == 0) {
					return false;
				}
				
				viewY = (firstRow + 1) * tileHeight - viewHeight + gridY;
				if (viewY < 0) {
					viewY = 0;
				}
				break;
				
			case Canvas.DOWN:
				if (viewY >= contentHeight - viewHeight) {
					return false;
				}
				
				viewY = gridY + (lastRow + 1) * tileHeight;
				if (viewY + viewHeight > contentHeight) {
					viewY = contentHeight - viewHeight;
				}
				break;
		}
		
		updateVisibleRange();
		moveCursor(key);
		return true;
	}
	
	/**
	 * Places the cursor over its cell in layer coordinates; the view window decides whether it
	 * shows.
	 */
	private void updateCursorSprite() {
		int x = gridX + cursorCol * tileWidth;
		int y = gridY + cursorRow * tileHeight;
		cursor.setPosition(x, y);
	}
	
	/**
	 * Maps a point in parent coordinates to a cell through the paint origin, view offset and grid
	 * position. Points outside the view return false; points inside but off the grid, or on a
	 * blank cell, are consumed with no change. E.g. originX 3, viewX 0, gridX 20, tileWidth 10: x
	 * 48 gives 45, then 25, column 2.
	 */
	public final boolean pressAt(int x, int y) {
		x = x - originX;
		y = y - originY;
		if (x >= 0 && x <= viewWidth && y >= 0 && y <= viewHeight) {
			x += viewX - gridX;
			y += viewY - gridY;
			if (x < 0 || y < 0) {
				return true;
			}
			int column = x / tileWidth;
			int row = y / tileHeight;
			if (row < rows && column < columns) {
				if (cellTypes[row][column] != 2) {
					cursorCol = column;
					cursorRow = row;
					updateCursorSprite();
					layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
					repaint();
					// The toggle waits for the release, so a drag can still change the target.
					tapPending = true;
				}
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Dragging keeps the cursor under the finger; the cell under the last point is the one toggled
	 * on release.
	 */
	public final boolean dragAt(int x, int y) {
		return pressAt(x, y);
	}
	
	/**
	 * Toggles the tapped cell through the FIRE path, at most once per tap.
	 */
	public final boolean releaseAt(int x, int y) {
		if (tapPending) {
			tapPending = false;
			return onKeyPressed(Canvas.FIRE);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns one entry, the key mapped to the selected labels joined by commas in the table's
	 * enumeration order, or to an empty string when nothing is selected.
	 */
	public final Hashtable getProperties() {
		Hashtable properties = new Hashtable();
		StringBuffer value = new StringBuffer();
		for (Enumeration keys = selected.keys(); keys.hasMoreElements();) {
			value.append((String) keys.nextElement()).append(",");
		}
		if (value.length() > 0) {
			value = value.deleteCharAt(value.length() - 1);
		}
		properties.put(key, value.toString());
		return properties;
	}
	
	public final void onHide() {
		clearIcons();
		clearBar();
	}
	
	/**
	 * Sets focus before the parent runs, so the repaint shows the scroll hints.
	 */
	public final void paintFocus() {
		focused = true;
		super.paintFocus();
		repaint();
	}
	
	/**
	 * Hiding and destroying both clear the scroll hints and the bar.
	 */
	public final void onDestroy() {
		clearIcons();
		clearBar();
	}
	
	/**
	 * Builds a fixed 15 by 16 layout in the shape applyConfig reads: element 0 the column count,
	 * element 1 one vector per row. Its types 3 to 5 use tiles of items 2 to 4, so the item list
	 * needs at least five entries.
	 */
	private TypedVector buildKeyboard() {
		TypedVector config = new TypedVector();
		config.addInt(16);
		TypedVector setVector = new TypedVector();
		
		// cell types; 2 marks a blank cell that the cursor skips
		final short[][] types = {
		{3, 3, 3, 3, 3, 3, 2, 2,    3, 3, 3, 3, 3, 3, 3, 3},
		{3, 3, 3, 3, 3, 3, 2, 2,    3, 3, 3, 3, 3, 3, 3, 3},
		{3, 3, 3, 3, 3, 3, 2, 2,    4, 4, 5, 5, 4, 4, 4, 4},
		{3, 3, 3, 3, 3, 3, 2, 2,    4, 4, 4, 4, 4, 4, 4, 4},
		{3, 3, 3, 3, 3, 3, 2, 2,    4, 4, 4, 4, 4, 4, 4, 4},
		{3, 3, 3, 3, 3, 3, 2, 2,    4, 4, 3, 3, 4, 4, 4, 4},
		{3, 3, 3, 3, 3, 3, 2, 2,    3, 3, 3, 3, 3, 3, 3, 3},
		{2, 2, 2, 2, 2, 2, 2, 2,    2, 2, 2, 2, 2, 2, 2, 2},
		{3, 3, 2, 2, 4, 3, 3, 3,    3, 3, 2, 2, 3, 3, 3, 3},
		{4, 4, 2, 2, 4, 3, 3, 3,    3, 3, 2, 2, 4, 4, 4, 4},
		{4, 4, 2, 2, 4, 3, 3, 3,    3, 3, 2, 2, 4, 4, 4, 4},
		{3, 3, 2, 2, 4, 4, 4, 4,    4, 4, 2, 2, 3, 3, 3, 3},
		{4, 4, 2, 2, 4, 4, 4, 4,    4, 4, 2, 2, 4, 4, 4, 4},
		{4, 4, 2, 2, 4, 4, 4, 4,    4, 4, 2, 2, 4, 4, 4, 4},
		{4, 4, 2, 2, 4, 4, 4, 4,    4, 4, 2, 2, 4, 4, 4, 4}};
		
		// cell labels
		final String[][] labels = {{"A1", "A2", "A3", "A4", "A5", "A6", " ", " ", "A7", "A8", "A9", "A10", "A11", "A12", "A13", "A14"},
		{"B1", "B2", "B3", "B4", "B5", "B6", " ", " ", "B7", "B8", "B9", "B10", "B11", "B12", "B13", "B14"},
		{"C1", "C2", "C3", "C4", "C5", "C6", " ", " ", "C7", "C8", "C9", "C10", "C11", "C12", "C13", "C14"},
		{"D1", "D2", "D3", "D4", "D5", "D6", " ", " ", "D7", "D8", "D9", "D10", "D11", "D12", "D13", "D14"},
		{"E1", "E2", "E3", "E4", "E5", "E6", " ", " ", "E7", "E8", "E9", "E10", "E11", "E12", "E13", "E14"},
		{"F1", "F2", "F3", "F4", "F5", "F6", " ", " ", "F7", "F8", "F9", "F10", "F11", "F12", "F13", "F14"},
		{"G1", "G2", "G3", "G4", "G5", "G6", " ", " ", "G7", "G8", "G9", "G10", "G11", "G12", "G13", "G14"},
		{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", "A7", "A8", "A9", "A10"},
		{"H1", "H2", " ", " ", "H3", "H4", "H5", "H6", "H7", "H8", " ", " ", "H9", "H10", "H11", "H12"},
		{"I1", "I2", " ", " ", "I3", "I4", "I5", "I6", "I7", "I8", " ", " ", "I9", "I10", "I11", "I12"},
		{"J1", "J2", " ", " ", "J3", "J4", "J5", "J6", "J7", "J8", " ", " ", "J9", "J10", "J11", "J12"},
		{"K1", "K2", " ", " ", "K3", "K4", "K5", "K6", "K7", "K8", " ", " ", "K9", "K10", "K11", "K12"},
		{"L1", "L2", " ", " ", "L3", "L4", "L5", "L6", "L7", "L8", " ", " ", "L9", "L10", "L11", "L12"},
		{"M1", "M2", " ", " ", "M3", "M4", "M5", "M6", "M7", "M8", " ", " ", "M9", "M10", "M11", "M12"},
		{"N1", "N2", " ", " ", "N3", "N4", "N5", "N6", "N7", "N8", " ", " ", "N9", "N10", "N11", "N12"}};
		
		// one vector per row, wrapping the vector of its cells
		for (int row = 0; row < 15; row++) {
			// Each row vector holds only the vector of its cells at index 0, which applyConfig
			// reads with getVector(0).
			TypedVector rowVector = new TypedVector();
			TypedVector cellVector = new TypedVector();
			for (int column = 0; column < 16; column++) {
				// The cell body order is label then type, matching getString(0) and getShort(1) in
				// applyConfig.
				TypedVector cellBody = new TypedVector();
				cellBody.addElement(labels[row][column]);
				cellBody.addShort(types[row][column]);
				cellVector.addElement(cellBody);
			}
			rowVector.addElement(cellVector);
			setVector.addElement(rowVector);
		}
		config.addElement(setVector);
		return config;
	}
}
