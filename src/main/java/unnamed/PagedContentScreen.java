/*
 * Splits a list of text and image items into pages that fit the widget height and shows one page
 * at a time with a scroll bar. applyConfig hands pagination to a background thread, and
 * paintContent spins on the shared loaded flag, drawing a loading text until the page table
 * exists. UP and DOWN keys or vertical drags move pageIndex, and FIRE dispatches the configured
 * intent with the extras merged in.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedContentScreen extends SizedWidget implements Runnable {
	public static String loadingText = "Loading...";
	
	/**
	 * Item slots: 0 type (2 body text, 1 title text, 0 image), 1 image bytes, 2 raw text, 4
	 * wrapped lines.
	 */
	private TypedVector items;
	private TypedVector pages;
	private Font bodyFont;
	private int bodyColor;
	private Font titleFont;
	private int titleColor;
	private int pageIndex;
	private Thread loadThread;
	private Hashtable extras;
	/**
	 * Written by the loader thread and polled by paintContent.
	 */
	private boolean loaded;
	/**
	 * 0 left, 1 centred, any other value right; applies to body text only.
	 */
	private int alignment;
	/**
	 * Y of the active press, -1 when none.
	 */
	private int dragStartY=-1;


	public PagedContentScreen(int top, int height) {
		super(top, height);
	}

	/**
	 * A style of -1 in slot 3 or 5 selects the theme's label font and colour instead of slot 4 or
	 * 6.
	 */
	public final void parseConfig(TypedVector data) {
		if (data.getShort(3) != -1) {
			bodyFont = AppSettings.getFontByStyle(data.getShort(3));
			bodyColor = data.getInt(4);
		} else {
			bodyFont = this.theme.getLabelFont();
			bodyColor = this.theme.getLabelColor();
		}
		if (data.getShort(5) != -1) {
			titleFont = AppSettings.getFontByStyle(data.getShort(5));
			titleColor = data.getInt(6);
		} else {
			titleFont = this.theme.getLabelFont();
			titleColor = this.theme.getLabelColor();
		}
		alignment = data.getInt(7);
	}

	/**
	 * Slot 0 holds the items and slot 1 the extras that FIRE merges into the outgoing intent.
	 * Pagination runs on its own thread when there is at least one item; an empty list is
	 * paginated here, into one empty page.
	 */
	public final void applyConfig(TypedVector data) {
		if (data == null) {
			return;
		}
		items = data.getVector(0);
		extras = data.getHashtable(1);
		if (items.size() != 0) {
			// Cleared before the thread starts, so a following paint waits for the new page table.
			loaded = false;
			
            loadThread = new Thread(this);
            loadThread.start();
		} else {
			paginate();
		}
	}

	/**
	 * Текст: строка p1 - индекс элемента, 
	 * строка p2 - строка, -1 - самая последняя строка
	 * 
	 * Картинка: строка p1 - индекс элемента, 
	 * строка p2 - всегда 0
	 * 
	 * */
	private void paginate() {
		pages = new TypedVector();
		TypedVector page = new TypedVector();
		//p1 индекс элемента, p2 строка, -1 все
		int p1 = 0;
		int p2 = 0;

		// Y starts at a 4 px margin; each line or image adds its height plus 4.
		int currentY = 4;
		page.addInt(p1);
		page.addInt(p2);
		for (int x = 0; x < items.size(); x++) {
			TypedVector item = items.getVector(x);
			int type = item.getInt(0);
			String text = item.getString(2);
			if (type == 2) {
				if (!AppSettings.isEmpty(text)) {
					TypedVector lines = wrapText(item, text, bodyFont);
					for (int y = 0; y < lines.size(); y++) {
						// E.g. height 60 and a 12 px font fit lines at 4, 20 and 36; a fourth
						// would end at 64 > 60, so a lone five-line item pages as (0,0)-(0,2) and
						// (0,3)-(0,-1).
						if (currentY + bodyFont.getHeight() > height) {

							// If an item's first line does not fit, the whole previous item closes
							// the page; otherwise the page ends at the line before.
							if (y == 0) {
								p1 = x - 1;
								p2 = -1;
							} else {
								p1 = x;
								p2 = y - 1;
							}

							page.addInt(p1);
							page.addInt(p2);
							pages.addElement(page);
							page = new TypedVector();
							
							p1 = x;
							p2 = y;
							page.addInt(p1);
							page.addInt(p2);
							
							currentY = 4;
						}

						currentY += bodyFont.getHeight() + 4;
					}
				}
			} else if (type == 0) {
				// Decoded only for its height; an image that does not fit starts a new page even
				// when taller than the widget.
				byte[] data = item.getBytes(1);
				Image image = Image.createImage(data, 0, data.length);
				if (currentY + image.getHeight() > height) {
					p1 = x;
					p2 = 0;
					page.addInt(p1 - 1);
					page.addInt(-1);
					pages.addElement(page);
					page = new TypedVector();
					page.addInt(p1);
					page.addInt(p2);

					currentY = 4;
				}

				currentY += image.getHeight() + 4;
			} else {
				if (type == 1 && (!AppSettings.isEmpty(text)
						|| item.getVector(4) != null)) {
					TypedVector lines;

					// Non-null text means the item is not wrapped yet; wrapped items keep only
					// slot 4.
					if (text != null) {
						lines = wrapText(item, text, titleFont);
					} else {
						lines = item.getVector(4);
					}

					for (int y = 0; y < lines.size(); y++) {
						if (currentY + titleFont.getHeight() > height) {

							if (y == 0) {
								p1 = x - 1;
								p2 = -1;
							} else {
								p1 = x;
								p2 = y - 1;
							}

							page.addInt(p1);
							page.addInt(p2);
							pages.addElement(page);
							page = new TypedVector();

							p1 = x;
							p2 = y;
							page.addInt(p1);
							page.addInt(p2);

							currentY = 4;
						}

						currentY += titleFont.getHeight() + 4;
					}
				}
			}
		}
		// The last page always ends at the last item's final line, so pages holds at least one
		// page once paginate finishes.
		page.addInt(items.size() - 1);
		page.addInt(-1);
		pages.addElement(page);
		loaded = true;

	}

	/**
	 * Wraps to width - 6, stores the lines in slot 4 and nulls slot 2, so each item is wrapped
	 * once and paintContent reads slot 4 only.
	 */
	private TypedVector wrapText(TypedVector item, String text, Font font) {
		String lines[] = AppSettings.wrapText(text, 32,
				width - 6, font);
		TypedVector vector = AppSettings.toVector(lines);
		item.setElementAt(null, 2);
		item.setElementAt(vector, 4);
		return vector;
	}

	/**
	 * 
	 * Строка 0 - индекс элемента, начало постраничного отображения 
	 * Строка 1 - строка элемента, начало постраничного отображения, -1 - вся страница
	 * Строка 2 - индекс элемента, последней элемент в постр. отображении
	 * Строка 3 - строка элемента, последней строка в постр. отображении, -1 - вся страница
	 * 
	 * Картинка: строка p1 - индекс элемента, строка p2 - всегда 0
	 */
	public final void paintContent(Graphics g) {
		MainCanvas canvas = MainCanvas.getInstance();
		// Runs on the painting thread, drawing straight to the canvas every 10 ms until loaded is
		// set.
		while (!loaded) {
			try {
				int y = top + 4;
				g.setFont(titleFont);
				g.setColor(titleColor);
				int x = (width - titleFont.stringWidth(loadingText)) / 2;
				g.drawString(loadingText, x, y, Graphics.TOP | Graphics.LEFT);
				canvas.flushGraphics();
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		this.theme.paintTiledBackground(g);
		TypedVector page = pages.getVector(pageIndex);
		
		int startItem = page.getInt(0);//начало постраничного отображения
		int startLine = page.getInt(1);//начала строка постраничного отображения, -1 все
		int endItem = page.getInt(2);//конец постраничного отображения
		int endLine = page.getInt(3);//конец постраничного отображения, -1 все

		int currentY = top + 4;

		if (pageIndex == 0) {
			currentY = top + 4;
		}
		for (int i = startItem; i <= endItem; i++) {
			TypedVector item = items.getVector(i);
			int type = item.getInt(0);
			if (type == 2) {
				if (item.getVector(4) != null) {
					TypedVector lines = item.getVector(4);
					// Only the page's first item starts mid-way and only its last item can stop
					// early; endLine is inclusive, hence the + 1.
					int firstLine = i == startItem ? startLine : 0;
					int lastLine = i == endItem && endLine != -1 ? endLine + 1 : lines.size();
					for (int y = firstLine; y < lastLine; y++) {
						String text = lines.getString(y);
						g.setFont(bodyFont);
						g.setColor(bodyColor);
						if (alignment == 0) {
							g.drawString(text, 3, currentY, Graphics.TOP
									| Graphics.LEFT);
						} else if (alignment == 1) {
							// Centred within width - 6, e.g. width 120 and a 40 px string draw at
							// x 37.
							g.drawString(text, (width - 6 - bodyFont
									.stringWidth(text)) / 2, currentY,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawString(text, width - 6, currentY,
									Graphics.TOP | Graphics.RIGHT);
						}
						currentY += bodyFont.getHeight() + 4;
					}
				}
			} else if (type == 0) {
				byte data[] = item.getBytes(1);
				Image image = Image.createImage(data, 0, data.length);
				// Images centre on the canvas width, not the widget width.
				g.drawImage(image, canvas.getWidth() / 2, currentY,
						Graphics.TOP | Graphics.HCENTER);
				currentY += image.getHeight() + 4;

			} else {
				if (type == 1 && item.getVector(4) != null) {
					TypedVector lines = item.getVector(4);
					int firstLine = i == startItem ? startLine : 0;
					int lastLine = i == endItem && endLine != -1 ? endLine + 1 : lines.size();
					for (int y = firstLine; y < lastLine; y++) {
						String text = lines.getString(y);
						g.setFont(titleFont);
						g.setColor(titleColor);
						g.drawString(text, 3, currentY, Graphics.TOP
								| Graphics.LEFT);

						currentY += titleFont.getHeight() + 4;
					}
				}
			}
		}
		if (focused && pages.size() > 1) {
			if (pageIndex + 1 != pages.size()) {
				hasDownIcon = true;
			}
		}
		if (pages.size() > 1) {
			g.setColor(theme.getSelectedColor());
			g.drawLine(width - 2, top, width - 2, top + height);
			// Thumb height is height / pages.size() rounded down, e.g. height 90 and 4 pages put
			// page 2 between top + 44 and top + 66.
			int start = top + (height / pages.size()) * pageIndex;
			int end = top + (height / pages.size()) * (pageIndex + 1);
			g.fillRect(width - 4, start, 4, end - start);
		}
		paintBar();
	}

	public final boolean onKeyPressed(int keycode) {
		switch (keycode) {
		case Canvas.UP:
			// At the first page UP, and at the last page DOWN, return false, leaving the key
			// unhandled.
			if (pageIndex > 0) {
				pageIndex--;
				if (pageIndex == 0) {
					hasUpIcon = false;
				}
				repaint();
				return true;
			}
			return false;
		case Canvas.FIRE:
		case 13:
			// Key code 13 acts like FIRE; the extras overwrite equal keys in the intent's slot 2
			// table before dispatch.
			if (config == null) {
				return false;
			}
			TypedVector intent = config.getVector(0);
			Hashtable hashtable = intent.getHashtable(2);
			if (extras != null) {
				Enumeration keys = extras.keys();
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					hashtable.put(key, extras.get(key));
				}
			}
			RequestDispatcher.dispatchRequest(intent);
			return true;
		case Canvas.DOWN:
			hasDownIcon = false;
			if (pageIndex + 1 < pages.size()) {
				pageIndex++;
				if (pageIndex != 0) {
					hasUpIcon = true;
				}
				repaint();
				return true;
			}
			return false;
		default:
			break;
		}
		return false;
	}

	/**
	 * Any exception or OutOfMemoryError from paginate is swallowed here; loaded is set anyway, so
	 * the painter stops waiting and shows the pages built before it (none: paintContent throws).
	 */
	public final void run() {
		try{
			paginate();
		}catch(Exception e){
		}catch (OutOfMemoryError oome) {
		}
		loaded = true;
	}

	/**
	 * Only drops the loader reference; a running loader is not stopped.
	 */
	public final void onReset() {
		onDestroy();
		loadThread = null;
	}

	public final void onReconfigure(TypedVector data) {
		setup(data);
	}

	public final void onDestroy() {
		clearIcons();
		if (items != null) {
			items.removeAllElements();
		}
		items = null;
		if (pages != null) {
			pages.removeAllElements();
		}
		pages = null;
		if (extras != null) {
			extras.clear();
		}
		extras = null;
	}

	public final void paintFocus() {
		focused = true;
		if (pages.size() > 1) {
			if (pageIndex + 1 != pages.size()) {
				hasDownIcon = true;
			}
		}
		if (pageIndex != 0) {
			hasUpIcon = true;
		}
		super.paintFocus();
	}
	
	public final Hashtable getProperties() {
		Hashtable hashtable = new Hashtable();
		AppSettings.copyHashtable(extras, hashtable);
		return hashtable;
	}
	/**
	 * Only presses strictly inside the widget's vertical band start a drag.
	 */
	public final boolean pressAt(int x, int y) {
		if (y > top && y < top + height) {
			dragStartY = y;
			return true;
		}
		return false;
	}

	public final boolean dragAt(int x, int y) {
		if (dragStartY != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Press at 200 and release at 150 gives -50, an upward swipe, so the next page shows; an equal
	 * Y changes nothing.
	 */
	public final boolean releaseAt(int x, int y) {
		if (dragStartY != -1) {
			dragStartY = y - dragStartY;
			if (dragStartY < 0) {
				onKeyPressed(Canvas.DOWN);
			}
			if (dragStartY > 0) {
				onKeyPressed(Canvas.UP);
			}
			dragStartY = -1;
			return true;
		}
		return false;
	}

}
