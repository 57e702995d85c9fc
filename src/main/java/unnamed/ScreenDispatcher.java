package unnamed;

import java.util.Hashtable;

/**
 * Some of the items logic is specific on record store and screen. So we need to write specific logic for some of the commands.
 * 
 */
public final class ScreenDispatcher implements CommandHandler, Runnable {
	/**
	 * Fixed at construction and selects the branch in handle. params is kept only for run, in
	 * action 6.
	 */
	private int action;
	private Hashtable params;

	public ScreenDispatcher(int action) {
		this.action = action;
	}

	public final void handle(Hashtable params, Hashtable response) {
		try {
			// Unknown action codes do nothing.
			switch (action) {

			case 1:
				// Action 1 ends the application through quit.
				exitMidlet();
				break;
			case 2:
				// Go back to the previous screen
				ScreenNavigator.instance.goBack();
				break;
			case 3:
				showScreen(params);
				break;
			case 4:
				AppSettings.showProgressBar(params);
				break;
			case 5:
				ScreenNavigator.instance.popToScreen((String) params.get("Screen Id"));
				break;
			case 6:
				showScreen(params);
				this.params = params;
				// The screen is shown first, then the thread saves it as startup config once
				// navigation is enabled.
				Thread demon = new Thread(this);
				demon.start();
				break;
			case 7:
				// Forces a selection on the current screen
				FormScreen formScreen = ScreenNavigator.instance.currentScreen();
				formScreen.forwardKey(13);
				break;
			case 8:
				showInfo(params);
				break;
			case 12:
				ScreenNavigator.instance.reloadPreviousScreen();
				break;
			case 22:
				showCurrentScreen(params);
				break;
			case 49:
				deleteChar(params);
				break;
			default:
				break;

			}
		} catch (ServiceException se) {
			// we just re-throw the same exception with its details.
			throw se.addDetail("Screen Cannot be Shown. Please Contact Customer Support. " + action);
		} catch (Exception e) {
			// Any other failure, including a non-numeric Client Action Id, becomes a
			// ServiceException carrying the action code.
			ServiceException se = new ServiceException(e.getMessage());
			se.addDetail("Screen Cannot be Shown. Please Contact Customer Support. " + action);
			throw se;
		}

	}

	private void exitMidlet() {

		AppMidlet.instance.quit();
	}

	private void showScreen(Hashtable params) throws ServiceException, Exception {
		String screenId = (String) params.get("Screen Id");
		String contentType = (String) params.get("Content Type");
		String contentId = (String) params.get("Content Id");
		// Without both content type and id, the screen is shown with no content.
		if (AppSettings.isEmpty(contentType) || AppSettings.isEmpty(contentId)) {
			ScreenNavigator.instance.showScreen(screenId, null);
			return;
		}
		// Get the next content record
		TypedVector nextVector = AppSettings.loadItem(params);
		if (nextVector != null) {
			ScreenNavigator.instance.showScreen(screenId, nextVector);
		} else {
			// Screen message is missing.
			// If an error message is present in params, display it.
			if (params.containsKey("Error Message")) {
				String errMessage = (String) params.get("Error Message");
				String errTitle = "Error";
				if (params.containsKey("Error Title")) {
					errTitle = (String) params.get("Error Title");
				}
				MessageScreen msgScr = new MessageScreen(errTitle, 1, errMessage, 1);
				msgScr.show();
				return;
			} else {
				// With no content and no error message, the request is dispatched as the given
				// client action, defaulting to 21.
				int clientActionId = 21;
				if (params.containsKey("Client Action Id")) {
					clientActionId = Integer.parseInt((String) params.get("Client Action Id"));
				}
				RequestDispatcher.dispatch(clientActionId, params);
			}
		}
	}

	private void showCurrentScreen(Hashtable params) {
		FormScreen currentScreen = ScreenNavigator.instance.currentScreen();
		// The current screen's name, title and subtitle are sent as screen id, content type and
		// content id.
		params.put("Screen Id", currentScreen.screenName);
		params.put("Content Type", currentScreen.title);
		params.put("Content Id", currentScreen.subtitle);
		RequestDispatcher.dispatch(21, params);
	}

	private static void showInfo(Hashtable params) {
		String infoTitle = (String) params.get("INFO_HEADER");
		String infoDesc = (String) params.get("INFO_DESCRIPTION");

		// A null header becomes a single space. The description is passed on as is.
		if (infoTitle == null) {
			infoTitle = " ";
		}

		TypedVector okParams = RequestDispatcher.buildRequest(12, null);

		// Now populate the message screen and show it on the screen.
		MessageScreen messageScreen = new MessageScreen(infoTitle, 1, infoDesc, okParams, null, 1);
		messageScreen.show();
	}

	/**
	 * Waits until the app is locked or navigation is enabled; when navigation is enabled, stores the screen as startup config.
	 */
	public final void run() {
		// Polls every 5 ms with no time limit. If the app locks first, nothing is stored.
		while (!AppSettings.locked && !AppSettings.navigationEnabled) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException inte) {

			} catch (OutOfMemoryError ofme) {

			}
		}
		if (AppSettings.navigationEnabled) {
			AppSettings.storeStartupConfig((String) params.get("Screen Id"), (String) params.get("Content Type"),
					(String) params.get("Content Id"));
		}

	}

	public final void deleteChar(Hashtable data) {
		// Fails with ClassCastException unless the current item is a TextInputWidget.
		TextInputWidget textInput = (TextInputWidget) ScreenManager.getInstance().currentItem();
		textInput.deleteChar();
	}
}
