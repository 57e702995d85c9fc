package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of widgets stacked with 4-pixel gaps. Scrolling works by moving each item's y, and
 * the panel only paints items that overlap the band from y to bottomLimit.
 */
public final class ItemListPanel extends ScreenBase
{
	private Font labelFont;
	private int labelColor;
	private Font font;
	private int color;
	private BaseComponent[] items;
	/**
	 * -1 means nothing is selected yet. paintContent and paintFocus turn it into 0, and onKeyPressed,
	 * onKeyReleased and paintUnfocus index items with it, so they need one of those to run first.
	 */
	private int selectedIndex = -1;
	/**
	 * Only compared against selectedIndex: a higher selectedIndex means the last move went down,
	 * which picks the scroll and focus direction in relayoutItems and paintFocus.
	 */
	private int previousIndex = -2;
	private TypedVector pendingSpecs;
	private Hashtable extraValues;
	/**
	 * Set once, after the ScreenBase constructor has set top and height; later changes to either do
	 * not update it.
	 */
	public int bottomLimit = top + height;
	
	public ItemListPanel(int top, int height) {
		super(top, height);
	}
	
	/**
	 * Slots 3/4 hold the label font and colour and slots 5/6 the item font and colour; a font id
	 * of -1 falls back to the theme. The slot 7 specs are kept until applyConfig uses them.
	 */
	public final void parseConfig(TypedVector params) {
		if (params.getShort(3) != -1) {
			this.labelFont = AppSettings.getFontByStyle(params.getShort(3));
			this.labelColor = params.getInt(4);
		} else {
			this.labelFont = this.theme.getLabelFont();
			this.labelColor = this.theme.getLabelColor();
		}
		
		if (params.getShort(5) != -1) {
			this.font = AppSettings.getFontByStyle(params.getShort(5));
			this.color = params.getInt(6);
		} else {
			this.font = this.theme.getLabelFont();
			this.color = this.theme.getLabelColor();
		}
		
		pendingSpecs = params.getVector(7);
	}
	
	/**
	 * Needs parseConfig first, because pendingSpecs is nulled at the end. Items start at y+4 and
	 * each one moves the next down by its height plus 4. For example, with y=10 and heights 20, 0,
	 * 15 the items land at 14, 34, 34.
	 */
	public final void applyConfig(TypedVector params) {
		this.items = new BaseComponent[this.pendingSpecs.size()];
		
		try {
			int itemY = this.top + 4;
			TypedVector widgetData = null;
			
			if (params != null) {
				widgetData = params.getVector(0);
				this.extraValues = params.getHashtable(1);
			}
			
			for (int i = 0; i < this.items.length; i++) {
				BaseComponent widget = WidgetFactory.createFontWidget(itemY, this.labelFont, this.labelColor, this.font, this.color, this.pendingSpecs.getVector(i), widgetData);
				widget.setClip(this.left, this.top, this.width, this.height);
				
				// A zero-height widget takes no space, so the next item shares its y.
				if (widget.getHeight2() != 0) {
					itemY += widget.getHeight2() + 4;
				}
				
				this.items[i] = widget;
			}
			
		} catch (Exception ex) {
			// Any failure while building widgets becomes a bare RuntimeException and the cause is
			// dropped.
			throw new RuntimeException();
		}
		
		this.pendingSpecs.removeAllElements();
		this.pendingSpecs = null;
	}
	
	public final void paintContent(Graphics graphics) {
		graphics.setClip(this.left, this.top, this.width, this.height);
		graphics.setFont(this.font);
		graphics.setColor(this.color);
		
		// On the first paint previousIndex becomes -1, so the first paintFocus walks downward from
		// item 0.
		if (this.selectedIndex == -1) {
			this.previousIndex = this.selectedIndex;
			this.selectedIndex = 0;
		}
		
		for (int i = 0; i < this.items.length; i++) {
			if ((this.items[i].getTop() + this.items[i].getHeight2() > this.top) && (this.items[i].getTop() < this.bottomLimit)) {
				this.items[i].repaint();
			}
		}
	}
	
