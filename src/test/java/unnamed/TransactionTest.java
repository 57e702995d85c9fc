package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.AccountData;

/**
 * A payment (101 route, then 200 with Service Id 500) against the billing stand-in, which answers
 * unpaid: the program polls five times and gives up with "Transaction Timeout", keeping the log in
 * Service Log; the next payment shows the pending screen, whose Resend (102, now paid), Finish
 * (103) and Cancel (231) end it. A bill paid with a card the server refuses (53021) drops the card
 * and builds the bills list, back at the transaction home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransactionTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        AccountData.paid = false;
        ServerPhone.start();
        ServerPhone.openServices();
        AccountTest.openAccount();
        AccountTest.run("Activate");
    }

    private static boolean logged() {
        return RecordStoreManager.countRecords("Service Log") > 0;
    }

    /** Pays while unpaid: the timeout, then Cancel on the dialog. */
    private static void unpaid() throws Exception {
        FormScreen dialog = AccountTest.run("Pay");
        for (int i = 0; i < 300 && "progressbar screen".equals(ServerPhone.settle().screenName); i++) {
            Thread.sleep(100);
        }
        dialog = ServerPhone.settle();
        assertEquals("Error 258: Transaction Timeout", ServerPhone.message(dialog));
        Phone.press(-7); // Cancel
    }

    @Test
    public void a_unpaidPaymentTimesOutAndKeepsItsLog() throws Exception {
        unpaid();
        assertEquals(5000L, AppState.getInstance().timestampA);
        assertEquals(true, logged());
    }

    @Test
    public void b_resendFromThePendingScreenCompletesOncePaid() throws Exception {
        assertEquals("pending screen", AccountTest.run("Pay").screenName);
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
        assertEquals("pending screen", AccountTest.run("Pay").screenName);
        Phone.press(-6); // Options
        for (int k = 0; k < index; k++) {
            Phone.press(ServerPhone.key(javax.microedition.lcdui.Canvas.DOWN));
        }
        Phone.press(ServerPhone.key(javax.microedition.lcdui.Canvas.FIRE));
    }

    @Test
    public void c_finishFromThePendingScreenClearsTheLogAndRoutesOn() throws Exception {
        unpaid();
        pendingOption(1); // Finish (103)
        Phone.waitFor(AccountTest.LIST);
        assertEquals(false, logged());
    }

    @Test
    public void d_cancelFinishesTheSessionAndPopsToTheCancelScreen() throws Exception {
        unpaid();
        assertEquals("pending screen", AccountTest.run("Pay").screenName);
        Phone.press(-7); // Cancel (231), the right soft key
        Phone.waitFor(AccountTest.LIST);
        assertEquals(false, logged());
        assertNull(ServiceSession.getCurrent());
    }

    @Test
    public void e_aCardTheServerRefusesIsDeletedAndTheBillsListBuilt() throws Exception {
        AccountTest.run("Save card");
        ServerPhone.server.failNext(53021, "This card can not be used.", 1);
        FormScreen dialog = AccountTest.run("Pay bill");
        assertEquals("Error 53021: This card can not be used.", ServerPhone.message(dialog));
        assertNull(RecordStoreManager.getRecord("inst_obj", 7001L));
        Phone.press(-7); // OK: 101 builds the bills list and returns to the transaction home
        Phone.waitFor(AccountTest.LIST);
        assertNotNull(RecordStoreManager.getRecord("instrument list", AppSettings.hashString("bill")));
    }
}
