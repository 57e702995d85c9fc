package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu implements CommandListener {
    /**
     * Key code compared in handleKey() to dispatch the main menu request.
     */
    public static int menuKey = 0; // Key code that requests the main menu.
    public int leftMargin = 2; // Left margin for menu labels.
    public int bottomMargin = 3; // Bottom margin for menu labels.
    private int width;
    private int barHeight;
    private TypedVector labels;
    private boolean open;
    private int selectedIndex;
    private TypedVector actions;
    private FormScreen host;
    private boolean enabled = true;

    // The class constructor.
    public PopupMenu(FormScreen thisForm, TypedVector items) {
        this.host = thisForm;
        this.width = thisForm.width;
        this.barHeight = thisForm.softKeyBar.getMenuIconHeight();
        this.labels = new TypedVector();
        this.actions = new TypedVector();
        if (items != null) {
            // Each item is a vector holding the label at 0 and the action at 1. labels and actions
            // stay index-aligned, which fireSelected(), addOption() and removeOption() rely on.
            for (int idx = 0; idx < items.size(); ++idx) {
                TypedVector menuItem = items.getVector(idx);

                this.labels.addElement(menuItem.getString(0));
                this.actions.addElement(menuItem.getObject(1));
            }
        }
    }

    public final void paintMenu() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;

        // Soft key bar painting holds the shared Graphics lock.
        synchronized (g) {
            g.setClip(0, this.host.height - this.barHeight, this.width, this.barHeight);
            g.setColor(this.host.softKeyBar.getTitleColor());
            g.setFont(this.host.softKeyBar.getTitleFont());

            // Left soft key label.
            String leftLabel = null;
            // Right soft key label.
            String rightLabel = null;

            // If the popup menu is open it is painted above the soft key bar.
            if (this.open) {
                this.host.softKeyBar.paintMenuIcon(g);
                leftLabel = "Select";
                rightLabel = "Cancel";
                paintPopup();
            } else {
                // If there is more than two options then the left is options label.
                if (this.labels.size() > 2) {
                    // With more than two labels, the left key opens the popup. With exactly two,
                    // the left key shows the first label. The last label always belongs to the
                    // right key and never appears in the popup.
                    leftLabel = "Options";
                } else // Else left is the first menu option and right is the second one.
                if (this.labels.size() == 2) {
                    leftLabel = this.labels.getString(0);
                }
                // Right item is filled with the last label always.
                rightLabel = this.labels.getString(this.labels.size() - 1);
            }
            if (leftLabel != null) {
                g.drawString(leftLabel, this.leftMargin, this.host.height - this.bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString(rightLabel, this.width - this.leftMargin, this.host.height - this.bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The clip is restored to the whole host area before flushing, because other painting
        // assumes it.
        g.setClip(0, 0, this.host.width, this.host.height);
        canvas.flushGraphics();
    }

    // Paint the popup menu.
    public final void paintPopup() {
        Graphics g = MainCanvas.getInstance().graphics;
        Font font = this.host.softKeyBar.getTitleFont();
        // Each popup row is 5/3 of the font height, with a third of the font height as spacing.
        // For example, a 15 px font gives 25 px rows and 5 px spacing.
        int spaceBetween = font.getHeight() / 3;
        int rowHeight = 5 * font.getHeight() / 3;
        // The last label is left out because it is the right soft key. For example, 4 labels give
        // 3 rows, 75 px high above the bar.
        int popupCount = this.labels.size() - 1;
        int popupHeight = popupCount * rowHeight;
        int yPos = this.host.height - this.barHeight;
        int xPos = this.leftMargin;
        int borderWidth = this.width - (2 * xPos); // Width of the menu, shorter then original screen width.
        // Fill a proper area of the screen with the menu.
        g.setClip(xPos, yPos - popupHeight, borderWidth + 1, popupHeight + 1);
        g.setColor(this.host.softKeyBar.getMenuColor());
        g.fillRect(xPos, yPos - popupHeight, borderWidth, popupHeight);
        g.drawRect(xPos, yPos - popupHeight, borderWidth, popupHeight);
        // Paint all the options for the popup menu below.
        for (int idx = popupCount - 1; idx >= 0; --idx) {
            // Rows are drawn from the bar upward, so index 0 is the top row. Each step moves up
            // spacing + font + spacing, which equals one row height.
            g.setColor(0xFFFFFF);
            if (idx == this.selectedIndex) {
                g.setColor(this.host.softKeyBar.getMenuSelectionColor());
                // The highlight spans half a spacing more than the text row so adjacent highlights
                // touch.
                g.fillRect(xPos + 1, yPos - spaceBetween - font.getHeight() - spaceBetween / 2, borderWidth - 1, font.getHeight() + spaceBetween + spaceBetween / 2);
            }
            g.setColor(this.host.softKeyBar.getTitleColor());
            yPos -= spaceBetween;
            g.drawString(this.labels.getString(idx), xPos + 3, yPos, Graphics.BOTTOM | Graphics.LEFT);
            yPos -= font.getHeight() + spaceBetween;
        }
        g.setClip(0, 0, this.host.width, this.host.height);
    }

    // Check the popup menu keys.
    public final boolean handleKey(int key) {
        // If menu is disabled it has no way to handle any input.
        if (!this.enabled) {
            return false;
        }
        switch (key) {
            // -7 is the right soft key, the same code the right touch area sends. While open it
            // cancels; otherwise it fires the last option.
            case -7:
                // If the popup menu is opened it is closed.
                if (this.open) {
                    this.selectedIndex = 0;

                    this.open = false;
                    this.host.paint();
                    this.host.onShow();
                } else {
                    // This is the last menu option and is activated.
                    this.selectedIndex = this.labels.size() - 1;
                    fireSelected();
                }
                return true;
            // -6 is the left soft key. It opens the popup, fires the highlighted row, or fires the
            // first of exactly two options.
            case -6:
                // If there are more than two options OK activates the menu.
                if (!this.open && this.labels.size() > 2) {
                    this.open = true;
                    this.host.onHide();
                    paintMenu();
                    return true;
                } else // Else we fire the action of the selected or the first menu option.
                if (this.open) {
                    fireSelected();
                    return true;
                } else {
                    if (this.labels.size() == 2) {
                        this.selectedIndex = 0;
                        fireSelected();
                        return true;
                    }
                }
                break;
        }
        // These are the MIDP Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
        switch (MainCanvas.getInstance().getGameAction(key)) {
            case 1: // Up.
                if (this.open) {
                    if (this.selectedIndex != 0) {
                        this.selectedIndex--;
                    } else {
                        // Wraps to the last popup row, which is index size - 2, since the last
                        // label is not in the popup.
                        this.selectedIndex = this.labels.size() - 2;
                    }
                    paintMenu();
                    return true;
                }
                break;
            case 8: // Fire.
                if (this.open) {
                    fireSelected();
                    return true;
                }
                break;
            case 6: // Down.
                if (this.open) {
                    if (this.selectedIndex != this.labels.size() - 2) {
                        this.selectedIndex++;
                    } else {
                        this.selectedIndex = 0;
                    }
                    paintMenu();
                    return true;
                }
                break;
            case 2: // Left.
            // Sideways keys are swallowed while the popup is open.
            case 5: // Right.
                if (this.open) {
                    return true;
                }
                break;
        }
        // The menu key dispatches the main menu request unless the screen stack is empty.
        if (key == menuKey && !ScreenNavigator.instance.isStackEmpty()) {
            RequestDispatcher.dispatch(2, null);
            return true;
        } else if (this.open) {
            return true;
        }
        return false;
    }

    // Fire the action for the selected menu.
    private void fireSelected() {
        // The menu is closed before dispatching, and the selection is reset afterwards. No repaint
        // happens here.
        this.open = false;

        TypedVector item = this.actions.getVector(this.selectedIndex);
        RequestDispatcher.dispatchRequest(item);
        this.selectedIndex = 0;
    }

    public final boolean handlePointerPressed(int xPos, int yPos) {
        if (this.open) {
            // Here we need to perform a check if a certain option was pressed.
            int upperBorder = this.host.height - this.barHeight;
            // Rows mirror paintPopup()'s geometry, and the loop goes from the bar row upward.
            // Bounds are strict, so a press exactly on a row border misses.
            int heightIncrement = 5 * this.host.softKeyBar.getTitleFont().getHeight() / 3;
            for (int optionIndex = this.labels.size() - 2; optionIndex >= 0; --optionIndex) {
                if (upperBorder > yPos && yPos > upperBorder - heightIncrement) {
                    this.selectedIndex = optionIndex;
                    paintMenu();
                    return true;
                }
                upperBorder -= heightIncrement;
            }
            // If somewhere above the pressed coordinates drop is closed.
            if (yPos < upperBorder - heightIncrement) {
                // A press within one row height above the popup keeps it open; only presses
                // further up close it.
                this.selectedIndex = 0;

                this.open = false;
                this.host.paint();
                this.host.onShow();
                return true;
            }
        }
        return false;
    }

    public final boolean handlePointerReleased(int xPos, int yPos) {
        if (this.open) {
            // Here we need to perform a check if a certain option was pressed.
            int upperBorder = this.host.height - this.barHeight;
            int heightIncrement = 5 * this.host.softKeyBar.getTitleFont().getHeight() / 3;
            for (int optionIndex = this.labels.size() - 2; optionIndex >= 0; --optionIndex) {
                if (upperBorder > yPos && yPos > upperBorder - heightIncrement) {
                    this.selectedIndex = optionIndex;
                    // Simulates FIRE with the device key code for that game action, so the release
                    // follows the same path as the key.
                    return handleKey(MainCanvas.getInstance().getKeyCode(8));
                }
                upperBorder -= heightIncrement;
            }
        }
        // The bar's touch area starts 2 px below the bar top.
        if (this.host.height - this.barHeight + 2 < yPos) {
            if (yPos < this.host.height) {
                if (this.leftMargin < xPos && xPos < this.host.softKeyBar.getCenteredX()) { // Click - as left soft key.
                    // Treated exactly like the left soft key code -6.
                    return handleKey(Integer.parseInt("-6"));
                }
                if ((this.host.softKeyBar.getCenteredX() + this.host.softKeyBar.getIconsWidth()) < xPos && xPos < this.width) { // Click - as right soft key.
                    return handleKey(Integer.parseInt("-7"));
                }
                // The middle area only acts when the popup is closed.
                if (!this.open) {
                    return handleBodyClick(xPos, yPos);
                }
            }
        }
        return false;
    }

    // Touch dispatch when the click landed between the soft keys. Decides whether the click
    // hit a left, right, up or down arrow and forwards the matching key to the host; each
    // direction is gated by its Widget icon flag.
    private boolean handleBodyClick(int xPos, int yPos) {
        UiTheme theme = this.host.softKeyBar;
        // centreRight is the right edge of the centre area. The left arrow zone ends at arrowLeft
        // and the right zone starts at arrowRight.
        int centreRight = theme.getCenteredX() + theme.getIconsWidth();
        int arrowHeight = theme.getLeftArrowImage().getHeight();
        int cursorHeight = theme.getUpArrowImage().getHeight();
        int arrowWidth = theme.getLeftArrowImage().getWidth();
        int arrowLeft = theme.getCenteredX() + theme.getPadding() + arrowWidth + (theme.getPadding() / 2);
        int arrowRight = centreRight - theme.getPadding() - arrowWidth - (theme.getPadding() / 2);
        // Left and right arrows are hit in a band of one arrow height plus padding, centred on
        // getBottomY().
        if (yPos > theme.getBottomY() - (arrowHeight / 2) - theme.getPadding() && yPos < theme.getBottomY() + (arrowHeight / 2) + theme.getPadding()) {
            if (xPos > theme.getCenteredX() && xPos < arrowLeft && Widget.hasLeftIcon) {
                // Keys are forwarded as game action codes: LEFT 2, RIGHT 5, UP 1, DOWN 6.
                return host.forwardKey(2);
            }
            if (xPos > arrowRight && xPos < centreRight && Widget.hasRightIcon) {
                return host.forwardKey(5);
            }
        }
        if (xPos > arrowLeft && xPos < arrowRight) {
            if (yPos > theme.getBottomY() - 2 * theme.getPadding() - cursorHeight && yPos < theme.getBottomY() && Widget.hasUpIcon) {
                return host.forwardKey(1);
            }
            if (yPos > theme.getBottomY() && yPos < theme.getBottomY() + 2 * theme.getPadding() + cursorHeight && Widget.hasDownIcon) {
                return host.forwardKey(6);
            }
        }
        return false;
    }

    public final boolean handlePointerDrag(int xPos, int yPos) {
        return false;
    }

    // Fires the option whose label matches the native command.
    public final void commandAction(Command command, Displayable scr) {
        String label = command.getLabel();
        this.selectedIndex = 0;
        // If several labels match, the last one wins. With no match, option 0 is fired.
        for (int idx = 0; idx < this.labels.size(); ++idx) {
            if (this.labels.getString(idx).equals(label)) {
                this.selectedIndex = idx;
            }
        }
        fireSelected();
    }

    // Adds the option unless its label is already there.
    public final void addOption(String label, TypedVector action, int index) {
        // On an empty menu, index is ignored. Otherwise index must be within 0..size and duplicate
        // labels are dropped.
        if (this.labels.size() == 0) {
            this.labels.insertElementAt(label, 0);
            this.actions.insertElementAt(action, 0);
            return;
        }
        if (!this.labels.contains(label)) {
            this.labels.insertElementAt(label, index);
            this.actions.insertElementAt(action, index);
        }
    }

    // Removes the option if its label is there.
    public final void removeOption(String label) {
        if (this.labels.contains(label)) {
            // Only the first matching label and its action are removed.
            int index = this.labels.indexOf(label);
            this.labels.removeElementAt(index);
            this.actions.removeElementAt(index);
        }
    }

    // Disables and enables the menu.
    public final void disable() {
        // While disabled, handleKey() and the pointer-release paths that go through it return
        // false. handlePointerPressed() does not check this flag.
        this.enabled = false;
    }

    public final void enable() {
        this.enabled = true;
    }


    // Closes the menu.
    public final void close() {
        // Only clears the flag. There is no repaint and no onShow(), unlike closing by key.
        this.open = false;
    }

    // Returns total amount of options in popup menu.
    public final int optionCount() {
        return this.labels.size();
    }
}
