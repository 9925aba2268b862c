/*
 * Entry points for each activation mode: multi-device OTP generation, manual serial entry,
 * activation with a key, QR response activation, and two-step auto activation. In auto activation,
 * recoverActivation fetches and checks the server's data into a Metadata and finishActivation
 * consumes it. Most methods read their mode from the active flow, run the ActivationBase checks,
 * call an activation routine with the KeyManager key and the selected item's dynamic vector, pass
 * the result through handleResult and end with storeActivationData. buildRequestParams fills the
 * token derivation request itself, or hands it to RegistrationService.
 */
package unnamed;

import java.util.Hashtable;

public class ActivationService extends ActivationBase {

    /**
     * Activates with the configured static vector, the root status and the device store's time. It
     * then stores the returned data with a null password, which clears any cached password, and
     * returns the license string.
     */
    public static String generateOtp(ActivationMessage message) throws FlowException {
        final MultiDeviceActivationMode mode = FlowManager.getActiveFlow().getActivation().getMultiDevice();
        final byte rootStatus = FlowManager.getInstance().getRootStatus();
        final LicenseResult result = ActivationClient.activate(message, FlowManager.getActiveFlow().getActivation().getStaticVector(), KeyManager.getInstance().getKey(), rootStatus, StorageManager.getInstance().getDeviceStore().getTime(false));
        ActivationHelper.handleResult(mode, result, true, 0, (byte) 0);
        storeActivationData(result.getData(), null);
        return result.getLicenseString();
    }

    /**
     * Manual activation; a non-empty userId is set on the selected item before
     * storeActivationData, so that save writes it too.
     */
    public static void activateSerial(String code, String password, String userId, String diversifier, final String confirmation) throws FlowException {
        final ManualActivationMode mode = FlowManager.getActiveFlow().getActivation().getManual();
        String staticVector = FlowManager.getActiveFlow().getActivation().getStaticVector();
        if (FlowManager.getActiveFlow().getActions().isUrlEncryptionEnabled()) {
            String urlEncryptionKey = FlowManager.getActiveFlow().getActions().getUrlEncryptionKey();
            // With URL encryption on, the configured static vector is unwrapped (decrypted) with
            // its key before use.
            staticVector = ActivationHelper.toHexString(ActivationHelper.unwrapStaticVector(ActivationHelper.hexToBytes(staticVector), urlEncryptionKey));
        }
        // Other modes pass the static vector as configured; only this method first unwraps it when
        // URL encryption is enabled.
        final EncryptedResult result = ActivationHelper.activate(staticVector, code, diversifier, confirmation, null, password, KeyManager.getInstance().getKey(), FlowManager.getInstance().getSelectedItem().getDynamicVector());
        ActivationHelper.handleResult(mode, result, false, 0, (byte) 0);
        if (!ActivationHelper.isNullOrEmpty(userId)) {
            FlowManager.getInstance().getSelectedItem().setUserId(userId);
        }
        storeActivationData(result.getStaticVector(), password);
    }

    /**
     * The current state must be a LicenseActivationStep, or the cast throws ClassCastException.
     * Its replace-confirmed flag is cleared first and set to true again when the password checks
     * fail or the result has one of four specific statuses.
     */
    public static void activateWithKey(ActivationMessage message, String password, String confirmation) throws FlowException {
        final MultiDeviceActivationMode mode = FlowManager.getActiveFlow().getActivation().getMultiDevice();
        final ActivationKey currentDevice = StorageManager.getCurrentDevice();
        final LicenseActivationStep state = (LicenseActivationStep) FlowManager.getInstance().getCurrentState();
        state.setReplaceConfirmed(false);
        try {
            checkPassword(currentDevice, password, confirmation, mode);
            // The shared password is checked only when another activated instance exists.
            if (ActivationHelper.hasOtherActivatedInstance()) {
                ActivationHelper.checkSharedPassword(password, mode, false);
            }
        } catch (FlowException ex) {
            state.setReplaceConfirmed(true);
            throw ex;
        }
        // Opens the data the selected item already holds, together with its dynamic vector.
        final EncryptedResult result = ActivationClient.open(FlowManager.getInstance().getSelectedItem().getData(), FlowManager.getInstance().getSelectedItem().getDynamicVector(), message, password, null, false, KeyManager.getInstance().getKey());
        // The flag is set before handleResult runs, so it is in place whatever handleResult then
        // does with that status.
        if (result.getStatus() == -4027 || result.getStatus() == -4026 || result.getStatus() == -4025 || result.getStatus() == -4028) {
            state.setReplaceConfirmed(true);
        }
        ActivationHelper.handleResult(mode, result, true, 0, (byte) 1);
        storeActivationData(result.getStaticVector(), password);
    }

