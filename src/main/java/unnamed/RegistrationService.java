/*
 * Two-step auto activation built on a key exchange. registerDevice creates key material, fills
 * either the built-in XML registration template or the configured request, sends it, verifies and
 * decrypts the reply, then checks or rewrites the returned activation data and returns it in a
 * Metadata. completeActivation activates with that Metadata, stores the result and returns a
 * NamedValue of the reply's value and summary. fillActivationRequest later places that label and
 * value in the nonce and initial-vector placeholders of a token derivation request.
 */
package unnamed;

import java.util.Hashtable;

public final class RegistrationService extends ActivationBase {

    /**
     * registerDevice fills only the public key, initial vector and empty authorization code
     * placeholders of this template.
     */
    private static String registrationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><registration><protocol_version>2</protocol_version><client_version>%_Version_%</client_version><platformname>%_PlatformName_%</platformname><public_key>%_PublicKey_%</public_key><initial_vector>%_InitialVector_%</initial_vector><authenticator_serial></authenticator_serial><pcp_key_hash></pcp_key_hash><alea></alea><authorization_code>%_AuthorizationCode_%</authorization_code></registration>";
    private static String activationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><activation><derivation_code>%_DerivationCode_%</derivation_code><authenticator_serial>%_SerialNumber_%</authenticator_serial><nonce>%_Nonce_%</nonce><initial_vector>%_InitialVector_%</initial_vector><password>%_OTP_%</password><challenge>%_Challenge_%</challenge></activation>";

