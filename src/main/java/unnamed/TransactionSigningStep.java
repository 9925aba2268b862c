/*
 * Signs transactions for the flow's current transaction-signing application. It fetches the
 * pending list in a background task, lets the user pick one entry, and signs that entry's fields.
 * The signature is then either shown or sent for validation. The flags pendingShown and
 * errorOccurred are static and shared. AsyncTaskThread sets them when a task fails, and onCancel
 * reads them. Screen ids 7, 8, 12 and 19 select the handling.
 */
package unnamed;

import java.util.Vector;

public final class TransactionSigningStep extends InstanceSelectionStep {
    public static boolean pendingShown;
    public static boolean errorOccurred;
    /**
     * This flag is static, so it spans instances. It is cleared on construction and after any
     * FlowException in handleAction.
     */
    private static boolean awaitingResponse;

    /**
     * The application is looked up once in the constructor by the flow's current application
     * index.
     */
    private final TransactionSigningScreen screen;

    public TransactionSigningStep(FlowUi navigator) {
        super(navigator);
        screen = (TransactionSigningScreen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(FlowManager.getActiveFlow().getApplications().getApplicationIndex());
        errorOccurred = false;
        awaitingResponse = false;
    }

    @Override
    public final void onEnter() {
        try {
            // With an instance activated, instance selection on and several instances, the list is
            // shown; otherwise an activated instance selects the first queued one.
            if (builtInChosen()) {
                proceed();
            } else if (ActivationHelper.hasActivatedInstance() && ActivationHelper.isInstanceSelectionEnabled() && ActivationHelper.countApps() > 1) {
                navigator.show(ActivationHelper.buildInstanceScreen());
            } else {
                if (ActivationHelper.hasActivatedInstance()) {
                    FlowManager.getInstance().setSelectedItem((Upload) StorageManager.getInstance().getDeviceStore().getQueue().elementAt(0));
                }
                proceed();
            }
        } catch (FlowException e) {
            navigator.show(ActivationHelper.createErrorResult(e, false));
            resetState();
        }
    }

    @Override
    protected final void proceed() throws FlowException {
        // When a password is needed, its input screen comes first, and handleAction on screen 7
        // then calls prepareRequest with label 2. Otherwise the list is requested with no PIN.
        if (ActivationHelper.needsPassword()) {
            navigator.show(ActivationHelper.buildPasswordInput());
        } else {
            prepareRequest((String) null);
        }
    }

    @Override
    public final void handleAction(int actionType) {
        try {
            String[] params;
            LicenseKeyResult response;

            switch (navigator.getScreenId()) {
                case 7:
                    if (actionType == 0) {
                        resetState();
                        FlowManager.getInstance().retry();
                    } else {
                        prepareRequest(navigator.lookupLabel(2));
                    }
                    break;

                // Screen 8 shows one transaction's details. Back returns to the list, and confirm
                // signs the transaction's fields.
                case 8:
                    if (actionType == 0) {
                        navigator.show(ActivationHelper.buildTdsListScreen((Vector) getHashtable().get("PENDING_TRANSACTION_KEY")));
                    } else if (navigator.lookupLabel(2) == null && ActivationHelper.needsPassword()) {
                        // the cached password expired while the details were shown without its field
                        navigator.show(ActivationHelper.buildTransactionDetails((PendingTransaction) getHashtable().get("SELECTED_TRANSACTION_KEY")));
                    } else {
                        PendingTransaction transaction = (PendingTransaction) getHashtable().get("SELECTED_TRANSACTION_KEY");
                        // The array is sized by the app's field count. Fields with a 1-based
                        // index fill slot index-1, and index 0 is skipped, so unfilled slots stay
                        // null.
                        params = new String[StorageManager.getCurrentDevice().findEntry(screen.getSelectedIndex()).getFieldCount()];

                        for (int i = 0; i < transaction.getFields().size(); ++i) {
                            Cell field = (Cell) transaction.getFields().elementAt(i);
                            if (field.getIndex() > 0) {
                                params[field.getIndex() - 1] = field.getText();
                            }
                        }

                        // The flag is set only around the signing call, so a cancel on screen 8
                        // during signing goes to the superclass.
                        awaitingResponse = true;
                        response = ActivationHelper.signDataFields(screen, screen.getSelectedIndex(), navigator.lookupLabel(2), params);
                        awaitingResponse = false;

                        // When the signature is to be displayed, the response is kept for screen
                        // 19. Otherwise processing of the transaction starts at once.
                        if (screen.getSettings().isDisplayed()) {
                            getHashtable().put("RESPONSE_KEY", response);
                            navigator.show(ActivationHelper.buildSignatureScreen(response));
                        } else {
                            prepareTransaction(response.getResponse(), transaction.getTitle());
                        }
                    }
                    break;

                case 12:
                    if (actionType == 0) {
                        resetState();
                        FlowManager.getInstance().retry();
                    } else {
                        Vector txList = (Vector) getHashtable().get("PENDING_TRANSACTION_KEY");
                        // List actions start at 200, so action 203 selects the fourth pending
                        // transaction.
                        PendingTransaction selected = (PendingTransaction) txList.elementAt(actionType - 200);
                        getHashtable().put("SELECTED_TRANSACTION_KEY", selected);

                        FlowManager.getInstance().startTimeoutThread();
                        navigator.show(ActivationHelper.buildTransactionDetails(selected));
                    }
                    break;

                case 19:
                    // Action 10 accepts the displayed signature, using the response and
                    // transaction stored earlier. Any other action resets and retries.
                    if (actionType == 10) {
                        LicenseKeyResult result = (LicenseKeyResult) getHashtable().get("RESPONSE_KEY");
                        PendingTransaction tx = (PendingTransaction) getHashtable().get("SELECTED_TRANSACTION_KEY");
                        prepareTransaction(result.getResponse(), tx.getTitle());
                    } else {
                        resetState();
                        FlowManager.getInstance().retry();
                    }
                    break;
            }
        } catch (FlowException e) {
            // The flag is cleared here because a FlowException from signing skips the reset that
            // follows the call.
            awaitingResponse = false;
            navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    @Override
    protected final void onConfirm() {
        resetState();
        FlowManager.getInstance().retry();
    }

    @Override
    public final void onCancel() {
        try {
            switch (navigator.getScreenId()) {
                case 1:
                    if (!FlowManager.getInstance().active) {
                        resetState();
                    }
                    break;

                case 7:
                    if (errorOccurred) {
                        resetState();
                        FlowManager.getInstance().retry();
                    } else {
                        super.onCancel();
                    }
                    break;

                case 8:
                    // When no signature is displayed and no signing call is running, and
                    // pendingShown is false, cancel leaves the step. Without an active app it
                    // restarts through handleStart, and with one it ends through completeInstance.
                    if (!screen.getSettings().isDisplayed() && !awaitingResponse) {
                        if (!pendingShown) {
                            boolean hasPending = ActivationHelper.hasActiveApp();
                            if (!hasPending) {
                                resetState();
                                FlowManager.getInstance().handleStart();
                            } else {
                                completeInstance();
                            }
                        }
                    } else {
                        super.onCancel();
                    }
                    break;

                case 19:
                    if (!pendingShown) {
                        completeInstance();
                    }
                    break;
            }
        } catch (FlowException e) {
            navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    /**
     * Returns to the pending list while it is non-empty, and otherwise resets and retries. A retry
     * failure is shown as an error screen because this method does not throw.
     */
    private void completeInstance() {
        Vector pending = (Vector) getHashtable().get("PENDING_TRANSACTION_KEY");
        if (pending != null && !pending.isEmpty()) {
            navigator.show(ActivationHelper.buildTdsListScreen(pending));
        } else {
            resetState();
            try {
                FlowManager.getInstance().retry();
            } catch (FlowException e) {
                navigator.show(ActivationHelper.createErrorResult(e, false));
            }
        }
    }

    /**
     * Signs with the application's pending count in the index slot and no fields.
     * PendingTransactionTask then takes the response and shows the list wait message while it
     * runs.
     */
    private void prepareRequest(String pin) throws FlowException {
        LicenseKeyResult response = ActivationHelper.signDataFields(screen, screen.getPendingCount(), pin, null);
        new PendingTransactionTask(navigator, response.getResponse()).start(screen.getLabel("GetTDSListWaitMessage").getText());
    }

    private void prepareTransaction(String response, String signatureText) throws FlowException {
        // The cached list is dropped first, so that completeInstance no longer offers it.
        getHashtable().remove("PENDING_TRANSACTION_KEY");

        // With internal validation, a ValidationTask runs in the background. Otherwise state is
        // reset and the validation request goes to the flow manager.
        if (screen.getSettings().isInternalValidation()) {
            new ValidationTask(navigator, response, signatureText).start(screen.getLabel("TransactionValidationtWaitMessage").getText());
        } else {
            resetState();
            FlowManager.getInstance().prepareRequest(ActivationHelper.buildValidationRequest(response, signatureText));
        }
    }

    @Override
    public final void onResult(int actionType) {
    }
}
