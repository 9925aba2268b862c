package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless helpers of the flow: utilities, state queries, crypto and protocol wrappers, error results,
 * and the builders of every screen the flow shows.
 */
public final class ActivationHelper {

	/**
	 * Only static members.
	 */
	private ActivationHelper() {
	}

	/* ---- Utilities, state queries, crypto and protocol wrappers, error results ---- */

	public static boolean isNullOrEmpty(String s) {
		return CryptoUtil.isNullOrEmpty(s);
	}

	public static byte[] hexToBytes(String hex) {
		return CryptoUtil.hexToBytes(hex);
	}

	public static String toHexString(byte[] data) {
		return CryptoUtil.toHexString(data);
	}

	/**
	 * Replaces the placeholder in the request's url and body; a null value gives an empty text.
	 */
	public static void setRequestParam(HttpRequest request, String placeholder, String value) {
		// Only the first occurrence of the placeholder in the url and in the body is replaced. A
		// second occurrence stays as it is.
		final String text = value == null ? "" : value;
		if (request.getUrl() != null) {
			request.setUrl(replaceFirstN(request.getUrl(), placeholder, text));
		}
		if (request.getBody() != null) {
			request.setBody(replaceFirstN(request.getBody(), placeholder, text));
		}
	}

	public static boolean hasParam(HttpRequest request, String placeholder) {
		return (request.getUrl() != null && request.getUrl().indexOf(placeholder) != -1)
				|| (request.getBody() != null && request.getBody().indexOf(placeholder) != -1);
	}

