package unnamed;

import java.util.Hashtable;

public final class OpenMobileLinkAction implements EventHandler {
   public final void handle(Hashtable var1, Hashtable var2) {
      String var3 = AppSettings.downloadUrl;
      String var4 = (String)var2.get("mobileNo");
      // Parameters are appended unencoded, and a missing mobileNo becomes the text "null". Extra
      // parameters are appended as given, so they must carry their own '&'.
      var3 = var3 + "?appId=" + AppSettings.applicationId + "&appVersion=" + AppSettings.middletVersion + "&mobileNumber=" + var4;
      if(var1.get("extraURLParam") != null) {
         var3 = var3 + (String)var1.get("extraURLParam");
      }

      if(var2.get("extraURLParamFromServer") != null) {
         var3 = var3 + (String)var2.get("extraURLParamFromServer");
      }

      Hashtable var5 = new Hashtable();
      var5.put("URL", var3);
      var5.put("SHOULD_CLOSE", "true");
      RequestDispatcher.dispatch(11, var5);
   }
}
