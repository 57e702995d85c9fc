package unnamed;

import java.util.Hashtable;

/**
 * Checks that the comma-separated seats in selectSeat match nooftickets in number; a mismatch
 * shows the action's errorMessage, a match dispatches "After Validation ActionId", or request 3
 * when that is unset.
 */
public final class SeatSelectionValidator implements CommandHandler {
	public String seatSeparator = ",";

	public final void handle(Hashtable action, Hashtable data) {
		String selectedValues = (String) data.get("selectSeat");
		String seatCount = (String) data.get("nooftickets");
		String selectedseats[] = AppSettings.splitString(selectedValues,
				seatSeparator);
		int numberOfSeats = Integer.parseInt(seatCount);
		// E.g. "A1,A2" with nooftickets "3" gives 2 != 3 and the error; nooftickets must be
		// numeric or parseInt throws.
		if (numberOfSeats != selectedseats.length) {
			MessageScreen screen = new MessageScreen(
					"Error",
					1,
					(String) action.get("errorMessage"),
					2);
			screen.show();
			return;
		}
		if (action.get("After Validation ActionId") != null) {
			RequestDispatcher
					.dispatch(
							Integer
									.parseInt((String) action
											.get("After Validation ActionId")),
							action);
		} else {
			RequestDispatcher.dispatch(3, action);
		}
	}
}
