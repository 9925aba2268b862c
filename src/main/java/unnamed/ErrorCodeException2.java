package unnamed;

/**
 * Checked exception of the app side carrying a token error code.
 */
public final class ErrorCodeException2 extends Exception
{
	public int code;

	public ErrorCodeException2(int code)
	{
		this.code = code;
	}
}
