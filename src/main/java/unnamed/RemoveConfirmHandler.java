/*
 * Asks the user to confirm removal of the item named by the "Identity" key, or shows "No Data
 * Found" when the key is absent.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Shows a {@link MessageScreen} asking for confirmation before removing the selected item.
 */
public final class RemoveConfirmHandler implements Action	{
			
		public final void handle(Hashtable action, Hashtable response){
			
			Hashtable mainTable = action;
			AppSettings.copyHashtable(response, mainTable);

			if(!mainTable.containsKey("Identity")){
				MessageScreen messageScreen = new MessageScreen("Info", 1, "No Data Found", 1);
								
				ScreenNavigator.instance.switchScreen(messageScreen);	
				return;
			}
			
			// Action 12 carries no table; action 208 carries the action table, including its
			// "Identity", after the copyHashtable call.
			TypedVector negativeAction = RequestDispatcher.buildRequest(12, null);
			TypedVector positiveAction = RequestDispatcher.buildRequest(208, mainTable);
			MessageScreen messageScreen = new MessageScreen("Confirmation", 3, "Are you sure you want to remove?", negativeAction, positiveAction, 1);
			
			ScreenNavigator.instance.switchScreen(messageScreen);
		}
	}
