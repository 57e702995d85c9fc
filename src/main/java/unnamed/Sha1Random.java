/*
 * Produces random bytes by hashing a running counter together with the previous digest output.
 * Seeds are hashed into the same digest, and every other method draws its bytes through fillBytes.
 */
package unnamed;

import java.util.Random;

// Pseudo-random generator driven by a SHA-1 digest.
public final class Sha1Random extends Random
{
    private Sha1Digest digest;
    /**
     * Latest digest output, handed out byte by byte.
     */
    private byte[] state;
    private long counter;
    private byte[] intBuffer;
    private byte[] longBuffer;
    
    static {
        new Sha1Random();
    }
    
    public Sha1Random() {
        super(0L);
        this.counter = 1L;
        this.digest = new Sha1Digest();
        this.state = new byte[this.digest.getDigestLength()];
        this.intBuffer = new byte[4];
        this.longBuffer = new byte[8];
        // The current time is the only seed unless addSeed supplies more.
        this.setSeed(System.currentTimeMillis());
    }
    
    public final void addSeed(final byte[] seed) {
        this.digest.update(seed, 0, seed.length);
    }
    
    public final void fillBytes(final byte[] bytes) {
        int pos = 0;
        // Each call starts from a digest of everything fed so far. When a block runs out, the
        // counter and block are hashed again; after filling, both are fed back so the next call
        // yields different bytes.
        this.digest.getDigest(this.state, 0);
        for (int i = 0; i != bytes.length; ++i) {
            if (pos == this.state.length) {
                final byte[] counterBytes = this.longToBytes(this.counter++);
                this.digest.update(counterBytes, 0, counterBytes.length);
                this.digest.update(this.state, 0, this.state.length);
                this.digest.getDigest(this.state, 0);
                pos = 0;
            }
            bytes[i] = this.state[pos++];
        }
        final byte[] counterBytes = this.longToBytes(this.counter++);
        this.digest.update(counterBytes, 0, counterBytes.length);
        this.digest.update(this.state, 0, this.state.length);
    }
    
    public final void setSeed(final long seed) {
        // Zero adds nothing, so the 0 passed to the superclass constructor feeds no input.
        if (seed != 0L) {
            this.addSeed(this.longToBytes(seed));
        }
    }
    
    public final int nextInt() {
        // Big-endian: the first byte becomes the top 8 bits.
        this.fillBytes(this.intBuffer);
        int result = 0;
        for (int i = 0; i < 4; ++i) {
            result = (result << 8) + (this.intBuffer[i] & 0xFF);
        }
        return result;
    }
    
    public final int next(final int bits) {
        // Takes ceil(bits / 8) bytes and keeps the low bits; bits 20 reads 3 bytes and masks with
        // 0xFFFFF.
        final int byteCount = (bits + 7) / 8;
        final byte[] bytes = new byte[byteCount];
        this.fillBytes(bytes);
        int result = 0;
        for (int i = 0; i < byteCount; ++i) {
            result = (result << 8) + (bytes[i] & 0xFF);
        }
        return result & (int) ((1L << bits) - 1);
    }
    
    // Little-endian encoding into the shared buffer.
    private byte[] longToBytes(long value) {
        // The returned buffer is reused, so each result must be consumed before the next call.
        for (int i = 0; i != 8; ++i) {
            this.longBuffer[i] = (byte)value;
            value >>>= 8;
        }
        return this.longBuffer;
    }
}
