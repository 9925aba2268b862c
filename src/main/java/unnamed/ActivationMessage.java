package unnamed;

import java.util.Arrays;

/**
 * A parsed secure message (Credential.parseKey), and the reader and writer of a token's static
 * vector (SV) and dynamic vector (DV).
 *
 * SV, every format:
 *   byte 0       0
 *   byte 1       format (the 4th hex character): 0-7 old, 8 and up new
 *   bytes 2-3    big-endian number of bytes after byte 3
 *   bytes 4..    records of tag (1 byte), length (1 byte), value; a tag 0 ends them.
 *   Formats 0-7 are always 56 bytes: the records, then zero bytes (bytes 2-3 hold 52).
 *   Formats 8 and up are 4 + that number of bytes long.
 * Numbers are big-endian in as many bytes as the length says, flags are 0 or 1; an absent record
 * leaves 0, false or null. Records of the token:
 *   1 serial number (10 ASCII characters: the 3-character prefix and 7 more, replaced on
 *     activation by the serial suffix), 2 master key (16 bytes), 3 keepOnLock, 4 minPinLength,
 *   5 maxPinLength, 6 lockMode, 7 valid, 8 maxRetries, 9 pinBits, 10 pinDigits, 11 level,
 *   12 doubleCode, 13 secondaryDoubleCode, 14 hexCodes, 15 checkDigit, 16 pinIndexed,
 *   18 restrictionsEnabled, 19 rollingKeys, 21 requiresFixedSuite, 22 limit, 23 minDigits,
 *   17 one app (up to 8), 61 the special app 100; both hold the app's records:
 *   20 app index (1-based), 24 active (alternate key), 41 level (the tag-41 policy value),
 *   43 enabled (the tag-43 ready flag), 25 label, 26 kind (output: 0 decimal, 1 hex, 2 decimal
 *   groups), 27 counter (number of code digits), 28 limit (number of host code digits),
 *   29 priority (number of data fields), 30 seedBytes (minimum length of each field, up to 8),
 *   31 keyBytes (maximum lengths), 32 hasCheckDigit, 33 locked (final triple-DES step with the
 *   16-byte key), 34 suite code (4 bytes, see SuiteFlags), 35 app type, 36 validFrom, 37 validTo,
 *   38 pinRequired.
 *
 * DV (written by describeKey; 56 bytes for formats 0-7, else 92 + 8 per app):
 *   0 status, 1 retriesLeft, 2 level, 3 origin, 4 keyMode, 5 pinIndex, 6 type, 7 revision,
 *   8 flags (1 trusted, 2 pinCheck, 4 verified, 8 active), 9-15 serial suffix,
 *   16-31 encWorkingKey, 32-47 sessionMac (storage key check value), 48-51 keyId;
 *   formats 0-7: 52-55 event counter of the first app;
 *   formats 8 and up: 52-67 encAltKey, 68-83 encSecondaryKey, then for each app and last for app
 *   100 its event counter (4 bytes) and the time of its last code (4 bytes).
 *
 * Activation code of a token (Credential.activate): the DES key K (8 bytes; with DES parity for
 * formats 0-7) triple-DES-CBC encrypted under the master key with the IV made from the serial
 * (Credential.encryptEntry), as 16 hex digits or as two 10-digit decimal numbers, followed by
 * Credential.computeCheckDigit(serial suffix + code) when checkDigit is set.
 *
 * Secure message (Credential.parseKey): 2 bytes of type (bits 6-11) and key type (bits 0-5), the
 * serial (its prefix as 3 base-40 digits in 2 bytes, its number in 3), the 8-byte key id, the
 * payload, and for key types other than 0 an 8-byte MAC. Key type 1 is an encoded message: its
 * payload is the text encrypted with AES-CTR under the message key, the key id as the IV's first 8
 * bytes, and its MAC is the first 8 bytes of the last block of the AES-CBC encryption (zero IV,
 * zero padding) of the message before the MAC under the same key. The message key of a token is
 * Credential.deriveKey of its SV's master key and its serial.
 */
public final class ActivationMessage
{
	String source;
	byte type;
	byte keyType;
	boolean encoded;
	String license;
	String keyId;
	String text;
	String mac;

