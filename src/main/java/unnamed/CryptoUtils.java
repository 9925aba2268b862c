/*
 * Cryptographic helpers over Bouncy Castle and the project's CryptoUtil and ActivationHelper.
 * Random bytes and P-256 (prime256v1) key pairs come from one shared SecureRandom. The rest covers
 * a 16-byte seed derived from a password, an ECDH shared secret cut to 16 bytes, and AES-CBC
 * either delegated to CryptoUtil or run directly with padding.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

	/**
	 * Cryptographic helpers.
	 */
	public final class CryptoUtils {

		/**
		 * PRNG for encryption
		 */
		private static SecureRandom random = new SecureRandom();

		/**
		 * Returns random bytes.
		 */
		public static byte[] randomBytes(int amount) {
			byte[] bytes = new byte[amount];
			random.nextBytes(bytes);
			return bytes;
		}

		/**
		 * Creates key pair. 
		 */
		public static AsymmetricCipherKeyPair generateKeyPair() {
			// The domain is rebuilt from the named curve on each call; deriveSharedSecret uses the
			// same curve for its points.
			X9ECParameters dp = X962NamedCurves.getByName("prime256v1");
			ECCurve base = dp.getCurve();
			ECDomainParameters domain = new ECDomainParameters(base, dp.getG(), dp.getN(), dp.getH());
			// Create key pair generator
			ECKeyGenerationParameters params = new ECKeyGenerationParameters(domain, random);
			ECKeyPairGenerator generator = new ECKeyPairGenerator();
			generator.init(params);
			// Generate key pair
			return generator.generateKeyPair();
		}

		/**
		 * Derives user cipher seed.
		 */
		public static byte[] deriveSeed(String input, boolean mixMode) {
			// A null or empty input derives nothing: a fixed 16-byte seed is returned, a different
			// one for each mixMode.
			if (ActivationHelper.isNullOrEmpty(input)) {
				return ActivationHelper.hexToBytes((mixMode) ? "49E777FC4AF6F4EB71F1A2FF4A1A381B" : "F22BB4C32DD0B3B3C4E166BEBC6804F5");
			}
			byte[] key = null;
			if (mixMode) {
				// Both paths use the salt "0"; mixMode runs 1024 PBKDF2 iterations for a 16-byte
				// key. getBytes uses the platform default charset, so non-ASCII passwords depend
				// on it.
				CipherOutput block = CryptoUtil.pbkdf2((byte) 0x03, input.getBytes(), "0".getBytes(), 1024, 16);
				key = block.getOutput();
			} else {
				key = ActivationHelper.deriveKeyLong(input.getBytes(), "0".getBytes());
			}
			return key;
		}

		/**
		 * Computes shared secret.
		 */
		public static byte[] deriveSharedSecret(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
			X9ECParameters dp = X962NamedCurves.getByName("prime256v1");
			ECCurve base = dp.getCurve();
			// Create public point
			ECPoint point = publicKey.getQ().normalize();
			// normalize gives affine coordinates, which are copied into a point on this curve
			// before it is multiplied by the private scalar d.
			BigInteger x = point.getAffineXCoord().toBigInteger(), y = point.getAffineYCoord().toBigInteger();
			ECPoint raw = base.createPoint(x, y);
			// Calculate raw secret
			raw = raw.multiply(privateKey.getD());
			// Only the x coordinate of the product is hashed, and the first 16 bytes of the digest
			// form the secret.
			CipherOutput block = CryptoUtil.digest((byte) 0x03, ActivationHelper.xCoordinate(raw));
			byte[] shared = new byte[16];
			System.arraycopy(block.getOutput(), 0, shared, 0, 16);
			return shared;
		}

		/**
		 * Calls encryption modes.
		 */
		public static byte[] aesCipher(boolean enc, byte[] key, byte[] src, byte[] mix) {
			CipherOutput tree = (enc) ? CryptoUtil.encryptWithMode((byte) 0x03, (byte) 0x03, key, mix, src) : CryptoUtil.decryptWithMode((byte) 0x03, (byte) 0x03, key, mix, src);
			return tree.getOutput();
		}

		/**
		 * Encrypts or decrypts data with a padded block cipher.
		 */
		public static byte[] processCipher(boolean enc, byte[] seed, byte[] src, byte[] mix) throws ProtocolException {
			// AES in CBC mode with PaddedBufferedBlockCipher's default PKCS7 padding, with mix as
			// the IV when given. Any failure, such as a key that is not 16, 24 or 32 bytes or bad
			// padding on decrypt, becomes ProtocolException -4501.
			try {
				AESEngine aes = new AESEngine();
				KeyParameter key = new KeyParameter(seed);
				CipherParameters tools = (mix != null) ? new ParametersWithIV(key, mix) : key;
				CBCBlockCipher mode = new CBCBlockCipher(aes);
				BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(mode);
				cipher.init(enc, tools);
				// getOutputSize is an upper bound; m counts the bytes actually written, and only
				// those are copied out. E.g. encrypting 20 bytes yields 32, and 16 bytes also
				// yields 32, since a full padding block is added.
				byte[] buffer = new byte[cipher.getOutputSize(src.length)];
				int p = 0, m = 0;
				for (; p < src.length; p++) {
					m += cipher.processByte(src[p], buffer, m);
				}
				m += cipher.doFinal(buffer, m);
				byte[] output = new byte[m];
				System.arraycopy(buffer, 0, output, 0, m);
				// Return output
				return output;
			} catch (Exception e) {
				throw new ProtocolException(-4501, e);
			}

		}

	}
