/*
 * Acts only for action 106: it checks that the two PIN fields match and then continues to
 * NextActionId if one is given. A missing field or a mismatch throws ServiceException code 100.
 */
package unnamed;

import java.util.Hashtable;

public final class PinVerifyAction implements EventHandler
{
	private int actionId;

	public PinVerifyAction(int actionId)
	{
		this.actionId= actionId;
	}

	public final void handle(Hashtable requestParams, Hashtable systemParams)
	{
		switch(actionId)
		{
		case 106:
			verifyPin(requestParams, systemParams);
			break;
		default:
			break;
		}
	}

	private void verifyPin(Hashtable requestParams, Hashtable systemParams)
	{
		// requestParams hold field names, not PIN values. For example, "Pin" mapped to "pin1"
		// means the value is read from systemParams under "pin1".
		String pin= (String)requestParams.get("Pin");
		String confirmPin= (String)requestParams.get("Confirm Pin");
		if(!systemParams.containsKey(pin))
		{
			throw new ServiceException(100L, "There is no field with name " + pin);
		}
		if(!systemParams.containsKey(confirmPin))
		{
			throw new ServiceException(100L, "There is no field with name " + confirmPin);
		}
		String pinValue= (String)systemParams.get(pin);
		String confirmPinValue= (String)systemParams.get(confirmPin);
		if(!pinValue.equals(confirmPinValue))
		{
			throw new ServiceException(100L, "PIN Verification Failed");
		}
		// A successful check with no NextActionId ends without dispatching anything.
		if(requestParams.containsKey("NextActionId"))
		{
			int nextActionId= Integer.parseInt((String)requestParams.get("NextActionId"));
			RequestDispatcher.dispatch(nextActionId, requestParams);
		}
	}
}