    /**
     * QR activation from a parsed response, using SN as the serial, AC as the activation code and
     * ERC as the diversifier, plus USERID and CHALLENGE. Checks run in order: password, serial,
     * duplicate serial, activation code, activation password, user identifier, challenge length.
     * Activation runs only after all of them pass.
     */
    public static void activateFromResponse(Hashtable response, String password, String confirmation, String userId, String activationPassword) throws FlowException {
        final QrActivationMode mode = FlowManager.getActiveFlow().getActivation().getQr();
        final ActivationKey currentDevice = StorageManager.getCurrentDevice();
        final String serial = (String) response.get("SN");
        final String actKey = (String) response.get("AC");
        final String diversifier = (String) response.get("ERC");
        checkPassword(currentDevice, password, confirmation, mode);
        // Keys with the flag require a serial; without the flag a null serial is taken as empty
        // and fails at the activation's length check below.
        if (currentDevice.hasFlag() && ActivationHelper.isNullOrEmpty(serial)) {
            throw new FlowException("SerialNumberSuffixEmpty", mode.getError("SerialNumberSuffixEmpty").getText());
        }
        String fullSerial = serial == null ? "" : serial;
        // A 10-character serial loses its first three characters, e.g. "ABC1234567" becomes
        // "1234567", and that shorter value is what activation receives.
        if (fullSerial.length() == 10) {
            fullSerial = fullSerial.substring(3);
        }
        // The duplicate check prefixes the serial with the first three characters of the current
        // device's text.
        checkSerialNotActivated(new StringBuffer().append(currentDevice.getText().substring(0, 3)).append(fullSerial).toString(), mode);
        if (ActivationHelper.isNullOrEmpty(actKey)) {
            throw new FlowException("ActivationCodeEmpty", mode.getError("ActivationCodeEmpty").getText());
        }
        if (mode.isActivationPasswordSet()) {
            if (ActivationHelper.isNullOrEmpty(activationPassword)) {
                throw new FlowException("ActivationPasswordEmpty", mode.getError("ActivationPasswordEmpty").getText());
            }
            if (mode.isActivationPasswordValidated() && !isValidInput(activationPassword)) {
                throw new FlowException("ActivationPasswordInvalid", mode.getError("ActivationPasswordInvalid").getText());
            }
        }
        // An explicit userId wins; only a null one falls back to the response's USERID, while an
        // empty string does not.
        String qrUserId = userId;
        if (qrUserId == null) {
            qrUserId = (String) response.get("USERID");
        }
        if (mode.isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(qrUserId)) {
            throw new FlowException("UserIdentifierEmpty", mode.getError("UserIdentifierEmpty").getText());
        }
        checkChallengeLength(currentDevice, (String) response.get("CHALLENGE"));
        final EncryptedResult result = ActivationHelper.activate(FlowManager.getActiveFlow().getActivation().getStaticVector(), fullSerial, actKey, diversifier, activationPassword, password, KeyManager.getInstance().getKey(), FlowManager.getInstance().getSelectedItem().getDynamicVector());
        ActivationHelper.handleResult(mode, result, mode.isActivationPasswordSet(), 0, (byte) 0);
        // The user identifier is stored only when the mode asks for one.
        if (!ActivationHelper.isNullOrEmpty(qrUserId) && mode.isUserIdentifierSet()) {
            FlowManager.getInstance().getSelectedItem().setUserId(qrUserId);
        }
        storeActivationData(result.getStaticVector(), password);
    }

