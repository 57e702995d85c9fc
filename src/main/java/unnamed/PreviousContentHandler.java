package unnamed;

import java.util.Hashtable;

/**
 * Reloads the previous content and dispatches the next action. Request must
 * have "Previous Content Type" and "Previous Content Id".
 */
public final class PreviousContentHandler implements Action {

	private String nextActionKey = "NextActionId";
	private String errorMessageKey = "errorMessage";

	/**
	 * The action type is not used.
	 */
	public PreviousContentHandler(int actionType) {
	}

	public final void handle(Hashtable request, Hashtable response) {
		try {
			TypedVector topLevel = loadPreviousContent(request);
			// Element 3 of the loaded record carries the encoded data at bytes index 1. After
			// decoding, element 2 is the screen rows. Content never kept has no record, so no rows.
			TypedVector data = topLevel == null ? null : topLevel.getVector(3);
			TypedVector decoded = data == null ? null : TylvCodec.decode(data
					.getBytes(1));
			TypedVector screenrows = decoded == null ? null : decoded.getVector(2);

			// With no rows, the request's error message is shown and nothing is dispatched.
			if (screenrows == null) {
				MessageScreen error = new MessageScreen("Error",
						1, (String) request
								.get(errorMessageKey), 2);
				error.show();
				return;
			}

			if (request.get(nextActionKey) != null) {
				// A present NextActionId leads to action 21, not to the id itself.
				RequestDispatcher.dispatch(21, request);
			}

			else {
				RequestDispatcher.dispatch(3,
						request);
			}

		} catch (ServiceException se) {
			// Failures are only printed. The user sees no message and nothing is dispatched.
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the previous content from the record store, or from
	 * AppSettings when it is not stored.
	 */
	public final static TypedVector loadPreviousContent(Hashtable request)
			throws ServiceException, Exception {

		String category = (String) request.get("Previous Content Type");
		String id = (String) request.get("Previous Content Id");

		TypedVector content = null;

		// The cache for this content is dropped before reading.
		AppSettings.invalidateCache(category, id);

		if (RecordStoreManager.openStore(category)) {
			// Looked up by the hash of the content id. If the store doesn't open or the record is
			// missing, AppSettings.loadContent is used.
			content = RecordStoreManager.getRecord(category, AppSettings
					.hashString(id));
		}

		if (content == null) {
			content = AppSettings.loadContent(category, id);
		}

		return content;
	}

}
