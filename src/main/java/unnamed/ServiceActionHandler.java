package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class requests for services from the server.
 */
public final class ServiceActionHandler extends AsyncActionTask {
    // Used to request retry for the selected command handler
    public static String retryActionKey = "retryAction";
    
    // Used to check whether the requested service is compatible with the current application.
    private String incompatibleServiceKey = "incompatibleService";
    // Used to store the service list which is to be added on the device
    public TypedVector serviceList;
    
    public TypedVector linkedServices;
    
    public TypedVector itemList;
    
    // Used to store the service list which contains records that are to be added on the device
    public TypedVector servicesToStore = new TypedVector();
    
    private int actionCode;
    
    public ServiceActionHandler(int actionCode) {
        super();
        this.actionCode = actionCode;
    }
    
    /**
     * Handles the response for various service actions.
     * 
     * @param serverParams parameter in the request
     * @param response of the server request
     */
    public void handle(Hashtable serverParams, Hashtable response) {

        // A retry request carries the retry key; removing it skips the checks below, and because
        // it is consumed the next pass runs them again.
        if (!removeRetryAction(serverParams)) {
            // The path joins application id, version, detachedItemPk and dsdAppVersion with
            // backslashes, e.g. "app\1.0\42\3"; a missing value is appended as "null".
            response.put("contentAccessPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion + "\\" + response.get("detachedItemPk") + "\\" + response.get("dsdAppVersion"));
            response.put("dsdAppDownloadPath",AppSettings.applicationId + "\\" + AppSettings.middletVersion + "\\" + response.get("detachedItemPk"));
            
            // Only 223, 224 and 225 get extra handling; any other action code goes straight to
            // super.handle.
            switch (actionCode) {
                
            // To handle the service response of the activate service action
            case 223:
                // Returning here skips super.handle, so a failed check ends the request after its
                // message screen.
                if (!checkServiceAccessible(serverParams, response)) {
                    return;
                }
                serverParams.put("Label", "Activating " + serverParams.get("detachedItemPk"));
                break;
            // To handle the service response of the deactivate service action
            case 224:
                String str = "Deactivating ";
                // checkServiceFound's null checks run before checkServiceActive reads serviceStatus,
                // so a response with no service shows "No Service Found".
                if (!checkServiceFound(serverParams, response, str)) {
                    return;
                }
                if (!checkServiceActive(serverParams, response, str)) {
                    return;
                }
                break;
            // To handle the service response of the get service action
            case 225:
                serverParams.put("Screen Id", ScreenNavigator.instance.currentScreen().screenName);
                break;
                
            }
        }

        // Reached for retries and for every check that passes.
        super.handle(serverParams, response);
    }
    
    /**
     * Checks the service is active or not
     * @param serverParams parameter in the request
     * @param response of the server request
     * @param msg describing the service response
     * @return boolean 
     */
    private boolean checkServiceActive(Hashtable serverParams, Hashtable response, String msg) {
        // The status comparison ignores case; any status other than INACTIVE counts as active and
        // sets the label.
        String status;
        
        if ((status = (String) response.get("serviceStatus")).toUpperCase().equals("INACTIVE")) {
            MessageScreen screen = new MessageScreen("Info", 1,
                    "This service is already disabled. To Activate this service select Open from Options.",
                    1);

            ScreenNavigator.instance.switchScreen(screen);
            return false;
        } else {
            serverParams.put("Label", msg + response.get("detachedItemPk"));
        }
        return true;

    }
     
    /**
     * Checks whether the service is found or not.
     * 
     * @param serverParams parameter in the request
     * @param response of the server request
     * @param msg describing the service response
     * @return boolean 
     */
    private boolean checkServiceFound(Hashtable serverParams, Hashtable response, String msg) {
        // A null response or a missing detachedItemPk shows "No Service Found" and stops the
        // request.
        if (response == null || (String) response.get("detachedItemPk") == null) {
            MessageScreen screen = new MessageScreen("Info", 1, "No Service Found", 1);
            ScreenNavigator.instance.switchScreen(screen);
            return false;
        }
        serverParams.put("Label", msg + response.get("detachedItemPk"));
        return true;
    }

   
    /**
     * Removes the retry flag and reports whether it was present.
     */
    private boolean removeRetryAction(Hashtable serverParams) {
        if (serverParams.remove(retryActionKey) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Incompatibility is read from the request parameters and checked before the response; an
     * empty response map counts as no item found.
     */
    private boolean checkServiceAccessible(Hashtable serverParams, Hashtable response) {

        if (serverParams.containsKey(incompatibleServiceKey)) {

            MessageScreen screen = new MessageScreen("Info", 1,
                    "Requested Service cannot be access from your current application."
                            + "Please Upgrade your application.", 1);
            ScreenNavigator.instance.switchScreen(screen);
            return false;
        }

        if (response == null || response.size() == 0) {
            MessageScreen screen = new MessageScreen("Info", 1, "No Item found.", 1);

            ScreenNavigator.instance.switchScreen(screen);
            return false;
        }

        return true;
    }
    
    /**
     * After completion of the service action it dispatch the auto service screen.
     * 
     * @param serverParams parameter in the request
     * @param response of the server request
     */
    public void onComplete(Hashtable serverParams, Hashtable response) throws Exception {
        // tab is the caller's map, not a copy, so every put below changes serverParams.
        Hashtable tab = serverParams;
        
        switch (actionCode) {
        // Dispatch/Forward the service screen for the activate service action
        case 223: {
            // e.g. content type "video" gives screen id "video screen".
            tab.put("Screen Id", tab.get("dsdServiceContentType") + " screen");
            tab.put("Content Type", tab.get("dsdServiceContentType"));
            tab.put("Content Id", tab.get("dsdServiceContentId"));
            RequestDispatcher.dispatch(3, tab);
            break;
        }
        // Dispatch/Forward the service screen for the deactivate service action
        case 224: {
           // Deactivation takes its dispatch parameters from the current screen rather than from
           // the request.
           Hashtable screenParams= ScreenNavigator.instance.collectScreenParams();
            screenParams.put("Screen Id", screenParams.get("dsdServiceContentType") + " screen");
            screenParams.put("Content Type", screenParams.get("dsdServiceContentType"));
            screenParams.put("Content Id", screenParams.get("dsdServiceContentId"));
            RequestDispatcher.dispatch(3, screenParams);
            break;
            }
        // Dispatch/Forward the service screen for the get service action
        case 225: {
            // Content Type is overwritten only for the dispatch and restored afterwards, so the
            // caller's map keeps its earlier value.
            String previousScreenContentType = (String) tab.get("Content Type");
            tab.put("Screen Id", tab.get("currentScreenId"));
            tab.put("Content Type", tab.get("currentScreenContentType"));
            tab.put("Content Id", tab.get("currentScreenContentId"));
            RequestDispatcher.dispatch(5, tab);
            tab.put("Content Type", previousScreenContentType);
            break;
        }
        
        }
    }

    
    /**
     * Sends the content request / activates services from the server.
     * 
     * @param serverParams parameter in the request.
     * @param response of the server request.
     */
    public void execute(Hashtable serverParams, Hashtable response) throws Exception {
        
        switch (actionCode) {
        // To activate or deactivate the service on the server
        case 223:
        case 224:
            // The request carries serverParams, so the existing service type and id must be added
            // before callServer.
            putExistingServiceType(serverParams);
            // callServer sets itemList, which applyServiceChanges and deactivateServices read, so it
            // must run first.
            callServer(serverParams, response);
            
            // To add services on the devices
            if(actionCode == 223 ) {
                applyServiceChanges(serverParams);
            } else {
                deactivateServices(serverParams);
            }
            
            break;
            
        // To perform get service action
        case 225:
            // Existing services are gathered before the call so they travel in the request.
            collectExistingServices(serverParams);
            callServer(serverParams, response);
            saveItemList();
            break;
        }
    }

    public int getActionId() {
        return actionCode;
    }
    
    /**
     * Stores the received item list.
     */
    private void saveItemList() {
        AppSettings.saveRecords(itemList);
        
    }
    
    /**
     * Builds comma-terminated lists, e.g. services "a","b" give "a,b," and statuses
     * "ACTIVE,INACTIVE,"; a null result sends two empty strings. The count must parse as an int.
     */
    private void collectExistingServices(Hashtable serverParams) {
        TypedVector records = AppSettings.getRecordItem((String) serverParams.get("currentScreenContentType"),
                (String) serverParams.get("currentScreenContentId"),
                Integer.parseInt(ServiceActionHandler2.existingServicesCount));
        String services = "";
        String statuses = "";

        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                String serviceId = (String) records.getVector(i).getHashtable(3).get("detachedItemPk");
                String status = (String) records.getVector(i).getHashtable(3).get("serviceStatus");
                services += serviceId + ",";
                statuses += status + ",";
            }
        }
        serverParams.put("existingServices", services);
        serverParams.put("existingServicesStatus", statuses);
    }
    
    
    /**
     * Applies the server response of the deactivate service action on the device.
     * 
     * @param serverParams parameter in the request
     */
    private void deactivateServices(Hashtable serverParams) {

        ScreenNavigator.instance.collectScreenParams();

        // itemList[0][3][0] holds the encoded payload; once decoded, slot 0 is the service list, 1
        // the linked services and 2 the records to update.
        TypedVector nestedTyvl = itemList.getVector(0);
        byte[] serviceEncBytes = nestedTyvl.getVector(3).getBytes(0);

        //Decoding the service data
        TypedVector serviceVector = TylvCodec.decode(serviceEncBytes);

        serviceList = serviceVector.getVector(0);
        linkedServices = serviceVector.getVector(1);
        TypedVector serviceTyvl = serviceVector.getVector(2);
        
        // Both record updates roll back and throw on failure.
        commitService(serviceTyvl, 0, true);
        commitService(serviceTyvl, 1, true);

        // to apply changes to the parent category.
        moveServiceToEnd(serviceTyvl.getVector(1).getString(1), serviceTyvl.getVector(1).getString(2),
                (String) serviceTyvl.getVector(1).getVector(4).getHashtable(3).get("detachedItemPk"));
        
        // Appends to whatever servicesToStore already holds; only addServicesAndSave resets it.
        for (Enumeration i = serviceList.elements(); i.hasMoreElements();) {
            servicesToStore
            .addLong(AppSettings.hashString(((TypedVector) i.nextElement()).getString(0)));
        }
        rollbackScreens();

        // Deletes every linked service record, from the last to the first.
        rollbackServices(linkedServices, linkedServices.size() - 1);
    }
    
    /**
     * Adds the existing service type and id in the server params
     * 
     * @param serverParams
     */
    private void putExistingServiceType(Hashtable serverParams) {
        // getAppProperty returns null for an undefined property, so both properties must be
        // defined or trim throws.
        serverParams.put("dsdExistingServicesType", AppMidlet.instance.getAppProperty("dsdcontenttype").trim());
        serverParams.put("dsdExistingServicesId", AppMidlet.instance.getAppProperty("dsdcontentid").trim());
    }
    
    private void callServer(Hashtable serverParams, Hashtable response) throws Exception {
        TypedVector tv;
        
        // Storing the server handler to create a server request
        TypedVector requestTV = new TypedVector();
        // A caller-supplied action name is kept; otherwise GetContentAction.1 is used.
        if (serverParams.containsKey("Server Action Name")) {
            serverParams.put("Server Action Name", serverParams.get("Server Action Name"));
        } else {
            serverParams.put("Server Action Name", "GetContentAction.1");
            
        }
        // This path stops at the version, unlike the longer one handle puts into the response.
        serverParams.put("contentAccessPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion);
        
        // Request order: content type, content id, application id, version, parameters, response.
        requestTV.addElement(serverParams.get("Content Type"));
        requestTV.addElement(serverParams.get("Content Id"));
        requestTV.addElement(AppSettings.applicationId);
        requestTV.addElement(AppSettings.middletVersion);
        requestTV.addElement(serverParams);
        requestTV.addElement(response);
        //Sending the request to the server
        tv = BlockingRequestAction.requestData(serverParams, requestTV);
        
        BlockingRequestAction.deny();
        // Result is replaced with the raw reply only when the caller put that key in beforehand.
        if (serverParams.containsKey("Result")) {
            serverParams.put("Result", tv);
        }
        // Response
        itemList = tv.getVector(0);
    }
    
    /**
     * Screen records are saved first, then linked services, so a failure in addServices can delete
     * both.
     */
    private void applyServiceChanges(Hashtable serverParams) {
        TypedVector nestedTyvl = itemList.getVector(0);

        byte[] serviceEncBytes = nestedTyvl.getVector(3).getBytes(0);
        
        //Decoding the service data
        TypedVector serviceVector = TylvCodec.decode(serviceEncBytes);
        serviceList = serviceVector.getVector(0);
        linkedServices = serviceVector.getVector(1);
        TypedVector serviceTyvl = serviceVector.getVector(2);

        addServicesAndSave(serviceList);
        addServices(linkedServices);
        commitService(serviceTyvl, 0, true);
        commitService(serviceTyvl, 1, true);

        removeServiceFromList(serviceTyvl.getVector(1).getString(1), serviceTyvl.getVector(1).getString(2),
                serviceTyvl.getVector(1).getVector(4).getString(0));

        storeLinkedItem(serviceTyvl);
    }

    private void storeLinkedItem(TypedVector serviceTyvl) {
        // Stores the linked item's hashtable in the inherited requestParams.
        requestParams = serviceTyvl.getVector(1).getVector(4).getHashtable(3);
    }
    
    /**
     * Reorders the services of the category so that the given service follows the active ones.
     * 
     * @param categoryId category id
     * @param categoryClass category class
     * @param serviceId service id
     */
    private void removeServiceFromList(String categoryId, String categoryClass, String serviceId) {
        // The category's services sit at [3][0][2]. Active ones other than the target keep their
        // order, the target follows them, then inactive ones are passed to copyItems, e.g. [A, X,
        // B(inactive), C] becomes [A, C, X] plus [B]. Statuses match case-sensitively; services
        // with any other status are dropped.
        TypedVector categoryTyvl = ContentHelper.loadContent(categoryId, categoryClass);

        TypedVector serviceVector = categoryTyvl.getVector(3).getVector(0).getVector(2);
        TypedVector ac_serviceVector = new TypedVector();
        TypedVector in_ac_serviceVector = new TypedVector();
        TypedVector linkedItemTyvl = new TypedVector();
        // Sorting the items into active, inactive and linked ones

        for (int i = 0; i < serviceVector.size(); i++) {
            TypedVector tempTyvl = ((TypedVector) serviceVector.getVector(i));
            if (tempTyvl.getHashtable(3).get("serviceStatus").equals("ACTIVE")
                    && !tempTyvl.getString(0).trim().equals(serviceId)) {
                ac_serviceVector.addElement(tempTyvl);
            } else if (tempTyvl.getHashtable(3).get("serviceStatus").equals("INACTIVE")) {
                in_ac_serviceVector.addElement(tempTyvl);
            } else if (tempTyvl.getString(0).trim().equals(serviceId)) {
                linkedItemTyvl = tempTyvl;
            }
        }
        // storing the linked item after the active items
        ac_serviceVector.addElement(linkedItemTyvl);
        ContentHelper.copyItems(in_ac_serviceVector, ac_serviceVector);
        categoryTyvl.getVector(3).getVector(0).setElementAt(ac_serviceVector, 2);
        RecordStoreManager.saveRecord(categoryId, AppSettings.hashString(categoryClass), categoryTyvl);
        
    }

    /**
     * e.g. [A, X, B] becomes [A, B, X]; if the service is not found, the order is unchanged but
     * the record is still saved.
     */
    private void moveServiceToEnd(String categoryId, String categoryClass, String serviceId) {
        TypedVector categoryTyvl = ContentHelper.loadContent(categoryId, categoryClass);

        TypedVector serviceVector = categoryTyvl.getVector(3).getVector(0).getVector(2);

        int position = ContentHelper.indexOfDetachedItem(serviceVector, serviceId);
        if (position != -1) {
            TypedVector temp = serviceVector.getVector(position);
            serviceVector.removeElementAt(position);
            serviceVector.addElement(temp);
        }

        categoryTyvl.getVector(3).getVector(0).setElementAt(serviceVector, 2);
        RecordStoreManager.saveRecord(categoryId, AppSettings.hashString(categoryClass), categoryTyvl);
    }
    
    
    /**
     * Adds services on the device.
     * 
     * @param items contains contentType, contentId, and serialized Tylv object.
     */
    private void addServices(TypedVector items) {
        // Entry layout: 0 id, 1 type, 2 encoded content; the record is keyed by the hash of the
        // type.
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            TypedVector entry = items.getVector(i);
            TypedVector content = TylvCodec.decode(entry.getBytes(2));
            String id = entry.getString(0);
            String type = entry.getString(1);
            long localId = AppSettings.hashString(type);
            try {
                RecordStoreManager.saveRecord(id, localId, content);
            } catch (ServiceException e1) {

                // Out of memory (180): screen records and entries 0..i are removed and the
                // exception is rethrown. Any other ServiceException is rolled back and reported
                // as any other error.
                if (e1.code == 180L) {
                    e1.addDetail("Requested Service could not be added due to Insufficent Memory on device. "
                            + "Please disable any active service to access this service.");
                    rollbackScreens();
                    rollbackServices(items, i);
                    throw e1;
                }
                rollbackScreens();
                rollbackServices(items, i);
                reportError(e1);
            } catch (Exception e) {
                rollbackScreens();
                rollbackServices(items, i);
                // Always throws, so the loop ends here.
                reportError(e);
            }
        }
    }

    /**
     * Removes the screen records listed in servicesToStore.
     */
    private void rollbackScreens() {
        // Deletes the "screen" records whose ids are in servicesToStore; errors are ignored.
        deleteScreens(servicesToStore);
    }
    
    
    private void deleteScreens(TypedVector localIds) {
        try {
            RecordStoreManager.deleteRecords("screen", localIds);
        } catch (Exception e) {
        }
    }
    
    /**
     * throws ServiceException with default message for the error.
     * 
     * @param t thrown error
     */
    private void reportError(Exception t) {
        throwError(t, "Some problem has occured while processing the requested service. Please try again later.");
    }
    
    /**
     * throws ServiceException with the required error message.
     * 
     * @param t thrown error
     * @param message error message describing the error
     */
    private void throwError(Exception t, String message) {
        // Always throws, with code 181, so callers never continue past it.
        throw new ServiceException(181L, message + " "
                + ServiceException.describeCause(t));
    }
    
    /**
     * Adds the services on the device.
     * 
     * @param services list of services which will be added.
     */
    private void addServicesAndSave(TypedVector services) {
        // Reset so that a later rollback covers only this batch; remId[i] pairs with
        // servicesToStore[i].
        servicesToStore = new TypedVector();
        TypedVector remId = new TypedVector();
        for (Enumeration e = services.elements(); e.hasMoreElements();) {
            TypedVector entry = (TypedVector) e.nextElement();
            remId.addElement(TylvCodec.decode(entry.getBytes(1)));
            servicesToStore.addLong(AppSettings.hashString(entry.getString(0)));
        }
        try {
            RecordStoreManager.saveRecordsWithIds("screen", servicesToStore, remId);
        } catch (ServiceException e1) {

            // Any ServiceException other than 180 is reported as any other error.
            if (e1.code == 180L) {
                e1.addDetail("Requested Service could not be added due to Insufficent Memory on device. "
                        + "Please disable any active service to access this service.");
                rollbackScreens();
                throw e1;
            }
            rollbackScreens();
            reportError(e1);
        } catch (Exception e) {
            rollbackScreens();
            reportError(e);
        }
    }
    
    /**
     * Deletes the services records according the provided length.
     * 
     * @param services service vector
     * @param lastIndex length of the number records to be deleted
     */
    private void rollbackServices(TypedVector services, int lastIndex) {
        String contentId;
        String contentType;

        // Deletes from lastIndex down to 0 inclusive; -1, as from an empty list, deletes nothing.
        // Delete errors are ignored so the rest still run.
        for (int k = lastIndex; k >= 0; k--) {
            contentType = services.getVector(k).getString(0);
            contentId = services.getVector(k).getString(1);

            try {
                RecordStoreManager.deleteRecord(contentType, AppSettings.hashString(contentId));
            } catch (Exception e4) {
            }
        }

    }
    
    /**
     * activate or deactivate the service.
     * 
     * @param tv contains service for which status need to be changed
     * @param i index of service
     */
    private void toggleServiceStatus(TypedVector tv, int i) {
        // Flips slot 5 between 0 and 1; any other value is left alone and not saved.
        TypedVector linkedItem = tv.getVector(i).getVector(3).getVector(0);
        if (linkedItem.getShort(5) == 0) {
            linkedItem.setElementAt(new Short((short) 1), 5);
            AppSettings.updateRecord(linkedItem);
        } else if (linkedItem.getShort(5) == 1) {
            linkedItem.setElementAt(new Short((short) 0), 5);
            AppSettings.updateRecord(linkedItem);
        }

    }
    
    /**
     * Updates the record of the service at the given index.
     * 
     * @param tvVector
     * @param i index of the service
     * @param justOne whether a failure is rolled back and reported
     */
    private void commitService(TypedVector tvVector, int i, boolean justOne) {
        // With justOne false a failed update is ignored. With true, screen records and all linked
        // services are deleted and reportError throws; for i = 0 the toggle loop does not run.
        int j = i;
        try {
            AppSettings.updateRecord(tvVector.getVector(j));
        } catch (Exception e) {
            if (justOne) {
                rollbackScreens();
                // rolling back
                rollbackServices(linkedServices, linkedServices.size() - 1);

                // rolling back the toggle operations.
                for (j = i - 1; j >= 0; j--) {
                    try {
                        toggleServiceStatus(tvVector, j);
                    } catch (Exception e4) {
                    }
                }
                reportError(e);
            }
        }
    }
}
