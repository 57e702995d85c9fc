package unnamed;

import java.util.Hashtable;

/**
 * On the first exit only, creates the "firsttimeexited" store as a marker and dispatches request
 * 11 with an exit URL and SHOULD_CLOSE; every later exit quits directly.
 */
public final class FirstExitAction implements CommandHandler
{
    public final void handle(Hashtable action, Hashtable data) {
        String storeName = "firsttimeexited";
        Hashtable hashtable = new Hashtable();
        String userId = null;
        if (!RecordStoreManager.openStore(storeName)) {
            RecordStoreManager.createStore(storeName);
            // The host is baseUrl up to its first '/', e.g. "h:8080/app" gives "h:8080", so
            // baseUrl must contain one.
            String host = AppSettings.baseUrl.substring(0,
                    AppSettings.baseUrl.indexOf("/"));
            TypedVector userIdVector = RecordStoreManager.getRecord(
                    "User_Id_Store",
                    1L);
            if (userIdVector != null) {
                userId = (String) userIdVector.elementAt(0);
            }
            hashtable.put("URL", "http://" + host
                    + "/tp/web/sampleco/GetJarExitAction.action?userId=" + userId);
            hashtable.put("SHOULD_CLOSE", "true");
            RequestDispatcher.dispatch(11, hashtable);
        } else {
            AppMidlet.instance.quit();
        }
    }
}
