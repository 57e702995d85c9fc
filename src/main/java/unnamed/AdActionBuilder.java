/*
 * Builds an action menu for the ad banner on the current screen and shows it. buildAdActions adds
 * one entry for each non-empty field among SMS number, info header, phone number and URL. Each
 * entry gets its own table from copyAdFields plus an ACTION_ID and the fields that action needs.
 * handle wraps the entries in an "Actions" list, stores the result and shows it on the ad action
 * list screen.
 */
package unnamed;

import java.util.Hashtable;

public final class AdActionBuilder implements EventHandler {

	public final void handle(final Hashtable params, final Hashtable ctx) {
		TypedVector actions = buildAdActions();
		final TypedVector actionsList = ContentHelper.newContentWithItems("", "Actions", actions);
		TypedVector container = new TypedVector();
		container.addElement(actionsList);
		TypedVector adActionScreen = ContentHelper.newContentWithType("ad action", "ad action",
		        2, container);
		AppSettings.storeRecord(adActionScreen);
		ScreenNavigator.instance.showScreen("cat-ad action list screen", adActionScreen);

	}

	private TypedVector buildAdActions() {
		TypedVector actions = new TypedVector();
		FormScreen currentScreen = ScreenNavigator.instance.currentScreen();
		// The banner must be the last component of the current screen; any other type there fails
		// this cast.
		AdBanner ad = (AdBanner) currentScreen.components[currentScreen.components.length - 1];
		TypedVector adId = ad.adItem;
		Hashtable baseAdData = (Hashtable) AdStore.instance.getAdDetails(ad.adItem).elementAt(2);
		baseAdData.put("AD_ID", String.valueOf(adId.getObject(0)));
		baseAdData.put("AD_TYPE", String.valueOf(adId.getObject(1).toString()));
		// Entries always come in this order: SMS, Info, Call, Open WAP. An ad with only
		// PHONE_NUMBER and URL yields two entries, Call then Open WAP.
		if (!AppSettings.isEmpty((String) baseAdData.get("SMS_NUMBER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(10));
			ctx.put("SMS_NUMBER", baseAdData.get("SMS_NUMBER"));
			ctx.put("SMS_TEXT", baseAdData.get("SMS_TEXT"));
			actions.addElement(ContentHelper.newContentWithData("Send SMS", null, null, ctx));
		}
		if (!AppSettings.isEmpty((String) baseAdData.get("INFO_HEADER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(8));
			ctx.put("INFO_HEADER", baseAdData.get("INFO_HEADER"));
			ctx.put("INFO_DESCRIPTION", baseAdData.get("INFO_DESCRIPTION"));
			actions.addElement(ContentHelper.newContentWithData("Info", null, null, ctx));
		}
		if (!AppSettings.isEmpty((String) baseAdData.get("PHONE_NUMBER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(9));
			ctx.put("PHONE_NUMBER", baseAdData.get("PHONE_NUMBER"));
			actions.addElement(ContentHelper.newContentWithData("Call", null, null, ctx));
		}
		if (!AppSettings.isEmpty((String) baseAdData.get("URL"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(11));
			ctx.put("URL", baseAdData.get("URL"));
			actions.addElement(ContentHelper.newContentWithData("Open WAP", null, null, ctx));
		}
		return actions;
	}

	/**
	 * Each action gets a fresh table holding the shared ad keys. Hashtable.put rejects null
	 * values, so AD_LOCATION must already be in the source table.
	 */
	private Hashtable copyAdFields(Hashtable table) {
		Hashtable copy = new Hashtable();
		copy.put("AD_ID", table.get("AD_ID"));
		copy.put("AD_TYPE", table.get("AD_TYPE"));
		copy.put("AD_LOCATION", table.get("AD_LOCATION"));
		return copy;
	}
}
