package unnamed;

import java.util.Hashtable;

/**
 * The objects implementing this interface represent client event handlers.
 */
public interface EventHandler
{
	/**
	 * Carries out an action. Here the implementation specifies the action
	 * required for the handler.
	 * 
	 * @param actions the parameters of the action
	 * @param data the information regarding the event(s)
	 */
	void handle( Hashtable actions, Hashtable data );
}
