/*
 * Shows a list of content items one screen-height page at a time. applyConfig stores the items,
 * then lays them out at once when the list is empty or else starts run on a new thread;
 * layoutPages wraps text and records each page's range in pageBreaks. paintContent draws only the
 * range at pageIndex, the up and down keys move pageIndex, and the confirm keys dispatch the
 * configured request with the stored values merged in. onDestroy and onReset clear the items,
 * pages and values, so applyConfig must run again before the next paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splits content items into pages on a background thread (an empty list at once); paint waits
 * until that finishes. Item slot 0 sets the type: 2 is a heading, 0 an image and 1 text.
 */
public final class PagedContentView extends ScreenBase implements Runnable
{
	
	public static String loadingText = "Loading...";
	private TypedVector contentItems;
	/**
	 * Each entry holds four ints: first item, first line, last item, last line, where a last line
	 * of -1 means every line of the last item.
	 */
	private TypedVector pageBreaks;
	private Font headingFont;
	private int headingColor;
	private Font textFont;
	private int textColor;
	private int pageIndex;
	private Thread loadThread;
	private Hashtable values;
	private boolean loaded;
	/**
	 * Heading placement: 0 draws at x 3, 1 centres within width minus 6, any other value
	 * right-aligns at width minus 6. Text lines always start at x 3.
	 */
	private int alignment;
	
	public PagedContentView(int top, int height) {
		super(top, height);
	}
	
	public final void parseConfig(TypedVector params) {
		 if (params.getShort(3) != -1) {
			this.headingFont = AppSettings.getFontByStyle(params.getShort(3));
			this.headingColor =  params.getInt(4);
		} else {
			this.headingFont = this.theme.getLabelFont();
			this.headingColor = this.theme.getLabelColor();
		}
		
		if (params.getShort(5) != -1) {
			this.textFont = AppSettings.getFontByStyle(params.getShort(5));
			this.textColor = params.getInt(6);
		} else {
			this.textFont = this.theme.getLabelFont();
			this.textColor = this.theme.getLabelColor();
		}
		
		this.alignment = params.getInt(7);
	}
	
	public final void applyConfig(TypedVector params) {
		if (params == null) {
			return;
		}
		
		this.contentItems = params.getVector(0);
		this.values = params.getHashtable(1);
		
		// An empty list is laid out on the calling thread, so loaded is already true and paint
		// does not wait.
		if (this.contentItems.size() == 0) {
			this.layoutPages();
			return;
		}
		
		// Cleared before the thread starts so paintContent waits for the new layout.
		this.loaded = false;
		
		this.loadThread = new Thread(this);
		this.loadThread.start();
	}
	
	private void layoutPages() {
		this.pageBreaks = new TypedVector();
		TypedVector pageMap;
		
		// 4 coordinates used to store range of page
		pageMap = new TypedVector();
		// The 4-pixel top margin, matching paint starting at top+4.
		int pageHeight = 4;
		// index of the first item and line on the page
		int itemIndex = 0, lineIndex = 0;
		pageMap.addInt(itemIndex);
		pageMap.addInt(lineIndex);
		
		int i, j, type;
		TypedVector item;
		for (i = 0; i < this.contentItems.size(); i++) {
			item = this.contentItems.getVector(i);
			type = item.getInt(0);
			
			if (type == 2) { // heading
				if (!AppSettings.isEmpty(item.getString(2))) {
					// Headings add height but never start a new page on their own.
					pageHeight += this.headingFont.getHeight() + 4;
				}
			} else if (type == 0) {
				byte[] data = item.getBytes(1);
				// The image is decoded here only to measure its height; paint decodes it again.
				Image img = Image.createImage(data, 0, data.length);
				
				if (pageHeight + img.getHeight() > this.height) {
					itemIndex = i;
					pageMap.addInt(itemIndex - 1);
					pageMap.addInt(-1);
					
					this.pageBreaks.addElement(pageMap);
					pageMap = new TypedVector();
					pageMap.addInt(itemIndex);
					pageMap.addInt(0);
					
					pageHeight = 4;
				}
				pageHeight += img.getHeight() + 4;
			} else if (type == 1
				&& (!AppSettings.isEmpty(item.getString(2))
				|| item.getVector(4) != null)) {
				
				TypedVector lines = null;
				if (item.getString(2) != null) {
					// Text is wrapped once to width minus 6, then the lines move to slot 4 and
					// slot 2 is cleared, so a later layout reuses slot 4 instead of wrapping
					// again.
					lines = AppSettings.toVector(AppSettings.wrapText(item.getString(2), 32, this.width - 6, this.textFont));
					
					item.setElementAt(null, 2);
					item.setElementAt(lines, 4);
				} else {
					lines = item.getVector(4);
				}
				
				for (j = 0; j < lines.size(); j++) {
					if (pageHeight + this.textFont.getHeight() > this.height) {
						// A break before the first line ends the page on the previous item as a
						// whole.
						if (j == 0) {
							itemIndex = i - 1;
							lineIndex = -1;
						} else {
							itemIndex = i;
							lineIndex = j - 1;
						}
						
						pageMap.addInt(itemIndex);
						pageMap.addInt(lineIndex);
						
						this.pageBreaks.addElement(pageMap);
						pageMap = new TypedVector();
						pageMap.addInt(i);
						pageMap.addInt(j);
						pageHeight = 4;
					}
					pageHeight += this.textFont.getHeight() + 4;
				}
			}
		}
		// The last open page always ends at the final item with all of its lines.
		pageMap.addInt(this.contentItems.size() - 1);
		pageMap.addInt(-1);
		
		this.pageBreaks.addElement(pageMap);
		this.loaded = true;
	}
	
