package unnamed;

import java.io.IOException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Hex;

/**
 * Crypto primitives of the token: hex and string checks, block ciphers by algorithm and mode
 * number, digests and PBKDF2. Algorithms: 1 DES, 2 3DES, 3 AES. Modes: 1 ECB, 2 CBC (zero IV when
 * none is given; whole blocks, no padding), 3 CTR (any length). Digests: 2 SHA-1, 3 SHA-256.
 */
public final class CryptoUtil {

	/** Unknown algorithm number. */
	private static final int INVALID_ALGORITHM = -4201;

	/** Unknown mode number. */
	private static final int INVALID_MODE = -4202;

	/** The operation failed (key, IV or data unfit for the algorithm). */
	private static final int OPERATION_FAILED = -4205;

	/**
	 * Static helpers only; no instances.
	 */
	private CryptoUtil() {
	}

	public static byte[] hexToBytes(String hex) {
		return Hex.decode(hex);
	}

	/** Uppercase hex. */
	public static String toHexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}

	/** True for a non-empty string of hex digits (either case); the length may be odd. */
	public static boolean isHexString(String s) {
		return s != null && s.matches("[0-9A-Fa-f]+");
	}

	public static boolean isDigits(String s) {
		// Null and empty strings give false; only ASCII digits match.
		return s != null && s.matches("[0-9]+");
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for null or when every byte is zero. */
	public static boolean isAllZero(byte[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public static void clearBytes(byte[] data) {
		if (data != null) {
			// The array is zeroed in place, so every holder of this reference sees the cleared
			// bytes.
			java.util.Arrays.fill(data, (byte) 0);
		}
	}

	public static CipherOutput encryptWithMode(byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
		return process(true, alg, mode, key, iv, data);
	}

	public static CipherOutput decryptWithMode(byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
		return process(false, alg, mode, key, iv, data);
	}

	/** The digest of the data: alg 2 SHA-1 (20 bytes), 3 SHA-256 (32 bytes). */
	public static CipherOutput digest(byte alg, byte[] data) {
		Digest digest;
		switch (alg) {
		case 2:
			digest = new SHA1Digest();
			break;
		case 3:
			digest = new SHA256Digest();
			break;
		default:
			return new CipherOutput(INVALID_ALGORITHM);
		}
		try {
			byte[] out = new byte[digest.getDigestSize()];
			// A null data array throws here and is reported as OPERATION_FAILED rather than
			// propagated.
			digest.update(data, 0, data.length);
			digest.doFinal(out, 0);
			return new CipherOutput(0, out);
		} catch (Exception e) {
			return new CipherOutput(OPERATION_FAILED);
		}
	}

	/** PBKDF2 (alg 3, HMAC-SHA-256) of the password, as {@link KeyDerivation#pbkdf2}. */
	public static CipherOutput pbkdf2(byte alg, byte[] password, byte[] salt, int iterations, int keyLength) {
		if (alg != 3) {
			return new CipherOutput(INVALID_ALGORITHM);
		}
		try {
			// Any exception from the derivation comes back as OPERATION_FAILED.
			return new CipherOutput(0, KeyDerivation.pbkdf2(password, salt, iterations, keyLength));
		} catch (Exception e) {
			return new CipherOutput(OPERATION_FAILED);
		}
	}

	/** Reads an encoded (SubjectPublicKeyInfo) public key. */
	public static AsymmetricKeyParameter parsePublicKey(byte[] encoded) throws IOException {
		return PublicKeyFactory.createKey(encoded);
	}

	private static CipherOutput process(boolean encrypt, byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
		BlockCipher engine;
		switch (alg) {
		case 1:
			engine = new DESEngine();
			break;
		case 2:
			engine = new DESedeEngine();
			break;
		case 3:
			engine = AESEngine.newInstance();
			break;
		default:
			return new CipherOutput(INVALID_ALGORITHM);
		}
		// The algorithm is checked first, so an unknown algorithm reports INVALID_ALGORITHM even
		// when the mode is also invalid.
		if (mode < 1 || mode > 3) {
			return new CipherOutput(INVALID_MODE);
		}
		// Wrong key lengths, null arrays and other failures thrown inside this block come back as
		// OPERATION_FAILED instead of propagating.
		try {
			// Output always has the input length; no padding is added or removed in any mode.
			byte[] out = new byte[data.length];
			if (mode == 3) {
				// CTR works on any length, so it returns before the whole-block check below.
				CTRModeCipher ctr = SICBlockCipher.newInstance(engine);
				ctr.init(encrypt, new ParametersWithIV(new KeyParameter(key), ivOrZero(iv, engine)));
				ctr.processBytes(data, 0, data.length, out, 0);
				return new CipherOutput(0, out);
			}
			BlockCipher cipher = engine;
			if (mode == 2) {
				// CBC keeps the engine's block size: 8 bytes for DES and 3DES, 16 for AES.
				cipher = CBCBlockCipher.newInstance(engine);
				cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), ivOrZero(iv, engine)));
			} else {
				// ECB uses the raw engine, so any IV passed in is ignored.
				cipher.init(encrypt, new KeyParameter(key));
			}
			int size = cipher.getBlockSize();
			// For example, 24 bytes pass with DES, which uses 8-byte blocks, but fail with AES,
			// which uses 16-byte blocks.
			if (data.length % size != 0) {
				return new CipherOutput(OPERATION_FAILED);
			}
			for (int i = 0; i < data.length; i += size) {
				// One block per call at offset i; in CBC mode the chaining state carries across
				// these calls.
				cipher.processBlock(data, i, out, i);
			}
			return new CipherOutput(0, out);
		} catch (Exception e) {
			return new CipherOutput(OPERATION_FAILED);
		}
	}

	private static byte[] ivOrZero(byte[] iv, BlockCipher engine) {
		// The zero IV is one block long: 8 bytes for DES and 3DES, 16 for AES.
		return iv != null ? iv : new byte[engine.getBlockSize()];
	}
}
