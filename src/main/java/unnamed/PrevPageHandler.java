/*
 * Reads the required "page" entry: "prev" steps PagedContentTask back a page and dispatches action
 * 2, and any other value dispatches action 203.
 */
package unnamed;

import java.util.Hashtable;

public final class PrevPageHandler implements Action {

  /**
   * Action that handles a "page" navigation request
   */

  public final void handle(Hashtable request, Hashtable response) {
    String navigationDirection = (String) request.get("page");

    if (navigationDirection.equals("prev")) {
      PagedContentTask.decrementPage();
      RequestDispatcher.dispatch(2, request);
    }
    else {
      RequestDispatcher.dispatch(203, request);
    }
  }
}
