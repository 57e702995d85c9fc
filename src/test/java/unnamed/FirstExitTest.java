package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * First exit (315) from the stand-in's "phone" screen: it stores `firsttimeexited`, opens the exit
 * page with the user id (11 with SHOULD_CLOSE=true) and the program quits.
 */
public class FirstExitTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        PhoneTest.listenForUrls();
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Phone");
        Phone.waitFor("phone");
    }

    @Test
    public void firstExitOpensTheExitPageAndQuits() throws Exception {
        TypedVector user = new TypedVector(); // as 216 stores it: [userid, OTAC, USER_NAME]
        user.addElement("1001");
        user.addElement("4321");
        user.addElement("Asha");
        RecordStoreManager.saveRecordWithId("User_Id_Store", 1L, 0L, user);
        AppMidlet midlet = AppMidlet.instance;

        ServerPhone.chooseLabel("Exit");
        assertEquals("http://www.appvendor.example/tp/web/sampleco/GetJarExitAction.action?userId=1001",
                PhoneTest.urls.poll(5, TimeUnit.SECONDS));
        assertTrue(RecordStoreManager.openStore("firsttimeexited"));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
