package unnamed;

public final class Screens extends AppSettings {

	public static String changePinScreen = "change pin screen";
	public static String unlockScreen = "unlock screen";
	public static String loginScreen = "login screen";

	public static String pcwScreen = "pcw";

	public static final void navigate(String screenName) {

		// Both singletons are replaced, so state held by any earlier instances, such as
		// retryCount, is lost.
		NetworkService.setInstance(new HttpTransport()); // singleton sets HttpTransport instance
		ActionHandler.setInstance(new ActionHandler()); // Singleton API sets ActionHandler instance to a new instance
		
	}
	
}
