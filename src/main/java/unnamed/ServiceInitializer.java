package unnamed;

import com.cyvevex.digipass.mobile.android.core.AndroidNetworkManager;

/**
 * Installs the network manager (NetworkManager.instance); DPMobileApplication calls it at start,
 * after the storage.
 */
public final class ServiceInitializer
{
	public static void install()
	{
		// This method has no effect of its own beyond AndroidNetworkManager.install().
		AndroidNetworkManager.install();
	}
}
