package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server codes ActionHandler handles on an account service: 11091 leads to the change PIN
 * screen, 110071 locks the device and leads to the unlock screen, 11041 wipes the stores and
 * restarts at the start screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountErrorTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        AccountTest.openAccount();
        AccountTest.run("Activate");
    }

    private static void fail(long code, String next) throws Exception {
        ServerPhone.server.failNext(code, "Code " + code + ".", 1);
        FormScreen dialog = AccountTest.run("Log in");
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
}
