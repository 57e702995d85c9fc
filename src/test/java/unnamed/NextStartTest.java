package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Next start of the program: the start config stored by the earlier run (action 6 opened the login
 * screen) opens that screen, with no splash.
 */
public class NextStartTest {

    public static class RememberScreen implements Runnable {
        public void run() {
            java.util.Hashtable params = new java.util.Hashtable();
            params.put("Screen Id", "login screen");
            RequestDispatcher.dispatch(6, params);
            try {
                Phone.waitFor("login screen");
                Thread.sleep(500);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", RememberScreen.class);
        EarlierStart.startAgain(Phone.PROGRAM, "jad/ri.jad");
    }

    @Test
    public void storedStartConfigOpensItsScreenWithoutSplash() throws Exception {
        Phone.waitFor("login screen");
        assertFalse(AppMidlet.splashEnabled);
        assertEquals("login screen", RecordStoreManager.getRecord("startupscreen",
                AppSettings.hashString("startupscreen")).elementAt(0));
    }
}
