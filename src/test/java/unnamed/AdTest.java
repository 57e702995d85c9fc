package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.AdsData;

/**
 * Ads pushed in the piggyback reply (loadMode 500) are added to the ad store and its index, then
 * replaced and removed; the banner (widget type 5) of the "ads" screen rotates the stored ads and
 * offers "Open Ad", the ad action menu (205) whose items run through 211; a click with AD_ID is
 * logged and the log rides on a later request (501).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {

    /** The ad the banner opened (the one it showed when Open Ad was pressed). */
    private static long bannerAd;

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices(); // its reply carries ad 1
        ServerPhone.chooseLabel("Ads and alerts"); // its reply carries ad 2
        Phone.waitFor("ads");
    }

    /** The ad's record in the ad store, once the background store has written it. */
    private static TypedVector stored(long id, String name) throws Exception {
        for (int i = 0; i < 50; i++) {
            TypedVector ad = RecordStoreManager.getRecord("ad", id);
            if (ad != null && name.equals(ad.getString(4))) {
                return ad;
            }
            Thread.sleep(100);
        }
        return RecordStoreManager.getRecord("ad", id);
    }

    /** The ids of the type-2 ads in the saved index (ad_list 1, slot 2). */
    private static String indexed() {
        TypedVector list = RecordStoreManager.getRecord("ad_list", 1L).getVector(2);
        StringBuilder ids = new StringBuilder();
        for (int k = 0; k < list.size(); k++) {
            ids.append(list.getVector(k).getLong(0)).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void a_pushedAdsAreStoredAndIndexed() throws Exception {
        assertNotNull(stored(1L, "ad1.png"));
        assertNotNull(stored(2L, "ad2.png"));
        assertEquals("1 2", indexed());
        ServerPhone.backTo("services"); // a second fetch of the menu, once the phone has acked ad 2
        ServerPhone.chooseLabel("Ads and alerts");
        Phone.waitFor("ads");
        ServerPhone.chooseLabel("Offers"); // one more round trip for the background store
        Phone.waitFor("news");
        Phone.press(-7);
        Phone.waitFor("ads");
        assertEquals("1 2", indexed());
    }

    @Test
    public void b_bannerRotatesTheStoredAdsAndOffersOpenAd() throws Exception {
        FormScreen ads = Phone.waitFor("ads");
        Widget banner = ads.components[ads.components.length - 1];
        assertTrue(banner instanceof AdWidget);
        assertTrue(banner.active);
        long first = ((AdWidget) banner).adSlot.getLong(0);
        assertEquals("[Open Ad, Back]", ServerPhone.softKeys(ads));
        boolean follows = false;
        for (int i = 0; i < 80 && !follows; i++) {
            Thread.sleep(100);
            TypedVector ad = AdStore.instance.currentAd;
            follows = ad != null && ad.getLong(0) != first && ad == ((AdWidget) banner).adSlot;
        }
        assertTrue(follows); // it rotated to the other ad, and opens the ad it shows
    }

    @Test
    public void c_openAdListsTheAdActionsWhichRun() throws Exception {
        Phone.press(-6); // Open Ad (205)
        FormScreen menu = Phone.waitFor("cat-ad action list screen");
        assertEquals("[Send SMS, Info, Call, Open WAP]", ServerPhone.shown(menu));
        Hashtable[] items = (Hashtable[]) ServerPhone.field(menu.components[1], ListWidget.class, "itemParams");
        bannerAd = Long.parseLong((String) items[0].get("AD_ID"));
        ServerPhone.chooseLabel("Info"); // 211 → 8
        assertEquals("Recharge and get 10% more.", ServerPhone.message(Phone.waitFor("Message Screen")));
        Phone.press(-7);
        Phone.waitFor("cat-ad action list screen");
    }

    @Test
    public void d_clickIsLoggedAndTheLogRidesOnALaterRequest() throws Exception {
        long ad = bannerAd;
        ServerPhone.chooseLabel("Call"); // 211 → 9, logged with AD_ID
        Phone.waitFor("cat-ad action list screen");
        Phone.press(-7);
        boolean logged = false;
        for (int k = 0; k < 3 && !logged; k++) {
            Phone.waitFor("ads");
            ServerPhone.chooseLabel("Offers");
            Phone.waitFor("news");
            Phone.press(-7);
            String logs = AdsData.adLogs(ServerPhone.server).toString();
            logged = logs.matches(".*\\[" + ad + ", 128:\\d+:9,\\].*"); // the click
        }
        String logs = AdsData.adLogs(ServerPhone.server).toString();
        assertTrue(logs, logged);
        assertTrue(logs, logs.matches(".*\\[" + ad + ", 128:\\d+:-1,\\].*")); // an impression
    }

    @Test
    public void e_pushedAdReplacesTheStoredOne() throws Exception {
        Phone.waitFor("ads");
        ServerPhone.chooseLabel("Offer update");
        Phone.waitFor("news");
        assertNotNull(stored(2L, "ad2b.png"));
        assertEquals("1 2", indexed());
        Phone.press(-7);
    }

    @Test
    public void f_pushedRemovalDropsTheAd() throws Exception {
        Phone.waitFor("ads");
        ServerPhone.chooseLabel("Offer ended");
        Phone.waitFor("news");
        assertNull(RecordStoreManager.getRecord("ad", 2L));
        // the index the banner rotates over (type 2 ads)
        assertEquals("[[1, 128]]", ServerPhone.field(AdStore.instance, AdStore.class, "listAdsC").toString());
        Phone.press(-7);
    }

    @Test
    public void g_theBannerRunsOneRefreshThread() throws Exception {
        Phone.waitFor("ads"); // built, set and shown again, after pages opened over it
        Thread.sleep(AdStore.minCachedAds * 1000 + 500); // a replaced thread ends after its sleep
        int refreshing = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            refreshing += Arrays.toString(stack).contains("AdWidget.run") ? 1 : 0;
        }
        assertEquals(1, refreshing);
    }
}
