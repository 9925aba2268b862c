package unnamed;

/**
 * Result of parsing a secure message: status and the parsed message.
 */
public final class ConfigResult
{
	private int status;
	private Exception error;
	/**
	 * Each constructor sets only its own fields, so error and config stay null unless passed in.
	 */
	private ActivationMessage config;

	public ConfigResult(int status)
	{
		this.status = status;
	}

	public ConfigResult(int status, Exception error)
	{
		this.status = status;
		this.error = error;
	}

	public ConfigResult(int status, ActivationMessage config)
	{
		this.status = status;
		this.config = config;
	}

	public final int getStatus()
	{
		return status;
	}

	public final ActivationMessage getConfig()
	{
		return config;
	}
}
