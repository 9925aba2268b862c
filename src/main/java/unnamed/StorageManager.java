/*
 * Persists the DeviceStore as flat key/value entries in a store provided by a subclass. load opens
 * "dfms" with the type-3 key plus the session key, reads everything with fetchAll and rebuilds the
 * store, or runs MigrationManager when nothing was fetched. save writes the fields through
 * putValue and storeBytes, then calls saveStore. The static helpers choose the current device and
 * turn an Upload into an ActivationKey. Failures from load and save become an InternalError
 * FlowException carrying -100.
 */
package unnamed;

import java.util.Hashtable;

public abstract class StorageManager
{
	/**
	 * Assigned by a subclass; getInstance throws IllegalStateException until then.
	 */
	protected static StorageManager instance;

	public static StorageManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AbstractStorageManager not initialized");
		}
		return instance;
	}

	/**
	 * With multi-device activation and nothing selected, the first queued device is used. Otherwise
	 * only the selection counts. The result can be null when toDevice returns null.
	 */
	public static ActivationKey getCurrentDevice()
	{
		Upload deviceInstance = null;
		if (ActivationHelper.hasMultiDeviceActivation())
		{
			deviceInstance = FlowManager.getInstance().getSelectedItem();
			if (deviceInstance == null && getInstance().deviceStore.getQueue().size() > 0)
			{// default first
				deviceInstance = (Upload) getInstance().deviceStore.getQueue()
						.elementAt(0);
			}
		} else
		{
			deviceInstance = FlowManager.getInstance().getSelectedItem();
		}
		return toDevice(deviceInstance);
	}

	/**
	 * Builds a key from the upload only when it has both data and a dynamic vector. Otherwise it falls
	 * back to the active profile's hex key, but only if one of the three helper flags is set, and
	 * returns null if none is.
	 */
	public static ActivationKey toDevice(Upload deviceInstance)
	{
		ActivationKey activationDeviceInfo = null;
		if (deviceInstance != null && deviceInstance.getData() != null && deviceInstance.getDynamicVector() != null)
		{
			activationDeviceInfo = new ActivationKey(deviceInstance);
		} else
		{
			if (ActivationHelper.hasOfflineActivation() || ActivationHelper.hasQrActivation()
					|| ActivationHelper.hasMultiDeviceActivation())
			{
				activationDeviceInfo = new ActivationKey(ActivationHelper
						.hexToBytes(FlowManager.getActiveFlow().getActivation().getStaticVector()));
			}
		}
		return activationDeviceInfo;
	}

	/**
	 * Shared with MigrationManager through load and with callers through getDeviceStore.
	 */
	private final DeviceStore deviceStore = new DeviceStore();

	protected abstract Hashtable fetchAll() throws StorageException;

	protected abstract void saveStore(String password);

	protected abstract void openStore(String storeName, String password);

	protected abstract void storeBytes(String key, byte[] value);

	protected abstract String getSessionKey();

	public final DeviceStore getDeviceStore()
	{
		return deviceStore;
	}

	/**
	 * Creates the built-in device on first use and stores it as current, so later calls return
	 * that object until setCurrent replaces it.
	 */
	public final Upload getDefaultDevice()
	{
		if (deviceStore.getCurrent() == null)
		{
			Upload defaultDevice = new Upload();
			defaultDevice.setName("DIGIPASS+");
			defaultDevice.setBuiltIn(true);
			deviceStore.setCurrent(defaultDevice);
		}
		return deviceStore.getCurrent();
	}

	public final void removeAllDevices()
	{
		// Walks the queue from the end, so the loop stays correct if finishing a device removes
		// it; the current device is handled last.
		for (int i = deviceStore.getQueue().size() - 1; i >= 0; i--)
		{
			Upload device = (Upload) deviceStore.getQueue().elementAt(i);
			updateDevice(device);
		}
		if (deviceStore.getCurrent() != null)
		{
			updateDevice(deviceStore.getCurrent());
		}
	}

	public final void load() throws FlowException
	{
		try
		{
			// Cleared so that reloading does not duplicate queued devices.
			deviceStore.getQueue().removeAllElements();

			// The session key is combined with the key of type 3, and the store "dfms" is opened
			// with it before fetchAll, so the fetch can read it.
			String encryptionKey = KeyManager.getInstance().getKeyByType(3)
					+ getSessionKey();
			openStore("dfms", encryptionKey);

			Hashtable fullState = fetchAll();
			// An empty fetch means nothing was saved in this layout, so migration fills the store
			// and saves it itself.
			if (!fullState.isEmpty())
			{
				readState(fullState, deviceStore);

			} else
			{
				MigrationManager.getInstance().migrate(deviceStore);
			}
			// Priority ends at 3 on both the read and the migration path.
			deviceStore.setPriority(3);
		} catch (Exception e)
		{
			// Any exception, including one rethrown unchecked by save during migration, becomes an
			// InternalError.
			throw wrapError(e);
		}
	}

	/**
	 * Writes every value first and then calls saveStore with the key. Failures are rethrown
	 * unchecked, so callers do not have to declare FlowException.
	 */
	public final void save()
	{
		try
		{
			String encryptionKey = KeyManager.getInstance().getKeyByType(3)
					+ getSessionKey();
			writeState(deviceStore);
			saveStore(encryptionKey);
		} catch (Exception e)
		{
			throw sneakyThrow(wrapError(e));
		}
	}

	private void readState(Hashtable instances, DeviceStore storedData)
	{
		// Missing numbers read as 0 and missing flags as false, so a store without "instCnt"
		// yields no queued devices.
		storedData.setPriority(getInt(instances, "v"));
		storedData.setLimit(getInt(instances, "cVersion"));
		storedData.setLabel(getString(instances, "lg"));
		storedData.setEnabled(getBoolean(instances, "eula"));
		storedData.setTime(getInt(instances, "ts"), false);

		storedData.setSource(getString(instances, "ivr"));

		// The built-in device is restored only when dppSv exists and dppPostAct is "true"; after a
		// pending save that wrote "false", it is left empty.
		if (instances.containsKey("dppSv") && getBoolean(instances, "dppPostAct"))
		{
			Upload deviceInfo = getDefaultDevice();
			deviceInfo.setData(getBytes(instances, "dppSv"));
			deviceInfo.setDynamicVector(getBytes(instances, "dppDv"));
			deviceInfo.setPostActivated(getBoolean(instances, "dppPostAct"));
			storedData.setTime(getInt(instances, "dppTs"), true);
		}
		int count = getInt(instances, "instCnt");
		for (int i = 0; i < count; i++)
		{
			Upload deviceInfo = new Upload();
			String index = "instance" + i;
			// Only entries flagged "initialized" are read, and only named ones are queued,
			// matching writeState, which writes the fields only for named devices.
			deviceInfo.setLoaded(getBoolean(instances, index + "initialized"));
			if (deviceInfo.isLoaded())
			{

				deviceInfo.setName(getString(instances, index + "name"));
				deviceInfo.setData(getBytes(instances, index + "sv"));
				deviceInfo.setDynamicVector(getBytes(instances, index + "dv"));
				deviceInfo.setUserId(getString(instances, index + "uId"));
				deviceInfo.setRegistrationId(getString(instances, index + "rId"));
				deviceInfo.setState(getString(instances, index + "tds"));
				deviceInfo.setPostActivated(getBoolean(instances, index + "postAct"));
				if (deviceInfo.getName() != null)
				{
					storedData.getQueue().addElement(deviceInfo);
				}
			}
		}
	}

	private static int getInt(Hashtable instances, String key)
	{
		String value = (String) instances.get(key);
		// A value that is not a number throws NumberFormatException, which load turns into an
		// InternalError.
		return Integer.parseInt(value == null ? "0" : value);
	}

	private static boolean getBoolean(Hashtable instances, String key)
	{
		return "true".equals(instances.get(key));
	}

	private static String getString(Hashtable instances, String key)
	{
		return (String) instances.get(key);
	}

	private static byte[] getBytes(Hashtable instances, String key)
	{
		// The cast expects fetchAll to return byte arrays for the keys written through storeBytes.
		return (byte[]) instances.get(key);
	}

	private void writeState(DeviceStore storedData)
	{
		// Numbers and flags are stored as decimal or "true"/"false" strings, which getInt and
		// getBoolean read back.
		putString("v", "" + storedData.getPriority());
		putString("cVersion", "" + storedData.getLimit());
		putString("instCnt", "" + storedData.getQueue().size());
		putString("lg", storedData.getLabel());
		putString("eula", "" + storedData.isEnabled());
		putString("ts", "" + storedData.getTime(false));
		putString("ivr", storedData.getSource());
		Upload deviceInfo = null;

		// A pending store writes only dppPostAct=false and clears the flag, so the pending state
		// affects only one save.
		if (storedData.isPending())
		{
			putString("dppPostAct", "false");
			storedData.setPending(false);
		} else if (storedData.getCurrent() != null)
		{
			deviceInfo = storedData.getCurrent();
			putBytes("dppSv", deviceInfo.getData());
			putBytes("dppDv", deviceInfo.getDynamicVector());
			putString("dppPostAct", "" + deviceInfo.isPostActivated());
			putString("dppTs", "" + storedData.getTime(true));
		}
		int count = storedData.getQueue().size();
		for (int i = 0; i < count; i++)
		{
			deviceInfo = (Upload) storedData.getQueue().elementAt(i);
			// Keys are "instance" plus the queue index, from 0 to instCnt-1, matching the loop in
			// readState.
			String index = "instance" + i;
			putString(index + "initialized", "" + deviceInfo.isLoaded());
			if (deviceInfo.getName() != null)
			{
				putString(index + "name", deviceInfo.getName());
				putBytes(index + "sv", deviceInfo.getData());
				putBytes(index + "dv", deviceInfo.getDynamicVector());
				putString(index + "uId", deviceInfo.getUserId());
				putString(index + "rId", deviceInfo.getRegistrationId());
				putString(index + "tds", deviceInfo.getState());
				putString(index + "postAct", "" + deviceInfo.isPostActivated());
			}
		}
	}

	private void putString(String key, String value)
	{
		// Null or empty strings are not written, so an empty label reads back as null.
		if (!ActivationHelper.isNullOrEmpty(value))
		{
			putValue(key, value);
		}
	}

	protected abstract void putValue(String key, String value);

	private void putBytes(String key, byte[] value)
	{
		if (value != null)
		{
			storeBytes(key, value);
		}
	}

	private static FlowException wrapError(Exception e)
	{
		String translated = FlowManager.getActiveFlow().getDevice().getError("InternalError")
				.getText();
		// replaceFirstN receives the "%_ErrorCode_%" placeholder and "-100" for the translated
		// InternalError text.
		String message = ActivationHelper.replaceFirstN(translated, "%_ErrorCode_%", "-100");
		return new FlowException("InternalError", message, e);
	}

	/**
	 * Finishes and saves the device unless post-activated; a post-activated one is finished only in
	 * the two mode cases below. Any exception also finishes and saves it.
	 */
	private void updateDevice(Upload data)
	{
		try
		{
			if (!data.isPostActivated())
			{
				deviceStore.finish(data);
				save();
			} else
			{
				ActivationKey info = toDevice(data);
				// A non-built-in, mode-two device is finished only when keepsInstanceOnFailure is
				// false.
				if (!data.isBuiltIn() && info != null && info.isModeTwo()
						&& !ActivationHelper.keepsInstanceOnFailure())
				{
					deviceStore.finish(data);
					save();
				} else if (info == null || info.isModeZero() || info.isModeFour())
				{
					deviceStore.finish(data);
					save();
				}
			}
		} catch (Exception e)
		{
			// If save throws here, its unchecked exception leaves the method.
			deviceStore.finish(data);
			save();
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Callers write throw sneakyThrow(...) so the compiler sees a throw; the method never
		// returns normally.
		throw (T) thrown;
	}
}
