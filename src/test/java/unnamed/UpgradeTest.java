package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start of a new MIDlet-Version after a run of 1.0: the upgrade path removes the screens and stores
 * with the catalog prefix ("ri"), merges the home-screen list (startup/main) with the new one and
 * saves the new version record; the stored start screen shows with no splash.
 */
public class UpgradeTest {

    static TypedVector content(String type, String id, Object payload) {
        TypedVector c = new TypedVector();
        c.addElement(type);
        c.addElement(id);
        c.addElement(new Integer(1));
        TypedVector p = new TypedVector();
        p.addElement(payload);
        c.addElement(p);
        return c;
    }

    static TypedVector item(String title, String pk) {
        Hashtable h = new Hashtable();
        h.put("detachedItemPk", pk);
        h.put("serviceStatus", "1");
        h.put("serviceprefix", pk + "-");
        TypedVector i = new TypedVector();
        i.addElement(title);
        i.addElement(title);
        i.addElement(null);
        i.addElement(h);
        return i;
    }

    /** What the 1.0 run left: catalog and other content, a catalog screen, an older home list. */
    public static class OldVersionData implements Runnable {
        public void run() {
            AppSettings.storeRecord(content("ri-news", "today", "catalog"));
            AppSettings.storeRecord(content("news", "today", "kept"));
            TypedVector screen = new TypedVector();
            screen.addElement("ri-offers");
            RecordStoreManager.saveRecord("screen", AppSettings.hashString("ri-offers"), screen);
            TypedVector list = new TypedVector();
            list.addElement(item("Retired", "retired"));
            list.addElement(item("About", "about"));
            TypedVector menu = new TypedVector();
            menu.addElement("No items");
            menu.addElement("Menu");
            menu.addElement(list);
            menu.addElement(null);
            AppSettings.storeRecord(content("startup", "main", TylvCodec.encode(menu)));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", OldVersionData.class);
        EarlierStart.startAgain(Phone.PROGRAM, EarlierStart.changedJad("jad/ri.jad", "MIDlet-Version", "1.1"));
    }

    @Test
    public void removesCatalogDataMergesHomeListAndSavesVersion() throws Exception {
        Phone.waitFor("home");
        assertFalse(AppMidlet.splashEnabled);
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        assertFalse(stores.toString(), stores.contains("ri-news"));
        assertTrue(stores.toString(), stores.contains("news"));
        assertNull(RecordStoreManager.getRecord("screen", AppSettings.hashString("ri-offers")));

        TypedVector home = RecordStoreManager.getRecord("startup", AppSettings.hashString("main"));
        TypedVector items = TylvCodec.decode((byte[]) home.getVector(3).elementAt(0)).getVector(2);
        List<Object> titles = new java.util.ArrayList<Object>();
        for (int i = 0; i < items.size(); i++) {
            titles.add(items.getVector(i).elementAt(0));
        }
        // the new version's list: Retired is gone, About is the new copy, Services is added
        assertEquals(Arrays.asList("About", "Services"), titles);
        assertEquals("About this application", items.getVector(0).elementAt(1));

        assertEquals(Arrays.asList("1.1", "ri"), RecordStoreManager.getRecord("app_upgrade_record_store", 0L));
    }

    /** Versions compare as dotted numbers: a JAD of 1.10 over a stored 1.9 is an upgrade. */
    @Test
    public void laterTwoDigitVersionNeedsTheUpgrade() throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) f.get(org.microemu.MIDletBridge.getMicroEmulator()))
                .getMainAttributes();
        TypedVector stored = RecordStoreManager.getRecord("app_upgrade_record_store", 0L);
        TypedVector older = new TypedVector();
        older.addElement("1.9");
        older.addElement("ri");
        try {
            jad.putValue("MIDlet-Version", "1.10");
            RecordStoreManager.saveRecord("app_upgrade_record_store", 0L, older);
            assertTrue(new AppUpgrader().needsUpgrade());
        } finally {
            jad.putValue("MIDlet-Version", "1.1");
            RecordStoreManager.saveRecord("app_upgrade_record_store", 0L, stored);
        }
    }
}
