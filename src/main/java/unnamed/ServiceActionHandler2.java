/*
 * Runs one service action chosen by the constructor's mode: 41 and 42 fetch content and show a
 * screen, 43 activates a service, 44 upgrades it, 45 deactivates it, and 46 searches by
 * description. handle prepares request params and a label on the calling side, and execute does
 * the server work: callServer stores the reply in response, then the mode's step decodes a nested
 * payload and writes screens and service records to record stores. The fields response,
 * serviceRecord, serviceList, pendingList, screenNames and labelParts carry state from execute to
 * onComplete and to the rollback helpers. Every execute step reads response, so callServer must
 * run first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceActionHandler2 extends AsyncActionTask {
	/**
	 * Chooses the branch in handle, execute and onComplete, and is what getActionId returns.
	 */
	private int mode;
	/**
	 * If this key is present in params, validateRequest refuses the activation.
	 */
	private String incompatibleKey = "incompatibleService";
	/**
	 * Element 0 of the server result. Its element 0 holds the encoded payload at [3] and its
	 * element 1 is stored once an upgrade or activation succeeds.
	 */
	public TypedVector response;
	/**
	 * After handle, index 0 holds a verb phrase and the next element is a table mapping
	 * #SERVICENAME to the service name. onComplete replaces index 0 with an outcome phrase.
	 */
	private TypedVector labelParts = new TypedVector();
	public TypedVector serviceRecord;
	public TypedVector serviceList;
	public TypedVector pendingList;
	/**
	 * Hashes of screen names that rollbackScreens deletes from the "screen" store. saveScreens
	 * replaces it, and deactivateServices appends to it.
	 */
	public TypedVector screenNames = new TypedVector();
	/**
	 * handleError sets this key on severity-2 errors, and handle removes it so the next run skips
	 * preparation.
	 */
	public static String retryActionKey = "retryAction";
	
	private static String existingServicesTypeKey="dsdExistingServicesType";
	private static String existingServicesIdKey="dsdExistingServicesId";

	/**
	 * These three values are read as set; storeExistingServicesList passes the count to
	 * Integer.parseInt, so a null or non-numeric count throws.
	 */
	public static String existingServicesType;
	public static String existingServicesId;
	public static String existingServicesCount;
	
	public ServiceActionHandler2(int mode) {
		this.mode = mode;
	}
	
	public final void handle(Hashtable params,Hashtable data) {
		// consumeRetryFlag removes the flag, so a retry goes straight to super.handle with the
		// params left by the earlier attempt.
		if (!consumeRetryFlag(params)) {
			// The path parts are joined with backslashes, so applicationId "A", version "1", pk
			// "p" and dsdAppVersion "2" give "A\1\p\2". A missing value becomes the text "null".
			data.put("contentAccessPath", AppSettings.applicationId+"\\"+AppSettings.middletVersion+"\\"+data.get("detachedItemPk")+"\\"+data.get("dsdAppVersion"));
			data.put("dsdAppDownloadPath", AppSettings.applicationId+"\\"+AppSettings.middletVersion+"\\"+data.get("detachedItemPk"));

			addServiceName((String)data.get("serviceName"));
			switch(mode) {
			case 41 :
				try {
					// If a cached item loads and a content type is set, the screen is shown from
					// the cache and no server call follows. Any exception falls through to the
					// normal request.
					TypedVector cursor = AppSettings.loadItem(params);
					if (cursor != null && params.get("Content Type")!= null) { 
						String screenId = (String)params.get("Screen Id");
						ScreenNavigator.instance.showScreen(screenId,cursor);
						return;
					}
				}
				catch (Exception ignored) {}
				break;
			case 42 :
				// Copies the current screen's name, title and subtitle into params, where
				// callServer and onComplete read them.
				FormScreen screen = ScreenNavigator.instance.currentScreen();
				params.put("Screen Id",screen.screenName);
				params.put("Content Type",screen.title);
				params.put("Content Id",screen.subtitle);
				break;
			case 43 :
				// The verb is inserted at index 0, ahead of the name table added above.
				labelParts.insertElementAt("Activating ", 0);
				params.put("Label", AppSettings.joinWithSubstitutions(labelParts));
				if (!validateRequest(params,data)) {
					return;
				}
				break;
			case 44 :
				labelParts.insertElementAt("Upgrading #SERVICENAME ", 0);
				if (!putLabelIfFound(params,data,AppSettings.joinWithSubstitutions(labelParts))) {
					return;
				}
				break;
			case 45 :
				labelParts.insertElementAt("Deactivating ", 0);
				if (!putLabelIfFound(params,data,AppSettings.joinWithSubstitutions(labelParts))) {
					return;
				}
				break;
			case 46 :
				// Mode 46 returns here and never reaches super.handle.
				searchByDescription(params);
				return;
			}
		}
		super.handle(params,data);
	}
	
	
	private TypedVector addServiceName(String serviceName) {
		Hashtable table = new Hashtable();
		if (serviceName != null) {
			table.put ("#SERVICENAME", serviceName);
		}	
		labelParts.addElement(table);
		return labelParts;
	}

	
	private boolean consumeRetryFlag(Hashtable params) {
		// remove returns the old value, so one call both tests and clears the flag, and each flag
		// counts only once.
		if (params.remove(retryActionKey) != null) {
			return true;
		}
		return false;
	}

	
	private boolean validateRequest(Hashtable params,Hashtable data) {
		MessageScreen screen;
		// The incompatibility check runs before the empty-data check, so an incompatible request
		// shows that message even when no data was given.
		if (params.containsKey(incompatibleKey)) {
			screen = new MessageScreen("Info",1,"Requested Service cannot be access from your current application.Please Upgrade your application.",1);
			ScreenNavigator.instance.switchScreen(screen);
			return false;
		}
		else if (data == null || data.size()==0) {
			screen = new MessageScreen("Info",1,"No Item found.",1);
			ScreenNavigator.instance.switchScreen(screen);
			return false;
		}
		return true;
	}
	
	public final void execute(Hashtable params,Hashtable data) throws Exception {
		// Modes 41 and 42 send the existing service list and save the whole reply. Mode 43 sends
		// the existing type and id, then activates. Any other mode does nothing here.
		switch(mode){
			case 41:
			case 42:
				storeExistingServicesList(params);
				callServer(params,data);
				commitResponse();
				return;
			case 43:
				storeExistingServices(params);
				callServer(params,data);
				activateServices(params);
				return;
			case 44 :
				callServer(params,data);
				upgradeService(params);
				break;

			case 45 :
				callServer(params,data);
				deactivateServices(params);
		}
		return;
	}

	private void storeExistingServices(Hashtable params) {
		params.put(existingServicesTypeKey,existingServicesType);
		params.put(existingServicesIdKey,existingServicesId);
	}

	private void upgradeService(Hashtable params) {
		TypedVector oldServices;
		// The payload is decoded from response[0][3] bytes 0. Its slots are: 0 the service record,
		// 1 screens to save, 2 services to add, 3 screen names to delete, 4 services to remove, 5
		// and 6 a second batch of screens and services.
		TypedVector existingServices = response.getVector(0);
		oldServices = existingServices.getVector(3);
		TypedVector responseCursor = TylvCodec.decode(oldServices.getBytes(0));
		serviceRecord = responseCursor.getVector(0);
		int i = -1;
		try {
			// With removeScreens false, activateService returns -1 on failure instead of throwing.
			// The -1 is appended below as the record result.
			i = activateService(serviceRecord, 0, false);
		}catch (Exception e) {
			failProcessing(e);
		}
		serviceList = (responseCursor.getVector(1) != null ? responseCursor.getVector(1) : new TypedVector());
		pendingList = (responseCursor.getVector(2) != null ? responseCursor.getVector(2) : new TypedVector());
		saveScreens(serviceList);
		addServices(pendingList);
		
		TypedVector addScreenNames = (responseCursor.getVector(3)!= null ? responseCursor.getVector(3):new TypedVector());
		TypedVector removeScreenNames = (responseCursor.getVector(4)!= null ? responseCursor.getVector(4):new TypedVector());
		
		TypedVector removeScreenIds = new TypedVector();
		Enumeration item = addScreenNames.elements();
		while (item.hasMoreElements()) {
			// Each name in slot 3 is hashed into a record id, and those screens are deleted; a
			// failed delete is ignored.
			removeScreenIds.addLong(AppSettings.hashString((String)item.nextElement()));
		}
		try {
			RecordStoreManager.deleteRecords("screen", removeScreenIds);
		}
		catch (Exception e) {
		}
		// Passing size-1 walks the list from last to first. An empty list gives -1, so nothing is
		// removed.
		removeServices(removeScreenNames, removeScreenNames.size() - 1);
		
		TypedVector rollbackServices = (responseCursor.getVector(5)!= null ? responseCursor.getVector(5):new TypedVector());
		TypedVector updateServices = (responseCursor.getVector(6)!= null ? responseCursor.getVector(6):new TypedVector());
		
		// Kept before saveScreens replaces screenNames, so a failure can still delete the screens
		// saved by the first saveScreens call.
		TypedVector screenNames1 = screenNames;
		try {
			saveScreens(rollbackServices);
			addServices(updateServices);
		}
		catch (Exception e) {
			deleteScreens(screenNames1);
			removeServices(pendingList, pendingList.size() - 1);
			failProcessing(e);
		}
		TypedVector preUpgradeServices;
		try {
			preUpgradeServices = serviceRecord.getVector(0);
			// Index 5 is a state flag. When it is 1, it is reset to 0 and the upgrade's record
			// result is appended before the record is rewritten.
			if (preUpgradeServices.getShort(5) == 1) {
				preUpgradeServices.setElementAt(new Short((short)0),5);
				preUpgradeServices.addElement(new Integer(i));
				AppSettings.updateRecord(preUpgradeServices);
			}
		}
		catch (Exception e) {
			deleteScreens(screenNames1);
			removeServices(pendingList, pendingList.size() - 1);
			rollbackScreens();
			removeServices(updateServices, updateServices.size() - 1);
			throwError(e, "Some problem has occured while upgrading the requested service.Please Refresh your Service List and Download it.");
		}
		// response[1] is stored only after every earlier step has passed without throwing.
		AppSettings.storeRecord(response.getVector(1));
	}

	
	private void searchByDescription(Hashtable params) {
		String pk;
		FormScreen screen = ScreenNavigator.instance.currentScreen();
		Hashtable collectedParams = screen.collectedValues;
		if (collectedParams == null || collectedParams.size() == 0) {
			MessageScreen messageScreen = new MessageScreen("Info",1,"No Service Found for Description.",1);
			ScreenNavigator.instance.switchScreen(messageScreen);
		}
		else {
			// The pk is lowercased before request type 3 is dispatched with it as Content Id.
			pk = collectedParams.get("detachedItemPk").toString().toLowerCase();
			params.put("Content Id", pk);
			RequestDispatcher.dispatch(3, params);
		}
	}

	
	private void deactivateServices(Hashtable params) {
		ScreenNavigator.instance.collectScreenParams();

		// Uses the same payload source as the upgrade, but with slots 0 screens, 1 services and 2
		// the service record.
		TypedVector existingServices = response.getVector(0);
		TypedVector dsdscreens = existingServices.getVector(3);
		TypedVector responseCursor = TylvCodec.decode(dsdscreens.getBytes(0));
		serviceList = responseCursor.getVector(0);
		pendingList = responseCursor.getVector(1) != null ? responseCursor.getVector(1) : new TypedVector();
		serviceRecord = responseCursor.getVector(2);
		// Items 0 and 1 are updated with rollback on, so a failure on item 1 also toggles item 0
		// back.
		activateService(serviceRecord, 0, true);
		activateService(serviceRecord, 1, true);
		Enumeration dsdScreen = serviceList.elements();
		while (dsdScreen.hasMoreElements()) {
			// The hashes are appended to screenNames, so rollbackScreens then deletes these
			// screens along with any the list already held.
			long screenNameHash = AppSettings.hashString(((TypedVector)dsdScreen.nextElement()).getString(0));
			screenNames.addLong(screenNameHash);
		}
		rollbackScreens();
		removeServices(pendingList, pendingList.size() - 1);
	}
	
	private boolean putLabelIfFound(Hashtable params,Hashtable data, String labelingVerb) {
		if (data == null || data.get("detachedItemPk") == null) {
			MessageScreen screen = new MessageScreen("Info",1,"No Service Found",1);
			ScreenNavigator.instance.switchScreen(screen);
			return false;
		}
		else {
		
			// The label is the joined verb text with the pk appended.
			params.put("Label", labelingVerb + data.get("detachedItemPk"));
			return true;
		}
	}
	
	private void storeExistingServicesList(Hashtable params) {
		TypedVector recordCursor = AppSettings.getRecordItem(existingServicesType, existingServicesId, Integer.parseInt(existingServicesCount));
		String existingServices = "";
		if (recordCursor != null) {
			for (int i=0;i<recordCursor.size();i++) {
				String detachedItemPk = (String)recordCursor.getVector(i).getHashtable(3).get("detachedItemPk");
				// Each pk gets a trailing comma, so pks "a" and "b" give "a,b,". With no records
				// the value is "".
				existingServices += detachedItemPk+",";
			}
		}
		params.put("dsdExistingServices", existingServices);
	}
	
	private void callServer(Hashtable params, Hashtable data) throws Exception {
		// The request is laid out as content type, content id, application id, version, params,
		// data.
		TypedVector request = new TypedVector();
		if (params.containsKey("Server Action Name")) {
			params.put("Server Action Name",params.get("Server Action Name"));
		} else {
			// The default action name is used only when params has none.
			params.put("Server Action Name","GetContentAction.1");
		}
		// Overwrites the longer path that handle put in data with just application id and version.
		params.put("contentAccessPath", AppSettings.applicationId+"\\"+AppSettings.middletVersion);

		request.addElement(params.get("Content Type"));
		request.addElement(params.get("Content Id"));
		request.addElement(AppSettings.applicationId);
		request.addElement(AppSettings.middletVersion);
		request.addElement(params);
		request.addElement(data);
		TypedVector result = BlockingRequestAction.requestData(params,request);
		BlockingRequestAction.deny();
		if (params.containsKey("Result")) {
			// Result is replaced only when the caller already put that key in params.
			params.put("Result",result);
		}
		response = result.getVector(0);
	}

	public final boolean handleError(ServiceException error) {
		// Severity 2 marks the shared request params, so the next handle treats the run as a
		// retry.
		if (error.severity == 2) {
			requestParams.put(retryActionKey, "");
		}

		// Code 90001 is shown to the user and reported as handled. Every other error returns
		// false.
		if (error.code == 90001L) {
			MessageScreen screen = new MessageScreen("Error",1,error.getMessage(),1);
			screen.show();
			return true;
		}
		return false;
	}

	
	private void commitResponse() {
		AppSettings.saveRecords(response);
	}

	public final void onComplete(Hashtable requestParams, Hashtable collectedValues) {
		Hashtable screenParams = null;
		// screenParams comes from serviceRecord[0][4] at index 3, and stays null when no service
		// record was decoded.
		if (serviceRecord != null) {
			TypedVector serviceRecordMetaData = serviceRecord.getVector(0);
			TypedVector serviceDescription = serviceRecordMetaData.getVector(4);
			screenParams = serviceDescription.getHashtable(3);
		}
		String screenId;
		switch (mode) {
		case 41 :
		case 42 :
			screenId = (String)requestParams.get("Screen Id");
			ScreenNavigator.instance.showScreen(screenId,response.getVector(0));
			return;
		case 43 :
			// Only the verb at index 0 changes; the service-name table after it is kept for
			// substitution.
			labelParts.setElementAt("is active.", 0);
			showInfo(AppSettings.joinWithSubstitutions(labelParts), screenParams);
			return;
		case 44 :
			labelParts.setElementAt("#SERVICENAME has been upgraded with latest version.", 0);
			showInfo(AppSettings.joinWithSubstitutions(labelParts), screenParams);
			return;
		case 45 :
			labelParts.setElementAt("has been disabled", 0);
			showInfo(AppSettings.joinWithSubstitutions(labelParts), screenParams);
			return;
		}
	}

	
	public final void showInfo(String message, Hashtable params) {
		// Rewrites the passed table to point at the service home screen and the existing type and
		// id held in it. It then builds request type 3, whose items the message screen carries.
		params.put("Screen Id",params.get("serviceHomeScreenId"));
		params.put("Content Type",params.get(existingServicesTypeKey));
		params.put("Content Id", params.get(existingServicesIdKey));
		TypedVector items = RequestDispatcher.buildRequest(3, params);
		MessageScreen screen = new MessageScreen("Info",1,message,items,null,1);
		screen.show();
	}

	private void activateServices(Hashtable params) {
		TypedVector existingServices = response.getVector(0);
		TypedVector dsdscreens = existingServices.getVector(3);
		TypedVector responseCursor = TylvCodec.decode(dsdscreens.getBytes(0));
		// Screens are saved and services added before item 0 is updated with rollback. Item 1 is
		// updated without rollback, so its failure is ignored.
		serviceList = responseCursor.getVector(0);
		pendingList = responseCursor.getVector(1) != null ? responseCursor.getVector(1) : new TypedVector();
		serviceRecord = responseCursor.getVector(2);
		saveScreens(serviceList);
		addServices(pendingList);
		activateService(serviceRecord, 0, true);
		activateService(serviceRecord, 1, false);
		
		AppSettings.storeRecord(response.getVector(1));
	}
	
	private int activateService(TypedVector pendingItems,int item,boolean removeScreens) {
		try {
			// Returns the record store's result for the item. On failure it returns -1 unless
			// rollback is requested.
			return AppSettings.updateRecord(pendingItems.getVector(item));
		}
		catch (Exception e) {
			// Rollback deletes the last saved screens and pending services, then reverses the
			// state of items before this one, last first, ignoring errors. For item 1 that toggles
			// item 0 back. failProcessing then throws.
			if (removeScreens) {
				rollbackScreens();
				removeServices(pendingList, pendingList.size() - 1);
				// undo the state change of the items handled before this one
				for (int j=item-1;j>=0;j--) {
					try {
						toggleServiceState(pendingItems,j);
					}
					catch (Exception ignore) {
					}
				}
				failProcessing(e);
			}
			return -1;
		}
	}
	
	private void failProcessing(Exception error)
	  {
	    throwError(error, "Some problem has occured while processing the requested service. Please try again later.");
	  }

	  private void throwError(Exception error, String message) {
	    // Always throws ServiceException code 181, so no caller continues past failProcessing or
	    // throwError.
	    throw new ServiceException(181L, message + " " + ServiceException.describeCause(error));
	  }

	
	private void toggleServiceState(TypedVector pendingItems,int item) {
		TypedVector serviceRecordMetaData = pendingItems.getVector(item).getVector(3);
		TypedVector serviceRecord = serviceRecordMetaData.getVector(0);
		// Only states 0 and 1 are flipped and written; any other value is left unchanged and not
		// saved.
		short state = serviceRecord.getShort(5);
		if (state == 0) {
			serviceRecord.setElementAt(new Short((short)1), 5);
			AppSettings.updateRecord(serviceRecord);
		} else if (state == 1) {
			serviceRecord.setElementAt(new Short((short)0), 5);
			AppSettings.updateRecord(serviceRecord);
		}
		
	}

	private void saveScreens(TypedVector pendingItems)
	  {
	    // A fresh vector is created first, so a later rollbackScreens deletes only this batch.
	    screenNames = new TypedVector();
	    TypedVector screenRecords = new TypedVector();
	    Enumeration enumeration = pendingItems.elements();
	    while (enumeration.hasMoreElements()) {
	      TypedVector screen = (TypedVector)enumeration.nextElement();
	      // Each entry holds the screen name at [0] and its encoded record at [1]; the record is
	      // saved under the name's hash.
	      screenRecords.addElement(TylvCodec.decode(screen.getBytes(1)));
	      screenNames.addLong(AppSettings.hashString(screen.getString(0)));
	    }
	    try {
	      RecordStoreManager.saveRecordsWithIds("screen", screenNames, screenRecords); return;
	    } catch (ServiceException e) {
	      // Code 180 means storage is full: detail is added, this batch is deleted and the error
	      // rethrown. Other ServiceException codes fail as any other error.
	      if (e.code == 180L) {
	        e.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
	        rollbackScreens();
	        throw e;
	      }
	      rollbackScreens();
	      failProcessing(e);
	    } catch (Exception e) {
	      rollbackScreens();
	      failProcessing(e);
	    }
	  }
	
	
	private void addServices(TypedVector pendingItems) {
		for (int i=0;i<pendingItems.size();i++) {
			TypedVector screenRecordMetaData = pendingItems.getVector(i);
			// Each entry holds the store name at [0], the screen name at [1] and the encoded
			// record at [2].
			TypedVector screenRecord = TylvCodec.decode(screenRecordMetaData.getBytes(2));
			String screenId = screenRecordMetaData.getString(0);
			String screenName = screenRecordMetaData.getString(1);
			long screenIdLong = AppSettings.hashString(screenName);
			try {
				RecordStoreManager.saveRecord(screenId, screenIdLong, screenRecord);
			}
			catch (ServiceException e) {
			    if (e.code == 180L) {
			        e.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
			        rollbackScreens();
			        // On failure at index i, entries i down to 0 are deleted, including the
			        // failing one, along with the last saved screens.
			        removeServices(pendingItems, i);
			        throw e;
				}
				rollbackScreens();
				removeServices(pendingItems, i);
				failProcessing(e);
			}
			catch (Exception e) {
				rollbackScreens();
				removeServices(pendingItems, i);
				failProcessing(e);
			}
		}
	}

	
	private void removeServices(TypedVector pendingItems,int num) {
		for (int i=num;i>=0;i--) {
			String screenId = pendingItems.getVector(i).getString(0);
			String screenName = pendingItems.getVector(i).getString(1);
			long screenRecordId = AppSettings.hashString(screenName);
			try {
				// Errors are ignored per record, so one failed delete does not stop the others.
				RecordStoreManager.deleteRecord(screenId, screenRecordId);
			}
			catch (Exception e) {
			}
		}
	}
	
	private void rollbackScreens() {
		deleteScreens(screenNames);
	}

	private void deleteScreens (TypedVector screens) {
		try {
			// Delete errors are swallowed, so rollback never throws from here.
			RecordStoreManager.deleteRecords("screen", screens);
		}
		catch (Exception e) {
		}
	}
	
	
	public final int getActionId() {
		return mode;
	}
	
}
