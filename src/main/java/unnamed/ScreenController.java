/*
 * Single shared instance that manages the menu options of currentScreen. showScreen inserts an
 * option at a clamped index and popTo removes one by name. Both then call refresh, which repaints
 * the bottom bar, the focused widget's bar and the popup menu. currentScreen must be set before
 * any call.
 */
package unnamed;

public final class ScreenController {
  private static ScreenController instance = new ScreenController();
  public FormScreen currentScreen;

  private ScreenController() {
  }

  public final static ScreenController getInstance() {
    return instance;
  }

  /**
   * lastAd appends at the end. An index outside 0..count becomes count - 1.
   */
  public final void showScreen(String adName, TypedVector data, int index, boolean lastAd) {
    int adCount = currentScreen.popup.optionCount();
    if (lastAd) {
      index = adCount;
    }
    else if (index < 0 || index > adCount) {
      index = adCount - 1;
    }
    currentScreen.addMenuOption(adName, data, index);
    refresh();
  }

  public final void refresh() {
    currentScreen.paintBottomBar();
    Widget displayable = currentDisplayable();
    if (displayable != null) {
      displayable.paintBar();
    }
    currentScreen.popup.paintMenu();
  }

  /**
   * For a FormPanel, the item selected inside it is returned instead of the panel.
   */
  public final Widget currentDisplayable() {
    Widget displayable = currentScreen.getFocusedComponent();
    if (displayable instanceof FormPanel) {
      FormPanel itemList = (FormPanel) displayable;
      return itemList.getSelectedItem();
    }
    return displayable;
  }

  public final void popTo(String adName) {
    currentScreen.removeMenuOption(adName);
    refresh();
  }

}
