package unnamed;

import com.cyvevex.digipass.mobile.android.core.AndroidDeviceIdentifierManager;

/**
 * Installs the device identifier manager (AbstractDeviceIdentifierManager); DPMobileApplication calls it at start, after the storage.
 */
public final class ModuleInitializer
{
	/**
	 * The class has no instances; this static call is its only entry point.
	 */
	public static void install()
	{
		AndroidDeviceIdentifierManager.install();
	}
}
