package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Form-style container. Owns an array of BaseComponent children, lays them out inside a fixed
// rectangular viewport, and scrolls when content overflows.
public final class FormPanel extends SizedWidget {
    // Fonts and colors handed to every child when it is built in applyConfig().
    private Font firstFont;
    private int firstColor;
    private Font secondFont;
    private int secondColor;
    public BaseComponent[] items;
    // Index of the child that receives key events and drives scrolling. Separate from
    // BaseComponent.focused which is child-internal.
    private int selectedIndex = -1;
    // Selection before the last move; compared with selectedIndex to tell the direction in
    // which the viewport has to scroll.
    private int previousIndex = -2;
    // Child descriptors read in parseConfig(); consumed and dropped by applyConfig().
    private TypedVector pendingData;
    // Form-level values merged into submitted requests and into getProperties().
    private Hashtable extraData;
    /**
     * Field initializers run after super(...) returns, so this captures the top and height set by
     * the SizedWidget constructor. Later changes to top or height do not update it.
     */
    public int bottomLimit = top + height;

    public FormPanel(int top, int height) {
        super(top, height);
    }

    // Decode the styling block (font + colors for first/second text items, follow-on rows)
    // and stash the raw child descriptors for applyConfig().
    public final void parseConfig(TypedVector styles) {
        // A style id of -1 means no custom style. Entries 3/4 hold font style and color for the
        // first text items, 5/6 the same for the second, and 7 the child descriptors.
        if (styles.getShort(3) != -1) {
            firstFont = AppSettings.getFontByStyle(styles.getShort(3));
            firstColor = styles.getInt(4);
        } else { // If there is no custom style we use the default menu font.
            firstFont = theme.getLabelFont();
            firstColor = theme.getLabelColor();
        }
        if (styles.getShort(5) != -1) {
            secondFont = AppSettings.getFontByStyle(styles.getShort(5));
            secondColor = styles.getInt(6);
        } else { // If there is no custom style we use the default menu font.
            secondFont = theme.getLabelFont();
            secondColor = theme.getLabelColor();
        }
        // Kept only until applyConfig() builds the children from it.
        pendingData = styles.getVector(7);
    }

    // Instantiate each child component, stack them from the form's top, then free the
    // pendingData scratch state.
    public final void applyConfig(TypedVector data) {
        // Requires parseConfig() to have run first. pendingData is nulled at the end, so each
        // applyConfig() needs its own parseConfig().
        this.items = new BaseComponent[this.pendingData.size()];
        try {
            // Children are stacked with a 4 px gap, starting 4 px below the form top. For example,
            // with top 20, the first child sits at 24; if it is 30 px tall, the next sits at 58.
            int currentTop = this.top + 4;
            if (data != null)
                this.extraData = data.getHashtable(1);
            for (int childIdx = 0; childIdx < this.items.length; childIdx++) {
                BaseComponent element = WidgetBuilder.createStyledWidget(
                        currentTop,
                        firstFont, firstColor,
                        secondFont, secondColor,
                        pendingData.getVector(childIdx), data,
                        left, top, width, height);

                // If a child is taller than its clip height, scope its painting to the
                // form's bounds.
                if (element.getHeight2() > element.clipHeight)
                    element.setClip(this.left, this.top, this.width, this.height);

                // A zero-height child does not advance the stack, so the next child gets the same
                // top.
                if (element.getHeight2() != 0)
                    currentTop = currentTop + element.getHeight2() + 4;

                this.items[childIdx] = element;
            }
        } catch (Exception e) {
            // Any failure while building a child is rethrown without message or cause.
            throw new RuntimeException();
        }
        this.pendingData.removeAllElements();
        this.pendingData = null;
    }


    public final void paintContent(Graphics g) {
        g.setClip(this.left, this.top, this.width, this.height);
        g.setFont(secondFont);
        g.setColor(secondColor);
        // Painting selects the first item on demand. previousIndex becomes -1, so the next move
        // counts as downward.
        if (this.selectedIndex == -1) { // If no item is selected we select the first one.
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = 0;
        }
        // Below we paint only items that are visible inside the form's area.
        for (int childIdx = 0; childIdx < this.items.length; childIdx++) {
            // Partially visible children are painted too: the bottom must be below top and the top
            // above bottomLimit.
            if (this.items[childIdx].getTop() + this.items[childIdx].getHeight2() > this.top)
                if (this.items[childIdx].getTop() < this.bottomLimit)
                    this.items[childIdx].repaint();
        }
    }

    // Hit-test every child: the last one that reports a hit becomes the selected index,
    // every other child loses its focus.
    public final boolean pressAt(int x, int y) {
        // When several children report a hit, the last one wins. Children that miss lose focus;
        // the hit child's focus is left to hitPressed().
        boolean hit = false;
        for (int childIdx = 0; childIdx < this.items.length; childIdx++) {
            if (this.items[childIdx].hitPressed(x, y)) {
                this.selectedIndex = childIdx;
                hit = true;
            } else
                this.items[childIdx].setFocused(false);
        }
        return hit;
    }

