/*
 * Routes a request onward. A "nextActionId" in requestParams is parsed and dispatched directly.
 * Otherwise it dispatches 204 when the detached item is "Life Style" and dsdAppVersion is not
 * "3.0", and 3 in every other case.
 */
package unnamed;

import java.util.Hashtable;

public final class LifeStyleAction implements EventHandler
{

	public final void handle(Hashtable requestParams, Hashtable systemParams)
	{
		String selectedOption= (String)systemParams.get("detachedItemPk");
		String dsdVersion= (String)systemParams.get("dsdAppVersion");

		requestParams.get("serviceStatus");
		String retryAction= null;
		retryAction= (String)requestParams.get("nextActionId");
		if(retryAction != null)
		{
			// Integer.parseInt throws NumberFormatException if the value is not numeric.
			int actionId= Integer.parseInt(retryAction);
			RequestDispatcher.dispatch(actionId, requestParams);
		}
		else
		{
			if((selectedOption.equals("Life Style")) && (!dsdVersion.equals("3.0")))
			{
				RequestDispatcher.dispatch(204, requestParams);
			}
			else
			{
				RequestDispatcher.dispatch(3, requestParams);
			}
		}
	}
}
