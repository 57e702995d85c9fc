package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Removes services from the record stores named by the request keys. The
 * value of each key is a comma separated list of record ids; an empty value
 * deletes the whole store.
 */
public final class RemoveServicesHandler implements Action {

	/**
	 * Removes the services named in the request, then dispatches the
	 * action given by "AfterRemoveActionId".
	 * 
	 * @param req store names mapped to the record ids to remove
	 * @param resp the response parameters
	 */
	public final void handle(Hashtable req, Hashtable resp) {

		// Every request key is tried as a store name. Keys for which openStore returns false are
		// skipped.
		Enumeration keys = req.keys();
		while (keys.hasMoreElements()) {
			String storeName = (String) keys.nextElement();
			if (RecordStoreManager.openStore(storeName)) {
				String servicesParam = (String) req.get(storeName);
				if (AppSettings.isEmpty(servicesParam)) { // no services
					// We have something to delete, but it's the entire
					// store so do that here instead
					RecordStoreManager.deleteStore(storeName);
					continue; // avoid looping over empty parse result
				}
				// Each id must parse as a long. For example, "12,40" deletes records 12 and 40,
				// while a non-numeric id throws and stops the loop.
				String[] services = AppSettings.splitString(servicesParam, ",");
				// remove services specified
				for (int jj = 0; jj < services.length; jj++) {
					RecordStoreManager.deleteRecord(storeName, Long
							.parseLong(services[jj]));
				}
			}
		}

		// Runs after all stores are handled. "AfterRemoveActionId" must be numeric.
		RequestDispatcher.dispatch(Integer.parseInt((String) req
				.get("AfterRemoveActionId")), req);
	}

}
