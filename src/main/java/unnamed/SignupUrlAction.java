/*
 * Builds a signup link from the download URL, the app id, the version and the transaction's mobile
 * number, appends any extra parameters, and dispatches it as request 11 with closing asked for.
 */
package unnamed;

import java.util.Hashtable;

public final class SignupUrlAction implements Action {

  public final void handle(Hashtable params,
			   Hashtable transaction) {
    String signupUrl = AppSettings.downloadUrl;
    String mobileNo = (String)transaction.get("mobileNo");
    String signupUrlWithParams  = signupUrl + "?appId=" + AppSettings.applicationId + "&appVersion=" + AppSettings.middletVersion + "&mobileNumber=" + mobileNo;
    // Extras are appended as given, with no separator added: the params extra comes first, then
    // the one from the server.
    if(params.get("extraURLParam") != null)
      signupUrlWithParams = signupUrlWithParams.concat((String)params.get("extraURLParam"));
    if(transaction.get("extraURLParamFromServer") != null)
      signupUrlWithParams = signupUrlWithParams.concat((String)transaction.get("extraURLParamFromServer"));
    
    Hashtable urlData = new Hashtable();
    urlData.put("URL", signupUrlWithParams);
    urlData.put("SHOULD_CLOSE", "true");

    RequestDispatcher.dispatch(11, urlData);
  }
}
