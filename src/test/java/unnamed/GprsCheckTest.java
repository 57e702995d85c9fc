package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

/** GPRS check (24): success and failure dialogs, what it saves, and the raw APN transport. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GprsCheckTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
    }

    @Test
    public void a_successSavesTheStartConfigAndGprsRecord() throws Exception {
        FormScreen dialog = ServerPhone.dialogOf(3);
        assertTrue(ServerPhone.message(dialog).startsWith("GPRS check is successful."));
        assertEquals("/GprsTest", ServerPhone.server.last().path);
        TypedVector start = RecordStoreManager.getRecord("startupscreen",
                AppSettings.hashString("startupscreen"));
        assertEquals("services start", start.getString(0));
        assertEquals("main", start.getString(2));
        TypedVector gprs = RecordStoreManager.getRecord("gprs_rec_store", 1000L);
        assertNull(gprs.elementAt(0));
        Phone.press(-7); // OK
    }

    @Test
    public void b_noServerShowsTheFailureDialog() throws Exception {
        int port = ServerPhone.server.port();
        StandInServer.stop();
        try {
            FormScreen dialog = ServerPhone.dialogOf(3);
            assertTrue(ServerPhone.message(dialog).startsWith("Sorry, GPRS Connectivity is not available"));
            Phone.press(-7);
        } finally {
            ServerPhone.server = StandInServer.start(port);
        }
    }

    @Test
    public void c_socketUrlCarriesTheRequestOverTheRawApnTransport() throws Exception {
        FormScreen dialog = ServerPhone.dialogOf(4);
        assertTrue(ServerPhone.message(dialog).startsWith("GPRS check is successful."));
        StandInServer.Seen seen = ServerPhone.server.last();
        assertEquals("/GprsTest", seen.path);
        assertFalse(seen.proxied);
        TypedVector gprs = RecordStoreManager.getRecord("gprs_rec_store", 1000L);
        assertEquals("socket://127.0.0.1:" + ServerPhone.server.port(), gprs.getString(0));
        Phone.press(-7);
        // A content request now goes over the APN socket too.
        Phone.waitFor("services start");
        ServerPhone.choose(0);
        Phone.waitFor("news");
        seen = ServerPhone.server.last();
        assertTrue(seen.path.startsWith("/tp/tpdevice/appvendor/GetContentAction.1.action"));
        assertFalse(seen.proxied);
        Phone.press(-7);
    }

    @Test
    public void d_theServedTimeoutEndsTheWait() throws Exception {
        ServerPhone.server.delayGprsCheck(15000); // later than the item's timeout (5 s), sooner than 60 s
        try {
            FormScreen dialog = ServerPhone.dialogOf(3);
            assertTrue(ServerPhone.message(dialog).startsWith("Sorry, GPRS Connectivity is not available"));
        } finally {
            ServerPhone.server.delayGprsCheck(0);
        }
    }

    /** A server that keeps an HTTP/1.1 connection open unless the request asks it to close. */
    @Test(timeout = 10000)
    public void e_rawApnReplyEndsWhereTheServerKeepsTheConnection() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write(new byte[] { 4, 2 });
            x.close();
        });
        server.start();
        try {
            AppSettings.gprsApn = "socket://127.0.0.1:" + server.getAddress().getPort();
            assertArrayEquals(new byte[] { 4, 2 }, GprsChecker.getConnector().postRaw("127.0.0.1", "/GprsTest", new byte[1]));
        } finally {
            server.stop(0);
        }
    }
}
