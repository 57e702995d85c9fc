package unnamed;

/**
 * SHA-1 that collects input a word at a time. getDigest pads, writes 20 bytes and resets, so each
 * result ends the message.
 */
public final class Sha1Digest {
    private byte[] buffer;
    private int bufferOffset;
    private long byteCount;
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int stateE;
    private int[] words;
    private int wordCount;

    public Sha1Digest() {
        this.words = new int[80];
        // Holds one partial 4-byte word until it is complete.
        this.buffer = new byte[4];
        this.bufferOffset = 0;
        reset();
    }

    public final int getDigestLength() {
        return 20;
    }

    public final void addBlockWord(byte[] in, int inOff) {
        this.words[this.wordCount] = ((in[inOff] & 255) << 24) | ((in[inOff + 1] & 255) << 16) | ((in[inOff + 2] & 255) << 8) | (in[inOff + 3] & 255);
        this.wordCount++;
        if (this.wordCount == 16) {
            processBlock();
        }
    }

    private void writeInt(int val, byte[] out, int outOff) {
        out[outOff] = (byte) (val >>> 24);
        out[outOff + 1] = (byte) (val >>> 16);
        out[outOff + 2] = (byte) (val >>> 8);
        out[outOff + 3] = (byte) val;
    }

    public final void appendLength(long msgLengthBits) {
        // When words 14 and 15 are taken, the block is flushed first. processBlock zeroes the
        // words, so the gap stays zero padding.
        if (this.wordCount > 14) {
            processBlock();
        }
        this.words[14] = (int) (msgLengthBits >>> 32);
        this.words[15] = (int) (msgLengthBits & -1);
    }

    public final int getDigest(byte[] digest, int digestOffset) {
        padMessage();
        writeInt(this.stateA, digest, digestOffset);
        writeInt(this.stateB, digest, digestOffset + 4);
        writeInt(this.stateC, digest, digestOffset + 8);
        writeInt(this.stateD, digest, digestOffset + 12);
        writeInt(this.stateE, digest, digestOffset + 16);
        // Reset after output, so the next update starts a new message.
        reset();
        return 20;
    }

    public final void reset() {
        this.byteCount = 0;
        this.bufferOffset = 0;
        this.buffer = new byte[this.buffer.length];
        // SHA-1 starting state; the output depends on these exact values.
        this.stateA = 1732584193;
        this.stateB = -271733879;
        this.stateC = -1732584194;
        this.stateD = 271733878;
        this.stateE = -1009589776;
        this.wordCount = 0;
        this.words = new int[this.words.length];
    }

    private int ch(int x, int y, int z) {
        return (x & y) | ((x ^ -1) & z);
    }

    private int parity(int x, int y, int z) {
        return (x ^ y) ^ z;
    }

    private int maj(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * Expands 16 words to 80, runs four 20-round groups and adds the result into the state. The
     * words are then cleared because padding relies on zeroed slots.
     */
    public final void processBlock() {
        for (int i = 16; i <= 79; i++) {
            this.words[i] = rotateLeft(this.words[i - 3] ^ (this.words[i - 8] ^ (this.words[i - 14] ^ this.words[i - 16])), 1);
        }
        int a = this.stateA;
        int b = this.stateB;
        int c = this.stateC;
        int d = this.stateD;
        int e = this.stateE;
        int i2 = 0;
        while (i2 <= 19) {
            int t = rotateLeft(a, 5) + ch(b, c, d) + e + this.words[i2] + 1518500249;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
            i2++;
        }
        int i3 = 20;
        while (i3 <= 39) {
            int t2 = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i3] + 1859775393;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t2;
            i3++;
        }
        int i4 = 40;
        while (i4 <= 59) {
            int t3 = rotateLeft(a, 5) + maj(b, c, d) + e + this.words[i4] - 1894007588;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t3;
            i4++;
        }
        for (int i5 = 60; i5 <= 79; i5++) {
            int t4 = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i5] - 899497514;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t4;
        }
        this.stateA += a;
        this.stateB += b;
        this.stateC += c;
        this.stateD += d;
        this.stateE += e;
        this.wordCount = 0;
        this.words = new int[this.words.length];
    }

    public final void padMessage() {
        // The bit length is taken before the 0x80 marker is counted. Zeros then fill up to a word
        // boundary.
        long bitLength = this.byteCount << 3;
        updateByte((byte) -128);
        while (this.bufferOffset != 0) {
            updateByte((byte) 0);
        }
        appendLength(bitLength);
        processBlock();
    }

    public final void updateByte(byte b) {
        this.buffer[this.bufferOffset++] = b;
        if (this.bufferOffset == this.buffer.length) {
            addBlockWord(this.buffer, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public final void update(byte[] in, int inOff, int len) {
        // A partial word is completed byte by byte first so whole words can be read straight from
        // the input.
        while (this.bufferOffset != 0 && len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
        while (len > this.buffer.length) {
            addBlockWord(in, inOff);
            inOff += this.buffer.length;
            len -= this.buffer.length;
            // byteCount is advanced here because updateByte is bypassed.
            this.byteCount += this.buffer.length;
        }
        while (len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
    }
}
