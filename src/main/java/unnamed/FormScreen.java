/*
 * Holds one screen's widgets, built from TypedVector slots, and drives them. The constructor
 * registers the screen with ScreenManager, lays the widgets out into components and focuses the
 * first active one. setData reconfigures each widget from a content vector indexed by its style,
 * and collectValues gathers their properties into collectedValues. Input goes to the popup menu
 * first when it has options, then to the focused or hit widget. paint draws everything under the
 * MainCanvas lock, and dispose releases the widgets and must be the last call.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class FormScreen {

    // <fields>
    public String screenName;
    public boolean modal;
    public String title, subtitle;
    public int layoutType;

    /**
     * Ordered as top items, then middle containers, then bottom items; focusIndex indexes into
     * this array.
     */
    public Widget[] components;

    /**
     * -1 means no widget is focused. It is set by findFocusIndex, by UP/DOWN moves and by pointer
     * presses.
     */
    private int focusIndex = -1;
    public final int width, height;
    public Hashtable collectedValues = new Hashtable();
    /**
     * These lists start empty, so a null slot counts as zero items.
     */
    private TypedVector topItems = new TypedVector();
    private TypedVector middleItems = new TypedVector();
    private TypedVector bottomItems = new TypedVector();
    public UiTheme softKeyBar;
    /**
     * Passed to every widget and container that layoutComponents builds.
     */
    public TypedVector actionTable = null;
    public PopupMenu popup;

    // <methods>
    private FormScreen() {
        MainCanvas screen = MainCanvas.getInstance();

        // The canvas size is read once into final fields.
        this.width = screen.getWidth();
        this.height = screen.getHeight();
    }

    /**
     * Slots in baseInfo: 0 is the name, 1 is the modal flag (1 means modal), 2 is the menu vector,
     * and 3, 4 and 5 are the top, middle and bottom item lists. Slots in prevInfo: title,
     * subtitle, layout type and action table. this(true) makes this the ScreenManager's current
     * screen before any slot is read.
     */
    public FormScreen(TypedVector baseInfo, TypedVector prevInfo) {
        this(true);
        try {
            softKeyBar = UiTheme.getInstance();
            this.screenName = baseInfo.getString(0);
            this.modal = baseInfo.getShort(1) == 1;

            if (prevInfo != null) {
                this.title = prevInfo.getString(0);
                this.subtitle = prevInfo.getString(1);
                this.layoutType = prevInfo.getInt(2);
                this.actionTable = prevInfo.getVector(3);
            }
            TypedVector adVector = baseInfo.getVector(2);
            popup = new PopupMenu(this, adVector);
            if (baseInfo.getVector(3) != null) {
                this.topItems = baseInfo.getVector(3);
            }
            if (baseInfo.getVector(4) != null) {
                this.middleItems = baseInfo.getVector(4);
            }
            if (baseInfo.getVector(5) != null) {
                this.bottomItems = baseInfo.getVector(5);
            }
            components = new Widget[this.topItems.size() + this.middleItems.size() + this.bottomItems.size()];
            // Layout must fill components before findFocusIndex runs, because that method reads
            // each entry's active flag.
            layoutComponents();
            findFocusIndex();
        } catch (ServiceException aex) {
            // A ServiceException keeps its type and gains a detail. Any other exception is
            // replaced, so its own type and message are lost.
            throw (aex.addDetail("Error in Initializing Screen" + baseInfo.getString(0)));
        } catch (Exception ex) {
            throw new ServiceException("Error in Initializing Screen" + baseInfo.getString(0));
        }
    }

    public FormScreen(boolean setCurrent) {
        this();
        if (setCurrent) {
            ScreenManager.getInstance().screen = this;
        }
    }

    /**
     * Walks every slot once in a circle, starting at the current focus (or 0), and takes the first
     * active widget. Example: with five widgets, focusIndex 3, widgets 3 and 4 inactive and widget
     * 0 active, it checks 3 and 4, wraps to 0 and sets focusIndex to 0. If no widget is active,
     * focusIndex is left as it was, including -1.
     */
    private void findFocusIndex() {
        int index = focusIndex == -1 ? 0 : focusIndex;
        for (int i = 0; i < components.length; i++) {
            if (index >= components.length) {
                index = index - components.length;
            }
            if (components[index].active) {
                focusIndex = index;
                break;
            }
            index++;
        }

    }

    /**
     * Top items stack down from y 0 with a 2-pixel gap. Bottom items stack up from the soft key
     * bar into the end of the array. Middle containers fill from where the top items end. Example:
     * height 320, menu icon height 30 and top widgets 20 and 30 high give offset 54. One bottom
     * widget 40 high is created at 290 and leaves bottomOffset at 250, so middleHeight is 196.
     */
    private void layoutComponents() {

        int topPtr = 0;
        int offset = 0;
        Widget component;
        for (int i = 0; i < topItems.size(); i++) {
            component = WidgetBuilder.createWidget(0, offset, topItems.getVector(i), actionTable, this);
            offset += component.getWidgetHeight() + 2;
            components[topPtr++] = component;
        }
        int bottomPtr = components.length - 1;
        int bottomOffset = height - softKeyBar.getMenuIconHeight();
        for (int i = bottomItems.size() - 1; i >= 0; i--) {
            // Each bottom widget receives the current lower boundary, which then moves up by that
            // widget's height, so the last item is placed lowest.
            component = WidgetBuilder.createWidget(1, bottomOffset, bottomItems.getVector(i), actionTable, this);
            bottomOffset -= component.getWidgetHeight();
            components[bottomPtr--] = component;
        }
        // middle items share the space left between the top and bottom items
        int middleHeight = bottomOffset - offset;

        int middleOffset = offset;
        for (int i = 0; i < middleItems.size(); i++) {
            // Every middle container is given the full middleHeight, while middleOffset advances
            // by each container's actual height.
            component = WidgetBuilder.createContainer(middleOffset, middleHeight, middleItems.getVector(i), actionTable);
            middleOffset += component.getWidgetHeight();
            components[topPtr++] = component;
        }

    }

    /**
     * Holds the MainCanvas lock, the same one repaint takes, so widget redraws can't
     * interleave with a full paint. Order: background, soft keys, widgets each clipped to their
     * own bounds, then focus, then the popup menu on top.
     */
    public void paint() {
        MainCanvas screen = MainCanvas.getInstance();
        synchronized (screen) {
            Graphics g = screen.graphics;

            // The theme background covers the whole screen first, so the widgets are drawn over
            // it.
            softKeyBar.paintClipped(g, 0, 0, width, height);
            paintBottomBar();

            g.setClip(0, 0, width, height - softKeyBar.getMenuIconHeight());
            for (int i = 0; i < components.length; i++) {
                try {
                    g.setClip(components[i].left, components[i].top, components[i].width, components[i].height);
                    components[i].paintContent(g);
                    // Resetting to the full canvas after each widget means the focus and popup
                    // drawing that follows is not cut to the last widget's bounds.
                    g.setClip(0, 0, screen.getWidth(), screen.getHeight());
                } catch (Exception e) {
                    // Any failure while painting a widget becomes a ServiceException naming the
                    // widget's class.
                    throw new ServiceException(180L, "Error in paint of " + components[i].getClass(), 1);
                }
            }

            if (focusIndex != -1) {
                // Focus is set again after all widgets are drawn, so the focus drawing is not
                // painted over.
                components[focusIndex].setFocused(true);
            }
            if (popup.optionCount() != 0) {
                popup.paintMenu();
            }

        }
    }

    /**
     * Synchronized on this screen rather than on the canvas; when paint calls it, the canvas lock
     * is already held. The clip is limited to the bottom strip that is one menu icon high.
     */
    public final synchronized void paintBottomBar() {
        MainCanvas screen = MainCanvas.getInstance();
        Graphics g = screen.graphics;
        g.setClip(0, height - softKeyBar.getMenuIconHeight(), width, softKeyBar.getMenuIconHeight());
        softKeyBar.paintMenuIcon(g);
    }

    /**
     * Order of handling: popup menu, the focused widget's raw key, its game action, then UP/DOWN
     * focus moves that skip disabled widgets. A move is reported as handled even when this screen
     * is not the navigator's current one; in that case the old widget loses focus but focusIndex
     * stays.
     */
    public final boolean handleKey(int key) {
        if (popup != null && popup.optionCount() != 0) {
            if (popup.handleKey(key)) {
                return true;
            }
        }


        MainCanvas screen = MainCanvas.getInstance();
        if (components != null && focusIndex != -1) {
            // The raw key goes to onKeyReleased first; only if that returns false is the game
            // action sent to onKeyPressed through forwardKey. A widget that returns false from
            // both, such as a list on its first row receiving UP, lets the focus move below run.
            if (components[focusIndex].onKeyReleased(key) || forwardKey(screen.getGameAction(key))) {
                return true;
            }
        }

        if (components != null) {
            int code = screen.getGameAction(key);
            switch (code) {
                case MainCanvas.UP:
                    // Searches backward for the nearest active widget; if there is none, the key
                    // falls through as unhandled.
                    for (int i = focusIndex - 1; i >= 0; i--) {
                        if (components[i].active) {
                            components[focusIndex].setFocused(false);
                            // equals compares screen names only.
                            if (ScreenNavigator.instance.currentScreen().equals(this)) {
                                components[i].setFocused(true);
                                focusIndex = i;
                            }
                            return true;
                        }
                    }

                    break;
                case MainCanvas.DOWN:
                    // Searches forward for the nearest active widget after the focused one.
                    for (int i = focusIndex + 1; i <= components.length - 1; i++) {
                        if (components[i].active) {
                            components[focusIndex].setFocused(false);
                            if (ScreenNavigator.instance.currentScreen().equals(this)) {
                                components[i].setFocused(true);
                                focusIndex = i;
                            }
                            return true;
                        }
                    }

                    break;
            }
        }
        return false;
    }

    /**
     * Requires a valid focusIndex; with -1 the array access throws.
     */
    public final boolean forwardKey(int key) {
        return components[focusIndex].onKeyPressed(key);
    }

    public boolean handlePointerPressed(int x, int y) {
        if (popup != null && popup.optionCount() != 0) {
            if (popup.handlePointerPressed(x, y)) {
                return true;
            }
        }
        // The first widget whose hitPressed accepts the point becomes focusIndex; setFocused is
        // not called here on the new widget or the old one.
        for (int i = 0; components != null && i < components.length; i++) {
            if (components[i].hitPressed(x, y)) {
                focusIndex = i;
                return true;
            }
        }
        return false;
    }

    public boolean handlePointerReleased(int x, int y) {
        // Unlike the press handler, there are no null checks here, so popup and components must be
        // set; after dispose this throws.
        if (popup.optionCount() != 0) {
            if (popup.handlePointerReleased(x, y)) {
                return true;
            }
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].hitReleased(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same preconditions as handlePointerReleased.
     */
    public final boolean handlePointerDragged(int x, int y) {
        if (popup.optionCount() != 0) {
            if (popup.handlePointerDrag(x, y)) {
                return true;
            }
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].hitDragged(x, y)) {
                return true;
            }
        }
        return false;
    }

    public void onHide() {
        // Null-checked, so it can run after dispose.
        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                components[i].onHide();
            }
        }
    }

    public final void onShow() {
        // An open popup is closed before the widgets are told they are shown.
        if (popup.optionCount() != 0) {
            popup.close();
        }
        for (int i = 0; i < components.length; i++) {
            components[i].onShow();
        }
    }

    /**
     * After this, components and collectedValues are null, so the screen must not be painted or given
     * input again.
     */
    public void dispose() {

        // Widgets get onDestroy before the array is dropped. collectedValues is cleared and then
        // set to null, so collectValues would also fail afterwards.
        for (int i = 0; i < components.length; i++) {
            components[i].onDestroy();
        }

        components = null;
        collectedValues.clear();
        collectedValues = null;
    }

    public final void update() {
        // Runs each widget's onReset; a SelectionList, for instance, clears its labels until it is
        // reconfigured.
        for (int i = 0; i < components.length; i++) {
            components[i].onReset();
        }
    }

    public final void setData(TypedVector data) {
        // The Open Ad option is removed only when the popup has options.
        if (popup.optionCount() != 0) {
            popup.removeOption("Open Ad");
        }
        TypedVector screenContent = null;
        if (data != null) {
            // Slot 3 of data holds per-widget content, looked up by each widget's style field.
            // Example: a widget with style 2 gets screenContent.getObject(2).
            screenContent = data.getVector(3);
        }
        for (int i = 0; i < components.length; i++) {
            int id = components[i].style;
            if (id != -1 && screenContent != null) {
                Object cData = screenContent.getObject(id);
                // Byte arrays are decoded with TylvCodec before the widget sees them; other
                // entries are cast to TypedVector.
                if (cData instanceof byte[]) {
                    components[i].onReconfigure(TylvCodec.decode((byte[]) cData));
                } else {
                    components[i].onReconfigure((TypedVector) cData);
                }
            } else {
                // With style -1 or no content, the widget gets null, which
                // BaseComponent.onReconfigure ignores.
                components[i].onReconfigure(null);
            }
        }
        // Reconfiguring can change which widgets are active, so focus is searched again, starting
        // from the current index.
        findFocusIndex();
    }

    public void collectValues() {
        // Cleared first so keys from an earlier collection do not remain.
        collectedValues.clear();
        for (int i = 0; i < components.length; i++) {
            Hashtable dataHT = components[i].getProperties();
            if (dataHT != null) {
                // Each widget's table is merged through AppSettings.copyHashtable, in array order.
                AppSettings.copyHashtable(dataHT, collectedValues);
            }
        }
    }

    /**
     * False as soon as any widget is not focusable. With no widgets it is true.
     */
    public final boolean isValid() {
        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                if (!components[i].isFocusable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires the same screen name plus equal title and subtitle, where two nulls count as
     * equal.
     */
    public final boolean isSameAs(FormScreen screen) {
        boolean sameTitle;
        boolean sameSubtitle;
        if (title != null && screen.title != null) {
            sameTitle = title.equals(screen.title);
        } else {
            sameTitle = title == null && screen.title == null;
        }

        if (subtitle != null && screen.subtitle != null) {
            sameSubtitle = subtitle.equals(screen.subtitle);
        } else {
            sameSubtitle = subtitle == null && screen.subtitle == null;
        }
        return equals(screen) && sameSubtitle && sameTitle;
    }

    /**
     * Compares screen names only. A non-FormScreen argument throws ClassCastException.
     */
    public final boolean equals(Object object) {
        FormScreen contentScreen =
                (FormScreen) object;

        return screenName.equals(contentScreen.screenName);


    }

    /**
     * Delegates to the popup menu; focusNumber is passed through unchanged.
     */
    public final void addMenuOption(String itemName, TypedVector contentVector, int focusNumber) {
        popup.addOption(itemName, contentVector, focusNumber);
    }

    public final void removeMenuOption(String itemName) {
        popup.removeOption(itemName);
    }

    public final Widget getFocusedComponent() {
        // Null when nothing is focused or after dispose.
        if (components != null && focusIndex != -1) {
            return components[focusIndex];
        }
        return null;
    }
}
