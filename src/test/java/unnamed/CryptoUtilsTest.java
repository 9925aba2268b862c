package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Test;

/**
 * The registration crypto: ECDH on P-256 and the padded AES-CBC of the secure registration.
 */
public class CryptoUtilsTest {

	/**
	 * The casts rely on generateKeyPair giving EC key parameters; the secret uses one side's
	 * private key and the other side's public key.
	 */
	private static byte[] secret(AsymmetricCipherKeyPair own, AsymmetricCipherKeyPair other) {
		return CryptoUtils.deriveSharedSecret((ECPrivateKeyParameters) own.getPrivate(), (ECPublicKeyParameters) other.getPublic());
	}

	@Test
	public void sharedSecretIsTheSameFromBothSides() {
		AsymmetricCipherKeyPair client = CryptoUtils.generateKeyPair();
		AsymmetricCipherKeyPair server = CryptoUtils.generateKeyPair();
		byte[] clientSide = secret(client, server);
		// The agreed secret is cut to 16 bytes, the AES-128 key length that processCipher takes.
		assertEquals(16, clientSide.length);
		assertArrayEquals(clientSide, secret(server, client));
		// A third key pair must give another secret, so the result depends on both keys and not
		// just one.
		assertFalse(Arrays.equals(clientSide, secret(client, CryptoUtils.generateKeyPair())));
	}

	@Test
	public void processCipherIsPaddedAesCbc() throws Exception {
		byte[] key = CryptoUtils.randomBytes(16);
		byte[] iv = CryptoUtils.randomBytes(16);
		byte[] data = "serverPublicKey+nonce".getBytes();
		// The JCE's own AES/CBC/PKCS5Padding is the reference: processCipher must match it byte
		// for byte and decrypt it back.
		Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] expected = jce.doFinal(data);
		assertArrayEquals(expected, CryptoUtils.processCipher(true, key, data, iv));
		assertArrayEquals(data, CryptoUtils.processCipher(false, key, expected, iv));
	}
}
