package unnamed;

import java.util.Arrays;

/**
 * The storage key of a token: the first 16 bytes of SHA-256(password + device binding string). It
 * AES-encrypts the token's working keys in the dynamic vector (DV). The DV keeps a check value of
 * it (the first 16 bytes of SHA-1 of the key, in state.sessionMac); a token without one takes the
 * first password it is given.
 */
public final class SessionKeyStore
{
	/**
	 * Derives the storage key and checks it against the DV. When header.maxRetries is not 0 a wrong
	 * password costs one of the tries in state.retriesLeft (the budget that wrong activation codes
	 * use too, restored by a successful activation only) and gives -4025 with the tries left in
	 * getIndex(); the last one gives -4026 and locks the token (status 2; the keys are wiped when
	 * header.keepOnLock is 0). The caller stores the DV afterwards.
	 */
	public static CipherResult checkPassword(String password, Credential credential, String deviceInfo)
	{
		KeyRecord state = credential.state;
		// A null password or device string counts as empty, so null and "" give the same key.
		// getBytes() uses the platform default charset, so a non-ASCII password depends on it.
		byte[] digest = CryptoUtil.digest((byte) 3, ((password == null ? "" : password) + (deviceInfo == null ? "" : deviceInfo)).getBytes()).getOutput();
		byte[] key = BinaryUtil.copyRange(digest, 0, 16);
		CryptoUtil.clearBytes(digest);
		byte[] check = checkValue(key);
		// An all-zero check value means none is set yet. The first password checked is accepted
		// and changes the DV, so the caller must store it.
		if (CryptoUtil.isAllZero(state.sessionMac))
		{
			System.arraycopy(check, 0, state.sessionMac, 0, 16);
			return new CipherResult(0, key, state.retriesLeft);
		}
		if (Arrays.equals(check, state.sessionMac))
		{
			return new CipherResult(0, key, state.retriesLeft);
		}
		// The wrong key is wiped before the retry bookkeeping, so no key is returned on failure.
		CryptoUtil.clearBytes(key);
		// With maxRetries 0 the counter is never touched. Otherwise, with retriesLeft 3, two wrong
		// tries give -4025 with 2 and then 1, and the third reaches 0 and locks.
		if (credential.header.maxRetries != 0 && --state.retriesLeft <= 0)
		{
			if (credential.header.keepOnLock == 0)
			{
				credential.clearKeys();
			}
			state.status = 2;
			return new CipherResult(-4026, null, 0);
		}
		return new CipherResult(-4025, null, state.retriesLeft);
	}

	/**
	 * Takes rawKey as the storage key: a DV without a check value gets rawKey's. The three strings
	 * are not used.
	 */
	public static void adoptRawKey(Credential credential, String password, String deviceInfo, byte[] rawKey, String extra)
	{
		// An existing check value is never overwritten, so a DV already bound to another key keeps
		// that binding.
		if (CryptoUtil.isAllZero(credential.state.sessionMac))
		{
			System.arraycopy(checkValue(rawKey), 0, credential.state.sessionMac, 0, 16);
		}
	}

	private static byte[] checkValue(byte[] key)
	{
		// Only a hash of the key is kept, cut to the 16 bytes copied into sessionMac.
		return BinaryUtil.copyRange(CryptoUtil.digest((byte) 2, key).getOutput(), 0, 16);
	}
}
