package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import server.CatalogueData;

/**
 * The service catalogue (services menu, "Catalogue"): content with services (228), activate (223,
 * 43), deactivate (224, 45), upgrade (44), refresh (225), search (46) and the download / upgrade
 * URL (219), each from the catalogue's lists against the stand-in; then the refusals and the
 * rollbacks (180 on a full store, 181 on a failed list update, upgrade or other save error).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogueTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
    }

    /** Back (or OK) until the catalogue menu; from the home screen through Services. */
    private static void menu() throws Exception {
        for (int i = 0; i < 8; i++) {
            String name = ScreenNavigator.instance.currentScreen().screenName;
            if ("catalogue menu".equals(name)) {
                return;
            }
            if ("home".equals(name)) {
                ServerPhone.openServices();
                ServerPhone.chooseLabel("Catalogue");
                Phone.waitFor("catalogue menu");
                return;
            }
            Phone.press(-7);
        }
    }

    private static FormScreen job(String label) throws Exception {
        menu();
        ServerPhone.chooseLabel(label);
        return ServerPhone.settle();
    }

    private static String info(String label) throws Exception {
        FormScreen s = job(label);
        assertEquals("Message Screen", s.screenName);
        return ServerPhone.message(s);
    }

    private static List<String> items(String store, String id) {
        List<String> texts = new ArrayList<String>();
        TypedVector list = AppSettings.getRecordItem(store, id, 0);
        for (int k = 0; k < list.size(); k++) {
            texts.add(list.getVector(k).getString(0));
        }
        return texts;
    }

    private static TypedVector stored(String store, String id) {
        return RecordStoreManager.getRecord(store, AppSettings.hashString(id));
    }

    @Test
    public void a_contentWithServicesIsStoredAndRetryKeepsIt() throws Exception {
        ServerPhone.openServices();
        ServerPhone.server.failNext(20012, "The service is busy.", 1);
        ServerPhone.chooseLabel("Catalogue");
        FormScreen dialog = ServerPhone.settle();
        assertEquals("[Retry, Cancel]", ServerPhone.softKeys(dialog));
        Phone.press(-6); // Retry
        Phone.waitFor("catalogue menu");
        assertNotNull(stored("screen", "catalogue screen"));
        assertNotNull(stored("screen", "cat-download screen"));
        assertEquals("[Quiz, Astro, Chess, Cricket, Tennis]", items("catalogue", "main").toString());
        assertNotNull(stored("catalogue-info", "cricket"));
    }

    @Test
    public void b_activateStoresTheServiceAndShowsItsScreen() throws Exception {
        FormScreen s = job("Activate Cricket");
        assertEquals("cricket screen", s.screenName);
        assertEquals("Cricket", ServerPhone.listTitle(s));
        assertEquals("ri-startup", CatalogueData.lastParams.get("dsdExistingServicesType"));
        assertEquals("main", CatalogueData.lastParams.get("dsdExistingServicesId"));
        assertNotNull(stored("screen", "cricket screen"));
        assertNotNull(stored("cricket", "home"));
        assertEquals("[Quiz, Cricket, Astro, Chess, Tennis]", items("catalogue", "main").toString());
        assertTrue(items("ri-startup", "main").contains("Cricket"));
        ServerPhone.backTo("home"); // the start home list shows it, and opens it
        ServerPhone.chooseLabel("Cricket");
        Phone.waitFor("cricket screen");
        ServerPhone.backTo("home"); // the catalogue opened again (228) lists it as active
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Catalogue");
        Phone.waitFor("catalogue menu");
        TypedVector cricket = AppSettings.getRecordItem("catalogue", "main", 0).getVector(3);
        assertEquals("Cricket Active", cricket.getString(0) + " " + cricket.getString(1));
    }

    @Test
    public void c_deactivateDeletesTheServiceAndMovesItLast() throws Exception {
        FormScreen s = job("Deactivate Cricket");
        assertEquals("catalogue screen", s.screenName);
        assertNull(stored("screen", "cricket screen"));
        assertNull(stored("cricket", "home"));
        assertEquals("[Quiz, Astro, Chess, Tennis, Cricket]", items("catalogue", "main").toString());
        assertTrue(!items("ri-startup", "main").contains("Cricket"));
    }

    @Test
    public void d_refreshSendsTheServicesAndPopsToTheList() throws Exception {
        assertEquals("catalogue screen", job("Services list").screenName);
        Phone.press(-6); // Refresh
        assertEquals("catalogue screen", ServerPhone.settle().screenName);
        Hashtable sent = CatalogueData.lastParams;
        assertEquals("quiz,astro,chess,tennis,cricket,", sent.get("existingServices"));
        assertEquals("ACTIVE,INACTIVE,INACTIVE,INACTIVE,INACTIVE,", sent.get("existingServicesStatus"));
        assertTrue(items("catalogue", "main").contains("Golf"));
        assertEquals("[Quiz, Astro, Chess, Tennis, Cricket, Golf]",
                ServerPhone.shown(ScreenNavigator.instance.currentScreen()));
        Phone.press(-6); // Refresh again: the same content
        assertEquals("catalogue screen", ServerPhone.settle().screenName);
        assertEquals("main", CatalogueData.lastParams.get("Content Id"));
    }

    @Test
    public void e_openActivatesAndSaysSo() throws Exception {
        assertEquals("is active.", info("Open Astro"));
        assertNotNull(stored("screen", "astro screen"));
        assertNotNull(stored("astro", "home"));
        assertNotNull(stored("astro", "news"));
        Phone.press(-7); // OK: the existing services
        Phone.waitFor("home");
        assertTrue(Arrays.asList((String[]) ServerPhone.field(ScreenNavigator.instance.currentScreen()
                .components[1], ListWidget.class, "itemTexts")).contains("Astro"));
    }

    @Test
    public void f_upgradeReplacesScreensAndRecords() throws Exception {
        assertEquals("Astro has been upgraded with latest version.", info("Upgrade Astro"));
        TypedVector top = stored("screen", "astro screen").getVector(3);
        assertEquals("Astro 2", TylvCodec.decode(top.getVector(0).getBytes(1)).getString(4));
        assertEquals("Astro 2", WidgetBuilder.toDataSet(0, stored("astro", "home").getVector(3)).getString(1));
        assertEquals(1, java.util.Collections.frequency(items("ri-startup", "main"), "Astro"));
    }

    @Test
    public void g_disableDeletesScreensAndRecords() throws Exception {
        assertEquals("has been disabled", info("Disable Astro"));
        assertNull(stored("screen", "astro screen"));
        assertNull(stored("astro", "home"));
        assertTrue(!items("ri-startup", "main").contains("Astro"));
    }

    @Test
    public void h_searchShowsTheServiceByItsDescription() throws Exception {
        FormScreen s = job("Find Cricket");
        assertEquals("catalogue info screen", s.screenName);
        assertEquals("Cricket", ServerPhone.listTitle(s));
    }

    @Test
    public void i_downloadAndUpgradeUrlPickTheirScreen() throws Exception {
        assertEquals("cat-download message screen", job("Download Cricket").screenName);
        String path = ServerPhone.server.last().path;
        assertTrue(path, path.indexOf("URLAction.1.action") > 0 && path.indexOf("Upgrade") < 0);
        assertEquals("cat-upgrade screen", job("Upgrade application").screenName);
        path = ServerPhone.server.last().path;
        assertTrue(path, path.indexOf("UpgradeURLAction.1.action") > 0);
    }

    @Test
    public void j_incompatibleServiceIsRefused() throws Exception {
        menu();
        int before = ServerPhone.server.seen.size();
        assertEquals("Requested Service cannot be access from your current application.Please Upgrade "
                + "your application.", info("Activate Games"));
        assertEquals(before, ServerPhone.server.seen.size());
    }

    @Test
    public void k_inactiveServiceShowsInfo() throws Exception {
        assertEquals("This service is already disabled. To Activate this service select Open from Options.",
                info("Deactivate Chess"));
    }

    @Test
    public void k_missingServiceShowsNoServiceFound() throws Exception {
        new ServiceActionHandler(224).handle(new Hashtable(), new Hashtable()); // no item selected
        assertEquals("No Service Found", ServerPhone.message(ServerPhone.settle()));
    }

    /** The store's writes go through this manager (a full or failing storage). */
    private static void storage(String store, MemoryRecordStoreManager manager) throws Exception {
        java.lang.reflect.Field f = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
        f.setAccessible(true);
        f.set(RecordStore.openRecordStore(store, true), manager);
    }

    /** The phone's storage is full for this store. */
    private static void full(String store) throws Exception {
        storage(store, new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
    }

    @Test
    public void l_fullStorageRollsBackWith180() throws Exception {
        full("chess");
        String text = info("Activate Chess");
        assertTrue(text, text.startsWith("Error 180:"));
        assertTrue(text, text.indexOf("Insufficent Memory") > 0);
        assertNull(stored("screen", "chess screen"));
        assertNull(stored("chess", "home"));
    }

    @Test
    public void m_failedUpdateRollsBackWith181() throws Exception {
        String text = info("Open Tennis");
        assertTrue(text, text.startsWith("Error 181: Some problem has occured while processing the requested service."));
        assertNull(stored("screen", "tennis screen"));
        assertNull(stored("tennis", "home"));
    }

    @Test
    public void n_failedUpgradeRollsBackWith181() throws Exception {
        full("ri-startup"); // the existing services' update fails
        String text = info("Upgrade Astro");
        assertTrue(text, text.startsWith("Error 181: Some problem has occured while upgrading the requested service."));
        assertNull(stored("astro", "home"));
        storage("ri-startup", new MemoryRecordStoreManager());
    }

    @Test
    public void o_otherSaveErrorRollsBackWith181() throws Exception {
        for (String[] job : new String[][] { { "Activate Cricket", "cricket" }, { "Open Astro", "astro" } }) {
            storage(job[1], new MemoryRecordStoreManager() {
                public void saveChanges(RecordStoreImpl store) {
                    throw new IllegalStateException("the write failed");
                }
            });
            String text = info(job[0]);
            assertTrue(text, text.startsWith("Error 181: Some problem has occured while processing the requested service."));
            assertNull(stored("screen", job[1] + " screen"));
            storage(job[1], new MemoryRecordStoreManager());
        }
    }
}
