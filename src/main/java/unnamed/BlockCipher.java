package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher for the payload, the session key, the key update and the saved key.
 * Hands the work to the VM's javax.crypto: AES-128 in CBC mode with PKCS#5 (PKCS#7) padding and a
 * fixed IV of 16 zero bytes. The algorithm, IV and padding are not stated anywhere else in the
 * code; the server must use the same. A javax.crypto failure becomes a ServiceException.
 */
public final class BlockCipher {

    private static final byte[] IV = new byte[16];

    private Cipher cipher;

    public void init(boolean forEncryption, byte[] key) {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    public byte[] doFinal(byte[] input) {
        try {
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new ServiceException(e.getMessage());
        }
    }
}
