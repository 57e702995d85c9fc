package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** A content request (21) over HTTP reaches the stand-in server and its reply is shown. */
public class ContentOverHttpTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
    }

    @Test
    public void newsFetchedOverHttpIsShown() throws Exception {
        ServerPhone.choose(0);
        FormScreen news = Phone.waitFor("news");
        assertEquals("Headlines", ServerPhone.listTitle(news));
        StandInServer.Seen seen = ServerPhone.server.last();
        assertTrue(seen.path, seen.path.startsWith("/tp/tpdevice/appvendor/GetContentAction.1.action"));
        assertTrue(seen.proxied);
        assertEquals(10L, seen.scheme);
    }
}
