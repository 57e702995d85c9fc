/*
 * Ends the current ServiceSession with finish(true), then pops the ScreenNavigator back to a
 * screen given by a cancel screen id, content type and content id. When eventData has the key
 * UseUserInputForCancel, whatever its value, those three values are read from contentData;
 * otherwise they are read from eventData.
 */
package unnamed;

import java.util.Hashtable;

public final class CancelAction implements EventHandler {

    /**
     * The action id is neither stored nor used.
     */
    public CancelAction(int actionID) {
    }

    public final void handle(Hashtable eventData, Hashtable contentData) {

        ServiceSession.getCurrent().finish(true);
        if (eventData.containsKey("UseUserInputForCancel")) {
            Hashtable tempEvent = new Hashtable();
            String contentTypes = (String) contentData.get("cancel content type");
            String contentIds = (String) contentData.get("cancel content Id");
            String cancelScreenId = (String) contentData.get("cancel screen Id");
            tempEvent.put("Content Type", contentTypes);
            tempEvent.put("Content Id", contentIds);
            tempEvent.put("Screen Id", cancelScreenId);

            ScreenNavigator.instance.popToScreenWithContent(cancelScreenId, contentTypes, contentIds);
        } else {
            String contentTypes = (String) eventData.get("cancel content type");
            String contentIds = (String) eventData.get("cancel content Id");
            String cancelScreenId = (String) eventData.get("cancel screen Id");
            ScreenNavigator.instance.popToScreenWithContent(cancelScreenId, contentTypes, contentIds);
        }
    }
}
