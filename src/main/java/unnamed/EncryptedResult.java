package unnamed;

/**
 * Result of an activation: status, token status, the new dynamic vector (DV) and the tries left.
 * On success getStaticVector gives the static vector (SV) the token was activated from.
 */
public final class EncryptedResult
{
	private int status;
	private Throwable error;
	private byte tokenStatus;
	private byte[] data;
	private int retries;
	private byte[] staticVector;

	/**
	 * Status only; DV and SV stay null and tries stay 0.
	 */
	public EncryptedResult(int status)
	{
		this.status = status;
	}

	/**
	 * Failure with its cause; no DV, token status or tries are set.
	 */
	public EncryptedResult(int status, Throwable error)
	{
		this.status = status;
		this.error = error;
	}

	/**
	 * The SV is not taken here; it is added afterwards through setStaticVector.
	 */
	public EncryptedResult(int status, byte tokenStatus, byte[] data, int retries)
	{
		this.status = status;
		this.tokenStatus = tokenStatus;
		this.data = data;
		this.retries = retries;
	}

	public final int getStatus()
	{
		return status;
	}

	/**
	 * The new DV (to be stored as the instance's signature), or null.
	 */
	public final byte[] getData()
	{
		return data;
	}

	public final int getRetries()
	{
		return retries;
	}

	public final void setStaticVector(byte[] staticVector)
	{
		this.staticVector = staticVector;
	}

	/**
	 * The SV (to be stored as the instance's data), set on success only.
	 */
	public final byte[] getStaticVector()
	{
		return staticVector;
	}
}