    /**
     * Only validates the auto-activation inputs and changes no state. Each field is checked only
     * when the mode enables it, and the first failure is thrown.
     */
    public static void validateActivationInput(String identifier, String authorizationCode, String activationPassword) throws FlowException {
        final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
        if (mode.isRegistrationIdentifierSet() && ActivationHelper.isNullOrEmpty(identifier)) {
            throw new FlowException("IdentifierEmpty", mode.getError("IdentifierEmpty").getText());
        }
        if (mode.isAuthorizationCodeSet()) {
            if (ActivationHelper.isNullOrEmpty(authorizationCode)) {
                throw new FlowException("AuthorizationCodeEmpty", mode.getError("AuthorizationCodeEmpty").getText());
            }
            // Only printable ASCII characters are accepted
            boolean allowed = true;
            for (int i = 0; i < authorizationCode.length(); i++) {
                final char ch = authorizationCode.charAt(i);
                // The accepted range runs from space (0x20) to tilde (0x7E), so a tab or an
                // accented letter is rejected.
                if (ch < '\u0020' || ch > '\u007e') {
                    allowed = false;
                    break;
                }
            }
            if (!allowed) {
                throw new FlowException("AuthorizationCodeInvalid", mode.getError("AuthorizationCodeInvalid").getText());
            }
            // The check-digit test runs after the character test, and both report the same
            // AuthorizationCodeInvalid key.
            if (mode.isAuthorizationCodeValidated() && !isValidInput(authorizationCode)) {
                throw new FlowException("AuthorizationCodeInvalid", mode.getError("AuthorizationCodeInvalid").getText());
            }
        }
        if (mode.isActivationPasswordSet()) {
            if (ActivationHelper.isNullOrEmpty(activationPassword)) {
                throw new FlowException("ActivationPasswordEmpty", mode.getError("ActivationPasswordEmpty").getText());
            }
            if (mode.isActivationPasswordValidated() && !isValidInput(activationPassword)) {
                throw new FlowException("ActivationPasswordInvalid", mode.getError("ActivationPasswordInvalid").getText());
            }
        }
    }

    /**
     * Fills a copy of the auto-activation request: series goes into the registration identifier
     * placeholder and identifier into the authorization code placeholder. The method sends the
     * request and checks the returned XFAD data. It returns a Metadata for finishActivation, or
     * null when the flow is paused after sending.
     */
    public static Metadata recoverActivation(String series, String identifier, String alias) throws FlowException {
        final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
        final HttpRequest request = mode.getActivationData().copy();
        String challenge = null;
        ActivationHelper.setRequestParam(request, "%_RegistrationIdentifier_%", series);
        if (ActivationHelper.hasParam(request, "%_Nonce_%")) {
            // 32 random bytes give a 64-character hex nonce, which is also kept for the returned
            // metadata.
            challenge = ActivationHelper.toHexString(InputValidator.generateRandomBytes(32));
            ActivationHelper.setRequestParam(request, "%_Nonce_%", challenge);
        }
        if (mode.isAuthorizationCodeSet()) {
            ActivationHelper.setRequestParam(request, "%_AuthorizationCode_%", identifier);
        }
        final Hashtable response = NetworkManager.getInstance().sendAndParse(request, mode);
        Metadata metadata = null;
        // When the flow is paused during the exchange, the response is not read and null is
        // returned.
        if (!FlowManager.getInstance().isPaused()) {
            final String serialNumber = (String) response.get("XFAD");
            if (ActivationHelper.isNullOrEmpty(serialNumber)) {
                throw new FlowException("ActivationDataMissing", mode.getError("ActivationDataMissing").getText());
            }
            if (!checkActivationData(serialNumber)) {
                throw new FlowException("ActivationDataInconsistent", mode.getError("ActivationDataInconsistent").getText());
            }
            ActivationKey activationKey;
            try {
                activationKey = new ActivationKey(serialNumber);
                final String deviceId = activationKey.getText().substring(0, 3);
                final String fingerprint = ActivationKey.extractText(serialNumber);
                // The serial for the duplicate check is the first three characters of the decoded
                // key's text followed by the text extracted from the data.
                checkSerialNotActivated(new StringBuffer().append(deviceId).append(fingerprint).toString(), mode);
            } catch (ErrorCodeException ex) {
                // Decoding or extraction errors are turned into a FlowException through
                // toResultWithRetry with the error's code.
                throw new FlowException(ActivationHelper.toResultWithRetry(mode, new StatusResult(ex.getErrorCode()), 0), ex);
            }
            checkChallengeLength(activationKey, (String) response.get("CHALLENGE"));
            // The registration id is saved on the selected item before activation is finished.
            FlowManager.getInstance().getSelectedItem().setRegistrationId(series);
            StorageManager.getInstance().save();
            // Field mapping that finishActivation relies on: caption holds the XFAD data, hint
            // XERC, url USERID, icon CHALLENGE, tooltip the alias and name the nonce.
            metadata = new Metadata();
            metadata.setCaption(serialNumber);
            final String otp = (String) response.get("XERC");
            if (!ActivationHelper.isNullOrEmpty(otp)) {
                metadata.setHint(otp);
            }
            final String userId = (String) response.get("USERID");
            if (!ActivationHelper.isNullOrEmpty(userId)) {
                metadata.setUrl(userId);
            }
            final String challengeValue = (String) response.get("CHALLENGE");
            if (!ActivationHelper.isNullOrEmpty(challengeValue)) {
                metadata.setIcon(challengeValue);
            }
            if (!ActivationHelper.isNullOrEmpty(alias)) {
                metadata.setTooltip(alias);
            }
            if (challenge != null) {
                metadata.setName(challenge);
            }
        }
        return metadata;
    }

