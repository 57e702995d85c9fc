package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GprsApplication on a phone whose device is active starts at the bundled login screen (see
 * GprsStartTest); the user types the PIN and presses Login: the PIN login (200, Service Id 2),
 * MAC'd with the PIN's verifier, goes to the stand-in. A login error's Cancel leads to the login
 * screen GprsApplication's routes name; a wrong PIN is refused and one shorter than the field's
 * minimum is not sent; the right one, typed in place of the wrong one, logs the device in (status
 * 2) and its home list shows, after the home interstitial ad (home was not stacked).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GprsLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        ServerPhone.startGprsUpgraded(GprsStartTest.ActiveDevice.class);
        Phone.waitFor("login screen");
        ServerPhone.server.activated(1002L, AccountTest.verifier("2468"));
    }

    /** Types the PIN into the login screen's field and presses Login. */
    static void login(String pin) throws Exception {
        Phone.press(ServerPhone.key(Canvas.FIRE)); // the PIN field
        ServerPhone.enterText(pin);
        Phone.press(-6); // Login
    }

    @Test
    public void a_aLoginErrorsCancelLeadsToTheLoginScreen() throws Exception {
        ServerPhone.server.failNext(20002, "The service is busy.", 1);
        login("2468");
        FormScreen dialog = Phone.waitFor("Message Screen");
        assertEquals("Error 20002: The service is busy.", ServerPhone.message(dialog));
        Phone.press(-7); // Cancel
        Phone.waitFor("gprs-login screen");
    }

    @Test
    public void b_aWrongPinIsRefusedAndAShortOneIsNotSent() throws Exception {
        login("1357");
        FormScreen dialog = Phone.waitFor("Message Screen");
        assertEquals("Error 11061: Your request could not be authenticated.", ServerPhone.message(dialog));
        assertEquals(3, DeviceInfo.getStatus());
        Phone.press(-7); // OK
        Phone.waitFor("gprs-login screen");
        int sent = ServerPhone.server.seen.size();
        Phone.press(-6); // Login with no PIN
        assertEquals("Invalid Input", ServerPhone.field(Phone.waitFor("Message Screen"), MessageScreen.class, "title2"));
        assertEquals(sent, ServerPhone.server.seen.size());
        Phone.press(-7); // OK: back to the stacked screen of that name, where 1357 was typed
        Phone.waitFor("gprs-login screen");
    }

    @Test
    public void c_activeDeviceLogsInWithItsPin() throws Exception {
        login("2468");
        Phone.waitFor("gprs-home");
        // home, reached unstacked (past the login screen), shows the bundled home ad (type 3, flag 2)
        assertTrue(ScreenNavigator.instance.previousScreen instanceof SplashScreen);
        TypedVector log = (TypedVector) ServerPhone.field(null, AdStore.class, "pendingLog");
        assertTrue(log.toString(), log.toString().matches(".*\\[101, 2:\\d+:-1,\\].*"));
        assertEquals(2, RecordStoreManager.getRecord("device_info", 1).getInt(0));
        assertTrue(ServerPhone.server.last().path.indexOf("/LoginAction.2.action") > 0);
        assertEquals(0L, ServerPhone.server.last().status);
        assertEquals("verifier", ServerPhone.server.last().macKey);
        assertTrue(ServerPhone.server.last().tls);
    }
}
