/*
 * Creates the event handler for a numeric action id. Each id listed here gets a new instance of
 * its handler class on every call, and any other id is passed on to the superclass factory. Some
 * handler classes take the id in their constructor, so one class can serve several ids and tell
 * them apart; ServiceSwapAction serves 223, 224 and 225.
 */
package unnamed;

public final class ScreenFactory2 extends ActionFactory {

    public final EventHandler createAction(int actionId) {
        switch (actionId) {
            case 227: {
                return new ContentIdForwardAction();
            }
            case 230: {
                return new PassengerNameCheckAction(actionId);
            }
            case 226: {
                return new SeatSelectionValidator();
            }
            case 231: {
                return new CancelAction(actionId);
            }
            case 228: {
                return new RetryAction(actionId);
            }
            // Ids 224 and 225 share one branch; 223 builds the same class in its own branch, and
            // the id passed in keeps the three apart.
            case 224:
            case 225: {
                return new ServiceSwapAction(actionId);
            }
            case 315: {
                return new ExitActionHandler();
            }
            case 223: {
                return new ServiceSwapAction(actionId);
            }
            case 222: {
                return new DaScreenHandler();
            }
            case 220: {
                return new LifeStyleAction();
            }
            case 219: {
                return new DownloadServiceAction();
            }
            case 217: {
                return new UpgradeLinkHandler();
            }
            case 216: {
                return new FetchUserAction();
            }
            case 212: {
                return new GetContentCommand();
            }
            case 211: {
                return new ActionIdDispatcher();
            }
            case 210: {
                return new SaveDataHandler();
            }
            case 209: {
                return new DateFieldValidator();
            }
            case 208: {
                return new RemoveContentAction();
            }
            case 207: {
                return new RemoveConfirmHandler();
            }
            case 206: {
                return new StoreContentAction();
            }
            case 205: {
                return new AdActionBuilder();
            }
            case 204: {
                return new PrevPageHandler();
            }
            case 203: {
                return new PagedListCommand();
            }
            case 332: {
                return new SeatAvailabilityHandler();
            }
            // Ids not matched above are left to the base factory, so a subclass id overrides a
            // base id only when listed here.
            default: {
                return super.createAction(actionId);
            }
        }
    }
}
