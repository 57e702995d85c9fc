/*
 * Entry point that wires startup. The constructor shows the shared canvas, sets freshStart from
 * whether the startupscreen store exists, runs the upgrade cleaner, starts the splash loader task
 * and loads the theme. On its first run, and unless a MessageScreen is showing, startApp applies
 * the config and shows the startup screen, which waits on the splash loader. It then loads
 * properties and requests the profile. Any startup failure becomes a MessageScreen with a support
 * message, and OutOfMemoryError gets its own message. runSplashAndExit and destroyApp handle
 * shutdown, closing stores and saving pending stats.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * BASIC FUNCTIONALITY: - 1. Determines if the project is running first time. - 2. Loads Theme for project. - 3. Displays Splash Screen. - 4. Displays
 * Startup Screen.
 */
public class MainMidlet extends MIDlet implements Runnable {
	public static MainMidlet instance;
	public Display display;
	public boolean started;
	public static boolean freshStart = true;
	private static GameScreen canvas = GameScreen.getInstance();
	private ScreenNavigator navigator = ScreenNavigator.instance;
	private AsyncResult splashLoader;


	public MainMidlet() {
		try {
			display = Display.getDisplay(this);
			instance = this;
			display.setCurrent(canvas);
			// This must run before loadSplash, because the splash task reads freshStart to choose
			// the bundled image or an ad image.
			checkStartupScreen();
			createHandler().runUpgrade();
			loadSplash();
			loadTheme();
		} catch (ServiceException e) {
			e.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen message = new MessageScreen(e, 1);
			navigator.switchScreen(message);

		} catch (Exception e) {
			ServiceException ex = new ServiceException(255L, e.getMessage());
			ex.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen message = new MessageScreen(ex, 1);
			navigator.switchScreen(message);
		} catch (OutOfMemoryError e) {
			try {
				MessageScreen message = new MessageScreen("Error", 1, "Insufficient Memory. Please close some applications and try again.", MessageDispatcher
						.buildMessage(1, null), null, 1);
				message.show();
			} catch (Exception me) {
				throw e;
			}
		}

	}

	public UpgradeCleaner createHandler() {
		return new UpgradeCleaner();
	}

	public final void startApp() throws MIDletStateChangeException {
		try {

			// started is cleared only in destroyApp, so later startApp calls do nothing. While a
			// MessageScreen is current, started stays false, so onStarted and the requester check
			// still run on each call.
			if (!started) {
				if (!(navigator.currentScreen() instanceof MessageScreen)) {
					AppConfig.applyCatalogConfig();
					showStartupScreen();
					AppConfig.loadAppProperties();
					PiggybackSync.requestProfile();

					if (freshStart) {
						AppConfig.storeStartupConfig(getAppProperty("StartUpScreenId"), AppConfig.startupScreen, getAppProperty("StartUpContentId"));
					}

					navigator.currentScreenName = getAppProperty("homeScreen");
					started = true;
				}

				onStarted();
				// A requester set elsewhere is kept; a ServerConnection is created only when none
				// exists.
				if (NetworkRequester.getCurrent() == null) {
					NetworkRequester.setCurrent(new ServerConnection());
				}

			}
		} catch (ServiceException e) {
			e.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen message = new MessageScreen(e, 1);
			navigator.switchScreen(message);
		} catch (Exception e) {
			ServiceException ex = new ServiceException(255L, e.getMessage());
			ex.addDetail("Application could not be started. Please contact customer support.");
			MessageScreen message = new MessageScreen(ex, 1);
			navigator.switchScreen(message);
		} catch (OutOfMemoryError e) {
			try {
				MessageScreen message = new MessageScreen("Error", 1, "Insufficient Memory. Please close some applications and try again.", MessageDispatcher
						.buildMessage(1, null), null, 1);
				message.show();
			} catch (Exception me) {
				throw e;
			}
		}
	}

	/**
	 * Empty hook, called on each startApp pass that reaches it; subclasses can override it.
	 */
	public void onStarted() {

	}

	private void loadTheme() {
		// A stored theme record 1 takes priority over the bundled .thm resource named by the theme
		// property.
		if (RecordStoreManager.openStore("theme")) {
			ImageCache.init(RecordStoreManager.getRecord("theme", 1));
		} else {
			ImageCache.init(AppConfig.loadResourceRecord(getAppProperty("theme"), ".thm"));
		}
	}

	/**
	 * Displays a Splash Screen with the given image.
	 * 
	 * @param splash_img
	 */
	private void showSplash(Image splash_img) {
		SplashScreen splash = new SplashScreen(splash_img);
		ScreenNavigator.instance.switchScreen(splash);

	}

