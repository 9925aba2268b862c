/*
 * Fetches activation data in the background and picks the screen that follows. runInBackground
 * runs on the worker thread started by AsyncTask.start, and it fills result. onComplete runs
 * afterwards only if the task was not cancelled and the flow is not paused. It stores result in
 * the current state's hashtable under REGISTRATION_RESULT_KEY and then chooses between the
 * password screen, an immediate submission and the result screen.
 */
package unnamed;

public final class ActivationDataTask extends AsyncTask {
    private Metadata result;

    public ActivationDataTask(FlowUi navigator) {
        this.handler = navigator;
    }

    @Override
    protected final void runInBackground() throws FlowException {
        // Both services read labels 5, 6 and 7, but in opposite orders. The registration path also
        // passes whether the selected item is built in.
        if (ActivationHelper.usesRegistrationService()) {
            result = RegistrationService.registerDevice(handler.lookupLabel(5), handler.lookupLabel(6), handler.lookupLabel(7), FlowManager.getInstance().getSelectedItem().isBuiltIn());
        } else {
            result = ActivationService.recoverActivation(handler.lookupLabel(7), handler.lookupLabel(6), handler.lookupLabel(5));
        }
    }

    @Override
    protected final void onComplete() throws FlowException {
        // The result is stored before the caption is parsed, so LoginRequest can still read it
        // later.
        FlowManager.getInstance().getCurrentState().getHashtable().put("REGISTRATION_RESULT_KEY", result);
        try {
            // An unparsable caption raises ErrorCodeException, which the catch below turns into a
            // FlowException carrying the auto mode's retry result.
            ActivationKey key = new ActivationKey(result.getCaption());

            boolean splitPassword = ActivationHelper.hasSplitPasswordInput(11);
            String hint = result.getHint();
            boolean showResult = FlowManager.getActiveFlow().getActivation().getAuto().isUserIdentifierSet() && ActivationHelper.isNullOrEmpty(hint);

            // Renewable with splitPasswordInput goes to the password screen, non-renewable submits
            // at once. A missing hint with useUserIdentifier on always shows the result screen.
            if (key.isRenewable() && splitPassword && !showResult) {
                handler.show(ActivationHelper.buildOnlinePasswordScreen(hint, key.isRenewable(), key.getSize()));
            } else if (!key.isRenewable() && !showResult) {
                ((LoginRequest) FlowManager.getInstance().getCurrentState()).submitRegistration();
            } else {
                handler.show(ActivationHelper.buildResultScreen(hint, key.isRenewable(), key.getSize(), !ActivationHelper.isNullOrEmpty(result.getHint())));
            }
        } catch (ErrorCodeException e) {
            throw new FlowException(ActivationHelper.toResultWithRetry(FlowManager.getActiveFlow().getActivation().getAuto(), new StatusResult(e.getErrorCode()), 0), e);
        }
    }
}
