/*
 * Hands a phone number or URL to the platform with platformRequest, then either quits the MIDlet
 * or repaints the current screen and runs its onShow hook. Any other actionType makes no platform
 * call. When handling returns normally, an AD_ID in the action data triggers AppSettings.showAd
 * afterwards.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

public final class ExternalActionHandler implements Action {
  private int actionType;

  /**
   * Action performed to dispense external calls
   *
   * @param actionType the type: 9 dials a phone number, 11 opens a URL
   */
  public ExternalActionHandler(int actionType) {
    this.actionType = actionType;
  }

  public final void handle(Hashtable actionData, Hashtable screenParams) {
    switch (this.actionType) {
      case 9: { // dial phone
        this.dialPhone(actionData);
        break;
      }
      case 11: { // open URL
        this.openUrl(actionData);
        break;
      }
    }

    if (actionData.get("AD_ID") != null) {
      AppSettings.showAd(actionData, this.actionType);
    }
  }

  private void dialPhone(Hashtable actionData) {
    String phoneNumber = (String) actionData.get("PHONE_NUMBER");

    try {
      // platformRequest returns true when the MIDlet must exit before the request can be carried
      // out, so the app quits only in that case.
      boolean retCode = AppMidlet.instance.platformRequest("tel:" + phoneNumber);

      if (retCode) {
        AppMidlet.instance.quit();
      }
      else {
        // Without an exit, the current screen is redrawn and its onShow hook runs.
        ScreenNavigator.instance.currentScreen().paint();
        ScreenNavigator.instance.currentScreen().onShow();
      }
    }
    catch (ConnectionNotFoundException cnfEx) {
      throw new ServiceException(140L, "Unable to Dial. This operation may not be supported on your phone.  " +
          phoneNumber);
    }
  }

  private void openUrl(Hashtable actionData) {
    String url = (String) actionData.get("URL");

    String shouldClose = (String) actionData.get("SHOULD_CLOSE");

    try {
      // Unlike dialing, the return value is ignored; the app quits only when SHOULD_CLOSE equals
      // "true".
      AppMidlet.instance.platformRequest(url);

      if (shouldClose != null && shouldClose.equals("true")) {
        AppMidlet.instance.quit();
      }
      else {
        ScreenNavigator.instance.currentScreen().paint();
        ScreenNavigator.instance.currentScreen().onShow();
      }
    }
    catch (Exception ex) {
      throw new ServiceException(141L, "Unable to connect to URL. This operation may not be supported on your phone.");
    }
  }
}
