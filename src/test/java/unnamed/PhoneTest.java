package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import phone.Platform;

/**
 * The phone features on the stand-in's "phone" screen: send an SMS (10) through the sms://
 * stand-in, call (9) and open a web page (11) through MIDlet.platformRequest, and their errors.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {

    /** The URLs MicroEmulator was asked to handle (its headless phone reports each one). */
    static final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startPhone() throws Exception {
        listenForUrls();
        ServerPhone.start();
        Platform.install();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Phone");
        Phone.waitFor("phone");
    }

    static void listenForUrls() {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                urls.add(text.substring(prefix.length()));
            }
        });
    }

    /** Chooses the phone screen's item and returns the next screen that is not the progress bar. */
    private static FormScreen choose(String label) throws Exception {
        Phone.waitFor("phone");
        ServerPhone.chooseLabel(label);
        return ServerPhone.settle();
    }

    private static String dialog(String label) throws Exception {
        FormScreen s = choose(label);
        assertEquals("Message Screen", s.screenName);
        String text = ServerPhone.message(s);
        Phone.press(-7);
        return text;
    }

    @Test
    public void a_smsIsSentAndTheAdLogged() throws Exception {
        int before = org.microemu.cldc.sms.Connection.sent.size();
        assertEquals("SMS has been successfully sent.", dialog("Send SMS"));
        assertEquals(before + 1, org.microemu.cldc.sms.Connection.sent.size());
        assertArrayEquals(new String[] { "sms://9800000001", "Recharge 100" },
                (String[]) org.microemu.cldc.sms.Connection.sent.lastElement());
        String log = ServerPhone.field(null, AdStore.class, "pendingLog").toString();
        assertTrue(log, log.matches(".*\\b1, 4:\\d+:10,.*"));
    }

    @Test
    public void b_callGoesToThePhone() throws Exception {
        urls.clear();
        assertEquals("phone", choose("Call").screenName);
        assertEquals("tel:18002000", urls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void c_webPageGoesToThePhone() throws Exception {
        urls.clear();
        assertEquals("phone", choose("Offers").screenName);
        assertEquals("http://www.appvendor.example/offers", urls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void d_failedSmsShowsItsError() throws Exception {
        org.microemu.cldc.sms.Connection.failNext(new IOException("no network"));
        assertEquals("Error 152: Unable to send SMS.", dialog("Send SMS").trim());
        org.microemu.cldc.sms.Connection.failNext(new SecurityException("not allowed"));
        assertEquals("Error 153: Unable to send SMS.", dialog("Send SMS").trim());
        org.microemu.cldc.sms.Connection.failNext(new IllegalArgumentException("bad address"));
        assertEquals("Error 151: Unable to send SMS.", dialog("Send SMS").trim());
    }

    @Test
    public void e_refusedCallOrPageShowsItsError() throws Exception {
        Platform.refuseNext();
        assertTrue(dialog("Call").startsWith("Error 140: Unable to Dial."));
        Platform.refuseNext();
        assertTrue(dialog("Offers").startsWith("Error 141: Unable to connect to URL."));
    }

    @Test
    public void f_callQuitsWhenThePhoneAsks() throws Exception {
        AppMidlet midlet = AppMidlet.instance;
        Platform.mustExitNext();
        urls.clear();
        Phone.waitFor("phone");
        ServerPhone.chooseLabel("Call");
        assertEquals("tel:18002000", urls.poll(5, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
