/*
 * Fetches the user's identity from the server, then opens the category list screen. execute sends
 * a getuserid request, keeps the reply's extras in the static userExtras and copies id, OTAC and
 * name into userInfo. onResponse saves userInfo and the mobile number to the record store, makes
 * the category list the startup screen and dispatches request code 3. onResponse reads userInfo,
 * so execute must already have run on the same instance.
 */
package unnamed;

import java.util.Hashtable;

public final class FetchUserAction extends AsyncCommand
{
  private TypedVector userInfo;
  public static Hashtable userExtras;

  public final void execute(Hashtable requestParams, Hashtable responseData)
  {
    TypedVector typedVector = new TypedVector();

    requestParams.put("Progressbar Target", "75");
    requestParams.put("Content Id", "getuserid");
    requestParams.put("Content Type", "getuserid");
    requestParams.put("Server Action Name", "GetMeraMobiUserContentAction.1");
    requestParams.put("regChannel", AppMidlet.instance.getAppProperty("regChannel"));

    // The request vector holds, in order, content type, content id, application id, version, the
    // request table and the response table.
    typedVector.addElement(requestParams.get("Content Type"));
    typedVector.addElement(requestParams.get("Content Id"));
    typedVector.addElement(AppSettings.applicationId);
    typedVector.addElement(AppSettings.middletVersion);
    typedVector.addElement(requestParams);
    typedVector.addElement(responseData);
    typedVector = NetworkService.getInstance().doRequest(requestParams, typedVector);
    // Element 1 of the reply is the extras table, kept in a static field that is shared by all
    // instances.
    userExtras = typedVector.getHashtable(1);
    String userId = (String)userExtras.get("userid");
    this.userInfo = new TypedVector();
    this.userInfo.addElement(userId);
    this.userInfo.addElement((String)userExtras.get("OTAC"));
    this.userInfo.addElement((String)userExtras.get("USER_NAME"));
  }

  public final void onResponse(Hashtable requestParams, Hashtable responseData)
  {
    RecordStoreManager.saveRecordWithId("User_Id_Store", 1L, 0L, this.userInfo);
    String mobileNumber = (String)responseData.get("mobilenumber");

    TypedVector typedVector = new TypedVector();
    typedVector.addElement(mobileNumber);
    RecordStoreManager.saveRecordWithId("mobile_no_store", 1L, 0L, typedVector);
    AppSettings.storeStartupConfig("meramobi categorylist screen", "meramobicategorylist", "meramobicategorylist");

    requestParams.put("Screen Id", "meramobi categorylist screen");
    requestParams.put("Content Id", "meramobicategorylist");
    requestParams.put("Content Type", "meramobicategorylist");
    ScreenNavigator.instance.currentScreenName = "meramobi categorylist screen";
    // Long.parseLong throws NumberFormatException if userid was missing or not numeric.
    AppSettings.userId = Long.parseLong(this.userInfo.getString(0));
    RequestDispatcher.dispatch(3, requestParams);
  }

  public final int getScreenCode()
  {
    return 216;
  }
}
