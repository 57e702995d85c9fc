package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A pushed alert (piggyback loadMode 600) shows when the job it rode on (a content fetch) finishes:
 * Discard (31) continues the job, Save (32) stores it in alert_info; the saved alerts list (33)
 * shows them or "No Alert Message", an item shows one alert (34); expired alerts are pruned and
 * past the maximum the oldest is dropped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlertTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Ads and alerts");
        Phone.waitFor("ads");
    }

    /** From the ads menu, the item that fetches a page with an alert riding on it. */
    private static FormScreen pushAlert(String item) throws Exception {
        Phone.waitFor("ads");
        ServerPhone.chooseLabel(item);
        return Phone.waitFor("Alert Screen");
    }

    private static int saved() throws Exception {
        return RecordStoreManager.getRecords("alert_info", 0).size();
    }

    @Test
    public void a_noSavedAlertsShowsTheNoAlertMessage() throws Exception {
        Phone.waitFor("ads");
        ServerPhone.chooseLabel("Saved alerts");
        FormScreen s = Phone.waitFor("Message Screen");
        assertEquals("No alerts saved.", ServerPhone.message(s));
        Phone.press(-7);
    }

    @Test
    public void b_discardContinuesTheJob() throws Exception {
        FormScreen alert = pushAlert("Alert");
        assertEquals("Your bill is ready.", String.join(" ", (String[]) ServerPhone.field(alert, AlertScreen.class, "lines")));
        assertEquals("[Save, Discard]", ServerPhone.softKeys(alert));
        Phone.press(-7); // Discard
        assertEquals("Offers", ServerPhone.listTitle(Phone.waitFor("news")));
        assertEquals(0, saved());
        Phone.press(-7);
    }

    @Test
    public void c_saveStoresTheAlertAndContinues() throws Exception {
        pushAlert("Alert");
        Phone.press(-6); // Save
        Phone.waitFor("news");
        assertEquals(1, saved());
        Phone.press(-7);
    }

    @Test
    public void d_savedAlertsAreListedAndOneIsShown() throws Exception {
        Phone.waitFor("ads");
        ServerPhone.chooseLabel("Saved alerts");
        FormScreen list = Phone.waitFor("alerts");
        assertEquals("Alerts", ServerPhone.listTitle(list));
        ServerPhone.choose(0);
        FormScreen one = Phone.waitFor("Alert Screen");
        assertEquals("Account", ServerPhone.field(one, AlertScreen.class, "alertTitle"));
        assertEquals("[OK]", ServerPhone.softKeys(one));
        Phone.press(-7); // OK: back to the list (33)
        Phone.waitFor("alerts");
        Phone.press(-7);
    }

    @Test
    public void e_expiredAlertIsPruned() throws Exception {
        pushAlert("Flash alert"); // expires 1.5 s after it is sent
        Phone.press(-6);
        Phone.waitFor("news");
        assertEquals(2, saved());
        Phone.press(-7);
        Thread.sleep(1600);
        ServerPhone.chooseLabel("Saved alerts");
        Phone.waitFor("alerts");
        assertEquals(1, saved());
        Phone.press(-7);
    }

    @Test
    public void f_pastTheMaximumTheOldestIsDropped() throws Exception {
        String oldest = RecordStoreManager.getRecords("alert_info", 0).getVector(0).getString(1);
        for (int k = 0; k < AppSettings.retryLimit; k++) {
            pushAlert("Alert");
            Phone.press(-6);
            Phone.waitFor("news");
            Phone.press(-7);
        }
        assertEquals(AppSettings.retryLimit, saved());
        assertNull(RecordStoreManager.getRecord("alert_info", AppSettings.hashString(oldest)));
    }
}
