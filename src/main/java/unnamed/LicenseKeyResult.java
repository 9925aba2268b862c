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
	private String response;
	private String hostCode;

	/**
	 * Status only; getData, getResponse and getHostCode then return null and getIndex returns 0.
	 */
	public LicenseKeyResult(int status)
	{
		this.status = status;
	}

	/**
	 * Failure with its cause; no key id, DV or response is set.
	 */
	public LicenseKeyResult(int status, Exception error)
	{
		this.status = status;
		this.error = error;
	}

	/**
	 * Leaves hostCode null.
	 */
	public LicenseKeyResult(int status, byte[] keyId, byte[] data, int index, String response)
	{
		this(status, keyId, data, index, response, null);
	}

	public LicenseKeyResult(int status, byte[] keyId, byte[] data, int index, String response, String hostCode)
	{
		this.status = status;
		this.keyId = keyId;
		this.data = data;
		this.index = index;
		this.response = response;
		this.hostCode = hostCode;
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

	public final String getResponse()
	{
		return response;
	}

	public final String getHostCode()
	{
		return hostCode;
	}
}
