/*
 * Parses, inspects and activates a hex-encoded credential. parseKey splits a key string into
 * license fields. activate and activateOffline check their input and pass the key bytes to
 * doActivate; activateOffline first calls parseParts, which also cuts the serial suffix and
 * activation code out of the string. doActivate loads a Credential through createKeyData, resolves
 * a session key, checks and decrypts the activation codes, and tests derived key blocks with
 * checkResponse. It then raises entry counters with applyCounters, stores the key encrypted under
 * the session key, and wipes key arrays with clearKeys on each of its return paths. loadInfo
 * copies a loaded credential into a LicenseState, and applyPatches rewrites policy bytes inside
 * tag/length/value data.
 */
package unnamed;

import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.DESParameters;

/**
 * Holds one loaded credential: header settings, mutable key state, a table of entries and a
 * separate entry that findEntry returns for id 100. The static methods build instances through
 * ActivationMessage.load and change their state in place during activation.
 */
public class Credential implements ConfigParsable {
   public SettingsRecord header = new SettingsRecord();
   public KeyRecord state = new KeyRecord();
   /**
    * Fixed table of eight slots; only the first entryCount slots are read by the loops here, and
    * getEntries hands out this same array, unused slots included.
    */
   private SessionRecord[] entries = new SessionRecord[8];
   public SessionRecord specialEntry = new SessionRecord();
   /**
    * Number of leading slots of entries that hold loaded records; every loop over entries stops
    * here.
    */
   public int entryCount;

   /**
    * Returns ConfigResult(0, loader) on success, or a ConfigResult holding only the error code.
    * Byte layout read here: 0-1 type bits, 2-3 packed prefix, 4-6 number, 7-14 key id, then
    * payload, with an 8-byte MAC at the end when keyType is nonzero.
    */
   public static ConfigResult parseKey(String keyHex) {
      ConfigResult result;
      try {
         if (keyHex == null) {
            throw new ErrorCodeException(-4067);
         }

         if (!CryptoUtil.isHexString(keyHex)) {
            throw new ErrorCodeException(-4068);
         }

         ActivationMessage loader = new ActivationMessage();
         loader.source = keyHex;
         byte[] bytes = CryptoUtil.hexToBytes(keyHex);
         // Fifteen bytes cover the fixed fields: the key id ends at offset 7 + 8 = 15.
         if (bytes.length < 15) {
            throw new ErrorCodeException(-4069);
         }

         // Bits 6-11 give type and bits 0-5 give keyType; bits 12-15 are dropped by the masks.
         // Example: 0x0041 gives type 1 and keyType 1.
         int typeBits = readBigEndian(bytes, 0, 2);
         loader.type = (byte)(typeBits >> 6 & 63);
         loader.keyType = (byte)(typeBits & 63);
         loader.encoded = loader.keyType == 1;
         int prefixCode = readBigEndian(bytes, 2, 2);
         // the three prefix characters are packed as base-40 digits
         int quotient = (prefixCode - prefixCode % 40) / 40;
         int middle = quotient % 40;
         char first = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt((quotient - middle) / 40);
         char second = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(middle);
         char third = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(prefixCode % 40);
         String prefix = String.valueOf(new char[]{first, second, third});
         // Three bytes can reach 16777215, but only values of up to seven decimal digits are
         // accepted; anything larger gives -4068.
         int number = readBigEndian(bytes, 4, 3);
         if (number >= 0 && number <= 9999999) {
            String digits = String.valueOf(number);
            StringBuffer padding = new StringBuffer();

            // Left-pads to seven digits: number 42 becomes "0000042", so the license reads
            // "ABC0000042".
            for(int i = 0; i < 7 - digits.length(); ++i) {
               padding.append("0");
            }

            String zeros = padding.toString();
            loader.license = (new StringBuffer()).append(prefix).append(zeros).append(digits).toString();
            byte[] keyId = new byte[8];
            System.arraycopy(bytes, 7, keyId, 0, keyId.length);
            loader.keyId = CryptoUtil.toHexString(keyId);
            byte minLength;
            // The minimum total length depends on type: 54, 37 or 17 bytes for types 0-2, and 15
            // bytes (just the fixed fields) otherwise.
            switch(loader.type) {
            case 0:
               minLength = 54;
               break;
            case 1:
               minLength = 37;
               break;
            case 2:
               minLength = 17;
               break;
            default:
               minLength = 15;
            }

            // keyTypes 1 and 17 add room for the MAC and then fall through, so the length check
            // below runs for every keyType.
            switch(loader.keyType) {
            case 1:
            case 17:
               minLength += 8;
            default:
               if (bytes.length < minLength) {
                  throw new ErrorCodeException(-4069);
               } else {
                  byte macLength;
                  // Any nonzero keyType strips an 8-byte MAC from the end, not only the types that
                  // added to minLength.
                  if (loader.keyType == 0) {
                     macLength = 0;
                  } else {
                     macLength = 8;
                  }

                  // The payload is everything between the key id and the MAC. Example: 62 bytes
                  // with keyType 1 give 62 - 15 - 8 = 39 payload bytes.
                  byte[] payload = new byte[bytes.length - 15 - macLength];
                  System.arraycopy(bytes, 15, payload, 0, payload.length);
                  loader.text = CryptoUtil.toHexString(payload);
                  if (loader.keyType != 0) {
                     byte[] mac = new byte[8];
                     // The MAC is taken from the last eight bytes, right after the payload.
                     System.arraycopy(bytes, bytes.length - mac.length, mac, 0, mac.length);
                     loader.mac = CryptoUtil.toHexString(mac);
                  }

                  result = new ConfigResult(0, loader);
                  return result;
               }
            }
         } else {
            throw new ErrorCodeException(-4068);
         }
      } catch (ErrorCodeException e) {
         result = new ConfigResult(e.getErrorCode());
         return result;
      } catch (Exception e) {
         // Unexpected exceptions, such as a bad prefix index, are logged and mapped to -4999 with
         // the cause attached.
         ErrorLog.log("Unknown error", e);
         result = new ConfigResult(-4999, e);
      }

      return result;
   }

   /**
    * Fills a 16-byte block with input and PKCS#7 padding, then encrypts it through CryptoUtil
    * modes 3/1 under key. Input of n < 16 bytes gets 16 - n bytes of value 16 - n; for example, 10
    * bytes are followed by six 0x06 bytes. At exactly 16 bytes no padding is written, and longer
    * input makes arraycopy throw.
    */
   public static byte[] deriveKey(byte[] key, byte[] input) {
      byte[] padded = new byte[16];
      System.arraycopy(input, 0, padded, 0, input.length);
      new PKCS7Padding().addPadding(padded, input.length);
      return CryptoUtil.encryptWithMode((byte)3, (byte)1, key, null, padded).getOutput();
   }