	public static Credential load(byte[] sv) throws ErrorCodeException
	{
		// Checking first makes every record and its length byte lie inside sv, so the indexing
		// below stays in bounds.
		verify(sv);
		Credential credential = new Credential();
		SettingsRecord header = credential.header;
		header.version = sv[1];
		int pos = 4;
		// A tag 0 or the end of the array ends the records; unknown tags are skipped by their
		// length.
		while (pos < sv.length && sv[pos] != 0)
		{
			int tag = sv[pos] & 255;
			int start = pos + 2;
			int length = sv[pos + 1] & 255;
			pos = start + length;
			// This is computed for every record, strings and keys too, and only the numeric tags
			// use it.
			long value = number(sv, start, length);
			switch (tag)
			{
				case 1: header.serialNumber = new String(sv, start, length); break;
				// Always 16 bytes, whatever the record's length says.
				case 2: System.arraycopy(sv, start, header.masterKey, 0, 16); break;
				case 3: header.keepOnLock = (byte) value; break;
				case 4: header.minPinLength = (byte) value; break;
				case 5: header.maxPinLength = (byte) value; break;
				case 6: header.lockMode = (byte) value; break;
				case 7: header.valid = value != 0; break;
				case 8: header.maxRetries = (byte) value; break;
				case 9: header.pinBits = (byte) value; break;
				case 10: header.pinDigits = (byte) value; break;
				case 11: header.level = (byte) value; break;
				case 12: header.doubleCode = value != 0; break;
				case 13: header.secondaryDoubleCode = value != 0; break;
				case 14: header.hexCodes = value != 0; break;
				case 15: header.checkDigit = value != 0; break;
				case 16: header.pinIndexed = value != 0; break;
				case 18: header.restrictionsEnabled = value != 0; break;
				case 19: header.rollingKeys = value != 0; break;
				case 21: header.requiresFixedSuite = value != 0; break;
				case 22: header.limit = (int) value; break;
				case 23: header.minDigits = (int) value; break;
				case 17:
					// At most 8 apps; a ninth tag 17 fails with -4003.
					if (credential.entryCount == 8)
					{
						throw new ErrorCodeException(-4003);
					}
					credential.getEntries()[credential.entryCount] = loadEntry(sv, start, pos);
					credential.entryCount++;
					break;
				case 61:
					credential.specialEntry = loadEntry(sv, start, pos);
					// Set after loadEntry, so app 100 keeps mode 100 whatever its tag 20 holds.
					credential.specialEntry.mode = 100;
					break;
			}
		}
		return credential;
	}

	public static Credential load(byte[] sv, byte[] dv) throws ErrorCodeException
	{
		Credential credential = load(sv);
		// sv[1] is a signed byte, so format values 128-255 are negative here and take the 56-byte
		// layout, as in verify and describeKey.
		boolean old = credential.header.version <= 7;
		// The new layout always reserves a slot for app 100: with 2 apps, 84 + 8 * 3 = 108 = 92 +
		// 8 * 2.
		if (dv.length != (old ? 56 : 92 + 8 * credential.entryCount))
		{
			throw new ErrorCodeException(-4005);
		}
		KeyRecord state = credential.state;
		state.status = dv[0];
		state.retriesLeft = dv[1];
		state.level = dv[2];
		state.origin = dv[3];
		state.keyMode = dv[4];
		state.pinIndex = dv[5];
		state.type = dv[6];
		state.revision = dv[7];
		state.trusted = (dv[8] & 1) != 0;
		state.pinCheck = (dv[8] & 2) != 0;
		state.verified = (dv[8] & 4) != 0;
		state.active = (dv[8] & 8) != 0;
		// Relies on the SV serial having at least 3 characters; the DV's 7-character suffix
		// replaces everything after the prefix.
		credential.header.serialNumber = credential.header.serialNumber.substring(0, 3) + new String(dv, 9, 7);
		System.arraycopy(dv, 16, state.encWorkingKey, 0, 16);
		System.arraycopy(dv, 32, state.sessionMac, 0, 16);
		System.arraycopy(dv, 48, state.keyId, 0, 4);
		if (old)
		{
			// The old layout has room for the first app's counter only, and only when there is an
			// app.
			if (credential.entryCount > 0)
			{
				credential.getEntries()[0].startTime = number(dv, 52, 4);
			}
		}
		else
		{
			System.arraycopy(dv, 52, state.encAltKey, 0, 16);
			System.arraycopy(dv, 68, state.encSecondaryKey, 0, 16);
			// i == entryCount is app 100, whose times come last.
			for (int i = 0; i <= credential.entryCount; i++)
			{
				SessionRecord entry = i < credential.entryCount ? credential.getEntries()[i] : credential.specialEntry;
				entry.startTime = number(dv, 84 + 8 * i, 4);
				entry.endTime = number(dv, 88 + 8 * i, 4);
			}
		}
		return credential;
	}