    /**
     * Stops at the first child that consumes the drag; later children are not asked.
     */
    public final boolean dragAt(int x, int y) {
        for (int childIdx = 0; childIdx < this.items.length; childIdx++) {
            if (this.items[childIdx].hitDragged(x, y))
                return true;
        }
        return false;
    }

    public final boolean releaseAt(int x, int y) {
        for (int childIdx = 0; childIdx < this.items.length; childIdx++) {
            if (this.items[childIdx].hitReleased(x, y))
                return true;
        }
        return false;
    }

    /**
     * Requires selectedIndex to be a valid index. It is set by paintContent(), paintFocus(),
     * pressAt() or isFocusable().
     */
    public final boolean onKeyPressed(int keyCode) {
        // If the currently-selected child has internal focus and wants to consume the key
        // (e.g. a Selector cycling its options), bail before applying form navigation.
        if (this.items[this.selectedIndex].focused) {
            if (this.items[this.selectedIndex].onKeyPressed(keyCode))
                return true;
        }
        switch (keyCode) { // Navigating the items.
            case MainCanvas.UP:
                // UP: move the selection to the previous item. On a message screen the move
                // is undone.
                if (this.selectedIndex != 0) {
                    // previousIndex records the move so scrollToSelected() and paintFocus() know
                    // its direction.
                    this.previousIndex = this.selectedIndex;
                    --this.selectedIndex;
                    if (this.previousIndex < this.items.length)
                        if (this.items[this.previousIndex].focused)
                            this.items[this.previousIndex].setFocused(false);
                    // On a message screen the previous child still loses focus, but the index is
                    // restored.
                    if (!(ScreenNavigator.instance.currentScreen() instanceof MessageScreen)) {
                        // When children were moved, paintFocus() searches for an active child
                        // instead of the recursive step below.
                        if (!scrollToSelected()) {
                            // An inactive child is skipped by repeating the same key. The
                            // repetition stops at index 0 for UP and at the last index for DOWN.
                            if (this.items[this.selectedIndex].active) {
                                this.items[this.selectedIndex].setFocused(true); // Focus the item.
                            } else
                                onKeyPressed(keyCode); // Recursively call until item is active.
                        } else {
                            // Cleared here and recomputed by paintFocus().
                            hasDownIcon = false;
                            repaint();
                            paintFocus();
                        }
                    } else {
                        this.selectedIndex++;
                    }
                    return true;
                }
                break;
            case MainCanvas.DOWN:
                // DOWN: symmetric to UP above.
                if (this.selectedIndex + 1 < this.items.length) {
                    // previousIndex records the move so scrollToSelected() and paintFocus() know
                    // its direction.
                    this.previousIndex = this.selectedIndex;
                    ++this.selectedIndex;
                    if (this.items[this.previousIndex].focused)
                        this.items[this.previousIndex].setFocused(false);
                    if (!(ScreenNavigator.instance.currentScreen() instanceof MessageScreen)) {
                        if (!scrollToSelected()) {
                            if (this.items[this.selectedIndex].active) {
                                this.items[this.selectedIndex].setFocused(true); // Focus the item.
                            } else
                                onKeyPressed(keyCode); // Recursively call until item is active.
                        } else {
                            hasDownIcon = false;
                            repaint();
                            paintFocus();
                        }
                    } else {
                        this.selectedIndex--;
                    }
                    return true;
                }
                break;
            case 13:
                // Enter: submit current form state via dispatchRequest
                if (this.config != null) {
                    // Element 0 of the form data is the request, and its element 2 is the
                    // parameter table.
                    TypedVector navData = this.config.getVector(0);
                    Hashtable pairs = navData.getHashtable(2);
                    // A missing parameter table is created so the form's extra values can still be
                    // added.
                    if (pairs == null) pairs = new Hashtable();
                    // Add the form's extra values to the request parameters.
                    if (this.extraData != null) {
                        // Extra values replace request parameters with the same key.
                        Enumeration eIt = this.extraData.keys();
                        while (eIt.hasMoreElements()) {
                            Object key = eIt.nextElement();
                            pairs.put(key, this.extraData.get(key));
                        }
                    }
                    // Stored back so a freshly created table is actually sent.
                    navData.setElementAt(pairs, 2);
                    RequestDispatcher.dispatchRequest(navData);
                } else {
                    // With no form data, Enter repaints the current screen and runs its
                    // onShow().
                    FormScreen openScreen = ScreenNavigator.instance.currentScreen();
                    openScreen.paint();
                    openScreen.onShow();
                }
                return true;
        }
        return false;
    }

