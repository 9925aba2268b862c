/*
 * Moves device data from an older storage layout into a DeviceStore. migrate first asks the
 * subclass for a stored payload: a four-character numeric prefix, then hex ciphertext, which is
 * decrypted and parsed into separator-delimited key/value records. With no payload, it falls back
 * to one legacy record. Both paths finish by saving through StorageManager; subclasses provide the
 * reads, the legacy clearing and the post-migration hook.
 */
package unnamed;

import java.io.IOException;

public abstract class MigrationManager
{

	/**
	 * Assigned by a subclass; getInstance throws IllegalStateException until then.
	 */
	protected static MigrationManager instance;

	public static MigrationManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
		}
		return instance;
	}

	protected abstract Reply readLegacyRecord() throws IOException, FlowException;

	protected abstract void clearLegacy();

	protected abstract String readStoredPayload() throws IOException;

	protected abstract void onMigrated();

	public final void migrate(DeviceStore deviceStore) throws IOException, FlowException
	{
		// read instances
		boolean found = false;
		// The queue is emptied first so migrated devices are not added to stale entries.
		deviceStore.getQueue().removeAllElements();
		String encryptedInstances = readStoredPayload();
		if (encryptedInstances != null)
		{
			found = true;
			// "0002ABCD" gives priority 2 and leaves "ABCD"; a payload shorter than four
			// characters, or one with a non-numeric prefix, throws an unchecked exception.
			deviceStore.setPriority(Integer.parseInt(encryptedInstances.substring(0, 4)));
			deviceStore.setLimit(2);
			encryptedInstances = encryptedInstances.substring(4);
			// The key type is read from StorageManager's own store, not the parameter; it equals
			// the 2 set above only when both are the same object, as when StorageManager.load
			// calls migrate.
			int cruptoVer = StorageManager.getInstance().getDeviceStore().getLimit();
			// The decryption key is derived with PBKDF2 from the selected key's bytes and the
			// session key's bytes.
			byte[] encryptionKey = KeyDerivation
					.pbkdf2(KeyManager.getInstance().getKeyByType(cruptoVer).getBytes(),
							StorageManager.getInstance().getSessionKey().getBytes(), 320,
							32);
			CipherOutput state = CryptoUtil.decryptWithMode((byte) 3, (byte) 3, encryptionKey, null,
					ActivationHelper.hexToBytes(encryptedInstances));
			// A result code of 0 means success; any other code becomes a FlowException via
			// toErrorCodeResult.
			if (state.getCode() == 0)
			{
				encryptedInstances = new String(state.getOutput());
			} else
			{
				throw new FlowException(ActivationHelper.toErrorCodeResult(state.getCode()));
			}
			parseLegacyState(encryptedInstances, deviceStore);
			// Priority is set to 3 before saving, replacing the prefix value.
			deviceStore.setPriority(3);
			StorageManager.getInstance().save();
			// onMigrated runs only after save has returned.
			onMigrated();
		}
		// no stored payload: fall back to the legacy record
		if (!found)
		{
			Reply device = readLegacyRecord();
			if (device != null)
			{
				// The legacy-record path marks the store with limit 1 instead of 2.
				deviceStore.setLimit(1);
				deviceStore.setPriority(3);

				deviceStore.setTime(device.getTimestamp(), false);
				deviceStore.setSource(device.getLocation());
				deviceStore.setEnabled(device.isReady());

				// A device is built only when both body and hash are present, and queued only if
				// its key is not mode zero; it is named after the key text.
				if (device.getBody() != null && device.getHash() != null)
				{
					Upload instance = new Upload();
					instance.setPostActivated(true);
					instance.setData(device.getBody());
					instance.setDynamicVector(device.getHash());
					instance.setRegistrationId(device.getContentType());
					instance.setUserId(device.getErrorMessage());
					instance.setState(device.getStatus());
					ActivationKey deviceKey = StorageManager.toDevice(instance);
					if (!deviceKey.isModeZero())
					{
						instance.setName(deviceKey.getText());
						deviceStore.getQueue().addElement(instance);
					}
				}
				StorageManager.getInstance().save();
				// The legacy record is cleared only after save returns, so a failed save leaves it
				// in place.
				clearLegacy();
			}
		}
	}

	/**
	 * Records and key/value pairs are split on separator characters; records that do not split
	 * into exactly two parts, and unknown keys, are ignored.
	 */
	private static void parseLegacyState(String encryptedInstances, DeviceStore storedData)
	{
		String[] records = ActivationHelper.splitText(encryptedInstances, "§");
		// One built-in device object is shared by all dpp keys and becomes the current device on
		// the first of them.
		Upload currentDeviceInfo = new Upload();
		currentDeviceInfo.setName("DIGIPASS+");
		currentDeviceInfo.setBuiltIn(true);
		for (int i = 0; i < records.length; i++)
		{
			String[] record = ActivationHelper.splitText(records[i], "¨");
			if (record.length == 2)
			{
				String key = record[0];
				String value = record[1];
				if ("lg".equals(key))
				{
					storedData.setLabel(value);
				} else if ("eula".equals(key))
				{
					storedData.setEnabled(value.equals("true"));
				} else if ("ivr".equals(key))
				{
					storedData.setSource(value);
				} else if ("ts".equals(key))
				{
					// "ts" sets the store time with false, while "dppTs" below sets it with true.
					storedData.setTime(Integer.parseInt(value), false);
				} else
				{
					if ("dppSv".equals(key))
					{
						storedData.setCurrent(currentDeviceInfo);
						currentDeviceInfo.setData(ActivationHelper.hexToBytes(value));
					} else if ("dppDv".equals(key))
					{
						storedData.setCurrent(currentDeviceInfo);
						currentDeviceInfo.setDynamicVector(ActivationHelper.hexToBytes(value));
					} else if ("dppPostAct".equals(key))
					{
						storedData.setCurrent(currentDeviceInfo);
						currentDeviceInfo.setPostActivated(value.equals("true"));
					} else if ("dppTs".equals(key))
					{
						storedData.setTime(Integer.parseInt(value), true);
					} else
					{
						if ("instance".equals(key))
						{
							Upload deviceInfo = new Upload();
							// The device is queued before its fields are read, so an "instance"
							// with no valid fields is still added.
							storedData.getQueue().addElement(deviceInfo);
							String[] fields = ActivationHelper.splitText(value, "¦");
							for (int k = 0; k < fields.length; k++)
							{
								String[] field = ActivationHelper.splitText(fields[k], "¯");
								if (field.length == 2)
								{
									String fieldKey = field[0];
									String fieldValue = field[1];
									if ("name".equals(fieldKey))
									{
										deviceInfo.setName(fieldValue);
									} else if ("sv".equals(fieldKey))
									{
										deviceInfo.setData(ActivationHelper.hexToBytes(fieldValue));
									} else if ("dv".equals(fieldKey))
									{
										deviceInfo.setDynamicVector(ActivationHelper.hexToBytes(fieldValue));
									} else if ("uId".equals(fieldKey))
									{
										deviceInfo.setUserId(fieldValue);
									} else if ("rId".equals(fieldKey))
									{
										deviceInfo.setRegistrationId(fieldValue);
									} else if ("tds".equals(fieldKey))
									{
										deviceInfo.setState(fieldValue);
									} else if ("postAct".equals(fieldKey))
									{
										deviceInfo.setPostActivated(fieldValue.equals("true"));
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
