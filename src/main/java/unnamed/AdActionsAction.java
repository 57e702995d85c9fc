/*
 * Builds a menu of actions for the ad shown on the current form screen and opens it as its own
 * list screen. buildAdActions turns the ad's filled contact fields into entries, and handle wraps
 * them in one "Actions" section, stores the content record and shows it.
 */
package unnamed;

import java.util.Hashtable;

public final class AdActionsAction implements CommandHandler {
	public final void handle(Hashtable action, Hashtable data) {
		TypedVector contentList = buildAdActions();
		TypedVector section = ContentHelper.newContentWithItems("", "Actions",
				contentList);

		TypedVector sectionList = new TypedVector();

		sectionList.addElement(section);

		TypedVector content = ContentHelper.newContentWithType("ad action",
				"ad action", 2, sectionList);
		AppSettings.storeRecord(content);
		ScreenNavigator.instance.showScreen("cat-ad action list screen",
				content);
	}

	private TypedVector buildAdActions() {
		TypedVector contentList = new TypedVector();

		// Precondition: the current screen is a FormScreen whose last component is an AdWidget,
		// otherwise the casts throw ClassCastException.
		FormScreen screen = (FormScreen) ScreenNavigator.instance
				.currentScreen();
		Widget components[] = screen.components;
		AdWidget ad = (AdWidget) components[components.length - 1];
		TypedVector slot = ad.adSlot;

		// Element 2 of the ad details is the ad's field table; AD_ID and AD_TYPE are written into
		// that same table so copyAdFields can pass them on to every entry.
		Hashtable entry = (Hashtable) AdStore.instance
				.getAdDetails(ad.adSlot).elementAt(2);
		entry.put("AD_ID", String.valueOf(slot.getObject(0)));
		entry.put("AD_TYPE", String.valueOf(slot.getObject(1)
				.toString()));

		// The checks run in a fixed order, so entries read Send SMS (ACTION_ID 10), Info (8), Call
		// (9), Open WAP (11), each skipped when its field is empty; with all four empty the
		// section has no items.
		if (!AppSettings.isEmpty((String) entry
				.get("SMS_NUMBER"))) {
			Hashtable data = copyAdFields(entry);
			data.put("ACTION_ID", String
					.valueOf(10));
			data.put("SMS_NUMBER", entry
					.get("SMS_NUMBER"));
			data.put("SMS_TEXT", entry
					.get("SMS_TEXT"));
			contentList.addElement(ContentHelper.newContentWithData("Send SMS",
					null, null, data));
		}
		if (!AppSettings.isEmpty((String) entry
				.get("INFO_HEADER"))) {
			Hashtable data = copyAdFields(entry);
			data.put("ACTION_ID", String
					.valueOf(8));
			data.put("INFO_HEADER", entry
					.get("INFO_HEADER"));
			data.put("INFO_DESCRIPTION", entry
					.get("INFO_DESCRIPTION"));
			contentList.addElement(ContentHelper.newContentWithData("Info",
					null, null, data));
		}

		if (!AppSettings.isEmpty((String) entry
				.get("PHONE_NUMBER"))) {
			Hashtable data = copyAdFields(entry);
			data.put("ACTION_ID", String
					.valueOf(9));
			data.put("PHONE_NUMBER", entry
					.get("PHONE_NUMBER"));
			contentList.addElement(ContentHelper.newContentWithData("Call",
					null, null, data));
		}
		if (!AppSettings.isEmpty((String) entry.get("URL"))) {
			Hashtable data = copyAdFields(entry);
			data.put("ACTION_ID", String
					.valueOf(11));
			data.put("URL", entry
					.get("URL"));
			contentList.addElement(ContentHelper.newContentWithData("Open WAP",
					null, null, data));
		}
		return contentList;
	}

	/**
	 * A fresh table per entry keeps each action's extra keys apart from the others and from the
	 * shared ad table; Hashtable rejects null values, so the source must hold all three keys.
	 */
	private Hashtable copyAdFields(Hashtable source) {
		Hashtable adData = new Hashtable();
		adData.put("AD_ID", source.get("AD_ID"));
		adData.put("AD_TYPE", source
				.get("AD_TYPE"));
		adData.put("AD_LOCATION", source
				.get("AD_LOCATION"));
		return adData;
	}

}
