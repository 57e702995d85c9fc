package unnamed;

import java.util.Hashtable;

/**
 * This class is used to get the user id from server.
 *
 */
public final class UserIdHandler extends AsyncActionTask {
	// To store the extra params like userid from the current list
    public static Hashtable extraParams;
    
    private TypedVector userInfo;

    public UserIdHandler() {
    }
    
    /**
     * This method provide parameter for server call and send it,
     * It stores the userId of the user from the response
     * for further use.
     *
     */
	public void execute(Hashtable serverParams, Hashtable response) {
        // Same request layout as ServiceActionHandler: type, id, application id, version,
        // parameters, response.
        TypedVector requestTV = new TypedVector();
        //To enable the progress bar on the UI screen    
        serverParams.put("Progressbar Target", "75");
        
       // Storing the server handler to create a server request
        serverParams.put("Content Id", "getuserid");
        serverParams.put("Content Type", "getuserid");
        serverParams.put("Server Action Name", "GetMeraMobiUserContentAction.1");
        
        // Getting the registration channel
        if (AppMidlet.instance.getAppProperty("regChannel") != null) {
            // regChannel is sent only when the application property is defined.
            serverParams.put("regChannel", AppMidlet.instance.getAppProperty("regChannel"));
        } 
       
        requestTV.addElement(serverParams.get("Content Type"));
        requestTV.addElement(serverParams.get("Content Id"));
        requestTV.addElement(AppSettings.applicationId);
        requestTV.addElement(AppSettings.middletVersion);
        requestTV.addElement(serverParams);
        requestTV.addElement(response);
        
       // Sending request to the server and getting the response string.
        TypedVector responseVector = HttpTransport.getInstance().doRequest(serverParams, requestTV);
        // Kept static so other classes can read it; slot 1 of the reply holds the hashtable, and
        // userid, OTAC or USER_NAME may be null.
        extraParams = responseVector.getHashtable(1); 
        String userId = (String) extraParams.get("userid");
        userInfo = new TypedVector();
        // Storing user Id of the user.
        userInfo.addElement(userId);
        // Storing OTAC of the user.
        userInfo.addElement((String) extraParams.get("OTAC"));
        // Storing Name of the user.
        userInfo.addElement((String) extraParams.get("USER_NAME"));
        System.out.println("extra params received");
    }
    
    /**
     * After completing server call the next screen i.e. Category list is 
     * dispatched. 
     */
    public void onComplete(Hashtable serverParams, Hashtable response) {
    	// Relies on userInfo set in execute; it is stored under record id 1.
    	RecordStoreManager.saveRecordWithId("User_Id_Store", 1L, 0L, userInfo);
        // Getting the mobile number from response
        String mobileNumber = (String) response.get("mobilenumber");
        // To store the mobile number in the database.
        TypedVector mobileNoStore = new TypedVector();
        mobileNoStore.addElement(mobileNumber);
        RecordStoreManager.saveRecordWithId("mobile_no_store", 1L, 0L, mobileNoStore);
        // Storing the Category Screen as the start screen
        AppSettings.storeStartupConfig("meramobi categorylist screen", 
                "meramobicategorylist", "meramobicategorylist");
        serverParams.put("Screen Id", "meramobi categorylist screen");
        serverParams.put("Content Id", "meramobicategorylist");
        serverParams.put("Content Type", "meramobicategorylist");
        // The current screen name is set before dispatch.
        ScreenNavigator.instance.currentScreenName = "meramobi categorylist screen";
        // Get user Id as long for other operations.
        AppSettings.userId = Long.parseLong(userInfo.getString(0));
        RequestDispatcher.dispatch(3, serverParams);
        
    }
    
    /**
     * To return the action Id.
     */
    public int getActionId() {
        // Fixed action id.
        return 216;
    }
}
