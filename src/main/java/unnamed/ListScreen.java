/*
 * Draws and drives a scrollable list of rows, each with text, optional subtext, optional icon and
 * attached data. parseConfig sets the fonts, colors, default icon and per-row action items.
 * applyConfig loads a record set, measures the rows and clamps the visible window; it must run
 * before painting, because it builds the arrays paintContent reads. selected, firstVisible and
 * visibleCount are shared between painting and the key, press, drag and release handlers. On
 * select, the row's data is merged into an action item and dispatched.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen extends ScreenBase {

	private String[] itemSubtexts;

	private Font subFont;

	private int subColor;

	private boolean needsRepaint;

	private Image[] itemIcons;

	private String[] itemTexts;

	private Hashtable[] itemData;

	/**
	 * Static, so every instance uses the value computed from the width of the most recently
	 * constructed screen.
	 */
	private static int iconGap = 0;

	private Font titleFont;

	private int titleColor;

	private String titleText;

	private int itemCount;

	/**
	 * -1 means no row is chosen; applyConfig and paintContent both turn it into 0 when a list is
	 * present.
	 */
	private int selected = -1;

	/**
	 * Index of the first row shown; visibleCount rows from here are drawn.
	 */
	private int firstVisible;

	private int visibleCount;

	public TypedVector records;

	private int selectionColor;

	private int itemColor;

	private Font itemFont;

	private int iconWidth;

	private int rowHeight;

	/**
	 * True while row 0 is selected; the up action is refused then.
	 */
	private boolean atTop = true;

	private TypedVector items;

	private Image defaultIcon;

	/**
	 * When non-null, the screen is in message mode and paints these centered lines instead of
	 * rows.
	 */
	private String[] messageLines;

	private boolean showCounter = true;

	private TextTicker scroller = new TextTicker(this);

	public ListScreen(int width, int height) {
		super(width, height);

		iconGap = AppSettings.percentOf(5, this.width);
	}

	public final void parseConfig(TypedVector data) {

		// For each font slot, a style of -1 falls back to the theme's label font and color: slots
		// 3 and 4 are for the title, 5 and 6 for items, 7 and 8 for subtexts.
		if (data.getShort(3) != -1) {
			titleFont = AppSettings.getFontByStyle(data
					.getShort(3));
			titleColor = data.getInt(4);
		} else {
			titleFont = theme.getLabelFont();
			titleColor = theme.getLabelColor();
		}

		if (data.getShort(5) != -1) {
			itemFont = AppSettings.getFontByStyle(data
					.getShort(5));
			itemColor = data.getInt(6);
		} else {
			itemFont = theme.getLabelFont();
			itemColor = theme.getLabelColor();
		}

		if (data.getShort(7) != -1) {
			subFont = AppSettings.getFontByStyle(data
					.getShort(7));
			subColor = data.getInt(8);
		} else {
			subFont = theme.getLabelFont();
			subColor = theme.getLabelColor();
		}

		if (data.getInt(9) != -1) {
			selectionColor = data.getInt(9);
		} else {
			selectionColor = theme.getHighlightColor();
		}

		byte[] raw = data.getBytes(10);
		if (raw != null) {

			try {
				defaultIcon = Image.createImage(raw, 0, raw.length);
			} catch (Exception exc) {
				// Without a default icon, applyConfig also skips every per-row icon.
				defaultIcon = null;
			}
		}
		// Per-row action items, picked by the selected index when no config is set.
		items = data.getVector(11);

		showCounter = (data.getShort(12) == 1);
	}

	public final void applyConfig(TypedVector data) {

		if (data == null) {
			return;
		}

		titleText = data.getString(1);
		records = data.getVector(2);

		// With no records, slot 0 is wrapped into lines at width minus 4, switching to message
		// mode.
		if (records == null) {
			messageLines = AppSettings.wrapText(data.getString(0), 32, width
					- 4, itemFont);
			if (messageLines != null) {
				selected = -1;
				return;
			}
		}

		byte[] raw = data.getBytes(3);
		// The icon in slot 3 replaces the default only if it decodes; a failure keeps the previous
		// one.
		if (raw != null) {
			try {
				defaultIcon = Image.createImage(raw, 0, raw.length);
			} catch (Exception e) {

			}
		}

		// Runs before itemCount is updated, so adjustWindow still sees the old count. Example: old
		// count 10, visibleCount 4, firstVisible 6 and selected 9 become 5 and 8.
		if (itemCount > records.size()) {
			adjustWindow();
		}

		itemCount = records.size();

		if (selected == -1) {
			selected = 0;
		}

		itemIcons = new Image[itemCount];
		itemTexts = new String[itemCount];
		itemSubtexts = new String[itemCount];
		itemData = new Hashtable[itemCount];

		int maxHeight = 0;
		TypedVector row;

		// The default icon's size is the starting maximum for row height and icon width.
		if (defaultIcon != null) {
			maxHeight = defaultIcon.getHeight();
			iconWidth = defaultIcon.getWidth();
		}

		int currentIconHeight = 0;
		int currentIconWidth = 0;

		for (int i = 0; i < itemCount; i++) {
			row = records.getVector(i);

			itemTexts[i] = row.getString(0);
			itemSubtexts[i] = row.getString(1);
			if (defaultIcon != null) {
				if (row.getBytes(2) != null) {
					raw = row.getBytes(2);
					try {
						itemIcons[i] = Image.createImage(raw, 0, raw.length);
						currentIconHeight = itemIcons[i].getHeight();
						currentIconWidth = itemIcons[i].getWidth();

					} catch (Exception e) {
						itemIcons[i] = null;
					}
					if (currentIconHeight > maxHeight) {
						maxHeight = currentIconHeight;
					}
					if (currentIconWidth > iconWidth) {
						iconWidth = currentIconWidth;
					}
				}
			}
			itemData[i] = row.getHashtable(3);
		}

		// Example: an item font of 16, a subfont of 12 and any subtext give 29; a 32-pixel icon
		// raises this to 32, and the padding makes 36.
		rowHeight = itemFont.getHeight();
		if (AppSettings.hasNonNull(itemSubtexts)) {
			rowHeight += 1 + subFont.getHeight();
		}
		if (maxHeight > rowHeight) {
			rowHeight = maxHeight;
		}
		rowHeight += 4;

		// Height reserved above the rows: 5, plus the title font height and 4 when there is a
		// title.
		int th = 5;
		if (titleText != null) {
			th = 5 + titleFont.getHeight();
			th += 4;
		}

		// Example: height 200, title band 25 and rowHeight 36 give 175/36 = 4 rows.
		visibleCount = (height - th) / rowHeight;

		if (visibleCount > itemTexts.length) {
			visibleCount = itemTexts.length;
		}
		// A window left past the end of a shorter list ends at its last row.
		if (firstVisible > itemTexts.length - visibleCount) {
			firstVisible = itemTexts.length - visibleCount;
		}
		// With an empty list, visibleCount and firstVisible end at 0 and selected at -1.
		if (selected >= itemTexts.length) {
			selected = itemTexts.length - 1;
		}
	}

    /**
     * Pulls the window back one row when it sits at its last position and is not at the start, and
     * the selection back when it is on the last row.
     */
    private void adjustWindow() {
        int maxVisible = itemCount - visibleCount;

        if (firstVisible == maxVisible && firstVisible != 0) {
            firstVisible--;
        }
        if (selected == itemCount - 1) {
            selected--;
        }
    }

	public final synchronized void paintContent(Graphics g) {
		int top = this.top + 5;
		int left = this.left + 2;
		int w = width - 3;

		if (messageLines != null) {
			g.setFont(itemFont);
			g.setColor(itemColor);
			// Centers the block vertically. Example: height 100 and 3 lines of 15 give ty = top +
			// 27.
			int th = itemFont.getHeight() * messageLines.length;
			int ty = this.top + (height - th) / 2;
			for (int i = 0; i < messageLines.length; i++) {
				g.drawString(messageLines[i], left, ty, Graphics.TOP
						| Graphics.LEFT);
				ty += itemFont.getHeight();
			}
			return;
		}

		if (selected == -1) {
			selected = 0;
		}

		g.setFont(titleFont);
		g.setColor(titleColor);
		if (titleText != null) {
			g.drawString(titleText, left + 3, top, Graphics.TOP | Graphics.LEFT);
			if (showCounter) {
				// Shows a counter such as "3/10 ", right-aligned at w.
				g.drawString(new StringBuffer().append(selected + 1).append("/").append(itemTexts.length).append(" ").toString(),
						w, top, Graphics.TOP | Graphics.RIGHT);
			}

			top += titleFont.getHeight() + 4;
		}

		if (focused) {
			// Rows below the window set hasDownIcon, and a scrolled window sets hasUpIcon.
			if (itemTexts.length > firstVisible + visibleCount) {
				hasDownIcon = true;
			}
			if (firstVisible != 0) {
				hasUpIcon = true;
			}
		}
		Image icon;
		// Each row adds 2 before drawing and rowHeight - 2 after it, so rows step by rowHeight.
		for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
			left = this.left + 2;
			String text = itemTexts[i];

			top += 2;

			if (i == selected && focused) {
				// If the selected row would run past the bottom of the screen area, painting stops
				// there and later rows are not drawn.
				if (!clipRow(left, top - 2, w - 2, rowHeight)) {
					return;
				}
				g.setColor(selectionColor);
				g.fillRect(left, top - 2, w - 2 - 1, rowHeight - 2);
				g.setColor(theme.getBorderColor());
				g.drawRect(left, top - 2, w - 2 - 1, rowHeight - 2);
			}

			left += 3;

			icon = (itemIcons[i] != null) ? itemIcons[i] : defaultIcon;

			if (icon != null) {
				g
						.drawImage(icon, left, top - 2 + (rowHeight - 2)/ 2,
								Graphics.VCENTER | Graphics.LEFT);

				// Text starts after the widest icon width plus the gap, so texts line up even when
				// the icons differ.
				left +=iconWidth + iconGap;

			}

			// Keeps the text inside its row; the clip is reset to the whole screen after the row.
			g.setClip(left, top, w - left - 3, rowHeight);
			g.setFont(itemFont);
			g.setColor(itemColor);

			if (i == selected && focused) {
				// Selected text wider than the space scrolls through the ticker. startTicker's
				// result replaces the field, and a new ticker is started only when the old one is
				// not alive.
				if (itemFont.stringWidth(itemTexts[selected]) > w - left - 3) {
					scroller.visibleWidth = w - left - 3;
					scroller.font = itemFont;
					if (!scroller.isAlive()) {
						scroller = scroller.startTicker();
					}
					text = scroller.scrollText(itemTexts[selected]);
					scroller.setScrolling(true);
				} else {
					scroller.setScrolling(false);
				}
			}

			// With a subtext, the text sits at the row top and the subtext just below; otherwise
			// the text is centered at top - 2 + (rowHeight - fontHeight)/2.
			if (itemSubtexts[i] != null) {
				g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
				g.setFont(subFont);
				g.setColor(subColor);
				g.drawString(itemSubtexts[i], left, top + 1 + itemFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			} else {
				g
						.drawString(
								text,
								left,
								top - 2 + (rowHeight - 2 + 2 - itemFont.getHeight())/ 2,
								Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, theme.screenWidth,
                    theme.screenHeight);
			top += rowHeight - 2;
		}

		// needsRepaint is set by moves and focus, so the bar is redrawn once after the rows.
		if (needsRepaint) {
			paintBar();
			needsRepaint = false;
		}
	}

	/**
	 * Works on the canvas's shared Graphics. It returns false when the band's bottom passes
	 * this.top + this.height; for example, top 20, height 200 and a 36-pixel row at y 200 reach
	 * 236.
	 */
	private boolean clipRow(int x, int y, int width, int height) {
		MainCanvas canvas = MainCanvas.getInstance();
		Graphics g = canvas.graphics;
		int clipTop = y > this.top ? y : this.top;
		int h = y + height > this.top + this.height ? -1 : height;
		if (h < 0) {
			return false;
		}
		g.setClip(x, clipTop, width, h);

		return true;
	}

	public final boolean onKeyPressed(int action) {
		// Action 1 moves the selection back, 6 moves it forward, and 8 and 13 activate the
		// selected row; anything else returns false.
		switch (action) {
		case 1: {
			if (records == null) {
				return false;
			}
			if (atTop) {
				return false;
			}
			// Within the window only the selection moves; at the window's first row the window
			// scrolls with it.
			if (selected != firstVisible) {
				selected--;
			} else if (firstVisible != 0) {
				selected--;
				firstVisible--;
			}
			needsRepaint = true;

			if (firstVisible == 0) {
				hasUpIcon = false;
			}

			repaint();

			atTop = false;
			if (selected == 0) {
				atTop = true;
			}
			return true;
		}
		case 6: {
			if (records == null) {
				return false;
			}
			// On the last row, false is returned so the key is not consumed.
			if (selected == itemTexts.length - 1) {
				return false;
			}
			hasDownIcon = false;
			if (firstVisible != 0) {
				hasUpIcon = true;
			}
			// Example: firstVisible 2, visibleCount 4, length 10 and selected 5 become selected 6
			// and firstVisible 3.
			if (selected != firstVisible + visibleCount - 1) {
				selected++;
			} else if (firstVisible + visibleCount < itemTexts.length) {
				selected++;
				firstVisible++;
			} else if (firstVisible + visibleCount == itemTexts.length) {
				return true;
			}
			needsRepaint = true;

			repaint();

			atTop = false;
			return true;
		}
		case 8:
		case 13: {
			TypedVector item = null;
			TypedVector menu = null;
			// A set config takes priority: the first element of a copy of it is the action item.
			if (config != null) {
				menu = new TypedVector(config);
			}
			if (menu != null) {
				item = menu.getVector(0);
			} else {
				if (items != null && selected != -1) {
					item = items.getVector(selected);
				}
			}
			if (item != null) {
				Hashtable existing = item.getHashtable(2);
				if (selected != -1) {
					Enumeration e;
					Object key;
					Hashtable data;
					data = itemData[selected];
					// The row's data becomes slot 2 of the item, or is merged into the existing
					// table with the row's values overwriting any shared keys.
					if (existing == null) {
						item.setElementAt(data, 2);
					} else if (data != null) {
						e = data.keys();
						while (e.hasMoreElements()) {
							key = e.nextElement();
							existing.put(key, data.get(key));
						}
					}
					// The ticker is stopped before the request leaves this screen.
					onHide();
					RequestDispatcher.dispatchRequest(item);
					return true;
				}
				ScreenNavigator.instance.currentScreen().paint();
			}
			break;
		}

		}
		return false;
	}

	public final boolean pressAt(int x, int y) {
		int left = this.left + 2;
		// Hit testing starts at a fixed 15 below the top, not at the measured title band.
		int current = this.top + 5 + 10;
		int bandTop = 0;
		int bandHeight = rowHeight;
		if (records != null && records.size() > 0) {
			int w = 0;
			int i;
			for (i = firstVisible; i < firstVisible + visibleCount; i++) {
				current += 2;
				w = width - 2 - 1;
				bandTop = current;

				if (left <= x && x <= w && bandTop <= y && y <= bandTop + bandHeight) {
					selected = i;
					atTop = selected == 0;
					setFocused(true);
					break;
				}
				// bandTop moves only 2 per row while bandHeight grows by rowHeight - 2, so each
				// test spans from near the window top to row k's bottom. Example: top 0, rowHeight
				// 36 and y 70 miss row 0 (17..53) and hit row 1 (19..89).
				bandHeight += rowHeight - 2;
			}

			// The press is always consumed; repaint happens only when the loop stopped before the
			// record count.
			if (i < records.size()) {
				repaint();
			}
			return true;
		} else {
			return true;
		}
	}

	public final boolean dragAt(int x, int y) {
		int right = width - 3;
		int left = this.left + 2;
		int selectedTop = 0;
		int top = this.top + 5 + titleFont.getHeight() + 4;
		selectedTop = top + (rowHeight - 2) * selected;
		if (this.left < x && x < this.left + right && this.top < y && y < this.top + height) {
			// Dragging over the already selected row is not consumed. Elsewhere inside the list it
			// acts as a press.
			if (x >= left && x <= left + right && y >= selectedTop && y <= selectedTop + rowHeight) {
				return false;
			} else {
				return pressAt(x, y);
			}
		} else {
			return false;
		}
	}

	public final boolean releaseAt(int x, int y) {
		int head = 0;
		if (titleText != null) {
			head = this.top + 5;
			// Releases over the title strip are ignored. Any other release acts as the select key.
			if (y < head + (titleFont.getHeight() + 4)) {
				return false;
			}
		}
		return onKeyPressed(8);
	}

	public final Hashtable getProperties() {
		Hashtable params = new Hashtable();
		if (itemData != null) {
			// Returns a copy of the selected row's data, or an empty table before any load.
			AppSettings.copyHashtable(itemData[selected],params);
		}
		return params;
	}

	public final void onHide() {
		scroller.stopTicker();
	}

	public final void onShow() {
	}

	/**
	 * Clears only per-load content; the fonts, colors and items from parseConfig and the window
	 * indices stay.
	 */
	public final void onReset() {

		itemIcons = null;
		itemTexts = null;

		itemSubtexts = null;

		itemData = null;

		titleText = null;

		messageLines = null;

	}

	public final void paintFocus() {
		focused = true;
		// Makes the next paint redraw the bar.
		needsRepaint = true;
		super.paintFocus();
		repaint();
	}

	public final void paintUnfocus() {
		super.paintUnfocus();
		// Stops scrolling but leaves the ticker thread to onHide.
		scroller.setScrolling(false);
		repaint();
	}

	/**
	 * Drops the per-load arrays so that the next applyConfig rebuilds them from scratch.
	 */
	public final void onDestroy() {
		// onHide stops the ticker before the arrays are cleared.
		resetFlags();
		onHide();
		itemData = null;
		itemTexts = null;
		itemSubtexts = null;
		itemIcons = null;
		titleText = null;
		messageLines = null;
	}

}
