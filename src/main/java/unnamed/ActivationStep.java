package unnamed;

/**
 * Base class for activation flow screens.
 */
public abstract class ActivationStep extends FlowStep {

	/**
	 * Activation starts.
	 */
	protected boolean registrationStarted = false;

	/**
	 * Online activation is used.
	 */
	protected boolean onlineActivation = false;

	/**
	 * @see FlowStep#FlowStep(FlowUi)
	 */
	public ActivationStep(final FlowUi navigator) {
		super(navigator);
	}

	/**
	 * @see FlowStep#onAction(int)
	 */
	@Override
	public final void onAction(final int action) {
		try {
			// The screen id selects the handler; 23 is handled here for every
			// subclass, anything else goes to handleAction.
			switch (navigator.getScreenId()) {
				case 23:
					resetState();
					if (!ActivationHelper.usesDerivationCode()) {
						// Without a derivation code the flow restarts through retry; with one it
						// moves on without asking.
						FlowManager.getInstance().retry();
					}
					else {
						FlowManager.getInstance().proceedWithoutChoice();
					}
					break;
				default:
					handleAction(action);
					break;
			}
		}
		catch (final FlowException e) {
			// Any FlowException from either branch is shown as an error screen instead of
			// propagating to the caller.
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * Render associated server message for the specified softkey (500 to 599).
	 */
	protected final void showServerMessage(final int action) {
		// Only softkeys 500 to 599 map to server messages; action 503 shows the message at index
		// 3. Other actions are ignored.
		if ((action >= 500) && (action < 600)) {
			final OfflineHelpScreen select = (OfflineHelpScreen)FlowManager.getActiveFlow().getActivation().getModes().elementAt(action - 500);
			navigator.show(ActivationHelper.buildListScreen(select, 43));
		}
	}

	/**
	 * Start activation.
	 */
	protected final void startActivation() throws FlowException {
		// Update status
		registrationStarted = true;
		// Flag the selected app
		if (ActivationHelper.hasMultiAppSelection()) {
			// The selected app is marked and persisted before the activation method is chosen, so
			// the flag survives a failure further on.
			FlowManager.getInstance().getSelectedItem().setState("NEVER");
			StorageManager.getInstance().save();
		}
		// Choose activation method
		if (ActivationHelper.isPostActivationEnabled()) {
			onlineActivation = true; // Online activation
			final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
			// Post-activation must be enabled and the mode must set serverActivation before
			// the server is called.
			boolean requireOTP = ActivationHelper.isPostActivationEnabled() && mode.isChallengeEnabled();
			// Display the result locally
			if (!requireOTP) {
				showNextScreen();
				// collectInputs must return at least two values; index 0 and 1 feed the result
				// screen.
				final String[] inputs = collectInputs();
				navigator.show(ActivationHelper.buildResultScreen(inputs[0], inputs[1]));
			}
			// Call activation server
			else {
				// submitActivation runs before the request is built, so subclasses can prepare
				// session data it needs.
				submitActivation();
				// Update status
				registrationStarted = true;
				// Create request
				final String[] inputs = collectInputs();
				// Both session entries are cast without a null check; metadata must be present or
				// getIcon fails.
				final Metadata metadata = (Metadata)getHashtable().get("REGISTRATION_RESULT_KEY");
				final NamedValue response = (NamedValue)getHashtable().get("ACTIVATION_RESULT_KEY");
				final boolean builtIn = FlowManager.getInstance().getSelectedItem().isBuiltIn();
				final HttpRequest request = ActivationService.buildRequestParams(inputs[0], metadata.getIcon(), response, builtIn);
				// Run the request while the wait message is shown
				final String message = mode.getLabel("OnlineServerActivationWaitMessage").getText();
				// The request runs in a task while the wait message is displayed; the result comes
				// back through the navigator.
				new ActivationResultTask(navigator, request).start(message);
			}
		}
		else {
			showNextScreen();
			// showNextScreen runs before resetState, which clears the session data it may rely on.
			resetState();
			FlowManager.getInstance().proceedWithoutChoice();
		}
	}

	/**
	 * Remove the current app and continue with the remaining ones.
	 */
	protected final void completeInstance() {
		// With one app or none left in the queue, the app exits and nothing is
		// removed.
		if (StorageManager.getInstance().getDeviceStore().getQueue().size() > 1) {
			resetState();
			final ActivationKey serial = StorageManager.getCurrentDevice();
			// The app is removed only when there is no current device or it is in mode zero.
			if (serial == null || serial.isModeZero()) {
				StorageManager.getInstance().getDeviceStore().finish(FlowManager.getInstance().getSelectedItem());
				StorageManager.getInstance().save();
			}
			FlowManager.getInstance().setSelectedItem(null);
			if (!ActivationHelper.hasActivatedInstance()) {
				// Display intro when possible, except from screen 29
				if (ActivationHelper.isInstanceSelectionEnabled() && FlowManager.getInstance().getUi().getScreenId() != 29) {
					FlowManager.getInstance().showIntro();
				}
			}
			// Proceed with another App
			else {
				FlowManager.getInstance().proceedWithoutChoice();
			}
		}
		else {
			navigator.reset();
		}
	}

	/**
	 * Submit activation before the server request is built.
	 */
	protected abstract void submitActivation();

	/**
	 * @see FlowStep#onAction(int)
	 */
	protected abstract void handleAction(final int action);

	/**
	 * Wizard method.
	 */
	public abstract void showNextScreen();

	/**
	 * Read input fields and return the two values used for activation.
	 */
	protected abstract String[] collectInputs() throws FlowException;

}