	public final void paintContent(Graphics graphics) {
		MainCanvas screen = MainCanvas.getInstance();
		
		// The paint thread redraws the loading text every 10 ms until layout sets loaded; any
		// exception just repeats the loop.
		while (!this.loaded) {
			try {
				int drawY = this.top + 4;
				graphics.setFont(this.textFont);
				graphics.setColor(this.textColor);
				int loadingTextX = (this.width - this.textFont.stringWidth(PagedContentView.loadingText)) / 2;
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				graphics.drawString(PagedContentView.loadingText, loadingTextX, drawY, 20);
				screen.flushGraphics();
				Thread.sleep(10);
			} catch (Exception ex) {
				continue;
			}
		}
		
		this.theme.paintTiledBackground(graphics);
		
		TypedVector pageMap = this.pageBreaks.getVector(this.pageIndex);
		int firstItem = pageMap.getInt(0); // first item
		int firstLine = pageMap.getInt(1); // first line
		int lastItem = pageMap.getInt(2); // last item
		int lastLine = pageMap.getInt(3); // last line
		
		int lineBound;
		int drawY = this.top + 4;
		
		if (this.pageIndex == 0) {
			drawY = this.top + 4;
		}
		
		TypedVector item;
		int type, i, j;
		String buf;
		Image image = null;
		byte[] data = null;
		
		int textWidth = this.width - 6;
		i = firstItem;
		while (i <= lastItem) {
			item = this.contentItems.getVector(i);
			type = item.getInt(0);
			
			//case of adding header
			if (type == 2) { // heading
				String heading;
				if (!AppSettings.isEmpty(heading = item.getString(2))) {
					graphics.setFont(this.headingFont);
					graphics.setColor(this.headingColor);
					
					if (this.alignment == 0) {
						graphics.drawString(heading, 3, drawY, 20);
					} else if (this.alignment == 1) {
						graphics.drawString(heading, (textWidth - this.headingFont.stringWidth(heading)) / 2, drawY, 20);
					} else {
						// Anchor 24 is Graphics.TOP | Graphics.RIGHT.
						graphics.drawString(heading, textWidth, drawY, 24);
					}
					drawY += this.headingFont.getHeight() + 4;
				}
			} else if (type == 0) {
				
				data = item.getBytes(1);
				image = Image.createImage(data, 0, data.length);
				// Images are centred on the screen width, not on this view's width.
				graphics.drawImage(image, (screen.getWidth() / 2), drawY, Graphics.TOP | Graphics.HCENTER);
				
				drawY = drawY + image.getHeight() + 4;
			} else if (type == 1) {
				
				TypedVector lines = item.getVector(4);
				if (lines != null) {
					int size = lines.size();
					
					j = 0;
					// Only the page's first item starts at firstLine, and only its last item stops
					// at lastLine, inclusive, unless that is -1.
					if (i == firstItem) {
						j = firstLine;
					}
					
					lineBound = size;
					if (i == lastItem && lastLine != -1) {
						lineBound = lastLine + 1;
					}
					
					while (j < lineBound) {
						buf = lines.getString(j);
						
						graphics.setFont(this.textFont);
						graphics.setColor(this.textColor);
						graphics.drawString(buf, 3, drawY, 20);
						
						drawY += this.textFont.getHeight() + 4;
						j++;
					}
				}
			}
			
			i++;
		}
		
		// The down icon is set only while focused and not on the last page.
		if (this.focused && this.pageBreaks.size() > 1 && this.pageIndex + 1 != this.pageBreaks.size()) {
			this.hasDownIcon = true;
		}
		
		if (this.pageBreaks.size() > 1) {
			graphics.setColor(this.theme.getSelectedColor());
			graphics.drawLine(this.width - 2 , this.top, this.width - 2, this.top + this.height);
			// Scroll thumb at the right edge: with height 120 and 3 pages each page gets 40
			// pixels, so page 1 spans top+40 to top+80.
			int startY = this.top + (this.height / this.pageBreaks.size()) * this.pageIndex;
			int endY = this.top + (this.height / this.pageBreaks.size()) * (this.pageIndex + 1);
			graphics.fillRect(this.width - 4, startY, 4, (endY - startY));
		}
		
		this.paintBar();
	}
	
