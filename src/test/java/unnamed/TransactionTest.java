package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import server.AccountData;
import server.StandInServer;

/**
 * A payment (101 route, then 200 with Service Id 500) against the billing stand-in, which answers
 * unpaid: the program polls five times and gives up with "Transaction Timeout", keeping the log in
 * Service Log; Cancel ends the session, so the next service starts at its first step; the next
 * payment shows the pending screen (the service's name and date), whose Resend (102, now paid),
 * Finish (103) and Cancel (231) end it; Resend takes back a log whose route set no confirmation
 * code as well. A bill paid with a card the server refuses (53021) drops the card and builds the
 * bills list, back at the transaction home, which offers Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransactionTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        AccountData.paid = false;
        ServerPhone.start();
        ServerPhone.openServices();
        AccountTest.openAccount();
        AccountTest.run("Activate", "2468");
    }

    private static boolean logged() {
        return RecordStoreManager.countRecords("Service Log") > 0;
    }

    /** Pay with an amount and number typed into its form: the pending screen, or the payment. */
    private static FormScreen pay() throws Exception {
        return AccountTest.run("Pay", "50", "9800000001");
    }

    /** Pays while unpaid: the timeout, then Cancel on the dialog. */
    private static void unpaid() throws Exception {
        pay();
        timeout();
    }

    private static void timeout() throws Exception {
        for (int i = 0; i < 300 && "progressbar screen".equals(ServerPhone.settle().screenName); i++) {
            Thread.sleep(100);
        }
        FormScreen dialog = ServerPhone.settle();
        assertEquals("Error 258: Transaction Timeout", ServerPhone.message(dialog));
        Phone.press(-7); // Cancel
    }

    /** First: the code Pay's route sets stays on the state for the later services. */
    @Test
    public void a_aPaymentWhoseRouteSetsNoConfirmationIsResentFromItsLog() throws Exception {
        Hashtable route = new Hashtable(); // the Pay route without SetTxUserConfirmation
        String[] kv = { "Service Id", "500", "Server Action Name", "PayAction", "Comms Scheme", "HTTPS_MAC",
                "NextActionId", "200", "UseForTx", "", "SetTxServiceName", "Recharge", "Screen Id", "receipt screen" };
        for (int k = 0; k < kv.length; k += 2) {
            route.put(kv[k], kv[k + 1]);
        }
        RequestDispatcher.dispatch(101, route);
        timeout();
        AccountData.paid = true;
        pendingOption(0); // Resend (102) reads the log back
        Phone.waitFor("receipt screen");
        AccountData.paid = false;
        Phone.press(-7);
    }

    @Test
    public void a_unpaidPaymentTimesOutAndKeepsItsLog() throws Exception {
        int before = ServerPhone.server.seen.size();
        unpaid();
        StandInServer.Seen first = (StandInServer.Seen) ServerPhone.server.seen.elementAt(before);
        assertEquals(5000L, first.message.getLong(1)); // step 1 with the amount typed, in paise
        assertEquals(true, logged());
    }

    @Test
    public void b_aServiceAfterTheTimedOutPaymentStartsAtItsFirstStep() throws Exception {
        assertEquals(AccountTest.LIST, AccountTest.run("Save card", "Visa", "1", "Asha", "4111111111111111",
                "12/2030").screenName);
        assertTrue(ServerPhone.server.last().path.contains("SaveCardAction.1."));
        assertEquals("Visa", RecordStoreManager.getRecord("inst_obj", 7002L).getString(3));
        assertEquals(true, logged());
    }

    @Test
    public void c_resendFromThePendingScreenCompletesOncePaid() throws Exception {
        FormScreen pending = pay();
        assertEquals("pending screen", pending.screenName);
        FormPanel info = (FormPanel) pending.components[1];
        assertEquals("Service Name :Recharge", ((String[]) ServerPhone.field(((Object[]) ServerPhone.field(info,
                FormPanel.class, "items"))[0], TextBlockElement.class, "lines"))[0]);
        AccountData.paid = true;
        Phone.press(-6); // Options
        Phone.press(ServerPhone.key(javax.microedition.lcdui.Canvas.FIRE)); // Resend
        FormScreen receipt = Phone.waitFor("receipt screen");
        assertEquals("Receipt", ServerPhone.listTitle(receipt));
        assertNotNull(RecordStoreManager.getRecord("receipt", AppSettings.hashString("9001")));
        assertEquals(false, logged());
        AccountData.paid = false;
        Phone.press(-7);
    }

    /** From the pending screen's Options menu, the item at the index. */
    private static void pendingOption(int index) throws Exception {
        assertEquals("pending screen", pay().screenName);
        Phone.press(-6); // Options
        for (int k = 0; k < index; k++) {
            Phone.press(ServerPhone.key(javax.microedition.lcdui.Canvas.DOWN));
        }
        Phone.press(ServerPhone.key(javax.microedition.lcdui.Canvas.FIRE));
    }

    @Test
    public void d_finishFromThePendingScreenClearsTheLogEndsTheSessionAndRoutesOn() throws Exception {
        unpaid();
        pendingOption(1); // Finish (103)
        Phone.waitFor(AccountTest.LIST);
        assertEquals(false, logged());
        assertNull(ServiceSession.getCurrent());
    }

    @Test
    public void e_cancelFinishesTheSessionAndPopsToTheCancelScreen() throws Exception {
        unpaid();
        assertEquals("pending screen", pay().screenName);
        Phone.press(-7); // Cancel (231), the right soft key
        Phone.waitFor(AccountTest.LIST);
        assertEquals(false, logged());
        assertNull(ServiceSession.getCurrent());
    }

    @Test
    public void f_aCardTheServerRefusesIsDeletedAndTheBillsListBuilt() throws Exception {
        AccountTest.run("Sync"); // the card the bill is paid with
        ServerPhone.server.failNext(53021, "This card can not be used.", 1);
        FormScreen dialog = AccountTest.run("Pay bill");
        assertEquals("Error 53021: This card can not be used.", ServerPhone.message(dialog));
        assertNull(RecordStoreManager.getRecord("inst_obj", 7001L));
        Phone.press(-7); // OK: 101 builds the bills list and returns to the transaction home
        Phone.waitFor(AccountTest.LIST);
        assertNotNull(RecordStoreManager.getRecord("instrument list", AppSettings.hashString("bill")));
    }

    @Test
    public void g_theAccountHomeOffersExit() throws Exception {
        ServerPhone.backTo(AccountTest.LIST);
        AppMidlet midlet = AppMidlet.instance;
        Phone.press(-7); // Exit
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
