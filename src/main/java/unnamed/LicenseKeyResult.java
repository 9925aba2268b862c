package unnamed;

/**
 * Result of a code computation: status, key id, the new dynamic vector (DV), the password tries
 * left, the one-time password or signature, and the host code.
 */
public final class LicenseKeyResult
{
	private int status;
	private Exception error;
	private byte[] keyId;
	private byte[] data;
	private int index;
	private String licenseKey;
	private String signature;

	public LicenseKeyResult(int status)
	{
		this.status = status;
	}

	public LicenseKeyResult(int status, Exception error)
	{
		this.status = status;
		this.error = error;
	}

	public LicenseKeyResult(int status, byte[] keyId, byte[] data, int index, String licenseKey)
	{
		this(status, keyId, data, index, licenseKey, null);
	}

	public LicenseKeyResult(int status, byte[] keyId, byte[] data, int index, String licenseKey, String signature)
	{
		this.status = status;
		this.keyId = keyId;
		this.data = data;
		this.index = index;
		this.licenseKey = licenseKey;
		this.signature = signature;
	}

	public final int getStatus()
	{
		return status;
	}

	/**
	 * The new DV, to be stored whenever it is not null (the event counter and the tries move on).
	 */
	public final byte[] getData()
	{
		return data;
	}

	public final int getIndex()
	{
		return index;
	}

	public final String getLicenseKey()
	{
		return licenseKey;
	}

	public final String getSignature()
	{
		return signature;
	}
}
