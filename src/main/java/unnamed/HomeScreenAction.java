package unnamed;

public final class HomeScreenAction extends UpgradeCleaner {
	public HomeScreenAction() {
		DeviceInfoStore.loadDeviceInfo();
	}

	/**
	 * A status of 0 flags a fresh start. Any other status stores a startup screen instead.
	 */
	public final void onUpgraded() {
		if (DeviceInfoStore.getStatus() == 0) {
			MainMidlet.freshStart = true;
		} else {
			navigateHome();
		}
	}

	private void navigateHome() {
		if (DeviceInfoStore.isActiveStatus()) {
			AppConfig.storeStartupConfig(ScreenIds.loginScreen, null, null);
		} else {
			AppConfig.storeStartupConfig(MainMidlet.instance.getAppProperty("homeScreen"), "main", "main");
		}
	}
}
