package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Removes the stored records named by the action's keys, or whole stores when no record
 * ids are given, then dispatches the action in "AfterRemoveActionId".
 */
public final class RemoveItemsHandler implements Action	{
	
	public final void handle(Hashtable action, Hashtable response){
		
		for (Enumeration keys = action.keys(); keys.hasMoreElements();)
		{
			String storeName = (String) keys.nextElement();
			if(RecordStoreManager.openStore(storeName)){
				String records = (String) action.get(storeName);
				if(AppSettings.isEmpty(records)){
					RecordStoreManager.deleteStore(storeName);
				}else{
					String[] recIds = AppSettings.splitString(records, ",");
					for (int i = 0; i < recIds.length; i++)
					{
						RecordStoreManager.deleteRecord(storeName,Long.parseLong(recIds[i]));
					}
				}
				
			}
		}
		
		RequestDispatcher.dispatch(Integer.parseInt((String) action.get("AfterRemoveActionId")), action);
	}
}
