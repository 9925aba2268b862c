/*
 * Turns an activation message, typed on screen or handed in through beginTransaction, into one of
 * three outcomes: a view handled by FlowManager, a yes/no confirmation for deactivating a stored
 * license, or a signed transaction result. processMessage decodes and routes the message, and
 * parseMessage unpacks the hex payload into a FormatDescriptor. onAction, onCancel and onResult
 * then react according to the navigator's screen id (40, 41 or 42). The inTransaction and
 * pendingInput fields switch output from the screen to AutoLaunchHandler. The hashtable entry
 * "MESSAGE_KEY" carries the parsed message from startTransactionEntry to the password handling in
 * onAction.
 */
package unnamed;

import java.util.Vector;

public final class SecureChannelStep extends FlowStep {
    /**
     * Text resources for errors, labels and buttons, taken from the active flow's application list
     * at its current group index when the step is constructed.
     */
    private SecureChannelScreen messages = (SecureChannelScreen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(FlowManager.getActiveFlow().getApplications().getGroupIndex());
    private boolean inTransaction;
    private String pendingInput;
    /**
     * Set when signing fails with a password error, so the outer handler in onAction shows the
     * error instead of reporting it to AutoLaunchHandler; that handler clears it again.
     */
    private boolean passwordFailed;

    public SecureChannelStep(FlowUi navigator) {
        super(navigator);
    }

    @Override
    public final void onEnter() {
        try {
            FlowManager.getInstance().setSelectedItem(null);
            this.navigator.show(ActivationHelper.buildInfoScreen());
        } catch (FlowException e) {
            this.navigator.show(ActivationHelper.createErrorResult(e, false));
            resetState();
        }
    }

    /**
     * Entry point for a message that arrives outside the screen: the input is stored before
     * processMessage runs, because processMessage reads pendingInput instead of label 12 when
     * inTransaction is set. The argument 17 only needs to be nonzero so that the retry branch is
     * skipped. Failures go to AutoLaunchHandler rather than to the screen.
     */
    public final void beginTransaction(String input) {
        try {
            FlowManager.getInstance().setSelectedItem(null);
            this.inTransaction = true;
            this.pendingInput = input;
            processMessage(17);
        } catch (FlowException e) {
            resetState();
            AutoLaunchHandler.getInstance().reportError(e);
        }
    }

    @Override
    public final void onAction(int action) {
        try {
            FormatDescriptor desc;
            switch (this.navigator.getScreenId()) {
                case 40:
                    // The action code goes straight to processMessage, so action 0 means retry and
                    // any other value parses the input.
                    processMessage(action);
                    return;
                case 41:
                    // Action 0 abandons password entry; otherwise the password in label 2 is used
                    // to sign the message stored by startTransactionEntry.
                    if (action == 0) {
                        resetState();
                        if (this.inTransaction) {
                            AutoLaunchHandler.getInstance().cancel();
                            return;
                        } else {
                            FlowManager.getInstance().retry();
                            return;
                        }
                    }
                    try {
                        String password = this.navigator.lookupLabel(2);
                        ActivationMessage message = (ActivationMessage) getHashtable().get("MESSAGE_KEY");
                        // The stored message is parsed again because only the message, not its
                        // descriptor, was kept in the hashtable.
                        desc = parseMessage(message);
                        LicenseKeyResult result = ActivationHelper.signWithTransaction(password, desc, desc.getSize(), this.messages);
                        if (this.inTransaction) {
                            resetState();
                            AutoLaunchHandler.getInstance().sendOtp(result.getResponse());
                            return;
                        }
                        this.navigator.show(ActivationHelper.buildResultMessage(desc, result, false));
                        return;
                    } catch (FlowException e) {
                        // password errors are shown on screen even during a transaction
                        if ("PasswordEmpty".equals(e.getErrorCode()) || "PasswordCharactersInvalid".equals(e.getErrorCode())
                                || "PasswordTooShort".equals(e.getErrorCode()) || "PasswordWrong".equals(e.getErrorCode())) {
                            this.passwordFailed = true;
                        }
                        throw e;
                    }
                case 42:
                    // Action 29 continues the flow no matter whether a transaction is running. In
                    // a transaction, action 0 cancels it and any other action answers with an
                    // empty OTP.
                    if (action == 29) {
                        resetState();
                        FlowManager.getInstance().checkAndProceed(false);
                        return;
                    } else if (this.inTransaction) {
                        resetState();
                        if (action == 0) {
                            AutoLaunchHandler.getInstance().cancel();
                            return;
                        } else {
                            AutoLaunchHandler.getInstance().sendOtp("");
                            return;
                        }
                    } else if (ActivationHelper.isSingleInstance() && ActivationHelper.isCurrentFieldEnabled()) {
                        this.navigator.reset();
                        return;
                    } else {
                        resetState();
                        FlowManager.getInstance().retry();
                        return;
                    }
                default:
                    return;
            }
        } catch (FlowException e2) {
            // Outside a transaction every error is shown on screen. Inside one, only password
            // failures are shown, so the user can try again, and anything else ends the
            // transaction through AutoLaunchHandler.
            if (!this.inTransaction || this.passwordFailed) {
                this.passwordFailed = false;
                FlowManager.getInstance().getUi().show(ActivationHelper.createErrorResult(e2, false));
                return;
            }
            resetState();
            AutoLaunchHandler.getInstance().reportError(e2);
        }
    }

    @Override
    public final void onCancel() {
        try {
            // On screen 41, cancelling clears and saves the whole device queue only when the first
            // queued key is in mode two; for other keys the cancel is ignored.
            if (this.navigator.getScreenId() == 41) {
                ActivationKey key = StorageManager.toDevice((Upload) StorageManager.getInstance().getDeviceStore().getQueue().firstElement());
                if (key.isModeTwo()) {
                    StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
                    StorageManager.getInstance().save();
                    this.navigator.reset();
                    return;
                }
                return;
            } else if (this.navigator.getScreenId() == 40) {
                this.navigator.show(ActivationHelper.buildInfoScreen());
            }
        } catch (FlowException e) {
            this.navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    @Override
    public final void onResult(int result) {
        try {
            // Only screen 40 reacts to a result; the confirmation built in processMessage yields
            // 17 for Yes and 0 for No.
            if (this.navigator.getScreenId() != 40) {
                return;
            }
            // Result 17 confirms deactivation: the selected item is removed from the device store
            // and saved, then the flow continues directly if devices remain, or goes to registration
            // when the store is empty.
            if (result == 17) {
                StorageManager.getInstance().getDeviceStore().finish(FlowManager.getInstance().getSelectedItem());
                StorageManager.getInstance().save();
                FlowManager.getInstance().setSelectedItem(null);
                if (StorageManager.getInstance().getDeviceStore().getQueue().size() > 0) {
                    resetState();
                    FlowManager.getInstance().proceedWithoutChoice();
                    return;
                }
                resetState();
                FlowManager.getInstance().startRegistration();
                return;
            }
            // Any result other than 17, such as the No answer, leaves the store untouched and
            // continues the flow.
            resetState();
            FlowManager.getInstance().proceedWithoutChoice();
        } catch (FlowException e) {
            this.navigator.show(ActivationHelper.createErrorResult(e, false));
            return;
        }
    }

    /**
     * Routes a message by its type after decoding the raw input with Credential.parseKey. Type 0
     * hands off to FlowManager, type 2 asks to confirm deactivation, and type 3 signs a
     * transaction. A nonzero parse status is converted into a coded error result.
     */
    private void processMessage(int result) throws FlowException {
        if (result == 0) {
            resetState();
            FlowManager.getInstance().retry();
            return;
        }
        ConfigResult config = Credential.parseKey(this.inTransaction ? this.pendingInput : this.navigator.lookupLabel(12));
        if (config.getStatus() != 0) {
            throw new FlowException(ActivationHelper.toResultWithCode(this.messages, config.getStatus(), (byte) 3));
        }
        ActivationMessage message = config.getConfig();
        FormatDescriptor desc;
        // A transaction started through beginTransaction accepts only type 3 messages.
        if (this.inTransaction && message.type != (byte) 3) {
            throw new FlowException("TransactionMessageNotValid", this.messages.getError("TransactionMessageNotValid").getText());
        }
        switch (message.type) {
            case (byte) 0:
                FlowManager.getInstance().beginWithView(message, this.navigator);
                return;
            case (byte) 2:
                selectLicense(message.license, (byte) 2);
                // Deactivation goes ahead only when the instance number decoded from the message
                // equals the current device's kind; the confirmation's Yes button returns 17,
                // which onResult treats as the deletion.
                if (parseInstanceId(getMessageText(message)) == StorageManager.getCurrentDevice().getKind()) {
                    SecureChannelScreen messages = (SecureChannelScreen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(FlowManager.getActiveFlow().getApplications().getGroupIndex());
                    String data = ActivationHelper.replaceFirstN(messages.getLabel("DeleteInstanceConfirmationMessage").getText(), "%_InstanceName_%", FlowManager.getInstance().getSelectedItem().getName());
                    ChoiceGroup choiceGroup = new ChoiceGroup(data);
                    choiceGroup.addChoice(messages.getButton("Yes").getText(), 17);
                    choiceGroup.addChoice(messages.getButton("No").getText(), 0);
                    this.navigator.show(choiceGroup);
                    return;
                }
                throw new FlowException("DeactivateMessageInstanceIncorrect", this.messages.getError("DeactivateMessageInstanceIncorrect").getText());
            case (byte) 3:
                selectLicense(message.license, (byte) 3);
                desc = parseMessage(message);
                // The descriptor size picks an entry on the current device, and that entry must
                // pass the layout check. A non-mandatory message skips signing and shows the
                // result with no key.
                if (InputValidator.isValidLayout(StorageManager.getCurrentDevice().findEntry(desc.getSize()))) {
                    if (desc.isMandatory()) {
                        // Password entry comes first whenever the helper requires a password.
                        // Otherwise a read-only descriptor needs it only when hidden, and a
                        // descriptor that is not read-only is signed at once.
                        if (ActivationHelper.needsPassword()) {
                            startTransactionEntry(message, desc);
                            return;
                        } else if (desc.isReadOnly()) {
                            if (desc.isHidden()) {
                                startTransactionEntry(message, desc);
                                return;
                            } else {
                                executeTransaction(message, desc);
                                return;
                            }
                        } else {
                            executeTransaction(message, desc);
                            return;
                        }
                    }
                    showResult(desc, null);
                    return;
                }
                throw new FlowException("TransactionMessageCryptoApplicationIndexIncorrect", this.messages.getError("TransactionMessageCryptoApplicationIndexIncorrect").getText());
            default:
                throw new FlowException("TransactionMessageNotValid", this.messages.getError("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Plain messages return their text directly; encoded ones are decoded with the screen's text
     * resources.
     */
    private String getMessageText(ActivationMessage message) throws FlowException {
        if (!message.encoded) {
            return message.text;
        }
        return ActivationHelper.decodeSecureMessage(message, this.messages);
    }

    /**
     * Parses a hex string: six header digits, then groups of four digits that each carry three
     * base-40 characters. Every CodedException, whatever its code, surfaces as the single
     * TransactionMessageNotValid error.
     */
    private FormatDescriptor parseMessage(ActivationMessage message) throws FlowException {
        FormatDescriptor desc;
        FormatPair[] pairs;
        int i;
        String s;
        try {
            s = getMessageText(message);
            desc = new FormatDescriptor();
            if (ActivationHelper.isNullOrEmpty(s)) {
                throw new CodedException(-4902);
            } else if (ActivationHelper.isHexString(s)) {
                if (s.length() % 2 != 0) {
                    throw new CodedException(-4904);
                }
                if (s.length() < 6) {
                    throw new CodedException(-4905);
                }
                // The six header digits form a 24-bit value. For example, 0380C8 gives size ((0x03
                // & 7) + 1) = 4, and its low byte 0xC8 = 200 sets mandatory (128), repeatable (64)
                // and read-only (8) but not hidden (32).
                int key = Integer.parseInt(s.substring(0, 6), 16);
                desc.setSize((byte) (((key >> 16) & 7) + 1));
                desc.setMandatory(((key & 128) >> 7) == 1);
                desc.setRepeatable(((key & 64) >> 6) == 1);
                desc.setHidden(((key & 32) >> 5) == 1);
                desc.setReadOnly(((key & 8) >> 3) == 1);
                String contentList = s.substring(6);
                int length = contentList.length();
                // The content after the header must split evenly into four-digit groups.
                if (length % 4 != 0) {
                    throw new CodedException(-4901);
                }
                length /= 4;
                StringBuffer sb = new StringBuffer();
                String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
                // every group of four hex digits holds three base-40 characters
                for (i = 0; i < length; i++) {
                    key = Integer.parseInt(contentList.substring(i * 4, (i + 1) * 4), 16);
                    // Example: group 0C4D = 3149 gives v1 = 29, v2 = 78 % 40 = 38 and v3 = 1,
                    // which appends "1&T". v1 and v2 are remainders, so only v3 can reach 40, for
                    // groups from 0xFA00 up.
                    int v1 = key % 40;
                    int v2 = (((key - v1) / 40) % 40);
                    int v3 = (((key - v1) / 40 - v2) / 40);
                    if (v1 >= 40 || v2 >= 40 || v3 >= 40) {
                        throw new CodedException(-4901);
                    }
                    sb.append(new char[]{chars.charAt(v3), chars.charAt(v2), chars.charAt(v1)});
                }
                String decoded = sb.toString().trim();
                String[] parts = ActivationHelper.splitByToken(decoded, "&");
                // With no '&', the whole text becomes the primary spec with index 2. Otherwise the
                // first part is the secondary spec and the rest after the first '&' is examined.
                if (parts.length == 1) {
                    desc.setIndex(2);
                    desc.setPrimary(FormatSpec.parse(parts[0]));
                } else if (parts.length > 1) {
                    desc.setSecondary(FormatSpec.parse(parts[0]));
                    contentList = decoded.substring(decoded.indexOf('&') + 1);
                    // When '=' appears, each later '&' part is split into a left spec and an
                    // optional right spec. Pairs and index 0 are set only when the separator count
                    // is nonzero.
                    if (contentList.indexOf("=") != -1) {
                        int separatorCount = 0;
                        int separators = ActivationHelper.splitByToken(contentList, "=").length - 1;
                        if (separators < 0) {
                            if (!"=".equals(contentList)) {
                                throw new CodedException(-4901);
                            }
                        } else {
                            separatorCount = separators;
                        }
                        pairs = new FormatPair[(parts.length - 1)];
                        if (separatorCount != 0) {
                            desc.setIndex(0);
                            for (i = 1; i < parts.length; i++) {
                                String[] tokens = ActivationHelper.splitByToken(parts[i], "=");
                                if (tokens.length != 0) {
                                    FormatSpec f1 = FormatSpec.parse(tokens[0]);
                                    FormatSpec f2 = new FormatSpec();
                                    if (tokens.length == 2) {
                                        f2 = FormatSpec.parse(tokens[1]);
                                    }
                                    pairs[i - 1] = new FormatPair(f1, f2);
                                }
                            }
                            desc.setPairs(pairs);
                        }
                    } else {
                        // A remainder without '=' becomes the primary spec with index 1.
                        desc.setIndex(1);
                        desc.setPrimary(FormatSpec.parse(contentList));
                    }
                }
            } else {
                throw new CodedException(-4903);
            }
        } catch (CodedException e) {
            throw new FlowException("TransactionMessageNotValid", this.messages.getError("TransactionMessageNotValid").getText());
        }
        return desc;
    }

    /**
     * Keeps the message for the password handler in onAction, starts the timeout thread, then
     * shows the password prompt.
     */
    private void startTransactionEntry(ActivationMessage message, FormatDescriptor desc) {
        getHashtable().put("MESSAGE_KEY", message);
        FlowManager.getInstance().startTimeoutThread();
        this.navigator.show(ActivationHelper.buildPasswordMessage(desc));
    }

    private void executeTransaction(ActivationMessage message, FormatDescriptor desc) throws FlowException {
        // Signs without a password. The response goes back through AutoLaunchHandler in a
        // transaction, or is shown on screen otherwise.
        LicenseKeyResult result = ActivationHelper.signWithTransaction(null, desc, desc.getSize(), this.messages);
        if (this.inTransaction) {
            AutoLaunchHandler.getInstance().sendOtp(result.getResponse());
        } else {
            showResult(desc, result);
        }
    }

    private int parseInstanceId(String s) throws FlowException {
        try {
            // Parse failures of the instance number are reported as an invalid deactivation
            // message.
            return ActivationHelper.parseInstanceNumber(s).getValue();
        } catch (CodedException e) {
            throw new FlowException("DeactivateMessageNotValid", this.messages.getError("DeactivateMessageNotValid").getText());
        }
    }

    private void showResult(FormatDescriptor desc, LicenseKeyResult result) {
        // The inTransaction flag is passed through, so the result screen is built differently for
        // transactions.
        this.navigator.show(ActivationHelper.buildResultMessage(desc, result, this.inTransaction));
    }

    /**
     * Finds the first queued upload whose key text equals the license. Uploads with no key or a
     * different text are skipped. On success the match becomes the selected item; with no match
     * the error is chosen by message type, 3 for transaction and otherwise deactivation.
     */
    private void selectLicense(String license, byte msgType) throws FlowException {
        Vector devices = StorageManager.getInstance().getDeviceStore().getQueue();
        Upload upload = null;
        int i = 0;
        while (i < devices.size() && upload == null) {
            Upload u = (Upload) devices.elementAt(i);
            ActivationKey key = StorageManager.toDevice(u);
            // A non-matching entry leaves upload null so the loop goes on; the first match ends
            // the loop.
            if (key == null || license.compareTo(key.getText()) != 0) {
                u = upload;
            }
            i++;
            upload = u;
        }
        if (upload == null) {
            if (msgType == (byte) 3) {
                throw new FlowException("TransactionMessageLicenseIncorrect", this.messages.getError("TransactionMessageLicenseIncorrect").getText());
            }
            throw new FlowException("DeactivateMessageLicenseIncorrect", this.messages.getError("DeactivateMessageLicenseIncorrect").getText());
        }
        FlowManager.getInstance().setSelectedItem(upload);
    }
}
