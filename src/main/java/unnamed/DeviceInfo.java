/*
 * Keeps the device record in a static vector saved as uid 1 of the "device_info" store. Its slots
 * are: 0 status, 1 user id, 2 email, 3 salt, 4 version string, 5 a zero, 6 a copy of the session
 * headers. loadDeviceInfo or createDeviceInfo must run before setStatus, getDeviceKey,
 * setStatusAndSave or getRegistration, which read the vector without a null check.
 */
package unnamed;

import java.util.Hashtable;

public final class DeviceInfo 
{
	public static TypedVector deviceInfo;

	public static final void loadDeviceInfo()
	{
		// The record is read from the store once; later calls reuse the cached vector and only
		// copy the user id and salt again.
		if (deviceInfo == null) deviceInfo = RecordStoreManager.getRecord("device_info",1);
		
		if (deviceInfo != null) 
		{
			AppSettings.userId = deviceInfo.getLong(1);
			CryptoUtils.randomSalt = (byte[])deviceInfo.elementAt(3);
		}
	}
	
	
	public static final void createDeviceInfo(String email,String username,TypedVector response)
	{
        deviceInfo = new TypedVector();
		
		deviceInfo.addElement(new Integer(3));
		deviceInfo.addElement(response.elementAt(0));
		deviceInfo.addElement(email);
		deviceInfo.addElement(CryptoUtils.randomSalt);
		deviceInfo.addElement(AppSettings.versionString);		
		deviceInfo.addElement(new Integer(0));
		
		Hashtable ht = new Hashtable();				
		AppSettings.copyHashtable(ServiceSession.getCurrent().headers,ht);
		deviceInfo.addElement(ht);		
		
		AppSettings.userId = ((Long)response.elementAt(0)).longValue();
		
		// Deleting first makes the insert add the only record with uid 1.
		RecordStoreManager.deleteRecord("device_info",1);		
		RecordStoreManager.insertRecord("device_info",1,deviceInfo);
	}
	
	public static final void setStatus(int status)
	{
				
			// Status 2 clears the stored headers before the record is saved.
			if (status == 2) deviceInfo.setElementAt(null,6);			
		
			deviceInfo.setElementAt(new Integer(status),0);
			RecordStoreManager.saveRecord("device_info",1,deviceInfo);
			
	}
	
	
	public static final int getStatus()
	{
		if (deviceInfo == null) return 0;
		
		return deviceInfo.getInt(0);		
	}
	
	
	public static final byte[] getDeviceKey()
	{
		return (byte[])deviceInfo.elementAt(3);		
	}
			
	
	/**
	 * Statuses 3, 4, 6 and 7 count as active; with no record the status is 0, inactive.
	 */
	public static final boolean isActive()
	{
		int status = getStatus();
		
		if (status == 3) return true;
		if (status == 4) return true;
		if (status == 7) return true;
		if (status == 6) return true;

		return false;
	}
	
		
	public static final void setStatusAndSave(int status)
	{
		Hashtable ht = new Hashtable();				
		AppSettings.copyHashtable(ServiceSession.getCurrent().headers,ht);
		
		deviceInfo.setElementAt(ht,6);
		
		setStatus(status);
	}


	public static final Hashtable getRegistration()
	{
		return deviceInfo.getHashtable(6);
	}	
};
