package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start after a GPRS check: the screen the check named for it (the stand-in's services menu as
 * a start screen) shows, and its right soft key, where nothing is stacked, ends the program.
 */
public class GprsCheckStartTest {

    /** In the program's earlier start: Services → GPRS check → OK, against a stand-in of its own. */
    public static class Checked implements Runnable {
        public void run() {
            try {
                ServerPhone.standIn();
                ServerPhone.openServices();
                ServerPhone.dialogOf(3);
                Phone.press(-7); // OK
                Phone.waitFor("services start");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", Checked.class);
        EarlierStart.startAgain(Phone.PROGRAM, "jad/ri.jad");
    }

    @Test
    public void theStartScreenItNamedEndsTheProgramWithNoError() throws Exception {
        Phone.waitFor("services start");
        AppMidlet midlet = AppMidlet.instance;
        Phone.press(-7);
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(ScreenNavigator.instance.currentScreen().screenName, midlet, MIDletBridge.getCurrentMIDlet());
    }
}
