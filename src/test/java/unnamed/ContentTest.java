package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Content jobs from the stand-in's "Content" screen: fetch (21) with its update types, fetch with
 * orphan merge (212), paging (203/204), the cache-first services list (41) and its re-fetch (42),
 * the check of earlier content (230) and item updates inside a stored list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Content");
        Phone.waitFor("content");
    }

    /** Each test starts on the Content screen. */
    @Before
    public void backToContent() throws Exception {
        for (int i = 0; i < 5 && !"content".equals(ServerPhone.settle().screenName); i++) {
            Phone.press(-7);
        }
        Phone.waitFor("content");
    }

    static FormScreen open(String label, String screen) throws Exception {
        ServerPhone.chooseLabel(label);
        return Phone.waitFor(screen);
    }

    /** The texts of the items in the list of a stored content's payload slot 0. */
    static String items(String store, String id) {
        TypedVector record = RecordStoreManager.getRecord(store, AppSettings.hashString(id));
        TypedVector list = WidgetBuilder.toDataSet(0, record.getVector(3)).getVector(2);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < list.size(); k++) {
            b.append(k == 0 ? "" : ",").append(list.getVector(k).getString(0));
        }
        return b.toString();
    }

    @Test
    public void a_fetchStoresByUpdateTypeAndShowsTheFirstRecord() throws Exception {
        FormScreen list = open("Fetch news", "clist");
        assertEquals("Today", ServerPhone.listTitle(list));
        assertEquals("cnews", list.title);
        assertEquals("today", list.subtitle);
        assertTrue(ServerPhone.server.last().path.startsWith("/tp/tpdevice/appvendor/GetContentAction.1.action"));
        assertNotNull(RecordStoreManager.getRecord("cnews", AppSettings.hashString("today"))); // 0
        assertNotNull(RecordStoreManager.getRecord("cnews", AppSettings.hashString("kept"))); // 1
        assertNull(RecordStoreManager.getRecord("cnews", AppSettings.hashString("gone"))); // 2
    }

    @Test
    public void b_orphanRecordsMergeIntoTheirParentList() throws Exception {
        open("Fetch folder", "clist");
        assertEquals("Ant,Bee (new),Cat", items("cfolder", "main"));
    }

    @Test
    public void c_pagesOfFifteenUntilTheLastDropsNext() throws Exception {
        FormScreen page = open("Paged list", "cpaged");
        assertEquals("Page 1 of 2", ServerPhone.listTitle(page));
        assertEquals("[Next, Prev]", ServerPhone.softKeys(page));
        Phone.press(-6); // Next (204 → 203)
        for (int i = 0; i < 50 && "Page 1 of 2".equals(ServerPhone.listTitle(ServerPhone.settle())); i++) {
            Thread.sleep(100);
        }
        page = Phone.waitFor("cpaged");
        assertEquals("Page 2 of 2", ServerPhone.listTitle(page));
        assertEquals("[Prev]", ServerPhone.softKeys(page));
        int[] shown = softKeyBar(page);
        page.paint(); // a full repaint: no "Next" left on the bar
        assertArrayEquals(shown, softKeyBar(page));
        int before = ServerPhone.server.seen.size();
        Phone.press(-7); // Prev (204): page back and 2, the stored page 1
        for (int i = 0; i < 50 && !"Page 1 of 2".equals(ServerPhone.listTitle(ServerPhone.settle())); i++) {
            Thread.sleep(100);
        }
        assertEquals("Page 1 of 2", ServerPhone.listTitle(Phone.waitFor("cpaged")));
        assertEquals(before, ServerPhone.server.seen.size());
    }

    /** The pixels of the soft key bar the phone shows. */
    static int[] softKeyBar(FormScreen s) throws Exception {
        javax.microedition.lcdui.Image shown = (javax.microedition.lcdui.Image) ServerPhone.field(MainCanvas.getInstance(),
                javax.microedition.lcdui.game.GameCanvas.class, "offscreenBuffer");
        int bar = s.softKeyBar.getMenuIconHeight();
        int[] rgb = new int[s.width * bar];
        shown.getRGB(rgb, 0, s.width, 0, s.height - bar, s.width, bar);
        return rgb;
    }

    @Test
    public void d_servicesListComesFromTheServerOnceThenFromTheStoreAndRefreshRefetches() throws Exception {
        int before = ServerPhone.server.seen.size();
        FormScreen services = open("Installed services", "crefresh");
        assertEquals("Installed: about,services,", ServerPhone.listTitle(services));
        assertEquals(before + 1, ServerPhone.server.seen.size());
        Phone.press(-7);
        Phone.waitFor("content");
        open("Installed services", "crefresh");
        assertEquals(before + 1, ServerPhone.server.seen.size()); // from the store (41)
        Phone.press(-6); // Refresh (42)
        for (int i = 0; i < 50 && ServerPhone.server.seen.size() == before + 1; i++) {
            Thread.sleep(100);
        }
        assertEquals("Installed: about,services,", ServerPhone.listTitle(Phone.waitFor("crefresh")));
        assertEquals(before + 2, ServerPhone.server.seen.size());
    }

    @Test
    public void e_checkOfLoadedServicesGoesOnToTheFetch() throws Exception {
        assertEquals("Today", ServerPhone.listTitle(open("Check services", "clist")));
    }

    @Test
    public void f_checkOfContentWithoutRowsOrNeverKeptShowsTheError() throws Exception {
        open("Fetch news", "clist");
        Phone.press(-7);
        Phone.waitFor("content");
        ServerPhone.chooseLabel("Check kept news");
        FormScreen dialog = Phone.waitFor("Message Screen");
        assertEquals("No news has been kept.", ServerPhone.message(dialog));
        backToContent();
        ServerPhone.chooseLabel("Delete kept"); // the record goes: the content was never kept
        Phone.waitFor("Message Screen");
        backToContent();
        ServerPhone.chooseLabel("Check kept news");
        assertEquals("No news has been kept.", ServerPhone.message(Phone.waitFor("Message Screen")));
    }

    @Test
    public void g_pushedUpdatesInsertRemoveAndReplaceItemsInTheStoredList() throws Exception {
        open("Fetch news", "clist");
        Phone.press(-7);
        Phone.waitFor("content");
        open("Pushed updates", "clist");
        assertEquals("Markets (late),Cricket team wins,Dam opens", items("cnews", "today"));
    }
}