	public final boolean onKeyPressed(int keyCode) {
		switch (keyCode) {
			
		// Key 1 steps back a page and clears the up icon at page 0; key 6 steps forward.
		case 1:
			if (this.pageIndex > 0) {
				this.pageIndex--;
				
				if (this.pageIndex == 0) {
					this.hasUpIcon = false;
				}
				this.repaint();
				return true;
			}
			break;
			
		case 6:
			// Cleared even on the last page; paintContent and paintFocus set it again when more
			// pages follow.
			this.hasDownIcon = false;
			if (this.pageIndex + 1 < this.pageBreaks.size()) {
				this.pageIndex++;
				
				if (this.pageIndex != 0) {
					this.hasUpIcon = true;
				}
				this.repaint();
				return true;
			}
			
			break;
			
		case 8:
		case 13:
			// Without a request to send, the key is left unhandled.
			if (this.config == null) {
				return false;
			}
			
			TypedVector data = this.config.getVector(0);
			// The view's values are merged into the hashtable in slot 2 of the configured request
			// before it is dispatched.
			Hashtable valueTable = data.getHashtable(2);
			
			if (this.values != null) {
				Enumeration en = this.values.keys();
				Object key;
				while (en.hasMoreElements()) {
					key = en.nextElement();
					valueTable.put(key, this.values.get(key));
				}
			}
			
			RequestDispatcher.dispatchRequest(data);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Exceptions and OutOfMemoryError from layout are swallowed; loaded is set anyway, so paint
	 * stops waiting and shows the pages laid out before it (none: paint throws).
	 */
	public final void run() {
		try {
			this.layoutPages();
			
		} catch (Exception ex) {
			
		} catch (OutOfMemoryError me) {
			
		}
		this.loaded = true;
	}
	
	public final void onReset() {
		// Clears all content through onDestroy and drops the thread reference; a layout thread
		// already running is not stopped here.
		this.onDestroy();
		this.loadThread = null;
	}
	
	public final void onReconfigure(TypedVector params) {
		this.setup(params);
	}
	
	public final void onDestroy() {
		this.resetFlags();
		
		if (this.contentItems != null) {
			this.contentItems.removeAllElements();
		}
		this.contentItems = null;
		
		if (this.pageBreaks != null) {
			this.pageBreaks.removeAllElements();
		}
		this.pageBreaks = null;
		
		if (this.values != null) {
			this.values.clear();
		}
		this.values = null;
	}
	
	public final void paintFocus() {
		this.focused = true;
		
		// Same icon rules as paging: down while more pages follow, up when past the first page.
		if (this.pageBreaks.size() > 1 && this.pageIndex + 1 != this.pageBreaks.size()) {
			this.hasDownIcon = true;
		}
		
		if (this.pageIndex != 0) {
			this.hasUpIcon = true;
		}
		
		super.paintFocus();
	}
	
	public final Hashtable getProperties() {
		// Always returns a new table, never null, unlike ItemListPanel.getProperties.
		Hashtable valueTable = new Hashtable();
		AppSettings.copyHashtable(this.values, valueTable);
		
		return valueTable;
	}
	
}