    public final boolean onKeyReleased(int keyCode) {
        // Key releases go only to the selected child, never to the form's own navigation.
        return this.items[this.selectedIndex].onKeyReleased(keyCode);
    }

    public final void setFocused(boolean focus) {
        // Re-apply the form's clip before the parent handles the focus change.
        MainCanvas.getInstance().graphics.setClip(this.left, this.top, this.width, this.height);
        super.setFocused(focus);
    }

    // Moves focus to the nearest active child in the direction of the last move, then
    // updates the hidden-top and scrollable flags and lays the form out again.
    public final void paintFocus() {
        if (this.selectedIndex == -1) { // If no item is selected we select the first one.
            this.selectedIndex = 0;
        }
        // The search direction follows the last move: downward when selectedIndex is past
        // previousIndex, otherwise upward.
        if (this.selectedIndex > this.previousIndex) {
            // Moves down while the child fits fully above bottomLimit, or while it is taller than
            // the viewport and starts below the form top. The search stops at the first active
            // child, or before a next child that would not fit.
            while (this.selectedIndex < this.items.length && this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() + 4 <= this.bottomLimit || this.items[this.selectedIndex].getHeight2() + 4 >= this.height && this.items[this.selectedIndex].getTop() > this.top) {
                if (this.items[this.selectedIndex].active) {
                    this.items[this.selectedIndex].setFocused(true);
                    break;
                }
                if (this.selectedIndex + 1 == this.items.length || this.items[this.selectedIndex + 1].getTop() + this.items[this.selectedIndex + 1].getHeight2() + 4 >= this.bottomLimit)
                    break;
                this.selectedIndex++;
            }
        } else {
            // Moves up while the child's bottom plus gap is not above the form top. It stops at
            // index 0 or before a child whose top is already hidden.
            while (this.selectedIndex >= 0 && this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() + 4 >= this.top) {
                if (this.items[this.selectedIndex].active) {
                    this.items[this.selectedIndex].setFocused(true);
                    break;
                } else {
                    if (this.selectedIndex == 0 || this.items[this.selectedIndex - 1].getTop() < this.top)
                        break;
                    this.selectedIndex--;
                }
            }
        }
        int length = 0;
        hasUpIcon = false;
        // Set when the first child has been scrolled above the form top.
        if (this.items[0].getTop() < this.top)
            hasUpIcon = true;
        if (this.selectedIndex == -1) // If no item is selected we select the first one.
            this.selectedIndex = 0;
        for (int idx = 0; idx < this.items.length; idx++) {
            // Only zero-height children and those starting below the form top are left out. For
            // example, three 30 px children give 3 × 34 = 102, which exceeds a height of 100, so
            // the form is scrollable.
            if (this.items[idx].getHeight2() != 0 && this.items[idx].getTop() > this.top)
                length += this.items[idx].getHeight2() + 4;
        }
        if (length > this.height)
            hasDownIcon = true;
        // When the last child is selected and ends above bottomLimit, there is nothing left to
        // scroll to.
        if (this.selectedIndex + 1 == this.items.length && this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2() < this.bottomLimit)
            hasDownIcon = false;
        paintBar();
    }

    public final void paintUnfocus() {
        if (this.items[this.selectedIndex].focused)
            this.items[this.selectedIndex].setFocused(false);
        // items.length makes the next move count as upward, and -1 as downward. Once previousIndex
        // is items.length, it stays items.length.
        if (this.selectedIndex > this.previousIndex || this.previousIndex == this.items.length)
            this.previousIndex = this.items.length;
        else
            this.previousIndex = -1;
        super.paintUnfocus();
    }

