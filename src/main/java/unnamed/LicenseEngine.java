package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Core licensing engine.
 *
 * Handles the two operations of the OCRA-style challenge/response scheme:
 * generating a response key for an entry (computeLicense) and computing the
 * key used for verification (verifyLicense).
 */
public final class LicenseEngine {

	/** Substitution table used by permute. */
	private static final int[] PERMUTATION = { 146, 130, 85, 35, 144, 113, 34,
			99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6, 68, 121, 117,
			136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87,
			39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16, 120, 129,
			73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36, 0,
			84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118,
			152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170, 171,
			172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155,
			156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139,
			140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72, 122, 123,
			124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107,
			108, 109, 110, 111, 106, 229, 244, 163, 178, 193, 208, 233, 248,
			167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224,
			249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210,
			225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61, 181, 196,
			211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197,
			212, 227, 242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30,
			31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13,
			14, 15, 10 };

	/**
	 * Computes a license key for an entry.
	 *
	 * @param pubKey        first key data block
	 * @param secretKey     second key data block
	 * @param timeOffset    time offset (seconds) to apply on top of the current clock
	 * @param entryIndex    index of the credential entry to use (100 = secondary suite)
	 * @param password      password used to unlock the entry when no pre-derived key is used
	 * @param encSuite      pre-derived key material, used when usePreKey is set
	 * @param usePreKey     whether encSuite is used instead of the password
	 * @param pin           unused
	 * @param hasPin        unused
	 * @param challenges    array of challenge field values
	 * @param hasChallenge  whether the request includes challenge fields
	 * @param extra         suite string passed to the password check and the entry key computation
	 * @param overrideKey   unused
	 * @param overrideLvl   unused
	 * @return a LicenseKeyResult on success, or an error wrapper
	 */
	public static LicenseKeyResult computeLicense(byte[] pubKey,
			byte[] secretKey, long timeOffset, int entryIndex,
			String password, byte[] encSuite, boolean usePreKey, String pin,
			boolean hasPin, String[] challenges, boolean hasChallenge,
			String extra, String overrideKey, boolean overrideLvl) {

		LicenseKeyResult licenseResult;
		ChallengeResponse licenseRequest;

		try {
			licenseRequest = prepareRequest(pubKey, secretKey, entryIndex,
					password, encSuite, usePreKey, null, false, challenges,
					hasChallenge, null, false, extra);

			if (licenseRequest.getResultCode() != 0) {
				licenseResult = new LicenseKeyResult(licenseRequest
						.getResultCode(), licenseRequest.challenge.state.keyId,
						ActivationMessage
								.describeKey(licenseRequest.challenge),
						licenseRequest.index, null, null);

				// Keys are cleared on both the error and the success path once the result holds
				// what it needs.
				licenseRequest.challenge.clearKeys();
			} else {
				licenseResult = buildResult(licenseRequest.challenge,
						entryIndex, licenseRequest.options, extra, timeOffset,
						false);

				licenseRequest.challenge.clearKeys();
			}

		} catch (ErrorCodeException e) {
			// protocol-level error carrying a numeric code
			int errorCode = e.getErrorCode();
			licenseResult = new LicenseKeyResult(errorCode);

		} catch (Exception e) {
			// catch-all: log for diagnostics and wrap in -4999
			ErrorLog.log("Unknown error", e);
			licenseResult = new LicenseKeyResult(-4999, e);
		}

		return licenseResult;
	}

