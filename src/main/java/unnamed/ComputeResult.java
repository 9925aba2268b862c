package unnamed;

/**
 * The decrypted activation code and counter code of an activation, or the status that stopped it.
 */
final class ComputeResult
{
	int status;
	String secret;
	String counterData;

	public ComputeResult(int status)
	{
		// Secret and counter data stay null, so read status before using them.
		this(status, null, null);
	}

	public ComputeResult(int status, String secret, String counterData)
	{
		this.status = status;
		this.secret = secret;
		this.counterData = counterData;
	}
}
