/*
 * Starts the application, shows a splash, builds the first form screen and, on quit, shows an exit
 * ad before shutting down. The constructor loads properties, runs the upgrade, starts the splash
 * task and loads the theme; startApp then builds the start screen, waits for the splash task and
 * swaps the screen in. Startup errors in either step are shown on a MessageScreen, and that screen
 * being current stops startApp from building the start screen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point. run() is called by quit to show the exit ad and save the ad index
 * before its wait.
 */
public class AppMidlet extends MIDlet implements Runnable {

	public static AppMidlet instance;

	/**
	 * Cleared when a "startupscreen" record store exists: the start screen then comes from that
	 * record instead of the StartUpScreenId and StartUpContentId properties, and the splash shows
	 * ad image (3, 1) instead of the splashAtStartUp resource.
	 */
	public static boolean splashEnabled = true;
	
	public Display display;
	/**
	 * Set after the first full startup and cleared by destroyApp, so a resumed startApp skips the
	 * startup steps.
	 */
	public boolean started;

	/**
	 * showStartScreen awaits this task before replacing the splash, then resets it.
	 */
	private  AsyncResult splashTask;

	private static MainCanvas canvas = MainCanvas.getInstance();
	private ScreenNavigator navigator = ScreenNavigator.instance;

	public AppMidlet() {
		try {

			display = Display.getDisplay(this);
			instance = this;
			display.setCurrent(canvas);
			AppSettings.loadAppProperties();
			//переписываем флаг - не выводить в этот раз загрузочный экран
			checkStartupFlag();
			AppUpgrader upgrader = createLoader();
			upgrader.runUpgrade();
			initSplashTask();
			splashTask.execute(new ResultTask() {
				public final Object call() throws Exception {
					// A failure while loading the splash is ignored; startup goes on without it.
					try {
						if (splashEnabled) {
							String splashAtStartUp = AppSettings
									.getProperty("splashAtStartUp");
							if (splashAtStartUp != null) {
								byte[] splash = AppSettings
										.readResource("/" + splashAtStartUp);
								Image image = Image.createImage(splash, 0,
										splash.length);
								setSplashImage(AppMidlet.this, image);
							}
						} else {
							
							setSplashImage(AppMidlet.this,
									AdStore.instance.getAdImage(3, 1));
						}
					} catch (Exception e) {

					}
					return null;
				}
			});
			this.loadTheme();

		} catch (ServiceException e) {
			e.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen screen = new MessageScreen(e, 1);
			navigator.switchScreen(screen);
		} catch (Exception e) {
			ServiceException exception = new ServiceException(
					255L, e.getMessage());
			exception
					.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen screen = new MessageScreen(exception,
					1);
			navigator.switchScreen(screen);
		}catch (OutOfMemoryError oome) {
			try {
				MessageScreen screen =  new MessageScreen("Error", 1, "Insufficient Memory. Please close some applications and try again.", RequestDispatcher.buildRequest(1, null), null, 1);
				screen.show();
			} catch (Exception e1) {
				// If even the memory message cannot be shown, the original error is rethrown.
				throw oome;
			}
		}
	}

	public AppUpgrader createLoader() {
		return new AppUpgrader();
	}

	public final void startApp() throws MIDletStateChangeException {
		try {
			
			if (!started) {

				// A MessageScreen here means the constructor already failed and reported it, so
				// the start screen is not built over it; onReady and the network default still
				// run.
				if (!(navigator.currentScreen() instanceof MessageScreen)) {
					AppSettings.applyConfigOverrides();

					showStartScreen();
					AppSettings.loadSettings();
					PiggybackManager.sendDisplayProfile();
					if(splashEnabled){
						AppSettings.storeStartupConfig(
								AppSettings
										.getProperty("StartUpScreenId"),
								AppSettings.startupId, AppSettings
										.getProperty("StartUpContentId"));
					}
					navigator.currentScreenName = AppSettings
							.getProperty("homeScreen");
					started = true;
				}
				onReady();
				// The HTTP transport is only a default; an instance set earlier is kept.
				if (NetworkService.getInstance() == null) {
					NetworkService.setInstance(new HttpTransport());
				}
			}
		} catch (ServiceException e) {
			e.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen screen = new MessageScreen(e, 1);
			navigator.switchScreen(screen);
		} catch (Exception e) {
			ServiceException exception = new ServiceException(
					255L, e.getMessage());
			exception
					.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen screen = new MessageScreen(exception,
					1);
			navigator.switchScreen(screen);
		}catch (OutOfMemoryError oome) {
			try {
				MessageScreen screen =  new MessageScreen("Error", 1, "Insufficient Memory. Please close some applications and try again.", RequestDispatcher.buildRequest(1, null), null, 1);
				screen.show();
			} catch (Exception e1) {
				throw oome;
			}
		}
	}

	public void onReady() {
	}

	private void loadTheme() {
		// false means no stored theme, so the theme comes from the resource named by the "theme"
		// property plus ".thm"; otherwise record 1 of the "theme" store is used.
		if (!RecordStoreManager.openStore("theme")) {
			UiTheme.initialize(AppSettings.loadResourceRecord(AppSettings
					.getProperty("theme"),
					".thm"));
		} else {
			UiTheme.initialize(RecordStoreManager.getRecord(
					"theme", 1L));
		}
	}

