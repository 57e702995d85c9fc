package unnamed;

import java.util.Hashtable;

public final class AdActionBuilder implements EventHandler {

	/**
	 * Builds one action entry per ad field that is filled in, then shows them as an "ad action"
	 * list screen.
	 */
	public final void handle(final Hashtable params, final Hashtable ctx) {
		TypedVector actions = buildAdActions();
		final TypedVector actionsList = ContentUtils.buildEntryWithChildren("", "Actions", actions);
		TypedVector container = new TypedVector();
		container.addElement(actionsList);
		TypedVector adActionScreen = ContentUtils.buildEntryWithType("ad action", "ad action",
		        2, container);
		AppConfig.applyStoreCommand(adActionScreen);
		ScreenNavigator.instance.showByName("cat-ad action list screen", adActionScreen);

	}

	/**
	 * The last component of the current screen must be an AdBanner. Element 2 of its ad data is a
	 * table of the ad's fields.
	 */
	private TypedVector buildAdActions() {
		TypedVector actions = new TypedVector();
		FormScreen currentScreen = ScreenNavigator.instance.getCurrent();
		AdBanner ad = (AdBanner) currentScreen.components[currentScreen.components.length - 1];
		TypedVector adId = ad.adItem;
		Hashtable baseAdData = (Hashtable) AdCache.instance.getAdData(ad.adItem).elementAt(2);
		baseAdData.put("AD_ID", String.valueOf(adId.getObject(0)));
		baseAdData.put("AD_TYPE", String.valueOf(adId.getObject(1).toString()));
		// Action ids: 10 SMS, 8 Info, 9 Call, 11 open URL. Entries appear in that order, and each
		// carries AD_ID, AD_TYPE and AD_LOCATION.
		if (!AppConfig.isEmpty((String) baseAdData.get("SMS_NUMBER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(10));
			ctx.put("SMS_NUMBER", baseAdData.get("SMS_NUMBER"));
			ctx.put("SMS_TEXT", baseAdData.get("SMS_TEXT"));
			actions.addElement(ContentUtils.buildEntry("Send SMS", null, null, ctx));
		}
		if (!AppConfig.isEmpty((String) baseAdData.get("INFO_HEADER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(8));
			ctx.put("INFO_HEADER", baseAdData.get("INFO_HEADER"));
			ctx.put("INFO_DESCRIPTION", baseAdData.get("INFO_DESCRIPTION"));
			actions.addElement(ContentUtils.buildEntry("Info", null, null, ctx));
		}
		if (!AppConfig.isEmpty((String) baseAdData.get("PHONE_NUMBER"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(9));
			ctx.put("PHONE_NUMBER", baseAdData.get("PHONE_NUMBER"));
			actions.addElement(ContentUtils.buildEntry("Call", null, null, ctx));
		}
		if (!AppConfig.isEmpty((String) baseAdData.get("URL"))) {
			Hashtable ctx = copyAdFields(baseAdData);
			ctx.put("ACTION_ID", String.valueOf(11));
			ctx.put("URL", baseAdData.get("URL"));
			actions.addElement(ContentUtils.buildEntry("Open WAP", null, null, ctx));
		}
		return actions;
	}

	/**
	 * Each action gets its own table, so the fields added for one action do not leak into another.
	 */
	private Hashtable copyAdFields(Hashtable table) {
		Hashtable copy = new Hashtable();
		copy.put("AD_ID", table.get("AD_ID"));
		copy.put("AD_TYPE", table.get("AD_TYPE"));
		copy.put("AD_LOCATION", table.get("AD_LOCATION"));
		return copy;
	}
}
