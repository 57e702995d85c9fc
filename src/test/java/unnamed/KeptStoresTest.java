package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A start that follows an earlier one on MicroEmulator's file record stores: "Services" on the home
 * list shows the stand-in's screens through the "screen" store that ScreenNavigator holds.
 */
public class KeptStoresTest {

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", null);
        ServerPhone.startAgain(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    @Test
    public void servicesShowsTheServicesMenu() throws Exception {
        ServerPhone.openServices();
    }
}
