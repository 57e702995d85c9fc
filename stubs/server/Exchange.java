// Stands for the server's message layer: reads the request frame [[header, body, piggyback], mac]
// with the program's TylvCodec, checks the MAC (HMAC-SHA1 over the raw received bytes of the inner
// vector) where the scheme asks for one, unwraps the RSA key message of an encrypted first
// exchange with the server's private key, decrypts and encrypts bodies with the program's
// BlockCipher, keeps the sessions (reply suffix, session key, MAC token), takes the piggyback
// packet and answers it, and frames the reply the same way.
package server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.BlockCipher;
import unnamed.TylvCodec;
import unnamed.TypedVector;

final class Exchange {

    /** A status code for the reply header, with its message. */
    static final class Fault extends RuntimeException {
        final long code;

        Fault(long code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One client session, named by the suffix the server hands out in reply slot 9. */
    static final class Session {
        final String suffix;
        byte[] sessionKey;
        byte[] token;
        boolean tokenSent;
        ServerData.User user;
        boolean signedIn;
        /** the catalogue's services this phone activated (ACTIVE) or deactivated (INACTIVE), by id */
        final Hashtable services = new Hashtable();

        Session(String suffix) {
            this.suffix = suffix;
        }
    }

    /** What the actions see of a request. */
    static final class Request {
        String action;
        String sequence;
        TypedVector header;
        TypedVector message;
        Session session;
        /** the user whose key verified the MAC, and which key it was */
        ServerData.User macUser;
        String macKind;
    }

    /** The code of a request whose MAC is missing or wrong: the program handles it (ActionHandler.routeScreen). */
    static final long NOT_AUTHENTICATED = 11061;

    final ServerData data;
    private final Actions actions;
    private final RSAPrivateCrtKey key = ServerKey.load();
    private final SecureRandom random = new SecureRandom();
    private final Hashtable sessions = new Hashtable();
    /** the ad logs (piggyback 501) taken, and whether a display profile (1200) was accepted */
    final Vector adLogs = new Vector();
    boolean profileReceived;
    private final Vector alertsSent = new Vector();
    private long failCode;
    private String failMessage;
    private int failTimes;
    /** framed requests still answered before the failNext ones */
    int failSkip;
    volatile boolean corruptNextMac;

    Exchange(ServerData data) {
        this.data = data;
        this.actions = new Actions(this);
    }

    synchronized void failNext(long code, String message, int times) {
        failCode = code;
        failMessage = message;
        failTimes = times;
    }

    synchronized byte[] handle(String path, byte[] raw, StandInServer.Seen seen) throws Exception {
        TypedVector outer = TylvCodec.decode(raw);
        TypedVector inner = outer.getVector(0);
        byte[] mac = outer.size() > 1 ? (byte[]) outer.elementAt(1) : null;
        // The inner vector's raw bytes: after the outer tag, before the MAC element and the end.
        byte[] rawInner = new byte[raw.length - 2 - (mac == null ? 1 : 5 + mac.length)];
        System.arraycopy(raw, 1, rawInner, 0, rawInner.length);

        TypedVector header = inner.getVector(0);
        long scheme = header.getLong(4);
        seen.scheme = scheme;
        String suffix = (String) header.elementAt(9);
        Session session = suffix == null ? null : (Session) sessions.get(suffix);
        if (session == null) {
            session = new Session("?sid=" + hex(bytes(8)));
            sessions.put(session.suffix, session);
        }

        Request r = new Request();
        String name = path.substring(path.lastIndexOf('/') + 1, path.indexOf(".action"));
        int dot = name.indexOf('.');
        r.action = dot < 0 ? name : name.substring(0, dot);
        r.sequence = dot < 0 ? null : name.substring(dot + 1);
        r.header = header;
        r.session = session;

        TypedVector reply = null;
        long status = 0;
        String text = null;
        byte[] bodyKey = null;
        TypedVector keys = null;
        byte[] macKey = null;
        try {
            if (scheme / 10 == 3) {
                macKey = verify(rawInner, mac, r);
                seen.macKey = r.macKind;
            }
            byte[] body = inner.getBytes(1);
            if (scheme % 2 == 1) {
                TypedVector keyMessage = (TypedVector) header.elementAt(11);
                if (keyMessage != null) {
                    // First encrypted exchange: the key message carries the client's key under
                    // the server's public key; the reply goes under it and hands out the session
                    // key (and a key update when the client's key id is not the server's).
                    seen.keying = "rsa";
                    bodyKey = rsa(keyMessage.getBytes(0));
                    body = rsa(body);
                    session.sessionKey = bytes(16);
                    session.token = bytes(20);
                    session.tokenSent = false;
                    keys = ServerData.v(cipher(true, bodyKey, session.sessionKey), keyUpdate(
                            keyMessage.getVector(1), bodyKey));
                } else if (session.sessionKey == null) {
                    throw new Fault(99, "Your secure session has expired.");
                } else {
                    seen.keying = "session";
                    bodyKey = session.sessionKey;
                    body = cipher(false, bodyKey, body);
                }
            }
            r.message = TylvCodec.decode(body);
            seen.message = r.message;
            synchronized (this) {
                if (failTimes > 0 && failSkip-- <= 0) {
                    failTimes--;
                    throw new Fault(failCode, failMessage);
                }
            }
            reply = actions.answer(r);
        } catch (Fault f) {
            status = f.code;
            text = f.getMessage();
        }
        seen.status = status;

        TypedVector h = new TypedVector();
        h.addLong(r.macUser != null ? r.macUser.id : header.getLong(0));
        h.addShort((short) 1);
        for (int k = 2; k < 7; k++) {
            h.addElement(null);
        }
        h.addLong(status);
        h.addElement(text);
        h.addElement(session.suffix);
        byte[] token = null;
        if (session.token != null && !session.tokenSent) {
            // The MAC token goes out once, under the session key when there is one.
            token = session.sessionKey != null ? cipher(true, session.sessionKey, session.token)
                    : session.token;
            session.tokenSent = true;
        }
        h.addElement(token);
        h.addElement(keys);

        byte[] replyBody = null;
        if (status == 0) {
            replyBody = TylvCodec.encode(reply);
            if (bodyKey != null) {
                replyBody = cipher(true, bodyKey, replyBody);
            }
        }
        TypedVector replyInner = ServerData.v(h, replyBody, piggyback(inner, header.getLong(0), r));
        byte[] replyMac = null;
        if (macKey != null) {
            replyMac = hmac(macKey, TylvCodec.encode(replyInner));
            if (corruptNextMac) {
                corruptNextMac = false;
                replyMac[0] ^= 1;
            }
        }
        return TylvCodec.encode(ServerData.v(replyInner, replyMac));
    }

    /** Finds the key whose HMAC over the raw inner bytes is the request's MAC. */
    private byte[] verify(byte[] rawInner, byte[] mac, Request r) throws Exception {
        if (mac == null) {
            throw new Fault(NOT_AUTHENTICATED, "Your request could not be authenticated.");
        }
        if (r.session.token != null && MessageDigest.isEqual(hmac(r.session.token, rawInner), mac)) {
            r.macUser = r.session.user;
            r.macKind = "token";
            return r.session.token;
        }
        for (int k = 0; k < data.users.size(); k++) {
            ServerData.User u = (ServerData.User) data.users.elementAt(k);
            byte[][] candidates = { sha1(u.otac), u.verifier, sha1(u.ulc) };
            String[] kinds = { "otac", "verifier", "ulc" };
            for (int c = 0; c < candidates.length; c++) {
                if (candidates[c] != null && MessageDigest.isEqual(hmac(candidates[c], rawInner), mac)) {
                    r.macUser = u;
                    r.macKind = kinds[c];
                    return candidates[c];
                }
            }
        }
        throw new Fault(NOT_AUTHENTICATED, "Your request could not be authenticated.");
    }

    /** Hands out the MAC token of the session (a sign-in gives one when the session has none). */
    void issueToken(Session s) {
        if (s.token == null) {
            s.token = bytes(20);
            s.tokenSent = false;
        }
    }

    /**
     * Takes the request's piggyback packet [[lastAck, 0, items], null, extra]: display profile
     * (1200), activation (1200 with [byte[0]], ResponseMessage) and ad log (501) items. Answers
     * [null, [marker, ackTime, adVersion, loadMode, null, bytes]]: marker 0 acks the profile (AdsData
     * may refuse it); an activation item of a signed-in session is answered first (loadMode 1200,
     * bytes [byte[0]]), then what rides on the fetched content (AdsData), else loadMode 600 hands
     * out an alert of this user not yet sent, else 500 the next ad newer than the client's last ack.
     */
    private TypedVector piggyback(TypedVector inner, long userId, Request r) {
        TypedVector packet = inner.size() > 2 ? (TypedVector) inner.elementAt(2) : null;
        long lastAck = 0;
        boolean activation = false;
        if (packet != null && packet.elementAt(0) != null) {
            TypedVector ack = packet.getVector(0);
            lastAck = ack.getLong(0);
            TypedVector items = ack.size() > 2 ? (TypedVector) ack.elementAt(2) : null;
            for (int k = 0; items != null && k < items.size(); k++) {
                TypedVector item = items.getVector(k);
                int type = item.getInt(2);
                if (type == 1200 && TylvCodec.decode(item.getBytes(4)).elementAt(0) instanceof byte[]) {
                    activation = true;
                } else if (type == 1200) {
                    profileReceived = !AdsData.refusesProfile();
                } else if (type == 501) {
                    adLogs.addElement(item.getBytes(4));
                }
            }
        }
        int marker = profileReceived ? 0 : 1;
        if (activation && r.session.signedIn) {
            return ServerData.v(null, ServerData.v(ServerData.i(marker), new Long(lastAck), ServerData.i(0),
                    ServerData.i(1200), null, TylvCodec.encode(ServerData.v(new byte[0]))));
        }
        TypedVector ridden = AdsData.ridingOn(r, marker, lastAck);
        if (ridden != null) {
            return ridden;
        }
        for (int k = 0; k < data.alerts.size(); k++) {
            TypedVector a = (TypedVector) data.alerts.elementAt(k);
            if (a.getLong(0) == userId && !alertsSent.contains(a)) {
                alertsSent.addElement(a);
                return ServerData.v(null, ServerData.v(ServerData.i(marker), new Long(lastAck),
                        ServerData.i(0), ServerData.i(600), null,
                        TylvCodec.encode(ServerData.v(ServerData.v(a.getVector(1))))));
            }
        }
        for (int k = 0; k < data.ads.size(); k++) {
            TypedVector ad = (TypedVector) data.ads.elementAt(k);
            if (ad.getLong(0) > lastAck) {
                return ServerData.v(null, ServerData.v(ServerData.i(marker), ad.elementAt(0),
                        ServerData.i(1), ServerData.i(500), null, TylvCodec.encode(ad.getVector(1))));
            }
        }
        return ServerData.v(null, ServerData.v(ServerData.i(marker), new Long(lastAck),
                ServerData.i(0), ServerData.i(0), null, null));
    }

    /** A key update when the client's key id is not the server's: [keyId, E(encode[mod, exp])]. */
    private TypedVector keyUpdate(TypedVector clientKey, byte[] pendingKey) {
        if (clientKey != null && ServerKey.KEY_ID.equals(clientKey.elementAt(0))) {
            return null;
        }
        return ServerData.v(ServerKey.KEY_ID, cipher(true, pendingKey, TylvCodec.encode(ServerData.v(
                key.getModulus().toByteArray(), key.getPublicExponent().toByteArray()))));
    }

    /** RSA PKCS#1 v1.5 with the private key, one modulus-sized block at a time. */
    private byte[] rsa(byte[] data) throws Exception {
        int n = (key.getModulus().bitLength() + 7) / 8;
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += n) {
            out.write(c.doFinal(data, off, n));
        }
        return out.toByteArray();
    }

    private static byte[] cipher(boolean encrypt, byte[] key, byte[] data) {
        BlockCipher c = new BlockCipher();
        c.init(encrypt, key);
        return c.doFinal(data);
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(key, "HmacSHA1"));
        return m.doFinal(data);
    }

    static byte[] sha1(String s) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(s.getBytes());
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
