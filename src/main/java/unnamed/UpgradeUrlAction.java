/*
 * Opens the Upgrade-URL app property with the mobile number from record 1 of mobile_no_store added
 * as mobileNo, and dispatches it as request 11 with closing asked for.
 */
package unnamed;

import java.util.Hashtable;

public final class UpgradeUrlAction implements Action {

  public final void handle(Hashtable params, Hashtable data) {
    String upgradeUrl = AppMidlet.instance.getAppProperty("Upgrade-URL");
    TypedVector store = RecordStoreManager.getRecord("mobile_no_store", 1L);
    String mobileNo = store.getString(0);
    String upgradeUrlWithMobile  = upgradeUrl + "?mobileNo=" + mobileNo;

    Hashtable urlData = new Hashtable();
    urlData.put("URL", upgradeUrlWithMobile);
    urlData.put("SHOULD_CLOSE", "true");

    RequestDispatcher.dispatch(11, urlData);
  }

}
