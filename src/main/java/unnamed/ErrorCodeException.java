package unnamed;

/**
 * Exception carrying an integer error code.
 */
public final class ErrorCodeException extends Exception
{
	private int errorCode;

	/**
	 * Carries only a code, with no message or cause.
	 */
	public ErrorCodeException(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}
}
