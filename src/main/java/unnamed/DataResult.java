package unnamed;

/**
 * Status of a failed activation data check, turned into the mode screen's error.
 */
public final class DataResult extends StatusResult
{
	public DataResult(int status)
	{
		super(status);
	}
}
