/*
 * Builds a download link from the app id, version and the response's mobileNo, appends optional
 * suffixes from params and then from the server, and dispatches request 11 with that URL and
 * SHOULD_CLOSE set.
 */
package unnamed;

import java.util.Hashtable;

public final class OpenMobileLinkAction implements EventHandler {
   public final void handle(Hashtable params, Hashtable response) {
      String url = AppSettings.downloadUrl;
      String mobileNo = (String)response.get("mobileNo");
      url = url + "?appId=" + AppSettings.applicationId + "&appVersion=" + AppSettings.middletVersion + "&mobileNumber=" + mobileNo;
      // Suffixes are appended as they are, so each must bring its own '&' separator.
      if(params.get("extraURLParam") != null) {
         url = url + (String)params.get("extraURLParam");
      }

      if(response.get("extraURLParamFromServer") != null) {
         url = url + (String)response.get("extraURLParamFromServer");
      }

      Hashtable urlParams = new Hashtable();
      urlParams.put("URL", url);
      urlParams.put("SHOULD_CLOSE", "true");
      RequestDispatcher.dispatch(11, urlParams);
   }
}
