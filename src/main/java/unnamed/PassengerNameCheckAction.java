/*
 * Requires a passenger name in systemParams under either capitalisation of the key. With a name,
 * it dispatches 21 when NextActionId is present and 3 otherwise. Without one, it shows an error
 * screen holding requestParams' errorMessage. The constructor argument is not used.
 */
package unnamed;

import java.util.Hashtable;

public final class PassengerNameCheckAction implements EventHandler
{
	private String nextActionIdKey= "NextActionId";
	private String errorMessageKey= "errorMessage";

	public PassengerNameCheckAction(int actionId)
	{
	}

	public final void handle(Hashtable requestParams, Hashtable systemParams)
	{
		requestParams.get("Content Id");
		requestParams.get("Content Type");
		if(systemParams.containsKey("PassengerName") || systemParams.containsKey("passengerName"))
		{
			if(requestParams.get(nextActionIdKey) != null)
			{
				RequestDispatcher.dispatch(21, requestParams);
			}
			else
			{
				RequestDispatcher.dispatch(3, requestParams);
			}
		}
		else
		{
			String message= (String)requestParams.get(errorMessageKey);
			MessageScreen messageScreen=
				new MessageScreen("Error", 1, message, 2);
			messageScreen.show();
		}
	}
}
