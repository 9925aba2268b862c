package unnamed;

import com.cyvevex.digipass.mobile.android.core.AndroidKeyManager;

/**
 * Installs the key manager (KeyManager.instance); DPMobileApplication calls it at start, after the storage.
 */
public final class ComponentInitializer
{
	public static void install()
	{
		// Only forwards to AndroidKeyManager.install; nothing else is set up here.
		AndroidKeyManager.install();
	}
}
