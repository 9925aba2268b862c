package unnamed;

/**
 * The parts of an offline activation string: static vector, serial suffix and activation code.
 */
final class ParsedParts
{
	int status;
	byte[] keyData;
	String serialSuffix;
	String activationCode;

	/**
	 * Use this form for a status with no parts; keyData, serialSuffix and activationCode stay
	 * null.
	 */
	public ParsedParts(int status)
	{
		this(status, null, null, null);
	}

	public ParsedParts(int status, byte[] keyData, String serialSuffix, String activationCode)
	{
		this.status = status;
		// The array is kept by reference, not copied.
		this.keyData = keyData;
		this.serialSuffix = serialSuffix;
		this.activationCode = activationCode;
	}
}
