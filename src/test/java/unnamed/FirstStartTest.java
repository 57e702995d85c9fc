package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * First start of the program on a phone with stores of an earlier install but no version record:
 * the upgrade clean-up purges them, the splash shows, then the theme and the start screen with its
 * content; the start config and the version record are stored.
 */
public class FirstStartTest {

    /** The earlier install: left a content store and a screen record, but no version record. */
    public static class OldInstall implements Runnable {
        public void run() {
            TypedVector news = new TypedVector();
            news.addElement("news");
            news.addElement("today");
            news.addElement(new Integer(1));
            news.addElement(null);
            AppSettings.storeRecord(news);
            TypedVector screen = new TypedVector();
            screen.addElement("old");
            RecordStoreManager.saveRecord("screen", AppSettings.hashString("old"), screen);
            RecordStoreManager.deleteStore("app_upgrade_record_store");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", OldInstall.class);
        EarlierStart.startAgain(Phone.PROGRAM, "jad/ri.jad");
    }

    @Test
    public void cleansUpShowsSplashThenStartScreenAndStoresStartConfig() throws Exception {
        FormScreen home = Phone.waitFor("home");
        assertEquals("ri-startup", home.title);
        assertEquals("main", home.subtitle);
        assertTrue(home.components.length > 0);
        // the splash was shown before the start screen replaced it
        assertTrue(AppMidlet.splashEnabled);
        assertTrue(ScreenNavigator.instance.previousScreen instanceof SplashScreen);
        assertNotNull(UiTheme.getInstance());

        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        assertFalse(stores.toString(), stores.contains("news"));
        assertNull(RecordStoreManager.getRecord("screen", AppSettings.hashString("old")));

        TypedVector startup = RecordStoreManager.getRecord("startupscreen", AppSettings.hashString("startupscreen"));
        assertEquals(Arrays.asList("home", "ri-startup", "main"), startup);
        TypedVector version = RecordStoreManager.getRecord("app_upgrade_record_store", 0L);
        assertEquals(Arrays.asList("1.0", "ri"), version);
    }
}
