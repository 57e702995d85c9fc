package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bundled ad (/preloaded.ads) is stored on the first run; it is the exit ad of that run and the
 * start ad of the next one (no splash image then), each impression logged with its slot (8 exit,
 * 1 start).
 */
public class SplashAdTest {

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", null);
        EarlierStart.startAgain(Phone.PROGRAM, "jad/ri.jad");
    }

    @Test
    public void bundledAdIsTheExitAdAndTheStartAdOfTheNextRun() throws Exception {
        Phone.waitFor("home");
        assertFalse(AppMidlet.splashEnabled);
        assertTrue(ScreenNavigator.instance.previousScreen instanceof SplashScreen);
        TypedVector ad = RecordStoreManager.getRecord("ad", 101L);
        assertEquals("welcome", ad.getString(4));
        // the earlier run's exit ad, in the log it saved at exit
        TypedVector saved = RecordStoreManager.getRecord(AdStore.statsStoreName, AdStore.statsRecordId);
        assertTrue(saved.toString(), saved.toString().matches(".*\\[101, 8:\\d+:-1,\\].*"));
        // this run's start ad
        TypedVector log = (TypedVector) ServerPhone.field(null, AdStore.class, "pendingLog");
        assertTrue(log.toString(), log.toString().matches(".*\\[101, 1:\\d+:-1,\\].*"));
    }
}
