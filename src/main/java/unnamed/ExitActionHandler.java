package unnamed;

import java.util.Hashtable;

/**
 * The first exit creates the "firsttimeexited" marker store and dispatches action 11 with the exit
 * URL. Every later exit runs the splash-and-exit sequence.
 */
public final class ExitActionHandler implements EventHandler {
	public final void handle(Hashtable params, Hashtable ctx) {
		String model = "firsttimeexited";
		Hashtable data = new Hashtable();
		if (RecordStoreManager.openStore(model)) {
			AppMidlet.instance.quit();
		} else {
			RecordStoreManager.createStore(model);
			// Takes serverUrl up to its first "/".
			String appName = AppSettings.baseUrl.substring(0, (AppSettings.baseUrl.indexOf("/")));
			String mobileNo = null;
			TypedVector userData = RecordStoreManager.getRecord("User_Id_Store", 1);
			if (userData != null) {
				mobileNo = (String) userData.elementAt(0);
			}
			data.put("URL", "http://" + appName + "/tp/web/examplevendor/GetJarExitAction.action" + "?userId=" + mobileNo);
			data.put("SHOULD_CLOSE", "true");
			RequestDispatcher.dispatch(11, data);
		}
	}

}
