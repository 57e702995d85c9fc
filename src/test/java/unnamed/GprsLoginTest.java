package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GprsApplication on a phone whose device is active starts at the bundled login screen (see
 * GprsStartTest); the user types the PIN and presses Login: the PIN login (200, Service Id 2)
 * goes to the stand-in, the device is logged in (status 2) and the home list shows, after the home
 * interstitial ad (home was not stacked).
 */
public class GprsLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.GPRS, "jad/gprs.jad", "home", GprsStartTest.ActiveDevice.class);
        ServerPhone.startGprs(EarlierStart.changedJad("jad/gprs.jad", "MIDlet-Version", "1.1"));
        Phone.waitFor("login screen");
    }

    @Test
    public void activeDeviceLogsInWithItsPinAndHomeShowsItsAd() throws Exception {
        Phone.press(ServerPhone.key(Canvas.FIRE)); // the PIN field
        ServerPhone.enterText("2468");
        Phone.press(-6); // Login
        Phone.waitFor("home");
        // home, reached unstacked (past the login screen), shows the bundled home ad (type 3, flag 2)
        assertTrue(ScreenNavigator.instance.previousScreen instanceof SplashScreen);
        TypedVector log = (TypedVector) ServerPhone.field(null, AdStore.class, "pendingLog");
        assertTrue(log.toString(), log.toString().matches(".*\\[101, 2:\\d+:-1,\\].*"));
        assertEquals(2, RecordStoreManager.getRecord("device_info", 1).getInt(0));
        assertTrue(ServerPhone.server.last().path.endsWith("/LoginAction.2.action"));
        assertEquals(0L, ServerPhone.server.last().status);
    }
}
