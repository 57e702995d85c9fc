package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The upgrade link (217), offered once the mobile number is known (the Account item, 216): action 11
 * asks the phone (MIDlet.platformRequest) to open the JAD's Upgrade-URL with the stored mobile
 * number; the program then closes.
 */
public class CatalogueUpgradeLinkTest {

    /** The URLs MicroEmulator's headless phone was asked to handle. */
    static final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<String>();

    /** Starts the program on the services menu, noting the URLs the phone is asked to open. */
    static void openServices() throws Exception {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                urls.add(text.substring(prefix.length()));
            }
        });
        ServerPhone.start();
        ServerPhone.openServices();
    }

    static void openCatalogue() throws Exception {
        openServices();
        ServerPhone.chooseLabel("Catalogue");
        Phone.waitFor("catalogue menu");
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        openServices();
        AccountTest.openAccount();
    }

    @Test
    public void upgradeLinkOpensUpgradeUrlWithMobileNumber() throws Exception {
        Phone.waitFor(AccountTest.LIST);
        ServerPhone.chooseLabel("Upgrade link");
        assertEquals("http://www.appvendor.example/appvendordl/ri.jad?mobileNo=9800000001",
                urls.poll(5, TimeUnit.SECONDS));
    }
}