   /**
    * Zero-fills every key array of state and the header master key. doActivate calls this before
    * each of its returns, and checkResponse calls it when it locks the credential.
    */
   public final void clearKeys() {
      CryptoUtil.clearBytes(this.state.workingKey);
      CryptoUtil.clearBytes(this.state.encWorkingKey);
      CryptoUtil.clearBytes(this.state.altKey);
      CryptoUtil.clearBytes(this.state.secondaryKey);
      CryptoUtil.clearBytes(this.header.masterKey);
      CryptoUtil.clearBytes(this.state.sessionKey);
      CryptoUtil.clearBytes(this.state.sessionMac);
      CryptoUtil.clearBytes(this.state.encAltKey);
      CryptoUtil.clearBytes(this.state.encSecondaryKey);
   }

   /**
    * Checks the raw key string and the code arguments in a fixed order, so the first failing rule
    * decides the status. Only when all pass are the hex bytes decoded and activation run;
    * ErrorCodeException codes come back as error results, and other exceptions are logged as
    * -4999.
    */
   public static EncryptedResult activate(String keyHex, String serialSuffix, String activationCode, String secondCode, String password, String userPassword, byte[] rawKey, boolean useRawKey, boolean secondary, String deviceInfo, byte[] extension) {
      try {
         int status;
         validation: {
            if (keyHex == null) {
               status = -4001;
               break validation;
            }

            // More than four characters guarantees that charAt(3) below exists.
            if (keyHex.length() <= 4) {
               status = -4002;
               break validation;
            }

            // The fourth hex character selects the format: a digit value of 7 or less means a
            // fixed 112-character key and a 56-byte extension. Any larger value, including the
            // letters A-F (which give 17 or more), allows 182-1916 characters and an 80-300 byte
            // extension.
            if ((byte)(keyHex.charAt(3) - 48) <= 7) {
               if (keyHex.length() != 112) {
                  status = -4002;
                  break validation;
               }

               if (extension != null && extension.length != 56) {
                  status = -4005;
                  break validation;
               }
            } else {
               if (keyHex.length() < 182 || keyHex.length() > 1916) {
                  status = -4002;
                  break validation;
               }

               if (extension != null && (extension.length < 80 || extension.length > 300)) {
                  status = -4005;
                  break validation;
               }
            }

            if (!CryptoUtil.isHexString(keyHex)) {
               status = -4003;
            } else if (serialSuffix == null) {
               status = -4009;
            } else if (serialSuffix.length() != 7) {
               status = -4010;
            } else if (activationCode == null) {
               status = -4011;
            } else if ((CryptoUtil.isNullOrEmpty(password) ? 0 : password.length()) > 512) {
               status = -4022;
            } else {
               status = 0;
            }
         }

         StatusPayload payload;
         if (status != 0) {
            payload = new StatusPayload(status);
         } else {
            byte[] data = CryptoUtil.hexToBytes(keyHex);
            payload = new StatusPayload(0, data);
         }

         if (payload.status != 0) {
            return errorResult(payload.status);
         }

         return doActivate(serialSuffix, activationCode, secondCode, password, null, userPassword, null, false, false, deviceInfo, payload.payload, extension);
      } catch (ErrorCodeException e) {
         return errorResult(e.getErrorCode());
      } catch (Exception e) {
         ErrorLog.log("Unknown error", e);
         return exceptionResult(e);
      }
   }

   /**
    * True when state.status is 1 or 3, the two values that checkResponse sets when it lets
    * activation continue.
    */
   public final boolean isBlocked() {
      return this.state.status == 1 || this.state.status == 3;
   }