    // Merge this form's extra data + every child's properties hashtable into one table.
    public final Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        AppSettings.copyHashtable(this.extraData, properties);
        Hashtable childProperties = null;
        for (int idx = 0; idx < this.items.length; idx++)
            if ((childProperties = this.items[idx].getProperties()) != null)
                AppSettings.copyHashtable(childProperties, properties);
        // An empty merge is reported as null, not as an empty table.
        if (properties.size() == 0)
            return null;
        return properties;
    }

    // Lifecycle fan-out — propagates each lifecycle call to all children.
    public final void onHide() {
        for (int i = 0; i < this.items.length; i++)
            this.items[i].onHide();
    }

    public final void onShow() {
        for (int i = 0; i < this.items.length; i++)
            this.items[i].onShow();
    }

    public final void onReset() {
        if (this.extraData != null)
            this.extraData.clear();
        // Until onReconfigure() supplies a new table, Enter sends no extra values.
        this.extraData = null;
        for (int i = 0; i < this.items.length; i++)
            this.items[i].onReset();
    }

    // Re-apply pushed data to every child and take over the form's extra data.
    public final void onReconfigure(TypedVector data) {
        TypedVector cData = null;
        if (data != null) {
            // Element 0 holds the child data and element 1 the form's extra values. With null
            // data, extraData is kept and every child is rebuilt from toDataSet(style, null).
            cData = data.getVector(0);
            this.extraData = data.getHashtable(1);
        }
        try {
            for (int i = 0; i < this.items.length; i++) {
                int style = this.items[i].style;
                TypedVector cItemData = WidgetBuilder.toDataSet(style, cData);
                this.items[i].onReconfigure(cItemData);
            }
            return;
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    // Releases the children and all form state.
    public final void onDestroy() {
        // After this, items is null, so no other method may be called on the form.
        clearIcons();
        for (int i = 0; i < this.items.length; i++)
            this.items[i].onDestroy();
        if (this.extraData != null)
            this.extraData.clear();
        this.extraData = null;
        this.items = null;
    }

    // Shifts all children so that the selected one comes into view. Returns false when it
    // was already visible and nothing moved.
    private boolean scrollToSelected() {
        // Downward move: the selected child is pinned at the form top, later children follow below
        // it, and earlier children are stacked upward above the top.
        if (this.selectedIndex > this.previousIndex) {
            int tmpBottom = this.items[this.selectedIndex].getTop() + this.items[this.selectedIndex].getHeight2();
            if (tmpBottom <= this.bottomLimit) // If it fits we are done.
                return false;
            // For example, with top 20 and a 30 px selected child, the selected child goes to 24
            // and the next one to 58.
            int tmpTop = this.top + 4;
            int i;
            for (i = this.selectedIndex; i < this.items.length; i++) {
                this.items[i].setTop(tmpTop);
                tmpTop += this.items[i].getHeight2() + 4;
            }
            // The previous child ends 4 px above the form top. For example, with top 20 and a 10
            // px child, it is placed at 6.
            tmpTop = this.top - this.items[this.selectedIndex - 1].getHeight2() - 4;
            for (int hiddenIndex = this.selectedIndex - 1; hiddenIndex >= 0; hiddenIndex--) {
                this.items[hiddenIndex].setTop(tmpTop);
                if (hiddenIndex != 0)
                    tmpTop -= this.items[hiddenIndex - 1].getHeight2() + 4;
            }
        } else {
            // When the indices are equal, nothing is moved but true is still returned.
            if (this.selectedIndex < this.previousIndex) {
                if (this.items[this.selectedIndex].getTop() >= this.top) // If it is visible we are done.
                    return false;
                // Upward move: the selected child's bottom is aligned 4 px above bottomLimit and
                // earlier children are stacked above it.
                int tmpTop = this.bottomLimit - this.items[this.selectedIndex].getHeight2() - 4;
                int i;
                for (i = this.selectedIndex; i >= 0; i--) {
                    this.items[i].setTop(tmpTop);
                    if (i != 0)
                        tmpTop -= this.items[i - 1].getHeight2() + 4;
                }
                // Later children restart just below the viewport, so they are outside the painted
                // range.
                tmpTop = this.bottomLimit + 4;
                for (i = this.selectedIndex + 1; i < this.items.length; i++) {
                    this.items[i].setTop(tmpTop);
                    tmpTop += this.items[i].getHeight2() + 4;
                }
                // If stacking up left a gap above the first child, everything shifts up by that
                // gap. For example, a first child at top+10 shifts all children by 6 so it sits at
                // top+4.
                int shift = 0;
                if (this.items[0].getTop() > this.top + 4)
                    shift = this.items[0].getTop() - (this.top + 4);
                if (shift != 0)
                    for (int idx = 0; idx < this.items.length; idx++)
                        this.items[idx].setTop(this.items[idx].getTop() - shift);
            }
        }
        return true;
    }

    public final boolean isFocusable() {
        // The first child whose isFocusable() returns false becomes selected, is scrolled into
        // view and has its error message shown. Later children are not checked.
        for (int idx = 0; idx < this.items.length; idx++) {
            if (!this.items[idx].isFocusable()) {
                this.previousIndex = this.selectedIndex;
                this.selectedIndex = idx;
                scrollToSelected();
                if (this.previousIndex != this.selectedIndex)
                    this.items[this.previousIndex].setFocused(false);
                showInvalidInput();
                return false;
            }
        }
        return true;
    }

    public final BaseComponent getSelectedItem() {
        return this.items[this.selectedIndex];
    }

    // Pop a modal MessageScreen with the offending item's error text. Triggered from
    // isFocusable() when an item fails its check.
    public final void showInvalidInput() {
        MessageScreen messageScreen = new MessageScreen("Invalid Input", 1, this.items[this.selectedIndex].getErrorMessage(), 1);
        messageScreen.show();
    }
}
