/*
 * Computes an HMAC over Sha1Digest with a 64-byte block. init derives the inner and outer pads
 * from the key and primes the digest with the inner pad. update feeds message bytes, and doFinal
 * hashes the outer pad followed by the inner hash. init must run before the first update.
 */
package unnamed;

public final class Hmac {
  private Sha1Digest digest;
  private byte[] innerPad;
  private byte[] outerPad;

  public Hmac() {
    this.digest = new Sha1Digest();

    this.innerPad = new byte[64];
    this.outerPad = new byte[64];
  }

  public final void init(byte[] key) {

    this.digest.reset();

    // Keys longer than the block are replaced by their 20-byte hash and zero-filled to 64 bytes;
    // shorter keys are zero-filled directly.
    if (key.length > 64) {
      this.digest.update(key, 0, key.length);
      this.digest.getDigest(this.innerPad, 0);

      for (int j = 20; j < this.innerPad.length; j++) {
        this.innerPad[j] = 0;
      }
    }
    else {
      System.arraycopy(key, 0, this.innerPad, 0, key.length);

      for (int i = key.length; i < this.innerPad.length; i++) {
        this.innerPad[i] = 0;
      }
    }

    // The outer pad is a fresh copy of the padded key, so the two XOR loops below never affect
    // each other.
    this.outerPad = new byte[this.innerPad.length];

    System.arraycopy(this.innerPad, 0, this.outerPad, 0, this.innerPad.length);

    for (int n = 0; n < this.innerPad.length; n++) {
      this.innerPad[n] = (byte)(this.innerPad[n] ^ 0x36);
    }

    for (int n = 0; n < this.outerPad.length; n++) {
      this.outerPad[n] = (byte)(this.outerPad[n] ^ 0x5C);
    }

    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }

  public final void update(byte[] in, int inOff, int len) {
    this.digest.update(in, inOff, len);
  }

  /**
   * Writes 20 bytes at outOff, so the buffer needs that room. Afterwards reset() keeps the same
   * key ready for the next message.
   */
  public final int doFinal(byte[] out, int outOff) {
    byte[] innerHash = new byte[20];

    this.digest.getDigest(innerHash, 0);
    this.digest.update(this.outerPad, 0, this.outerPad.length);
    this.digest.update(innerHash, 0, innerHash.length);

    int length = this.digest.getDigest(out, outOff);

    reset();

    return length;
  }

  public final void reset() {
    this.digest.reset();
    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }
}
