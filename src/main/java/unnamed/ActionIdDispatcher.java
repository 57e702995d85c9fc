package unnamed;

import java.util.Hashtable;

// Used to dispatch the action with a particular actionId.
public final class ActionIdDispatcher implements CommandHandler {

    // Calling the requestDispatcher dispatch method and passing the actionId.
    public void handle(Hashtable serverParams, Hashtable response) {
       
        // ACTION_ID must be a decimal string; missing or non-numeric throws NumberFormatException.
        RequestDispatcher.dispatch(Integer.parseInt((String)serverParams.get("ACTION_ID")), serverParams);
        
    }
}
