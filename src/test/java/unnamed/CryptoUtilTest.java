package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Each CryptoUtil result is checked against javax.crypto with the same key, IV and data.
 */
public class CryptoUtilTest {

	private static final byte[] KEY16 = CryptoUtil.hexToBytes("000102030405060708090A0B0C0D0E0F");
	private static final byte[] KEY32 = CryptoUtil.hexToBytes("603DEB1015CA71BE2B73AEF0857D77811F352C073B6108D72D9810A30914DFF4");
	private static final byte[] IV16 = CryptoUtil.hexToBytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");

	private static byte[] jce(String transformation, String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		SecretKeySpec k = new SecretKeySpec(key, alg);
		// A null IV means an init without IV, used here only for ECB.
		if (iv == null) {
			c.init(Cipher.ENCRYPT_MODE, k);
		} else {
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	/**
	 * Going by the pairs below: algorithm 1 is DES, 2 is 3DES, 3 is AES; mode 1 is ECB, 2 is CBC,
	 * 3 is CTR.
	 */
	private static void roundTrip(byte alg, byte mode, byte[] key, byte[] iv, byte[] plain, byte[] expected) {
		CipherOutput enc = CryptoUtil.encryptWithMode(alg, mode, key, iv, plain);
		assertEquals(0, enc.getCode());
		assertArrayEquals(expected, enc.getOutput());
		// Decrypting the expected bytes must give the plain text back, so both directions are
		// checked.
		assertArrayEquals(plain, CryptoUtil.decryptWithMode(alg, mode, key, iv, expected).getOutput());
	}

	@Test
	public void aesCbcAndStreamModeMatchJavaxCrypto() throws Exception {
		// 32 bytes, two AES blocks.
		byte[] blocks = "0123456789ABCDEF0123456789abcdef".getBytes();
		roundTrip((byte) 3, (byte) 2, KEY32, IV16, blocks, jce("AES/CBC/NoPadding", "AES", KEY32, IV16, blocks));
		// a null IV is a zero IV
		roundTrip((byte) 3, (byte) 2, KEY16, null, blocks, jce("AES/CBC/NoPadding", "AES", KEY16, new byte[16], blocks));
		roundTrip((byte) 3, (byte) 1, KEY16, null, blocks, jce("AES/ECB/NoPadding", "AES", KEY16, null, blocks));
		// the stream mode takes any length (the store's serialized text, odd-length XERC)
		byte[] odd = "key\u00a7value\u00a70\u00a8k2\u00a70A0B\u00a71".getBytes("UTF-8");
		roundTrip((byte) 3, (byte) 3, KEY32, null, odd, jce("AES/CTR/NoPadding", "AES", KEY32, new byte[16], odd));
		roundTrip((byte) 3, (byte) 3, KEY16, IV16, odd, jce("AES/CTR/NoPadding", "AES", KEY16, IV16, odd));
	}

	@Test
	public void desAndTripleDesMatchJavaxCrypto() throws Exception {
		byte[] key8 = CryptoUtil.hexToBytes("133457799BBCDFF1");
		byte[] iv8 = CryptoUtil.hexToBytes("0102030405060708");
		// 16 bytes, two DES blocks.
		byte[] data = CryptoUtil.hexToBytes("0123456789ABCDEF1122334455667788");
		roundTrip((byte) 1, (byte) 1, key8, null, data, jce("DES/ECB/NoPadding", "DES", key8, null, data));
		roundTrip((byte) 1, (byte) 2, key8, iv8, data, jce("DES/CBC/NoPadding", "DES", key8, iv8, data));
		// a 16-byte key is two-key 3DES (K1 K2 K1)
		byte[] key24 = new byte[24];
		// key24 is KEY16 followed by its first 8 bytes again.
		System.arraycopy(KEY16, 0, key24, 0, 16);
		System.arraycopy(KEY16, 0, key24, 16, 8);
		roundTrip((byte) 2, (byte) 1, KEY16, null, data, jce("DESede/ECB/NoPadding", "DESede", key24, null, data));
		roundTrip((byte) 2, (byte) 2, KEY16, iv8, data, jce("DESede/CBC/NoPadding", "DESede", key24, iv8, data));
		// block modes refuse partial blocks instead of returning short output
		assertEquals(-4205, CryptoUtil.encryptWithMode((byte) 2, (byte) 2, KEY16, null, new byte[9]).getCode());
		// Algorithm byte 4 gives -4201.
		assertEquals(-4201, CryptoUtil.encryptWithMode((byte) 4, (byte) 2, KEY16, null, data).getCode());
	}

	@Test
	public void pbkdf2MatchesRfc7914Vector() {
		// RFC 7914 section 11: PBKDF2-HMAC-SHA256, P = "passwd", S = "salt", c = 1, dkLen = 64
		String expected = "55AC046E56E3089FEC1691C22544B605F94185216DDE0465E68B9D57C20DACBC"
				+ "49CA9CCCF179B645991664B39D77EF317C71B845B1E30BD509112041D3A19783";
		// Both PBKDF2 entry points must give the same 64 bytes.
		assertEquals(expected, CryptoUtil.toHexString(KeyDerivation.pbkdf2("passwd".getBytes(), "salt".getBytes(), 1, 64)));
		assertEquals(expected, CryptoUtil.toHexString(CryptoUtil.pbkdf2((byte) 3, "passwd".getBytes(), "salt".getBytes(), 1, 64).getOutput()));
		// the other PBKDF2 copy takes the password first and always gives 32 bytes
		assertEquals(expected.substring(0, 64), CryptoUtil.toHexString(Pbkdf2KeyDerivation.deriveKey("passwd".getBytes(), "salt".getBytes(), 1, 64)));
	}
}
