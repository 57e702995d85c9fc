/*
 * Singleton that holds the current FormScreen and edits its popup menu options. After each change
 * it repaints the bottom bar, the focused item's bar and the menu. The screen field must be set,
 * as ScreenNavigator does, before any call.
 */
package unnamed;

public final class ScreenManager {
    public FormScreen screen;

    private static ScreenManager instance = new ScreenManager();

    public static final ScreenManager getInstance() {
        return instance;
    }

    private ScreenManager() {
    }

    public final void showScreenAt(String title, TypedVector values, int pos, boolean append) {
        int count = screen.popup.optionCount();
        // Append places the option after the last one. An out-of-range pos falls back to count -
        // 1, e.g. count 4 and pos 9 give 3.
        if (append) {
            pos = count;
        } else {
            if (pos < 0 || pos > count) {
                pos = count - 1;
            }
        }
        screen.addMenuOption(title, values, pos);
        refresh();
    }

    public final void refresh() {
        screen.paintBottomBar();
        Widget cc = currentItem();
        if (cc != null) {
			cc.paintBar();
		}
        screen.popup.paintMenu();
    }

    public final Widget currentItem() {
        Widget item = screen.getFocusedComponent();
        if (item instanceof FormPanel) {
            item = ((FormPanel) item)
                    .getSelectedItem();
        }
        return item;
    }

    public final void popToScreen(String screenName) {
        screen.removeMenuOption(screenName);
        refresh();
    }

}
