package unnamed;

import java.util.Hashtable;

/**
 * Shows a remove confirmation popup. Confirm builds either the configured next action or action
 * 208, and cancel builds action 12.
 */
public final  class RemoveConfirmationHandler implements Action {

    /**
     * Request parameter indicating an ActionId to navigate to once remove is confirmed
     */
    private static String NEXT_ACTION_KEY = "NextActionId";

    /**
     * Request parameter indicating a server action to perform after confirmation.
     */
    private static String CONFIRMATION_ACTION_KEY = "getContentAfterConfirmation";

    public final void handle(Hashtable request, Hashtable response) {

        // Read before the copy below, because the copy may replace these keys. The override path
        // puts them back. The copy goes into a new table: the packet's own stays as it is.
        String screenId = (String)request.get("Screen Id");

        String type = (String)request.get("Content Type"); 
        String id = (String)request.get("Content Id");
        AppSettings.copyHashtable(request, request = new Hashtable());
        AppSettings.copyHashtable(response,request);
   
        // Without an Identity key in the response there is nothing to remove, so an info screen is
        // shown instead of the popup.
        if(!response.containsKey("Identity")) {
            MessageScreen error =
                new MessageScreen("Info", 1,
                                  "No Data Found", 1); 
            ScreenNavigator.instance.switchScreen(error);
            return;
        }
      
        boolean hasOverride = request.containsKey(CONFIRMATION_ACTION_KEY); // if this remove has a confirmation action

        if (hasOverride) {
            // This hashtable will be sent with the confirmation popup.
            // Restore the screen id and content type and id read before the copy.
            request.put("Screen Id", screenId);
            request.put("Content Type", type);
            request.put("Content Id", id);
	    // An explicit server action name takes precedence over whatever the copy left in "Server
	    // Action Name".
	    if(request.containsKey("Explicit Server Action Name")) {
		request.put("Server Action Name", (String)request.get("Explicit Server Action Name"));
	    }
        }

        // Build Cancel Request
        TypedVector cancel = RequestDispatcher.buildRequest(12, null);
        
        // Determine Confirm Request and dispatch
        TypedVector confirm;
        if (hasOverride) {        
            // On the override path NextActionId must be present and numeric, or parseInt throws
            // before any popup is shown.
            confirm = RequestDispatcher.buildRequest(Integer.parseInt((String)request.get(NEXT_ACTION_KEY)),
                                                     request);
        } else {
            confirm = RequestDispatcher.buildRequest(208, request);                                             
        }
        // Setup and show confirmation
        MessageScreen confirmationPopup = new MessageScreen("Confirmation",               
                                                            3,
                                                            "Are you sure you want to remove?",
                                                            cancel, confirm, 1);
        ScreenNavigator.instance.switchScreen(confirmationPopup);

    }
  
}
