/*
 * Returns to a stacked screen whose title and subtitle match the request's Content Type and
 * Content Id, falling back to a match by screen name alone. Nothing happens unless both values are
 * non-empty.
 */
package unnamed;

import java.util.Hashtable;

public final class StoreScreenAction
        implements CommandHandler {

    public final void handle(Hashtable responseParams, Hashtable dataParams) {
        String contentType = (String) responseParams.get("Content Type");
        String contentId = (String) responseParams.get("Content Id");
        if (!AppSettings.isEmpty(contentId) && !AppSettings
                .isEmpty(contentType)
                ) {
            ScreenNavigator.instance.popToScreenWithContent((String)
                    responseParams
                    .get("Screen Id"), contentType, contentId);
        }
    }

}
