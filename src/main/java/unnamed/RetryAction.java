/*
 * For action 228, sends a content request to the server through BlockingActionRunner. It then
 * decodes the returned package and writes its screen records, service records and toggle records
 * to local stores, in that order. When a write fails, the writes already made are deleted before
 * the failure is thrown. activeScreens holds the screen keys written in the current batch so
 * rollbackScreens can delete them. onResponse shows the requested screen using the first element
 * of the response.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class RetryAction extends AsyncCommand implements EventHandler
{
	/**
	 * First element of the server response, read by both applyResponse and onResponse.
	 */
	public TypedVector result;
	public static String retryActionKey= "retryAction";
	private int actionId;
	public TypedVector serviceItems;
	public TypedVector retryItems;
	public TypedVector activeScreens= new TypedVector();

	public RetryAction(int actionId)
	{
		this.actionId= actionId;
	}

	public final void handle(Hashtable requestParams, Hashtable systemParams)
	{
		// Clears the retry flag before each run; handleError may set it again.
		removeRetryFlag(requestParams);
		super.handle(requestParams, systemParams);
	}

	private boolean removeRetryFlag(Hashtable requestParams)
	{
		if(requestParams.remove(retryActionKey) != null)
		{
			return true;
		}
		return false;
	}

	public final void execute(Hashtable requestParams, Hashtable systemParams) throws Exception
	{
		switch(actionId)
		{
		case 228:
			callServer(requestParams, systemParams);
			applyResponse(requestParams);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses "GetContentAction.1" as the server action unless requestParams already name one. The
	 * request parameters are sent in this order: content type, content id, application id,
	 * version, request map, system map.
	 */
	private void callServer(Hashtable requestParams, Hashtable systemParams) throws Exception
	{
		TypedVector params= new TypedVector();
		if(requestParams.containsKey("Server Action Name"))
		{
			requestParams.put("Server Action Name", requestParams.get("Server Action Name"));
		}
		else
		{
			requestParams.put("Server Action Name", "GetContentAction.1");
		}
		// Joins the two settings with a backslash; for example "app" and "1.0" give "app\1.0".
		requestParams.put("contentAccessPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion);
		params.addElement(requestParams.get("Content Type"));
		params.addElement(requestParams.get("Content Id"));
		params.addElement(AppSettings.applicationId);
		params.addElement(AppSettings.middletVersion);
		params.addElement(requestParams);
		params.addElement(systemParams);
		TypedVector response= BlockingActionRunner.request(requestParams, params);
		// Runs only after request returns normally, so it is skipped when request throws.
		BlockingActionRunner.signalDone();
		// The response replaces "Result" only when that key is already present.
		if(requestParams.containsKey("Result"))
		{
			requestParams.put("Result", response);
		}
		result= response.getVector(0);
	}

	/**
	 * A severity 2 error puts the retry flag back into the stored request parameters. Only code
	 * 90001 counts as handled: a message is shown and true is returned.
	 */
	public final boolean handleError(ServiceException exception)
	{
		if(exception.severity == 2)
		{
			super.requestParams.put(RetryAction.retryActionKey, "");
		}
		if(exception.code == 90001L)
		{
			MessageScreen messageScreen= new MessageScreen("Error", 1, exception.getMessage(), 1);
			messageScreen.show();
			return true;
		}
		return false;
	}

	/**
	 * The package is the bytes at result[0][3][0], which decode to screens, services and toggles.
	 * Element 1 of result, when present, is passed to AppSettings.storeRecord.
	 */
	private void applyResponse(Hashtable requestParams)
	{
		byte[] data= result.getVector(0).getVector(3).getBytes(0);
		TypedVector screenData= TylvCodec.decode(data);
		serviceItems= screenData.getVector(0);
		retryItems= screenData.getVector(1);
		TypedVector retryToggleItems= screenData.getVector(2);
		addScreenServices(serviceItems);
		if(retryItems != null)
		{
			addServices(retryItems);
		}
		if(retryToggleItems != null)
		{
			// A failure on toggle 0 rolls back the screens and services and then throws. A failure
			// on toggle 1 is caught and ignored, because rollback is false.
			addServiceOrRollback(retryToggleItems, 0, true);
			addServiceOrRollback(retryToggleItems, 1, false);
		}
		if(!result.isNull(1))
		{
			TypedVector storeData= result.getVector(1);
			AppSettings.storeRecord(storeData);
		}
	}

	/**
	 * Writes one toggle record. If rollback is set and the write fails, it removes the screens and
	 * services, flips back the toggles before this index, and then fails.
	 */
	private void addServiceOrRollback(TypedVector retryToggleItems, int index, boolean rollback)
	{
		try
		{
			TypedVector toggleRecord= retryToggleItems.getVector(index);
			AppSettings.updateRecord(toggleRecord);
		}
		catch (Exception e)
		{
			if(rollback)
			{
				rollbackScreens();
				rollbackServices(retryItems, retryItems.size() - 1);
				for(int i= index - 1; i >= 0; i --)
				{
					try
					{
						toggleServiceFlag(retryToggleItems, i);
					}
					catch (Exception innerError)
					{
					}
				}
				fail(e);
			}
		}
	}

	private void fail(Exception exception)
	{
		throwError(exception, "Some problem has occured while processing the requested service. Please try again later.");
	}

	private void throwError(Exception exception, String message)
	{
		throw new ServiceException(181L, message + " " + ServiceException.describeCause(exception));
	}

	/**
	 * Flips element 5 of the nested service record between 0 and 1 and writes it back. Any other
	 * value is left unchanged.
	 */
	private void toggleServiceFlag(TypedVector retryToggleItems, int index)
	{
		TypedVector toggleItem= retryToggleItems.getVector(index);
		TypedVector service= toggleItem.getVector(3).getVector(0);
		if(service.getShort(5) == 0)
		{
			service.setElementAt(new Short((short)1), 5);
			AppSettings.updateRecord(service);
		}
		else if(service.getShort(5) == 1)
		{
			service.setElementAt(new Short((short)0), 5);
			AppSettings.updateRecord(service);
		}
	}

	/**
	 * Each item holds a name and encoded screen bytes, and each decoded screen is keyed by
	 * hashString of its name. activeScreens is rebuilt first, so a rollback deletes only this
	 * batch.
	 */
	private void addScreenServices(TypedVector serviceItems)
	{
		activeScreens= new TypedVector();
		TypedVector screenData= new TypedVector();
		for(Enumeration e= serviceItems.elements(); e.hasMoreElements();)
		{
			TypedVector item= (TypedVector)e.nextElement();
			byte[] data= item.getBytes(1);
			TypedVector decoded= TylvCodec.decode(data);
			screenData.addElement(decoded);
			activeScreens.addLong(AppSettings.hashString(item.getString(0)));
		}
		try
		{
			// A code 180 failure gets a memory hint, is rolled back and is rethrown as is. Any
			// other failure is rolled back and rethrown as code 181 through fail.
			RecordStoreManager.saveRecordsWithIds("screen", activeScreens, screenData);
		}
		catch (ServiceException ex)
		{
			// An out-of-memory code (180) gets a user hint, is rolled back and is rethrown; other
			// ServiceException codes are rolled back and fail as any other error.
			if(ex.code == 180L)
			{
				ex.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
				rollbackScreens();
				throw ex;
			}
			rollbackScreens();
			fail(ex);
		}
		catch (Exception e)
		{
			rollbackScreens();
			fail(e);
		}
	}

	/**
	 * Each item holds a store name, a key string and encoded bytes. A failure at item i rolls back
	 * items i down to 0, including the failed one.
	 */
	private void addServices(TypedVector retryServiceRecords)
	{
		for(int i= 0; i < retryServiceRecords.size(); i ++)
		{
			TypedVector item= retryServiceRecords.getVector(i);
			byte[] data= item.getBytes(2);
			TypedVector screenData= TylvCodec.decode(data);
			String recordStoreName= item.getString(0);
			long key= AppSettings.hashString(item.getString(1));
			try
			{
				RecordStoreManager.saveRecord(recordStoreName, key, screenData);
			}
			catch (ServiceException ex)
			{
				if(ex.code == 180L)
				{
					ex.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
					rollbackScreens();
					rollbackServices(retryServiceRecords, i);
					throw ex;
				}
				rollbackScreens();
				rollbackServices(retryServiceRecords, i);
				fail(ex);
			}
			catch (Exception e)
			{
				rollbackScreens();
				rollbackServices(retryServiceRecords, i);
				fail(e);
			}
		}
	}

	/**
	 * Deletes from upto down to 0. Each failed delete is skipped so the remaining ones still run.
	 */
	private void rollbackServices(TypedVector retryServiceRecords, int upto)
	{
		for(int i= upto; i >= 0; i --)
		{
			String recordStoreName= retryServiceRecords.getVector(i).getString(0);
			String key= retryServiceRecords.getVector(i).getString(1);

			try
			{
				RecordStoreManager.deleteRecord(recordStoreName, AppSettings.hashString(key));
			}
			catch (Exception e)
			{
			}
		}
	}

	private void rollbackScreens()
	{
		removeScreens(activeScreens);
	}

	/**
	 * Ignores any delete error, because it runs inside failure paths that are about to throw.
	 */
	private void removeScreens(TypedVector keyVector)
	{
		try
		{
			RecordStoreManager.deleteRecords("screen", keyVector);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * For action 228, shows the screen named by "Screen Id" using result's first element.
	 */
	public final void onResponse(Hashtable requestParams, Hashtable systemParams)
	{
		switch(actionId)
		{
		case 228:
			ScreenNavigator.instance.showScreen((String)requestParams.get("Screen Id"), result.getVector(0));
			break;
		default:
			break;
		}
	}

	public final int getScreenCode()
	{
		return actionId;
	}
}