	/**
	 * Loads the key data, unlocks the entry's working key and validates the
	 * PIN, the challenge fields and the prefix.
	 *
	 * Returns a ChallengeResponse whose resultCode is 0 with the normalised
	 * fields if validation passed, or a non-zero code if it failed.
	 */
	private static ChallengeResponse prepareRequest(byte[] pubKey,
			byte[] secretKey, int entryIndex, String password,
			byte[] encSuite, boolean usePreKey, String pin, boolean hasPin,
			String[] challenges, boolean hasChallenge, String extra,
			boolean overrideLvl, String fixedSuite) throws ErrorCodeException {

		Credential licKey;
		ChallengeResponse licResponse = null;

		// load the key data, using the pre-derived key if requested
		if (usePreKey) {
			licKey = ActivationMessage.loadKeyDataWithKey(pubKey, secretKey,
					encSuite);

			if (!licKey.isBlocked()) {
				return new ChallengeResponse(-4031, licKey, null, 0);
			}

			SessionKeyStore.adoptRawKey(licKey, null, null, encSuite, null);
		} else {
			licKey = ActivationMessage.load(pubKey, secretKey);

			if (!licKey.isBlocked()) {
				return new ChallengeResponse(-4031, licKey, null, 0);
			}
		}

		// validate the entry index
		if (entryIndex != 100 && (entryIndex <= 0 || entryIndex > licKey.entryCount)) {
			licResponse = new ChallengeResponse(-4032, licKey, null, 0);
		} else {
			SessionRecord entryRecord = licKey.findEntry(entryIndex);

			// check that the requested entry is actually active
			if (!entryRecord.enabled) {
				licResponse = new ChallengeResponse(-4033, licKey, null, 0);
			} else if (licKey.header.requiresFixedSuite && CryptoUtil.isNullOrEmpty(fixedSuite)) {
				// this key type requires a fixed suite string that was not supplied
				licResponse = new ChallengeResponse(-4064, licKey, null, 0);
			} else {
				// verify password and decrypt the suite key material
				CipherResult passwordResult;
				byte[] derivedKeyBytes;

				if (!usePreKey) {
					passwordResult = SessionKeyStore.checkPassword(password,
							licKey, fixedSuite);

					if (passwordResult.getStatus() != 0) {
						// password check failed
						return new ChallengeResponse(passwordResult
								.getStatus(), licKey, null,
								passwordResult.getIndex());
					}

					derivedKeyBytes = passwordResult.key;

				} else {
					// skip password stage; caller provided a pre-derived key
					derivedKeyBytes = new byte[16];
					// encSuite must hold at least 16 bytes.
					System.arraycopy(encSuite, 0, derivedKeyBytes, 0,
							derivedKeyBytes.length);
				}

				// initialise working key slots via their default targets
				byte[] activeKeyTarget = licKey.state.workingKey;
				byte[] encKeyTarget = licKey.state.encWorkingKey;

				// Active entries take the alternate slots before the mode check, so an active
				// entry with mode 100 uses the alternate slots.
				if (entryRecord.active) {
					// This entry is the "active" one: use the alternate slots
					activeKeyTarget = licKey.state.altKey;
					encKeyTarget = licKey.state.encAltKey;
				} else if (entryRecord.mode == 100) {
					// This entry is the secondary suite: use the secondary slots
					activeKeyTarget = licKey.state.secondaryKey;
					encKeyTarget = licKey.state.encSecondaryKey;
				}

				// decrypt the embedded key material with the derived key
				byte[] decryptedBytes = CryptoUtil
						.decryptWithMode((byte) 3, (byte) 2, derivedKeyBytes,
								null, encKeyTarget).getOutput();

				// copy decrypted key into the active-key slot
				System.arraycopy(decryptedBytes, 0,
						activeKeyTarget, 0, 16);

				// clear sensitive material from temporary buffers
				CryptoUtil.clearBytes(decryptedBytes);
				CryptoUtil.clearBytes(derivedKeyBytes);

				int entryKind = entryRecord.level;

				if (entryKind == 2 && !hasPin && !hasChallenge) {
					// level-2 entries need a PIN or challenge fields
					licResponse = new ChallengeResponse(-4034, licKey, null, 0);
				} else if (entryKind == 3 && !hasPin && !hasChallenge) {
					// level-3 entries need them as well
					licResponse = new ChallengeResponse(-4038, licKey, null, 0);
				} else {
					// --- PIN validation ---
					String[] normalisedFields = null;

					if (hasPin) {
						if (pin == null) {
							licResponse = new ChallengeResponse(-4034, licKey, null, 0);
							return licResponse;
						}

						// The bounds come from the first field's minimum and maximum lengths.
						if (pin.length() < entryRecord.seedBytes[0]
								|| pin.length() > entryRecord.keyBytes[0]) {
							// PIN length out of the allowed range for this suite
							licResponse = new ChallengeResponse(-4035, licKey, null, 0);
							return licResponse;
						}

						// PIN must match the suite's allowed character set
						if (!isValidFormat(entryRecord, pin)) {
							licResponse = new ChallengeResponse(-4044, licKey, null, 0);
							return licResponse;
						} else {
							normalisedFields = new String[] { pin };
						}
					}

					// --- challenge field validation ---
					if (hasChallenge) {
						if (challenges == null) {
							licResponse = new ChallengeResponse(-4036, licKey, null, 0);
							return licResponse;
						} else if (challenges.length > entryRecord.priority) {
							// too many fields supplied for this suite
							licResponse = new ChallengeResponse(-4037, licKey, null, 0);
							return licResponse;
						} else if (overrideLvl) {
							// "combined" mode: all fields hashed together
							int totalLength = 0;
							int fieldIdx = 0;
							boolean charsetOk = true;

							while (fieldIdx < challenges.length
									&& charsetOk) {
								String field = challenges[fieldIdx];

								if (field == null) {
									licResponse = new ChallengeResponse(-4038, licKey, null, 0);
									return licResponse;
								} else if (field.length() > 32000) {
									// field exceeds maximum supported length
									licResponse = new ChallengeResponse(-4039, licKey, null, 0);
									return licResponse;
								} else {
									// verify each character is in the allowed set
									for (int ci = 0; ci < field.length(); ci++) {
										char c = field.charAt(ci);

										// Only space, '%' to '?', 'A' to 'Z', '_' and 'a' to 'z'
										// pass this check.
										if (c < 32 || (c > 32 && c < 37)
												|| (c > 63 && c < 65)
												|| (c > 90 && c < 95)
												|| (c > 95 && c < 97)
												|| c > 122) {
											licResponse = new ChallengeResponse(-4044, licKey, null,
													0);
											charsetOk = false;
											break;
										}
									}

									totalLength += field.length();
								}

								fieldIdx++;
							}

							// Fields are joined without separators, so "AB","C" and "A","BC" give
							// the same token.
							if (charsetOk && totalLength != 0) {
								// fold all challenge fields into a single hashed token
								StringBuffer sb = new StringBuffer();

								for (int i = 0; i < challenges.length; i++) {
									sb.append(challenges[i]);
								}

								String[] combined = { hashToken(sb.toString()) };
								licResponse = new ChallengeResponse(0, licKey, combined, 0);
							} else if (charsetOk) {
								// all fields empty - treat as no data
								licResponse = new ChallengeResponse(0, licKey, null, 0);
							}

							if (licResponse.getResultCode() != 0) {
								return licResponse;
							} else {
								normalisedFields = licResponse.options;
							}
						} else {
							// standard mode: validate each field individually
							boolean prevFieldEmpty = false;

							for (int fi = 0; fi < entryRecord.priority; fi++) {
								if (fi < challenges.length) {
									String field = challenges[fi];

									if (field == null) {
										licResponse = new ChallengeResponse(-4038, licKey, null, 0);
										return licResponse;
									}

									// field length must be within [min, max] for this suite
									if (field.length() < entryRecord.seedBytes[fi]
											|| field.length() > entryRecord.keyBytes[fi]) {
										licResponse = new ChallengeResponse(-4039, licKey, null, 0);
										return licResponse;
									}

									if (!isValidFormat(entryRecord, field)) {
										licResponse = new ChallengeResponse(-4044, licKey, null, 0);
										return licResponse;
									}

									// non-empty field after an empty one is an ordering error
									if (prevFieldEmpty
											&& !CryptoUtil.isNullOrEmpty(field)) {
										licResponse = new ChallengeResponse(-4065, licKey, null, 0);
										return licResponse;
									}

									prevFieldEmpty = CryptoUtil.isNullOrEmpty(field);
								} else if (entryRecord.seedBytes[fi] > 0) {
									// required field missing entirely
									licResponse = new ChallengeResponse(-4037, licKey, null, 0);
									return licResponse;
								}
							}

							normalisedFields = challenges;
						}
					}

					String[] prefixOptions;

					// --- prefix processing ---
					if (extra != null) {
						if (extra.length() > 1024) {
							licResponse = new ChallengeResponse(-4045, licKey, null, 0);
						} else {
							// concatenate prefix + first field value, then hash
							StringBuffer sb = new StringBuffer();
							// Only the prefix is uppercased. The first field is appended as given.
							sb.append(extra.toUpperCase());

							if (normalisedFields != null && normalisedFields.length != 0) {
								sb.append(normalisedFields[0]);
							}

							prefixOptions = new String[] { hashToken(sb.toString()) };
							licResponse = new ChallengeResponse(0, licKey, prefixOptions, 0);
						}

						if (licResponse.getResultCode() != 0) {
							return licResponse;
						} else {
							normalisedFields = licResponse.options;
						}
					}

					licResponse = new ChallengeResponse(0, licKey,
							normalisedFields, 0);
				}
			}
		}

		return licResponse;
	}

	/**
	 * Validates that a string contains only characters allowed by the
	 * given credential entry's character-set flags.
	 * Numeric-flag suites accept 0-9 (or 0-9, A-Z and a-z for encoding 1);
	 * hashed suites and encodings 1 and 2 accept '%'..'?', A-Z and '_';
	 * all others accept hex digits.
	 */
	private static boolean isValidFormat(SessionRecord entry, String value) {
		boolean valid = false;
		SuiteFlags f = entry.details;

		if (!f.numeric) {
			value = value.toUpperCase();
		}

		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			boolean invalid;

			if (f.numeric) {
				if (f.encoding == 1L) {
					// alpha-numeric numeric-flag suite
					invalid = (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')
							&& (ch < 'a' || ch > 'z');
				} else {
					invalid = ch < '0' || ch > '9';
				}
			} else if (f.hashed || f.encoding == 1L || f.encoding == 2L) {
				// restricted printable sub-range
				invalid = (ch < '%' || ch > '?') && (ch < 'A' || ch > 'Z')
						&& ch != '_';
			} else {
				// hex-like default: digits or A-F
				invalid = (ch < '0' || ch > '9') && (ch < 'A' || ch > 'F');
			}

			if (invalid) {
				return valid;
			}
		}

		valid = true;
		return valid;
	}

	/**
	 * Produces a short hexadecimal token of the input string.
	 * The bytes are processed with CryptoUtil.digest (algorithm 3),
	 * XOR-folded down to 8 bytes, and the first 16 hex characters returned.
	 */
	private static String hashToken(String input) {
		byte[] digest = CryptoUtil.digest(
				(byte) 3, input.getBytes()).getOutput();

		// XOR the upper half into the lower half (progressive fold)
		xorInto(digest, digest, 16, 16);
		xorInto(digest, digest, 8, 8);

		String hex = CryptoUtil.toHexString(digest);
		// return only the first 16 hex characters
		return hex.substring(0, 16);
	}

	/**
	 * XORs {@code length} bytes of {@code src} (starting at srcOffset)
	 * into the start of {@code dst}.
	 */
	private static void xorInto(byte[] dst, byte[] src, int srcOffset,
			int length) {
		for (int i = 0; i < length; i++) {
			dst[i] ^= src[srcOffset + i];
		}
	}

