package unnamed;

/**
 * A client action handler: the program's handlers are one type, EventHandler.
 */
public interface Action extends EventHandler {
}
