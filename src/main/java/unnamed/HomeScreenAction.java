/*
 * After an upgrade, a DeviceInfo status of 0 only enables the splash. Any other status stores a
 * startup screen: the login screen when the device is active, otherwise the app's homeScreen
 * property.
 */
package unnamed;

public final class HomeScreenAction extends UpgradeCleaner {
	public HomeScreenAction() {
		DeviceInfo.loadDeviceInfo();
	}

	public final void onUpgraded() {
		if (DeviceInfo.getStatus() == 0) {
			AppMidlet.splashEnabled = true;
		} else {
			navigateHome();
		}
	}

	private void navigateHome() {
		if (DeviceInfo.isActive()) {
			AppSettings.storeStartupConfig(Screens.loginScreen, null, null);
		} else {
			AppSettings.storeStartupConfig(AppMidlet.instance.getAppProperty("homeScreen"), "main", "main");
		}
	}
}
