package unnamed;

import java.util.Hashtable;

/**
 * Dispatches the next action when the "war" record store exists, otherwise shows the screen given by the DAScreen_ScreenID,
 * DAScreen_ContentType and DAScreen_ContentID parameters.
 * 
 */
public final class DaScreenHandler implements CommandHandler {

	public final void handle(Hashtable params, Hashtable response) {
		String contentType = (String) params.get("Content Type");
		String contentId = (String) params.get("Content Id");
		String screenId = (String) params.get("Screen Id");
		// When the "war" store opens, Next_ActionID must hold a numeric string. Otherwise the
		// DAScreen_ values are dispatched as action 3, and absent type or id keys are left out so
		// the screen is shown without content.
		if (RecordStoreManager.openStore("war")) {
			RequestDispatcher.dispatch(Integer.parseInt((String) params.get("Next_ActionID")), params);
		} else {
			String reqScreenId = (String) params.get("DAScreen_ScreenID");
			String reqScreenType = (String) params.get("DAScreen_ContentType");
			String reqContentId = (String) params.get("DAScreen_ContentID");

			Hashtable commandParams = new Hashtable();

			commandParams.put("Screen Id", reqScreenId);

			if (reqScreenType != null) {
				commandParams.put("Content Type", reqScreenType);
			}

			if (reqContentId != null) {
				commandParams.put("Content Id", reqContentId);
			}

			// dispatching as show screen.
			RequestDispatcher.dispatch(3, commandParams);
		}
	}
}
