package unnamed;

/**
 * Multi-device activation, in two scanned messages. The licence activation message names the
 * instance (its serial, `license`): activate gives the static vector (SV) of that instance, the
 * config's with the serial's suffix, and the device code the user enters on the server: the device
 * id (the first 8 bytes of the SHA-256 digest of the device key and the serial, in hex) followed by
 * the root status digit. The server answers with an instance activation message for the same
 * serial whose key id is that device id and whose text is the ASCII activation code, in hex: open
 * checks both and activates the instance with that code.
 */
public final class ActivationClient
{
	/** The instance message names another serial than the licence. */
	static final int LICENSE_INCORRECT = -4072;

	/** The instance message is made for another device. */
	static final int DEVICE_ID_INCORRECT = -4073;

	private ActivationClient()
	{
	}

	public static LicenseResult activate(ActivationMessage message, String staticVector, String deviceKey, byte rootStatus, long timeOffset)
	{
		final byte[] sv = CryptoUtil.hexToBytes(staticVector);
		try
		{
			// The config vector is checked before it is edited. A fault returns its code with no
			// vector and no device code.
			ActivationMessage.verify(sv);
		}
		catch (ErrorCodeException e)
		{
			return new LicenseResult(e.getErrorCode());
		}
		// record 1 is the serial: its 3-character prefix stays, the 7 characters after it are the
		// licence serial's
		int pos = 4;
		// Records are a type byte, a length byte, then the value, starting at offset 4. The length
		// is read unsigned, so a record of length 10 at 4 moves pos to 16. A record of type 1 must
		// be present.
		while (sv[pos] != 1)
		{
			pos += 2 + (sv[pos + 1] & 255);
		}
		// The value starts at pos+2, so pos+5 skips its 3-character prefix. Licence serial
		// characters 3 to 9 overwrite the 7 characters after that prefix.
		System.arraycopy(message.license.getBytes(), 3, sv, pos + 5, 7);
		// Device code: the 16 hex characters of the device id, then the root status as a decimal
		// number. Example: id "0a1b2c3d4e5f6071" with status 1 gives "0a1b2c3d4e5f60711".
		return new LicenseResult(0, sv, deviceId(deviceKey, message.license) + rootStatus);
	}

	public static EncryptedResult open(byte[] staticVector, byte[] dynamicVector, ActivationMessage message, String password, String activationPassword, boolean secondary, String deviceKey)
	{
		final String serial;
		try
		{
			serial = ActivationMessage.load(staticVector).header.serialNumber;
		}
		catch (ErrorCodeException e)
		{
			return new EncryptedResult(e.getErrorCode());
		}
		// Both checks fail before Credential.activate runs, so no try of the instance is used up.
		if (!serial.equals(message.license))
		{
			return new EncryptedResult(LICENSE_INCORRECT);
		}
		if (!deviceId(deviceKey, serial).equals(message.keyId))
		{
			return new EncryptedResult(DEVICE_ID_INCORRECT);
		}
		// message.text is the hex of the ASCII activation code.
		final String activationCode = new String(CryptoUtil.hexToBytes(message.text));
		// The serial suffix is everything after its 3-character prefix.
		return Credential.activate(CryptoUtil.toHexString(staticVector), serial.substring(3), activationCode, null, activationPassword, password, null, false, secondary, deviceKey, dynamicVector);
	}

	private static String deviceId(String deviceKey, String serial)
	{
		// Only the first 8 bytes of the digest are kept, which gives 16 hex characters.
		final byte[] digest = CryptoUtil.digest((byte) 3, (deviceKey + serial).getBytes()).getOutput();
		final byte[] id = new byte[8];
		System.arraycopy(digest, 0, id, 0, id.length);
		return CryptoUtil.toHexString(id);
	}
}
