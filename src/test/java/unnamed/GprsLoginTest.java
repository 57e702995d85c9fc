package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GprsApplication on a phone whose device is active starts at the bundled login screen (see
 * GprsStartTest); the user types the PIN and presses Login: the PIN login (200, Service Id 2)
 * goes to the stand-in, the device is logged in (status 2) and the home list shows.
 */
public class GprsLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.GPRS, "jad/gprs.jad", "home", GprsStartTest.ActiveDevice.class);
        ServerPhone.startAgain(Phone.GPRS, EarlierStart.changedJad("jad/gprs.jad", "MIDlet-Version", "1.1"));
        Phone.waitFor("login screen");
    }

    @Test
    public void activeDeviceLogsInWithItsPin() throws Exception {
        Phone.press(ServerPhone.key(Canvas.FIRE)); // the PIN field
        ServerPhone.enterText("2468");
        Phone.press(-6); // Login
        Phone.waitFor("home");
        assertEquals(2, RecordStoreManager.getRecord("device_info", 1).getInt(0));
        assertTrue(ServerPhone.server.last().path.endsWith("/LoginAction.2.action"));
        assertEquals(0L, ServerPhone.server.last().status);
    }
}
