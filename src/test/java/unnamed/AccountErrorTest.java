package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The server codes ActionHandler handles on an account service: 11091 leads to the change PIN
 * screen, 110071 locks the device and leads to the unlock screen, 11041 wipes the stores and
 * restarts at the start screen; any other code leads to the pcw screen when the device status is
 * 7 (a PIN change whose login failed) and to the login screen when the device is active but not
 * logged in (a registration whose login failed); 11051 on the login screen's login ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountErrorTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        openAndActivate();
    }

    /** Services, Account (216: the user id), Activate: the device is made and logged in. */
    private static void openAndActivate() throws Exception {
        ServerPhone.openServices();
        AccountTest.openAccount();
        AccountTest.run("Activate", "2468");
    }

    private static void fail(long code, String next) throws Exception {
        ServerPhone.server.failNext(code, "Code " + code + ".", 1);
        fail("Log in", code, next, "2468");
    }

    /** Runs the item with its inputs; the stand-in refuses a request of it with the code; OK leads to next. */
    private static void fail(String item, long code, String next, String... inputs) throws Exception {
        FormScreen dialog = AccountTest.run(item, inputs);
        assertEquals("Error " + code + ": Code " + code + ".", ServerPhone.message(dialog));
        Phone.press(-7); // OK
        Phone.waitFor(next);
    }

    @Test
    public void a_11091LeadsToTheChangePinScreen() throws Exception {
        fail(11091, "change pin screen");
        Phone.press(-7); // Back
    }

    @Test
    public void b_110071LocksTheDeviceAndLeadsToTheUnlockScreen() throws Exception {
        fail(110071, "unlock screen");
        assertEquals(1, DeviceInfo.getStatus());
        Phone.press(-7);
    }

    @Test
    public void c_11041WipesTheStoresAndRestarts() throws Exception {
        fail(11041, "home");
        assertNull(RecordStoreManager.getRecord("war", 1));
    }

    @Test
    public void d_status7LeadsToThePcwScreen() throws Exception {
        AccountTest.LIST = null; // c_ wiped the stores
        openAndActivate();
        ServerPhone.server.failAfter(1, 20001, "Code 20001."); // the login after the new PIN
        fail("Change PIN", 20001, "pcw", "2468", "1357");
        assertEquals(7, DeviceInfo.getStatus());
        Phone.press(-7); // Back
    }

    @Test
    public void e_activeButNotLoggedInLeadsToTheLoginScreen() throws Exception {
        ServerPhone.server.failAfter(1, 20001, "Code 20001."); // the login after the registration
        fail("Register", 20001, "login screen", "777777", "1357");
        assertEquals(4, DeviceInfo.getStatus());
    }

    @Test
    public void f_11051EndsTheMidlet() throws Exception {
        Phone.press(ServerPhone.key(Canvas.FIRE)); // the login screen's PIN
        ServerPhone.enterText("2468");
        ServerPhone.server.failNext(11051, "Code 11051.", 1);
        Phone.press(-6); // Login
        assertEquals("Error 11051: Code 11051.", ServerPhone.message(ServerPhone.settle()));
        AppMidlet midlet = AppMidlet.instance;
        Phone.press(-7); // OK
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
