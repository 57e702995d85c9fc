/*
 * Maps a numeric action id to a newly created handler, one new instance per call; ids this switch
 * does not list fall through to the parent factory's createAction.
 */
package unnamed;

public final class ScreenFactory extends ActionFactory {
  public final EventHandler createAction(int actionId) {
    switch (actionId) {
      case 203:
          return new PagedContentTask();
      case 204:
          return new PrevPageHandler();
      case 205:
          return new AdActionsAction();
      case 206:
         return new StoreContentAction();
      case 207:
         return new RemoveConfirmationHandler();
      case 208:
         return new RemoveContentAction();
      case 209:
         return new DateFieldValidator();
      case 210:
         return new StorageAction();
      case 211:
         return new ActionIdDispatcher();
      case 212:
         return new GetContentTask();
      case 216:
         return new UserIdHandler();
      case 217:
         return new UpgradeUrlAction();
      case 219:
         return new UpgradeScreen();
      case 220:
         return new ServiceVersionHandler();
      case 222:
         return new DaScreenHandler();
      case 223:
    	  // Ids 223, 224 and 225 all yield a ServiceActionHandler given that id, so one class
    	  // serves the three actions.
    	  return new ServiceActionHandler(actionId);
      case 224:
      case 225:
    	  return new ServiceActionHandler(actionId);
      case 226:
         return new SeatSelectionValidator();
      case 227:
         return new ScreenForwardAction();
      case 228:
          // These handlers receive the id they were created for; the ones above them take no
          // constructor arguments.
          return new RetryableServiceTask(actionId);
      case 230:
          return new PreviousContentHandler(actionId);
      case 231:
          return new CancelAction(actionId);
      case 315:
          return new FirstExitAction();
      case 332:
          return new SeatAvailabilityHandler();
    }
    return super.createAction(actionId);
  }
}
