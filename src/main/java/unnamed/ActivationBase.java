/*
 * Shared checks and persistence used by the activation services. storeActivationData writes an
 * activation result into the selected item, names the item if it has no name, saves storage and
 * then updates the password cache. checkActivationData compares hex activation data from a server
 * with the expected bytes, which come from the static vector for offline or QR activation and
 * otherwise from the selected item's stored data. The other methods validate serials, challenges
 * and passwords against the stored device queue and the active flow, and throw FlowException with
 * an error key and the text the given screen or mode holds for that key.
 */
package unnamed;

import java.util.Vector;

public abstract class ActivationBase {

    /**
     * Data and name are set on the selected item before save() so both are written together, and
     * the password cache changes only after the save. A null or empty password clears any cached
     * password instead of leaving an older one in place.
     */
    protected static void storeActivationData(byte[] data, String password) throws FlowException {
        FlowManager.getInstance().getSelectedItem().setData(data);
        // Only an item with no name gets one, taken from the current device's text; an existing
        // name is kept.
        if (FlowManager.getInstance().getSelectedItem().getName() == null) {
            FlowManager.getInstance().getSelectedItem().setName(StorageManager.getCurrentDevice().getText());
        }
        StorageManager.getInstance().save();
        if (ActivationHelper.isNullOrEmpty(password)) {
            PasswordCache.clear();
        } else {
            PasswordCache.setPassword(password);
        }
    }

    /**
     * Returns true when the expected bytes are all zero. Otherwise the first 2n characters of
     * text, for n expected bytes, must equal the hex of those bytes outside a 32-character window
     * that starts where the key's payload appears. Trailing text after those 2n characters is
     * ignored.
     */
    protected static boolean checkActivationData(String text) {
        byte[] expected = null;
        if (ActivationHelper.hasOfflineActivation() || ActivationHelper.hasQrActivation()) {
            String hexData = FlowManager.getActiveFlow().getActivation().getStaticVector();
            // Integer division gives the byte count, e.g. a 40-character hex string gives 20
            // bytes, and only that many converted bytes are copied.
            expected = new byte[hexData.length() / 2];
            System.arraycopy(ActivationHelper.hexToBytes(hexData), 0, expected, 0, expected.length);
        } else {
            Upload currentItem = FlowManager.getInstance().getSelectedItem();
            byte[] deviceData = currentItem.getData();
            if (deviceData != null) {
                // The stored bytes are copied into a new array, so the comparison works on its own
                // copy.
                expected = new byte[deviceData.length];
                System.arraycopy(currentItem.getData(), 0, expected, 0, expected.length);
            }
        }
        boolean allZero = ActivationHelper.isAllZero(expected);
        if (allZero) {
            return true;
        } else if (expected.length << 1 > text.length()) {
            return false;
        } else {
            ActivationKey activationKey = new ActivationKey(expected);
            String actualHex = ActivationHelper.toHexString(expected);
            String dataHexPrefix = text.substring(0, actualHex.length());
            // Position of the payload's hex inside the full expected hex; the compared prefix ends
            // there.
            int startOffset = actualHex.indexOf(ActivationHelper.toHexString(activationKey.getPayload()));
            String expectedPrefix = actualHex.substring(0, startOffset);
            String actualPrefix = dataHexPrefix.substring(0, startOffset);
            if (expectedPrefix.equals(actualPrefix)) {
                // The 32 hex characters (16 bytes) from startOffset are skipped, so only the parts
                // before and after that window must match.
                String expectedSuffix = actualHex.substring(startOffset + 32);
                String actualSuffix = dataHexPrefix.substring(startOffset + 32);
                return expectedSuffix.equals(actualSuffix);
            }
            return false;
        }
    }

    /**
     * Throws SerialNumberAlreadyActivated, with the screen's text for that key, when another
     * stored item already carries this serial.
     */
    public static void checkSerialNotActivated(String serial, Screen screen) throws FlowException {
        if (isSerialActivated(serial)) {
            throw new FlowException("SerialNumberAlreadyActivated", screen.getError("SerialNumberAlreadyActivated").getText());
        }
    }

