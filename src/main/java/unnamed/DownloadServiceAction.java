/*
 * Asks the server for either a service download URL or an application upgrade URL, chosen by the
 * Screen Id param. It then shows a screen that depends on whether the device supports opening a
 * browser. prepareRequest fills the request fields before execute sends them. execute stores the
 * reply's first vector and its second table in fields that onResponse then reads, so onResponse
 * needs a completed execute.
 */
package unnamed;

import java.util.Hashtable;

public final class DownloadServiceAction extends AsyncCommand {
	public static TypedVector currentResult;
	private Hashtable responseParams2;

	public final void execute(Hashtable h, Hashtable config) throws Exception {
		prepareRequest(h);
		BlockingActionRunner.setAction(this);
		// Target value for a progress bar during the blocking request.
		h.put("Progressbar Target", "75");
		TypedVector request = new TypedVector();
		request.addElement(h.get("Content Type"));
		request.addElement(h.get("Content Id"));
		request.addElement(AppSettings.applicationId);
		request.addElement(AppSettings.middletVersion);
		request.addElement(h);
		request.addElement(config);
		TypedVector reply = BlockingActionRunner.request(h, request);
		BlockingActionRunner.signalDone();
		// The reply is copied back only if the caller placed a Result key.
		if (h.containsKey("Result")) {
			h.put("Result", reply);
		}
		currentResult = reply.getVector(0);
		// The second reply element carries flags such as isOpeningBrowserSupported, which
		// onResponse reads.
		responseParams2 = reply.getHashtable(1);
		AppSettings.saveRecords(currentResult);
	}

	public final void onResponse(Hashtable responseParams, Hashtable config) {
		Hashtable extraResult = responseParams2;

		String urlActived = (String) extraResult.get("isOpeningBrowserSupported");
		String screenName = (String) responseParams.get("Screen Id");
		// Any Screen Id other than the download screen takes the upgrade path.
		if (screenName.equals("cat-downloadservice screen"))
			showDownloadScreen(urlActived);
		else
			showUpgradeScreen(urlActived);

	}

	public final int getScreenCode() {
		return 219;
	}

	public final void prepareRequest(Hashtable h) {
		// The access path joins the application id and the client version with a backslash; for
		// example, 12 and 1.0 give 12\1.0.
		h.put("contentAccessPath", new StringBuffer().append(
				AppSettings.applicationId).append("\\").append(
				AppSettings.middletVersion).toString());
		if (((String) h.get("Screen Id"))
				.equals("cat-downloadservice screen")) {

			h.put("Label", "Downloading Service");
			h.put("Server Action Name",
					"GetMobiServURLAction.1");
			// Lowercased, so the stored type is cat-get service downloadurl.
			h.put("Content Type",
					"cat-Get Service downloadURL".toLowerCase());
			h.put("Content Id",
					"Get Service downloadURL".toLowerCase());
		} else {
			h.put("Label", "Requesting Upgrade");
			h.put("channelType", "GPRS");
			h.put("applicationId", "999");
			h.put("mobiServName", "SampleService");
			h.put("upgradeUrl", AppMidlet.instance
					.getAppProperty("Upgrade-URL"));
			h.put("Server Action Name",
					"GetMobiServUpgradeURLAction.1");
			h.put("Content Type",
					"cat-Upgrade Application".toLowerCase());
			h.put("Content Id",
					"Upgrade Application".toLowerCase());
		}
	}

	public final void showDownloadScreen(String urlActived) {
		// Only the exact string yes picks the browser screen; any other value shows the message
		// screen.
		if (urlActived.equals("yes")) {
			ScreenNavigator.instance.showScreen(
					"cat-download screen", currentResult
							.getVector(0));
		} else {
			ScreenNavigator.instance.showScreen(
					"cat-download message screen", currentResult
							.getVector(0));
		}
	}

	public final void showUpgradeScreen(String urlActived) {
		// The upgrade screen names are lowercased before lookup, unlike the download screen names
		// above.
		if (urlActived.equals("yes")) {
			ScreenNavigator.instance.showScreen(
					"cat-Upgrade screen".toLowerCase(),
					currentResult.getVector(0));
		} else {
			ScreenNavigator.instance.showScreen(
					"cat-Upgrade message screen".toLowerCase(),
					currentResult.getVector(0));
		}
	}
}
