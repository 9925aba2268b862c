package unnamed;

/**
 * Called by DPMobileApplication at start, after the storage. The flow configuration is not read
 * here: it depends on the stored language, so FlowManager.initFlows loads it on the first input,
 * once the store is loaded.
 */
public final class ResourceInitializer
{
	/**
	 * The body is empty, so this call has no effect at any point in start-up.
	 */
	public static void install()
	{
	}
}