	/**
	 * Assembles the final LicenseKeyResult from the computed key material.
	 *
	 * The method:
	 *  1. Advances the working key when the header asks for it.
	 *  2. Places the entry key into the message block.
	 *  3. Embeds the clock, counter or time step into the block.
	 *  4. Transforms the block with the message built from the fields.
	 *  5. Encodes the result into the entry's output format.
	 */
	private static LicenseKeyResult buildResult(Credential licKey,
			int entryIndex, String[] extra, String extraValue,
			long timeOffset, boolean isVerification) {

		SessionRecord entryRecord = licKey.findEntry(entryIndex);

		if (!entryRecord.active && entryRecord.mode != 1
				&& entryRecord.mode != 100
				&& (licKey.header.rollingKeys || licKey.header.requiresFixedSuite)) {

			// advance the working key to its next state
			byte[] rollingResult;

			if (licKey.header.requiresFixedSuite) {
				// derive from the entry label and the two-digit revision byte
				StringBuffer sb = new StringBuffer();
				// The label must hold at least 10 characters.
				sb.append(entryRecord.label.substring(0, 10));

				byte rev = licKey.state.revision;
				// The revision is always written as two digits, so 7 becomes "07".
				if (rev < 10) {
					sb.append('0');
				}

				sb.append(rev);
				rollingResult = Credential.deriveKey(licKey.state.workingKey,
						sb.toString().getBytes());
			} else {
				// derive from the working key, the header serial and the entry label
				ByteArrayOutputStream tmp = new ByteArrayOutputStream();
				// Sixteen key bytes, 10 serial bytes and 12 label bytes give a 38-byte input. The
				// serial and label must be at least that long.
				tmp.write(licKey.state.workingKey, 0, 16);
				tmp.write(licKey.header.serialNumber.getBytes(), 0, 10);
				tmp.write(entryRecord.label.getBytes(), 0, 12);

				byte[] rollBytes = tmp.toByteArray();
				rollingResult = CryptoUtil.digest(
						(byte) 3, rollBytes).getOutput();
				tmp.reset();
				CryptoUtil.clearBytes(rollBytes);
			}

			// commit the rolled key into the working key slot
			System.arraycopy(rollingResult, 0, licKey.state.workingKey, 0, 16);
			CryptoUtil.clearBytes(rollingResult);
		}

		byte[] dataKey = Credential.computeEntryKey(licKey, entryRecord,
				extraValue, isVerification);

		// place computed key material into bytes 4-7 of the block
		byte[] messageBlock = new byte[16];
		if (dataKey != null) {
			// Only the first four bytes of the entry key are used, placed at bytes 4 to 7. A null
			// key leaves them zero.
			System.arraycopy(dataKey, 0, messageBlock, 4, 4);
		}

		SuiteFlags f = entryRecord.details;

		// current time in seconds, shifted by the caller's offset
		long now = (System.currentTimeMillis() / 1000L) + timeOffset;
		byte clockPhase;

		// signed and timed suites transform the block once up front
		if (f.signed && f.timed) {
			byte[] seedSave = new byte[8];
			System.arraycopy(messageBlock, 0, seedSave, 0, seedSave.length);
			transformBlock(licKey, entryRecord, messageBlock, seedSave, true);
		}

		// --- counter/time encoding ---
		if (f.clockBased) {
			byte[] timeComponent = new byte[8];

			if (f.clockBased) {
				// encode wall-clock time directly into the block
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTime(new Date(now * 1000L));

				int year = cal.get(Calendar.YEAR) - 1900;
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE) * 60
						+ cal.get(Calendar.SECOND);
				// Seconds into the hour run from 0 to 3599, so dividing by 36 gives 0 to 99, which
				// fits in two BCD digits. For example, 12:30:00 gives 1800 / 36 = 50.
				int seconds36 = minute / 36;

				// pack each field as BCD (binary-coded decimal)
				timeComponent[3 + 0] = (byte) ((year / 10 << 4) + year % 10);
				timeComponent[3 + 1] = (byte) ((month / 10 << 4) + month % 10);
				timeComponent[3 + 2] = (byte) ((day / 10 << 4) + day % 10);
				timeComponent[3 + 3] = (byte) ((hour / 10 << 4) + hour % 10);
				timeComponent[3 + 4] = (byte) ((seconds36 / 10 << 4)
						+ seconds36 % 10);
			}

			if (f.copyHighBytes) {
				System.arraycopy(timeComponent, 4, messageBlock, 4, 4);
			}
			if (f.copyLowBytes) {
				System.arraycopy(timeComponent, 0, messageBlock, 0, 4);
			}
			if (f.copyByte7) {
				// duplicate byte 6 into byte 7
				messageBlock[7] = messageBlock[6];
			}
			clockPhase = messageBlock[7];

		} else {
			if (f.counted) {
				long counter = entryRecord.startTime;
				counter++;

				// The counter wraps from 2^32 back to 0 so that it always fits the four unsigned
				// bytes written below.
				if (counter == 4294967296L) {
					counter = 0L;
				}

				if (!f.numeric) {
					byte[] counterBytes = BinaryUtil.unsignedIntToBytes(counter);
					System.arraycopy(counterBytes, 0, messageBlock, 0,
							counterBytes.length);
				}
				// record the new counter value
				entryRecord.startTime = counter;
			}

			if (f.timed) {
				long phaseShift = f.timeStep;
				long step;

				if (f.prefixed) {
					if (f.timeStep > 7L) {
						// The time step must match the period text built in appendSuite. A
						// timeStep of 9 gives now / 15 >> 1, which is 30-second steps. A timeStep
						// of 2 gives now >> 5, which is 32-second steps.
						step = (now / 15L)
								>> (int) (phaseShift % 8L);
					} else {
						step = now
								>> (int) (phaseShift + 3L);
					}

					messageBlock[0] ^= (byte) ((step >> 24) & 255L);
					messageBlock[1] ^= (byte) ((step >> 16) & 255L);
					messageBlock[2] ^= (byte) ((step >> 8) & 255L);
					messageBlock[3] ^= (byte) (step & 255L);
				} else {
					step = now >> (int) (phaseShift + 3L);

					messageBlock[4] ^= (byte) ((step >> 24) & 255L);
					messageBlock[5] ^= (byte) ((step >> 16) & 255L);
					messageBlock[6] ^= (byte) ((step >> 8) & 255L);
					messageBlock[7] ^= (byte) (step & 255L);
				}

				// Only the last decimal digit of the step is kept as the phase. It is later
				// written into the output so the step can be told apart.
				clockPhase = (byte) (step % 10L);
			} else {
				clockPhase = 0;
			}
		}

		// second transform pass for signed suites with embedded time or data
		if (f.signed && (f.copyLowBytes || f.timed || f.copyHighBytes)) {
			if (f.hashed || f.useFirstHalf || f.useSecondHalf) {
				byte[] seedSave = new byte[8];
				System.arraycopy(messageBlock, 0, seedSave, 0,
						seedSave.length);
				transformBlock(licKey, entryRecord, messageBlock, seedSave,
						true);
			}
		}

		// record when this response was computed
		entryRecord.endTime = (System.currentTimeMillis() / 1000L);

		// KeyBlock pairs the block with its phase digit
		KeyBlock keyBlock = new KeyBlock(messageBlock, clockPhase);
		byte[] blockKey = keyBlock.key;

		byte[] rawMessage = buildMessage(licKey, entryRecord, blockKey,
				extra);

		transformBlock(licKey, entryRecord, blockKey, rawMessage, false);

		SuiteFlags f2 = entryRecord.details;

		if (f2.foldHalves) {
			// XOR bytes 0-3 with bytes 4-7
			blockKey[0] = (byte) (blockKey[0] ^ blockKey[4]);
			blockKey[1] = (byte) (blockKey[1] ^ blockKey[5]);
			blockKey[2] = (byte) (blockKey[2] ^ blockKey[6]);
			blockKey[3] = (byte) (blockKey[3] ^ blockKey[7]);
		}

		byte[] folded;

