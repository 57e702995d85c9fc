/*
 * Encrypts bytes with the RSA public key held in key. encrypt splits the input into 100-byte
 * chunks and pads each to one byte less than the modulus length with random non-zero filler. It
 * then raises each block to the public exponent modulo the modulus and concatenates the
 * fixed-length results. The key must be set, and its modulus must be long enough for a 100-byte
 * chunk plus padding.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public final class RsaCipher {
    public WscPublicKey key;


    private int maxBlockSize() {
        // For a 1024-bit modulus this is 127 against a modulus length of 128, which keeps every
        // block below the modulus.
        return (key.modulus.bitLength() + 7) / 8 - 1;
    }

    private int modulusBytes() {
        return (key.modulus.bitLength() + 7) / 8;
    }

    private BigInteger toBigInteger(byte data[], int offset, int length) {
        if (length > maxBlockSize() + 1) {
            throw new ServiceException("input too large for RSA cipher.");
        }

        // Copies only when a sub-range is given; the value is read as unsigned and must be below
        // the modulus.
        if (offset != 0 || length != data.length) {
            byte copy[] = new byte[length];
            System.arraycopy(data, offset, copy, 0, copy.length);
            data = copy;
        }
        BigInteger bigInt = new BigInteger(1, data);
        if (bigInt.compareTo(key.modulus) >= 0) {
            throw new ServiceException("input too large for RSA cipher.");
        }
        return bigInt;
    }

    private byte[] toFixedBytes(BigInteger bigInt) {
        byte bytes[] = bigInt.toByteArray();

        // Fixes the output to the modulus length. toByteArray may add a leading zero sign byte
        // (129 bytes for a 128-byte value with its top bit set), which is dropped; shorter results
        // are left-padded with zeros.
        if (bytes[0] == 0 && bytes.length > modulusBytes()) {
            byte data[] = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, data, 0, data.length);
            return data;
        } else if (bytes.length < modulusBytes()) {
            byte data[] = new byte[modulusBytes()];
            System.arraycopy(bytes, 0, data, data.length - bytes.length, bytes.length);
            return data;
        } else {
            return bytes;
        }

    }

    private byte[] modPowPublic(byte[] bytes, int offset, int length) {
        final BigInteger input = toBigInteger(bytes, offset, length);
        final BigInteger result = input.modPow(key.exponent, key.modulus);
        return toFixedBytes(result);
    }

    /**
     * Uses type 2 padding: byte 2, random non-zero filler, a zero separator, then the data. With a
     * 127-byte block and 100 data bytes, byte 0 is 2, bytes 1 to 25 are filler, byte 26 is 0 and
     * bytes 27 to 126 hold the data. Since the block is one byte shorter than the modulus, the
     * usual leading zero byte is implied.
     */
    private byte[] padAndEncrypt(byte[] bytes, int offset, int length) {
        byte padded[] = new byte[maxBlockSize()];
        HashRandom random = new HashRandom();
        random.generateBytes(padded);
        padded[0] = 2;
        for (int i = 1; i != padded.length - length - 1; i++) {
            while (padded[i] == 0) {
                padded[i] = (byte) random.nextInt();
            }
        }
        padded[padded.length - length - 1] = 0;
        System.arraycopy(bytes, offset, padded, padded.length - length, length);
        return modPowPublic(padded, 0, padded.length);
    }

    /**
     * Each chunk becomes one modulus-length block, so 250 bytes under a 1024-bit key give chunks
     * of 100, 100 and 50 and 384 bytes of output; empty input gives empty output.
     */
    public final byte[] encrypt(byte[] bytes) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            int n;
            final byte[] buffer = new byte[100];
            while ((n = bais.read(buffer)) != -1) {
                byte[] chunk = trimTo(buffer, n);
                baos.write(padAndEncrypt(chunk, 0, chunk.length));
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    private byte[] trimTo(byte data[], int length) {
        byte copy[] = null;
        if (length == data.length) {
            copy = data;
        } else {
            copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, copy.length);
        }
        return copy;
    }
}