   /**
    * Reports whether any loaded entry is locked; doActivate uses this to decide whether to derive
    * a second key block.
    */
   private boolean hasFlaggedEntry() {
      boolean found = false;

      for(int i = 0; i < this.entryCount; ++i) {
         if (this.entries[i].locked) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Id 100 returns specialEntry without a search. Any other id returns the first loaded entry
    * whose mode matches, so duplicates resolve to the lowest slot, and null when none matches.
    */
   public final SessionRecord findEntry(int id) {
      if (id != 100) {
         for(int i = 0; i < this.entryCount; ++i) {
            if (this.entries[i].mode == id) {
               return this.entries[i];
            }
         }

         return null;
      } else {
         return this.specialEntry;
      }
   }

   /**
    * Loads a credential from the raw key alone, from the key plus an extension, or (with both
    * null) from the default path, and copies header and state fields into a LicenseState. An
    * ErrorCodeException becomes a LicenseState holding only that code; other exceptions are logged
    * as -4999.
    */
   public static LicenseState loadInfo(byte[] keyData, byte[] extension, String serial) {
      LicenseState info;
      try {
         Credential credential;
         if (keyData == null && extension == null) {
            // checkFormat(null) yields -4017, so with both arrays null this call always ends with
            // a LicenseState holding -4017.
            int formatStatus = checkFormat((String)null);
            if (formatStatus != 0) {
               throw new ErrorCodeException(formatStatus);
            }

            credential = ActivationMessage.load(decodeHeader(null));
         } else if (extension == null) {
            credential = ActivationMessage.load(keyData);
         } else {
            credential = ActivationMessage.load(keyData, extension);
         }

         info = new LicenseState(0);
         info.setVersion(credential.header.version);
         info.setTokenStatus(credential.state.status);
         info.setMessage(credential.header.serialNumber);
         info.setValid(credential.header.valid);
         info.setTrusted(credential.state.trusted);
         info.setRevision(credential.header.minDigits);
         info.setLimit(credential.header.limit);
         byte lockMode = credential.header.lockMode;
         byte keepOnLock = credential.header.keepOnLock;
         byte level = credential.header.level;
         info.setLevel(credential.state.level);
         byte maxRetries = credential.header.maxRetries;
         byte retriesLeft = credential.state.retriesLeft;
         // Non-alternate entries are checked here, the ones whose active flag is false.
         info.setExpired(hasRestrictedEntries(credential, false));
         info.setOffline(credential.header.doubleCode);
         boolean secondaryDoubleCode = credential.header.secondaryDoubleCode;
         info.setLocked(credential.header.hexCodes);
         info.setDebug(credential.header.checkDigit);
         // Records the current time in whole seconds since the epoch.
         info.setExpiry(System.currentTimeMillis() / 1000L);
         info.setKey(credential.header.masterKey);
         byte minPinLength = credential.header.minPinLength;
         byte maxPinLength = credential.header.maxPinLength;
         byte origin = credential.state.origin;
         info.setKeyMode(credential.state.keyMode);
         boolean pinCheck = credential.state.pinCheck;
         info.setUpgraded(credential.header.pinIndexed);
         toEntryInfo(credential.specialEntry);
         byte pinBits = credential.header.pinBits;
         byte pinIndex = credential.state.pinIndex;
         info.setType(credential.state.type);
         info.setActive(credential.state.active);
         // Builds one feature per loaded entry, in slot order; unused slots of entries are not
         // visited.
         LicenseFeature[] features = new LicenseFeature[credential.entryCount];
         SessionRecord[] suites = credential.entries;

         for(int i = 0; i < credential.entryCount; ++i) {
            features[i] = toEntryInfo(suites[i]);
         }

         info.setFeatures(features);
      } catch (ErrorCodeException e) {
         info = new LicenseState(e.getErrorCode());
         return info;
      } catch (Exception e) {
         ErrorLog.log("Unknown error", e);
         info = new LicenseState(-4999, e);
      }

      return info;
   }

   public final SessionRecord[] getEntries() {
      return this.entries;
   }

   /**
    * Turns policies into a slot table and writes those slot values into the matching records of
    * data. An all-zero policies array leaves data untouched. Otherwise policies must hold at least
    * two bytes: byte 1 feeds the default slot and bytes 2 onward feed slots 1, 2 and so on, while
    * byte 0 is not read.
    */
   public static void applyPatches(byte[] data, byte[] policies) throws ErrorCodeException {
      if (!CryptoUtil.isAllZero(policies)) {
         SlotTable table = new SlotTable((byte)0);
         fillPolicyPair(SlotTable.getDefaultSlot(table), policies[1]);
         // Example: five policy bytes give three numbered slots, filled from policies[2] through
         // policies[4].
         int slotCount = policies.length - 2;
         SlotTable.setSlots(table, new SlotState[slotCount]);

         for(int i = 0; i < slotCount; ++i) {
            SlotState slot = new SlotState((byte)0);
            fillPolicyPair(slot, policies[i + 2]);
            SlotTable.getSlots(table)[i] = slot;
         }

         // data must pass ActivationMessage.verify, have byte 1 equal to 8, and carry in bytes 2-3
         // the big-endian count of the bytes that follow. Example: 40 bytes of data need 0x00 0x24
         // (36) there.
         ActivationMessage.verify(data);
         if (data[1] != 8) {
            throw new ErrorCodeException(-4003);
         }

         if (((data[2] & 255) << 8) + (data[3] & 255) != data.length - 4) {
            throw new ErrorCodeException(-4002);
         }

         if (!CryptoUtil.isAllZero(data)) {
            int pos = 4;
            // Until a tag-20 record sets it, the slot number starts at 9, which maps to a slot
            // only when at least nine policy slots exist.
            byte slotIndex = 9;
            boolean useDefault = false;

            // walk the tag/length/value records and overwrite policy values in place
            while(pos < data.length) {
               // Each record is tag, length, then value. The check after reading the length
               // requires at least one byte to follow, so a record ending the data with no value
               // byte is rejected with -4003.
               byte tag = data[pos++];
               if (pos >= data.length) {
                  throw new ErrorCodeException(-4003);
               }

               int length = data[pos++] & 255;
               if (pos >= data.length) {
                  throw new ErrorCodeException(-4003);
               }

               if (pos + length > data.length) {
                  throw new ErrorCodeException(-4003);
               }

               // Tag 61 routes later value records to the default slot, tag 17 routes them back to
               // numbered slots, and tag 20 consumes exactly one value byte as the slot number.
               if (tag == 61) {
                  useDefault = true;
               } else if (tag == 17) {
                  useDefault = false;
               } else if (tag == 20) {
                  slotIndex = data[pos++];
               } else if (tag == 41 || tag == 43) {
                  SlotState slot;
                  if (useDefault) {
                     slot = SlotTable.getDefaultSlot(table);
                  } else if (slotIndex <= SlotTable.getSlots(table).length) {
                     slot = SlotTable.getSlots(table)[slotIndex - 1];
                  } else {
                     slot = null;
                  }

                  if (slot != null) {
                     if (tag == 41) {
                        // Tag 41 receives the slot value, which is the policy's high nibble plus
                        // one. Tag 43 receives 1 or 0 for the ready flag. Each consumes exactly
                        // one value byte, whatever its length byte says.
                        data[pos++] = SlotState.getValue(slot);
                     } else {
                        data[pos++] = (byte)(SlotState.isReady(slot) ? 1 : 0);
                     }
                  } else {
                     // a slot beyond the policies leaves its value byte as it is
                     pos++;
                  }
               } else {
                  // Unknown tags are skipped by their declared length.
                  pos += length;
               }
            }
         }

      }
   }

   /**
    * Copies one entry into a LicenseFeature; a null entry yields a feature with default fields.
    */
   private static LicenseFeature toEntryInfo(SessionRecord entry) {
      LicenseFeature feature = new LicenseFeature();
      if (entry != null) {
         feature.setAppIndex(entry.mode);
         feature.setEnabled(entry.enabled);
         feature.setFieldCount(entry.priority);
         feature.setMinLengths(entry.seedBytes);
         feature.setMaxLengths(entry.keyBytes);
         feature.setEventCounter(entry.startTime);
         feature.setType(entry.details.kind);
         feature.setCounted(entry.details.counted);
      }

      return feature;
   }

   /**
    * The high nibble plus one becomes the value, and a low nibble of exactly 1 sets ready.
    * Example: 0x31 gives value 4 and ready; 0x32 gives value 4 and not ready. The & 15 undoes sign
    * extension, so 0xF1 gives value 16 rather than a negative number.
    */
   private static void fillPolicyPair(SlotState slot, byte policy) {
      SlotState.setValue(slot, (byte)((policy >> 4 & 15) + 1));
      SlotState.setReady(slot, (policy & 15) == 1);
   }

   /**
    * Runs one activation. It loads the credential, refuses pin-indexed ones, gets the session key,
    * validates the codes, decrypts them when a password or passphrase is given, checks one or two
    * derived key blocks, applies counters and stores the key. Each failure returns an error result
    * after wiping the credential's keys and the session key.
    */
   private static EncryptedResult doActivate(String serialSuffix, String activationCode, String secondCode, String password, String passphrase, String userPassword, byte[] rawKey, boolean useRawKey, boolean secondary, String deviceInfo, byte[] keyData, byte[] extension) throws ErrorCodeException {
      // createKeyData also rebuilds the serial number from the stored prefix and serialSuffix;
      // encryptEntry later builds its IV from that serial.
      Credential credential = createKeyData(keyData, extension, serialSuffix);
      EncryptedResult result;
      if (credential.header.pinIndexed) {
         credential.clearKeys();
         result = errorResult(-4078);
      } else {
         // The session key comes either from a raw key or from a password check; its failing
         // status is returned as is.
         CipherResult keyResult = resolveKey(credential, userPassword, rawKey, useRawKey, deviceInfo);
         if (keyResult.getStatus() != 0) {
            credential.clearKeys();
            result = errorResult(keyResult.getStatus());
         } else {
            byte[] sessionKey = keyResult.key;
            boolean hasPassword;
            if (CryptoUtil.isNullOrEmpty(password) && CryptoUtil.isNullOrEmpty(passphrase)) {
               hasPassword = false;
            } else {
               hasPassword = true;
            }

            // Code length is 16 hex or 20 decimal characters per block, doubled when the
            // double-code flag applies, plus one character for a check digit. Example: decimal
            // codes, double code and check digit give 20 * 2 + 1 = 41.
            int blockLength = (credential.header.hexCodes ? 16 : 20) * ((secondary ? !credential.header.secondaryDoubleCode : !credential.header.doubleCode) ? 1 : 2);
            int expectedLength = (credential.header.checkDigit ? 1 : 0) + blockLength;
            int status;
            if (activationCode.length() != expectedLength) {
               status = -4012;
            } else if (credential.header.hexCodes ? !CryptoUtil.isHexString(activationCode) : !CryptoUtil.isDigits(activationCode)) {
               status = -4013;
            } else if (credential.header.checkDigit && !checkChecksum((new StringBuffer()).append(serialSuffix).append(activationCode).toString(), credential.header.hexCodes)) {
               status = -4023;
            } else if (!CryptoUtil.isNullOrEmpty(secondCode)) {
               // Bad characters in the second code give -4021 when a password or passphrase is
               // present, and -4015 otherwise.
               if (credential.header.hexCodes ? !CryptoUtil.isHexString(secondCode) : !CryptoUtil.isDigits(secondCode)) {
                  if (hasPassword) {
                     status = -4021;
                  } else {
                     status = -4015;
                  }
               } else if (credential.header.version >= 8 || !hasPassword) {
                  boolean hexMode = credential.header.hexCodes;
                  String checkedCode;
                  if (credential.header.version <= 7 && !hexMode) {
                     checkedCode = BinaryUtil.decimalToHex(secondCode);
                     hexMode = true;
                  } else {
                     checkedCode = secondCode;
                  }

                  if (!checkChecksum(checkedCode, hexMode)) {
                     status = -4016;
                  } else {
                     status = 0;
                  }
               } else {
                  status = 0;
               }
            } else {
               status = 0;
            }

            if (status != 0) {
               credential.clearKeys();
               CryptoUtil.clearBytes(sessionKey);
               result = errorResult(status);
            } else {
               // The check digit has already been verified, so it is dropped before decoding.
               if (credential.header.checkDigit) {
                  activationCode = activationCode.substring(0, activationCode.length() - 1);
               }

               // Version 8 and later carry a trailing check character on the second code; it was
               // checked above and is removed here.
               if (!CryptoUtil.isNullOrEmpty(secondCode) && credential.header.version >= 8) {
                  secondCode = secondCode.substring(0, secondCode.length() - 1);
               }

               // Decimal codes are turned into hex so that the decryption and key steps below
               // always work on hex strings.
               if (!credential.header.hexCodes) {
                  activationCode = BinaryUtil.decimalToHex(activationCode);
                  if (!CryptoUtil.isNullOrEmpty(secondCode)) {
                     secondCode = BinaryUtil.decimalToHex(secondCode);
                  }
               }

               // On version 7 or lower the last character of the converted second code is dropped
               // instead.
               String trimmedSecondCode = !CryptoUtil.isNullOrEmpty(secondCode) && credential.header.version <= 7 ? secondCode.substring(0, secondCode.length() - 1) : secondCode;
               NameValuePair codes = new NameValuePair(activationCode, trimmedSecondCode);
               String primaryCode = codes.name;
               String counterCode = codes.value;
               ComputeResult computed;
               compute: {
                  String secret;
                  // With a password or passphrase, the first 16 bytes of a digest of passphrase
                  // followed by password become the decryption key. Without either, the primary
                  // code is used directly as the secret.
                  if ((CryptoUtil.isNullOrEmpty(password) ? 0 : password.length()) + (CryptoUtil.isNullOrEmpty(passphrase) ? 0 : passphrase.length()) != 0) {
                     String prefix = CryptoUtil.isNullOrEmpty(passphrase) ? "" : passphrase;
                     byte[] digest = CryptoUtil.digest((byte)2, (new StringBuffer()).append(prefix).append(CryptoUtil.isNullOrEmpty(password) ? "" : password).toString().getBytes()).getOutput();
                     byte[] passwordKey = new byte[16];
                     System.arraycopy(digest, 0, passwordKey, 0, passwordKey.length);
                     CryptoUtil.clearBytes(digest);
                     if (credential.header.version <= 7) {
                        byte[] masterKey = CryptoUtil.decryptWithMode((byte)2, (byte)1, passwordKey, null, credential.header.masterKey).getOutput();
                        // The master key is replaced in place by its decrypted form, so
                        // encryptEntry below works with the decrypted key.
                        System.arraycopy(masterKey, 0, credential.header.masterKey, 0, masterKey.length);
                        CryptoUtil.clearBytes(masterKey);
                        // Older versions decrypt one 16-hex-character (8-byte) block, and a second
                        // block at offset 16 when doubleCode is set; version 8 and later decrypt
                        // the whole code in mode 2.
                        secret = decryptPart(primaryCode, passwordKey, (byte)1, 0, 16);
                        if (credential.header.doubleCode) {
                           secret = (new StringBuffer()).append(secret).append(decryptPart(primaryCode, passwordKey, (byte)1, 16, 16)).toString();
                        }
                     } else {
                        secret = decryptPart(primaryCode, passwordKey, (byte)2, 0, primaryCode.length());
                     }

                     // decodeSerialPart decrypts the counter code with the same password key; a
                     // nonzero code from it ends the computation with that status.
                     ErrorInfo decoded = decodeSerialPart(credential, counterCode, passwordKey, secondary);
                     CryptoUtil.clearBytes(passwordKey);
                     if (decoded.code != 0) {
                        CryptoUtil.clearBytes(passwordKey);
                        computed = new ComputeResult(decoded.code);
                        break compute;
                     }

                     counterCode = decoded.message;
                     CryptoUtil.clearBytes(passwordKey);
                     decoded.message = null;
                  } else {
                     secret = primaryCode;
                  }

                  computed = new ComputeResult(0, secret, counterCode);
               }

               if (computed.status != 0) {
                  credential.clearKeys();
                  CryptoUtil.clearBytes(sessionKey);
                  codes.name = null;
                  codes.value = null;
                  result = errorResult(computed.status);
               } else {
                  // The stored key is marked trusted only when a user password was supplied.
                  boolean trusted = !CryptoUtil.isNullOrEmpty(userPassword);
                  String secret = computed.secret;
                  String counterData = computed.counterData;
                  byte[] secretBytes = CryptoUtil.hexToBytes(secret);
                  byte[] firstBlock = new byte[8];
                  // The first 8 secret bytes are decrypted under the master key with the
                  // serial-based IV, and checkResponse decides whether activation goes on (null)
                  // or stops with its result.
                  System.arraycopy(secretBytes, 0, firstBlock, 0, firstBlock.length);
                  byte[] firstKey = encryptEntry(credential, firstBlock, false);
                  result = checkResponse(firstKey, credential);
                  derive: {
                     if (result != null) {
                        CryptoUtil.clearBytes(secretBytes);
                        CryptoUtil.clearBytes(firstBlock);
                        CryptoUtil.clearBytes(firstKey);
                     } else {
                        // The stored key is 16 bytes: the first derived block, then a second block
                        // or zeros when none is derived.
                        byte[] combinedKey = new byte[16];
                        System.arraycopy(firstKey, 0, combinedKey, 0, firstKey.length);
                        // A second block is derived only when some entry is locked and
                        // checkResponse has just set status 1. In single-block mode the first
                        // block is run again in the encrypt direction; otherwise secret bytes 8-15
                        // are decrypted.
                        if (credential.hasFlaggedEntry() && credential.state.status == 1) {
                           boolean singleBlock;
                           if (secondary ? !credential.header.secondaryDoubleCode : !credential.header.doubleCode) {
                              singleBlock = true;
                           } else {
                              singleBlock = false;
                           }

                           byte[] secondBlock = new byte[8];
                           if (!singleBlock) {
                              System.arraycopy(secretBytes, firstBlock.length, secondBlock, 0, secondBlock.length);
                           }

                           byte[] secondKey = encryptEntry(credential, singleBlock ? firstBlock : secondBlock, singleBlock);
                           result = checkResponse(secondKey, credential);
                           if (result != null) {
                              CryptoUtil.clearBytes(secretBytes);
                              CryptoUtil.clearBytes(firstBlock);
                              CryptoUtil.clearBytes(firstKey);
                              CryptoUtil.clearBytes(combinedKey);
                              CryptoUtil.clearBytes(secondBlock);
                              CryptoUtil.clearBytes(secondKey);
                              break derive;
                           }

                           System.arraycopy(secondKey, 0, combinedKey, firstKey.length, secondKey.length);
                           CryptoUtil.clearBytes(secondBlock);
                           CryptoUtil.clearBytes(secondKey);
                        }

                        // Counters are raised before the key is stored, so a counter failure
                        // leaves both encrypted key slots unwritten.
                        int counterStatus = applyCounters(counterData, credential, hasPassword, secondary);
                        if (counterStatus != 0) {
                           CryptoUtil.clearBytes(secretBytes);
                           CryptoUtil.clearBytes(firstBlock);
                           CryptoUtil.clearBytes(firstKey);
                           CryptoUtil.clearBytes(combinedKey);
                           result = errorResult(counterStatus);
                        } else {
                           // The 16-byte key is encrypted under the session key (modes 3/2) into
                           // encAltKey or encWorkingKey. Level and retry count are then reset from
                           // the header.
                           System.arraycopy(CryptoUtil.encryptWithMode((byte)3, (byte)2, sessionKey, null, combinedKey).getOutput(), 0, secondary ? credential.state.encAltKey : credential.state.encWorkingKey, 0, 16);
                           credential.state.level = credential.header.level;
                           credential.state.retriesLeft = credential.header.maxRetries;
                           credential.state.trusted = trusted;
                           result = resultWith(0, credential, 0);
                           CryptoUtil.clearBytes(secretBytes);
                           CryptoUtil.clearBytes(firstBlock);
                           CryptoUtil.clearBytes(firstKey);
                           CryptoUtil.clearBytes(combinedKey);
                        }
                     }
                  }

                  // Only successful results carry the key bytes as their static vector.
                  if (result.getStatus() == 0) {
                     result.setStaticVector(keyData);
                  }

                  credential.clearKeys();
                  CryptoUtil.clearBytes(sessionKey);
                  codes.name = null;
                  codes.value = null;
                  computed.secret = null;
                  computed.counterData = null;
               }
            }
         }
      }

      return result;
   }

   /**
    * Reads length bytes as an unsigned big-endian number; (b + 256) % 256 makes each byte 0-255.
    * Example: 01 02 03 gives 0x010203 = 66051. The callers here read 2 or 3 bytes, so the value
    * stays non-negative.
    */
   private static int readBigEndian(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = offset; i < offset + length; ++i) {
         value += ((data[i] + 256) % 256 << (length - i + offset - 1 << 3));
      }

      return value;
   }

   /**
    * Without an extension the origin is set to 4 and keyMode follows the version (0 up to version
    * 7, 4 after). The serial number becomes its first three characters plus the seven-character
    * suffix, ten characters in all, which encryptEntry needs.
    */
   static Credential createKeyData(byte[] keyData, byte[] extension, String serialSuffix) throws ErrorCodeException {
      Credential credential;
      if (extension == null) {
         credential = ActivationMessage.load(keyData);
         credential.state.origin = 4;
         if (credential.header.version <= 7) {
            credential.state.keyMode = 0;
         } else {
            credential.state.keyMode = 4;
         }
      } else {
         credential = ActivationMessage.load(keyData, extension);
         // A reactivation takes the new password: the check value of the old one goes.
         CryptoUtil.clearBytes(credential.state.sessionMac);
      }

      StringBuffer buffer = new StringBuffer();
      String serialNumber = credential.header.serialNumber;
      credential.header.serialNumber = buffer.append(serialNumber.substring(0, 3)).append(serialSuffix).toString();
      return credential;
   }

   /**
    * Accepts only a non-null 16-byte key; -4007 means null and -4008 means a wrong length.
    */
   public static int checkKeyLength(byte[] key) {
      int status = 0;
      if (key == null) {
         status = -4007;
      } else if (key.length != 16) {
         status = -4008;
      }

      return status;
   }

   /**
    * A raw key is length-checked, copied into a new 16-byte array and handed to
    * SessionKeyStore.adoptRawKey. Otherwise the result of SessionKeyStore.checkPassword is used,
    * and its failing status is returned unchanged.
    */
   static CipherResult resolveKey(Credential credential, String userPassword, byte[] rawKey, boolean useRawKey, String deviceInfo) {
      byte[] key;
      if (useRawKey) {
         int status = checkKeyLength(rawKey);
         if (status != 0) {
            return new CipherResult(status, null);
         }

         key = new byte[16];
         System.arraycopy(rawKey, 0, key, 0, key.length);
         SessionKeyStore.adoptRawKey(credential, null, null, rawKey, null);
      } else {
         CipherResult encrypted = SessionKeyStore.checkPassword(userPassword, credential, deviceInfo);
         if (encrypted.getStatus() != 0) {
            return encrypted;
         }

         key = encrypted.key;
      }

      return new CipherResult(0, key);
   }

   /**
    * A hex string of four or fewer characters, or of a length not listed here, gives the default
    * -4018. Older formats accept exactly 142, 146, 158 or 166 characters; newer ones accept
    * 205-1964 characters.
    */
   private static int checkFormat(String keyHex) {
      int status = -4018;
      if (keyHex == null) {
         status = -4017;
      } else if (!CryptoUtil.isHexString(keyHex)) {
         status = -4019;
      } else if (keyHex.length() > 4) {
         byte format = (byte)(keyHex.charAt(3) - 48);
         if (format <= 7) {
            if (keyHex.length() == 146 || keyHex.length() == 142 || keyHex.length() == 166 || keyHex.length() == 158) {
               status = 0;
            }
         } else if (keyHex.length() >= 205 && keyHex.length() <= 1964) {
            status = 0;
         }
      }

      return status;
   }

   /**
    * Older formats have a fixed 56-byte header. Newer ones take the length from bytes 2-3 plus 4;
    * for example, 0x00 0x5A gives 94 bytes, or 188 hex characters. A shorter string gives -4018.
    */
   private static byte[] decodeHeader(String keyHex) throws ErrorCodeException {
      byte format = (byte)(keyHex.charAt(3) - 48);
      int length = 56;
      if (format >= 8) {
         byte[] prefix = CryptoUtil.hexToBytes(keyHex.substring(0, 8));
         length = ((prefix[2] & 255) << 8) + (prefix[3] & 255) + 4;
      }

      if (keyHex.length() < length << 1) {
         throw new ErrorCodeException(-4018);
      } else {
         return CryptoUtil.hexToBytes(keyHex.substring(0, length << 1));
      }
   }

   /**
    * Compares the last character with the check digit computed over the rest, in decimal unless
    * hexMode is set.
    */
   private static boolean checkChecksum(String code, boolean hexMode) {
      char checkChar = code.charAt(code.length() - 1);
      String body = code.substring(0, code.length() - 1);
      return checkChar == (char)computeCheckDigit(body.getBytes(), body.length(), !hexMode);
   }

   /**
    * Decrypts length hex characters starting at offset; 16 characters are one 8-byte block. The
    * byte buffers are zeroed before the hex string is returned.
    */
   private static String decryptPart(String hex, byte[] key, byte mode, int offset, int length) {
      byte[] encrypted = CryptoUtil.hexToBytes(hex.substring(offset, offset + length));
      byte[] decrypted = CryptoUtil.decryptWithMode((byte)2, mode, key, null, encrypted).getOutput();
      String result = CryptoUtil.toHexString(decrypted);
      CryptoUtil.clearBytes(encrypted);
      CryptoUtil.clearBytes(decrypted);
      return result;
   }

   /**
    * Secondary mode expects one counter; otherwise one counter per enabled, inactive, counted
    * entry. The first count hex characters give each counter's length, and the rest is ciphertext.
    * The result keeps the length prefix, followed by the extracted counters, which is the layout
    * applyCounters reads. A null or empty code returns status 0 with no data.
    */
   private static ErrorInfo decodeSerialPart(Credential credential, String code, byte[] key, boolean secondary) {
      String decoded = null;
      if (!CryptoUtil.isNullOrEmpty(code)) {
         byte count;
         if (secondary) {
            count = 1;
         } else {
            count = 0;
            SessionRecord[] suites = credential.entries;

            for(int i = 0; i < credential.entryCount; ++i) {
               if (suites[i].enabled && !suites[i].active && suites[i].details.counted) {
                  ++count;
               }
            }
         }

         if (code.length() < count) {
            return new ErrorInfo();
         }

         // leading hex digits give the length of each counter in the decrypted body
         String lengths = code.substring(0, count);
         String body = code.substring(count);
         // An odd-length body gets a "0" appended so it decodes to whole bytes; the extra nibble
         // is cut off after decryption.
         boolean padded = body.length() % 2 != 0;
         byte[] encrypted = CryptoUtil.hexToBytes(padded ? (new StringBuffer()).append(body).append("0").toString() : body);
         // Versions 7 and lower need exactly 32 ciphertext bytes (64 hex characters) and use mode
         // 2; newer versions use mode 3 with any length.
         if (credential.header.version <= 7 && encrypted.length != 32) {
            CryptoUtil.clearBytes(encrypted);
            return new ErrorInfo();
         }

         byte[] decrypted = CryptoUtil.decryptWithMode((byte)2, credential.header.version <= 7 ? (byte)2 : (byte)3, key, null, encrypted).getOutput();
         String plain = CryptoUtil.toHexString(decrypted);
         if (padded) {
            plain = plain.substring(0, plain.length() - 1);
         }

         StringBuffer buffer = new StringBuffer(lengths);
         int offset = 0;

         // Example: lengths "34" take 3 hex characters, then the next 4, from the plain text.
         for(int i = 0; i < count; ++i) {
            int partLength = Integer.parseInt((new StringBuffer()).append(lengths.charAt(i)).toString(), 16);
            if (partLength + offset > plain.length()) {
               CryptoUtil.clearBytes(encrypted);
               CryptoUtil.clearBytes(decrypted);
               // On overrun, older versions pass the undecrypted code back with status 0, while
               // newer versions return a no-argument ErrorInfo.
               return credential.header.version <= 7 ? new ErrorInfo(0, code) : new ErrorInfo();
            }

            buffer.append(plain.substring(offset, offset + partLength));
            offset += partLength;
         }

         decoded = buffer.toString();
         CryptoUtil.clearBytes(encrypted);
         CryptoUtil.clearBytes(decrypted);
      }

      return new ErrorInfo(0, decoded);
   }

   /**
    * Returns an ASCII check character, or -1 when data is null or shorter than length, or when a
    * digit is invalid; -1 never matches a code character. Trace in decimal for a single digit
    * value 3: carry starts at 10, sum 13 folds to 3, carry becomes 6, check = 11 - 6 = 5, giving
    * '5'. A check equal to the base folds to 0, so decimal results stay within '0'-'9'.
    */
   public static byte computeCheckDigit(byte[] data, int length, boolean decimal) {
      if (data != null && data.length >= length) {
         byte base;
         if (decimal) {
            base = 10;
         } else {
            base = 16;
         }

         byte modulus = (byte)(base + 1);
         byte carry = base;

         for(int i = 0; i < length; ++i) {
            byte digit = BinaryUtil.hexDigitValue(data[i]);
            if (digit < 0) {
               return -1;
            }

            byte sum = (byte)(carry + digit);
            if (sum > base) {
               sum = (byte)(sum - base);
            }

            carry = (byte)(sum << 1);
            if (carry > modulus) {
               carry = (byte)(carry - modulus);
            }
         }

         int check = (byte)(modulus - carry);
         if (check == base) {
            check = 0;
         }

         if (check < 10) {
            return (byte)(check + 48);
         } else {
            // Hex results 10-15 map to 'A'-'F'.
            return (byte)(check + 65 - 10);
         }
      } else {
         return -1;
      }
   }

   /**
    * Priority 0 gives 1. Priority 1 with equal first seed and key bytes, or matchesDefault, gives
    * 2. Positive priority with a zero first seed byte and validFrom 0 gives 4. Anything else gives
    * 3. A nonzero priority needs non-empty seedBytes and keyBytes.
    */
   public static byte classifyEntry(SessionRecord entry) {
      byte kind;
      if (entry.priority != 0) {
         if (entry.priority == 1 && entry.seedBytes[0] == entry.keyBytes[0] || entry.details.matchesDefault) {
            kind = 2;
         } else if (entry.priority > 0 && entry.seedBytes[0] == 0 && entry.details.validFrom == 0L) {
            kind = 4;
         } else {
            kind = 3;
         }
      } else {
         kind = 1;
      }

      return kind;
   }

   public static byte entryKind(SessionRecord entry) {
      byte kind;
      if (entry.details.custom) {
         kind = 5;
      } else {
         // Bit 25 is cleared, so suite codes differing only in that bit fall into the same kind.
         long suite = ~33554432L & BinaryUtil.bytesToUnsignedInt(entry.details.suiteCode);
         if (suite != 20992L && suite != 59393L) {
            if (suite != 255L && suite != 721104L) {
               if (suite != 1037056L && suite != 458752L && suite != 479232L && suite != 196608L && suite != 217088L && suite != 5439488L && suite != 6311936L) {
                  kind = classifyEntry(entry);
               } else {
                  kind = 3;
               }
            } else {
               kind = 2;
            }
         } else {
            kind = 1;
         }
      }

      return kind;
   }

   /**
    * Returns false when restrictions are off, and false at the first examined entry that fails.
    * Otherwise it returns true only if at least one entry with active equal to alternate was
    * examined. An entry passes when its kind is 1-4, it is not excluded, no PIN is required and a
    * PIN is allowed.
    */
   public static boolean hasRestrictedEntries(Credential credential, boolean alternate) {
      boolean result = false;
      if (credential.header.restrictionsEnabled) {
         SessionRecord[] suites = credential.entries;
         result = false;

         for(int i = 0; i < credential.entryCount; ++i) {
            SessionRecord entry = suites[i];
            if (alternate && entry.active || !alternate && !entry.active) {
               byte kind = entryKind(entry);
               boolean supported = (kind == 1 | kind == 2 | kind == 4 | kind == 3) & !entry.details.excluded;
               result = !entry.details.pinRequired & supported & entry.details.pinAllowed;
               if (!result) {
                  return result;
               }
            }
         }

         return result;
      }

      return result;
   }

   /**
    * Returns null unless pin is non-empty and either the credential is pin-indexed or the PIN
    * applies (force, or pinCheck on a restricted set). The first four digest bytes form an
    * unsigned number. With pinDigits 0 only the top pinBits bits are kept (five fewer when
    * indexed); otherwise the value is reduced modulo 10^pinDigits. Example: pinBits 20 shifts
    * right by 12, and pinDigits 6 keeps value % 1000000.
    */
   public static byte[] computeEntryKey(Credential credential, SessionRecord entry, String pin, boolean force) {
      boolean restricted = hasRestrictedEntries(credential, entry.active);
      boolean usePin;
      if (!force && (!credential.state.pinCheck || !restricted)) {
         usePin = false;
      } else {
         usePin = true;
      }

      byte[] key;
      if (!CryptoUtil.isNullOrEmpty(pin) && (credential.header.pinIndexed || usePin)) {
         byte[] digest = CryptoUtil.digest((byte)3, pin.getBytes()).getOutput();
         long value = BinaryUtil.bytesToUnsignedInt(BinaryUtil.copyRange(digest, 0, 4));
         if (credential.header.pinDigits == 0) {
            int shift = 32 - credential.header.pinBits;
            value >>= (credential.header.pinIndexed ? 5 : 0) + shift;
         }

         if (credential.header.pinIndexed) {
            // Pin-indexed values carry state.pinIndex in their lowest five bits, above which sits
            // the PIN-derived value.
            value = credential.state.pinIndex + (value << 5);
         }

         if (credential.header.pinDigits != 0) {
            long modulus = 1L;

            for(int i = 0; i < credential.header.pinDigits; ++i) {
               modulus *= 10L;
            }

            value %= modulus;
         }

         key = BinaryUtil.unsignedIntToBytes(value);
      } else {
         key = null;
      }

      return key;
   }

   /**
    * The IV mixes the serial bytes: 0-2 as they are, then the sums 3+4, 5+6 and 7+8, then 8 and 9.
    * It therefore needs a serial of at least ten bytes. Encrypting on versions up to 7 forces DES
    * odd parity on the output.
    */
   private static byte[] encryptEntry(Credential credential, byte[] block, boolean encrypt) {
      byte[] serial = credential.header.serialNumber.getBytes();
      byte[] iv = new byte[]{serial[0], serial[1], serial[2], (byte)(serial[3] + serial[4]), (byte)(serial[5] + serial[6]), (byte)(serial[7] + serial[8]), serial[8], serial[9]};
      byte[] output;
      if (encrypt) {
         output = CryptoUtil.encryptWithMode((byte)2, (byte)2, credential.header.masterKey, iv, block).getOutput();
         if (credential.header.version <= 7) {
            DESParameters.setOddParity(output);
         }
      } else {
         output = CryptoUtil.decryptWithMode((byte)2, (byte)2, credential.header.masterKey, iv, block).getOutput();
      }

      return output;
   }

   /**
    * Versions before 8 accept a response only if it already has DES odd parity. On a mismatch:
    * status 0 or no retry budget gives -4023; remaining retries are decremented and reported with
    * -4023; with none left, keepOnLock 0 wipes keys and sets status 2 (-4024), otherwise status 3
    * and null let activation continue. Example: 2 retries left become 1, and the result reports 1.
    */
   private static EncryptedResult checkResponse(byte[] response, Credential credential) {
      if (credential.header.version < 8) {
         byte[] scrambled = new byte[response.length];
         System.arraycopy(response, 0, scrambled, 0, response.length);
         DESParameters.setOddParity(scrambled);
         boolean unchanged = true;

         for(int i = 0; i < response.length; ++i) {
            if (response[i] != scrambled[i]) {
               unchanged = false;
               break;
            }
         }

         CryptoUtil.clearBytes(scrambled);
         if (!unchanged) {
            if (credential.state.status == 0) {
               return errorResult(-4023);
            }

            if (credential.header.maxRetries == 0) {
               return errorResult(-4023);
            }

            if (credential.state.retriesLeft > 0) {
               credential.state.retriesLeft--;
               return resultWith(-4023, credential, credential.state.retriesLeft);
            }

            if (credential.header.keepOnLock == 0) {
               credential.clearKeys();
               credential.state.status = 2;
               return resultWith(-4024, credential, 0);
            }

            credential.state.status = 3;
            return null;
         }
      }

      // Accepted responses, and every response on version 8 or later, set status 1 and return null
      // so that doActivate goes on.
      credential.state.status = 1;
      return null;
   }

   /**
    * Collects the modes of enabled, counted entries whose active flag matches secondary, in slot
    * order. It then reads the same length-prefix layout that decodeSerialPart produces. Each
    * counter only ever raises an entry's startTime, never lowers it. A missing counter data string
    * changes nothing and returns 0.
    */
   private static int applyCounters(String counterData, Credential credential, boolean hasPassword, boolean secondary) {
      if (!CryptoUtil.isNullOrEmpty(counterData)) {
         byte count = 0;
         byte[] ids = new byte[8];
         SessionRecord[] suites = credential.entries;

         for(int i = 0; i < credential.entryCount; ++i) {
            if (suites[i].enabled && suites[i].details.counted && (secondary && suites[i].active || !secondary && !suites[i].active)) {
               ids[count] = suites[i].mode;
               ++count;
            }
         }

         if (counterData.length() < count) {
            return -4014;
         }

         String lengths = counterData.substring(0, count);
         String body = counterData.substring(count);
         int offset = 0;

         for(int i = 0; i < count; ++i) {
            int partLength = Integer.parseInt((new StringBuffer()).append(lengths.charAt(i)).toString(), 16);
            if (partLength + offset > body.length()) {
               // On overrun, older versions with a password stop quietly with 0, keeping the
               // counters already applied; all other cases give -4014.
               return credential.header.version <= 7 && hasPassword ? 0 : -4014;
            }

            String part = body.substring(offset, offset + partLength);
            byte id = ids[i];
            long counter = Long.parseLong(part, 16);
            if (counter > credential.findEntry(id).startTime) {
               credential.findEntry(id).startTime = counter;
            }

            offset += partLength;
         }
      }

      return 0;
   }

   /**
    * Takes one string holding the header, the serial suffix and the activation code; parseParts
    * splits it, and doActivate runs with the passphrase included in the password key.
    */
   public static EncryptedResult activateOffline(String keyHex, String secondCode, String password, String passphrase, String userPassword, byte[] rawKey, boolean useRawKey, boolean secondary, String deviceInfo, byte[] extension) {
      EncryptedResult result;
      try {
         ParsedParts parts = parseParts(keyHex, password, passphrase, extension);
         if (parts.status != 0) {
            result = errorResult(parts.status);
            return result;
         }

         result = doActivate(parts.serialSuffix, parts.activationCode, secondCode, password, passphrase, userPassword, (byte[])null, false, false, deviceInfo, parts.keyData, extension);
      } catch (ErrorCodeException e) {
         result = errorResult(e.getErrorCode());
         return result;
      } catch (Exception e) {
         ErrorLog.log("Unknown error", e);
         result = exceptionResult(e);
      }

      return result;
   }

   /**
    * Validates format, extension size and combined password length (up to 512), then cuts the
    * string apart. The header comes first. Older formats follow it with 14 characters whose odd
    * positions hold the suffix; newer formats follow it with 7 plain characters. The rest is the
    * activation code. Example: an older 146-character key has a 112-character header, suffix
    * characters 113, 115, ..., 125, and a 20-character code.
    */
   private static ParsedParts parseParts(String keyHex, String password, String passphrase, byte[] extension) {
      int status = checkFormat(keyHex);
      validation: {
         if (status == 0) {
            if ((byte)(keyHex.charAt(3) - 48) <= 7) {
               if (extension != null && extension.length != 56) {
                  status = -4005;
                  break validation;
               }
            } else if (extension != null && (extension.length < 80 || extension.length > 300)) {
               status = -4005;
               break validation;
            }

            if ((CryptoUtil.isNullOrEmpty(password) ? 0 : password.length()) + (CryptoUtil.isNullOrEmpty(passphrase) ? 0 : passphrase.length()) > 512) {
               status = -4022;
            } else {
               status = 0;
            }
         }
      }

      ParsedParts parts;
      if (status != 0) {
         parts = new ParsedParts(status);
      } else {
         try {
            byte[] keyData = decodeHeader(keyHex);
            byte format = keyData[1];
            int step;
            if (format <= 7) {
               step = 2;
            } else {
               step = 1;
            }

            int charOffset = format <= 7 ? 1 : 0;
            int headerChars = keyData.length << 1;
            int suffixChars = step * 7;
            if (keyHex.length() < headerChars + suffixChars) {
               throw new ErrorCodeException(-4018);
            }

            // older formats interleave the serial suffix with filler characters
            String interleaved = keyHex.substring(headerChars, headerChars + suffixChars);
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < suffixChars; i += step) {
               buffer.append(interleaved.charAt(i + charOffset));
            }

            String serialSuffix = buffer.toString();
            // The four accepted older lengths leave 16, 20, 32 or 40 code characters, the block
            // lengths that doActivate accepts when no check digit is used.
            int codeStart = (keyData[1] <= 7 ? 2 : 1) * 7 + (keyData.length << 1);
            if (keyHex.length() < codeStart) {
               throw new ErrorCodeException(-4018);
            }

            String activationCode = keyHex.substring(codeStart);
            parts = new ParsedParts(status, keyData, serialSuffix, activationCode);
         } catch (ErrorCodeException e) {
            parts = new ParsedParts(e.getErrorCode());
         }
      }

      return parts;
   }

   private static EncryptedResult errorResult(int status) {
      return new EncryptedResult(status);
   }

   private static EncryptedResult exceptionResult(Throwable error) {
      return new EncryptedResult(-4999, error);
   }

   /**
    * Reports the caller's status together with the credential's current state.status, its key
    * description from ActivationMessage and the retry count passed in.
    */
   private static EncryptedResult resultWith(int status, Credential credential, int retriesLeft) {
      return new EncryptedResult(status, credential.state.status, ActivationMessage.describeKey(credential), retriesLeft);
   }
}
