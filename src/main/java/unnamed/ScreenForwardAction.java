package unnamed;

import java.util.Hashtable;

/**
 * Handle forward actions for the screens.
 */
public final class ScreenForwardAction implements CommandHandler {
    
    /**
     * Dispatch the screen command.
     */
    public void handle(Hashtable serverParams, Hashtable response) {
        // The response's Content Id overrides the request's one before dispatch.
        serverParams.put("Content Id", response.get("Content Id"));
        RequestDispatcher.dispatch(3, serverParams);
    }
}