	/**
	 * Parses an XML reply. The text of each element is stored under the reply field its name
	 * stands for: the configured retCode, message, serverTime and xfad names give RETCODE, MESSAGE,
	 * SERVERTIME and XFAD, any other name is upper-cased (XERC, NONCE, USERID ...). Each
	 * transaction element (title attribute, field children with an index attribute) becomes a
	 * PendingTransaction, its fields the Cells, in the Vector stored under TDS_LIST.
	 */
	public static Hashtable parseResponse(String xml) throws XmlPullParserException, IOException {
		// Reply field names are read from the active flow, so a flow must be active.
		final ResponseFields keys = FlowManager.getActiveFlow().getActions().getResponseFields();
		final Hashtable result = new Hashtable();
		final Vector transactions = new Vector();
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// name is the open element whose text is wanted. index is that element's index attribute.
		String name = null;
		String index = null;
		PendingTransaction transaction = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
				// Read at every start tag, so a field uses the index on its own tag.
				index = parser.getAttributeValue(null, "index");
				if ("transaction".equals(name)) {
					transaction = new PendingTransaction();
					transaction.setTitle(parser.getAttributeValue(null, "title"));
					transaction.setFields(new Vector());
					// A transaction stays current until the next one starts. A field element after
					// its end still goes to it.
					transactions.addElement(transaction);
				}
			} else if (event == XmlPullParser.END_TAG) {
				// Cleared at every end tag, so a parent's text after a closed child is ignored.
				name = null;
			} else if (event == XmlPullParser.TEXT && name != null && parser.getText().trim().length() > 0) {
				final String text = parser.getText().trim();
				// A field outside any transaction falls through and is stored under FIELD.
				if ("field".equals(name) && transaction != null) {
					final Cell cell = new Cell();
					// A missing or non-numeric index throws NumberFormatException.
					cell.setIndex(Integer.parseInt(index));
					cell.setText(text);
					transaction.getFields().addElement(cell);
				} else if (name.equals(keys.getCodeField())) {
					result.put("RETCODE", text);
				} else if (name.equals(keys.getMessageField())) {
					result.put("MESSAGE", text);
				} else if (name.equals(keys.getName())) {
					result.put("SERVERTIME", text);
				} else if (name.equals(keys.getTypeField())) {
					result.put("XFAD", text);
				} else {
					// A repeated element keeps only its last text. This also holds for the
					// configured names.
					result.put(name.toUpperCase(), text);
				}
			}
		}
		// TDS_LIST is absent, not empty, when the reply holds no transaction.
		if (!transactions.isEmpty()) {
			result.put("TDS_LIST", transactions);
		}
		return result;
	}

	public static boolean isHexString(String s) {
		return CryptoUtil.isHexString(s);
	}

	public static boolean isDigits(String s) {
		return CryptoUtil.isDigits(s);
	}

	public static boolean isAllZero(byte[] data) {
		return CryptoUtil.isAllZero(data);
	}

	/**
	 * True when every character is a letter A-Z, a-z or a digit.
	 */
	public static boolean isAlphanumeric(String s) {
		// An empty string passes and a null one throws. Letters outside ASCII fail.
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * As isAlphanumeric, but a missing or empty value passes: the callers check lengths apart.
	 */
	public static boolean isAlphanumericBytes(String s) {
		return isNullOrEmpty(s) || isAlphanumeric(s);
	}

	/**
	 * Replaces the first occurrence of the token only.
	 */
	public static String replaceFirstN(String text, String token, String value) {
		// Example: ("a%_X_%b%_X_%", "%_X_%", "1") gives "a1b%_X_%".
		final int i = text.indexOf(token);
		return i == -1 ? text : text.substring(0, i) + value + text.substring(i + token.length());
	}

	/**
	 * Splits on a literal separator and keeps empty fields: "a;;b;" gives "a", "", "b", "".
	 */
	public static String[] splitText(String s, String separator) {
		final Vector parts = new Vector();
		int start = 0;
		// The separator must not be empty: indexOf("") is never -1. An empty input gives one empty
		// field.
		for (int end = s.indexOf(separator); end != -1; end = s.indexOf(separator, start)) {
			parts.addElement(s.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(s.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Splits as a StringTokenizer does: empty tokens are dropped, so "=" gives no token at all.
	 */
	public static String[] splitByToken(String s, String separator) {
		// Each character of separator is a delimiter on its own; it is not a literal string.
		final StringTokenizer tokens = new StringTokenizer(s, separator);
		final String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tokens.nextToken();
		}
		return result;
	}

	/** Form encoding in UTF-8 (the Charset overloads need API 33; the app runs from API 21). */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8.
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String s) {
		try {
			// '+' also decodes to a space. A malformed % escape throws IllegalArgumentException.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The offset in seconds from this device's clock to the given time.
	 */
	public static long secondsUntil(long serverSeconds) {
		// Positive when the server is ahead. Example: server 1000 s and device 990.7 s give 10,
		// because the millisecond part is truncated.
		return serverSeconds - System.currentTimeMillis() / 1000;
	}

	/** The minimum length of data field i of a crypto application. */
	public static int getFieldLimit(LicenseFeature feature, int i) {
		// An index past the configured fields throws ArrayIndexOutOfBoundsException.
		return feature.getMinLengths()[i];
	}

	/** The maximum length of data field i of a crypto application. */
	public static int getFieldValue(LicenseFeature feature, int i) {
		return feature.getMaxLengths()[i];
	}

	/**
	 * The decimal instance number of a deactivation message.
	 */
	public static IntValue parseInstanceNumber(String s) throws CodedException {
		final IntValue value = new IntValue();
		try {
			// A leading sign is accepted. An empty, null or non-decimal text gives -4901.
			value.setValue(Integer.parseInt(s));
		} catch (NumberFormatException e) {
			throw new CodedException(-4901, e);
		}
		return value;
	}

	/* -- state queries: the active config, the device store and the current instance -- */

	/** Multi-device activation is configured. */
	public static boolean hasMultiDeviceActivation() {
		// An index of -1 marks a method absent from the config.
		return FlowManager.getActiveFlow().getActivation().getMultiDeviceIndex() != -1;
	}

	/** Offline activation is configured. */
	public static boolean hasOfflineActivation() {
		return FlowManager.getActiveFlow().getActivation().getManualIndex() != -1;
	}

	/** Online activation is configured. */
	public static boolean hasOnlineActivation() {
		return FlowManager.getActiveFlow().getActivation().getAutoIndex() != -1;
	}

	/** QR code activation is configured. */
	public static boolean hasQrActivation() {
		return FlowManager.getActiveFlow().getActivation().getQrIndex() != -1;
	}

	/** More than one activation method is configured, so the method menu (20) is shown. */
	public static boolean hasSeveralActivationMethods() {
		// Example: online and QR code configured count 2, so the method menu is shown. A single
		// method gives false.
		return (hasMultiDeviceActivation() ? 1 : 0) + (hasOfflineActivation() ? 1 : 0) + (hasOnlineActivation() ? 1 : 0) + (hasQrActivation() ? 1 : 0) > 1;
	}

	/** The online activation screen (10) has at least one input. */
	public static boolean hasOnlineActivationInput() {
		final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
		return mode.isRegistrationIdentifierSet() || mode.isAuthorizationCodeSet() || mode.isActivationPasswordSet();
	}

	/**
	 * The activation screen with that id (9 offline, 11 online, 14 QR code) asks the password on a
	 * screen of its own (splitPasswordInput).
	 */
	public static boolean hasSplitPasswordInput(int screenId) {
		final ActivationModes modes = FlowManager.getActiveFlow().getActivation();
		// Any other screen id has no split password input.
		switch (screenId) {
		case 9:
			return modes.getManual().isSplitPasswordInput();
		case 11:
			return modes.getAuto().isSplitPasswordInput();
		case 14:
			return modes.getQr().isSplitPasswordInput();
		default:
			return false;
		}
	}

	/**
	 * The application list holds a help page, which only the main list reaches.
	 */
	public static boolean hasHelpPage() {
		final Vector items = FlowManager.getActiveFlow().getApplications().getApplications();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof OfflineHelpScreen) {
				return true;
			}
		}
		return false;
	}

	/** Online activation uses the secure registration (advancedMode). */
	public static boolean usesRegistrationService() {
		return FlowManager.getActiveFlow().getActivation().getAuto().isAdvancedMode();
	}

	/** Post-activation is enabled. */
	public static boolean isPostActivationEnabled() {
		return FlowManager.getActiveFlow().getTokenDerivation().isEnabled();
	}

	/** Post-activation sends a derivation code instead of an OTP. */
	public static boolean usesDerivationCode() {
		return FlowManager.getActiveFlow().getTokenDerivation().isChallengeRequired();
	}

	public static boolean needsChallenge() {
		return hasChallenge(StorageManager.getCurrentDevice());
	}

	/** The post-activation crypto application of the key takes a data field. */
	public static boolean hasChallenge(ActivationKey key) {
		// A missing application counts as no data field.
		final LicenseFeature feature = key.findEntry(FlowManager.getActiveFlow().getTokenDerivation().getCryptoAppIndex());
		return feature != null && feature.getFieldCount() > 0;
	}

	/** The key holds the post-activation crypto application. */
	public static boolean hasPostActivationApp(ActivationKey key) {
		return key.findEntry(FlowManager.getActiveFlow().getTokenDerivation().getCryptoAppIndex()) != null;
	}

	/** The current instance is protected by a password that is not cached. */
	public static boolean needsPassword() {
		// An instance not protected by a password never asks, even when the cache is empty.
		return ActivationBase.isPrimaryActivated(StorageManager.getCurrentDevice()) && !PasswordCache.isPasswordSet();
	}

	public static boolean requiresConfirmation() {
		return FlowManager.getActiveFlow().getDevice().isPasswordConfirmation();
	}

	public static boolean requiresAlphanumericPassword() {
		return FlowManager.getActiveFlow().getDevice().isPasswordAlphanumerical();
	}

	/**
	 * Another stored instance is activated: a new one must give its password.
	 */
	public static boolean hasOtherActivatedInstance() {
		return passwordInstance() != null;
	}

	/** The instance list is enabled: back from the main list shows it. */
	public static boolean isInstanceSelectionEnabled() {
		return FlowManager.getActiveFlow().getConnection().isEnabled();
	}

	/** At least one activated instance is stored. */
	public static boolean hasActivatedInstance() {
		final Vector queue = StorageManager.getInstance().getDeviceStore().getQueue();
		for (int i = 0; i < queue.size(); i++) {
			final ActivationKey key = StorageManager.toDevice((Upload) queue.elementAt(i));
			// A null device is skipped and does not count as activated.
			if (key != null && key.isModeOneOrThree()) {
				return true;
			}
		}
		return false;
	}

	/** The number of stored instances. */
	public static int countApps() {
		return StorageManager.getInstance().getDeviceStore().getQueue().size();
	}

	/** The current instance is activated. */
	public static boolean hasActiveApp() {
		final ActivationKey key = StorageManager.getCurrentDevice();
		return key != null && key.isModeOneOrThree();
	}

	/** An instance whose post-activation failed is kept (destroyOnFailure is off). */
	public static boolean keepsInstanceOnFailure() {
		return !FlowManager.getActiveFlow().getTokenDerivation().isConfirmRequired();
	}

	/** The secure channel is configured. */
	public static boolean hasMultiAppSelection() {
		return FlowManager.getActiveFlow().getApplications().getGroupIndex() != -1;
	}

	/** The action computes nothing, or the current instance holds its crypto application. */
	public static boolean isFieldEnabled(ActionMode action) {
		return !action.isCryptoAppIndexSet() || StorageManager.getCurrentDevice().findEntry(action.getCryptoAppIndex()) != null;
	}

	/** The current instance holds both crypto applications of transaction signing. */
	public static boolean isApplicationReady(TransactionSigningScreen screen) {
		final ActivationKey key = StorageManager.getCurrentDevice();
		// getPendingCount and getSelectedIndex are both used here as crypto application indexes.
		return key.findEntry(screen.getPendingCount()) != null && key.findEntry(screen.getSelectedIndex()) != null;
	}

	/** The application named by launchAtStartup exists and is usable. */
	public static boolean isCurrentFieldEnabled() {
		return startupApplication() != null;
	}

	/** The startup application computes nothing (a link only). */
	public static boolean isCurrentField() {
		final Object item = startupApplication();
		return item instanceof ActionMode && !((ActionMode) item).isCryptoAppIndexSet();
	}

	public static boolean hasMultipleItems() {
		return countUsableApplications() > 1;
	}

	public static boolean isSingleInstance() {
		return countUsableApplications() == 1;
	}

	/** The length of an activation code of the key: hex or decimal, single or double, check digit. */
	public static int activationCodeLength(ActivationKey key) {
		// Example: isEnabled, hasFlag and isExtended all true give 16*2+1 = 33; all false give 20.
		return (key.isEnabled() ? 16 : 20) * (key.hasFlag() ? 2 : 1) + (key.isExtended() ? 1 : 0);
	}

	public static int currentActivationCodeLength() {
		return activationCodeLength(StorageManager.getCurrentDevice());
	}

	private static boolean isUsable(Object item) {
		// These tests must match the rows buildConfirmScreen adds, so the counts agree with the
		// main list.
		return (item instanceof ActionMode && isFieldEnabled((ActionMode) item))
				|| (item instanceof TransactionSigningScreen && isApplicationReady((TransactionSigningScreen) item))
				|| (item instanceof SecureChannelScreen && hasMultiAppSelection());
	}

	private static int countUsableApplications() {
		final Vector items = FlowManager.getActiveFlow().getApplications().getApplications();
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (isUsable(items.elementAt(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The usable application whose name (action id, TDS message or secure channel id) is the
	 * configured launchAtStartup, or null.
	 */
	private static Object startupApplication() {
		final ApplicationList list = FlowManager.getActiveFlow().getApplications();
		final String name = list.getLaunchAtStartup();
		// A null or empty launchAtStartup skips the loop and gives null. The first usable match
		// wins, and an unusable entry with the same name is passed over.
		for (int i = 0; !isNullOrEmpty(name) && i < list.getApplications().size(); i++) {
			final Object item = list.getApplications().elementAt(i);
			final String itemName = item instanceof ActionMode ? ((ActionMode) item).getActionText()
					: item instanceof TransactionSigningScreen ? ((TransactionSigningScreen) item).getMessage()
					: item instanceof SecureChannelScreen ? ((SecureChannelScreen) item).getId() : null;
			if (name.equals(itemName) && isUsable(item)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The first stored activated instance other than the selected one: its password protects a
	 * new instance too.
	 */
	private static Upload passwordInstance() {
		final Vector queue = StorageManager.getInstance().getDeviceStore().getQueue();
		for (int i = 0; i < queue.size(); i++) {
			final Upload upload = (Upload) queue.elementAt(i);
			final ActivationKey key = StorageManager.toDevice(upload);
			// Compared by reference, so the selected upload is never its own password source.
			if (upload != FlowManager.getInstance().getSelectedItem() && key != null && key.isModeOneOrThree()) {
				return upload;
			}
		}
		return null;
	}

	/* -- crypto and protocol wrappers -- */

	public static byte[] deriveKeyLong(byte[] input, byte[] salt) {
		return Pbkdf2KeyDerivation.deriveKey(salt, input, 1024, 32);
	}

	/** The X coordinate of an ECDH result point, the input of the shared secret digest. */
	public static byte[] xCoordinate(ECPoint point) {
		// The point is normalized first, because affine coordinates are defined only on a
		// normalized point.
		return point.normalize().getAffineXCoord().getEncoded();
	}

	/** Activation from the static vector and the codes the user typed or scanned. */
	public static EncryptedResult activate(String staticVector, String serialSuffix, String activationCode, String reactivationCode, String activationPassword, String password, String deviceKey, byte[] dynamicVector) {
		return Credential.activate(staticVector, serialSuffix, activationCode, reactivationCode, activationPassword, password, null, false, false, deviceKey, dynamicVector);
	}

	/** Activation from the activation data of a server (XFAD, XERC). */
	public static EncryptedResult activateWithActivationData(String xfad, String xerc, String activationPassword, String passphrase, String password, String deviceKey, byte[] dynamicVector) {
		return Credential.activateOffline(xfad, xerc, activationPassword, passphrase, password, null, false, false, deviceKey, dynamicVector);
	}

	/**
	 * The config static vector, stored wrapped under the URLEncryption key, made usable.
	 */
	public static byte[] unwrapStaticVector(byte[] staticVector, String wrapKey) {
		return CryptoUtils.aesCipher(false, hexToBytes(wrapKey), staticVector, null);
	}

	/**
	 * The derivation code: the response of the post-activation crypto application to the
	 * challenge, if any. A null password means the cached one.
	 */
	public static String computeDerivationCode(String password, String challenge) throws FlowException {
		final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
		// An empty challenge is sent as no data field at all.
		return signDataFields(mode, mode.getCryptoAppIndex(), password, isNullOrEmpty(challenge) ? null : new String[] { challenge }).getResponse();
	}

	/**
	 * Signs with crypto application appIndex of the selected instance: an OTP, or a signature of the
	 * data fields. A null password means the cached one; a given one is cached on success. An
	 * instance protected by a password refuses an empty one (none cached) or one with characters the
	 * password rule refuses, at no try. The new dynamic vector (counter, tries left) is stored on
	 * every outcome; a wrong password or a locked instance gives the error of the mode screen, a
	 * data field shorter than its minimum that field's error.
	 */
	public static LicenseKeyResult signDataFields(Screen mode, int appIndex, String password, String[] fields) throws FlowException {
		final Upload upload = FlowManager.getInstance().getSelectedItem();
		// A null password means the cached one, which may itself be missing. That is caught below
		// only for a protected instance.
		final String pin = password == null ? PasswordCache.getPassword() : password;
		if (ActivationBase.isPrimaryActivated(StorageManager.getCurrentDevice())) {
			if (isNullOrEmpty(pin)) {
				throw error(mode, "PasswordEmpty");
			}
			if (requiresAlphanumericPassword() && !isAlphanumeric(pin)) {
				throw error(mode, "PasswordCharactersInvalid");
			}
		}
		// The pin can still be null here for an unprotected instance.
		final LicenseKeyResult result = LicenseEngine.computeLicense(upload.getData(), upload.getDynamicVector(), FlowManager.getInstance().getServerTimeOffset(), appIndex, pin, null, false, null, false, fields, fields != null, KeyManager.getInstance().getKey(), null, false);
		// Stored before the status is checked, so a wrong password still uses up a try on disk.
		storeDynamicVector(upload, result.getData());
		// Statuses -4039 to -4037 are reported through the data fields: the first field that is
		// too short, else the status's own error.
		if (result.getStatus() >= -4039 && result.getStatus() <= -4037) {
			throw dataFieldError(mode, StorageManager.getCurrentDevice().findEntry(appIndex), fields, result.getStatus());
		}
		if (result.getStatus() != 0) {
			throw statusError(mode, result.getStatus(), false, result.getIndex());
		}
		// Only a password typed this time is cached, and only after success.
		if (password != null) {
			PasswordCache.setPassword(password);
		}
		return result;
	}

	/**
	 * Signs a scanned instance activation message with crypto application appIndex: its text is the
	 * data field when the application takes one.
	 */
	public static LicenseKeyResult signWithTransaction(String password, ActivationMessage message, int appIndex, Screen screen) throws FlowException {
		// The message text is the single data field.
		return signWithTransaction(password, new String[] { message.text }, appIndex, screen);
	}

	/**
	 * Signs a transaction message with crypto application appIndex: what it shows, its title, the
	 * values of its pairs and its free text, are the data fields when the application takes them.
	 */
	public static LicenseKeyResult signWithTransaction(String password, FormatDescriptor message, int appIndex, Screen screen) throws FlowException {
		// Data field order: the title, then each pair's value, then the free text. Null pairs are
		// skipped, and keys are not signed.
		final Vector shown = new Vector();
		if (message.getSecondary() != null) {
			shown.addElement(message.getSecondary().getSource());
		}
		for (int i = 0; message.getPairs() != null && i < message.getPairs().length; i++) {
			if (message.getPairs()[i] != null) {
				shown.addElement(message.getPairs()[i].getSecond().getSource());
			}
		}
		if (message.getPrimary() != null) {
			shown.addElement(message.getPrimary().getSource());
		}
		final String[] fields = new String[shown.size()];
		shown.copyInto(fields);
		return signWithTransaction(password, fields, appIndex, screen);
	}

	private static LicenseKeyResult signWithTransaction(String password, String[] fields, int appIndex, Screen screen) throws FlowException {
		final LicenseFeature feature = StorageManager.getCurrentDevice().findEntry(appIndex);
		// An application that takes no data field gets null, so it gives an OTP.
		return signDataFields(screen, appIndex, password, feature != null && feature.getFieldCount() > 0 ? fields : null);
	}

	/**
	 * The text of an encoded secure message (see ActivationMessage), its MAC checked and its payload
	 * decrypted with the message key of the selected instance; a wrong MAC gives
	 * TransactionMessageNotValid.
	 */
	public static String decodeSecureMessage(ActivationMessage message, SecureChannelScreen screen) throws FlowException {
		final byte[] bytes = hexToBytes(message.source);
		final byte[] key;
		try {
			key = ActivationMessage.messageKey(FlowManager.getInstance().getSelectedItem().getData(), message.license);
		} catch (ErrorCodeException e) {
			throw toErrorCodeResult(e.getErrorCode());
		}
		// The MAC is computed over all but the last 8 bytes of the source.
		if (!toHexString(ActivationMessage.mac(key, bytes, bytes.length - 8)).equals(message.mac)) {
			throw error(screen, "TransactionMessageNotValid");
		}
		// The decrypted payload is returned as hex.
		return toHexString(ActivationMessage.cipher(key, hexToBytes(message.keyId), hexToBytes(message.text)));
	}

	/**
	 * Checks the password of the stored instance a new instance will share. The tries left are
	 * stored; a wrong password or a locked instance gives the error of the mode screen.
	 */
	public static void checkSharedPassword(String password, Screen mode, boolean cache) throws FlowException {
		// Another activated instance must exist (hasOtherActivatedInstance), or upload is null.
		final Upload upload = passwordInstance();
		final Credential credential = loadCredential(upload);
		try {
			// Only the check matters here, so the storage key is wiped at once.
			CryptoUtil.clearBytes(checkStoredPassword(mode, upload, credential, password));
		} finally {
			// The keys are wiped even when the check throws.
			credential.clearKeys();
		}
		if (cache) {
			PasswordCache.setPassword(password);
		}
	}

	/**
	 * Changes the password of the selected instance: checks the three inputs with the change
	 * password screen's errors, checks the old password (a wrong one uses up a try), then stores the
	 * instance's keys under the new password and caches it.
	 */
	public static void changePassword(String oldPassword, String newPassword, String confirmation) throws FlowException {
		final ChangePasswordScreen screen = FlowManager.getActiveFlow().getServer().getChangePasswordScreen();
		// The instance's getOffset is the minimum length for both the old and the new password.
		final int minLength = StorageManager.getCurrentDevice().getOffset();
		checkNewPassword(screen, "Old", oldPassword, minLength);
		checkNewPassword(screen, "New", newPassword, minLength);
		// Checked only when confirmation is configured. newPassword is already known to be
		// non-empty.
		if (requiresConfirmation() && !newPassword.equals(confirmation)) {
			throw error(screen, "ConfirmationPasswordIncorrect");
		}
		final Upload upload = FlowManager.getInstance().getSelectedItem();
		final Credential credential = loadCredential(upload);
		try {
			// A wrong old password throws here after its try has been stored. Nothing has been
			// re-encrypted yet.
			final byte[] oldKey = checkStoredPassword(screen, upload, credential, oldPassword);
			// A token without a check value takes the next password it is given.
			CryptoUtil.clearBytes(credential.state.sessionMac);
			// With the check value cleared, this call accepts newPassword and gives its storage
			// key.
			final byte[] newKey = SessionKeyStore.checkPassword(newPassword, credential, KeyManager.getInstance().getKey()).key;
			// All three slots must move to the new key before the vector is stored, or a slot
			// stays under the old one.
			reencrypt(credential.state.encWorkingKey, oldKey, newKey);
			reencrypt(credential.state.encAltKey, oldKey, newKey);
			reencrypt(credential.state.encSecondaryKey, oldKey, newKey);
			CryptoUtil.clearBytes(oldKey);
			CryptoUtil.clearBytes(newKey);
			// The dynamic vector is rebuilt from the changed credential and saved.
			storeDynamicVector(upload, ActivationMessage.describeKey(credential));
		} finally {
			credential.clearKeys();
		}
		// Cleared, then set, so nothing of the old password stays cached.
		PasswordCache.clear();
		PasswordCache.setPassword(newPassword);
	}

	/**
	 * Appends the check digit (ISO 7064 MOD 11,10) to a decimal code.
	 */
	public static String generateCheckDigit(String code) throws ProtocolException {
		// The digit comes back as a character code and is appended as a char. A result of -1 gives
		// -4528.
		final byte digit = Credential.computeCheckDigit(code.getBytes(), code.length(), true);
		if (digit == -1) {
			throw new ProtocolException(-4528);
		}
		return code + (char) digit;
	}

	/**
	 * Checks the last character of a decimal code against the check digit of the rest.
	 */
	public static void validateCheckDigit(String code) throws ProtocolException {
		// An empty code throws StringIndexOutOfBoundsException. A wrong digit gives -4528, the
		// same status as a failed generation.
		final String body = code.substring(0, code.length() - 1);
		if (!generateCheckDigit(body).equals(code)) {
			throw new ProtocolException(-4528);
		}
	}

	/**
	 * The fields of a scanned code. Activation codes (and data fields when several are expected)
	 * are "key=value" pairs joined by '&' (an optional leading "...?" is skipped): serialnumber,
	 * activationcode, erc, userid, challenge, activationpassword and dtf1..dtf8 give SN, AC, ERC,
	 * USERID, CHALLENGE, ACTIVATION_PASSWORD and DTF1..DTF8. With a single expected field the whole
	 * text is DTF1. Anything else gives the mode's ImageInvalid.
	 */
	public static Hashtable parseQrCode(String text, int codeType, Screen mode, boolean multiple) throws FlowException {
		final Hashtable result = new Hashtable();
		// Empty text is invalid in either mode.
		if (isNullOrEmpty(text)) {
			throw error(mode, "ImageInvalid");
		}
		if (!multiple) {
			// The whole text is used as it is: not split and not URL-decoded.
			result.put("DTF1", text);
			return result;
		}
		// Without '?' the index is -1, so parsing starts at 0. Example:
		// "app?serialnumber=12&erc=3" gives SN "12" and ERC "3".
		final String[] pairs = splitText(text.substring(text.indexOf('?') + 1), "&");
		for (int i = 0; i < pairs.length; i++) {
			// A value that holds a raw '=' splits into three parts and is rejected. An encoded %3D
			// passes.
			final String[] pair = splitText(pairs[i], "=");
			// Keys match in any case. One unknown key rejects the whole code.
			final String key = pair.length == 2 ? qrKey(pair[0].toLowerCase()) : null;
			if (key == null) {
				throw error(mode, "ImageInvalid");
			}
			// A repeated key keeps its last value.
			result.put(key, urlDecode(pair[1]));
		}
		return result;
	}

	/**
	 * A copy of the action's output request, so the config's template keeps its placeholders.
	 */
	public static HttpRequest buildBaseParams(ActionMode action) {
		return action.getDataModel().getRequest().copy();
	}

	/**
	 * The action's output request with the OTP, the next OTP, both together as the encrypted
	 * parameter, and the first data field as the challenge.
	 */
	public static HttpRequest buildSignedParams(ActionMode action, String otp, String nextOtp, String[] dataFields) {
		final HttpRequest request = buildBaseParams(action);
		setRequestParam(request, "%_OTP_%", otp);
		setRequestParam(request, "%_NextOTP_%", nextOtp);
		// Example: OTP "123456" and next OTP "654321" give "123456654321". Without a next OTP, the
		// OTP alone is used.
		setRequestParam(request, "%_EncryptedParam_%", nextOtp == null ? otp : otp + nextOtp);
		// Only the first data field is sent. A null value empties the placeholder.
		setRequestParam(request, "%_Challenge_%", dataFields != null && dataFields.length > 0 ? dataFields[0] : null);
		return request;
	}

	/**
	 * The pending transactions for the authentication OTP (TransactionList request). An empty
	 * list gives TDSListEmpty; null when the flow was paused meanwhile.
	 */
	public static Vector fetchTransactions(String otp) throws FlowException {
		final TransactionSigningScreen screen = getSigningScreen();
		final HttpRequest request = screen.getRequest().getRequest().copy();
		setRequestParam(request, "%_OTP_%", otp);
		final Hashtable reply = NetworkManager.getInstance().sendAndParse(request, screen);
		// A null reply means the flow paused during the request.
		if (reply == null) {
			return null;
		}
		final Vector list = (Vector) reply.get("TDS_LIST");
		if (list == null || list.isEmpty()) {
			throw error(screen, "TDSListEmpty");
		}
		return list;
	}

	/**
	 * A copy of the TransactionValidation request with the signature (%_OTP_%) and the transaction
	 * title (%_Challenge_%).
	 */
	public static HttpRequest buildValidationRequest(String otp, String title) {
		final HttpRequest request = getSigningScreen().getSettings().getRequest().copy();
		setRequestParam(request, "%_OTP_%", otp);
		setRequestParam(request, "%_Challenge_%", title);
		return request;
	}

	/**
	 * Sends the validation of a signed transaction; gives the server's message and the new pending
	 * list, if any. Never null.
	 */
	public static Hashtable validateTransaction(String otp, String title) throws FlowException {
		final Hashtable reply = NetworkManager.getInstance().sendAndParse(buildValidationRequest(otp, title), getSigningScreen());
		final Hashtable result = new Hashtable();
		if (reply != null && reply.get("MESSAGE") != null) {
			result.put("TDS_VALIDATION_MESSAGE", reply.get("MESSAGE"));
		}
		if (reply != null && reply.get("TDS_LIST") != null) {
			result.put("TDS_VALIDATION_NEW_PENDING_TRANSACTION", reply.get("TDS_LIST"));
		}
		return result;
	}

	/**
	 * Client keys of a secure registration: a P-256 key pair, the IV the server encrypts with, the
	 * IV of the nonce sent back (salt) and the secret derived from the activation password.
	 */
	public static KeyMaterial createKeyMaterial(String activationPassword) throws ProtocolException {
		return keyMaterial(activationPassword, true);
	}

	/** As createKeyMaterial, with the legacy (non-mixed) derivation of the secret. */
	public static KeyMaterial createLegacyKeyMaterial(String activationPassword) throws ProtocolException {
		return keyMaterial(activationPassword, false);
	}

	/**
	 * Opens a registration reply: the server public key (encrypted under the secret with the
	 * server IV) gives the ECDH shared secret, which decrypts XFAD, XERC and the nonce; the nonce
	 * goes back encrypted with the client's second IV (salt).
	 */
	public static ServerReply verifyAndDecrypt(String privateKey, String secret, String serverPublicKey, String nonce, String xfad, String xerc, String salt, String initialVector) throws ProtocolException {
		final ECDomainParameters domain = p256();
		final byte[] iv = hexToBytes(initialVector);
		// The server key is decrypted with the activation-password secret and the server IV. It
		// holds X and Y without a prefix.
		final byte[] point = CryptoUtils.aesCipher(false, hexToBytes(secret), hexToBytes(serverPublicKey), iv);
		final byte[] encoded = new byte[point.length + 1];
		// Prefix 4 marks an uncompressed SEC 1 point, as decodePoint expects: 64 bytes of X and Y
		// become 65.
		encoded[0] = 4;
		System.arraycopy(point, 0, encoded, 1, point.length);
		final byte[] shared = CryptoUtils.deriveSharedSecret(
				new ECPrivateKeyParameters(new BigInteger(1, hexToBytes(privateKey)), domain),
				new ECPublicKeyParameters(domain.getCurve().decodePoint(encoded), domain));
		// XFAD, XERC and the nonce all use the shared secret and the server IV.
		final String data = new String(CryptoUtils.processCipher(false, shared, hexToBytes(xfad), iv));
		// An empty XERC stays null.
		final String hint = isNullOrEmpty(xerc) ? null : new String(CryptoUtils.processCipher(false, shared, hexToBytes(xerc), iv));
		final byte[] plainNonce = CryptoUtils.processCipher(false, shared, hexToBytes(nonce), iv);
		// The nonce goes back encrypted under the client's salt IV, in hex, together with the
		// salt.
		return new ServerReply(data, hint, toHexString(CryptoUtils.processCipher(true, shared, plainNonce, hexToBytes(salt))), salt);
	}

	/* -- error results -- */

	/**
	 * The dialog of an error; a fatal one ends the app when dismissed.
	 */
	public static Failure createErrorResult(FlowException e, boolean fatal) {
		final Failure failure = new Failure(e);
		failure.setFatal(fatal);
		return failure;
	}

	/** An alert with a server's message. */
	public static Failure wrapString(String message) {
		return new Failure(message);
	}

	/** General's InternalError with the status as %_ErrorCode_%. */
	public static FlowException toErrorCodeResult(int status) {
		// Only the first %_ErrorCode_% in General's text is filled.
		return new FlowException("InternalError", replaceFirstN(FlowManager.getActiveFlow().getDevice().getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(status)));
	}

	/** The mode screen's error for an activation status. */
	public static FlowException toResultWithRetry(Screen mode, StatusResult result, int triesLeft) {
		return statusError(mode, result.getResultCode(), false, triesLeft);
	}

	/**
	 * The error of a scanned message's status: a message that does not parse is an invalid image,
	 * any other fault an altered message. Kind 0 is a licence message, 1 an instance activation
	 * message, 3 a transaction message.
	 */
	public static FlowException toResultWithCode(Screen screen, int status, byte kind) {
		final String prefix = kind == 0 ? "MultiDeviceLicenseActivationMessage" : kind == 1 ? "MultiDeviceInstanceActivationMessage" : "TransactionMessage";
		// Example: kind 1 and -4068 give MultiDeviceInstanceActivationMessageImageNotValid. Any
		// kind other than 0 or 1 uses the transaction prefix.
		return error(screen, prefix + (status <= -4067 && status >= -4069 ? "ImageNotValid" : "SignatureNotValid"));
	}

	/**
	 * Stores the new dynamic vector of an activation on the selected instance (also on failure: it
	 * holds the tries left), then throws the mode screen's error for a non-zero status; with an
	 * activation password a wrong code means a wrong activation password.
	 */
	public static void handleResult(Screen mode, EncryptedResult result, boolean activationPassword, int triesLeft, byte kind) throws FlowException {
		// Stored first, so a failed try is still counted on disk.
		storeDynamicVector(FlowManager.getInstance().getSelectedItem(), result.getData());
		if (result.getStatus() != 0) {
			// The tries left shown come from the result itself.
			throw statusError(mode, result.getStatus(), activationPassword, result.getRetries());
		}
	}

	/**
	 * The data of a licence result is a new static vector. It is not stored here; the selected
	 * instance only takes its serial as name.
	 */
	public static void handleResult(Screen mode, LicenseResult result, boolean activationPassword, int triesLeft, byte kind) throws FlowException {
		if (result.getStatus() != 0) {
			throw statusError(mode, result.getStatus(), activationPassword, triesLeft);
		}
		// named after the licence's serial: with no dynamic vector yet, the current device is still the config's
		FlowManager.getInstance().getSelectedItem().setName(new ActivationKey(result.getData()).getText());
	}

	public static void handleResultWithMessage(Screen mode, EncryptedResult result, boolean activationPassword, String activationData, int triesLeft, byte kind) throws FlowException {
		handleResult(mode, result, activationPassword, triesLeft, kind);
	}

	/** Status of a wrong password (tries left in the result) and of a locked instance. */
	private static final int PASSWORD_WRONG = -4025;

	private static final int PASSWORD_LOCKED = -4026;

	private static FlowException error(Screen screen, String key) {
		return new FlowException(key, errorText(screen, key));
	}

	/**
	 * The screen's text of the error, or General's when the screen has none.
	 */
	private static String errorText(Screen screen, String key) {
		// The key must exist on the screen or in General.
		final CaptionItem item = screen.getError(key);
		return (item != null ? item : FlowManager.getActiveFlow().getDevice().getError(key)).getText();
	}

	/**
	 * The error of a status of the token core: the activation input errors, a wrong password
	 * (with the tries left), a locked or not activated instance, else General's InternalError.
	 */
	private static FlowException statusError(Screen screen, int status, boolean activationPassword, int triesLeft) {
		// Any status not listed becomes InternalError with its number.
		final String key;
		switch (status) {
		case -4001: case -4002: case -4017: case -4018:
			key = "StaticVectorIncorrectLength";
			break;
		case -4003: case -4019:
			key = "StaticVectorIncorrectFormat";
			break;
		case -4009:
			key = "SerialNumberSuffixEmpty";
			break;
		case -4010:
			key = "SerialNumberSuffixIncorrectLength";
			break;
		case -4011:
			key = "ActivationCodeEmpty";
			break;
		case -4012:
			key = "ActivationCodeIncorrectLength";
			break;
		case -4013:
			key = "ActivationCodeIncorrectFormat";
			break;
		case -4023:
			key = activationPassword ? "ActivationPasswordInvalid" : "ActivationCodeInvalid";
			break;
		case -4014:
			key = "EventReactivationCounterIncorrectLength";
			break;
		case -4015:
			key = "EventReactivationCounterIncorrectFormat";
			break;
		case -4016:
			key = "EventReactivationCounterInvalid";
			break;
		case -4021: case -4022:
			key = "ActivationPasswordInvalid";
			break;
		case -4044:
			key = "DataFieldsCharactersInvalid";
			break;
		case -4065:
			key = "DataFieldsNotContiguous";
			break;
		case ActivationClient.LICENSE_INCORRECT:
			key = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
			break;
		case ActivationClient.DEVICE_ID_INCORRECT:
			key = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
			break;
		case PASSWORD_WRONG:
			// Only the first %_RemainingTries_% is filled.
			return new FlowException("PasswordWrong", replaceFirstN(errorText(screen, "PasswordWrong"), "%_RemainingTries_%", Integer.toString(triesLeft)));
		case PASSWORD_LOCKED: case -4024: case -4031:
			key = "ApplicationLocked";
			break;
		default:
			return toErrorCodeResult(status);
		}
		return error(screen, key);
	}

	/**
	 * The error of the first data field shorter than its minimum (a missing field counts as empty),
	 * else the status's.
	 */
	private static FlowException dataFieldError(Screen screen, LicenseFeature feature, String[] fields, int status) {
		for (int i = 0; i < feature.getFieldCount(); i++) {
			final int minLength = getFieldLimit(feature, i);
			// Example: minimum 4 and a first field "12" give DataField1TooShort with %_MinLength_%
			// set to 4.
			if ((fields == null || i >= fields.length || fields[i] == null ? 0 : fields[i].length()) < minLength) {
				return new FlowException("DataField" + (i + 1) + "TooShort", replaceFirstN(errorText(screen, "DataField" + (i + 1) + "TooShort"), "%_MinLength_%", Integer.toString(minLength)));
			}
		}
		// No field is too short, so the status's own error is used, with no tries count.
		return statusError(screen, status, false, 0);
	}

	private static void storeDynamicVector(Upload upload, byte[] dynamicVector) {
		// A null vector means nothing changed, so nothing is saved.
		if (dynamicVector != null) {
			upload.setDynamicVector(dynamicVector);
			StorageManager.getInstance().save();
		}
	}

	/**
	 * Checks a password against a stored instance and stores its tries left; gives the storage key.
	 */
	private static byte[] checkStoredPassword(Screen screen, Upload upload, Credential credential, String password) throws FlowException {
		final CipherResult result = SessionKeyStore.checkPassword(password, credential, KeyManager.getInstance().getKey());
		// Stored whatever the outcome, so the try counter on disk follows every check.
		storeDynamicVector(upload, ActivationMessage.describeKey(credential));
		if (result.getStatus() != 0) {
			throw statusError(screen, result.getStatus(), false, result.getIndex());
		}
		// The caller must clear the returned key.
		return result.key;
	}

	private static Credential loadCredential(Upload upload) throws FlowException {
		try {
			return ActivationMessage.load(upload.getData(), upload.getDynamicVector());
		} catch (ErrorCodeException e) {
			throw toErrorCodeResult(e.getErrorCode());
		}
	}

	/**
	 * Checks an old or new password of the change password screen: not empty, long enough,
	 * alphanumeric when General asks for it.
	 */
	private static void checkNewPassword(ChangePasswordScreen screen, String which, String password, int minLength) throws FlowException {
		// Emptiness is checked before length, so an empty password reports Empty, not TooShort.
		if (isNullOrEmpty(password)) {
			throw error(screen, which + "PasswordEmpty");
		}
		if (password.length() < minLength) {
			throw new FlowException(which + "PasswordTooShort", replaceFirstN(errorText(screen, which + "PasswordTooShort"), "%_MinLength_%", Integer.toString(minLength)));
		}
		if (requiresAlphanumericPassword() && !isAlphanumeric(password)) {
			throw error(screen, which + "PasswordCharactersInvalid");
		}
	}

	/**
	 * Re-encrypts a 16-byte key slot (AES-CBC) from the old storage key to the new one; an unused
	 * (all zero) slot stays as it is.
	 */
	private static void reencrypt(byte[] slot, byte[] oldKey, byte[] newKey) {
		// Unused slots are skipped so they stay all zero and still read as unused.
		if (isAllZero(slot)) {
			return;
		}
		final byte[] plain = CryptoUtil.decryptWithMode((byte) 3, (byte) 2, oldKey, null, slot).getOutput();
		// Only the first 16 bytes of the new ciphertext, one block, go back into the slot.
		System.arraycopy(CryptoUtil.encryptWithMode((byte) 3, (byte) 2, newKey, null, plain).getOutput(), 0, slot, 0, 16);
		// The plain key is wiped right after use.
		CryptoUtil.clearBytes(plain);
	}

	private static String qrKey(String name) {
		// Pairs of a code key and its result key, so i steps by 2.
		final String[] names = { "serialnumber", "SN", "activationcode", "AC", "erc", "ERC", "userid", "USERID", "challenge", "CHALLENGE", "activationpassword", "ACTIVATION_PASSWORD" };
		for (int i = 0; i < names.length; i += 2) {
			if (names[i].equals(name)) {
				return names[i + 1];
			}
		}
		// Only dtf1 to dtf8 are accepted; dtf0, dtf9 and dtf10 give null.
		return name.length() == 4 && name.startsWith("dtf") && name.charAt(3) >= '1' && name.charAt(3) <= '8' ? name.toUpperCase() : null;
	}

	private static ECDomainParameters p256() {
		// prime256v1 is the X9.62 name of NIST P-256.
		final X9ECParameters curve = X962NamedCurves.getByName("prime256v1");
		return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
	}

	private static KeyMaterial keyMaterial(String activationPassword, boolean mixed) {
		final AsymmetricCipherKeyPair pair = CryptoUtils.generateKeyPair();
		final ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
		final BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
		// The public key is X then Y, 32 bytes each. The private key is padded to 32 bytes so its
		// leading zeros are kept. The two random 16-byte values are the two IVs.
		return new KeyMaterial(toHexString(q.getAffineXCoord().getEncoded()) + toHexString(q.getAffineYCoord().getEncoded()),
				toHexString(CryptoUtils.randomBytes(16)),
				toHexString(BigIntegers.asUnsignedByteArray(32, d)),
				toHexString(CryptoUtils.deriveSeed(activationPassword, mixed)),
				toHexString(CryptoUtils.randomBytes(16)));
	}

	/* ---- end of utilities ---- */

	/* ---- Screen builders ---- */

	/**
	 * Main list (1): the configured applications in order (action 100+i, TDS 8, secure channel 28,
	 * help page 600+i, separators and texts), then settings (9); back (0) leaves or opens the
	 * instance list. Shaking or a long press asks for the enable dialog (20).
	 */
	public static Descriptor buildConfirmScreen() {
		final ApplicationList list = FlowManager.getActiveFlow().getApplications();
		final Descriptor d = newScreen(list, 1);
		d.setLocked(true);
		final Vector items = list.getApplications();
		for (int i = 0; i < items.size(); i++) {
			final Object item = items.elementAt(i);
			if (item instanceof ActionMode) {
				if (isFieldEnabled((ActionMode) item)) {
					// 100+i counts every list entry, including skipped, separator and text
					// entries, so i is the position of the item in the config list.
					addRow(d, ((Screen) item).getModel(), 100 + i);
				}
			} else if (item instanceof TransactionSigningScreen) {
				if (isApplicationReady((TransactionSigningScreen) item)) {
					// Every transaction signing entry gives action 8. getSigningScreen finds the
					// screen through the configured application index.
					addRow(d, ((Screen) item).getModel(), 8);
				}
			} else if (item instanceof SecureChannelScreen) {
				if (hasMultiAppSelection()) {
					addRow(d, ((Screen) item).getModel(), 28);
				}
			} else if (item instanceof OfflineHelpScreen) {
				// 600+i, where i counts every list entry.
				addRow(d, ((Screen) item).getModel(), 600 + i);
			} else if (item instanceof Separator) {
				d.addChild(new SeparatorComponent((Separator) item));
			} else if (item instanceof TextSeparator) {
				addText(d, ((TextSeparator) item).getItem());
			}
		}
		addEnableRow(d);
		addRow(d, FlowManager.getActiveFlow().getServer().getModel(), 9);
		addButton(d, list, isInstanceSelectionEnabled() ? "Back" : "Exit", 0);
		return d;
	}

	/**
	 * Settings (2): the configured entries in order, each with the action FlowManager gives it;
	 * help pages are 700+i. Back is 0.
	 */
	public static Descriptor buildSettingsScreen() {
		final SettingsScreen settings = FlowManager.getActiveFlow().getServer();
		final Descriptor d = newScreen(settings, 2);
		final Vector items = settings.getScreens();
		for (int i = 0; i < items.size(); i++) {
			final Object item = items.elementAt(i);
			if (item instanceof ChangePasswordScreen) {
				addRow(d, ((Screen) item).getModel(), 11);
			} else if (item instanceof InstanceInfoScreen) {
				addRow(d, ((Screen) item).getModel(), 12);
			} else if (item instanceof ProviderInfoScreen) {
				addRow(d, ((Screen) item).getModel(), 13);
			} else if (item instanceof ReactivationHolder) {
				addRow(d, ((ReactivationHolder) item).getItem(), 14);
			} else if (item instanceof OfflineTimeSyncScreen) {
				addRow(d, ((Screen) item).getModel(), 15);
			} else if (item instanceof OnlineTimeSyncScreen) {
				addRow(d, ((Screen) item).getModel(), 16);
			} else if (item instanceof RenameInstanceScreen) {
				addRow(d, ((Screen) item).getModel(), 19);
			} else if (item instanceof DeleteInstanceScreen) {
				addRow(d, ((Screen) item).getModel(), 26);
			} else if (item instanceof TokenDerivationScreen) {
				addRow(d, ((Screen) item).getModel(), 27);
			} else if (item instanceof LanguageScreen) {
				addRow(d, ((Screen) item).getModel(), 400);
			} else if (item instanceof OfflineHelpScreen) {
				// 700+i, where i counts every settings entry.
				addRow(d, ((Screen) item).getModel(), 700 + i);
			} else if (item instanceof TextSeparator) {
				addText(d, ((TextSeparator) item).getItem());
			}
		}
		addButton(d, settings, "Back", 0);
		return d;
	}

	/**
	 * Change password (3): old password 0, new password 1 and its confirmation 14.
	 */
	public static Descriptor buildPasswordScreen() {
		final ChangePasswordScreen screen = FlowManager.getActiveFlow().getServer().getChangePasswordScreen();
		final Descriptor d = newScreen(screen, 3);
		addField(d, screen, "OldPassword", 0, false, true, false, null);
		addField(d, screen, "NewPassword", 1, false, true, false, null);
		if (requiresConfirmation()) {
			// Input 14 exists only when General asks for confirmation.
			addField(d, screen, "ConfirmationPassword", 14, false, true, false, null);
		}
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Cancel", 0);
		return d;
	}

	/**
	 * Instance information (4): one record per instance, as buildDeviceMap or getCurrentStatus
	 * made them. Any action returns to the settings.
	 */
	public static Descriptor buildInstanceInfoScreen(final Vector infos) {
		final InstanceInfoScreen screen = FlowManager.getActiveFlow().getServer().getInstanceInfoScreen();
		final Descriptor d = newScreen(screen, 4);
		for (int i = 0; i < infos.size(); i++) {
			d.addChild((ScreenComponent) infos.elementAt(i));
		}
		addButton(d, screen, "OK", 0);
		return d;
	}

	/**
	 * The information record of one stored instance.
	 */
	public static CommandGroup buildDeviceMap(final Upload upload) {
		return buildDeviceInfo(upload.getName(), StorageManager.toDevice(upload), StorageManager.getInstance().getDeviceStore().getTime(upload.isBuiltIn()));
	}

	/**
	 * The information record of the current instance.
	 */
	public static CommandGroup getCurrentStatus() {
		final Upload upload = FlowManager.getInstance().getSelectedItem();
		return buildDeviceInfo(upload == null ? null : upload.getName(), StorageManager.getCurrentDevice(), FlowManager.getInstance().getServerTimeOffset());
	}

	/**
	 * EULA decision (5): the first child names the EULA file, shown with Accept (17) and
	 * Decline (0).
	 */
	public static Descriptor buildDecisionScreen() {
		final EulaScreen eula = FlowManager.getActiveFlow().getTransactions();
		final Descriptor d = newScreen(eula, 5);
		d.addChild(new StyledText(eula.getFileName(), eula.getTextStyle()));
		addButton(d, eula, "Accept", 17);
		addButton(d, eula, "Decline", 0);
		return d;
	}

	/**
	 * Provider information (13). Any action returns to the settings.
	 */
	public static Descriptor buildProviderScreen() {
		final ProviderInfoScreen screen = FlowManager.getActiveFlow().getServer().getProviderInfoScreen();
		final Descriptor d = newScreen(screen, 13);
		addText(d, screen.getLabel("ProviderInfo"));
		addButton(d, screen, "OK", 0);
		return d;
	}

	/**
	 * Offline time synchronisation (22): date and time pickers (input 10) set to the current server
	 * time. OK (17) saves, Cancel (0) does not.
	 */
	public static Descriptor buildTimeScreen() {
		final OfflineTimeSyncScreen screen = FlowManager.getActiveFlow().getServer().getOfflineTimeSyncScreen();
		final Descriptor d = newScreen(screen, 22);
		// Server time in milliseconds, whole seconds only. Example: device 1000.5 s and offset 10
		// give 1010000.
		d.addChild(new TimedCommand(screen.getLabel("ServerTime"), (System.currentTimeMillis() / 1000 + FlowManager.getInstance().getServerTimeOffset()) * 1000));
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Cancel", 0);
		return d;
	}

	/**
	 * Instance list (29): stored instance i is 300+i. Outside a step it also offers the built-in
	 * instance (21), the enable dialog (20) and a new instance (25), and back (0) leaves the app.
	 */
	public static Descriptor buildInstanceScreen() {
		final InstanceSelectionScreen screen = FlowManager.getActiveFlow().getConnection();
		final Descriptor d = newScreen(screen, 29);
		final DeviceStore store = StorageManager.getInstance().getDeviceStore();
		final Vector queue = store.getQueue();
		for (int i = 0; i < queue.size(); i++) {
			// 300+i is the position in the store queue.
			addRow(d, namedRow(screen, "InstanceList", ((Upload) queue.elementAt(i)).getName()), 300 + i);
		}
		// A current state means the list is shown inside a step (Back); otherwise it is the start
		// screen (Exit).
		final boolean inStep = FlowManager.getInstance().getCurrentState() != null;
		if (!inStep) {
			d.setLocked(true);
			if (store.getCurrent() != null) {
				// Offered only when the store holds a built-in instance.
				addRow(d, namedRow(screen, "InstanceList", store.getCurrent().getName()), 21);
			}
			addEnableRow(d);
			addRow(d, screen.getModel(), 25);
		}
		addButton(d, screen, inStep ? "Back" : "Exit", 0);
		return d;
	}

	/**
	 * Rename (30): the new name (input 13), prefilled with the current one.
	 */
	public static Descriptor buildRenameScreen() {
		final RenameInstanceScreen screen = FlowManager.getActiveFlow().getServer().getRenameScreen();
		final Descriptor d = newScreen(screen, 30);
		addField(d, screen, "RenameInstance", 13, false, false, false, FlowManager.getInstance().getSelectedItem().getName());
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Cancel", 0);
		return d;
	}

	/**
	 * Language (31): language i of FlowManager.getLanguages() is 400+i. Back is 0.
	 */
	public static Descriptor buildLanguageScreen() {
		final LanguageScreen screen = FlowManager.getActiveFlow().getServer().getLanguageScreen();
		final Descriptor d = newScreen(screen, 31);
		final String[][] entries = FlowManager.getInstance().getLanguages();
		for (int i = 0; i < entries.length; i++) {
			// entries[i][1] is the shown name.
			addRow(d, namedRow(screen, "LanguageList", entries[i][1]), 400 + i);
		}
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * Help page (43, 44 or 45, as given): the texts of the offline help page and back (0).
	 */
	public static Descriptor buildListScreen(final OfflineHelpScreen screen, final int id) {
		final Descriptor d = newScreen(screen, id);
		final Vector texts = screen.getComponents().getItems();
		for (int i = 0; i < texts.size(); i++) {
			addText(d, (Instance) texts.elementAt(i));
		}
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * The enable dialog: its answer goes to FlowManager.handleEvent, 17 for yes and 0 for no.
	 */
	public static ChoiceGroup buildEnableDialog() {
		final EnableScreen screen = FlowManager.getActiveFlow().getDevice().getEnableScreen();
		final ChoiceGroup group = new ChoiceGroup(screen.getLabel("EnableMessage").getText());
		group.addChoice(screen.getButton("OK").getText(), 17);
		group.addChoice(screen.getButton("Cancel").getText(), 0);
		return group;
	}

	/**
	 * Activation method menu (20): online 1, offline 2, QR code 3 (or multi-device 4 in the
	 * multi-device step), online help 24, help page 500+i. Back is 0.
	 */
	public static Descriptor buildEventScreen() {
		final ActivationModes modes = FlowManager.getActiveFlow().getActivation();
		final Descriptor d = newScreen(modes, 20);
		// In the multi-device step only multi-device, help and text entries are listed.
		final boolean multiDevice = FlowManager.getInstance().getCurrentState() instanceof LicenseActivationStep;
		final Vector items = modes.getModes();
		for (int i = 0; i < items.size(); i++) {
			final Object item = items.elementAt(i);
			if (item instanceof AutoActivationMode && !multiDevice) {
				addRow(d, ((Screen) item).getModel(), 1);
			} else if (item instanceof ManualActivationMode && !multiDevice) {
				addRow(d, ((Screen) item).getModel(), 2);
			} else if (item instanceof QrActivationMode && !multiDevice) {
				addRow(d, ((Screen) item).getModel(), 3);
			} else if (item instanceof MultiDeviceActivationMode && multiDevice) {
				addRow(d, ((Screen) item).getModel(), 4);
			} else if (item instanceof OnlineHelpHolder) {
				addRow(d, ((OnlineHelpHolder) item).getHelpItem(), 24);
			} else if (item instanceof OfflineHelpScreen) {
				// 500+i, where i counts every mode entry.
				addRow(d, ((Screen) item).getModel(), 500 + i);
			} else if (item instanceof TextSeparator) {
				addText(d, ((TextSeparator) item).getItem());
			}
		}
		addButton(d, modes, "Back", 0);
		return d;
	}

	/**
	 * Offline activation (9), empty.
	 */
	public static Descriptor buildEmptyScreen() {
		return buildRegistrationScreen(null, null, null, null, null);
	}

	/**
	 * Offline activation (9): serial number suffix 9, activation code 3, ERC 8, user id 4,
	 * challenge 11, and the password 2 (with 14) unless it has its own screen (32).
	 */
	public static Descriptor buildRegistrationScreen(final String serial, final String activationCode, final String erc, final String userId, final String challenge) {
		final ManualActivationMode mode = FlowManager.getActiveFlow().getActivation().getManual();
		final Descriptor d = newScreen(mode, 9);
		// The serial suffix is the only numeric input of this screen.
		addField(d, mode, "SerialNumberSuffix", 9, true, false, false, serial);
		addField(d, mode, "ActivationCode", 3, false, false, false, activationCode);
		if (mode.isErcSet()) {
			addField(d, mode, "EventReactivationCounter", 8, false, false, false, erc);
		}
		if (mode.isUserIdentifierSet()) {
			addField(d, mode, "UserIdentifier", 4, false, false, false, userId);
		}
		if (needsChallenge()) {
			addField(d, FlowManager.getActiveFlow().getTokenDerivation(), "Challenge", 11, false, false, false, challenge);
		}
		// The instance's isRenewable decides whether a new password is asked here.
		if (StorageManager.getCurrentDevice().isRenewable() && !hasSplitPasswordInput(9)) {
			addPasswordFields(d, mode, "Password", "ConfirmationPassword");
		}
		addButton(d, mode, "OK", 17);
		addButton(d, mode, "Back", 0);
		return d;
	}

	/**
	 * Offline activation password (32): password 2 and its confirmation 14; back (0) returns to 9.
	 */
	public static Descriptor buildOfflinePasswordScreen() {
		final ManualActivationMode mode = FlowManager.getActiveFlow().getActivation().getManual();
		return buildPasswordOnlyScreen(mode, 32, "Password", "ConfirmationPassword");
	}

	/**
	 * Online activation (10), empty.
	 */
	public static Descriptor buildBackScreen() {
		return buildOnlineActivationScreen(null, null, null);
	}

	/**
	 * Online activation (10): registration identifier 7, authorization code 6 and activation
	 * password 5, as configured, prefilled with the given values.
	 */
	public static Descriptor buildOnlineActivationScreen(final String identifier, final String authorizationCode, final String activationPassword) {
		final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
		final Descriptor d = newScreen(mode, 10);
		if (mode.isRegistrationIdentifierSet()) {
			addField(d, mode, "Identifier", 7, false, false, false, identifier);
		}
		if (mode.isAuthorizationCodeSet()) {
			addField(d, mode, "AuthorizationCode", 6, false, false, false, authorizationCode);
		}
		if (mode.isActivationPasswordSet()) {
			addField(d, mode, "ActivationPassword", 5, false, true, false, activationPassword);
		}
		addButton(d, mode, "OK", 17);
		addButton(d, mode, "Back", 0);
		return d;
	}

	/**
	 * Online activation result (11): user id 4 when configured or sent (read-only when the server sent it), and the
	 * password 2 (with 14) when one is needed and has no screen of its own (33).
	 */
	public static Descriptor buildResultScreen(final String userId, final boolean passwordNeeded, final int passwordLength, final boolean userIdKnown) {
		final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
		final Descriptor d = newScreen(mode, 11);
		if (mode.isUserIdentifierSet() || userIdKnown) {
			// Read-only when the server sent the user id.
			addField(d, mode, "UserIdentifier", 4, false, false, userIdKnown, userId);
		}
		if (passwordNeeded && !hasSplitPasswordInput(11)) {
			addPasswordFields(d, mode, "Password", "ConfirmationPassword");
		}
		addButton(d, mode, "OK", 17);
		addButton(d, mode, "Back", 0);
		return d;
	}

	/**
	 * Online activation password (33): password 2 and its confirmation 14.
	 */
	public static Descriptor buildOnlinePasswordScreen(final String userId, final boolean passwordNeeded, final int passwordLength) {
		final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
		return buildPasswordOnlyScreen(mode, 33, "Password", "ConfirmationPassword");
	}

	/**
	 * QR code activation scan (15): the scanner for the configured image format.
	 */
	public static Descriptor buildFieldScreen() throws FlowException {
		return newScanner(15, FlowManager.getActiveFlow().getActivation().getQr().getImageFormat());
	}

	/**
	 * QR code activation (14): serial 9, activation code 3, ERC 8, user id 4, challenge 11,
	 * activation password 5 and the password 2 (with 14), as configured, prefilled from the scan.
	 */
	public static Descriptor buildActivationScreen(final Hashtable scanned, final boolean userIdLocked) {
		final QrActivationMode mode = FlowManager.getActiveFlow().getActivation().getQr();
		final Descriptor d = newScreen(mode, 14);
		// Without a camera the codes are typed, so their fields are shown even when not
		// configured.
		if (mode.isSerialNumberSet() || !FlowManager.getInstance().hasCamera()) {
			addField(d, mode, "SerialNumberSuffix", 9, false, false, false, scannedValue(scanned, "SN"));
			addField(d, mode, "ActivationCode", 3, false, false, false, scannedValue(scanned, "AC"));
			if (mode.isErcSet()) {
				addField(d, mode, "EventReactivationCounter", 8, false, false, false, scannedValue(scanned, "ERC"));
			}
		}
		if (mode.isUserIdentifierSet()) {
			addField(d, mode, "UserIdentifier", 4, false, false, userIdLocked, scannedValue(scanned, "USERID"));
		}
		if (needsChallenge()) {
			addField(d, FlowManager.getActiveFlow().getTokenDerivation(), "Challenge", 11, false, false, false, scannedValue(scanned, "CHALLENGE"));
		}
		if (mode.isActivationPasswordSet()) {
			addField(d, mode, "ActivationPassword", 5, false, true, false, scannedValue(scanned, "ACTIVATION_PASSWORD"));
		}
		if (StorageManager.getCurrentDevice().isRenewable() && !hasSplitPasswordInput(14)) {
			addPasswordFields(d, mode, "Password", "ConfirmationPassword");
		}
		addButton(d, mode, "OK", 17);
		addButton(d, mode, "Back", 0);
		return d;
	}

	/**
	 * QR code activation password (34): password 2 and its confirmation 14.
	 */
	public static Descriptor buildRetryScreen() {
		final QrActivationMode mode = FlowManager.getActiveFlow().getActivation().getQr();
		return buildPasswordOnlyScreen(mode, 34, "Password", "ConfirmationPassword");
	}

	/**
	 * Post-activation result (23): the response, the server's host code and the serial number,
	 * as configured. Any action goes on.
	 */
	public static Descriptor buildResultScreen(final String response, final String hostCode) {
		final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
		final Descriptor d = newScreen(mode, 23);
		d.setEnabled(mode.isSerialVisible());
		d.setLocked(true);
		addValue(d, mode, "ResultResponse", response, "ClipboardCopyResponse");
		if (!isNullOrEmpty(hostCode)) {
			addValue(d, mode, "ResultHostCode", hostCode, "ClipboardCopyHostCode");
		}
		if (mode.isHostCodeSet()) {
			addValue(d, mode, "SerialNumber", StorageManager.getCurrentDevice().getText(), null);
		}
		addButton(d, mode, "OK", 17);
		return d;
	}

	/**
	 * Multi-device licence message scan (36).
	 */
	public static Descriptor buildSubscreen() throws FlowException {
		return newScanner(36, FlowManager.getActiveFlow().getActivation().getMultiDevice().getImageFormat());
	}

	/**
	 * Multi-device device code (37): Next (17) scans the instance message, Cancel (0) quits.
	 */
	public static Descriptor buildDeviceCodeScreen(final String code) {
		final MultiDeviceActivationMode mode = FlowManager.getActiveFlow().getActivation().getMultiDevice();
		final Descriptor d = newScreen(mode, 37);
		d.setEnabled(mode.isEnabled());
		addText(d, mode.getLabel("MultiDeviceLicenseActivationSuccess"));
		addDynamic(d, mode, "DeviceCode", code, "ClipboardCopyResponse");
		addButton(d, mode, "Next", 17);
		addButton(d, mode, "Cancel", 0);
		return d;
	}

	/**
	 * Multi-device instance message scan (38).
	 */
	public static Descriptor buildWaitScreen() throws FlowException {
		return newScanner(38, FlowManager.getActiveFlow().getActivation().getMultiDevice().getImageFormat());
	}

	/**
	 * Multi-device password (39): the existing password 2, or a new password 2 with its
	 * confirmation 14.
	 */
	public static Descriptor buildVerifyScreen() {
		final MultiDeviceActivationMode mode = FlowManager.getActiveFlow().getActivation().getMultiDevice();
		// An existing password is verified instead of created, because the new instance shares it.
		if (hasOtherActivatedInstance()) {
			final Descriptor d = newScreen(mode, 39);
			addField(d, mode, "VerifyPassword", 2, false, true, false, null);
			addButton(d, mode, "OK", 17);
			addButton(d, mode, "Cancel", 0);
			return d;
		}
		return buildPasswordOnlyScreen(mode, 39, "CreatePassword", "CreatePasswordConfirmation");
	}

	/**
	 * Data fields (6): data field i+1 is input 100+i (prefilled and read-only when given), then
	 * the password 2 when needed. OK (17) signs, Back (0) returns.
	 */
	public static Descriptor buildDataFieldScreen(final ActionMode action, final String[] dataFields) {
		final Descriptor d = newScreen(action, 6);
		// The current instance must hold the action's application, or this throws.
		final int count = StorageManager.getCurrentDevice().findEntry(action.getCryptoAppIndex()).getFieldCount();
		for (int i = 0; i < count; i++) {
			// Given fields fill and lock the inputs, so dataFields must then hold at least count
			// entries.
			addField(d, action, "DataField" + (i + 1), 100 + i, false, false, dataFields != null, dataFields == null ? null : dataFields[i]);
		}
		if (needsPassword()) {
			addField(d, action, "Password", 2, false, true, false, null);
		}
		addButton(d, action, "OK", 17);
		addButton(d, action, "Back", 0);
		return d;
	}

	/**
	 * A scanner screen for the given image format; the caller sets its screen id.
	 */
	public static Descriptor newScreenWithId(final int imageFormat) {
		final Descriptor d = new Descriptor();
		d.setVisible(true);
		// The image format is carried in the weight.
		d.setWeight(imageFormat);
		return d;
	}

	/**
	 * One-time password (17): response, host code and serial number as configured, and the time
	 * left. Action (10) sends the result when a URL is configured, OK (29) returns to the list.
	 */
	public static Descriptor buildDataScreen(final ActionMode action, final LicenseKeyResult result) {
		final ServerSettings output = action.getDataModel();
		final Descriptor d = newScreen(action, 17);
		d.setEnabled(output.isCentered());
		d.setLocked(true);
		addValue(d, action, "ResultResponse", result.getResponse(), "ClipboardCopyResponse");
		if (!isNullOrEmpty(result.getHostCode())) {
			addValue(d, action, "ResultHostCode", result.getHostCode(), "ClipboardCopyHostCode");
		}
		if (output.isSerialNumberDisplayed()) {
			addValue(d, action, "SerialNumber", StorageManager.getCurrentDevice().getText(), "ClipboardCopySerial");
		}
		addTimer(d, action, output.getTimeout());
		if (output.isRequestSet()) {
			addButton(d, action, "Action", 10);
		}
		addButton(d, action, "OK", 29);
		return d;
	}

	/**
	 * Transaction signing password (7): password 2.
	 */
	public static Descriptor buildPasswordInput() {
		final TransactionSigningScreen screen = getSigningScreen();
		final Descriptor d = newScreen(screen, 7);
		addField(d, screen, "Password", 2, false, true, false, null);
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * Pending transactions (12): transaction i is 200+i. Back is 0.
	 */
	public static Descriptor buildTdsListScreen(final Vector transactions) {
		final TransactionSigningScreen screen = getSigningScreen();
		final Descriptor d = newScreen(screen, 12);
		for (int i = 0; i < transactions.size(); i++) {
			// 200+i is the position in the pending list.
			addRow(d, namedRow(screen, "TDSList", ((PendingTransaction) transactions.elementAt(i)).getTitle()), 200 + i);
		}
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * Transaction details (8): the visible cells and the password 2 when needed. OK (17) signs,
	 * Back (0) returns to the list.
	 */
	public static Descriptor buildTransactionDetails(final PendingTransaction transaction) {
		final TransactionSigningScreen screen = getSigningScreen();
		final Descriptor d = newScreen(screen, 8);
		final Vector cells = transaction.getFields();
		for (int i = 0; i < cells.size(); i++) {
			final Cell cell = (Cell) cells.elementAt(i);
			if (!cell.isHidden()) {
				final Instance text = styledText(screen, "TDSDetails", cell.getText());
				// The style is copied before bold and italic are changed, so the screen's shared
				// style stays the same for the other cells.
				text.setValues(text.getValues().copy());
				text.getValues().setBold(cell.isBold());
				text.getValues().setItalic(cell.isItalic());
				addText(d, text);
			}
		}
		if (needsPassword()) {
			addField(d, screen, "Password", 2, false, true, false, null);
		}
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * Transaction signature (19): response, host code and the time left. Action (10) sends it for
	 * validation.
	 */
	public static Descriptor buildSignatureScreen(final LicenseKeyResult result) {
		final TransactionSigningScreen screen = getSigningScreen();
		final Descriptor d = newScreen(screen, 19);
		d.setEnabled(screen.getSettings().isCentered());
		d.setLocked(true);
		addValue(d, screen, "ResultResponse", result.getResponse(), "ClipboardCopyResponse");
		if (!isNullOrEmpty(result.getHostCode())) {
			addValue(d, screen, "ResultHostCode", result.getHostCode(), "ClipboardCopyHostCode");
		}
		addTimer(d, screen, screen.getSettings().getTimeout());
		addButton(d, screen, "Action", 10);
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * Secure channel message scan (40).
	 */
	public static Descriptor buildInfoScreen() throws FlowException {
		return newScanner(40, getSecureChannelScreen().getImageFormat());
	}

	/**
	 * Secure channel transaction password (41): the transaction, the warning and password 2.
	 */
	public static Descriptor buildPasswordMessage(final FormatDescriptor message) {
		final SecureChannelScreen screen = getSecureChannelScreen();
		final Descriptor d = newScreen(screen, 41);
		addMessage(d, screen, message);
		addText(d, screen.getLabel("WarningMessage"));
		addField(d, screen, "Password", 2, false, true, false, null);
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Cancel", 0);
		return d;
	}

	/**
	 * Secure channel result (42): the transaction, the response and the time left. In an
	 * app-to-app transaction OK (17) answers and Cancel (0) cancels; otherwise OK (29) returns to
	 * the list.
	 */
	public static Descriptor buildResultMessage(final FormatDescriptor message, final LicenseKeyResult result, final boolean inTransaction) {
		final SecureChannelScreen screen = getSecureChannelScreen();
		final Descriptor d = newScreen(screen, 42);
		addMessage(d, screen, message);
		if (result != null) {
			// Locked only outside an app-to-app transaction.
			if (!inTransaction) {
				d.setLocked(true);
			}
			addDynamic(d, screen, "ResultResponse", result.getResponse(), "ClipboardCopyResponse");
			addTimer(d, screen, screen.getTimeout());
		}
		if (inTransaction) {
			addText(d, screen.getLabel("PressOkMessage"));
			addButton(d, screen, "OK", 17);
			addButton(d, screen, "Cancel", 0);
		} else {
			addButton(d, screen, "OK", 29);
		}
		return d;
	}

	/**
	 * Derivation code input (18): challenge 11 and password 2, when needed.
	 */
	public static Descriptor buildChallengeScreen() {
		final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
		final Descriptor d = newScreen(mode, 18);
		if (needsChallenge()) {
			addField(d, mode, "Challenge", 11, false, false, false, null);
		}
		if (needsPassword()) {
			addField(d, mode, "Password", 2, false, true, false, null);
		}
		addButton(d, mode, "OK", 17);
		addButton(d, mode, "Back", 0);
		return d;
	}

	/**
	 * Derivation code (24). Any action returns to the settings.
	 */
	public static Descriptor buildFinalResultScreen(final String code) throws FlowException {
		final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
		final Descriptor d = newScreen(mode, 24);
		d.setLocked(true);
		addValue(d, mode, "ResultResponse", code, "ClipboardCopyResponse");
		addButton(d, mode, "OK", 17);
		return d;
	}

	/**
	 * A screen of the given id with the texts of the config screen, and the header colours,
	 * background and scaling of General's layout.
	 */
	private static Descriptor newScreen(final Screen screen, final int level) {
		final ThemeColors theme = FlowManager.getActiveFlow().getDevice().getStyle();
		final Descriptor d = new Descriptor();
		d.setLevel(level);
		d.setName(screen.getName());
		// Label and hint carry the portrait and landscape backgrounds.
		d.setLabel(screen.getBackground());
		d.setHint(screen.getBackgroundLandscape());
		d.setForeground(theme.getForeground());
		d.setBackground(theme.getHeaderBackground());
		d.setBorder(theme.getBackground());
		d.setTooltip(theme.getScaling());
		return d;
	}

	private static Descriptor newScanner(final int level, final int imageFormat) {
		final Descriptor d = newScreenWithId(imageFormat);
		d.setLevel(level);
		return d;
	}

	private static Descriptor buildPasswordOnlyScreen(final Screen screen, final int level, final String key, final String confirmationKey) {
		final Descriptor d = newScreen(screen, level);
		addPasswordFields(d, screen, key, confirmationKey);
		addButton(d, screen, "OK", 17);
		addButton(d, screen, "Back", 0);
		return d;
	}

	/**
	 * An input field; its index is the input id the flow reads back.
	 */
	private static void addField(final Descriptor d, final Screen screen, final String key, final int index, final boolean numeric, final boolean masked, final boolean readOnly, final String value) {
		d.addChild(new FormField(index, screen.getField(key), -1, numeric, masked, readOnly, value));
	}

	/**
	 * The password (2) and, when General asks for it, its confirmation (14).
	 */
	private static void addPasswordFields(final Descriptor d, final Screen screen, final String key, final String confirmationKey) {
		addField(d, screen, key, 2, false, true, false, null);
		if (requiresConfirmation()) {
			addField(d, screen, confirmationKey, 14, false, true, false, null);
		}
	}

	private static void addButton(final Descriptor d, final Screen screen, final String key, final int action) {
		d.addCommand(new ButtonSlot(screen.getButton(key), action));
	}

	private static void addRow(final Descriptor d, final NamedInstance model, final int action) {
		d.addChild(new ModelRequest(model, action));
	}

	private static void addText(final Descriptor d, final Instance text) {
		d.addChild(new LabeledCommand(null, text));
	}

	/**
	 * A label and its value.
	 */
	private static void addValue(final Descriptor d, final Screen screen, final String key, final String value, final String copyKey) {
		addText(d, screen.getLabel(key));
		addDynamic(d, screen, key, value, copyKey);
	}

	/**
	 * A value in the style of the screen's dynamic of that key; it can be copied, with the copy
	 * message, when General authorizes copy and paste.
	 */
	private static void addDynamic(final Descriptor d, final Screen screen, final String key, final String value, final String copyKey) {
		// Copying needs both a copy message and General's permission.
		final boolean copy = copyKey != null && FlowManager.getActiveFlow().getDevice().isCopyPasteAuthorized();
		d.addChild(new LabeledCommand(null, styledText(screen, key, value), copy ? screen.getLabel(copyKey).getText() : null));
	}

	/**
	 * The remaining time bar, in seconds.
	 */
	private static void addTimer(final Descriptor d, final Screen screen, final int seconds) {
		d.addChild(new IndexedCommand(null, screen.getLabel("ResultRemainingTime"), seconds, FlowManager.getActiveFlow().getDevice().getStyle().getProgressBar()));
	}

	/**
	 * The enable row (20), when the enable screen has a menu entry.
	 */
	private static void addEnableRow(final Descriptor d) {
		final NamedInstance model = FlowManager.getActiveFlow().getDevice().getEnableScreen().getModel();
		// An empty menu text hides the row.
		if (!isNullOrEmpty(model.getText())) {
			addRow(d, model, 20);
		}
	}

	/**
	 * The secure channel's title, key and value pairs and free text.
	 */
	private static void addMessage(final Descriptor d, final SecureChannelScreen screen, final FormatDescriptor message) {
		if (message.getSecondary() != null) {
			addDynamic(d, screen, "Title", message.getSecondary().getSource(), null);
		}
		final FormatPair[] pairs = message.getPairs();
		for (int i = 0; pairs != null && i < pairs.length; i++) {
			if (pairs[i] != null) {
				d.addChild(new LabelPair(styledText(screen, "Keys", pairs[i].getFirst().getSource()), styledText(screen, "Values", pairs[i].getSecond().getSource())));
			}
		}
		if (message.getPrimary() != null) {
			addDynamic(d, screen, "FreeText", message.getPrimary().getSource(), null);
		}
	}

	private static Instance styledText(final Screen screen, final String key, final String text) {
		final Instance instance = new Instance(text);
		// The values object of the screen's style is shared, so copy it before changing it.
		instance.setValues(screen.getDynamic(key).getValues());
		return instance;
	}

	private static NamedInstance namedRow(final Screen screen, final String key, final String text) {
		final NamedInstance row = new NamedInstance(text);
		row.setValues(screen.getDynamic(key).getValues());
		return row;
	}

	private static String scannedValue(final Hashtable scanned, final String key) {
		return scanned == null ? null : (String) scanned.get(key);
	}

	/**
	 * Serial number, phone GMT time and client/server time shift of one instance.
	 */
	private static CommandGroup buildDeviceInfo(final String name, final ActivationKey key, final long timeShift) {
		final InstanceInfoScreen screen = FlowManager.getActiveFlow().getServer().getInstanceInfoScreen();
		// A new format in GMT on each call, so the shown time does not depend on the device zone.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		final Vector rows = new Vector();
		rows.addElement(new LabelPair(screen.getLabel("SerialNumber"), styledText(screen, "SerialNumber", key.getText())));
		rows.addElement(new LabelPair(screen.getLabel("PhoneGMTTime"), styledText(screen, "PhoneGMTTime", format.format(new Date()))));
		rows.addElement(new LabelPair(screen.getLabel("ClientServerTimeShift"), styledText(screen, "ClientServerTimeShift", Long.toString(timeShift))));
		return new CommandGroup(new LabeledCommand(null, new Instance(name)), rows);
	}

	private static TransactionSigningScreen getSigningScreen() {
		final ApplicationList list = FlowManager.getActiveFlow().getApplications();
		// getApplicationIndex must name a TransactionSigningScreen entry, or the cast throws.
		return (TransactionSigningScreen) list.getApplications().elementAt(list.getApplicationIndex());
	}

	private static SecureChannelScreen getSecureChannelScreen() {
		final ApplicationList list = FlowManager.getActiveFlow().getApplications();
		// getGroupIndex must name a SecureChannelScreen entry, or the cast throws.
		return (SecureChannelScreen) list.getApplications().elementAt(list.getGroupIndex());
	}

	/* ---- end of screen builders ---- */
}
