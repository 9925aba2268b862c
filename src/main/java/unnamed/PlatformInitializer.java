package unnamed;

/**
 * Installs the platform flow manager. DPMobileApplication calls it at start, before any activity
 * exists, since the activity reaches FlowManager.getInstance() from its first input.
 */
public final class PlatformInitializer
{
	public static void install()
	{
		// Writes the field directly and replaces any manager already set.
		FlowManager.instance = new PlatformFlowManager();
	}
}