	/**
	 * load(sv, dv) for a caller that brings the 16-byte storage key itself.
	 */
	public static Credential loadKeyDataWithKey(byte[] sv, byte[] dv, byte[] rawKey) throws ErrorCodeException
	{
		// A nonzero status from the length check is thrown as the error code.
		int status = Credential.checkKeyLength(rawKey);
		if (status != 0)
		{
			throw new ErrorCodeException(status);
		}
		return load(sv, dv);
	}

	/**
	 * The DV of the credential.
	 */
	public static byte[] describeKey(Credential credential)
	{
		KeyRecord state = credential.state;
		boolean old = credential.header.version <= 7;
		// A new array is all zeros, so an old-format DV without apps keeps 0 in bytes 52-55.
		byte[] dv = new byte[old ? 56 : 92 + 8 * credential.entryCount];
		dv[0] = state.status;
		dv[1] = state.retriesLeft;
		dv[2] = state.level;
		dv[3] = state.origin;
		dv[4] = state.keyMode;
		dv[5] = state.pinIndex;
		dv[6] = state.type;
		dv[7] = state.revision;
		// For example, trusted and active give 1 | 8 = 9.
		dv[8] = (byte) ((state.trusted ? 1 : 0) | (state.pinCheck ? 2 : 0) | (state.verified ? 4 : 0) | (state.active ? 8 : 0));
		// Expects the 10-character serial: 7 bytes after the 3-character prefix.
		System.arraycopy(credential.header.serialNumber.getBytes(), 3, dv, 9, 7);
		System.arraycopy(state.encWorkingKey, 0, dv, 16, 16);
		System.arraycopy(state.sessionMac, 0, dv, 32, 16);
		System.arraycopy(state.keyId, 0, dv, 48, 4);
		if (old)
		{
			if (credential.entryCount > 0)
			{
				System.arraycopy(BinaryUtil.unsignedIntToBytes(credential.getEntries()[0].startTime), 0, dv, 52, 4);
			}
		}
		else
		{
			System.arraycopy(state.encAltKey, 0, dv, 52, 16);
			System.arraycopy(state.encSecondaryKey, 0, dv, 68, 16);
			// Same order as in load(sv, dv): the apps, then app 100.
			for (int i = 0; i <= credential.entryCount; i++)
			{
				SessionRecord entry = i < credential.entryCount ? credential.getEntries()[i] : credential.specialEntry;
				System.arraycopy(BinaryUtil.unsignedIntToBytes(entry.startTime), 0, dv, 84 + 8 * i, 4);
				System.arraycopy(BinaryUtil.unsignedIntToBytes(entry.endTime), 0, dv, 88 + 8 * i, 4);
			}
		}
		return dv;
	}

	/**
	 * Checks the SV's length (-4002) and that every record, also inside tags 17 and 61, lies
	 * within it (-4003).
	 */
	public static void verify(byte[] sv) throws ErrorCodeException
	{
		// For formats 8 and up, bytes 2-3 give the length after the header: 00 40 means 64, so 68
		// bytes.
		if (sv.length < 4 || (sv[1] <= 7 ? sv.length != 56 : sv.length != ((sv[2] & 255) << 8) + (sv[3] & 255) + 4))
		{
			throw new ErrorCodeException(-4002);
		}
		int pos = 4;
		while (pos < sv.length && sv[pos] != 0)
		{
			// The first test makes sure the length byte exists, the second that the value fits.
			if (pos + 1 >= sv.length || pos + 2 + (sv[pos + 1] & 255) > sv.length)
			{
				throw new ErrorCodeException(-4003);
			}
			// For tags 17 and 61 only the 2-byte header is skipped, so their inner records are
			// checked as well.
			pos += sv[pos] == 17 || sv[pos] == 61 ? 2 : 2 + (sv[pos + 1] & 255);
		}
	}

