/*
 * Soft-key option menu for a FormScreen, built from parallel lists of labels and the actions they
 * fire. When collapsed it paints one or two soft-key labels in the owner's bottom bar; with more
 * than two options the left key opens a popup listing every option but the last above the bar. Key
 * presses, pointer clicks and LCDUI commands all reach fireSelected, which collapses the menu and
 * hands the action vector at selectedRow to RequestDispatcher. While the popup is open the owner
 * is hidden and handleKey consumes every key that reaches its end; cancelling repaints and
 * re-shows the owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu implements CommandListener
{
	
	/**
	 * Shared by every menu; handleKey compares the raw key code against it only after the soft-key
	 * and game-action checks have not consumed the key.
	 */
	public static int menuKey = 0;
	public int leftMargin = 2;
	public int bottomMargin = 3;
	private int width;
	/**
	 * Height of the soft-key bar, taken from the owner's menu icon; the popup rows sit directly
	 * above it.
	 */
	private int rowHeight;
	/**
	 * Kept parallel to actions: label i names the action at index i. paint always shows the last
	 * label on the right soft key, and the popup leaves it out.
	 */
	private TypedVector labels;
	private boolean expanded;
	/**
	 * Index of the highlighted popup row, from 0 to labels.size()-2; reset to 0 after each fire or
	 * cancel.
	 */
	private int selectedRow;
	private TypedVector actions;
	private FormScreen owner;
	/**
	 * Cleared by disable, and nothing in this class sets it back, so a disabled menu ignores keys,
	 * including those that handleClick routes through handleKey.
	 */
	private boolean enabled = true;
	
	public OptionMenu(FormScreen owner, TypedVector options) {
		this.owner = owner;
		this.width = owner.width;
		this.rowHeight = owner.softKeyBar.getMenuIconHeight();
		
		this.labels = new TypedVector();
		this.actions = new TypedVector();
		
		// Each option is a vector whose slot 0 is the label and slot 1 the action passed to
		// RequestDispatcher when it fires.
		if (options != null) {
			TypedVector option;
			for (int i = 0; i < options.size(); i++) {
				option = options.getVector(i);
				this.labels.addElement(option.getString(0));
				this.actions.addElement(option.getObject(1));
			}
		}
	}
	
	public final void paint() {
		MainCanvas screen = MainCanvas.getInstance();
		Graphics graphics = screen.graphics;
		synchronized (graphics) {
			graphics.setClip(0, this.owner.height - this.rowHeight, this.width, this.rowHeight);
			graphics.setColor(this.owner.softKeyBar.getTitleColor());
			graphics.setFont(this.owner.softKeyBar.getTitleFont());
			
			String leftOption = null;
			String rightOption = null;
			
			if (this.expanded) {
				
				this.owner.softKeyBar.paintMenuIcon(graphics);
				leftOption = "Select";
				rightOption = "Cancel";
				
				paintRows();
			} else {
				// Three or more options put "Options" on the left key to open the popup; exactly
				// two show the first option there; one leaves the left side blank.
				if (this.labels.size() > 2) { //handle left option
					leftOption = "Options";
				} else if (this.labels.size() == 2) {
					leftOption = this.labels.getString(0);
				}
				
				rightOption = this.labels.getString(this.labels.size() - 1);
			}
			
			if (leftOption != null) {
				graphics.drawString(leftOption, this.leftMargin, this.owner.height - this.bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
			}
			
			graphics.drawString(rightOption, this.width - this.leftMargin, this.owner.height - this.bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		// The full-screen clip is restored before flushing so later painting is not confined to
		// the bar.
		graphics.setClip(0, 0, this.owner.width, this.owner.height);
		
		screen.flushGraphics();
		
	}
	
	public final void paintRows() {
		Graphics graphics = MainCanvas.getInstance().graphics;
		
		// get the height of all the rows
		Font font = this.owner.softKeyBar.getTitleFont();
		int padding = font.getHeight() / 3;
		// The last label belongs to the right soft key, so the popup has one row fewer than there
		// are options. Each row is 5/3 of the font height: with a 12-pixel font, padding is 4 and
		// three rows need 60 pixels.
		int numRows = labels.size() - 1;
		int height = numRows * ( 5 * font.getHeight() / 3 );
		
		int baseY = this.owner.height - this.rowHeight;
		int startX = this.leftMargin;
		int painterWidth = this.width - (2 * startX);
		
		//draw the painter
		graphics.setClip(startX, baseY - height, painterWidth + 1, height + 1);
		
		graphics.setColor(this.owner.softKeyBar.getMenuColor());
		graphics.fillRect(startX, baseY - height, painterWidth, height);
		
		// drawRect covers one pixel more than its width and height, which is why the clip set
		// above is one pixel larger on each axis.
		graphics.drawRect(startX, baseY - height, painterWidth, height);
		
		// loop through all the rows and draw them
		for (int i = numRows - 1; i >= 0; i--) {
			// Rows are drawn from the bottom up, so the highest index sits just above the bar and
			// row 0 is the topmost; handlePress and handleClick hit-test in the same order.
			graphics.setColor(0xffffff);
			
			// draw the selected row differently
			if (i == this.selectedRow) {
				graphics.setColor(this.owner.softKeyBar.getMenuSelectionColor());
				graphics.fillRect(startX + 1, baseY - padding - font.getHeight() - padding / 2, painterWidth - 1, font.getHeight() + padding + padding / 2);
			}
			
			graphics.setColor(this.owner.softKeyBar.getTitleColor());
			
			// add padding
			baseY -= padding;
			graphics.drawString(this.labels.getString(i), startX + 3, baseY, Graphics.BOTTOM | Graphics.LEFT);
			
			// Each row moves baseY up by the font height plus two paddings, 20 pixels for a
			// 12-pixel font, matching the row height used for the background.
			baseY -= font.getHeight() + padding;
		}
		
		graphics.setClip(0, 0, this.owner.width, this.owner.height);
	}
	
	public final boolean handleKey(int keyCode) {
		
		if (!this.enabled) {
			return false;
		}
		
		// let these key events slide through
		switch (keyCode) {
			
		case -7: // key event to the right' option
			
			// When open, this closes the popup without firing and has the owner repaint and show
			// itself; when closed it fires the last option directly.
			if (this.expanded) {
				this.selectedRow = 0;
				this.expanded = false;

				// restore the content screen
				this.owner.paint();
				this.owner.onShow();
				
			} else {
				// right key
				this.selectedRow = this.labels.size() - 1;
				this.fireSelected();
			}
			return true;
			
		case -6: // key event to the left option
			
			//expand if there are > 2 options
			if (!this.expanded && this.labels.size() > 2) {
				this.expanded = true;
				this.owner.onHide();
				paint();
				return true;
			} else if (this.expanded) {
				fireSelected();
				return true;
			} else if (this.labels.size() == 2) { // left key
				this.selectedRow = 0;
				this.fireSelected();
				return true;
			}
			break;
		}
		
		// convert these key events to game actions
		int gameAction = MainCanvas.getInstance().getGameAction(keyCode);
		switch (gameAction) {
			
		case Canvas.UP: // move the highlight up, wrapping to the last row
			if (this.expanded) {
				if (this.selectedRow != 0) {
					this.selectedRow--;
				} else {
					// Up from row 0 wraps to labels.size()-2, the bottom popup row; down from that
					// row wraps back to 0.
					this.selectedRow = this.labels.size() - 2;
				}
				
				paint();
				return true;
			}
			break;
			
		case Canvas.DOWN:
			if (this.expanded) {
				if (this.selectedRow != this.labels.size() - 2) {
					this.selectedRow++;
				} else {
					this.selectedRow = 0;
				}
				
				paint();
				return true;
			}
			break;
		case Canvas.FIRE:
			if (this.expanded) {
				this.fireSelected();
				
				return true;
			}
			break;
			
		case Canvas.RIGHT:
		case Canvas.LEFT:
			if (this.expanded) {
				return true;
			}
		}
		
		if (keyCode == OptionMenu.menuKey && !ScreenNavigator.instance.isStackEmpty()) {
			RequestDispatcher.dispatch(2, null);
			return true;
		}
		
		// While open, keys not handled above are still consumed, so they never reach the owner.
		if (this.expanded) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Collapses before dispatching and resets the row afterwards, so the next opening starts at
	 * row 0; the owner is not repainted here.
	 */
	private void fireSelected() {
		this.expanded = false;
		TypedVector action = this.actions.getVector(this.selectedRow);
		RequestDispatcher.dispatchRequest(action);
		
		this.selectedRow = 0;
	}
	
	/**
	 * A press only highlights a row; firing comes from handleClick. Rows use the same height as
	 * paintRows, and a press that hits no row collapses the menu only when it lies more than one
	 * row height above the top row.
	 */
	public final boolean handlePress(int pointerX, int pointerY) {
		
		// the bottom edge of the lowest row
		if (this.expanded) {
			int baseY = this.owner.height - this.rowHeight;
			
			int height = 5 * this.owner.softKeyBar.getTitleFont().getHeight() / 3;
			
			for (int i = this.labels.size() - 2; i >= 0; i--) {
				//hooray! select it.
				if ( (baseY > pointerY) && (pointerY > baseY - height)) {
					this.selectedRow = i;
					paint();
					return true;
				}
				baseY -= height;
			}
			
			// the user clicked above all the rows
			if (pointerY < baseY - height) {
				this.selectedRow = 0;
				this.expanded = false;
				
				// restore the content screen
				this.owner.paint();
				this.owner.onShow();
				
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean handleClick(int pointerX, int pointerY) {
		int rightBoxWidth;
		int leftBoxWidth;
		int softKeyWidth;
		int boxWidth;
		int rightBoxX;
		
		// Soft-key box geometry comes from the arrow images. For example, a 240-pixel screen,
		// 10-pixel left arrow and 12-pixel up arrow give softKeyWidth 200, boxWidth 100 and
		// rightBoxX 128.
		rightBoxWidth = this.owner.softKeyBar.getLeftArrowImage().getWidth();
		leftBoxWidth = this.owner.softKeyBar.getUpArrowImage().getWidth();
		softKeyWidth = this.owner.softKeyBar.screenWidth - (2 + (2 * rightBoxWidth) + leftBoxWidth + 6);
		boxWidth = softKeyWidth / 2;
		rightBoxX = boxWidth + rightBoxWidth + leftBoxWidth + 6;
		
		
		// is the click within the y range of the soft menu bar?
		if ( (this.owner.height - this.rowHeight + 2 < pointerY) && (pointerY < owner.height)) {
			// Clicks in the left box act as the left soft key and clicks beyond rightBoxX+2 as the
			// right one, both through handleKey so the enabled and expanded rules still apply.
			if ( (this.leftMargin < pointerX) && (pointerX < this.leftMargin + boxWidth - 2)) {
				return this.handleKey(Integer.parseInt("-6"));
			} else if ( (rightBoxX + 2 < pointerX) && (pointerX < this.width)) {
				return this.handleKey(Integer.parseInt("-7"));
			}
		} else if (this.expanded) {
			// the bottom edge of the lowest row
			int baseY = this.owner.height - this.rowHeight;
			
			// get the height of a row
			int height = 5 * this.owner.softKeyBar.getTitleFont().getHeight() / 3;
			
			for (int i = this.labels.size() - 2; i >= 0; i--) {
				//hooray! select it.
				if ( (baseY > pointerY) && (pointerY > baseY - height)) {
					this.selectedRow = i;
					MainCanvas screen = MainCanvas.getInstance();
					// The clicked row is selected, then the FIRE key code goes through handleKey,
					// whose FIRE game-action branch fires it.
					return this.handleKey(screen.getKeyCode(Canvas.FIRE));
				}
				baseY -= height;
			}
		}
		
		return false;
	}
	
	public final boolean handleRelease(int pointerX, int pointerY) {
		return false;
	}
	
	/**
	 * Compares against every label, including the right-key one; the last equal label wins, and
	 * with no match row 0 fires.
	 */
	public final void commandAction(Command command, Displayable screen) {
		String label = command.getLabel();
		
		this.selectedRow = 0;
		for (int i = 0; i < this.labels.size(); i++) {
			if (this.labels.getString(i).equals(label)) {
				this.selectedRow = i;
			}
		}
		this.fireSelected();
	}
	
	public final void insertOption(String label, TypedVector action, int index) {
		// An empty menu always puts the option at 0 whatever index says; otherwise a label already
		// present is ignored, keeping labels unique and both lists the same length.
		if (this.labels.size() == 0) {
			this.labels.insertElementAt(label, 0);
			this.actions.insertElementAt(action, 0);
		} else if (!this.labels.contains(label)) {
			this.labels.insertElementAt(label, index);
			this.actions.insertElementAt(action, index);
		}
	}
	
	public final void removeOption(String label) {
		if (this.labels.contains(label)) {
			int i = this.labels.indexOf(label);
			this.labels.removeElementAt(i);
			this.actions.removeElementAt(i);
		}
	}
	
	public final void disable() {
		this.enabled = false;
	}
	
	public final void collapse() {
		// Only clears the flag; nothing is repainted or shown.
		this.expanded = false;
	}
	
	public final int optionCount() {
		return this.labels.size();
	}
	
}
