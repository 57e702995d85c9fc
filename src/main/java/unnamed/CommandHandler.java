package unnamed;

import java.util.Hashtable;

/**
 * Handlers in this program report failure by throwing ServiceException.
 */
public interface CommandHandler extends EventHandler {
  
  /**
   * Handles a command with its request parameters.
   * 
   * @param request
   * @param response
   */
  public void handle(Hashtable request, Hashtable response);
}
