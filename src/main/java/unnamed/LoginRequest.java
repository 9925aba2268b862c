/*
 * Drives device activation through manual offline entry, online retrieval of activation data, a
 * QR-code scan and a method menu. The current screen id selects the branch in handleAction and
 * onCancel. Values pass between screens through the state hashtable under REGISTRATION_RESULT_KEY,
 * OFFLINE_PARAMS_KEY, ONLINE_PARAMS_KEY and QRCODE_PARAMS_KEY. Each route calls an activation
 * service and then startActivation. The overrides collectInputs and submitActivation read the
 * challenge stored under REGISTRATION_RESULT_KEY, and ensureUpload runs before a route begins.
 */
package unnamed;

import java.util.Hashtable;

public final class LoginRequest extends ActivationStep {
    /**
     * Holds whether the last scanned QR code carried a USERID. Screen 34 reads it to decide
     * whether the user identifier still has to be typed.
     */
    private boolean userIdSet = false;

    public LoginRequest(FlowUi navigator) {
        super(navigator);
    }

    @Override
    public final void onEnter() {
        try {
            // This runs first so that the branches below and the later steps find a selected
            // Upload.
            ensureUpload();

            // With several activation methods the method menu comes first. Otherwise the first matching
            // activation mode, in this fixed order, decides the screen.
            if (!ActivationHelper.hasSeveralActivationMethods()) {
                if (ActivationHelper.hasOfflineActivation()) {
                    navigator.show(ActivationHelper.buildEmptyScreen());
                } else if (ActivationHelper.hasOnlineActivation()) {
                    showActivationData();
                } else if (FlowManager.getInstance().hasCamera()) {
                    navigator.show(ActivationHelper.buildFieldScreen());
                } else {
                    // Without a camera, the activation form opens with no scanned values and with
                    // false for a scanned user identifier.
                    navigator.show(ActivationHelper.buildActivationScreen((Hashtable) null, false));
                }
            } else {
                navigator.show(ActivationHelper.buildEventScreen());
            }
        } catch (FlowException e) {
            navigator.show(ActivationHelper.createErrorResult(e, false));
            // State is cleared after the error screen is shown, so the step starts over on the
            // next entry.
            resetState();
        }
    }