    public static Metadata registerDevice(String activationPassword, String authorizationCode, String registrationId, boolean useTemplate) throws FlowException {
        AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
        KeyMaterial keys;
        try {
            boolean legacyMode = FlowManager.getActiveFlow().getActions().isAdvancedActivationV1();
            boolean builtIn = FlowManager.getInstance().getSelectedItem().isBuiltIn();
            // Legacy flows and the built-in instance use createLegacyKeyMaterial; others use
            // createKeyMaterial.
            keys = (legacyMode || builtIn) ? ActivationHelper.createLegacyKeyMaterial(activationPassword) : ActivationHelper.createKeyMaterial(activationPassword);
        } catch (ProtocolException ex) {
            throw new FlowException(ActivationHelper.toErrorCodeResult(ex.getCode()));
        }
        HttpRequest request = mode.getActivationData().copy();

        // The template path replaces the body and blanks the authorization code; the template has
        // no registration identifier placeholder to fill.
        if (useTemplate) {
            request.setBody(registrationTemplate);
            request.markSent(true);
            ActivationHelper.setRequestParam(request, "%_AuthorizationCode_%", "");
        } else {
            ActivationHelper.setRequestParam(request, "%_RegistrationIdentifier_%", registrationId);
            ActivationHelper.setRequestParam(request, "%_AuthorizationCode_%", authorizationCode);
        }
        ActivationHelper.setRequestParam(request, "%_PublicKey_%", keys.getPublicKey());
        ActivationHelper.setRequestParam(request, "%_InitialVector_%", keys.getInitialVector());
        Hashtable response = NetworkManager.getInstance().sendAndParse(request, mode);
        // When paused after sending, null is returned and nothing is saved.
        if (FlowManager.getInstance().isPaused()) {
            return null;
        } else {
            String serverPublicKey = (String) response.get("SERVER_PUBLIC_KEY");
            String initialVector = (String) response.get("INITIAL_VECTOR");
            String serialNumber = (String) response.get("XFAD");
            String otp = (String) response.get("XERC");
            String nonce = (String) response.get("NONCE");
            String endpointUrl = (String) response.get("USERID");
            String rawChallenge = (String) response.get("CHALLENGE");
            ServerReply serverReply;
            try {
                serverReply = ActivationHelper.verifyAndDecrypt(keys.getPrivateKey(), keys.getSecret(), serverPublicKey, nonce, serialNumber, otp, keys.getSalt(), initialVector);
            } catch (ProtocolException ex) {
                // Decryption or verification errors go through toResultWithRetry with -1, where
                // the other auto-activation paths use 0.
                throw new FlowException(ActivationHelper.toResultWithRetry(FlowManager.getActiveFlow().getActivation().getAuto(), new StatusResult(ex.getCode()), -1));
            }
            String challengePayload = serverReply.getHint();
            String summaryCode = serverReply.getData();
            ActivationKey generatedKey;
            try {
                generatedKey = new ActivationKey(summaryCode);
                // The template path rewrites single bytes of the activation data instead of
                // running the consistency and duplicate-serial checks. The byte after the headers
                // of tags 11, 3, 4 and 8 becomes 2, 0, 4 and 5, and a byte located from tags 17
                // and 24 becomes zero. Each edit swaps two hex characters for two, so offsets from
                // the first decode stay valid.
                if (useTemplate) {
                    byte[] keyBytes = ActivationKey.decodeBlob(summaryCode);
                    String modifiedCode = replaceByteAt(summaryCode, keyBytes, (byte) 11, (byte) 2);
                    modifiedCode = replaceByteAt(modifiedCode, keyBytes, (byte) 3, (byte) 0);
                    modifiedCode = replaceByteAt(modifiedCode, keyBytes, (byte) 4, (byte) 4);
                    modifiedCode = replaceByteAt(modifiedCode, keyBytes, (byte) 8, (byte) 5);
                    // The search for tag 24 starts two bytes past the end of tag 17's header. In
                    // the splice, + binds tighter than <<, so the tail starts at (offset + 1) * 2
                    // and exactly one byte's two hex characters are replaced.
                    int littleEndian = findOffset(keyBytes, (byte) 24, findOffset(keyBytes, (byte) 17, 4) + 2);
                    modifiedCode = new StringBuffer(modifiedCode.substring(0, littleEndian << 1))
                            .append(ActivationHelper.toHexString(new byte[1]))
                            .append(modifiedCode.substring(littleEndian + 1 << 1)).toString();
                    summaryCode = modifiedCode;
                } else {
                    if (!checkActivationData(summaryCode)) {
                        throw new FlowException("ActivationDataInconsistent", mode.getError("ActivationDataInconsistent").getText());
                    }

                    String deviceId = generatedKey.getText().substring(0, 3);
                    String fingerprint = ActivationKey.extractText(summaryCode);
                    checkSerialNotActivated(new StringBuffer().append(deviceId).append(fingerprint).toString(), mode);
                }
            } catch (ErrorCodeException ex) {
                // Any decoding error in this block is reported as ActivationDataInconsistent.
                throw new FlowException("ActivationDataInconsistent", mode.getError("ActivationDataInconsistent").getText(), ex);
            }
            Metadata localEntry = new Metadata();
            localEntry.setValue(serverReply.getValue());
            localEntry.setSummary(serverReply.getSummary());
            localEntry.setCaption(summaryCode);
            if (isNotEmpty(challengePayload)) {
                localEntry.setHint(challengePayload);
            }
            if (isNotEmpty(endpointUrl)) {
                localEntry.setUrl(endpointUrl);
            }
            // The challenge is checked and kept only on the configured-request path.
            if (!useTemplate) {
                checkChallengeLength(generatedKey, rawChallenge);
                if (isNotEmpty(rawChallenge)) {
                    localEntry.setIcon(rawChallenge);
                }
            }

            // The registration id is saved on the selected item on both paths, even when the
            // template did not send it.
            FlowManager.getInstance().getSelectedItem().setRegistrationId(registrationId);
            StorageManager.getInstance().save();
            return localEntry;
        }
    }