    /**
     * Walks the stored device queue and compares serial with the text of each item's decoded key.
     * Items whose key decodes to null are skipped, and the loop stops at the first match.
     */
    public static boolean isSerialActivated(String serial) {
        Vector devices = StorageManager.getInstance().getDeviceStore().getQueue();
        Upload selectedItem = FlowManager.getInstance().getSelectedItem();
        // The selected item is excluded from the scan, so activating it again is not reported as a
        // duplicate; -1 skips nothing when no item is selected or it is not in the queue.
        int selectedIndex = selectedItem == null ? -1 : devices.indexOf(selectedItem);
        boolean found = false;
        for (int i = 0; i < devices.size() && !found; i++) {
            if (i != selectedIndex) {
                Upload device = (Upload) devices.elementAt(i);
                ActivationKey activationKey = StorageManager.toDevice(device);
                // compareTo returning 0 means the two strings are exactly equal.
                if (activationKey != null && serial.compareTo(activationKey.getText()) == 0) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Does nothing unless the key has a post-activation app and a challenge. In that case the
     * challenge must be non-empty and its length must lie between the minimum and maximum read
     * from the key's entry at the crypto app index. For example, a minimum of 6 and the challenge
     * "1234" throw ChallengeTooShort with "%_MinLength_%" replaced by 6.
     */
    public static void checkChallengeLength(ActivationKey key, String challenge) throws FlowException {
        if (!ActivationHelper.hasPostActivationApp(key)) {
            return;
        }
        if (ActivationHelper.hasChallenge(key)) {
            TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
            if (ActivationHelper.isNullOrEmpty(challenge)) {
                throw new FlowException("ChallengeEmpty", mode.getError("ChallengeEmpty").getText());
            }
            LicenseFeature field = key.findEntry(mode.getCryptoAppIndex());
            // The field's limit serves as the minimum length, and its value, read below, as the
            // maximum.
            int minLength = ActivationHelper.getFieldLimit(field, 0);
            if (challenge.length() < minLength) {
                String errorMessage = mode.getError("ChallengeTooShort").getText();
                String formatted = ActivationHelper.replaceFirstN(errorMessage, "%_MinLength_%", Integer.toString(minLength));
                throw new FlowException("ChallengeTooShort", formatted);
            }
            int maxLength = ActivationHelper.getFieldValue(field, 0);
            if (challenge.length() > maxLength) {
                String errorMessage = mode.getError("ChallengeTooLong").getText();
                String formatted = ActivationHelper.replaceFirstN(errorMessage, "%_MaxLength_%", Integer.toString(maxLength));
                throw new FlowException("ChallengeTooLong", formatted);
            }
        }
    }

    /**
     * The rules apply only to a primary-activated key; for any other key every password passes,
     * including an empty one. The first rule that fails is thrown: non-empty, then alphanumeric
     * when required, then equal to the confirmation when required.
     */
    public static void checkPassword(ActivationKey key, String password, String confirmation, Screen screen) throws FlowException {
        if (isPrimaryActivated(key)) {
            if (ActivationHelper.isNullOrEmpty(password)) {
                throw new FlowException("PasswordEmpty", screen.getError("PasswordEmpty").getText());
            } else if (ActivationHelper.requiresAlphanumericPassword() && !ActivationHelper.isAlphanumeric(password)) {
                throw new FlowException("PasswordCharactersInvalid", screen.getError("PasswordCharactersInvalid").getText());
            } else if (ActivationHelper.requiresConfirmation() && !password.equals(confirmation)) {
                throw new FlowException("ConfirmationPasswordIncorrect", screen.getError("ConfirmationPasswordIncorrect").getText());
            }
        }
    }

    /**
     * A renewable key is always primary; otherwise, with multi-device activation, only if more than
     * one device is stored and the first is valid and a trial.
     */
    public static boolean isPrimaryActivated(ActivationKey key) {
        boolean primary;
        if (key.isRenewable()) {
            primary = true;
        } else if (ActivationHelper.hasMultiDeviceActivation()) {
            primary = false;
            Vector devices = StorageManager.getInstance().getDeviceStore().getQueue();
            // With one stored device or none, primary stays false.
            if (devices.size() > 1) {
                // The first stored device decides, whichever item is selected.
                ActivationKey activationKey = StorageManager.toDevice((Upload) devices.elementAt(0));
                primary = activationKey.isValid() && activationKey.isTrial();
            }
        } else {
            primary = false;
        }
        return primary;
    }

}
