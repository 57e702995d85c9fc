/*
 * Static helpers for hashing, HMAC, symmetric and RSA encryption and random bytes, each backed by
 * one shared engine instance. Because the engines keep state between init and doFinal, two calls
 * on the same engine must not overlap. hashWithSalt uses randomSalt, which initSalt fills and
 * which stays the same until the next reset.
 */
package unnamed;

public final class CryptoUtils {

    public static byte[] randomSalt;
    public static byte[] secretKey;

    private static final HashRandom secureRandom = new HashRandom();
    private static final BlockCipher cipherEngine = new BlockCipher();
    private static final RsaCipher rsaEngine = new RsaCipher();
    private static final Hmac macDigest = new Hmac();
    private static final Sha1Digest sha1Digest = new Sha1Digest();

    public static final boolean verifyMac(byte[] msg, byte[] dgst, byte[] key) {
        // Recomputes the 20-byte HMAC of msg under key and compares it with dgst, so a digest of
        // any other length never matches.
        byte[] h = computeHmac(key, msg);
        return equalBytes(h, dgst);
    }

    public static final byte[] computeHmac(byte[] key, byte[] msg) {
        byte[] ret = new byte[20];
        macDigest.init(key);
        macDigest.update(msg, 0, msg.length);
        macDigest.doFinal(ret, 0);
        return ret;
    }

    public static final void initSalt() {
        randomSalt = new byte[16];
        // The seed mixes the current time, free memory shifted into the high 32 bits, and the new
        // array's identity hash.
        long curr = System.currentTimeMillis() ^ (Runtime.getRuntime().freeMemory() << 32) ^ randomSalt.hashCode();
        secureRandom.setSeed(curr);
        secureRandom.generateBytes(randomSalt);
    }

    private static boolean equalBytes(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        int k = 0;
        // Stops at the first byte that differs; the arrays are equal only if the scan reached the
        // end.
        while ((k < a.length) && (a[k] == b[k])) {
            k++;
        }
        if (k != a.length) return false;
        return true;
    }

    public static final byte[] sha1Hash(byte[] message) {
        sha1Digest.update(message, 0, message.length);
        byte[] dgst = new byte[20];
        sha1Digest.getDigest(dgst, 0);
        // Resetting after reading makes the next call start a fresh digest.
        sha1Digest.reset();
        return dgst;
    }

    public final static byte[] encrypt(byte[] input, byte[] key) {
        cipherEngine.init(true, key);
        return cipherEngine.doFinal(input);
    }

    public final static byte[] decrypt(byte[] input, byte[] key) {
        cipherEngine.init(false, key);
        return cipherEngine.doFinal(input);
    }

    public static final byte[] randomBytes(int count) {
        byte[] ret = new byte[count];
        long curr = System.currentTimeMillis() ^ (Runtime.getRuntime().freeMemory() << 32) ^ ret.hashCode();
        secureRandom.setSeed(curr);
        secureRandom.generateBytes(ret);
        return ret;
    }

    public static final byte[] rsaEncrypt(byte[] message) {
        rsaEngine.key = AppSettings.publicKey;
        return rsaEngine.encrypt(message);
    }

    public static final byte[] hashWithSalt(byte[] message, boolean reset) {
        if (reset) initSalt();
        // The digest input is the salt followed by the message, e.g. a 16-byte salt and a 4-byte
        // message give 20 bytes to hash. Without reset, initSalt must already have run, or
        // randomSalt is null.
        byte[] buffer = new byte[randomSalt.length + message.length];
        System.arraycopy(randomSalt, 0, buffer, 0, randomSalt.length);
        System.arraycopy(message, 0, buffer, randomSalt.length, message.length);
        return sha1Hash(buffer);
    }
}