    /**
     * The user identifier is checked before the caption is decoded, and only the caption and hint
     * feed activation. The returned label is the reply's value and the returned value its summary.
     */
    public static NamedValue completeActivation(String password, String confirmation, String userIdentifier, Metadata localEntry) throws FlowException {
        Upload selectedItem = FlowManager.getInstance().getSelectedItem();
        AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
        if (mode.isUserIdentifierSet() && !isNotEmpty(userIdentifier)) {
            throw new FlowException("UserIdentifierEmpty", mode.getError("UserIdentifierEmpty").getText());
        }
        ActivationKey generatedKey;
        try {
            generatedKey = new ActivationKey(localEntry.getCaption());
        } catch (ErrorCodeException ex) {
            throw new FlowException(ActivationHelper.toResultWithRetry(mode, new StatusResult(ex.getErrorCode()), 0));
        }
        checkPassword(generatedKey, password, confirmation, mode);
        EncryptedResult operationResult = ActivationHelper.activateWithActivationData(localEntry.getCaption(), localEntry.getHint(), null, null, password, KeyManager.getInstance().getKey(), selectedItem.getDynamicVector());
        ActivationHelper.handleResultWithMessage(mode, operationResult, true, null, 0, (byte) 0);
        if (isNotEmpty(userIdentifier)) {
            selectedItem.setUserId(userIdentifier);
        }
        storeActivationData(operationResult.getStaticVector(), password);
        NamedValue nameValue = new NamedValue();
        nameValue.setLabel(localEntry.getValue());
        nameValue.setValue(localEntry.getSummary());
        return nameValue;
    }

    /**
     * When useTemplate is set, the body is replaced by the activation template first so its
     * placeholders are filled. The derivation code goes into the derivation code placeholder when
     * a challenge is required and into the OTP placeholder otherwise, and the other placeholder is
     * emptied.
     */
    public static void fillActivationRequest(HttpRequest request, String derivationCode, NamedValue nameValue, boolean useTemplate) {
        Upload upload = FlowManager.getInstance().getSelectedItem();
        ActivationKey activationKey = StorageManager.getCurrentDevice();
        boolean challengeRequired = FlowManager.getActiveFlow().getTokenDerivation().isChallengeRequired();
        if (useTemplate) {
            request.setBody(activationTemplate);
            request.markSent(true);
        }
        if (challengeRequired) {
            ActivationHelper.setRequestParam(request, "%_DerivationCode_%", derivationCode);
            ActivationHelper.setRequestParam(request, "%_OTP_%", "");
        } else {
            ActivationHelper.setRequestParam(request, "%_DerivationCode_%", "");
            ActivationHelper.setRequestParam(request, "%_OTP_%", derivationCode);
        }
        ActivationHelper.setRequestParam(request, "%_InitialVector_%", nameValue.getValue());
        ActivationHelper.setRequestParam(request, "%_Nonce_%", nameValue.getLabel());
        ActivationHelper.setRequestParam(request, "%_SerialNumber_%", activationKey.getText());
        ActivationHelper.setRequestParam(request, "%_RegistrationIdentifier_%", upload.getRegistrationId());
        // The user identifier is set here whatever its value, whereas buildRequestParams sets it
        // only when non-empty.
        ActivationHelper.setRequestParam(request, "%_UserIdentifier_%", upload.getUserId());
    }

    private static boolean isNotEmpty(String text) {
        return !ActivationHelper.isNullOrEmpty(text);
    }

    // Overwrites the byte right after the tag/length header of the entry with the given tag.
    private static String replaceByteAt(String code, byte[] keyBytes, byte targetTag, byte newLength) {
        // Offsets found in keyBytes are applied to code at twice their value, one byte per two hex
        // characters. For example, a header at bytes 20–21 gives offset 22, so hex characters
        // 44–45 are replaced.
        int offset = findOffset(keyBytes, targetTag, 4);
        return new StringBuffer(code.substring(0, offset << 1))
                .append(ActivationHelper.toHexString(new byte[]{newLength}))
                .append(code.substring((offset + 1) << 1)).toString();
    }

    // Walks tag/length pairs and returns the index just past the header of the entry with the given tag.
    private static int findOffset(byte[] keyBytes, byte tag, int startPos) {
        byte lengthByte = 0;
        byte tagByte = 0;
        int pos = startPos;
        while (tagByte != tag) {
            // Trace from startPos 4: the first tag is read at 4 and its length at 5, and pos
            // becomes 6. With a length of 2 the next tag is read at 8. The returned pos points at
            // the first value byte of the matching entry.
            int tagIndex = (lengthByte & 0xff) + pos;
            int lengthIndex = tagIndex + 1;
            tagByte = keyBytes[tagIndex];
            pos = lengthIndex + 1;
            lengthByte = keyBytes[lengthIndex];
        }
        return pos;
    }

}