		if (entryRecord.kind == 2
				&& (!f2.textOutputFirst && !f2.textOutputSecond)) {
			folded = formatResponse(entryRecord, blockKey);

		} else if (f2.clockBased) {
			// clock-based entries: mix the outer bytes into the inner ones
			blockKey[2] = (byte) (blockKey[2] ^ blockKey[0]);
			blockKey[3] = (byte) (blockKey[3] ^ blockKey[1]);
			blockKey[4] = (byte) (blockKey[4] ^ blockKey[6]);
			blockKey[5] = (byte) (blockKey[5] ^ blockKey[7]);

			folded = formatResponse(entryRecord, blockKey);
			if (entryRecord.kind == 2) {
				// shift bytes 2-9 to the front
				System.arraycopy(folded, 2, folded, 0, 8);
			}

			// embed the phase digit
			folded[6] = keyBlock.mode;

			// scramble bytes 4-6
			permute(folded);

		} else {
			folded = formatResponse(entryRecord, blockKey);

			if (f2.timed
					&& (entryRecord.kind != 2 || f2.textOutputFirst)) {
				SuiteFlags f3 = entryRecord.details;
				byte phase = keyBlock.mode;
				// The phase moves into the high nibble. For example, 3 becomes 0x30.
				int phasePlus0 = phase << 4;

				if (entryRecord.kind == 1) {
					// replace the high nibble of byte 0 with the phase
					folded[0] = (byte) (phasePlus0 + (folded[0] & 15));
				} else if (entryRecord.kind == 0) {
					// numeric encoding: phase stored as an ASCII digit
					phase = (byte) (phase + 48);
					folded[0] = phase;
				} else if (entryRecord.kind == 2 && f3.textOutputFirst) {
					// alpha encoding: write phase digit as ASCII character
					phasePlus0 = phase;
					folded[0] = (byte) Integer.toString(phasePlus0)
							.charAt(0);
				}
			}

			if (f2.counted && (entryRecord.kind != 2 || f2.textOutputSecond)) {
				SuiteFlags f3 = entryRecord.details;
				// The last decimal digit of the stored counter is used. For example, 1234 gives 4.
				int phasePost = (byte) (entryRecord.startTime % 10L);

				if (entryRecord.kind == 1) {
					// replace the low nibble of byte 0 with the counter digit
					folded[0] = (byte) (phasePost + (folded[0] & 240));
				} else if (entryRecord.kind == 0) {
					// numeric: store counter digit as an ASCII character
					phasePost += 48;
					folded[1] = (byte) phasePost;
				} else if (entryRecord.kind == 2 && f3.textOutputSecond) {
					folded[1] = (byte) Integer.toString(phasePost).charAt(0);
				}
			}
		}

		// split the folded bytes into the key and the second part,
		// then optionally append the check digit
		BinaryUtil split = splitResult(entryRecord, folded);
		String password = appendChecksum(entryRecord, split.name);

