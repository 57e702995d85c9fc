/*
 * Copies the response's Content Id into the request parameters, then dispatches them with request
 * code 3.
 */
package unnamed;

import java.util.Hashtable;

public final class ContentIdForwardAction
  implements EventHandler
{
  public final void handle(Hashtable requestParams, Hashtable responseData)
  {
    requestParams.put("Content Id", responseData.get("Content Id"));
    RequestDispatcher.dispatch(3, requestParams);
  }
}
