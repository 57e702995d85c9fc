package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5: HttpTransport's framing (encode, MAC, encrypt with the session key) read back by the
 * code that reads replies (decode, check the MAC, decrypt).
 */
public class TransportFramingTest {

    static HttpTransport transport;
    static byte[] framed;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
        transport = (HttpTransport) NetworkService.getInstance();
        // As after a key exchange: the MAC key from a code (ActionHandler, service 1) and a
        // session key; both fields are set only by a server's reply.
        CryptoUtils.secretKey = CryptoUtils.sha1Hash("4711".getBytes());
        set("encrypted", Boolean.TRUE);
        set("sessionKey", CryptoUtils.randomBytes(16));
        // The first request carries the display profile queued at start, whose items vector is
        // tagged 0C; the reply reader re-encodes it as 08, so only the server can check that MAC.
        // Reading a request back re-queues the profile (no reply at its piggyback [1]), so the
        // request the tests read is framed here, once.
        transport.buildRequest(true, message(), "HTTPS_MAC");
        framed = transport.buildRequest(true, message(), "HTTPS_MAC");
    }

    static void set(String name, Object value) throws Exception {
        Field field = HttpTransport.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(transport, value);
    }

    static TypedVector message() {
        TypedVector message = new TypedVector();
        message.addElement("getuserid");
        message.addLong(9876543210L);
        message.addElement(new byte[] { 1, 2, 3 });
        return message;
    }

    @Test
    public void framedRequestIsReadBackByTheReplyPath() {
        assertEquals(-1, indexOf(framed, TylvCodec.encode(message()))); // not in clear
        TypedVector read = transport.parseResponse(true, framed.clone());
        assertArrayEquals(TylvCodec.encode(message()), TylvCodec.encode(read));
    }

    @Test
    public void changedByteFailsTheMacCheck() {
        byte[] changed = framed.clone();
        byte[] body = TylvCodec.decode(changed).getVector(0).getBytes(1);
        changed[indexOf(changed, body) + body.length - 1] ^= 1;

        try {
            transport.parseResponse(true, changed);
            fail("changed request accepted");
        } catch (ServiceException e) {
            assertEquals(257L, e.code);
        }
    }

    @Test
    public void piggybackOfAReplyFailingTheMacCheckOrUnsignedIsNotRead() {
        TypedVector reply = TylvCodec.decode(framed.clone());
        // A mode-600 packet (its bundle is kept as the pending result) in place of the request's packet
        TypedVector packet = new TypedVector();
        packet.addElement(new Integer(0));
        packet.addLong(0L);
        packet.addElement(new Integer(0));
        packet.addElement(new Integer(600));
        packet.addElement(null);
        packet.addElement(TylvCodec.encode(message()));
        TypedVector piggyback = new TypedVector();
        piggyback.addElement(null);
        piggyback.addElement(packet);
        reply.getVector(0).setElementAt(piggyback, 2);
        AsyncActionTask.pendingResult = null;

        assertRefused(reply, 257L);
        assertNull(AsyncActionTask.pendingResult);

        // An error reply with no MAC gives its error only.
        reply.setElementAt(null, 1);
        reply.getVector(0).getVector(0).setElementAt(new Long(20001L), 7);
        assertRefused(reply, 20001L);
        assertNull(AsyncActionTask.pendingResult);
    }

    @Test
    public void replyWithItsMacLeftOutFailsTheMacCheck() {
        TypedVector reply = TylvCodec.decode(framed.clone());
        reply.setElementAt(null, 1);
        assertRefused(reply, 257L);
    }

    static void assertRefused(TypedVector reply, long code) {
        try {
            transport.parseResponse(true, TylvCodec.encode(reply));
            fail("reply accepted");
        } catch (ServiceException e) {
            assertEquals(code, e.code);
        }
    }

    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            int j = 0;
            while (j < part.length && in[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
