package unnamed;

/**
 * Class representing an error code/message pair.
 */
final class ErrorInfo
{
	int code;
	String message;

	/**
	 * With no arguments the code defaults to -4020 and the message to null.
	 */
	public ErrorInfo()
	{
		this(-4020, null);
	}

	public ErrorInfo(int code, String message)
	{
		this.code = code;
		this.message = message;
	}
}
