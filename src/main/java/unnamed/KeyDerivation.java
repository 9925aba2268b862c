package unnamed;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * <p>Generates a derivate key with the PKCS #5 approach.</p>
 */

public final class KeyDerivation {
    /**
     *<p>MAC used as the pseudo-random function.</p>
     */
    private static final Mac digest = new HMac(new SHA256Digest());
        
    /**
     * <p>Output length of the MAC.</p>
     */
    private static final int hashLen = KeyDerivation.digest.getMacSize();

    /**
     * <p>Scratch buffer holding one MAC output.</p>
     */
    private static final byte[] buffer = new byte[KeyDerivation.hashLen];

    /**
     * <p>Derives a key from the password in the PBKDF2 manner.</p>
     *
     * @param password   password to derive
     * @param salt       salt
     * @param iterations number of iterations.
     * @param keySize    key size to be derived
     * @return           returns derived key
     */
    public static byte[] pbkdf2(final byte[] password, final byte[] salt, final int iterations, final int keySize) {
        // Check if password is null, if so, throw an exception of type illegal argument exception
        if (password == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }

        // Check if iteration count is above 0
        if (iterations <= 0) {
            // If number of iterations is not positive, throw a illegal argument exception.
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }

        // Ceiling division: with a 16-byte MAC, keySize 32 needs 2 blocks and keySize 20 also 2,
        // cut to 20. keySize 0 yields an empty key; a negative one throws
        // NegativeArraySizeException.
        final int hashCount = (KeyDerivation.hashLen + keySize - 1) / KeyDerivation.hashLen;

        final byte[] index = new byte[4];
        final byte[] derived = new byte[KeyDerivation.hashLen * hashCount];

        for (int j = 1; j <= hashCount; j++) {
            // Convert j to big-endian bytes
            index[0] = (byte) (j >> 24);
            // Block numbers start at 1 and are written as a 4-byte big-endian integer.
            index[1] = (byte) (j >>> 16);
            index[2] = (byte) (j >>> 8);
            index[3] = (byte) (j);

            // Calculate a block for the given password, salt and iteration count and add the result to the derived key array
            KeyDerivation.computeBlock(password, salt, iterations, index, derived, (j - 1) * KeyDerivation.hashLen);
        }

        final byte[] key = new byte[keySize];

        // Only the first keySize bytes of the concatenated blocks are kept.
        System.arraycopy(derived, 0, key, 0, key.length);

        return key;
    }

    /**
     * <p>Computes a block for the given parameters</p>
     *
     * @param password   password to derive
     * @param salt       salt
     * @param iterations number of iterations.
     * @param index      block index
     * @param output     output buffer
     * @param offset     offset of the block in the output buffer
     */
    private static void computeBlock(final byte[] password, final byte[] salt, final int iterations, final byte[] index, final byte[] output, final int offset) {

        // Wrap password as the MAC key.
        KeyParameter key = new KeyParameter(password);

        // Initiate new function with given key.
        KeyDerivation.digest.init(key);

        // A null salt is treated as empty.
        if (salt != null) {
            // Use the salt, if applicable.
            KeyDerivation.digest.update(salt, 0, salt.length);
        }

        // Update with index
        KeyDerivation.digest.update(index, 0, index.length);
        KeyDerivation.digest.doFinal(KeyDerivation.buffer, 0);

        // The first MAC output seeds the block; later rounds are XORed into it.
        System.arraycopy(KeyDerivation.buffer, 0, output, offset, KeyDerivation.buffer.length);

        // Repeat the MAC for the remaining iterations and XOR each result into the output.
        for (int i = 1; i < iterations; i++) {
            // Each round re-keys with the password and MACs only the previous output.
            KeyDerivation.digest.init(key);
            KeyDerivation.digest.update(KeyDerivation.buffer, 0, KeyDerivation.buffer.length);
            KeyDerivation.digest.doFinal(KeyDerivation.buffer, 0);

            for (int j = 0; j != KeyDerivation.buffer.length; j++) {
                output[offset + j] ^= KeyDerivation.buffer[j];
            }
        }
    }
}