	private static SessionRecord loadEntry(byte[] sv, int pos, int end)
	{
		SessionRecord entry = new SessionRecord();
		SuiteFlags f = entry.details;
		// The container ends at end; inner tag 0 records do not stop the loop.
		while (pos < end)
		{
			int tag = sv[pos] & 255;
			int start = pos + 2;
			int length = sv[pos + 1] & 255;
			pos = start + length;
			long value = number(sv, start, length);
			switch (tag)
			{
				case 20: entry.mode = (byte) value; break;
				case 24: entry.active = value != 0; break;
				case 41: entry.level = (int) value; break;
				case 43: entry.enabled = value != 0; break;
				case 25: entry.label = new String(sv, start, length); break;
				case 26: entry.kind = (byte) value; break;
				case 27: entry.counter = (int) value; break;
				case 28: entry.limit = (int) value; break;
				case 29: entry.priority = (byte) value; break;
				case 30: System.arraycopy(sv, start, entry.seedBytes, 0, length); break;
				case 31: System.arraycopy(sv, start, entry.keyBytes, 0, length); break;
				case 32: entry.hasCheckDigit = value != 0; break;
				case 33: entry.locked = value != 0; break;
				case 34:
					// The 4 suite bytes are kept as they are and also split into flags by bit
					// position.
					System.arraycopy(sv, start, f.suiteCode, 0, 4);
					f.encoding = value & 3;
					f.numeric = BinaryUtil.hasAllBits(value, 1L << 2);
					f.hashed = BinaryUtil.hasAllBits(value, 1L << 3);
					f.signed = BinaryUtil.hasAllBits(value, 1L << 4);
					f.timed = BinaryUtil.hasAllBits(value, 1L << 5);
					f.clockBased = BinaryUtil.hasAllBits(value, 1L << 6);
					f.copyHighBytes = BinaryUtil.hasAllBits(value, 1L << 7);
					f.copyLowBytes = BinaryUtil.hasAllBits(value, 1L << 8);
					f.copyByte7 = BinaryUtil.hasAllBits(value, 1L << 9);
					f.counted = BinaryUtil.hasAllBits(value, 1L << 10);
					// Bits 11-14; for example, value 0x1805 gives timeStep 3, encoding 1 and
					// numeric set.
					f.timeStep = value >> 11 & 15;
					f.prefixed = BinaryUtil.hasAllBits(value, 1L << 15);
					f.useFirstHalf = BinaryUtil.hasAllBits(value, 1L << 16);
					f.useSecondHalf = BinaryUtil.hasAllBits(value, 1L << 17);
					f.foldHalves = BinaryUtil.hasAllBits(value, 1L << 18);
					f.textOutputFirst = BinaryUtil.hasAllBits(value, 1L << 19);
					f.textOutputSecond = BinaryUtil.hasAllBits(value, 1L << 20);
					// Bits 21-24.
					f.fillNibble = (byte) (value >> 21 & 15);
					f.finalHash = BinaryUtil.hasAllBits(value, 1L << 25);
					f.doubleBlock = BinaryUtil.hasAllBits(value, 1L << 26);
					f.extraMix = BinaryUtil.hasAllBits(value, 1L << 27);
					f.matchesDefault = BinaryUtil.hasAllBits(value, 1L << 28);
					f.custom = BinaryUtil.hasAllBits(value, 1L << 29);
					f.excluded = BinaryUtil.hasAllBits(value, 1L << 30);
					f.pinAllowed = BinaryUtil.hasAllBits(value, 1L << 31);
					break;
				case 35: f.kind = (byte) value; break;
				case 36: f.validFrom = value; break;
				case 37: f.validTo = value; break;
				case 38: f.pinRequired = value != 0; break;
			}
		}
		return entry;
	}

	/** The message key of the token with that SV and serial. */
	static byte[] messageKey(byte[] sv, String serial) throws ErrorCodeException
	{
		return Credential.deriveKey(load(sv).header.masterKey, serial.getBytes());
	}

	/** The payload of an encoded message's text, or the text of its payload. */
	static byte[] cipher(byte[] key, byte[] keyId, byte[] data)
	{
		// The key id fills the IV's first 8 bytes and zeros fill the rest; since CTR is its own
		// inverse, the same call both encrypts and decrypts.
		return CryptoUtil.encryptWithMode((byte) 3, (byte) 3, key, Arrays.copyOf(keyId, 16), data).getOutput();
	}

	/** The MAC of the first length bytes of an encoded message. */
	static byte[] mac(byte[] key, byte[] message, int length)
	{
		// Rounds up to whole blocks: a length of 37 gives 48 bytes, so the last block starts at
		// 32.
		byte[] padded = Arrays.copyOf(message, (length + 15) / 16 * 16);
		// The message may hold bytes past length, such as its MAC, which copyOf would keep; they
		// must be zero padding.
		Arrays.fill(padded, length, padded.length, (byte) 0);
		byte[] blocks = CryptoUtil.encryptWithMode((byte) 3, (byte) 2, key, null, padded).getOutput();
		// The first 8 bytes of the last CBC block.
		return BinaryUtil.copyRange(blocks, blocks.length - 16, 8);
	}

	/**
	 * The big-endian number in bytes start..start+length (the low 8 bytes of a longer value).
	 */
	private static long number(byte[] data, int start, int length)
	{
		long value = 0;
		for (int i = start; i < start + length; i++)
		{
			// For example, bytes 01 02 give 258; a length of 0 gives 0.
			value = value << 8 | (data[i] & 255);
		}
		return value;
	}
}
