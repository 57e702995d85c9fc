package unnamed;

import java.util.Hashtable;

public final class RemoveContentAction implements EventHandler {

    public final void handle(Hashtable eventData, Hashtable resultDataSet) {
        Hashtable temp;
        try {
            String contentType = (String) eventData.get("Remove List Content Type");
            String contentId = (String) eventData.get("Remove List Content Id");

            // removeItem returns how many items remain. At zero the "Remove All Contents Screen"
            // is shown; otherwise the content is reloaded into the list screen. Both screen names
            // are lowercased.
            int count =ContentUtils.removeItem((String)eventData.get("Identity"),contentType ,contentId);
            
            if (count == 0) {
                ScreenNavigator.instance.popTo(((String) eventData.get("Remove All Contents Screen")).toLowerCase());
            } else {
                temp = ContentUtils.loadContent(contentType, contentId);
                ScreenNavigator.instance.showByName(((String) eventData.get("Remove List Screen")).toLowerCase(), temp);
            }
        } catch (Exception e) {
            throw (new AppException(e.getMessage()).addCause("Failed to execute RemoveContentAction"));
        }
    }
}
