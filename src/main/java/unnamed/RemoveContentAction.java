/*
 * Removes one content entry through ContentHelper.removeContentEntry, using the Identity, content
 * type and content id from eventData. A count of 0 pops back to the Remove All Contents Screen;
 * any other count reloads that content and shows it on the Remove List Screen. Screen ids are
 * lowercased. Any exception is rethrown as a ServiceException carrying its message plus a detail.
 */
package unnamed;

import java.util.Hashtable;

public final class RemoveContentAction implements EventHandler {

    public final void handle(Hashtable eventData, Hashtable resultDataSet) {
        TypedVector content;
        try {
            String contentType = (String) eventData.get("Remove List Content Type");
            String contentId = (String) eventData.get("Remove List Content Id");

            int count =ContentHelper.removeContentEntry((String)eventData.get("Identity"),contentType ,contentId);
            
            if (count == 0) {
                ScreenNavigator.instance.popToScreen(((String) eventData.get("Remove All Contents Screen")).toLowerCase());
            } else {
                content = ContentHelper.loadContent(contentType, contentId);
                ScreenNavigator.instance.showScreen(((String) eventData.get("Remove List Screen")).toLowerCase(), content);
            }
        } catch (Exception e) {
            throw (new ServiceException(e.getMessage()).addDetail("Failed to execute RemoveContentAction"));
        }
    }
}
