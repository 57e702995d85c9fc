// Stands for the phone's answer to MIDlet.platformRequest (dialling a tel: URL, opening a browser).
// MicroEmulator's headless phone (org.microemu.app.Headless) answers every request with false
// ("no need to exit") and reports the URL with org.microemu.app.ui.Message.info("MIDlet requests
// that the device handle the following URL: <url>"), which a MessageListener added with
// Message.addListener sees. install() puts this in front of it (MIDletBridge.setMicroEmulator):
// requests still go on to MicroEmulator, but the next one can be answered "the MIDlet must exit
// first" (true) or refused with ConnectionNotFoundException, as a phone that can't handle it does.
package phone;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public final class Platform implements MicroEmulator {

    private static Boolean next; // TRUE: must exit; FALSE: refused; null: MicroEmulator's answer

    private final MicroEmulator phone;

    private Platform(MicroEmulator phone) {
        this.phone = phone;
    }

    public static void install() {
        if (!(MIDletBridge.getMicroEmulator() instanceof Platform)) {
            MIDletBridge.setMicroEmulator(new Platform(MIDletBridge.getMicroEmulator()));
        }
    }

    /** The next request is answered true: the MIDlet must exit before the phone handles it. */
    public static void mustExitNext() {
        next = Boolean.TRUE;
    }

    /** The next request is refused: ConnectionNotFoundException. */
    public static void refuseNext() {
        next = Boolean.FALSE;
    }

    public boolean platformRequest(String url) {
        Boolean answer = next;
        next = null;
        if (Boolean.FALSE.equals(answer)) {
            throw Platform.<RuntimeException>sneak(new ConnectionNotFoundException("can't handle " + url));
        }
        return phone.platformRequest(url) || answer != null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneak(Throwable t) throws T {
        throw (T) t;
    }

    public RecordStoreManager getRecordStoreManager() {
        return phone.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return phone.getLauncher();
    }

    public String getAppProperty(String key) {
        return phone.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return phone.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        phone.notifyDestroyed(context);
    }

    public void destroyMIDletContext(MIDletContext context) {
        phone.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return phone.checkPermission(permission);
    }
}
