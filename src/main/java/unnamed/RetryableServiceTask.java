package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

    /**
     * Downloads screen content together with services and stores the
     * services on the device. The action can be retried after a cancel.
     */
public final class RetryableServiceTask extends AsyncActionTask implements Action {
    
    /**
     * Request parameter for the action that should be retried.
     * If this key exists in request, that means the user wants to retry the action.
     */
    public static String RETRY_ACTION_KEY = "retryAction";
    
    /**
     * 'Action Type' used on a Screen. This is useful if multiple instances of
     * RetryableServiceTask are created to load different types of data for
     * different screen instances.
     */
    private int actionType; 
        
    /**
     * Contains Screen Data downloaded from the Server.
     */
    public TypedVector screenData;
    
    /**
     * Contains New Services to be added to the device.
     */
    public TypedVector newServices;
    
    /**
     * Extra Services downloaded along with new services.
     */
    public TypedVector extraServices;
    
    
    /**
     * Added services are the services that are added on the device.
     * They are kept to roll back the added services on failure.
     */
    public TypedVector addedServices = new TypedVector();
    
    /**
     * actionType doubles as the action id, so a severity 2 restart rebuilds this same action type.
     */
    public RetryableServiceTask(int actionType) {
        this.actionType = actionType;
    }
    
    /**
     * Removes retry flag as soon as this Action is handled.
     */
    public final void handle(Hashtable request, Hashtable response) {
        // Cleared before the thread starts so a flag from an earlier cancel does not carry over.
        // handleError sets it again on a severity 2 error.
        removeRetryFlag(request);
        super.handle(request, response);
    }
    
