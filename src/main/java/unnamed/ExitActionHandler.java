/*
 * On the first exit it creates the firsttimeexited store and dispatches action 11 with a URL built
 * from the base URL's host and the stored user id. On later exits the store opens and the app
 * quits.
 */
package unnamed;

import java.util.Hashtable;

public final class ExitActionHandler implements EventHandler {
	public final void handle(Hashtable params, Hashtable ctx) {
		String storeName = "firsttimeexited";
		Hashtable data = new Hashtable();
		if (RecordStoreManager.openStore(storeName)) {
			AppMidlet.instance.quit();
		} else {
			RecordStoreManager.createStore(storeName);
			// baseUrl needs a slash; without one, indexOf gives -1 and substring throws.
			String host = AppSettings.baseUrl.substring(0, AppSettings.baseUrl.indexOf("/"));
			String userId = null;
			TypedVector userData = RecordStoreManager.getRecord("User_Id_Store", 1);
			if (userData != null) {
				userId = (String) userData.elementAt(0);
			}
			data.put("URL", "http://" + host + "/tp/web/examplevendor/GetJarExitAction.action" + "?userId=" + userId);
			data.put("SHOULD_CLOSE", "true");
			RequestDispatcher.dispatch(11, data);
		}
	}

}