	/**
	 * Runs on the thread started by runSplashAndExit. Exceptions and OutOfMemoryError are
	 * swallowed so the exit path goes on regardless.
	 */
	public final void run() {
		try {
			Image splash_img = AdCache.instance.getAdImage(3, 8);
			if (splash_img != null) {
				showSplash(splash_img);
			}
			AdCache.instance.saveIndexes();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	public final void runSplashAndExit() {
		try {
			// AppConfig.dirty makes this run at most once. Once set, it also stops
			// showStartupScreen from switching to the startup screen.
			if (AppConfig.dirty) {
				return;
			}
			AppConfig.dirty = true;
			long operation_start_time = System.currentTimeMillis();
			Thread t = new Thread(this);
			t.start();
			// Remaining wait is AdCache.adLimitTwo seconds minus the time already spent. For
			// example, a 3 s wait with 40 ms spent sleeps 2960 ms.
			long time_left_time = (AdCache.adLimitTwo * 1000) - (System.currentTimeMillis() - operation_start_time);
			if (time_left_time > 0) {
				Thread.sleep(time_left_time);
			}
			// destroyApp runs even if the splash thread has not finished. Any exception becomes a
			// ServiceException, and then notifyDestroyed is skipped.
			destroyApp(false);
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		notifyDestroyed();

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		AppConfig.closeStores();
		AdCache.persistPendingStats();
		RecordStoreManager.attachStore(ScreenNavigator.instance.screenStore);
		started = false;
	}

	/**
	 * Splash Image is loaded from AdCache. If Image is found, Screen is replaced with SplashScreen & thread is put on sleep for the ad wait time.
	 * 
	 * @throws InterruptedException
	 */
	public final static void showSplashDelay() throws InterruptedException {
		Image splash_img = AdCache.instance.getAdImage(3, 2);
		if (splash_img != null) {
			instance.showSplash(splash_img);
			Thread.sleep(AdCache.adLimitTwo * 1000);
		}
	}

	/**
	 * Sets Startup Screen, if application is running first time, it takes Startup Screen from Startup Id String saved in midlet, otherwise reads it from Record
	 * Store. Waits for the splash loader before the startup screen replaces the current one.
	 * 
	 */

	public final void showStartupScreen() {
		TypedVector startupConfig = null;
		TypedVector content = null;
		try {
			if (freshStart) {
				startupConfig = buildStartupScreen();
			} else {
				startupConfig = RecordStoreManager.getRecord("startupscreen", AppConfig.stringHashCode("startupscreen"));
			}

			// Element 2 is the content id. When present, content is looked up in the store named
			// by element 1 under the id's hash, falling back to a bundled resource named
			// type_id.cnt. With no content id, the screen gets null content.
			if (startupConfig.getString(2) != null) {
				content = RecordStoreManager.getRecord(startupConfig.getString(1), AppConfig
						.stringHashCode(startupConfig.getString(2)));
				if (content == null) {
					content = AppConfig.loadResourceRecord(startupConfig.getString(1) + "_" + startupConfig.getString(2), ".cnt");
				}

			}
			// The layout is found the same way: stored record first, then a .scr resource named by
			// element 0.
			TypedVector screenConfig = RecordStoreManager.getRecord(navigator.screenStore, AppConfig.stringHashCode(startupConfig.getString(0)));
			if (screenConfig == null) {
				screenConfig = AppConfig.loadResourceRecord(startupConfig.getString(0), ".scr");
			}
			FormScreen screen = new FormScreen(screenConfig, content);
			if (splashLoader != null) {
				splashLoader.await();
				splashLoader.reset();
			}
			if (navigator.currentScreen() != null) {
				navigator.currentScreen().dispose();
			}
			if (!AppConfig.dirty) {
				navigator.switchScreen(screen);
			}

		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(102L, "Error while showing Screen :" + startupConfig.getString(0), 1);
		}
	}

	/**
	 * Generates TypedVector of Startup Screen from the application properties.
	 */
	private TypedVector buildStartupScreen() {
		// The result always has three elements: screen id, content type and content id. The last
		// two are null when StartUpContentId is unset, which showStartupScreen reads as no
		// content.
		TypedVector config = new TypedVector();
		config.addElement(getAppProperty("StartUpScreenId"));
		if (getAppProperty("StartUpContentId") != null) {
			config.addElement(AppConfig.startupScreen);
			config.addElement(getAppProperty("StartUpContentId"));
		} else {
			config.addElement(null);
			config.addElement(null);
		}
		return config;
	}

	/**
	 * If Startup Record Store Already exists, value of fresh start is set to false otherwise it remains true. On the basis of the value of this variable
	 * ShowStartUpScreen is determined.
	 * 
	 */
	private void checkStartupScreen() {
		if (RecordStoreManager.openStore("startupscreen")) {
			freshStart = false;
		}
	}

	private void loadSplash() {
		splashLoader = new AsyncResult();
		Task splashLoadingTask = new Task() {
			private final MainMidlet midlet;
			{
				this.midlet = MainMidlet.this;
			}

			public final Object call() throws Exception {
				try {
					Image splashImage;
					// Fresh installs use the bundled image named by splashAtStartUp, skipped if
					// that property is unset; later runs use an ad image. Any failure is ignored,
					// so startup goes on without a splash.
					if (MainMidlet.freshStart) {
						String name;
						if ((name = midlet.getAppProperty("splashAtStartUp")) != null) {
							byte[] bytes = AppConfig.loadResource("/" + name);
							splashImage = Image.createImage(bytes, 0, bytes.length);
							MainMidlet.showSplashOn(midlet, splashImage);
						}
					} else {
						MainMidlet.showSplashOn(midlet, AdCache.instance.getAdImage(3, 1));
					}
				} catch (Exception ex) {

				}
				return null;
			}
		};
		// The task runs through splashLoader so that showStartupScreen can wait on it.
		splashLoader.execute(splashLoadingTask);
	}

	public final static void showSplashOn(MainMidlet midlet, Image splashImage) {
		midlet.showSplash(splashImage);
	}
}
