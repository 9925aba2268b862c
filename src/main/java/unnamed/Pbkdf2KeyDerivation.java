package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 key derivation function.
 */

public final class Pbkdf2KeyDerivation {
	
    /**
     * Base HMAC primitive.
     */
    private static final HMac hmac = new HMac(new SHA256Digest());

    /**
     * Size of hmac.
     */
    private static final int hashLength = hmac.getMacSize();
    
    /**
     * Static buffer to cache result.
     */
    private static final byte[] buffer = new byte[hashLength];
    
    /**
     * Proceeds with the key derivation.
     */

    public static synchronized byte[] deriveKey(byte[] salt, byte[] input, int iteration, int keyLength) {
        if (salt == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }
        if (iteration <= 0) {
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }
        // Block count is the number of MAC outputs needed to cover 32 bytes; only the first 32
        // bytes are returned, and keyLength is ignored. The salt argument is used as the MAC key
        // and input as the message.
        int block = ((32 + hashLength) - 1) / hashLength;
        byte[] counter = new byte[4];
        byte[] output = new byte[hashLength * block];
        for (int i = 1; i <= block; ++i) {
            counter[0] = (byte) (i >> 24);
            counter[1] = (byte) (i >>> 16);
            counter[2] = (byte) (i >>> 8);
            counter[3] = (byte) i;
            computeBlock(salt, input, iteration, counter, output, (i - 1) * hashLength);
        }
        byte[] result = new byte[32];
        System.arraycopy(output, 0, result, 0, 32);
        return result;
    }

    /**
     * The shared static buffer and MAC make this method non-reentrant; deriveKey, its caller, holds
     * the class lock so that concurrent derivations don't corrupt each other's results.
     */
    private static void computeBlock(byte[] salt, byte[] input, int iteration,
            byte[] counter, byte[] output, int offset) {
        KeyParameter key = new KeyParameter(salt);
        hmac.init(key);
        if (input != null) {
            hmac.update(input, 0, input.length);
        }
        hmac.update(counter, 0, counter.length);
        hmac.doFinal(buffer, 0);
        System.arraycopy(buffer, 0, output, offset, buffer.length);
        for (int i = 1; i < iteration; ++i) {
            hmac.init(key);
            hmac.update(buffer, 0, buffer.length);
            hmac.doFinal(buffer, 0);
            for (int j = 0; j != buffer.length; ++j) {
                output[offset + j] ^= buffer[j];
            }
        }
    }
    
}
