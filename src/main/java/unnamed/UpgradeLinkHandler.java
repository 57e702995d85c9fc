package unnamed;

import java.util.Hashtable;

public final class UpgradeLinkHandler implements EventHandler {
   public final void handle(Hashtable var1, Hashtable var2) {
      String var4 = AppMidlet.instance.getAppProperty("Upgrade-URL");
      // The number comes from record 1 of mobile_no_store and is appended unencoded.
      String var5 = RecordStoreManager.getRecord("mobile_no_store", 1L).getString(0);
      var4 = var4 + "?mobileNo=" + var5;
      Hashtable var3 = new Hashtable();
      var3.put("URL", var4);
      var3.put("SHOULD_CLOSE", "true");
      RequestDispatcher.dispatch(11, var3);
   }
}
