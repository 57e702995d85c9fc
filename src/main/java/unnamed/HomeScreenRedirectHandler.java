package unnamed;

import java.util.Hashtable;

/**
 * Redirects to the home screen.
 */
public final class HomeScreenRedirectHandler implements Action {

    /**
     * Dispatches a refresh of the home screen using the home screen ids
     * found in the request.
     */
    public final void handle(Hashtable request, Hashtable response) {
        
        // A new table is built so that only the home screen ids are carried over. Their key names
        // come from ActionRouter.
        Hashtable details = new Hashtable();
        
        details.put("UseTxHomeScreen", "");
        details.put("Screen Id", request.get(ActionRouter.homeScreenIdKey));
        details.put("Content Type", request.get(ActionRouter.homeScreenContentTypeKey));
        details.put("Content Id", request.get(ActionRouter.homeScreenContentIdKey));
        // Return back to Home Page
        RequestDispatcher.dispatch(101, details);
        
    }

}
