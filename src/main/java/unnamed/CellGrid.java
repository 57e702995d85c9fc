/*
 * Shows a scrollable grid of selectable cells inside a screen region and reports which cells are
 * selected. parseConfig must run first: it picks the font and colours and renders every cell look
 * into one horizontal tile strip plus a cursor sprite. applyConfig then builds, once, a TiledLayer
 * from row data (or from buildCellTable when the page index is above zero), places optional icons
 * on its four sides, centres the layout and chooses the start cursor and view window. Key and
 * pointer handlers move the cursor among the fully visible cells, scroll the view when it can't
 * move, and toggle cells in a selection table that getProperties joins into one string under the
 * configured key.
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

public final class CellGrid extends ScreenBase
{
	/**
	 * Evaluated once when the class initializes, so MainCanvas must already have its instance by
	 * then.
	 */
	private static final int screenWidth = MainCanvas.getInstance().getWidth();
	/**
	 * Spacing between the grid and each side icon; parseConfig also uses this same value as the
	 * cell size when the config gives -1.
	 */
	private static final int gap = AppSettings.percentOf(4, screenWidth);
	private String key, cellText;
	private Font font;
	private int fontColor, fillColor;
	/**
	 * cellTypes[i] and cellFrames[i] come from cell definition i; a grid tile index t maps back to
	 * definition t - 1.
	 */
	private TypedVector cells;
	private short[] cellTypes, cellFrames;
	private Image cellStrip, cursorImage;
	private Sprite cursor;
	private int cellHeight, cellWidth;
	private Sprite leftIcon, rightIcon, topIcon, bottomIcon;
	private TiledLayer grid;
	private LayerManager layers;
	/**
	 * Both are indexed [row][column]; a flag of 2 marks a cell the cursor skips.
	 */
	private String[][] labels;
	private short[][] cellFlags;
	/**
	 * Screen point where the layer view window is drawn, kept at top + 2 and left + 3.
	 */
	private int pageIndex = -1, borderColor, columnCount, rowCount, originY = top + 2,
			originX = left + 3,
			cursorRow = -1,
			cursorCol = -1;
	public int lineHeight;
	/**
	 * contentWidth and contentHeight span the whole layout: icons, gaps, label line and grid.
	 * firstCol to lastRow is the range of cells lying fully inside the view window, and gridX,
	 * gridY place the grid inside the content.
	 */
	private int contentWidth = 0,
			contentHeight = 0, viewX, viewY,
			viewWidth, viewHeight, firstCol = -1, firstRow = -1, lastCol = -1,
			lastRow = -1, gridX, gridY;
	
	/**
	 * Used as a set of selected labels, each mapped to itself.
	 */
	private Hashtable selected = new Hashtable();
	/**
	 * True from a press that lands on a reachable cell until the next release.
	 */
	private boolean pressed = false;

	public CellGrid(int top, int height)
	{
		super(top, height);
		// Only the layer manager exists after construction; parseConfig and then applyConfig fill
		// in the rest.
		layers = new LayerManager();
	}

	public final void paintContent(Graphics graphics)
	{
		layers.paint(graphics, originX, originY);

		// Needs applyConfig to have set the cursor first. The cursor cell's label is shown in the
		// top line.
		cellText = labels[cursorRow][cursorCol];

		if (fillColor != -1)
		{
			// The 4 extra pixels give the 2-pixel inset used on both sides of the text drawn
			// below.
			int width = font.stringWidth(cellText) + 4;

			graphics.setColor(fillColor);
			graphics.fillRoundRect(originX, originY, width, lineHeight, 2, 2);
			graphics.setColor(borderColor);
			graphics.drawRoundRect(originX, originY, width, lineHeight, 2, 2);
		}

		setTextStyle(graphics, font, fontColor);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawString(labels[cursorRow][cursorCol], originX + 2, originY + 2, 20);
		// The origin is refreshed after drawing, so later paints and pressAt use the current top
		// and left.
		originY = top + 2;
		originX = left + 3;

		if (focused)
		{
			// Each arrow shows when the view can still scroll that way; with viewX 0, viewWidth 97
			// and contentWidth 150, only the right arrow shows horizontally.
			hasLeftIcon = viewX > 0;
			hasRightIcon = viewX + viewWidth < contentWidth;
			hasUpIcon = viewY > 0;
			hasDownIcon = viewY + viewHeight < contentHeight;
			paintBar();
		}
	}

	private void setTextStyle(Graphics graphics, Font textFont, int textColor)
	{
		graphics.setFont(textFont);
		graphics.setColor(textColor);
	}

	public final void parseConfig(TypedVector data)
	{
		// Config slots: 3 property key, 4 border colour, 5 font style or -1 for theme defaults
		// (with 6 and 7 as text and fill colours), 8 cell definitions, 9 optional cursor image
		// bytes, 10 and 11 cell width and height.
		key = data.getString(3);
		borderColor = data.getInt(4);

		if (data.getShort(5) != -1)
		{
			font = AppSettings.getFontByStyle(data.getShort(5));
			fontColor = data.getInt(6);
			fillColor = data.getInt(7);
		} else
		{
			font = theme.getLabelFont();
			fontColor = theme.getLabelColor();
			fillColor = theme.getHighlightColor();
		}

		// Two extra pixels fit the text that paintContent draws 2 pixels below the line top.
		lineHeight = font.getHeight() + 2;
		cellWidth = data.getInt(10);
		cellHeight = data.getInt(11);

		// If either size is -1, both are set to the gap value, giving square cells.
		if (cellWidth == -1 || cellHeight == -1)
		{
			cellWidth = AppSettings.percentOf(4, screenWidth);
			cellHeight = AppSettings.percentOf(4, screenWidth);
		}

		cells = data.getVector(8);
		// One tile per definition, side by side, so TiledLayer tile i + 1 is definition i; an
		// empty definition list gives a zero-width image, which Image.createImage rejects.
		cellStrip = Image.createImage(cellWidth * cells.size(), cellHeight);

		Graphics graphics = cellStrip.getGraphics();
		cellTypes = new short[cells.size()];
		cellFrames = new short[cells.size()];

		for (int index = 0; index < cells.size(); index++)
		{
			TypedVector vector = cells.getVector(index);
			// Definition slots: 0 frame, 1 fill colour, 2 image bytes, 3 type.
			cellTypes[index] = vector.getShort(3);
			cellFrames[index] = vector.getShort(0);

			// Image bytes in slot 2 take precedence over the fill colour.
			if (vector.elementAt(2) != null)
			{
				byte[] colored = vector.getBytes(2);
				graphics.drawImage(Image.createImage(colored, 0, colored.length),
						cellWidth * index, 0, 20);
			} else
			{
				int color;

				// With no image and colour -1 the frame becomes 0, TiledLayer's empty tile, so
				// cells using this definition show nothing.
				if ((color = vector.getInt(1)) == -1)
					cellFrames[index] = 0;
				else
				{
					graphics.setColor(color);
					graphics.fillRect(cellWidth * index, 0, cellWidth - 1,
							cellHeight - 1);

					// A frame value of 2 leaves the tile without a border.
					if (cellFrames[index] != 2)
					{
						graphics.setColor(borderColor);
						graphics.drawRect(cellWidth * index, 0, cellWidth - 1,
								cellHeight - 1);
					}
				}
			}
		}

		// The cursor comes from image bytes when given, otherwise it is a box in the theme's
		// selected colour with a border.
		if (data.elementAt(9) != null)
		{
			byte[] colored = data.getBytes(9);
			cursorImage = Image.createImage(colored, 0, colored.length);
		} else
		{
			cursorImage = Image.createImage(cellWidth, cellHeight);

			Graphics graphic;

			(graphic = cursorImage.getGraphics()).setColor(theme.getSelectedColor());
			graphic.fillRect(0, 0, cellWidth - 1, cellHeight - 1);
			graphic.setColor(borderColor);
			graphic.drawRect(0, 0, cellWidth - 1, cellHeight - 1);
		}

		cursor = new Sprite(cursorImage);
	}

	public final void applyConfig(TypedVector data)
	{
		// Builds the layout only once: a later call, or a call with null data, changes nothing.
		if (cellFlags != null)
			return;
		else if (data == null)
			return;

		// Layout slots: 0 column count, 1 page index, 2 to 5 left, right, top and bottom icon
		// bytes, 6 rows.
		contentWidth = 0;
		// The content starts with one label line and the grid sits below it.
		contentHeight = lineHeight;
		gridY = lineHeight;
		leftIcon = createIcon(data, 2);

		if (leftIcon != null)
		{
			contentWidth += leftIcon.getWidth() + gap;
			gridX = (leftIcon.getWidth() + gap);
		}

		rightIcon = createIcon(data, 3);

		if (rightIcon != null)
			contentWidth += rightIcon.getWidth() + gap;

		topIcon = createIcon(data, 4);

		// A top icon takes the label line's place only when it is taller; with lineHeight 14, an
		// icon 20 high and gap 4, gridY becomes 24.
		if (topIcon != null && lineHeight < topIcon.getHeight())
		{
			contentHeight -= lineHeight;
			contentHeight += topIcon.getHeight() + gap;
			gridY = topIcon.getHeight() + gap;
		}

		bottomIcon = createIcon(data, 5);

		if (bottomIcon != null)
			contentHeight += bottomIcon.getHeight() + gap;

		TypedVector cell = data.getVector(6);
		pageIndex = data.getShort(1);
		columnCount = data.getInt(0);

		// A page index above zero replaces both the column count and the rows with the built-in
		// table.
		if (pageIndex > 0)
		{
			TypedVector reading = buildCellTable();

			columnCount = reading.getInt(0);
			cell = reading.getVector(1);
		}

		rowCount = cell.size();
		grid = new TiledLayer(columnCount, cell.size(), cellStrip, cellWidth,
				cellHeight);
		contentHeight += grid.getHeight();
		contentWidth += grid.getWidth();
		cellFlags = new short[cell.size()][columnCount];
		labels = new String[cell.size()][columnCount];

		for (int index = 0; index < cell.size(); index++)
			for (int index2 = 0; index2 < columnCount; index2++)
			{
				TypedVector vector;
				// Each row is a vector whose element 0 holds that row's cell vectors, each holding
				// a label and a flag.
				TypedVector vector2 = (vector = cell.getVector(index)).getVector(0)
						.getVector(index2);
				cellFlags[index][index2] = vector2.getShort(1);
				labels[index][index2] = vector2.getString(0);

				// flag 64 marks a cell that starts out selected
				if ((cellFlags[index][index2] & 64) == 64)
				{
					// A preselected cell always takes the cursor, so the last one in row order
					// wins.
					grid.setCell(index2, index, cellFrames[0]);
					selected.put(labels[index][index2], labels[index][index2]);
					cursorRow = index;
					cursorCol = index2;
				} else
				{
					// Flag n shows the frame of definition n - 1.
					grid.setCell(index2, index, cellFrames[cellFlags[index][index2] - 1]);

					// Without any preselected cell, the cursor starts on the first cell in row
					// order whose flag is not 2.
					if (cursorCol == -1 && cellFlags[index][index2] != 2)
					{
						cursorCol = index2;
						cursorRow = index;
					}
				}
			}

		int offsetX = 0;
		int offsetY = 0;
		// Spare space excludes the 3- and 2-pixel origin margins; with width 120 and contentWidth
		// 100, spareWidth is 17 and offsetX is 8.
		int spareWidth = width - (originX - left) - contentWidth;
		int spareHeight = height - (originY - top) - contentHeight;

		if (spareWidth > 0)
			offsetX = spareWidth / 2;

		if (spareHeight > 0)
			offsetY = spareHeight / 2;

		// LayerManager draws lower indexes on top, so appending the cursor first keeps it above
		// the grid.
		layers.append(cursor);
		layers.append(grid);

		if (topIcon != null)
		{
			topIcon.setPosition((contentWidth - topIcon.getWidth()) / 2 + offsetX,
					offsetY);
			layers.append(topIcon);
		}

		if (leftIcon != null)
		{
			leftIcon.setPosition(offsetX,
					(contentHeight - leftIcon.getHeight()) / 2 + offsetY);
			layers.append(leftIcon);
		}

		// Up to here gridX and gridY were relative to the content; this adds the centring offset.
		gridX += offsetX;
		gridY += offsetY;
		grid.setPosition(gridX, gridY);

		if (rightIcon != null)
		{
			rightIcon.setPosition(grid.getX() + grid.getWidth() + gap,
					(contentHeight - rightIcon.getHeight()) / 2 + offsetY);
			layers.append(rightIcon);
		}

		if (bottomIcon != null)
		{
			bottomIcon.setPosition(
					(contentWidth - bottomIcon.getWidth()) / 2 + offsetX,
					grid.getY() + grid.getHeight() + gap);
			layers.append(bottomIcon);
		}

		viewWidth = width - (originX - left);
		viewHeight = height - (originY - top);
		// The window first starts at the cursor cell. If that cell already fits in the first
		// window, it goes back to 0; with viewHeight 100, gridY 24, cellHeight 10 and cursorRow 3,
		// viewY is 54, and 64 < 100 gives 0. Otherwise it is clamped so it does not run past the
		// content end.
		viewX = gridX + cursorCol * cellWidth;
		viewY = gridY + cursorRow * cellHeight;

		if (viewY + cellHeight < viewHeight)
			viewY = 0;
		else if (viewY + viewHeight > contentHeight)
			viewY = contentHeight - viewHeight;

		if (viewX + cellWidth < viewWidth)
			viewX = 0;
		else if (viewX + viewWidth > contentWidth)
			viewX = contentWidth - viewWidth;

		computeVisibleRange();
		updateCursorPosition();
		layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
	}

	private Sprite createIcon(TypedVector data, int index)
	{
		if (data.elementAt(index) == null)
			return null;
		
		byte[] icon = data.getBytes(index);

		return new Sprite(Image.createImage(icon, 0, icon.length));
	}

	private void computeVisibleRange()
	{
		// Adding cellWidth - 1 rounds up, so firstCol is the first column starting inside the
		// window and lastCol the last one ending inside it. With gridX 20, viewX 0, viewWidth 97
		// and cellWidth 10, firstCol is -11 / 10 = -1, clamped to 0, and lastCol is 77 / 10 - 1 =
		// 6, since column 7 would end at 100.
		firstCol = ((viewX - gridX - 1 + cellWidth) / cellWidth);
		firstRow = ((viewY - gridY - 1 + cellHeight) / cellHeight);
		lastCol = ((viewX + viewWidth - gridX) / cellWidth - 1);
		lastRow = ((viewY + viewHeight - gridY) / cellHeight - 1);
		
		if (firstCol < 0)
			firstCol = 0;
		
		if (firstRow < 0)
			firstRow = 0;
		
		if (lastCol >= columnCount)
			lastCol = columnCount - 1;
		
		if (lastRow >= rowCount)
			lastRow = rowCount - 1;
	}

	public final boolean onKeyPressed(int keyCode)
	{
		boolean flag = false;

		switch (keyCode)
		{
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
			// Arrows first try a reachable cell inside the visible range and scroll only when
			// there is none.
			flag = findNextCell(keyCode);
			
			if (!flag)
				flag = scrollView(keyCode);
			break;

		case Canvas.FIRE:
		case 13:
			// Tile 1 marks a selected cell; deselecting restores the tile from the flag with bit
			// 64 cleared.
			int cell = grid.getCell(cursorCol, cursorRow);

			if (cell == 1)
			{
				grid.setCell(cursorCol, cursorRow, cellFlags[cursorRow][cursorCol] & 63);
				selected.remove(labels[cursorRow][cursorCol]);
			} else if (cell > 0 && cellTypes[cell - 1] == 1)
			{
				// Only cells whose type entry is 1 can be selected. Tile indexes are 1-based,
				// hence cell - 1, and the empty tile 0 has no type.
				grid.setCell(cursorCol, cursorRow, 1);
				selected.put(labels[cursorRow][cursorCol],
						labels[cursorRow][cursorCol]);
			}

			repaint();
			return true;
			
		default:
			flag = false;
		}

		// The cursor and the window are updated only when the cursor moved or the view scrolled.
		if (flag)
		{
			updateCursorPosition();
			layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
			repaint();
		}

		// Every key, handled or not, is reported as consumed.
		return true;
	}

	private boolean findNextCell(int direction)
	{
		// Scans only the visible range in the given direction, skipping flag-2 cells; on false the
		// cursor is unchanged.
		switch (direction)
		{
		case Canvas.UP:
			for (int index = cursorRow - 1; index >= firstRow; index--)
				if (cellFlags[index][cursorCol] != 2)
				{
					cursorRow = index;
					return true;
				}
			return false;

		case Canvas.LEFT:
			for (int index = cursorCol - 1; index >= firstCol; index--)
				if (cellFlags[cursorRow][index] != 2)
				{
					cursorCol = index;
					return true;
				}
			return false;

		case Canvas.RIGHT:
			for (int index = cursorCol + 1; index <= lastCol; index++)
				if (cellFlags[cursorRow][index] != 2)
				{
					cursorCol = index;
					return true;
				}
			return false;

		case Canvas.DOWN:
			for (int index = cursorRow + 1; index <= lastRow; index++)
				if (cellFlags[index][cursorCol] != 2)
				{
					cursorRow = index;
					return true;
				}
			return false;

		default:
			return false;
		}
	}

	private boolean scrollView(int direction)
	{
		switch (direction)
		{
		case Canvas.UP:
			if (viewY == 0)
				return false;

			// Aligns the window's bottom with the bottom of the row that was first visible, so
			// that row becomes the last visible one: gridY 24, cellHeight 10, viewHeight 100 and
			// firstRow 8 give 90 - 100 + 24 = 14.
			viewY = (firstRow + 1) * cellHeight - viewHeight + gridY;

			if (viewY < 0)
				viewY = 0;
			break;

		case Canvas.LEFT:
			if (viewX == 0)
				return false;

			viewX = (firstCol + 1) * cellWidth - viewWidth + gridX;

			if (viewX < 0)
				viewX = 0;
			break;

		case Canvas.RIGHT:
			// When the content is narrower than the view the limit is negative, so viewX 0 already
			// counts as the end.
			if (viewX >= contentWidth - viewWidth)
				return false;

			// The window now starts at the first column that was not fully visible.
			viewX = gridX + (lastCol + 1) * cellWidth;

			if (viewX + viewWidth > contentWidth)
				viewX = contentWidth - viewWidth;
			break;

		case Canvas.DOWN:
			if (viewY >= contentHeight - viewHeight)
				return false;
			
			viewY = gridY + (lastRow + 1) * cellHeight;

			if (viewY + viewHeight > contentHeight)
				viewY = contentHeight - viewHeight;
			break;
		}

		computeVisibleRange();
		// Moves the cursor into the newly visible cells when one lies in its direction; the scroll
		// counts as handled even when none does.
		findNextCell(direction);

		return true;
	}

	private void updateCursorPosition()
	{
		// Layer coordinates, the same space as the view window.
		int spriteX = gridX + cursorCol * cellWidth;
		int spriteY = gridY + cursorRow * cellHeight;
		
		cursor.setPosition(spriteX, spriteY);
	}

	public final boolean pressAt(int px, int py)
	{
		// Converts the screen point to the window, then to grid coordinates.
		int localX = px - originX;
		int localY = py - originY;
		
		// Points outside the window return false, leaving them to the caller.
		if (localX < 0 || localX > viewWidth || localY < 0 || localY > viewHeight)
			return false;

		int contentX = localX + (viewX - gridX);
		int contentY = localY + (viewY - gridY);

		// Points inside the window but above or left of the grid, such as icons or the label line,
		// are consumed without effect.
		if (contentX < 0 || contentY < 0)
			return true;

		int col = contentX / cellWidth;
		int row = contentY / cellHeight;

		// Points past the grid's last row or column, or on a flag-2 cell, move nothing and leave
		// pressed unchanged.
		if (row < rowCount && col < columnCount && cellFlags[row][col] != 2)
		{
			cursorCol = col;
			cursorRow = row;
			updateCursorPosition();
			layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
			repaint();
			pressed = true;
		}

		return true;
	}

	public final boolean dragAt(int px, int py)
	{
		// Dragging moves the cursor like a press, so the cell under the pointer at release is the
		// one toggled.
		return pressAt(px, py);
	}

	public final boolean releaseAt(int px, int py)
	{
		if (pressed)
		{
			pressed = false;
			// A release after a press that landed on a focusable cell toggles that cell once, as FIRE
			// would.
			return onKeyPressed(Canvas.FIRE);
		}
		
		return false;
	}

	public final Hashtable getProperties()
	{
		// Labels are joined with commas and the trailing comma is removed; with nothing selected
		// the value is an empty string. Hashtable key order is not fixed, and cells sharing a
		// label count as one entry.
		Hashtable data = new Hashtable();
		StringBuffer sb = new StringBuffer();
		Enumeration keys = selected.keys();
		
		for (; keys.hasMoreElements(); )
			sb.append((String)keys.nextElement()).append(",");
		
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		
		data.put(key, sb.toString());
		 
		return data;
	}

	public final void onHide()
	{
		// Hiding and destroying run the same two steps.
		resetFlags();
		clearBar();
	}

	public final void paintFocus()
	{
		// Set before painting so paintContent draws the scroll arrows.
		focused = true;
		
		super.paintFocus();
		repaint();
	}

	public final void onDestroy()
	{
		resetFlags();
		clearBar();
	}

	// Builds the built-in 15 x 16 cell layout used when a page index is given
	private TypedVector buildCellTable()
	{
		// Output: element 0 is the column count and element 1 the rows, in the same nested shape
		// applyConfig reads from slot 6.
		TypedVector output;

		(output = new TypedVector()).addInt(16);

		TypedVector cellRows = new TypedVector();
		// Per-cell flags: 2 cells are skipped by the cursor; any other value n shows the frame of
		// definition n - 1.
		short[][] typeValues = {{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
			{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
			{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 5, 5, 4, 4, 4, 4},
			{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4},
			{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4},
			{3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 3, 3, 4, 4, 4, 4},
			{3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{3, 3, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3},
			{4, 4, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4},
			{4, 4, 2, 2, 4, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4},
			{3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 3},
			{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4},
			{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4},
			{4, 4, 2, 2, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4}};
		String[][] textValues = {{"A1", "A2", "A3", "A4", "A5", "A6", " ", " ", "A7", "A8",
					"A9", "A10", "A11", "A12", "A13", "A14"},
			{"B1", "B2", "B3", "B4", "B5", "B6", " ", " ", "B7", "B8",
				"B9", "B10", "B11", "B12", "B13", "B14"},
			{"C1", "C2", "C3", "C4", "C5", "C6", " ", " ", "C7", "C8",
				"C9", "C10", "C11", "C12", "C13", "C14"},
			{"D1", "D2", "D3", "D4", "D5", "D6", " ", " ", "D7", "D8",
				"D9", "D10", "D11", "D12", "D13", "D14"},
			{"E1", "E2", "E3", "E4", "E5", "E6", " ", " ", "E7", "E8",
				"E9", "E10", "E11", "E12", "E13", "E14"},
			{"F1", "F2", "F3", "F4", "F5", "F6", " ", " ", "F7", "F8",
				"F9", "F10", "F11", "F12", "F13", "F14"},
			{"G1", "G2", "G3", "G4", "G5", "G6", " ", " ", "G7", "G8",
				"G9", "G10", "G11", "G12", "G13", "G14"},
			{" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
				" ", " ", " ", "A7", "A8", "A9", "A10"},
			{"H1", "H2", " ", " ", "H3", "H4", "H5", "H6", "H7", "H8",
				" ", " ", "H9", "H10", "H11", "H12"},
			{"I1", "I2", " ", " ", "I3", "I4", "I5", "I6", "I7", "I8",
				" ", " ", "I9", "I10", "I11", "I12"},
			{"J1", "J2", " ", " ", "J3", "J4", "J5", "J6", "J7", "J8",
				" ", " ", "J9", "J10", "J11", "J12"},
			{"K1", "K2", " ", " ", "K3", "K4", "K5", "K6", "K7", "K8",
				" ", " ", "K9", "K10", "K11", "K12"},
			{"L1", "L2", " ", " ", "L3", "L4", "L5", "L6", "L7", "L8",
				" ", " ", "L9", "L10", "L11", "L12"},
			{"M1", "M2", " ", " ", "M3", "M4", "M5", "M6", "M7", "M8",
				" ", " ", "M9", "M10", "M11", "M12"},
			{"N1", "N2", " ", " ", "N3", "N4", "N5", "N6", "N7", "N8",
				" ", " ", "N9", "N10", "N11", "N12"}};

		// Only the first 16 labels of each row are read.
		for (int rows = 0; rows < 15; rows++)
		{
			TypedVector rowCells = new TypedVector();
			TypedVector cellVector = new TypedVector();

			for (int cols = 0; cols < 16; cols++)
			{
				TypedVector cellData;

				(cellData = new TypedVector()).addElement(textValues[rows][cols]);
				cellData.addShort(typeValues[rows][cols]);
				rowCells.addElement(cellData);
			}

			cellVector.addElement(rowCells);
			cellRows.addElement(cellVector);
		}

		output.addElement(cellRows);
		return output;
	}
}