		return new LicenseKeyResult(0, licKey.state.keyId,
				ActivationMessage.describeKey(licKey), 0, password,
				split.value);
	}

	/**
	 * Builds the raw byte message that transformBlock absorbs.
	 *
	 * For numeric suites the message begins with the OCRA suite string;
	 * other suites XOR each field into the key block and write it out.
	 */
	private static byte[] buildMessage(Credential licKey,
			SessionRecord entryRecord, byte[] messageBlock, String[] fields) {

		SuiteFlags f = entryRecord.details;
		ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
		boolean needFieldData = f.useFirstHalf || f.useSecondHalf
				|| f.hashed;

		if (needFieldData && fields == null) {
			// With no fields, a single empty field is used, so exactly one block is still written.
			fields = new String[] { "" };
		}

		if (needFieldData) {
			// if prefixed, write the first 8 key bytes to the stream beforehand
			if (f.prefixed) {
				// The first 8 block bytes go to the stream and are then zeroed, so they are not
				// counted twice.
				msgBuf.write(messageBlock, 0, 8);

				for (int i = 0; i < 8; i++) {
					messageBlock[i] = 0;
				}
			}

			if (f.numeric) {
				// numeric mode prepends the OCRA suite string
				appendSuite(entryRecord, fields, msgBuf);
			} else {
				appendDataBlocks(licKey, entryRecord, messageBlock,
						msgBuf, fields);
			}
		} else {
			// no fields: just copy the raw 8 key bytes
			msgBuf.write(messageBlock, 0, 8);

			for (int i = 0; i < 8; i++) {
				messageBlock[i] = 0;
			}
		}

		return msgBuf.toByteArray();
	}

	/**
	 * Appends the OCRA-1 suite string followed by the first challenge field
	 * to the message stream.  Used only for numeric-mode licenses.
	 *
	 * The suite string is "OCRA-1:HOTP-SHA1-<digits>" followed by ":C-Q" or
	 * ":Q", 'A' or 'N' and a two-digit length; timed suites add "-T<period>".
	 * The challenge field is padded to 128 bytes.
	 */
	private static void appendSuite(SessionRecord entryRecord,
			String[] fields, ByteArrayOutputStream msgBuf) {

		SuiteFlags f = entryRecord.details;
		StringBuffer sb = new StringBuffer();

		SuiteFlags f2 = entryRecord.details;
		sb.append("OCRA-1:HOTP-SHA1-");
		sb.append(entryRecord.counter);
		sb.append(f2.counted ? ":C-Q" : ":Q");
		sb.append(f2.encoding == 1L ? 'A' : 'N');

		byte length = entryRecord.keyBytes[0];
		// The length is always two digits, so 8 becomes "08".
		if (length < 10) {
			sb.append('0');
		}

		sb.append(length);

		if (f2.timed) {
			// describe the time step as seconds or minutes
			long duration = 0L;

			if (f2.timeStep > 7L) {
				// A timeStep of 9 gives 15 << 1 = 30, which becomes "30S". A timeStep of 10 gives
				// 60, which becomes "1M". A timeStep of 0 gives 8, which becomes "8S". Values 3 to
				// 7 leave duration at 0, which becomes "???".
				duration = 15 << (int) (f2.timeStep % 8L);
			} else if (f2.timeStep < 3L) {
				duration = 8L << (int) f2.timeStep;
			}

			String tsStr;
			if (duration == 0L) {
				tsStr = "???";
			} else if (duration < 60L) {
				tsStr = new StringBuffer().append(duration)
						.append("S").toString();
			} else {
				duration /= 60L;
				tsStr = new StringBuffer().append(duration)
						.append("M").toString();
			}

			sb.append("-T");
			sb.append(tsStr);
		}

		String suite = sb.toString();
		msgBuf.write(suite.getBytes(), 0, suite.length());
		// A zero byte ends the suite string in the message.
		msgBuf.write(0);

		// if counter mode, append 4-byte counter, padded to 8 with leading zeros
		if (f.counted) {
			byte[] counterBytes = BinaryUtil
					.unsignedIntToBytes(entryRecord.startTime);

			for (int i = 0; i < 4; i++) {
				msgBuf.write(0);
			}

			msgBuf.write(counterBytes, 0, counterBytes.length);
		}

		String first = fields[0];

		byte[] encodedField;
		if (f.encoding == 0L) {
			// numeric encoding: convert the decimal string to binary
			encodedField = decimalToBytes(first);
		} else {
			encodedField = new byte[16];
			System.arraycopy(first.getBytes(), 0, encodedField, 0,
					first.length());
		}

		msgBuf.write(encodedField, 0, encodedField.length);

		// pad the field bytes to exactly 128 bytes
		for (int i = 0; i < 128 - encodedField.length; i++) {
			msgBuf.write(0);
		}

		// timed suites append four zero bytes and the first four message bytes
		if (f.timed) {
			for (int i = 0; i < 4; i++) {
				msgBuf.write(0);
			}

			// This copies the first four bytes of the message, which are the start of the suite
			// string.
			msgBuf.write(msgBuf.toByteArray(), 0, 4);
		}
	}

	/**
	 * Converts a decimal number string to its big-endian byte representation.
	 * Used for numeric-encoding suites where field values are large decimals
	 * that must be packed into binary.
	 */
	private static byte[] decimalToBytes(String decStr) {
		// Strings longer than 16 digits return null.
		if (decStr.length() > 16) {
			return null;
		}

		byte[] outBytes = new byte[16];
		long[] groups = new long[16];
		int idx = 0;
		boolean done = false;

		while (true) {
			long remainingDigits = decStr.length();
			int startPos = 0;
			int groupPos = 0;
			long carry = 0L;

			// process 4 decimal digits at a time
			while (remainingDigits > 3L) {
				// This divides the decimal string by 256 in base-10000 chunks. Each pass emits the
				// remainder as one byte and repeats on the quotient. For example, "1000" gives
				// remainder 232 (0xE8) and quotient "3".
				long chunk = Integer.parseInt(
						decStr.substring(startPos, startPos + 4));
				chunk += 10000L * carry;
				carry = chunk % 256L;
				groups[groupPos] = chunk / 256L;
				remainingDigits -= 4L;
				startPos += 4;
				groupPos++;
			}

			// process any remaining fewer-than-4 digits
			if (remainingDigits != 0L) {
				long chunk = Integer.parseInt(decStr.substring(
						startPos, startPos + (int) remainingDigits));

				if (remainingDigits == 1L) {
					chunk += 10L * carry;
				} else if (remainingDigits == 2L) {
					chunk += 100L * carry;
				} else if (remainingDigits == 3L) {
					chunk += 1000L * carry;
				}

				carry = chunk % 256L;
				groups[groupPos] = chunk / 256L;
				groupPos++;
			}

			// emit the remainder byte
			outBytes[idx] = (byte) carry;
			idx++;

			// reassemble the 4-digit groups as the next decimal string
			String nextDec = "";

			for (int i = 0; i < groupPos; i++) {
				String groupStr = String.valueOf(groups[i]);

				if (i > 0 && i < groupPos - 1) {
					// pad internal groups to 4 digits with zeros
					if (groupStr.length() == 3) {
						nextDec = "0";
					}
					if (groupStr.length() == 2) {
						nextDec = "00";
					}
					if (groupStr.length() == 1) {
						nextDec = "000";
					}
				} else if (i > 0 && i == groupPos - 1) {
					// last group: pad to the appropriate precision
					if (remainingDigits == 0L) {
						if (groupStr.length() == 3) {
							nextDec = nextDec + "0";
						}
						if (groupStr.length() == 2) {
							nextDec = nextDec + "00";
						}
						if (groupStr.length() == 1) {
							nextDec = nextDec + "000";
						}
					} else if (remainingDigits > 0L) {
						if (groupStr.length() == remainingDigits - 1L) {
							nextDec = nextDec + "0";
						}
						if (groupStr.length() == remainingDigits - 2L) {
							nextDec = nextDec + "00";
						}
					}
				}

				nextDec = nextDec + groupStr;
			}

			// done when the next numeric string is small enough to fit in one byte
			if (nextDec.length() < 4
					&& Integer.parseInt(nextDec) < 256) {
				carry = Integer.parseInt(nextDec);
				done = true;
			}

			if (done) {
				// store the final byte, then drop leading zero bytes
				outBytes[idx] = (byte) carry;
				idx++;
				int j = idx - 1;

				while (j > 0) {
					if (outBytes[j] == 0) {
						j--;
						idx--;
						continue;
					}

					// shift left by one nibble when the top byte's high nibble is zero
					if ((outBytes[j] & 240) == 0) {
						do {
							outBytes[j] = (byte) ((byte) (((byte) (outBytes[j] & 15) & 255) << 4)
									| (byte) (((byte) (outBytes[j - 1] & 240) & 255) >> 4));
						} while (--j > 0);

						outBytes[0] = (byte) ((byte) (outBytes[0] & 15) << 4);
					}

					break;
				}

				// reverse byte order (output is big-endian)
				byte[] result = new byte[16];
				for (int i = 0; i < idx; i++) {
					result[i] = outBytes[idx - 1 - i];
				}

				return result;
			}

			// feed the next numeric string into the next loop iteration
			decStr = nextDec;
		}
	}

	/**
	 * Appends the challenge-field data to the message stream for non-numeric
	 * suites.  Each field is encoded according to the suite's encoding, XORed
	 * into the key block, and the block is written out and cleared.
	 * Signed suites may then XOR a doubled transform of a zero block into
	 * the last 8 bytes of the message.
	 */
	private static void appendDataBlocks(Credential licKey,
			SessionRecord entryRecord, byte[] messageBlock,
			ByteArrayOutputStream msgBuf, String[] fields) {

		SuiteFlags f = entryRecord.details;

		for (int fi = 0; fi < fields.length; fi++) {
			String field = fields[fi];

			if (CryptoUtil.isNullOrEmpty(field)) {
				// An empty first field is still written out as a block, while empty later fields
				// add nothing.
				if (fi == 0) {
					field = "";
				} else {
					continue;
				}
			}

			// normalise to uppercase for encoding
			field = field.toUpperCase();

			byte[] textMask = new byte[32];

			if (f.useFirstHalf || f.useSecondHalf) {
				byte[] rawBytes = field.getBytes();
				textMask = new byte[16];

				switch ((int) f.encoding) {

				case 0:
					// convert each ASCII hex character to a nibble
					for (int ci = 0; ci < rawBytes.length; ci++) {
						textMask[ci >> 1] ^= encodeDigit(rawBytes[ci], ci);
					}

					// pad remaining nibbles with the fill-nibble value
					for (int ci = rawBytes.length; ci < textMask.length; ci++) {
						textMask[ci >> 1] ^= nibbleValue(f, ci);
					}
					break;

				case 1:
					// 6-bit masked characters, padded with the shifted fill nibble
					xorMasked(textMask, rawBytes, f,
							(byte) (f.fillNibble << 4));
					break;

				case 2:
					// 6-bit masked characters, padded with 0x30 | fill nibble
					xorMasked(textMask, rawBytes, f, (byte) 48);
					break;

				case 3:
					// right-aligned digits, padded on the left with the fill nibble
					for (int ci = 0; ci < textMask.length - rawBytes.length; ci++) {
						textMask[ci >> 1] ^= nibbleValue(f, ci);
					}
					for (int ci = textMask.length - rawBytes.length; ci < textMask.length; ci++) {
						textMask[ci >> 1] ^= encodeDigit(
								rawBytes[ci - (textMask.length - rawBytes.length)],
								ci);
					}
					break;
				}
			}

			// XOR the field mask into the appropriate half of the key block
			if (f.useFirstHalf) {
				messageBlock[0] = (byte) (messageBlock[0] ^ textMask[0]);
				messageBlock[1] = (byte) (messageBlock[1] ^ textMask[1]);
				messageBlock[2] = (byte) (messageBlock[2] ^ textMask[2]);
				messageBlock[3] = (byte) (messageBlock[3] ^ textMask[3]);
			}

			if (f.useSecondHalf) {
				messageBlock[4] = (byte) (messageBlock[4] ^ textMask[4]);
				messageBlock[5] = (byte) (messageBlock[5] ^ textMask[5]);
				messageBlock[6] = (byte) (messageBlock[6] ^ textMask[6]);
				messageBlock[7] = (byte) (messageBlock[7] ^ textMask[7]);
			}

			// flush the current key block and reset the working buffer to zero
			msgBuf.write(messageBlock, 0, 8);

			for (int i = 0; i < 8; i++) {
				messageBlock[i] = 0;
			}
		}

		// transform a zero block, double it in GF(2^64) and XOR it into
		// the last 8 bytes of the accumulated message
		if (f.signed
				&& (f.hashed || f.useFirstHalf || f.useSecondHalf)
				&& (f.doubleBlock || f.extraMix || !entryRecord.locked)) {

			byte[] signSeed = new byte[8];
			transformBlock(licKey, entryRecord, signSeed, signSeed, false);

			// shift the 64-bit quantity left by 1
			byte topBit = (byte) (signSeed[0] & 128);
			// Shift binds more loosely than +, so the whole 64-bit sum is shifted left by one. The
			// bit that falls off the top was saved in topBit beforehand.
			long hi = ((long) (signSeed[0] & 255) << 56)
					+ ((long) (signSeed[1] & 255) << 48)
					+ ((long) (signSeed[2] & 255) << 40)
					+ ((long) (signSeed[3] & 255) << 32)
					+ ((long) (signSeed[4] & 255) << 24)
					+ ((long) (signSeed[5] & 255) << 16)
					+ ((long) (signSeed[6] & 255) << 8) +
					(signSeed[7] & 255) << 1;

			signSeed[0] = (byte) (hi >> 56);
			signSeed[1] = (byte) (hi >> 48);
			signSeed[2] = (byte) (hi >> 40);
			signSeed[3] = (byte) (hi >> 32);
			signSeed[4] = (byte) (hi >> 24);
			signSeed[5] = (byte) (hi >> 16);
			signSeed[6] = (byte) (hi >> 8);
			signSeed[7] = (byte) hi;

			// reduce by the field polynomial if bit 63 was set
			if (topBit != 0) {
				// 27 is 0x1B, the low byte of the reduction polynomial x^64 + x^4 + x^3 + x + 1.
				// It is applied only when the bit shifted out was 1.
				signSeed[7] ^= 27;
			}

			// The message must already hold at least 8 bytes here. The loop above always writes at
			// least one 8-byte block, because fields is never empty by this point.
			byte[] prevBytes = msgBuf.toByteArray();
			byte[] tail = new byte[8];
			System.arraycopy(prevBytes, prevBytes.length
					- tail.length, tail, 0, tail.length);

			// XOR the shifted block into the tail of the accumulated message
			xorInto(tail, signSeed, 0, tail.length);

			msgBuf.reset();
			msgBuf.write(prevBytes, 0,
					prevBytes.length - tail.length);
			msgBuf.write(tail, 0, tail.length);
		}
	}

	/**
	 * Encodes a single ASCII digit byte for alpha/numeric field processing.
	 * Even-indexed bytes are placed in the high nibble; odd-indexed in low.
	 * The base is '0' for decimal digits and 'A'-10 for hex digits.
	 */
	private static byte encodeDigit(byte ascii, int pos) {
		int base;
		// Characters above '9' use base 55 so that 'A' (65) becomes 10. Even positions fill the
		// high nibble, so "1F" packs into 0x1F.
		if (ascii > 57) {
			base = 55;
		} else {
			base = 48;
		}

		if ((pos & 1) == 0) {
			return (byte) ((ascii - base) << 4);
		}

		return (byte) (ascii - base);
	}

	/**
	 * Returns the fill-nibble byte for an unused position in the character
	 * encoding array (depending on whether the position is high or low nibble).
	 */
	private static byte nibbleValue(SuiteFlags f, int pos) {
		if ((pos & 1) == 0) {
			return (byte) (f.fillNibble << 4);
		}

		return (byte) f.fillNibble;
	}

	/**
	 * XORs up to 8 bytes of field data, masked to their lower 6 bits, into
	 * dst and XORs the remaining positions with base | fill nibble.
	 */
	private static void xorMasked(byte[] dst, byte[] src, SuiteFlags f,
			byte base) {
		for (int i = 0; i < src.length && i < 8; i++) {
			// mask each byte to its lower 6 bits then XOR
			dst[i] = (byte) (dst[i] ^ (src[i] & 63));
		}

		// pad unfilled positions with the (possibly upper-shifted) fill nibble
		for (int i = src.length; i < 8; i++) {
			dst[i] ^= (byte) (base | f.fillNibble);
		}
	}

	/**
	 * Performs the core key-block transformation for both the sign pass and
	 * the message pass.  Behaviour depends on the suite flags:
	 *  - prefixed: runs a BlockCipherMode over the data, keyed with
	 *    registerA[4-7] plus the working key, and takes 4 bytes at the
	 *    offset given by the last output byte
	 *  - doubleBlock: encrypts registerA||registerA and XORs the halves
	 *  - default: encrypts in 8-byte chunks with optional extra mix
	 * Finally applies a closing step depending on the locked/finalHash flags.
	 */
	private static void transformBlock(Credential licKey,
			SessionRecord entryRecord, byte[] registerA,
			byte[] registerB, boolean isSignStep) {

		SuiteFlags f = entryRecord.details;
		byte[] workingKey = licKey.state.workingKey;

		// active entries use the alternate key slot
		if (entryRecord.active) {
			workingKey = licKey.state.altKey;
		} else if (entryRecord.mode == 100) {
			// secondary suite: use the secondary key
			workingKey = licKey.state.secondaryKey;
		}

		if (f.prefixed) {
			// build data block from registerB
			byte[] dataBlock;
			// An 8-byte register yields four zero bytes followed by its first four bytes. A longer
			// one skips its first 8 bytes.
			if (registerB.length == 8) {
				dataBlock = new byte[8];
				System.arraycopy(registerB, 0, dataBlock, 4, 4);
			} else {
				dataBlock = new byte[registerB.length - 8];
				System.arraycopy(registerB, 8, dataBlock, 0, dataBlock.length);
			}

			// build a 20-byte key: registerA[4-7] + workingKey
			byte[] cbcKey = new byte[20];
			System.arraycopy(registerA, 4, cbcKey, 0, 4);
			System.arraycopy(workingKey, 0, cbcKey, 4, workingKey.length);

			Digest cipher = new SHA1Digest();
			byte[] outputBuffer = new byte[cipher.getDigestSize()];
			HMac stream = new HMac(cipher);
			stream.init(new KeyParameter(cbcKey));
			stream.update(dataBlock, 0, dataBlock.length);
			stream.doFinal(outputBuffer, 0);

			// clear registerA bytes 0-9 and copy 4 output bytes from the dynamic offset
			for (int i = 0; i < 10; i++) {
				registerA[i] = 0;
			}

			// The low nibble of output byte 19 picks an offset from 0 to 15, so four bytes are
			// read from at most bytes 15 to 18. The cipher output must therefore be at least 20
			// bytes long. For example, a last byte of 0x5A gives offset 10 and copies bytes 10 to
			// 13.
			System.arraycopy(outputBuffer, outputBuffer[19] & 15, registerA, 4, 4);
			// clear the MSB of byte 4
			registerA[4] = (byte) (registerA[4] & 127);
			CryptoUtil.clearBytes(cbcKey);

		} else {
			System.arraycopy(registerB, 0, registerA, 0, 8);

			// chain additional 8-byte data chunks into registerA
			for (int chunk = 8; chunk <= registerB.length; chunk += 8) {
				if (f.doubleBlock) {
					// double-block: encrypt registerA||registerA and fold the halves
					byte[] doubleIn = new byte[16];
					System.arraycopy(registerA, 0, doubleIn, 0, 8);
					System.arraycopy(registerA, 0, doubleIn,
							doubleIn.length / 2, 8);
					byte[] encBytes = CryptoUtil
							.encryptWithMode(
									(byte) 3,
									(byte) 2, workingKey,
									null, doubleIn).getOutput();

					for (int i = 0; i < 8; i++) {
						registerA[i] = (byte) (encBytes[i] ^ encBytes[i + 8]);
					}
				} else {
					encryptHalf(registerA, workingKey);

					if (f.extraMix) {
						mixBlock(registerA, workingKey);
					}
				}

				if (chunk < registerB.length) {
					xorInto(registerA, registerB, chunk, 8);
				}
			}
		}

		// final pass after all chunks are absorbed
		if (!f.extraMix && !f.doubleBlock && !f.prefixed) {
			if (entryRecord.locked && !isSignStep) {
				// locked suites: apply final mixing step
				mixBlock(registerA, workingKey);
			} else if (f.finalHash) {
				encryptHalf(registerA, workingKey);
			}
		}
	}

	/**
	 * Encrypts the first half of the block with bytes 0-7 of the working
	 * key and writes the result back into the block.
	 */
	private static void encryptHalf(byte[] registerA, byte[] workingKey) {
		byte[] cipherKey = BinaryUtil.copyRange(workingKey, 0, 8);
		byte[] encBytes = CryptoUtil.encryptWithMode(
				(byte) 1, (byte) 2, cipherKey, null,
				BinaryUtil.copyRange(registerA, 0, registerA.length / 2)).getOutput();
		System.arraycopy(encBytes, 0, registerA, 0, encBytes.length);
		CryptoUtil.clearBytes(cipherKey);
	}

	/**
	 * Decrypts the first half of the block with bytes 8-15 of the working
	 * key, then encrypts the output with bytes 0-7, and writes the result
	 * back into the block.
	 */
	private static void mixBlock(byte[] registerA, byte[] workingKey) {
		byte[] halfA = BinaryUtil.copyRange(workingKey, 0, 8);
		byte[] halfB = BinaryUtil.copyRange(workingKey, 8, 8);

		// decrypt with halfB as key, then encrypt the output with halfA as key
		byte[] encrypted = CryptoUtil
				.encryptWithMode((byte) 1, (byte) 2, halfA, null,
						CryptoUtil.decryptWithMode(
								(byte) 1, (byte) 2, halfB, null,
								BinaryUtil.copyRange(registerA, 0, registerA.length / 2)).getOutput())
				.getOutput();

		System.arraycopy(encrypted, 0, registerA, 0, encrypted.length);
		CryptoUtil.clearBytes(halfA);
		CryptoUtil.clearBytes(halfB);
	}

	/**
	 * Formats the 8-byte key block into the output representation specified
	 * by the entry kind (0 = decimal digits, 1 = raw bytes, 2 = decimal
	 * groups).  For kind 0, nibbles are reduced into the decimal range by
	 * 6 or 10, depending on the clock flag.
	 */
	private static byte[] formatResponse(SessionRecord entryRecord,
			byte[] keyBytes) {

		SuiteFlags f = entryRecord.details;
		byte[] result = new byte[16];

		if (entryRecord.kind == 0) {
			// numeric: convert binary to decimal string bytes
			int decimalWidth = f.clockBased ? 6 : 10;

			// reduce nibbles above 9 into the decimal range
			for (int i = 0; i < 8; i++) {
				if ((keyBytes[i] & 255) >= 160) {
					// With a width of 10, a high nibble of A to F drops by 10 (0xA5 becomes 0x05).
					// With a width of 6, it drops by 6 (0xA5 becomes 0x45). The low nibble is
					// handled the same way, so 0xB becomes 1 or 5.
					keyBytes[i] -= decimalWidth << 4;
				}
				if ((keyBytes[i] & 15) >= 10) {
					keyBytes[i] -= decimalWidth;
				}
			}

			// expand each byte into two decimal digit characters
			for (int i = 0; i < 8; i++) {
				result[i << 1] = (byte) (((keyBytes[i] >> 4) & 15) + 48);
				result[(i << 1) + 1] = (byte) ((keyBytes[i] & 15) + 48);
			}

		} else if (entryRecord.kind == 2) {
			// convert each 4-byte group of the first half to 10 decimal digits
			byte[] halfBytes = BinaryUtil
					.copyRange(keyBytes, 0, keyBytes.length / 2);

			if (halfBytes.length % 4 != 0) {
				throw new IllegalArgumentException(
						"Bytes array must be 4 bytes multiple");
			}

			String hex = CryptoUtil.toHexString(halfBytes);
			StringBuffer sb = new StringBuffer();

			// convert each 8-char hex group to a long, then pad to 10 digits
			for (int i = 0; i < hex.length(); i += 8) {
				String groupHex = hex.substring(i, i + 8);
				String groupDec = Long.toString(Long.parseLong(groupHex, 16));

				for (int j = 0; j < 10 - groupDec.length(); j++) {
					sb.append('0');
				}

				sb.append(groupDec);
			}

			// Two 4-byte groups give 20 decimal digits, and dropping the first 4 leaves 16. For
			// example, 0x00000001 becomes "0000000001".
			String formatted = sb.toString().substring(4);

			if (f.textOutputSecond || f.textOutputFirst) {
				// text output: keep as ASCII characters (16 chars)
				System.arraycopy(formatted.getBytes(), 0, result, 0,
						result.length);
			} else {
				// binary output: first 8 bytes of the hex-decoded digits
				result = new byte[8];
				// Sixteen decimal characters read as hex give exactly 8 bytes.
				System.arraycopy(CryptoUtil.hexToBytes(formatted), 0,
						result, 0, result.length);
			}

		} else if (entryRecord.kind == 1) {
			// standard hex suite: take first 8 bytes as-is
			System.arraycopy(keyBytes, 0, result, 0, 8);
		}

		return result;
	}

	/**
	 * Scrambles bytes 4-6 of the key block: six passes, each substituting
	 * the three bytes through the PERMUTATION table and then rotating
	 * them by one nibble.
	 */
	private static void permute(byte[] input) {
		byte[] nibbles = new byte[2];

		for (int pass = 0; pass < 6; pass++) {
			// scramble bytes 4-6 via the substitution table
			for (int i = 0; i < 3; i++) {
				nibbles[0] = (byte) ((input[i + 4] & 240) >> 4);
				nibbles[1] = (byte) (input[i + 4] & 15);
				// High nibble times 16 plus low nibble equals the unsigned byte, 0 to 255. The
				// table must therefore keep all 256 entries.
				input[i + 4] = (byte) PERMUTATION[(nibbles[0] << 4) + nibbles[1]];
			}

			// barrel-rotate bytes 4-6 by 4 bits (cyclic nibble shift)
			byte carryIn = (byte) (input[6] & 15);
			input[6] = (byte) (((input[5] & 15) << 4) + ((input[6] & 240) >> 4));
			input[5] = (byte) (((input[4] & 15) << 4) + ((input[5] & 240) >> 4));
			input[4] = (byte) ((carryIn << 4) + ((input[4] & 240) >> 4));
		}
	}

	/**
	 * Converts the folded result bytes into two output strings: name (the
	 * key that gets the check digit) and value (the remaining part).
	 *
	 * The total length (counter + limit) is sliced from different ends of
	 * the encoded string depending on whether clock-based mode is active.
	 * For kind-2 entries, the split depends on the text-output flags.
	 */
	private static BinaryUtil splitResult(SessionRecord entryRecord,
			byte[] folded) {

		SuiteFlags f = entryRecord.details;
		int counterLen = entryRecord.counter;
		int totalLen = entryRecord.limit + counterLen;

		if (entryRecord.kind == 1) {
			// hex-suite: convert to uppercase hex string, then trim
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < folded.length; i++) {
				String hex = Integer.toHexString(folded[i] & 255);

				// pad single-digit hex to two digits unless clock-based
				if (f.clockBased || hex.length() != 1) {
					sb.append(hex);
				} else {
					sb.append('0');
					sb.append(hex);
				}
			}

			String hexStr = sb.toString().toUpperCase();

			// clock-based: take the trailing 14-char window; otherwise take leading chars
			if (f.clockBased && totalLen < 14) {
				// In clock mode the window always ends at character 14. A totalLen of 8 takes
				// characters 6 to 13. Otherwise the first totalLen characters are taken.
				hexStr = hexStr.substring(14 - totalLen, 14);
			} else {
				hexStr = hexStr.substring(0, totalLen);
			}

			return splitDigits(entryRecord, hexStr);

		} else if (entryRecord.kind == 0) {
			// numeric-suite: convert raw bytes to an ASCII string, then trim
			String asciiStr;
			if (f.clockBased && totalLen < 14) {
				asciiStr = new String(folded, 14 - totalLen, totalLen);
			} else {
				asciiStr = new String(folded, 0, totalLen);
			}

			return splitDigits(entryRecord, asciiStr);

		} else {
			// kind 2: depends on text-output flags
			String nameStr;
			String valueStr;
			int c = entryRecord.counter;
			int l = entryRecord.limit;
			totalLen = c + l;

			if (f.textOutputSecond || f.textOutputFirst) {
				// raw bytes are already printable ASCII
				String asciiStr = new String(folded, 0, totalLen);

				if (f.clockBased) {
					valueStr = asciiStr.substring(0, l);
					nameStr = asciiStr.substring(l);
				} else {
					nameStr = asciiStr.substring(0, c);
					valueStr = asciiStr.substring(c);
				}
			} else {
				// hex-encode all bytes, then split by counter/limit lengths
				String hexStr = CryptoUtil.toHexString(folded);
				// Only the trailing totalLen hex characters are used, so totalLen must not exceed
				// twice the length of folded.
				hexStr = hexStr.substring(hexStr.length() - totalLen);
				valueStr = hexStr.substring(0, l);
				nameStr = hexStr.substring(l);
			}

			return new BinaryUtil(nameStr, valueStr);
		}
	}

	/**
	 * Splits a digit string into the name part and the value part; which
	 * end holds the name depends on the clock flag.
	 */
	private static BinaryUtil splitDigits(SessionRecord entryRecord,
			String s) {

		SuiteFlags f = entryRecord.details;
		int counterLen = entryRecord.counter;
		int limitLen = entryRecord.limit;

		String nameStr;
		String valueStr;

		if (f.clockBased) {
			// clock mode: name comes from the tail of the string
			valueStr = s.substring(0, limitLen);
			nameStr = s.substring(limitLen);
		} else {
			// standard mode: name is the leading counter chars
			nameStr = s.substring(0, counterLen);
			valueStr = s.substring(counterLen);
		}

		return new BinaryUtil(nameStr, valueStr);
	}

	/**
	 * Appends a check digit to the output string when the entry has one.
	 * Kind-1 (hex) entries compute it over the hex characters and append it
	 * in hex; all others compute it over the string bytes and append it in
	 * decimal.
	 */
	private static String appendChecksum(SessionRecord entryRecord,
			String s) {

		if (entryRecord.hasCheckDigit) {
			boolean useTextMode = entryRecord.kind != 1;
			byte[] digits;

			if (useTextMode) {
				// raw string bytes (numeric + text encoding)
				digits = s.getBytes();
			} else {
				// hex string: expand to nibble-by-nibble byte array
				byte[] hexBytes = CryptoUtil.hexToBytes(s);
				digits = new byte[hexBytes.length << 1];

				// split each byte into two nibbles
				for (int i = 0; i < hexBytes.length; i++) {
					digits[(i * 2) + 1] = (byte) (hexBytes[i] & 15);
					digits[(i * 2) + 0] = (byte) ((hexBytes[i] >> 4) & 15);
				}

				// convert nibble values to ASCII hex characters
				for (int i = 0; i < digits.length; i++) {
					byte nibble = digits[i];
					// Nibbles 10 to 15 map to 'A' to 'F' through base 55. For example, 10 + 55 =
					// 65, which is 'A'.
					int base = nibble > 9 ? 55 : 48;
					digits[i] = (byte) (nibble + base);
				}
			}

			// compute the check digit over the digit array
			int checkVal = Credential.computeCheckDigit(digits,
					digits.length, useTextMode);

			if (useTextMode) {
				// numeric check digit stored as ASCII decimal offset from '0'
				StringBuffer sb = new StringBuffer();
				sb.append(s);

				// The returned value is treated as an ASCII digit code, so 48 is subtracted to
				// append a plain decimal digit.
				checkVal = checkVal - 48;

				sb.append(checkVal);
				s = sb.toString();
			} else {
				// hex check digit: use hexDigitValue to map the value to a hex digit
				byte hexCheckVal = BinaryUtil
						.hexDigitValue((byte) checkVal);
				s = s + Integer.toHexString(hexCheckVal);
			}
		}

		return s;
	}

	/**
	 * Computes the key used to verify a response for the given entry.
	 *
	 * Entries of kind 5, and of kind 3 with more than one field, are
	 * rejected, as is a missing suite string.  Otherwise the entry's
	 * response is combined digit by digit (modulo 10) with a reference
	 * number derived from the entry key, and the check digit is recomputed.
	 */
	public static LicenseKeyResult verifyLicense(byte[] pubKey,
			byte[] secretKey, long timeOffset, int entryIndex,
			String password, byte[] encSuite, boolean usePreKey, String pin,
			String extra) {

		LicenseKeyResult verifyHolder;

		try {
			ChallengeResponse responseReq = prepareRequest(
					pubKey, secretKey, entryIndex, password, encSuite, usePreKey,
					pin == null ? "" : pin, true, null, false, null, false,
					extra);

			if (responseReq.getResultCode() != 0) {
				// prepareRequest failed: report its error
				responseReq.challenge.clearKeys();
				verifyHolder = buildTokenResult(
						responseReq.getResultCode(), responseReq.challenge,
						null, responseReq.index);
			} else {
				Credential licKey = responseReq.challenge;
				SessionRecord entryRecord = licKey.findEntry(entryIndex);

				// The entry's active flag decides which entries count as restricted.
				if (!Credential.hasRestrictedEntries(licKey,
						entryRecord.active)) {
					// verification not allowed on this suite type
					responseReq.challenge.clearKeys();
					verifyHolder = buildTokenResult(-4063, licKey,
							null, 0);
				} else {
					byte kind = Credential.entryKind(entryRecord);

					// kind 5, and kind 3 with several fields, cannot be verified
					if (kind == 5
							|| (kind == 3
									&& entryRecord.priority > 1)) {
						responseReq.challenge.clearKeys();
						verifyHolder = buildTokenResult(-4063,
								licKey, null, 0);
					} else if (CryptoUtil.isNullOrEmpty(extra)) {
						responseReq.challenge.clearKeys();
						verifyHolder = buildTokenResult(-4064,
								licKey, null, 0);
					} else {
						LicenseKeyResult licResult = buildResult(licKey, entryIndex,
								responseReq.options, extra, timeOffset, true);
						String retrievedKey = null;

						if (responseReq.getResultCode() == 0) {
							String posKey = licResult.getResponse();
							entryRecord = licKey.findEntry(entryIndex);

							// generate the reference digit string
							String expectedDigits = Long.toString(
									BinaryUtil.bytesToUnsignedInt(Credential.computeEntryKey(
											licKey, entryRecord, extra, true)));

							if (licKey.header.minDigits != 0) {
								int requiredLen = licKey.header.minDigits
										- expectedDigits.length();

								// The reference is left-padded with zeros to minDigits. For
								// example, 4521 with minDigits 6 becomes 004521.
								if (requiredLen > 0) {
									for (int i = 0; i < requiredLen; i++) {
										expectedDigits = new StringBuffer("0")
												.append(expectedDigits).toString();
									}
								}
							}

							// entries with a check digit exclude it from the mix
							int normLimit;
							if (entryRecord.hasCheckDigit) {
								normLimit = posKey.length() - 1;
							} else {
								normLimit = posKey.length();
							}

							String mixedDigits = "";

							for (int i = 0; i < expectedDigits.length(); i++) {
								int posIdx;
								int expectedIdx;

								// wrap around the key when the reference is longer
								if (i < normLimit) {
									posIdx = i;
									expectedIdx = i;
								} else {
									// When the reference number is longer than the key, key
									// characters are reused from the start. With normLimit 6 and 8
									// reference digits, positions 6 and 7 use key characters 0 and
									// 1.
									posIdx = i % normLimit;
									expectedIdx = i;
								}

								String posChar = posKey.substring(posIdx, posIdx + 1);

								// map each character to its numeric value
								int posVal;
								if (entryRecord.kind == 1) {
									posVal = Integer.parseInt(posChar, 16);
								} else {
									posVal = Integer.parseInt(posChar);
								}

								int expectedVal = expectedDigits
										.charAt(expectedIdx) - 48;

								// add the digit values modulo 10
								mixedDigits = mixedDigits + ((posVal + expectedVal) % 10);
							}

							// drop the check digit from the computed key
							posKey = posKey.substring(0, normLimit);
							// prepend the mixed digits and recompute the check digit
							posKey = mixedDigits + posKey;
							posKey = appendChecksum(entryRecord, posKey);

							retrievedKey = posKey;
							licKey.state.verified = true;
						}

						verifyHolder = buildTokenResult(
								responseReq.getResultCode(), licKey, retrievedKey, 0);

						responseReq.challenge.clearKeys();
					}
				}
			}

		} catch (ErrorCodeException e) {
			verifyHolder = new LicenseKeyResult(e.getErrorCode());

		} catch (Exception e) {
			ErrorLog.log("Unknown error", e);
			verifyHolder = new LicenseKeyResult(-4999, e);
		}

		return verifyHolder;
	}

	/**
	 * Creates a TokenResult from the given result code, key data, license
	 * key string and index.
	 */
	private static LicenseKeyResult buildTokenResult(int resultCode,
			Credential licKey, String licenseKey, int index) {
		return new LicenseKeyResult(resultCode, licKey.state.keyId,
				ActivationMessage.describeKey(licKey), index, licenseKey);
	}
}
