package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;

/**
 * Exit (action 1, the Exit soft key of the home screen) with an exit ad stored: the ad shows, the
 * ad index and log are saved, destroyApp clears the transient content and the MIDlet ends.
 */
public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    @Test
    public void exitShowsAdSavesIndexAndLogAndEnds() throws Exception {
        byte[] png = AppSettings.readResource("/splash.png");
        TypedVector ad = new TypedVector(); // [adId, adType, flags, image, name, expiry, by name]
        ad.addElement(new Long(7));
        ad.addElement(new Short((short) 3));
        ad.addElement(new Integer(8));
        ad.addElement(png);
        ad.addElement("exit ad");
        ad.addElement(null);
        ad.addElement(new Short((short) 0));
        AdStore.instance.addAd(ad);
        TypedVector transientContent = new TypedVector(); // [store, id, 0 transient, payload]
        transientContent.addElement("news");
        transientContent.addElement("today");
        transientContent.addElement(new Integer(0));
        transientContent.addElement(new TypedVector());
        ((TypedVector) transientContent.elementAt(3)).addElement("headline");
        AppSettings.storeRecord(transientContent);
        assertNotNull(RecordStoreManager.getRecord("news", AppSettings.hashString("today")));
        final AppMidlet midlet = AppMidlet.instance;
        final boolean[] adDrawn = new boolean[1];
        displayComponent().addDisplayRepaintListener(image -> adDrawn[0] |= MIDletBridge.getCurrentMIDlet() == midlet
                && ScreenNavigator.instance.currentScreen() instanceof SplashScreen);

        Phone.press(-7);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertTrue("the exit ad drawn before the program ends", adDrawn[0]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(midlet.started);
        assertNotNull(RecordStoreManager.getRecord("ad_list", 1L));
        assertNotNull(RecordStoreManager.getRecord("ad_index", 1L));
        assertNotNull(RecordStoreManager.getRecord(AdStore.statsStoreName, AdStore.statsRecordId));
        assertNull(RecordStoreManager.getRecord("news", AppSettings.hashString("today")));
    }

    /** The headless display that MicroEmulator draws each frame into. */
    static NoUiDisplayComponent displayComponent() throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        return (NoUiDisplayComponent) ((EmulatorContext) ServerPhone.field(display, display.getClass(), "context"))
                .getDisplayComponent();
    }
}
