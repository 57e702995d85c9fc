package unnamed;

import java.util.Hashtable;

/**
 * Dispatches the next action based on the service's item name and
 * application version.
 */
public final class ServiceVersionHandler implements Action {

    public final void handle(Hashtable request, Hashtable response) {
        
        String detachedItemPk = (String)response.get("detachedItemPk");
        String dsdAppVersion = (String)response.get("dsdAppVersion");
        String nextActionId = null;
        
     
        // The key here is "nextActionId" with a lowercase n. When present it overrides the version
        // check.
        if ( (nextActionId = (String)request.get("nextActionId")) != null) {
        	            
            RequestDispatcher.dispatch(Integer.parseInt(nextActionId), request);
            return;
            
        }
        
        // Both values must be in the response. Only "Life Style" with a version other than "3.0"
        // goes to action 204; everything else goes to action 3.
        if (detachedItemPk.equals("Life Style") && !dsdAppVersion.equals("3.0")) {
            
            RequestDispatcher.dispatch(204, request);
       } else {
            
            RequestDispatcher.dispatch(3, request);
            
        }
        	
        
    }
    
}