    @Override
    protected final void handleAction(int actionType) {
        try {
            switch (navigator.getScreenId()) {
                // Screen 9 is manual offline entry, and action 0 goes back. Any other action
                // checks the fields in a fixed order and throws a FlowException with the manual
                // mode's error text at the first failure.
                case 9:
                    if (actionType == 0) {
                        handleBack();
                    } else {
                        String serialSuffix = navigator.lookupLabel(9);
                        String uid = navigator.lookupLabel(2);
                        String pwd = navigator.lookupLabel(14);
                        String userId = navigator.lookupLabel(4);
                        String ac = navigator.lookupLabel(3);
                        String erc = navigator.lookupLabel(8);
                        String challenge = navigator.lookupLabel(11);

                        // Only a non-empty ERC is upper-cased; null or empty passes on unchanged.
                        if (!ActivationHelper.isNullOrEmpty(erc)) {
                            erc = erc.toUpperCase();
                        }

                        ActivationKey device = StorageManager.getCurrentDevice();
                        ManualActivationMode offlineMode = FlowManager.getActiveFlow().getActivation().getManual();

                        if (ActivationHelper.isNullOrEmpty(serialSuffix)) {
                            throw new FlowException("SerialNumberSuffixEmpty", offlineMode.getError("SerialNumberSuffixEmpty").getText());
                        }
                        // The suffix must be exactly seven characters. Joined to the
                        // three-character device prefix below, it gives a ten-character serial,
                        // the same length the QR path demands for SN.
                        if (serialSuffix.length() != 7) {
                            throw new FlowException("SerialNumberSuffixIncorrectLength", offlineMode.getError("SerialNumberSuffixIncorrectLength").getText());
                        }
                        if (device.isModeZero() && ActivationHelper.isNullOrEmpty(serialSuffix)) {
                            throw new FlowException("SerialNumberSuffixEmpty", offlineMode.getError("SerialNumberSuffixEmpty").getText());
                        }

                        // The full serial is the first three characters of the device text plus
                        // the suffix. For example, a prefix ABC and a suffix 1234567 give
                        // ABC1234567, which is checked against the manual mode.
                        ActivationBase.checkSerialNotActivated(device.getText().substring(0, 3) + serialSuffix, offlineMode);

                        if (ActivationHelper.isNullOrEmpty(ac)) {
                            throw new FlowException("ActivationCodeEmpty", offlineMode.getError("ActivationCodeEmpty").getText());
                        }

                        // The activation code length must match the device's exactly. The QR
                        // path only requires it not to be longer.
                        int len = ActivationHelper.activationCodeLength(device);
                        if (ac.length() != len) {
                            throw new FlowException("ActivationCodeIncorrectLength", offlineMode.getError("ActivationCodeIncorrectLength").getText());
                        }
                        // The user identifier is required only when the manual mode sets it.
                        if (offlineMode.isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(userId)) {
                            throw new FlowException("UserIdentifierEmpty", offlineMode.getError("UserIdentifierEmpty").getText());
                        }

                        // The challenge length is checked before the password branch, so both
                        // branches receive a challenge that has passed this check.
                        ActivationBase.checkChallengeLength(device, challenge);

                        // With split password input on a renewable device, the validated fields
                        // are kept as OfflineParams and screen 32 asks for the password, and
                        // completeOffline reads the fields back later. Otherwise labels 2 and 14
                        // are checked here and activation runs at once.
                        if (ActivationHelper.hasSplitPasswordInput(9) && StorageManager.getCurrentDevice().isRenewable()) {
                            OfflineParams params = new OfflineParams(serialSuffix, userId, ac, erc, challenge);
                            getHashtable().put("OFFLINE_PARAMS_KEY", params);
                            navigator.show(ActivationHelper.buildOfflinePasswordScreen());
                        } else {
                            ActivationBase.checkPassword(device, uid, pwd, offlineMode);
                            activateOffline(serialSuffix, uid, pwd, userId, ac, erc, challenge);
                        }
                    }
                    break;

                // Screen 10 collects the values for online retrieval. After
                // validateActivationInput, ActivationDataTask reads the same labels 5, 6 and 7 and
                // chooses the next screen itself.
                case 10:
                    if (actionType == 0) {
                        handleBack();
                    } else {
                        String pin = navigator.lookupLabel(7);
                        String pwdVal = navigator.lookupLabel(6);
                        String serial = navigator.lookupLabel(5);
                        ActivationService.validateActivationInput(pin, pwdVal, serial);
                        new ActivationDataTask(navigator).start(FlowManager.getActiveFlow().getActivation().getAuto().getLabel("GetActivationDataWaitMessage").getText());
                    }
                    break;

                // Screen 11 follows a registration result. For a renewable key with split password
                // input, the PIN in label 4 is saved as a Token under ONLINE_PARAMS_KEY before
                // screen 33 opens. submitRegistration falls back to this token when label 4 is
                // empty.
                case 11:
                    if (actionType == 0) {
                        handleBack();
                    } else {
                        try {
                            Metadata result = (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY");
                            // The key is rebuilt from the stored result's caption. A parse failure
                            // becomes a FlowException with the auto mode's retry result.
                            ActivationKey key = new ActivationKey(result.getCaption());

                            if (key.isRenewable() && ActivationHelper.hasSplitPasswordInput(11)) {
                                String pin = navigator.lookupLabel(4);
                                Token token = new Token(pin);
                                getHashtable().put("ONLINE_PARAMS_KEY", token);
                                navigator.show(ActivationHelper.buildOnlinePasswordScreen(pin, key.isRenewable(), key.getSize()));
                            } else {
                                submitRegistration();
                            }
                        } catch (ErrorCodeException e) {
                            throw new FlowException(ActivationHelper.toResultWithRetry(FlowManager.getActiveFlow().getActivation().getAuto(), new StatusResult(e.getErrorCode()), 0), e);
                        }
                    }
                    break;

                // Screen 14 is the QR follow-up form. With split password input on a renewable
                // device, each non-empty field overwrites a scanned entry and screen 34 asks for
                // the password. The mapping is label 9 to SN, 4 to USERID, 3 to AC, 8 upper-cased
                // to ERC, 11 to CHALLENGE and 5 to ACTIVATION_PASSWORD. Otherwise activation
                // completes now.
                case 14:
                    if (actionType == 0) {
                        handleBack();
                    } else {
                        if (ActivationHelper.hasSplitPasswordInput(14) && StorageManager.getCurrentDevice().isRenewable()) {
                            String serNum = navigator.lookupLabel(9);
                            String actCode = navigator.lookupLabel(4);
                            String anotherCode = navigator.lookupLabel(3);
                            String errCode = navigator.lookupLabel(8);
                            String proof = navigator.lookupLabel(11);
                            String secret = navigator.lookupLabel(5);

                            if (!ActivationHelper.isNullOrEmpty(errCode)) {
                                errCode = errCode.toUpperCase();
                            }

                            // This is the table stored by screen 15, so the puts below change it
                            // in place for completeQrActivation to read.
                            Hashtable params = (Hashtable) getHashtable().get("QRCODE_PARAMS_KEY");
                            if (!ActivationHelper.isNullOrEmpty(serNum)) {
                                params.put("SN", serNum);
                            }
                            if (!ActivationHelper.isNullOrEmpty(actCode)) {
                                params.put("USERID", actCode);
                            }
                            if (!ActivationHelper.isNullOrEmpty(anotherCode)) {
                                params.put("AC", anotherCode);
                            }
                            if (!ActivationHelper.isNullOrEmpty(errCode)) {
                                params.put("ERC", errCode);
                            }
                            if (!ActivationHelper.isNullOrEmpty(proof)) {
                                params.put("CHALLENGE", proof);
                            }
                            if (!ActivationHelper.isNullOrEmpty(secret)) {
                                params.put("ACTIVATION_PASSWORD", secret);
                            }

                            navigator.show(ActivationHelper.buildRetryScreen());
                        } else {
                            completeQrActivation();
                        }
                    }
                    break;

                // Screen 15 decodes the camera image in label 12, using label 15 parsed as an int
                // for the pixel ratio, and validates the scanned values against the QR mode.
                case 15:
                    if (actionType == 0) {
                        handleBack();
                    } else {
                        QrActivationMode qrMode = FlowManager.getActiveFlow().getActivation().getQr();
                        String cameraData = navigator.lookupLabel(12);
                        String pixelRatio = navigator.lookupLabel(15);
                        Hashtable parsed = ActivationHelper.parseQrCode(cameraData, Integer.parseInt(pixelRatio), qrMode, true);

                        // A scan is accepted only with both SN and AC present and SN exactly ten
                        // characters long; anything else reports ImageInvalid.
                        if (!parsed.containsKey("SN") || !parsed.containsKey("AC") || ((String) parsed.get("SN")).length() != 10) {
                            throw new FlowException("ImageInvalid", qrMode.getError("ImageInvalid").getText());
                        }

                        // This is updated before the remaining checks, so it reflects this scan
                        // even when a check below rejects it.
                        userIdSet = parsed.containsKey("USERID");

                        ActivationKey device = StorageManager.getCurrentDevice();
                        ActivationBase.checkSerialNotActivated((String) parsed.get("SN"), qrMode);

                        String code = (String) parsed.get("AC");
                        // Enabled devices take digits only and others take alphanumerics. Both are
                        // capped at the activation code length.
                        if (device.isEnabled() && !ActivationHelper.isDigits(code)) {
                            throw new FlowException("ImageInvalid", qrMode.getError("ImageInvalid").getText());
                        }
                        if (!device.isEnabled() && !ActivationHelper.isAlphanumeric(code)) {
                            throw new FlowException("ImageInvalid", qrMode.getError("ImageInvalid").getText());
                        }

                        // A shorter code passes here. For example, with a length of 12 a
                        // ten-character code is accepted, while screen 9 would reject it.
                        int length = ActivationHelper.activationCodeLength(device);
                        if (code.length() > length) {
                            throw new FlowException("ImageInvalid", qrMode.getError("ImageInvalid").getText());
                        }

                        // The table is stored before the next screen is chosen, so screens 14 and
                        // 34 and completeQrActivation all read this same table.
                        getHashtable().put("QRCODE_PARAMS_KEY", parsed);

                        ActivationKey keyCheck = StorageManager.getCurrentDevice();
                        // The form is skipped only when nothing else must be typed. That means no
                        // activation password or serial field is configured, and a user identifier
                        // is either in the code or not required. In that case a renewable key with
                        // split password input asks for the password on screen 34, and a
                        // non-renewable key activates at once. All other cases show the form
                        // prefilled with the scanned values.
                        if (keyCheck.isRenewable() && qrMode.isSplitPasswordInput() && !qrMode.isActivationPasswordSet()
                                && (parsed.containsKey("USERID") || !qrMode.isUserIdentifierSet()) && !qrMode.isSerialNumberSet()) {
                            navigator.show(ActivationHelper.buildRetryScreen());
                        } else if (!keyCheck.isRenewable() && !qrMode.isActivationPasswordSet() && (parsed.containsKey("USERID") || !qrMode.isUserIdentifierSet()) && !qrMode.isSerialNumberSet()) {
                            completeQrActivation();
                        } else {
                            navigator.show(ActivationHelper.buildActivationScreen(parsed, !ActivationHelper.isNullOrEmpty((String) parsed.get("USERID"))));
                        }
                    }
                    break;

                // Screen 20 is the method menu. The server message is handled first, then
                // actionType selects the route: 24 is the custom request, 0 leaves, 1 is online, 3
                // is QR (or the plain form without a camera) and 2 is the offline screen.
                case 20:
                    super.showServerMessage(actionType);
                    switch (actionType) {
                        case 24:
                            FlowManager.getInstance().prepareRequest(FlowManager.getActiveFlow().getActivation().getCustom().getRequest());
                            break;
                        case 0:
                            // Leaving goes to settings when there is an active app, and otherwise
                            // the step ends through completeInstance.
                            if (ActivationHelper.hasActiveApp()) {
                                resetState();
                                FlowManager.getInstance().showSettings();
                            } else {
                                completeInstance();
                            }
                            break;
                        case 1:
                            showActivationData();
                            break;
                        case 3:
                            if (FlowManager.getInstance().hasCamera()) {
                                navigator.show(ActivationHelper.buildFieldScreen());
                            } else {
                                navigator.show(ActivationHelper.buildActivationScreen((Hashtable) null, false));
                            }
                            break;
                        case 2:
                            navigator.show(ActivationHelper.buildEmptyScreen());
                            break;
                    }
                    break;

                // Screen 32 is the separate password screen of the manual route.
                case 32:
                    completeOffline(actionType);
                    break;

                // Screen 33 is the separate password screen of the online route, and confirming it
                // submits the registration.
                case 33:
                    try {
                        Metadata result = (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY");
                        ActivationKey key = new ActivationKey(result.getCaption());
                        Token token = (Token) getHashtable().get("ONLINE_PARAMS_KEY");
                        // The token is null-safe here, as in onCancel.
                        String tokenValue = token == null ? null : token.getValue();

                        if (actionType == 0) {
                            // The result screen is shown only when useUserIdentifier is on and the
                            // registration result carries no hint. Otherwise this goes back.
                            boolean flag = FlowManager.getActiveFlow().getActivation().getAuto().isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(result.getHint());
                            if (flag) {
                                navigator.show(ActivationHelper.buildResultScreen(tokenValue, key.isRenewable(), key.getSize(), false));
                            } else {
                                handleBack();
                            }
                        } else {
                            submitRegistration();
                        }
                    } catch (ErrorCodeException e) {
                        throw new FlowException(ActivationHelper.toResultWithRetry(FlowManager.getActiveFlow().getActivation().getAuto(), new StatusResult(e.getErrorCode()), 0), e);
                    }
                    break;

                // Screen 34 is the separate password screen of the QR route. Since && binds before
                // ||, going back reopens the form when an activation password is configured, when
                // a required user identifier was missing from the scan, or when a serial field is
                // configured. Otherwise it goes back through handleBack.
                case 34:
                    Hashtable params = (Hashtable) getHashtable().get("QRCODE_PARAMS_KEY");
                    if (actionType == 0) {
                        QrActivationMode qmode = FlowManager.getActiveFlow().getActivation().getQr();
                        if (qmode.isActivationPasswordSet() || qmode.isUserIdentifierSet() && !userIdSet || qmode.isSerialNumberSet()) {
                            navigator.show(ActivationHelper.buildActivationScreen(params, userIdSet));
                        } else {
                            handleBack();
                        }
                    } else {
                        completeQrActivation();
                    }
                    break;

                // Screen 43 only goes back.
                case 43:
                    handleBack();
                    break;
            }
        } catch (FlowException e) {
            // Every FlowException, including validation failures, becomes an error screen. Unlike
            // onEnter, state is not reset here.
            navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    /**
     * Reacts to cancellation by screen. The checks for 33, 32 and 15 apply only when the inherited
     * onlineActivation is false, and otherwise the later branches are tried in order.
     */
    @Override
    public final void onCancel() {
        try {
            if (navigator.getScreenId() == 33 && !onlineActivation) {
                AutoActivationMode mode = FlowManager.getActiveFlow().getActivation().getAuto();
                Metadata result = (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY");
                ActivationKey key;
                try {
                    key = new ActivationKey(result.getCaption());
                } catch (ErrorCodeException e) {
                    throw new FlowException(ActivationHelper.toResultWithRetry(mode, new StatusResult(e.getErrorCode()), 0), e);
                }

                String uid = navigator.lookupLabel(2);
                String pwd = navigator.lookupLabel(14);

                // The value in label 2 must be at least key.getOffset() characters long. It must
                // also equal label 14 when confirmation is required and be alphanumeric when that
                // is required. If any test fails, nothing happens.
                if (uid.length() >= key.getOffset() && (!ActivationHelper.requiresConfirmation() || uid.equals(pwd)) && (!ActivationHelper.requiresAlphanumericPassword() || ActivationHelper.isAlphanumeric(uid))) {
                    Token token = (Token) getHashtable().get("ONLINE_PARAMS_KEY");
                    String tokenValue = token != null ? token.getValue() : null;
                    // Unlike screen 33 in handleAction, this tests the stored token instead of the
                    // result's hint.
                    boolean show = mode.isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(tokenValue);

                    if (show) {
                        navigator.show(ActivationHelper.buildResultScreen(tokenValue, key.isRenewable(), key.getSize(), false));
                    } else if (ActivationHelper.hasOnlineActivationInput()) {
                        navigator.show(ActivationHelper.buildBackScreen());
                    } else {
                        handleBack();
                    }
                }
            } else if (navigator.getScreenId() == 32 && !onlineActivation) {
                String uid = navigator.lookupLabel(2);
                String pwd = navigator.lookupLabel(14);

                if (uid.length() >= StorageManager.getCurrentDevice().getOffset() && (!ActivationHelper.requiresConfirmation() || uid.equals(pwd)) && (!ActivationHelper.requiresAlphanumericPassword() || ActivationHelper.isAlphanumeric(uid))) {
                    // After a valid entry, the manual entry form reopens, filled from the saved
                    // OfflineParams.
                    completeOffline(0);
                }
            } else if (navigator.getScreenId() == 15 && !onlineActivation) {
                // Cancelling the QR form returns to the screen used when a camera is present.
                navigator.show(ActivationHelper.buildFieldScreen());
            } else if (registrationStarted && !FlowManager.getInstance().active) {
                boolean destroyOnFailure = FlowManager.getActiveFlow().getTokenDerivation().isConfirmRequired();
                boolean postActivated = FlowManager.getInstance().getSelectedItem().isPostActivated();

                // An upload not yet post-activated while destroyOnFailure is on is discarded and
                // saved, and the step restarts. onEnter then creates a fresh upload through
                // ensureUpload.
                if (destroyOnFailure && !postActivated) {
                    StorageManager.getInstance().getDeviceStore().finish(FlowManager.getInstance().getSelectedItem());
                    StorageManager.getInstance().save();
                    FlowManager.getInstance().setSelectedItem((Upload) null);
                    onEnter();
                } else {
                    resetState();
                    FlowManager.getInstance().proceedWithoutChoice();
                }
            } else if (navigator.getScreenId() != 9 && navigator.getScreenId() != 14 && !ActivationHelper.hasOnlineActivationInput() && !ActivationHelper.hasSeveralActivationMethods() && !FlowManager.getInstance().active) {
                completeInstance();
            }
        } catch (FlowException e) {
            navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    /**
     * Continues the manual route from screen 32 with the fields saved on screen 9. Action 0
     * reopens the entry form filled with those fields. Any other action checks labels 2 and 14 and
     * then activates.
     */
    private void completeOffline(int actionType) throws FlowException {
        OfflineParams params = (OfflineParams) getHashtable().get("OFFLINE_PARAMS_KEY");
        String serial = params.getSerial();
        String uid = params.getUserIdentifier();
        String ac = params.getActivationCode();
        String erc = params.getErc();
        String challenge = params.getChallenge();

        if (!ActivationHelper.isNullOrEmpty(erc)) {
            erc = erc.toUpperCase();
        }

        if (actionType == 0) {
            navigator.show(ActivationHelper.buildRegistrationScreen(serial, ac, erc, uid, challenge));
        } else {
            String uidVal = navigator.lookupLabel(2);
            String pwdVal = navigator.lookupLabel(14);
            ActivationKey device = StorageManager.getCurrentDevice();
            ManualActivationMode mode = FlowManager.getActiveFlow().getActivation().getManual();

            ActivationBase.checkPassword(device, uidVal, pwdVal, mode);
            // The saved user identifier is passed in the userId slot, while the uid and pwd slots
            // take this screen's labels 2 and 14.
            activateOffline(serial, uidVal, pwdVal, uid, ac, erc, challenge);
        }
    }

    /**
     * Calls the offline activation service and then startActivation. If the challenge is
     * non-empty, a fresh Metadata holding it first replaces whatever is under
     * REGISTRATION_RESULT_KEY.
     */
    private void activateOffline(String serial, String uid, String pwd, String userId, String ac, String erc, String challenge) throws FlowException {
        ActivationService.activateSerial(serial, uid, userId, ac, erc);
        // the challenge typed on 9 is gone when the password has its own screen (32): collectInputs finds it here
        if (!ActivationHelper.isNullOrEmpty(challenge)) {
            Metadata meta = new Metadata();
            meta.setIcon(challenge);
            getHashtable().put("REGISTRATION_RESULT_KEY", meta);
        }
        startActivation();
    }

    /**
     * With online input configured, the input screen is shown first. Otherwise ActivationDataTask
     * fetches the data at once, showing the auto mode's wait message.
     */
    private void showActivationData() {
        if (ActivationHelper.hasOnlineActivationInput()) {
            navigator.show(ActivationHelper.buildBackScreen());
        } else {
            new ActivationDataTask(navigator).start(FlowManager.getActiveFlow().getActivation().getAuto().getLabel("GetActivationDataWaitMessage").getText());
        }
    }

    /**
     * Builds the QR activation parameters. With a camera it starts from the scanned table, and
     * without one from an empty table filled from the form. A non-null label 4 or label 5
     * overrides the scanned USERID or ACTIVATION_PASSWORD, and a null one falls back to the
     * scanned value.
     */
    private void completeQrActivation() throws FlowException {
        QrActivationMode mode = FlowManager.getActiveFlow().getActivation().getQr();
        Hashtable params;

        if (FlowManager.getInstance().hasCamera()) {
            params = (Hashtable) getHashtable().get("QRCODE_PARAMS_KEY");
        } else {
            params = new Hashtable();
        }

        // Serial, AC and ERC come from the form when the serial field is configured or no camera
        // exists. A null label leaves any scanned entry as it was.
        if (mode.isSerialNumberSet() || !FlowManager.getInstance().hasCamera()) {
            String serNum = navigator.lookupLabel(9);
            if (serNum != null) {
                params.put("SN", serNum);
            }

            String anotherCode = navigator.lookupLabel(3);
            if (anotherCode != null) {
                params.put("AC", anotherCode);
            }

            String errCode = navigator.lookupLabel(8);
            if (errCode != null) {
                params.put("ERC", errCode.toUpperCase());
            }
        }

        String actCode = navigator.lookupLabel(4);
        String userId = actCode == null ? (String) params.get("USERID") : actCode;

        String secret = navigator.lookupLabel(5);
        String activationPassword = secret == null ? (String) params.get("ACTIVATION_PASSWORD") : secret;

        ActivationService.activateFromResponse(params, navigator.lookupLabel(2), navigator.lookupLabel(14), userId, activationPassword);

        // A CHALLENGE from the scan or form is kept as the icon of a fresh Metadata, replacing any
        // earlier result, so that collectInputs can read it.
        if (params.containsKey("CHALLENGE")) {
            Metadata meta = new Metadata();
            meta.setIcon((String) params.get("CHALLENGE"));
            getHashtable().put("REGISTRATION_RESULT_KEY", meta);
        }

        startActivation();
    }

    /**
     * Completes online activation, and ActivationDataTask.onComplete also calls it directly. The
     * token is the first non-empty of label 4, the stored Token and the stored result's hint. For
     * example, an empty label 4 with no Token saved gives the hint. The registration service
     * returns a value that is kept under ACTIVATION_RESULT_KEY, while the other service returns
     * nothing.
     */
    public final void submitRegistration() throws FlowException {
        String token = navigator.lookupLabel(4);

        if (ActivationHelper.isNullOrEmpty(token)) {
            Token storedToken = (Token) getHashtable().get("ONLINE_PARAMS_KEY");
            token = storedToken == null ? null : storedToken.getValue();
            if (ActivationHelper.isNullOrEmpty(token)) {
                Metadata meta = (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY");
                token = meta.getHint();
            }
        }

        if (ActivationHelper.usesRegistrationService()) {
            NamedValue acResult = RegistrationService.completeActivation(navigator.lookupLabel(2), navigator.lookupLabel(14), token, (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY"));
            getHashtable().put("ACTIVATION_RESULT_KEY", acResult);
        } else {
            ActivationService.finishActivation(navigator.lookupLabel(2), navigator.lookupLabel(14), token, (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY"));
        }

        startActivation();
    }

    /**
     * Starts the online route from outside. It shows the online input screen filled with the three
     * values, or fetches the activation data directly when no online input is configured.
     */
    public final void submit(String uid, String pwd, String endpoint) {
        ensureUpload();
        if (ActivationHelper.hasOnlineActivationInput()) {
            navigator.show(ActivationHelper.buildOnlineActivationScreen(uid, pwd, endpoint));
        } else {
            new ActivationDataTask(navigator).start(FlowManager.getActiveFlow().getActivation().getAuto().getLabel("GetActivationDataWaitMessage").getText());
        }
    }

    /**
     * Opens the same form that completeOffline's back action shows, filled with the five values in
     * that order.
     */
    public final void submit(String data, String signature, String imageUrl, String title, String description) {
        ensureUpload();
        navigator.show(ActivationHelper.buildRegistrationScreen(data, signature, imageUrl, title, description));
    }

    /**
     * Returns two slots. In derivation-code mode, slot 0 is the code and slot 1 stays null.
     * Otherwise the slots hold the signed response and the host code. The challenge is label 11
     * or, when that is null, the icon of the stored result.
     */
    @Override
    protected final String[] collectInputs() throws FlowException {
        String challenge = null;
        String[] response = new String[2];

        if (ActivationHelper.needsChallenge()) {
            challenge = navigator.lookupLabel(11);
            // This is how a challenge saved by activateOffline or completeQrActivation comes back
            // once label 11 is no longer shown.
            if (challenge == null && getHashtable().containsKey("REGISTRATION_RESULT_KEY")) {
                Metadata meta = (Metadata) getHashtable().get("REGISTRATION_RESULT_KEY");
                challenge = meta.getIcon();
            }
        }

        if (ActivationHelper.usesDerivationCode()) {
            response[0] = ActivationHelper.computeDerivationCode(navigator.lookupLabel(2), challenge);
        } else {
            String[] params = null;
            // An empty challenge signs with null params instead of a one-element array.
            if (!ActivationHelper.isNullOrEmpty(challenge)) {
                params = new String[]{challenge};
            }
            LicenseKeyResult result = ActivationHelper.signDataFields(FlowManager.getActiveFlow().getTokenDerivation(), FlowManager.getActiveFlow().getTokenDerivation().getCryptoAppIndex(), navigator.lookupLabel(2), params);
            response[0] = result.getResponse();
            response[1] = result.getHostCode();
        }

        return response;
    }

    @Override
    protected final void submitActivation() {
        // Creates a result only when none is stored, with label 11 as its icon. A result that
        // already exists is left unchanged.
        if (getHashtable().get("REGISTRATION_RESULT_KEY") == null) {
            Metadata meta = new Metadata();
            meta.setIcon(navigator.lookupLabel(11));
            getHashtable().put("REGISTRATION_RESULT_KEY", meta);
        }
    }

    @Override
    public final void showNextScreen() {
    }

    /**
     * With several methods, back returns to the menu. Otherwise a device in mode one or three
     * resets and goes to settings, and any other case, including no device, ends the step through
     * completeInstance.
     */
    private void handleBack() {
        ActivationKey device = StorageManager.getCurrentDevice();
        if (ActivationHelper.hasSeveralActivationMethods()) {
            navigator.show(ActivationHelper.buildEventScreen());
        } else {
            if (device != null && device.isModeOneOrThree()) {
                resetState();
                FlowManager.getInstance().showSettings();
            } else {
                completeInstance();
            }
        }
    }

    /**
     * Creates, queues and saves a new Upload only when none is selected, so an existing selection
     * is reused.
     */
    private static void ensureUpload() {
        if (FlowManager.getInstance().getSelectedItem() == null) {
            Upload upload = new Upload();
            FlowManager.getInstance().setSelectedItem(upload);
            StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
            StorageManager.getInstance().save();
        }

        TokenDerivationMode td = FlowManager.getActiveFlow().getTokenDerivation();
        // Post-activated at once unless enabled, serverActivation and destroyOnFailure are all
        // required. With all three required it stays open until the later steps complete.
        if (!td.isEnabled() || !td.isChallengeEnabled() || !td.isConfirmRequired()) {
            // This only ever sets the flag to true, and onCancel reads it to decide whether an
            // Upload is discarded.
            FlowManager.getInstance().getSelectedItem().setPostActivated(true);
        }
    }
}
