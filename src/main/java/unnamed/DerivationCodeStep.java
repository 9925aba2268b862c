package unnamed;

/**
 * Derivation code step: asks for a password or challenge only when needed, shows the
 * derivation code, and always ends by resetting the state and showing the settings screen.
 */
public final class DerivationCodeStep extends InstanceSelectionStep {
    public DerivationCodeStep(FlowUi navigator) {
        super(navigator);
    }

    @Override
    protected final void proceed() throws FlowException {
        // Either requirement shows the input screen first; the code is computed only after the
        // user answers there.
        if (ActivationHelper.needsPassword() || ActivationHelper.needsChallenge()) {
            navigator.show(ActivationHelper.buildChallengeScreen());
        } else {
            // With neither password nor challenge needed, the derivation code is computed and
            // shown straight away without input.
            String result = ActivationHelper.computeDerivationCode(null, null);
            navigator.show(ActivationHelper.buildFinalResultScreen(result));
        }
    }

    @Override
    public final void handleAction(int actionType) {
        try {
            String response;

            // Other screen ids are ignored, and the step stays where it is.
            switch (navigator.getScreenId()) {
                case 18:
                    // Action 0 leaves without computing a code.
                    if (actionType == 0) {
                        finishAndReturn();
                    } else {
                        // The values at labels 2 and 11 fill the two argument slots that proceed
                        // passes as null.
                        response = ActivationHelper.computeDerivationCode(navigator.lookupLabel(2), navigator.lookupLabel(11));
                        navigator.show(ActivationHelper.buildFinalResultScreen(response));
                    }
                    break;

                // Any action on screen 24 ends the step.
                case 24:
                    finishAndReturn();
                    break;
            }
        } catch (FlowException e) {
            // The error screen is shown without resetting the step state.
            navigator.show(ActivationHelper.createErrorResult(e, false));
        }
    }

    @Override
    protected final void onConfirm() {
        finishAndReturn();
    }

    private void finishAndReturn() {
        resetState();
        FlowManager.getInstance().showSettings();
    }

    /**
     * This step uses no results; its choices arrive through handleAction.
     */
    @Override
    public final void onResult(int actionType) {
    }
}
