package unnamed;

/**
 * Returns a new handler on each call. 102 and 103 share one handler class, which is given the id.
 * An unknown id throws ServiceException.
 */
public class ActionFactory {

    public EventHandler createAction(int actionId) {
        switch (actionId) {
            case 107:
                return new StoreScreenAction();

            case 102:
            case 103:
                return new ServiceAction(actionId);
            case 101:
                return new ActionRouter();
            case 104:
                return new HomeScreenRedirectHandler();
            case 106:
                return new PinVerificationHandler(actionId);
            case 200:
                return new ServiceRequest();
            default:

                throw new ServiceException("Configuration Error :actionId not found for Action " + actionId);
        }
    }
}