    /**
     * Removes retry flag from the request.
     */
    private boolean removeRetryFlag(Hashtable request) {
        // Returns whether the flag was present. handle ignores the result.
        if (request.remove(RETRY_ACTION_KEY) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Executes the Action. At present only supports one operation the download of
     * services.
     * 
     * @param request Request parameters from the screen
     * @param response Response contains any extra screen info
     */
    public final void execute(Hashtable request, Hashtable response) throws Exception {
        // Only type 228 does any work. Any other type fetches nothing, and onComplete shows
        // nothing for it.
        switch(actionType) {
        	case 228: // Response contains Screen info and Services.
            // Must run first, because processServices reads the screenData set here.
            fetchContent(request, response); 
            processServices(request);
            break;           
        default:
           break;
                
        }
    }
    
    /**
     * Fetches Content from Server into TypedVector screenData.
     */
    private void fetchContent(Hashtable request, Hashtable response) throws Exception {
        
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
            
        // Element 0 of screenData holds the screen info with services. Element 1, when not null,
        // is the record stored at the end of processServices.
        screenData = result.getVector(0);
    }
    
    /**
     * Handles any Exceptions that occur while fetching the Retryable Service. A
     * cancelled request is marked for retry.
     * 
     * @param e Exception that occurred while fetching the Screen Payload.
     * 
     * @return boolean specifies if Error was handled or not.
     */
    public final boolean handleError(ServiceException e) {
        // Severity 2 marks the request for retry. run() builds the restart request from this same
        // table after this method returns.
        if (e.severity == 2) {
            requestParams.put(RETRY_ACTION_KEY, "");
        }
        
        // Code 90001 is shown here with its own message and counts as handled, so run() shows no
        // second screen.
        if (e.code == 90001L) {
            MessageScreen error =
                new MessageScreen("Error", 1,e.getMessage(),
                                  1);
            error.show();
            return true;
        }   
        return false;
    }
    
    /**
     * Processes services contained in Screen Payload.
     * The decoded payload holds the new services, the extra services and the
     * inactive service records.
     */
    private void processServices(Hashtable request) {
        TypedVector ScreenInfoWithServices = screenData.getVector(0);
        // Element 3 of the screen info carries the encoded payload as its first bytes. Once
        // decoded, elements 0, 1 and 2 are the new services, the extra services and the inactive
        // records.
        TypedVector mainRecordPayload = (TypedVector)ScreenInfoWithServices.getVector(3);
        mainRecordPayload = TylvCodec.decode((byte[])mainRecordPayload.getBytes(0));
        newServices = mainRecordPayload.getVector(0);
        extraServices = mainRecordPayload.getVector(1);
        TypedVector inactives = mainRecordPayload.getVector(2);
		
        // add services
        addServices(newServices);
        
        // add extra services
        if (extraServices != null) {
            // Extra services are optional. A failure while saving them also rolls back the new
            // services.
            addServiceList(extraServices);
        }
        
        // update inactive service records
        if (inactives != null) {
            // Index 0 is updated in mode true, so its failure rolls back and throws. Index 1 is
            // tried in mode false, so its failure is ignored.
            tryService(inactives, 0, true);
            tryService(inactives, 1, false);
        }
        
        // Screen Info needs to be saved only when we are done processing services.
        if (!screenData.isNull(1)) {
            // Every failure above throws, so the screen record is saved only after all services
            // were added.
            AppSettings.storeRecord(screenData.getVector(1));
        }
    }
    
    /**
     * The method tries to update the record at the given index.
     * @param versions TypedVector
     * @param index int
     * @param mode boolean
     */
    private void tryService(TypedVector versions, int index, boolean mode) {
        try {
            // In mode true a failure rolls back the new and extra services and ends in
            // ServiceException 181. In mode false it is ignored.
            AppSettings.updateRecord(versions.getVector(index));
        } catch (Exception ste) {
            if (mode) {
                // remove new services
                rollbackAdded();
                
                // remove extra services
                rollbackServices(extraServices, extraServices.size());
                
                // reset history to original state
                for (int i = index - 1; i >= 0; i--) {
                    try {
                        toggleFlag(versions, index);
                    } catch (Exception fse) {
                    }
                }
                
                // bail
                failWithMessage(ste);
            }
        }
    }
    
    /**
     * If an exception occurs throws a standard service exception.
     * @param s the cause
     */
    private void failWithMessage(Exception s) {
        // Always throws, so callers never continue past this call.
        throwServiceError(s, "Some problem has occured while processing the requested service. Please try again later.");
    }
    
       
    /**
     * Throws a <code>ServiceException</code> with a client only error code.
     *
     * @param s the cause for throwing the exception
     */
    private void throwServiceError(Exception s, String message) {
        // Code 181 carries the given message followed by a description of the cause.
        throw new ServiceException(181L,
                                   message + " " + ServiceException.describeCause(s));
    }
    
    /**
     * Toggles the flag of a 'disabled services' record on the device; a flag
     * of 0 is changed to 1 and vice versa, and the record is updated.
     * 
     * @param entries
     *                the top-level TYL for disabled services
     * @param profile
     *                an index of the list value which should be given a
     *                different flag
     */
    private void toggleFlag(TypedVector entries, int profile) {

        TypedVector temp;
        TypedVector target;

        // Path: entry at profile, its element 3, then that element's first vector. Element 5 there
        // holds the flag as a short.
        temp = entries.getVector(profile);
        temp = temp.getVector(3);
        target = temp.getVector(0);
        short flag = target.getShort(5);
        // Flags other than 0 and 1 are left unchanged and not written back.
        if (flag == 0) {
            target.setElementAt(new Short((short) 1), 5);
            AppSettings.updateRecord(target);
        } else if (flag == 1) {
            target.setElementAt(new Short((short) 0), 5);
            AppSettings.updateRecord(target);
        }
    }
    /**
     * The method adds the services to memory. The record ids are kept in
     * addedServices so that they can be rolled back.
     * @param data TypedVector
     */
    private void addServices(TypedVector data) {
        // Replaced on each call, so a rollback removes only the ids from this call.
        addedServices = new TypedVector(); // for service rollback
        TypedVector toAdd = new TypedVector(); // outer list of services
       
       Enumeration en = data.elements();
        while (en.hasMoreElements()) {
           
            TypedVector temp = (TypedVector)en.nextElement();
 
            // Each entry holds the service name at 0 and encoded content at 1. The record id is
            // the hash of the name, added in the same order as the content.
            TypedVector content = TylvCodec.decode(temp.getBytes(1));
            
            toAdd.addElement(content);
            addedServices.addLong(AppSettings.hashString(temp.getString(0)));
        }
        
        try {
            // All new services are saved in one call to the "screen" store.
            RecordStoreManager.saveRecordsWithIds("screen",addedServices,
            toAdd);
        } catch(ServiceException e) {
            
        	// Code 180 gets a memory detail added, the services are rolled back, and the exception
        	// is rethrown.
        	if (e.code == 180L) {
        		e.addDetail("Requested Service could not be added due to Insufficent Memory on device. " +
        				"Please disable any active service to access this service.");
                rollbackAdded();
                throw e;
        	}
        
        } catch (Exception e) {
            // Any other failure removes the ids collected so far and ends in ServiceException 181.
            rollbackAdded();
            failWithMessage(e);
        }
        
       
    }
    
    /**
     * This method tries to add the service list passed to
     * the record store. If a service cannot be added, the added
     * services are rolled back and an exception is thrown.
     * @param services TypedVector
     */
    private void addServiceList(TypedVector services) {
        for (int i = 0; i < services.size(); i++) {
            // Each entry holds the store name at 0, the name hashed into the record id at 1, and
            // the encoded record at 2.
            TypedVector temp = services.getVector(i);
            
            TypedVector record = TylvCodec.decode(temp.getBytes(2));
            
            String storeName = temp.getString(0);
            long recId = AppSettings.hashString(temp.getString(1));
           
          try {
                RecordStoreManager.saveRecord(storeName, recId, record);
          }catch (ServiceException e) {
              
              if (e.code == 180L) {
              	e.addDetail("Requested Service could not be added due to Insufficent Memory on device. " +
          				"Please disable any active service to access this service.");
                 rollbackAdded();
                 // Removes entries 0 to i inclusive. Entry i was not saved, so deleting it fails
                 // quietly inside rollbackServices.
                 rollbackServices(services, i);
                  throw e;
          	} 
          }catch (Exception e) {
                rollbackAdded();
                rollbackServices(services, i);
                failWithMessage(e);
            }
        }
    }
    
    /**
     * This rolls back the services passed into the method
     * from the specified index down to 0, inclusive.
     * @param entries TypedVector
     * @param index int
     */
    private void rollbackServices(TypedVector entries, int index) {
        String storeName = null;
        String hashString = null;
        long recno = 0;
       
        // Includes index itself. Each failed delete is ignored so the rest still run.
        for (int i = index; i >= 0; i--) {
            storeName = entries.getVector(i).getString(0);
            
            hashString = entries.getVector(i).getString(1);
            recno = AppSettings.hashString(hashString);
            try {
                RecordStoreManager.deleteRecord(storeName, recno);
            } catch (Exception rse) {
            }
        }
    }
    
    /**
     * Rolls back the services that were added.
     */
    private void rollbackAdded() {
        removeServices(addedServices);
    }
    
    /**
     * The method removes the records from the "screen" store using the
     * record id's sent to the method inside a vector.
     * @param entries TypedVector
     */
    private void removeServices(TypedVector entries) {
        try {
            // Deletes the listed ids from the "screen" store. Failures are ignored, so a rollback
            // never throws.
            RecordStoreManager.deleteRecords(
            "screen",
            entries);
        } catch (Exception rse) {
        }
    }

    /**
     * Shows the fetched screen.
     */
    public final void onComplete(Hashtable request, Hashtable response)  {

        switch (actionType) {
            case 228:
           
            // The response's screen id is used only when the request has none.
            if (!request.containsKey("Screen Id") && response.containsKey("Screen Id")) {
                 request.put("Screen Id", response.get("Screen Id"));
             }  
                    
            // Element 0 of screenData is passed to the screen as its content.
            ScreenNavigator.instance.showScreen((String) request.get("Screen Id"),
                                                (TypedVector) screenData.getVector(0));
       
            
            break;
            
        default:
        // No Behavior 
        }
        	
    }

    /**
     * Required method for Action Task
     * @return int
     */
    public final int getActionId() {
        return actionType;
    }
}
