/*
 * Static helpers over shared cipher, digest, MAC and random instances: HMAC tagging and checking,
 * hashing, symmetric encryption and decryption, public-key wrapping and salted hashing. Since the
 * instances are shared static fields, each method initializes the one it uses first, or resets it
 * after use, so no state from an earlier call leaks in.
 */
package unnamed;

public final class CryptoUtil {
  private static final RsaCipher keyWrap = new RsaCipher();

  private static final Sha1Digest sha1Digest = new Sha1Digest();

  private static final BlockCipher cipher = new BlockCipher();
  private static final Sha1Random prng = new Sha1Random();
  private static final Hmac hmacSha1 = new Hmac();

  public static byte[] key;
  public static byte[] macKey;

  public static final boolean verifyMac(byte[] plain, byte[] mac, byte[] key)
  {
    // Recomputes the tag over the plaintext with the same key and compares it byte by byte; arrays
    // of different length never match.
    byte[] expected = computeHmac(key, plain);
    if (!arraysEqual(expected, mac))
    {
      return false;
    }
    return true;
  }

  public static final byte[] computeHmac(byte[] key, byte[] plain)
  {
    // Sized for a 20-byte tag, the SHA-1 output length.
    byte[] mac = new byte[20];
    hmacSha1.init(key);
    hmacSha1.update(plain, 0, plain.length);

    hmacSha1.doFinal(mac, 0);

    return mac;
  }

  private static boolean arraysEqual(byte[] a, byte[] b)
  {
    if (a.length != b.length)
    {
      return false;
    }
    for (int j = 0; j < a.length; j++)
    {
      if (a[j] != b[j]) return false;
    }
    return true;
  }

  public static final byte[] sha1(byte[] data)
  {
    sha1Digest.update(data, 0, data.length);

    byte[] buf = new byte[20];
    sha1Digest.getDigest(buf, 0);
    // Reset after reading so the next call starts from an empty digest.
    sha1Digest.reset();

    return buf;
  }

  public static final byte[] encrypt(byte[] cleartext, byte[] key)
  {
    cipher.init(true, key);
    return cipher.doFinal(cleartext);
  }

  public static final byte[] decrypt(byte[] encrypted, byte[] key)
  {
    cipher.init(false, key);
    return cipher.doFinal(encrypted);
  }

  public static final byte[] randomBytes(int size)
  {
    byte[] data = new byte[size];

    // Reseeds on every call from the clock, the free memory and the new array's identity hash.
    prng.setSeed(System.currentTimeMillis() ^ (Runtime.getRuntime().freeMemory() << 32) ^ data.hashCode());
    prng.fillBytes(data);
    return data;
  }

  public static final byte[] encryptWithDefaultKey(byte[] data)
  {
    keyWrap.key = AppSettings.publicKey;
    return keyWrap.encrypt(data);
  }

  public static final byte[] saltedSha1(byte[] data, boolean newSalt)
  {
    // With newSalt false, the salt from an earlier call, kept in the static field key, is reused,
    // so the same data gives the same hash; a fresh salt is 16 random bytes.
    if (newSalt) key = randomBytes(16);
    byte[] salted = new byte[key.length + data.length];
    System.arraycopy(key, 0, salted, 0, key.length);
    System.arraycopy(data, 0, salted, key.length, data.length);
    return sha1(salted);
  }
}
