package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * GprsApplication on a device never activated (its own, new stores): its home list offers only the
 * jobs such a device can do; the login, which needs the salt an activation stores, is not among them.
 */
public class GprsNewDeviceTest {

    @Test
    public void aNewDeviceListOffersNoLogin() throws Exception {
        Phone.start(Phone.GPRS, "jad/gprs.jad");
        assertEquals("[About, GPRS check, News]", ServerPhone.shown(Phone.waitFor("gprs-home")));
    }
}
