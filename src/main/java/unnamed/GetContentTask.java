package unnamed;

import java.util.Hashtable;

/**
 * Fetches content from the server for the requested content type and id.
 */
public final class GetContentTask extends ContentFetchAction {
    
    /**
     * Sends the get content request to the server and keeps the first
     * element of the result.
     */
    public final void execute(Hashtable request, Hashtable response) throws Exception {
        // Registers this task as the pending request before the blocking call is made.
        BlockingRequestAction.setPending(this);
        setProgress(75);

        TypedVector data = new TypedVector();

	// An existing server action name is kept. Only when the key is absent is the default
	// GetContentAction.1 used.
	if (request.containsKey("Server Action Name")) {               
	    request.put("Server Action Name",
			request.get("Server Action Name"));
	} else {
	    request.put("Server Action Name", "GetContentAction.1");
	}   
        
        // Payload order: content type, content id, application id, midlet version, then the
        // request and response tables.
        data.addElement(request.get("Content Type"));
        data.addElement(request.get("Content Id"));
        data.addElement(AppSettings.applicationId);
        data.addElement(AppSettings.middletVersion); 
        data.addElement(request);
        data.addElement(response);
               
        TypedVector result = BlockingRequestAction.requestData(request, data);
        BlockingRequestAction.deny();
        
	// The whole result is written to "Result" only when the caller put that key in beforehand.
	if (request.containsKey("Result")) {
	    request.put("Result", result);
	}

        // Only the first element of the result is kept and handed to orphan processing.
        lastResult = result.getVector(0); 

        ContentHelper.processOrphans(lastResult);
    }    
}
