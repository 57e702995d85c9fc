package unnamed;

public class GprsApplication extends AppMidlet {

	public GprsApplication() {
		// Device info, the fallback factory and the piggyback instance are set in the constructor,
		// before onReady runs.
		DeviceInfo.loadDeviceInfo();
		ElementCreator.setFallbackFactory(new ActionFactory());
		PiggybackManager.setInstance(new ResponseMessage());
	}

	public void onReady() {

		Screens.navigate("GPRS");

		// Runs after navigating to GPRS. Each screen name becomes the prefix, a dash, then the
		// name: prefix P and name N give "P-N".
		if (AppSettings.catalogPrefix != null) {

			// Change Default GPRS Screen Name
			Screens.changePinScreen = AppSettings.catalogPrefix + "-"
					+ Screens.changePinScreen;

			Screens.loginScreen = AppSettings.catalogPrefix + "-"
					+ Screens.loginScreen;

			Screens.unlockScreen = AppSettings.catalogPrefix + "-"
					+ Screens.unlockScreen;

			Screens.pcwScreen = AppSettings.catalogPrefix + "-"
					+ Screens.pcwScreen;

		}

	}

	/**
	 * Creates the loader for the application.
	 * 
	 * @return a new LaunchAction instance
	 */

	public AppUpgrader createLoader() {
		return new LaunchAction();
	}

}
