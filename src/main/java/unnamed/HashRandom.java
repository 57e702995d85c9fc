package unnamed;

import java.util.Random;

/**
 * Random whose output comes from chained SHA-1 digests instead of the linear generator.
 */
public final class HashRandom extends Random {
    private long counter = 1;
    private Sha1Digest digest = new Sha1Digest();
    private byte[] pool = new byte[this.digest.getDigestLength()];
    private byte[] intBuf = new byte[4];
    private byte[] longBuf = new byte[8];

    static {
        new HashRandom();
    }

    public HashRandom() {
        // Random's constructor calls the overridden setSeed before this class's fields exist.
        // setSeed skips a zero seed, so the digest is not touched there.
        super(0);
        setSeed(System.currentTimeMillis());
    }

    public final void mix(byte[] bytes) {
        this.digest.update(bytes, 0, bytes.length);
    }

    public final void generateBytes(byte[] bytes) {
        int pos = 0;
        // getDigest resets the digest, so each 20-byte pool is the hash of the counter and the
        // previous pool. The tail feeds both back so the next call starts from new state.
        this.digest.getDigest(this.pool, 0);
        for (int i = 0; i != bytes.length; i++) {
            if (pos == this.pool.length) {
                byte[] buf = longToBytes(this.counter++);
                this.digest.update(buf, 0, buf.length);
                this.digest.update(this.pool, 0, this.pool.length);
                this.digest.getDigest(this.pool, 0);
                pos = 0;
            }
            bytes[i] = this.pool[pos];
            pos++;
        }
        byte[] buf2 = longToBytes(this.counter++);
        this.digest.update(buf2, 0, buf2.length);
        this.digest.update(this.pool, 0, this.pool.length);
    }

    public final void setSeed(long seed) {
        if (seed != 0) {
            mix(longToBytes(seed));
        }
    }

    public final int nextInt() {
        generateBytes(this.intBuf);
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) + (this.intBuf[i] & 255);
        }
        return val;
    }

    public final int next(int bits) {
        // For example, 31 bits reads 4 bytes and keeps the low 31 bits.
        int numBytes = (bits + 7) / 8;
        byte[] buf = new byte[numBytes];
        generateBytes(buf);
        int val = 0;
        for (int i = 0; i < numBytes; i++) {
            val = (val << 8) + (buf[i] & 255);
        }
        // a shift by 32 wraps in Java, so a full-width request keeps every bit
        return bits >= 32 ? val : val & ((1 << bits) - 1);
    }

    /**
     * Little-endian. The shared buffer is overwritten on every call, so callers use it before
     * calling again.
     */
    private byte[] longToBytes(long val) {
        for (int i = 0; i != 8; i++) {
            this.longBuf[i] = (byte) val;
            val >>>= 8;
        }
        return this.longBuf;
    }
}
