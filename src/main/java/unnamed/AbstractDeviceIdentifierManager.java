package unnamed;

/**
 * Holds the identifier of this device, sent to the server as %_DeviceIdentifier_%. A platform
 * subclass must set instance before getInstance is called; computeIdentifier reads the identifier
 * once, at the start of the flow.
 */
public abstract class AbstractDeviceIdentifierManager
{
	/**
	 * Set by the platform subclass's install.
	 */
	protected static AbstractDeviceIdentifierManager instance;

	/**
	 * Null until computeIdentifier has run.
	 */
	private String identifier;

	public static AbstractDeviceIdentifierManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AbstractDeviceIdentifierManager not initialized");
		}
		return instance;
	}

	public final void computeIdentifier()
	{
		// Each call reads the identifier again and replaces the stored value.
		identifier = readIdentifier();
	}

	public final String getIdentifier()
	{
		return identifier;
	}

	protected abstract String readIdentifier();
}
