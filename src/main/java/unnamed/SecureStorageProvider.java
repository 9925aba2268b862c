/*
 * A StorageManager backed by a KeyValueStore tied to the app context. create installs it as the
 * shared StorageManager instance, openStore opens the store by name and password, and the other
 * operations pass through to that store, using the same 320 for opening and saving.
 */
package unnamed;

import android.content.Context;

import java.util.Hashtable;

public final class SecureStorageProvider extends StorageManager {

	private final Context context;
	private KeyValueStore keyValueStore;

	public static void create(final Context context) {
		StorageManager.instance = new SecureStorageProvider(context);
	}

	private SecureStorageProvider(final Context context) {
		this.context = context;
	}

	@Override protected final void openStore(final String storeName, final String password) {
		// This replaces the store. putValue, storeBytes, saveStore and fetchAll use keyValueStore
		// unguarded, so they need openStore to have run first.
		keyValueStore = KeyValueStore.open(storeName, password, 320,  context);
	}

	/**
	 * Uses the same 320 that openStore passed to KeyValueStore.open.
	 */
	@Override protected final void saveStore(final String password) {
		keyValueStore.save(password, 320, context);
	}

	@Override protected final void putValue(final String key, final String value) {
		keyValueStore.putString(key, value);
	}

	@Override protected final void storeBytes(final String key, final byte[] value) {
		keyValueStore.putBytes(key, value);
	}

	/**
	 * Returns a new Hashtable filled from the store's entries, so adding or removing keys in it
	 * does not change the store.
	 */
	@Override protected final Hashtable fetchAll() throws StorageException {
		return new Hashtable<>(keyValueStore.getAll());
	}

	@Override
	protected final String getSessionKey() {
		// Returns the same constant on every call.
		return "890292DA66A2C289E00D67D6AF776A6BF2B2CF9660F5BD6B70EA7513C26F04F719F141D661EED5C0D087F7C56CAA35EF68D510B32D7BE9CD6DCE6D1A308BD453";
	}
}
