/*
 * Fetches content for the action's type and id through BlockingActionRunner, with progress set to
 * 75, and keeps the first vector of the reply in currentResult after ContentHelper.processOrphans
 * has handled it.
 */
package unnamed;

import java.util.Hashtable;

public final class GetContentCommand extends ContentAction
{
	public final void execute(Hashtable action, Hashtable response) throws Exception{
		
		BlockingActionRunner.setAction(this);
		
		setProgress(75);
		
		TypedVector parameters = new TypedVector();
		
		if (action.containsKey("Server Action Name")){
			action.put("Server Action Name", action.get("Server Action Name"));
		}
		else{
			// Without a caller-given server action name, the request goes to GetContentAction.1.
			action.put("Server Action Name", "GetContentAction.1");
		}
		parameters.addElement(action.get("Content Type"));
    	parameters.addElement(action.get("Content Id"));
    	parameters.addElement(AppSettings.applicationId);
    	parameters.addElement(AppSettings.middletVersion);
    	parameters.addElement(action);
    	parameters.addElement(response);

		TypedVector result = BlockingActionRunner.request(action, parameters);
		BlockingActionRunner.signalDone();
		
		// The reply replaces a "Result" entry only when the caller already put that key in the
		// action.
		if (action.containsKey("Result"))
			action.put("Result", result);
		
		currentResult = result.getVector(0);
		ContentHelper.processOrphans(currentResult);

	}
	

}
