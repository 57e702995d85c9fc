/*
 * Runs requests held in four-field bundles from buildRequest. ElementCreator creates a handler
 * from the id in field 1, and that handler gets the parameters in field 2 and the current screen's
 * parameters. Exceptions are shown on a MessageScreen.
 */
package unnamed;

import java.util.Hashtable;

public final class RequestDispatcher {

  public static final void dispatchRequest(TypedVector commandBundle) {
    if (commandBundle == null)
      return;

    try {
      TypedVector requestPacket = commandBundle;
      FormScreen topScreen = null;
      Hashtable screenData = null;

      if ((topScreen = ScreenNavigator.instance.currentScreen()) != null) {
        // A field 3 flag of 1 drops the request while the current screen is not valid;
        // buildRequest always writes 0, so its requests skip this check.
        if (requestPacket.getObject(3) != null && requestPacket.getShort(3) == 1 && !topScreen.isValid()) {
          return;
        }
        // With no current screen, the handler receives null screen data.
        screenData = ScreenNavigator.instance.collectScreenParams();
      }

      EventHandler actionEngine = ElementCreator.create(requestPacket.getInt(1));
      actionEngine.handle(requestPacket.getHashtable(2), screenData);
    }
    catch (ServiceException e) {
      MessageScreen errorScreen = new MessageScreen(e, 1);

      errorScreen.show();
    }
    catch (Exception e) {
      ServiceException se = new ServiceException(e.getMessage());
      MessageScreen errorScreen = new MessageScreen(se, 1);

      errorScreen.show();
    }
    catch (OutOfMemoryError memoryError) {
      // Shows a memory message carrying a request for action 1; if building or showing it raises
      // an Error, the original OutOfMemoryError is rethrown.
      try {
        TypedVector reqBundle = buildRequest(1, null);
        MessageScreen oomScreen = new MessageScreen("Error",
            1,
            "Insufficient Memory. Please close some applications and try again.",
            reqBundle,
            null,
            1);

        oomScreen.show();
      }
      catch (Error oomError) {
        throw memoryError;
      }
    }
  }

  public static final void dispatch(int actionId, Hashtable paramsTable) {
    TypedVector stateBundle = buildRequest(actionId, paramsTable);

    dispatchRequest(stateBundle);
  }

  /**
   * Field layout: 0 is null, 1 is the action id, 2 holds the parameters, and 3 is a short flag set
   * to 0.
   */
  public static final TypedVector buildRequest(int actionId, Hashtable paramsTable) {
    TypedVector requestPacket = new TypedVector();

    requestPacket.addElement(null);
    requestPacket.addElement(new Integer(actionId));
    requestPacket.addElement(paramsTable);
    requestPacket.addShort((short)0);

    return requestPacket;
  }
}
