package unnamed;

/**
 * A result code; 0 means success.
 */
public class StatusResult
{
	/**
	 * Set only in the constructor: there is no setter, and subclasses cannot reach the field.
	 */
	private int resultCode;

	public StatusResult(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public final int getResultCode()
	{
		return resultCode;
	}
}
