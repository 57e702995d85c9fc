/*
 * Reads the Upgrade-URL app property, appends the mobile number from record 1 of
 * "mobile_no_store", and dispatches request 11 with that URL and SHOULD_CLOSE set.
 */
package unnamed;

import java.util.Hashtable;

public final class UpgradeLinkHandler implements EventHandler {
   public final void handle(Hashtable params, Hashtable data) {
      String upgradeUrl = AppMidlet.instance.getAppProperty("Upgrade-URL");
      String mobileNo = RecordStoreManager.getRecord("mobile_no_store", 1L).getString(0);
      upgradeUrl = upgradeUrl + "?mobileNo=" + mobileNo;
      Hashtable urlData = new Hashtable();
      urlData.put("URL", upgradeUrl);
      urlData.put("SHOULD_CLOSE", "true");
      RequestDispatcher.dispatch(11, urlData);
   }
}
