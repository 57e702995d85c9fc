package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts a MIDlet of the program in MicroEmulator inside the test JVM, as the
 * README's headless command does, presses keys on its canvas and reads the screen it shows.
 */
public final class Phone {

    public static final String PROGRAM = "com.velviria.ow.ri.ui.MeraMobiMIDlet";
    public static final String GPRS = "unnamed.GprsApplication";

    public static void start(String midlet, String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                midlet, "--propertiesjad", jad });
    }

    /** Waits until the current screen has the given name, and returns it. */
    public static FormScreen waitFor(String screenName) throws Exception {
        for (int i = 0; i < 300; i++) {
            FormScreen screen = ScreenNavigator.instance.currentScreen();
            if (screen != null && screenName.equals(screen.screenName)) {
                return screen;
            }
            Thread.sleep(100);
        }
        FormScreen screen = ScreenNavigator.instance.currentScreen();
        throw new AssertionError("screen '" + screenName + "' not shown; current: "
                + (screen == null ? null : screen.getClass().getSimpleName() + " " + screen.screenName)
                + (screen instanceof MessageScreen ? ": " + ServerPhone.message(screen) : ""));
    }

    /** Presses and releases a key on the current canvas, as a user does, and waits until it is handled. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        handled();
    }

    /**
     * Waits (10 s at most: a key may hold the event thread) until MicroEmulator's event thread has
     * handled the events queued so far: it runs callSerially's Runnable after them.
     */
    public static void handled() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }
}