	public final boolean pressAt(int pointX, int pointY) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].hitPressed(pointX, pointY)) {
				// Clears the old item's focus before selectedIndex moves to the pressed item.
				paintUnfocus();
				this.selectedIndex = i;
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean dragAt(int pointX, int pointY) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].hitDragged(pointX, pointY)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean releaseAt(int pointX, int pointY) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].hitReleased(pointX, pointY)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean onKeyPressed(int keyCode) {
		// A focused item gets the key first and only passes it on by returning false.
		if (this.items[selectedIndex].focused && this.items[selectedIndex].onKeyPressed(keyCode)) {
			return true;
		} else {
			FormScreen screen;
			switch (keyCode) {
				
			case MainCanvas.UP:
				// up: move the selection to the previous item, scrolling if needed
				if (this.selectedIndex != 0) {
					this.previousIndex = this.selectedIndex;
					this.selectedIndex--;
					
					if (this.previousIndex < this.items.length && this.items[this.previousIndex].focused) {
						this.items[this.previousIndex].setFocused(false);
					}
					
					// While a MessageScreen is current the move is undone and the key is still
					// consumed.
					if (!(ScreenNavigator.instance.currentScreen() instanceof MessageScreen)) {
						if (this.items[this.selectedIndex].getTop() < this.top) {
							this.relayoutItems();
							this.hasDownIcon = false;
							this.repaint();
							this.paintFocus();
						} else {
							if (this.items[this.selectedIndex].active) {
								this.items[this.selectedIndex].setFocused(true);
							} else {
								// Re-sends the same key to step past a disabled item. The
								// recursion ends at either end of the list.
								this.onKeyPressed(keyCode);
							}
						}
					} else {
						this.selectedIndex++;
					}
					return true;
				}
				break;
				
			case MainCanvas.DOWN:
				// down: move the selection to the next item, scrolling if needed
				if (this.selectedIndex + 1 < this.items.length) {
					this.previousIndex = this.selectedIndex;
					this.selectedIndex++;
					
					if (this.items[this.previousIndex].focused) {
						this.items[this.previousIndex].setFocused(false);
					}
					
					if (!(ScreenNavigator.instance.currentScreen() instanceof MessageScreen)) {
						// The item plus its 4-pixel gap would reach bottomLimit, so the list
						// scrolls.
						if (this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() + 4 >= this.bottomLimit) {
							this.relayoutItems();
							this.hasDownIcon = false;
							this.repaint();
							this.paintFocus();
						} else {
							if (this.items[this.selectedIndex].active) {
								this.items[this.selectedIndex].setFocused(true);
							} else {
								this.onKeyPressed(keyCode);
							}
						}
					} else {
						this.selectedIndex--;
					}
					return true;
				}
				break;
				
			case 13:
				if (this.config != null) {
					TypedVector values;
					Hashtable valueTable;
					
					values = this.config.getVector(0);
					
					// Extra values overwrite keys that are already in slot 2 of the returned data.
					if ((valueTable = values.getHashtable(2)) == null) {
						valueTable = new Hashtable();
					}
					
					// add the list's extra values to the return data
					if (this.extraValues != null) {
						Enumeration en = this.extraValues.keys();
						Object key;
						while (en.hasMoreElements()) {
							key = en.nextElement();
							valueTable.put(key, this.extraValues.get(key));
						}
					}
					
					values.setElementAt(valueTable, 2);
					RequestDispatcher.dispatchRequest(values);
				} else {
					// repaint and show the current display to refresh
					// this list
					screen = ScreenNavigator.instance.currentScreen();
					screen.paint();
					screen.onShow();
				}
				return true;
				
			default:
				break;
				
			}
		}
		
		return false;
	}
	
	public final boolean onKeyReleased(int keyCode) {
		return this.items[this.selectedIndex].onKeyReleased(keyCode);
	}
	
	public final void setFocused(boolean focused) {
		MainCanvas.getInstance().graphics.setClip(this.left, this.top, this.width, this.height);
		super.setFocused(focused);
	}
	
	public final void paintFocus() {
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
		}
		
		// Downward: focuses the first enabled item that still fits above bottomLimit and stops
		// before an item that would overflow. Upward: walks back but never past an item whose top
		// is above top.
		if (this.selectedIndex > this.previousIndex) {
			while ((this.selectedIndex < this.items.length
				&& this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() + 4 <= this.bottomLimit)
				|| (this.items[this.selectedIndex].getHeight2() + 4 >= this.height
				&& this.items[this.selectedIndex].getTop() > this.top)) {
				if (this.items[this.selectedIndex].active) {
					this.items[this.selectedIndex].setFocused(true);
					break;
				}
				if (this.selectedIndex + 1 == this.items.length
					|| this.items[this.selectedIndex + 1].getTop()
					+ this.items[this.selectedIndex + 1].getHeight2() + 4 >= this.bottomLimit) {
					break;
				} else {
					this.selectedIndex++;
				}
			}
		} else {
			while ((this.selectedIndex >= 0) && (this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() + 4 >= this.top)) {
				if (this.items[this.selectedIndex].active) {
					this.items[this.selectedIndex].setFocused(true);
					break;
				}
				if (this.selectedIndex == 0
					|| this.items[this.selectedIndex - 1].getTop() < this.top) {
					break;
				} else {
					this.selectedIndex--;
				}
			}
		}
		
		int totalHeight = 0;
		this.hasUpIcon = false;
		// Item 0 above the top means there is content scrolled out above.
		if (items[0].getTop() < this.top) {
			this.hasUpIcon = true;
		}
		
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
		}
		
		// Only items with nonzero height whose top is below top count toward the overflow test.
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].getHeight2() != 0 && this.items[i].getTop() > this.top) {
				totalHeight += this.items[i].getHeight2() + 4;
			}
		}
		if (totalHeight > this.height) {
			this.hasDownIcon = true;
		}
		if (this.selectedIndex + 1 == this.items.length
			&& this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() < this.bottomLimit) {
			this.hasDownIcon = false;
		}
		
		this.paintBar();
	}
	
	public final void paintUnfocus() {
		if (this.items[this.selectedIndex].focused) {
			this.items[this.selectedIndex].setFocused(false);
		}
		
		// After a move up, previousIndex becomes -1 so the next paintFocus walks downward;
		// otherwise it becomes items.length so the next paintFocus walks upward.
		if (this.selectedIndex <= this.previousIndex && this.previousIndex != this.items.length) {
			this.previousIndex = -1;
		} else {
			this.previousIndex = this.items.length;
		}
		super.paintUnfocus();
	}
	
	public final Hashtable getProperties() {
		Hashtable returnValues = new Hashtable();
		Hashtable itemValues = null;
		
		for (int i = 0; i < items.length; i++) {
			if ((itemValues = this.items[i].getProperties()) != null) {
				AppSettings.copyHashtable(itemValues, returnValues);
			}
		}
		
		// Returns null rather than an empty table when no item has data.
		if (returnValues.size() == 0) {
			return null;
		}
		
		return returnValues;
	}
	
	public final void onHide() {
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].onHide();
		}
	}
	
	public final void onShow() {
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].onShow();
		}
	}
	
	public final void onReset() {
		if (this.extraValues != null) {
			this.extraValues.clear();
		}
		this.extraValues = null;
		
		for (int i = 0; i < items.length; i++) {
			this.items[i].onReset();
		}
	}
	
	public final void onReconfigure(TypedVector params) {
		int id;
		TypedVector itemParams, widgetData = null;
		
		if (params != null) {
			widgetData = params.getVector(0);
			this.extraValues = params.getHashtable(1);
		}
		
		try {
			for (int i = 0; i < this.items.length; i++) {
				id = this.items[i].style;
				itemParams = WidgetFactory.decodeParams(id, widgetData);
				this.items[i].onReconfigure(itemParams);
			}
			
		} catch (Exception ex) {
			throw new RuntimeException();
		}
	}
	
	public final void onDestroy() {
		this.resetFlags();
		
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].onDestroy();
		}
		
		if (this.extraValues != null) {
			this.extraValues.clear();
		}
		this.extraValues = null;
		// After this every method that walks items fails until parseConfig and applyConfig run
		// again.
		this.items = null;
	}
	
	private void relayoutItems() {
		int i, itemY;
		
		//keep the selected item in view by scrolling up or down
		if (this.selectedIndex > this.previousIndex) {
			
			itemY = this.top + 4;
			for (i = this.selectedIndex; i < this.items.length; i++) {
				this.items[i].setTop(itemY);
				itemY += this.items[i].getHeight2() + 4;
			}
			
			itemY = this.top - this.items[this.selectedIndex - 1].getHeight2() - 4;
			for (i = this.selectedIndex - 1; i >= 0; i--) {
				this.items[i].setTop(itemY);
				
				if (i != 0) {
					itemY -= this.items[i - 1].getHeight2() + 4;
				}
			}
		} else {
			
			itemY = this.bottomLimit - this.items[this.selectedIndex].getHeight2() - 4;
			for (i = this.selectedIndex; i >= 0; i--) {
				this.items[i].setTop(itemY);
				
				if (i != 0) {
					itemY -= this.items[i - 1].getHeight2() + 4;
				}
			}
			
			itemY = this.bottomLimit + 4;
			for (i = this.selectedIndex + 1; i < this.items.length; i++) {
				this.items[i].setTop(itemY);
				itemY += this.items[i].getHeight2() + 4;
			}
			
			// if there is blank space at the top after the scroll, then scroll back to top
			int scrolledToY = 0;
			// Shifts everything up so item 0 sits no lower than y+4.
			if (this.items[0].getTop() > this.top + 4) {
				scrolledToY = this.items[0].getTop() - (this.top + 4);
			}
			if (scrolledToY != 0) {
				for (i = 0; i < this.items.length; i++) {
					this.items[i].setTop(this.items[i].getTop() - scrolledToY);
				}
			}
		}
	}
	
	public final boolean isFocusable() {
		// An empty list counts as visible.
		for (int i = 0; i < this.items.length; i++) {
			if (!this.items[i].isFocusable()) {
				return false;
			}
		}
		return true;
	}
	
	public final BaseComponent getSelectedItem() {
		return this.items[this.selectedIndex];
	}
	
}