	private void showSplash(Image image) {
		SplashScreen splashScreen = new SplashScreen(image);
		ScreenNavigator.instance.switchScreen(splashScreen);
	}

	/**
	 * Errors, OutOfMemoryError included, are swallowed so quit always reaches its wait and
	 * destroyApp; with no ad image only the index is saved.
	 */
	public final void run() {
		try{
		Image ad = AdStore.instance.getAdImage(3, 8);

		if (ad != null) {
			showSplash(ad);
		}
		AdStore.instance.saveIndex();
		}catch(Exception e){
		}catch (OutOfMemoryError e) {
		}

	}

	/**
	 * forceOffline doubles as a guard: a second call returns at once, and showStartScreen no
	 * longer switches screens. The wait tops the exit ad up to maxCachedAds seconds from the call,
	 * e.g. maxCachedAds 3 and run taking 1200 ms sleep 1800 ms; if run took longer there is no
	 * sleep.
	 */
	public final void quit() {
		try {
			if (AppSettings.forceOffline) {
				return;
			}
			AppSettings.forceOffline = true;
			long time = System.currentTimeMillis();

			// On the calling thread: MicroEmulator's flushGraphics waits for its event thread,
			// where a key press calls quit and the wait below sleeps.
			run();
			long timeout = (AdStore.maxCachedAds * 1000)
					- (System.currentTimeMillis() - time);
			if (timeout > 0) {
				Thread.sleep(timeout);
			}
			destroyApp(false);
		} catch (Exception e) {
			// A failure in the wait or destroyApp is rethrown as a ServiceException, so
			// notifyDestroyed is not reached.
			throw new ServiceException(e.getMessage());
		}
		notifyDestroyed();

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		AppSettings.releaseStores();
		AdStore.persistLog();
		RecordStoreManager.attachStore(ScreenNavigator.instance.screenStore);
		started = false;
	}

	/**
	 * Holds ad image (3, 2) for maxCachedAds seconds; returns at once when there is no such image.
	 */
	public static final void showSplashFrame() throws InterruptedException {
		Image ad = AdStore.instance.getAdImage(3, 2);
		if (ad != null) {
			AppMidlet.instance.showSplash(ad);
			Thread.sleep(AdStore.maxCachedAds * 1000);
		}
	}

	/**
	 * Startup info slots are screen id, content store name and content id. Content is read from
	 * the store named in slot 1 under the hash of slot 2, falling back to the
	 * "<slot1>_<slot2>.cnt" resource, and stays null when slot 2 is null; the screen comes from
	 * the screen store under the hash of slot 0, else "<slot0>.scr".
	 */
	public final void showStartScreen(){

		TypedVector screen = null;
		TypedVector content = null;
		TypedVector startupScreenInfo = null;
		try{
			if(splashEnabled){
				startupScreenInfo = createStartupScreenInfo();
			}else{
				startupScreenInfo = RecordStoreManager.getRecord(
						"startupscreen", AppSettings
								.hashString("startupscreen"));
			}
			if(startupScreenInfo.getString(2)!=null){
			content = RecordStoreManager.getRecord(
					startupScreenInfo.getString(1), AppSettings
							.hashString(startupScreenInfo.getString(2)));
			if (content == null) {
				String contentName = startupScreenInfo.getString(1)
						+ "_"
						+ startupScreenInfo.getString(2);
				content = AppSettings.loadResourceRecord(contentName,
						".cnt");

			}
			}
			screen = RecordStoreManager
					.getRecord(navigator.screenStore, AppSettings
							.hashString(startupScreenInfo.getString(0)));
			if (screen == null) {
				String screenName = startupScreenInfo.getString(0);
				screen = AppSettings.loadResourceRecord(screenName,
						".scr");

			}
			FormScreen startupScreen = new FormScreen(screen, content);

			// Waiting here keeps the splash up until the splash task ends; the splash is then
			// disposed as the current screen.
			if(splashTask!=null){
				splashTask.await();
				splashTask.reset();
			}	
			if(navigator.currentScreen()!=null){
				navigator.currentScreen().dispose();
			}
			if(!AppSettings.forceOffline){
				navigator.switchScreen(startupScreen);
			}
		}
		catch(ServiceException e){
			throw e;
		}catch(Exception e){
			throw new ServiceException(
					102L,
					"Error while showing Screen :" + startupScreenInfo.getString(0),
					1);
		}
	}
	
	/**
	 * Without StartUpContentId, slots 1 and 2 are null, so showStartScreen loads no content.
	 */
	private TypedVector createStartupScreenInfo(){
		TypedVector startup = new TypedVector();
		startup.addElement(AppSettings
				.getProperty("StartUpScreenId"));
		if (AppSettings.getProperty("StartUpContentId") != null) {
			startup.addElement(AppSettings.startupId);
			startup.addElement(AppSettings
					.getProperty("StartUpContentId"));
		} else {
			startup.addElement(null);
			startup.addElement(null);
		}
		return startup;
	}
	
	private void checkStartupFlag() {
		if (RecordStoreManager.openStore("startupscreen")) {
			splashEnabled=false;
		}
	}
	private void initSplashTask(){
		splashTask = new AsyncResult();
	}
	public static final void setSplashImage(AppMidlet mid, Image image){
		mid.showSplash(image);
	}
}
