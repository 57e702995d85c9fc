/*
 * Returns the navigator to the screen named by Screen Id that shows the given content type and id,
 * and does nothing if either content field is empty.
 */
package unnamed;

import java.util.Hashtable;

public final class ContentScreenHandler
  implements EventHandler
{
  public final void handle(Hashtable params, Hashtable config)
  {
    String contentType = (String)params.get("Content Type");
    String contentId = (String)params.get("Content Id");
    if ((AppSettings.isEmpty(contentId)) || (AppSettings.isEmpty(contentType))) {
      return;
    }
    String screenId = (String)params.get("Screen Id");
    ScreenNavigator.instance.popToScreenWithContent(screenId, contentType, contentId);
  }
}
