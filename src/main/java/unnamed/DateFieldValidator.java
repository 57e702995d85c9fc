package unnamed;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Checks a ddMMyyyy date field and either shows the action's error message or dispatches the next
 * action with the action table. The year must lie between 150 years ago and the current year, and
 * the date may not be in the future.
 */
public final class DateFieldValidator implements CommandHandler {

	public static String fieldNameKey = "fieldname";
	public static String errorMessageKey = "errorMsgForDate";
	public static String nextActionKey = "next action id";

	public final void handle(Hashtable action, Hashtable data) {
		String dateName = (String) action.get(fieldNameKey);
		String dateValue = (String) data.get(dateName);
		Calendar calendar = Calendar.getInstance();
		int minYear = calendar.get(Calendar.YEAR) - 150;
		int maxYear = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		if (!isValidDate(dateValue, minYear, maxYear, day, month)) {
			MessageScreen screen = new MessageScreen(
					"Error",
					1,
					(String) action.get(errorMessageKey),
					1);
			ScreenNavigator.instance.switchScreen(screen);
			return;
		}

		// Requires a numeric "next action id" entry, otherwise parseInt throws.
		int nextActionId = Integer.parseInt((String) action.get(nextActionKey));
		RequestDispatcher.dispatch(nextActionId, action);
	}

	public static final boolean isValidDate(String date, int minYear,
			int maxYear, int currentDay, int currentMonth) {
		if (date == null || date.length() == 0) {
			return false;
		}
		int year;
		try {
			// The year is everything after the first four characters, e.g. "05111990" gives 1990;
			// a shorter or non-numeric string returns false.
			year = Integer.parseInt(date.trim().substring(4));
		} catch (Exception e) {
			return false;
		}
		if ((year < minYear) || (year > maxYear)) {
			return false;
		}
		if (!isValidDay(date, currentDay, currentMonth, maxYear)) {
			return false;
		}
		return true;
	}

	public static final boolean isValidDay(String date, int currentDay,
			int currentMonth, int currentYear) {
		date = date.trim();
		try {
			int day = Integer.parseInt(date.substring(0, 2));
			int month = Integer.parseInt(date.substring(2, 4));
			int year = Integer.parseInt(date.substring(4));
			// The future check only applies in the current year, e.g. on 15 March 2024 "20032024"
			// fails because day 20 > 15.
			if (year == currentYear) {
				if (month > currentMonth) {
					return false;
				}
				if (month == currentMonth && day > currentDay) {
					return false;
				}
			}
			if ((day < 1) || (day > 31) || (month < 1) || (month > 12)) {
				return false;
			}
			if ((month == 4) || (month == 6) || (month == 9) || (month == 11)) {
				if (day > 30) {
					return false;
				}
			}
			// Leap rule: 2000 allows 29 February, while 1900 and 2023 do not.
			if (month == 2) {
				if (((year % 4 == 0) && (year % 100 != 0))
						|| (year % 400 == 0)) {
					if (day > 29) {
						return false;
					}
				} else {
					if (day > 28) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
