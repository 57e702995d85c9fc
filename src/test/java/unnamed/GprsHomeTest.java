package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StandInServer;

/**
 * The README's way to an activated device: the program's Account → Activate (its PIN login leaves
 * the device logged in, status 2), Exit, then GprsApplication, the later version, on its stores:
 * the upgrade's LaunchAction stores its home screen with the main/main list, which shows, and the
 * upgrade drops the pending screen the program's server stored. From that list, its jobs: the GPRS
 * check (24), the stand-in's news (21), and a payment (101) that, before any login, leads to the login
 * screen; the login carries the activation item, which the stand-in answers (1200), clearing the saved
 * login parameters; the payment then goes to the billing stand-in, which leaves it unpaid: the next
 * payment shows the pending screen, whose Finish (103) ends it and returns to the list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GprsHomeTest {

    /** In the program's earlier start: Services → Account → Activate, against a stand-in of its own. */
    public static class Activated implements Runnable {
        public void run() {
            try {
                ServerPhone.standIn();
                ServerPhone.openServices();
                AccountTest.openAccount();
                AccountTest.run("Activate", "2468");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ServerPhone.startGprsUpgraded(Activated.class);
    }

    @Test
    public void a_upgradedStartOfALoggedInDeviceOpensItsHomeList() throws Exception {
        FormScreen home = Phone.waitFor("gprs-home");
        TypedVector start = RecordStoreManager.getRecord("startupscreen", AppSettings.hashString("startupscreen"));
        assertEquals("gprs-home main main", start.getString(0) + " " + start.getString(1) + " " + start.getString(2));
        assertEquals(2, DeviceInfo.getStatus());
        assertEquals("[About, GPRS check, News, Log in, Pay]", ServerPhone.shown(home));
    }

    @Test
    public void b_itsJobsAreReachedFromItsHomeList() throws Exception {
        ServerPhone.server.activated(1001L, AccountTest.verifier("2468"));
        ServerPhone.choose(1); // GPRS check
        assertTrue(ServerPhone.message(Phone.waitFor("Message Screen")).startsWith("GPRS check is successful."));
        Phone.press(-7); // OK
        assertEquals("main", Phone.waitFor("gprs-home").title);
        ServerPhone.choose(2); // News
        Phone.waitFor("Alert Screen");
        Phone.press(-7); // Discard the alert the stand-in has for this user
        assertEquals("Headlines", ServerPhone.listTitle(Phone.waitFor("news")));
        Phone.press(-7); // Back
        Phone.waitFor("gprs-home");
        ServerPhone.choose(4); // Pay, before any login
        Phone.waitFor("gprs-login screen");
        assertNotNull(ActionRouter.savedLoginParams);
        GprsLoginTest.login("2468");
        Phone.waitFor("gprs-home");
        assertNull(ActionRouter.savedLoginParams);
        assertFalse(ServerPhone.server.last().tls); // the program's HTTPS fallback left its flag
        ServerPhone.choose(4); // Pay
        for (int i = 0; i < 100 && ServerPhone.server.last().path.indexOf("/PayAction.1.action") < 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0L, ServerPhone.server.last().status);
    }

    @Test
    public void c_aPaymentLeftPendingIsFinishedFromThePendingScreen() throws Exception {
        assertEquals("Error 258: Transaction Timeout", ServerPhone.message(Phone.waitFor("Message Screen")));
        Phone.press(-7); // Cancel: the log stays
        Phone.waitFor("gprs-home");
        ServerPhone.choose(4); // Pay
        Phone.waitFor("pending screen");
        Phone.press(-7); // Finish (103)
        Phone.waitFor("gprs-home");
        assertEquals(0, RecordStoreManager.countRecords("Service Log"));
        int sent = ServerPhone.server.seen.size();
        ServerPhone.choose(4); // Pay: a new payment
        for (int i = 0; i < 100 && ServerPhone.server.seen.size() == sent; i++) {
            Thread.sleep(100);
        }
        String first = ((StandInServer.Seen) ServerPhone.server.seen.elementAt(sent)).path;
        assertTrue(first, first.indexOf("/PayAction.1.action") > 0);
    }
}
