package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The catalogue's upgrade link (217): action 11 asks the phone (MIDlet.platformRequest) to open the
 * JAD's Upgrade-URL with the stored mobile number; the program then closes.
 */
public class CatalogueUpgradeLinkTest {

    /** The URLs MicroEmulator's headless phone was asked to handle. */
    static final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<String>();

    static void openCatalogue() throws Exception {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                urls.add(text.substring(prefix.length()));
            }
        });
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Catalogue");
        Phone.waitFor("catalogue menu");
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        openCatalogue();
    }

    @Test
    public void upgradeLinkOpensUpgradeUrlWithMobileNumber() throws Exception {
        TypedVector mobile = new TypedVector(); // as the sign-up (216) stores it
        mobile.addElement("9800000001");
        RecordStoreManager.saveRecordWithId("mobile_no_store", 1L, 0L, mobile);
        ServerPhone.chooseLabel("Upgrade link");
        assertEquals("http://www.appvendor.example/appvendordl/ri.jad?mobileNo=9800000001",
                urls.poll(5, TimeUnit.SECONDS));
    }
}
