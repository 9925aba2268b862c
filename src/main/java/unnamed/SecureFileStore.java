/*
 * Reads data kept in an older storage format from two app-private files, "ds" and "dms", for the
 * MigrationManager base class, and deletes each file when asked. readLegacyRecord chooses the
 * decoding path by a "VERSION_001" prefix, records that choice as the device store's limit (1 or
 * 0), turns hex into bytes, decodes them through KeyManager, splits the text on '|' and fills a
 * Reply. clearLegacy and onMigrated delete the files, so reads must happen before those calls.
 * create installs this as MigrationManager's shared instance.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class SecureFileStore extends MigrationManager {

	private final Context context;

	private SecureFileStore(final Context context) {
		this.context = context;
	}

	public static void create(final Context context) {
		MigrationManager.instance = new SecureFileStore(context);
	}

	@Override protected final Reply readLegacyRecord() throws IOException, FlowException {
		// A missing file means there is no legacy record, and null is returned.
		if (!fileExists("ds"))
			return null;

		String storedData = readFile("ds");
		final byte[] rawBytes;
		// Data prefixed with "VERSION_001" is stored in format version 1
		if (storedData.startsWith("VERSION_001")) {
			StorageManager.getInstance().getDeviceStore().setLimit(1);
			// substring(11) drops the 11-character "VERSION_001" prefix before the hex is decoded.
			final byte[] obfuscated = ActivationHelper.hexToBytes(storedData.substring(11));
			rawBytes = KeyManager.getInstance().decryptData(obfuscated, "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 3);
		} else {
			StorageManager.getInstance().getDeviceStore().setLimit(0);
			final byte[] obfuscated = ActivationHelper.hexToBytes(storedData);
			rawBytes = KeyManager.getInstance().transformData(obfuscated, "computeStorageKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 2, true);
		}

		// Field order: 0 body, 1 hash, 2 timestamp, 3 error message, 4 content type, 5 status, 6
		// ready flag, 7 location, 13 optional code. split drops trailing empty fields, so an empty
		// field 13 gives code 0. Fewer than 8 parts throws ArrayIndexOutOfBoundsException, and a
		// non-numeric timestamp throws NumberFormatException.
		final String[] parts = new String(rawBytes).split("\\|");
		final Reply record = new Reply();
		int errorCode = (parts.length >= 14) ? Integer.parseInt(parts[13]) : 0;
		record.setCode(errorCode);
		record.setBody(decodeSegment(parts, 0, record.getCode()));
		record.setHash(decodeSegment(parts, 1, record.getCode()));
		record.setTimestamp(Long.parseLong(parts[2]));
		record.setErrorMessage(parts[3]);
		record.setContentType(parts[4]);
		record.setStatus(parts[5]);
		record.setReady(Boolean.parseBoolean(parts[6]));
		record.setLocation(parts[7]);
		return record;
	}

	@Override protected final void clearLegacy() {
		context.deleteFile("ds");
	}

	/**
	 * An empty segment gives null. Code 0 uses transformData, with a different key source in debug
	 * builds, and keeps the first 56 bytes, so the result must be at least that long or arraycopy
	 * throws. Any other code uses decryptData.
	 */
	private byte[] decodeSegment(final String[] parts, final int index, final int errorCode) throws FlowException {
		if (TextUtils.isEmpty(parts[index]))
			return null;

		String keySource = "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!";
		final byte[] decoded = ActivationHelper.hexToBytes(parts[index]);
		if (errorCode == 0) {
			if (FlowManager.isDebugBuild()) {
				keySource = "";
			}

			final byte[] processed = KeyManager.getInstance().transformData(decoded, keySource, (byte) 2, true);
			final byte[] result = new byte[56];
			System.arraycopy(processed, 0, result, 0, result.length);
			return result;
		} else {
			return KeyManager.getInstance().decryptData(decoded, keySource, (byte) 3);
		}
	}

	/**
	 * Returns the raw text of "dms", or null when the file is absent.
	 */
	@Override protected final String readStoredPayload() throws IOException {
		return fileExists("dms") ? readFile("dms") : null;
	}

	@Override protected final void onMigrated() {
		context.deleteFile("dms");
	}

	/**
	 * Linear scan of the app's private file names for an exact, case-sensitive match.
	 */
	private boolean fileExists(final String name) {
		boolean found = false;
		for (String file : context.fileList())
			if (file.equals(name)) {
				found = true;
				break;
			}
		return found;
	}

	/**
	 * Reads the whole file in 1024-byte chunks until read returns -1 and decodes the bytes with
	 * the platform default charset; the finally block closes the stream even when a read throws.
	 */
	private String readFile(final String name) throws IOException {
		FileInputStream stream = null;
		ByteArrayOutputStream buffer;
		try {
			stream = context.openFileInput(name);
			buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[1024];
			while (true) {
				final int bytesRead = stream.read(chunk);
				if (bytesRead == -1)
					break;
				buffer.write(chunk, 0, bytesRead);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return new String(buffer.toByteArray());
	}
}
