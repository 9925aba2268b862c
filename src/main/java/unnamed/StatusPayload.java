package unnamed;

/**
 * Class that holds a status code and a byte array payload.
 */
final class StatusPayload
{
	int status;
	byte[] payload;

	/**
	 * Makes a status with a null payload.
	 */
	public StatusPayload(int status)
	{
		this(status, null);
	}

	public StatusPayload(int status, byte[] payload)
	{
		this.status = status;
		this.payload = payload;
	}
}
