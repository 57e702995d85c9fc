package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GprsApplication, the later version of the suite (its JAD), started on the stores of the program,
 * whose device was registered and is active (as its Account leaves them, the README's way): the
 * upgrade runs LaunchAction, which loads DeviceInfo and stores the login screen as the start screen,
 * which shows in place of the start screen the program stored;
 * ResponseMessage, ActionFactory and Screens.navigate's HttpTransport are installed, and the
 * catalogPrefix ("gprs") prefixes the GPRS screen names.
 */
public class GprsStartTest {

    /** The device record a login stores (DeviceInfo.createDeviceInfo), status 3: active. */
    public static class ActiveDevice implements Runnable {
        public void run() {
            TypedVector device = new TypedVector();
            device.addElement(new Integer(3));
            device.addElement(new Long(1002)); // the stand-in's second user
            device.addElement("user@example.org");
            device.addElement(new byte[] { 1, 2, 3, 4 });
            device.addElement(AppSettings.versionString);
            device.addElement(new Integer(0));
            Hashtable headers = new Hashtable();
            headers.put("SequenceNo", "1");
            device.addElement(headers);
            RecordStoreManager.deleteRecord("device_info", 1);
            RecordStoreManager.insertRecord("device_info", 1, device);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", ActiveDevice.class);
        EarlierStart.startAgain(Phone.GPRS, "jad/gprs.jad");
    }

    @Test
    public void activeDeviceStartsAtLoginScreenWithGprsParts() throws Exception {
        Phone.waitFor("login screen");
        assertEquals("login screen", RecordStoreManager.getRecord("startupscreen",
                AppSettings.hashString("startupscreen")).elementAt(0));
        assertEquals(1002L, AppSettings.userId);
        assertTrue(PiggybackManager.instance instanceof ResponseMessage);
        assertTrue(ElementCreator.create(104) instanceof HomeScreenRedirectHandler);
        assertTrue(NetworkService.getInstance() instanceof HttpTransport);
        assertEquals("gprs-login screen", Screens.loginScreen);
        assertEquals("gprs-pcw", Screens.pcwScreen);
    }
}
