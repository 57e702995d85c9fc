/*
 * Opens the home screen content by dispatching action 101 with a new table flagged
 * "UseTxHomeScreen".
 */
package unnamed;

import java.util.Hashtable;

/**
 * Opens the home screen content named in the action.
 */
public final class OpenContentHandler implements Action	{

	public final void handle(Hashtable action, Hashtable response){	
		Hashtable mainTable = action;

		// The table holds the home screen id, type and content id taken from the action, and
		// nothing else from it.
		Hashtable contentTable = new Hashtable();
		contentTable.put("UseTxHomeScreen", "");
		contentTable.put("Screen Id", mainTable.get(ScreenRouter2.homeScreenIdKey));
		contentTable.put("Content Type", mainTable.get(ScreenRouter2.homeScreenTypeKey));
		contentTable.put("Content Id", mainTable.get(ScreenRouter2.homeScreenContentKey));
		RequestDispatcher.dispatch(101, contentTable);
	}
}