    /**
     * Three cases. With useTemplate and a nameValue, RegistrationService fills the template
     * request. Without the registration service, or without a nameValue, the placeholders are
     * filled here from the selected item and the current device. Otherwise RegistrationService
     * fills the configured request. The passcode always goes into the challenge placeholder.
     */
    public static HttpRequest buildRequestParams(String derivationCode, String passcode, NamedValue nameValue, boolean useTemplate) {
        final HttpRequest request = FlowManager.getActiveFlow().getTokenDerivation().getSerialData().copy();
        if (useTemplate && nameValue != null) {
            RegistrationService.fillActivationRequest(request, derivationCode, nameValue, true);
        } else if (!ActivationHelper.usesRegistrationService() || nameValue == null) {
            final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
            ActivationHelper.setRequestParam(request, "%_RegistrationIdentifier_%", FlowManager.getInstance().getSelectedItem().getRegistrationId());
            ActivationHelper.setRequestParam(request, "%_SerialNumber_%", StorageManager.getCurrentDevice().getText());

            final String userId = FlowManager.getInstance().getSelectedItem().getUserId();
            if (!ActivationHelper.isNullOrEmpty(userId)) {
                ActivationHelper.setRequestParam(request, "%_UserIdentifier_%", userId);
            }
            // The derivation code is used only when token derivation is enabled and needs a
            // challenge; it also fills the OTP placeholder whenever that placeholder is present,
            // so both can receive it.
            if (mode.isEnabled() && mode.isChallengeRequired()) {
                ActivationHelper.setRequestParam(request, "%_DerivationCode_%", derivationCode);
            }
            if (ActivationHelper.hasParam(request, "%_OTP_%")) {
                ActivationHelper.setRequestParam(request, "%_OTP_%", derivationCode);
            }
        } else {
            RegistrationService.fillActivationRequest(request, derivationCode, nameValue, false);
        }
        // A null or empty passcode becomes "", so the challenge placeholder is always replaced.
        if (ActivationHelper.isNullOrEmpty(passcode)) {
            ActivationHelper.setRequestParam(request, "%_Challenge_%", "");
        } else {
            ActivationHelper.setRequestParam(request, "%_Challenge_%", passcode);
        }
        return request;
    }

    /**
     * Completes auto activation from recoverActivation's Metadata. The caption is decoded into a
     * key for the password check, and then the caption, the hint (XERC), the tooltip (alias) and
     * the name (nonce) are passed to the activation routine.
     */
    public static void finishActivation(String password, String confirmation, String userId, final Metadata localEntry) throws FlowException {
        final AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
        ActivationKey generatedKey;
        try {
            // A caption that cannot be decoded is reported through toResultWithRetry with the
            // error's code.
            generatedKey = new ActivationKey(localEntry.getCaption());
        } catch (ErrorCodeException ex) {
            throw new FlowException(ActivationHelper.toResultWithRetry(mode, new StatusResult(ex.getErrorCode()), 0), ex);
        }
        checkPassword(generatedKey, password, confirmation, mode);
        if (mode.isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(userId)) {
            throw new FlowException("UserIdentifierEmpty", mode.getError("UserIdentifierEmpty").getText());
        }
        final EncryptedResult operationResult = ActivationHelper.activateWithActivationData(localEntry.getCaption(), localEntry.getHint(), localEntry.getTooltip(), localEntry.getName(), password, KeyManager.getInstance().getKey(), FlowManager.getInstance().getSelectedItem().getDynamicVector());
        ActivationHelper.handleResultWithMessage(mode, operationResult, true, localEntry.getCaption(), 0, (byte) 0);
        if (!ActivationHelper.isNullOrEmpty(userId)) {
            FlowManager.getInstance().getSelectedItem().setUserId(userId);
        }
        storeActivationData(operationResult.getStaticVector(), password);
    }

    /**
     * Returns true when the check-digit routine raises no ProtocolException. On the non-V1 path
     * generateCheckDigit's result is discarded, and only whether it throws matters.
     */
    private static boolean isValidInput(String input) {
        boolean result = false;
        try {
            if (FlowManager.getActiveFlow().getActions().isChecksumV1()) {
                ActivationHelper.validateCheckDigit(input);
            } else {
                ActivationHelper.generateCheckDigit(input);
            }
            result = true;
        } catch (ProtocolException ex) {
        }
        return result;
    }

}
