package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** An HTTPS request that fails is retried over HTTP; gprsFlag is set and kept in gprs_rec_store. */
public class HttpsFallbackTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
    }

    @Test
    public void failedHttpsIsRetriedOverHttp() throws Exception {
        assertFalse(AppSettings.gprsFlag);
        ServerPhone.choose(1);
        FormScreen news = Phone.waitFor("news");
        assertEquals("Headlines", ServerPhone.listTitle(news));
        StandInServer.Seen seen = ServerPhone.server.last();
        assertEquals(20L, seen.scheme);
        assertTrue(seen.proxied);
        assertTrue(AppSettings.gprsFlag);
        TypedVector gprs = RecordStoreManager.getRecord("gprs_rec_store", 1000L);
        assertNull(gprs.elementAt(0));
        assertEquals(1, gprs.getShort(1));
    }
}
