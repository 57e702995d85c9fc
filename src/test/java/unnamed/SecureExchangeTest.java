package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StandInServer;

/**
 * The encrypted exchange (UsePKI: RSA key message, then the session key), the MAC'd exchange
 * (HTTPS_MAC, keyed by the token the key exchange handed out) and a reply whose MAC is wrong.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecureExchangeTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
    }

    private static StandInServer.Seen fetch(String item) throws Exception {
        Phone.waitFor("services");
        ServerPhone.chooseLabel(item);
        FormScreen news = Phone.waitFor("news");
        assertEquals("Headlines", ServerPhone.listTitle(news));
        StandInServer.Seen seen = ServerPhone.server.last();
        Phone.press(-7); // Back
        return seen;
    }

    @Test
    public void a_encryptedExchangeSendsTheKeyThenUsesTheSessionKey() throws Exception {
        StandInServer.Seen first = fetch("Encrypted news");
        assertEquals(11L, first.scheme);
        assertEquals("rsa", first.keying);
        StandInServer.Seen second = fetch("Encrypted news");
        assertEquals("session", second.keying);
        assertTrue(NetworkService.getInstance().isRetryable()); // holds the MAC token
    }

    @Test
    public void b_macExchangeIsVerifiedBothWays() throws Exception {
        ServerPhone.backTo("home"); // the services menu again: it offers Signed news to a phone with a key
        ServerPhone.openServices();
        StandInServer.Seen seen = fetch("Signed news");
        assertEquals(30L, seen.scheme);
        assertEquals("token", seen.macKey);
        assertEquals(0L, seen.status);
    }

    @Test
    public void c_replyWithAWrongMacShowsError257() throws Exception {
        Phone.waitFor("services");
        ServerPhone.server.corruptNextMac();
        ServerPhone.chooseLabel("Signed news");
        FormScreen error = ServerPhone.settle();
        assertEquals("Message Screen", error.screenName);
        String text = ServerPhone.message(error);
        assertTrue(text, text.startsWith("Error 257:"));
        assertTrue(text, text.contains("could not be authenticated"));
    }
}
