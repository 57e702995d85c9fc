package unnamed;

/**
 * Returns a new handler on each call. 102 and 103 share one handler class, which is given the id.
 * An unknown id throws AppException.
 */
public class ActionFactory {

    public EventHandler createAction(int actionId) {
        switch (actionId) {
            case 107:
                return new ContentScreenHandler();

            case 102:
            case 103:
                return new PendingScreenHandler(actionId);
            case 101:
                return new ScreenRouter2();
            case 104:
                return new OpenContentHandler();
            case 106:
                return new PinVerifyAction(actionId);
            case 200:
                return new ServiceScreen();
            default:

                throw new AppException("Configuration Error :actionId not found for Action " + actionId);
        }
    }
}
