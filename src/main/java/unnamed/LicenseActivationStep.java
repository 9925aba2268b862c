/*
 * Activates a new app instance from a license key. onEnter, or activateLicense when a message is
 * already at hand, queues a fresh Upload as the selected item, saves storage and then shows the
 * entry screen. handleAction parses entered keys and passes them to checkLicense. checkLicense
 * either asks whether to replace an instance already activated for the same license, or generates
 * and shows the device code. Later screens apply the key and hand over to startActivation in the
 * base class. onCancel and finishInstance drop the queued app and choose between the event screen,
 * the next app, the intro or a UI reset. The session hashtable carries the activation message
 * between screens under two keys.
 */
package unnamed;

import java.util.Vector;

/**
 * Activation using a license key.
 */
public final class LicenseActivationStep extends ActivationStep {

	/**
	 * When set, cancelling the serial replacement screen does nothing.
	 */
	private boolean replaceConfirmed = false;

	public LicenseActivationStep(final FlowUi navigator) {
		super(navigator);
	}

	/**
	 * Start activation now.
	 */
	public final void activateLicense(final ActivationMessage message) throws FlowException {
		final Upload setup = new Upload();
		// Unlike onEnter, this path always marks the new app as post-activated before checking the
		// license.
		setup.setPostActivated(true);
		// The new app is queued, selected and saved before the license is checked, so a
		// FlowException from checkLicense reaches the caller while the app is still queued and
		// selected.
		FlowManager.getInstance().setSelectedItem(setup);
		StorageManager.getInstance().getDeviceStore().getQueue().addElement(setup);
		StorageManager.getInstance().save();
		checkLicense(message);
	}

	/**
	 * @see FlowStep#onEnter()
	 */
	@Override
	public final void onEnter() {
		try {
			final Upload setup = new Upload();
			FlowManager.getInstance().setSelectedItem(setup);
			StorageManager.getInstance().getDeviceStore().getQueue().addElement(setup);
			StorageManager.getInstance().save();

			final TokenDerivationMode mode = FlowManager.getActiveFlow().getTokenDerivation();
			// Not post-activated only when enabled, serverActivation and destroyOnFailure are all
			// required by the mode.
			if (!(mode.isEnabled() && mode.isChallengeEnabled() && mode.isConfirmRequired())) {
				FlowManager.getInstance().getSelectedItem().setPostActivated(true);
			}
			// With a single activation method the subscreen is shown directly; with several, the
			// event screen is shown instead.
			if (!ActivationHelper.hasSeveralActivationMethods()) {
				navigator.show(ActivationHelper.buildSubscreen());
			}
			else {
				navigator.show(ActivationHelper.buildEventScreen());
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
			// The error is shown first; resetState then clears the session data and hands the
			// navigator back to FlowManager.
			resetState();
		}
	}

	/**
	 * Serial replacement answer.
	 */
	@Override
	public final void onResult(final int action) {
		try {
			// Only answers given on screens 40 and 36 are handled. 17 is the Yes choice that
			// checkLicense adds to its replacement dialog, and it activates with the message
			// checkLicense saved in the session.
			if (navigator.getScreenId() == 40 || navigator.getScreenId() == 36) {
				if (action == 17) {
					activateInstance((ActivationMessage)getHashtable().get("LICENSE_ACTIVATION_MESSAGE_KEY"));
				}
				else {
					// Declining drops the queued app. If another instance is activated the flow
					// moves on to it; otherwise finishInstance chooses the next screen.
					if (ActivationHelper.hasActivatedInstance()) {
						StorageManager.getInstance().getDeviceStore().finish(FlowManager.getInstance().getSelectedItem());
						StorageManager.getInstance().save();
						FlowManager.getInstance().setSelectedItem(null);
						resetState();
						FlowManager.getInstance().proceedWithoutChoice();
					}
					else {
						finishInstance();
					}
				}
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * @see FlowStep#onCancel()
	 */
	@Override
	public final void onCancel() {
		try {
			final StorageManager st = StorageManager.getInstance();
			final FlowManager flow = FlowManager.getInstance();
			final DeviceStore transfer = st.getDeviceStore();
			// What cancel does depends on the current screen; screens not listed here are ignored.
			switch (navigator.getScreenId()) {
				case 36:
					// On screen 36, cancel goes back to the subscreen and leaves the queue
					// untouched.
					navigator.show(ActivationHelper.buildSubscreen());
					break;
				case 38: {
					// Remove current app
					transfer.finish(flow.getSelectedItem());
					st.save();
					flow.setSelectedItem(null);
					if (ActivationHelper.hasActivatedInstance()) {
						resetState();
						FlowManager.getInstance().proceedWithoutChoice();
						break;
					}
					final Upload config = new Upload();
					transfer.getQueue().addElement(config);
					st.save();
					flow.setSelectedItem(config);
					if (ActivationHelper.hasSeveralActivationMethods()) {
						navigator.show(ActivationHelper.buildEventScreen());
						break;
					}
					navigator.show(ActivationHelper.buildSubscreen());
					break;
				}
				case 39:
					// firstElement needs a non-empty queue. When the first queued app's device is
					// in mode two, the whole queue is emptied and the UI reset, whatever
					// replaceConfirmed holds.
					if (StorageManager.toDevice((Upload)transfer.getQueue().firstElement()).isModeTwo()) {
						transfer.getQueue().removeAllElements();
						st.save();
						navigator.reset();
						break;
					}
					// Once setReplaceConfirmed(true) has been called, cancel on screen 39 keeps
					// the app; otherwise it takes the same path as screen 38.
					if (!replaceConfirmed) {
						// Remove current app
						transfer.finish(flow.getSelectedItem());
						st.save();
						flow.setSelectedItem(null);
						if (ActivationHelper.hasActivatedInstance()) {
							resetState();
							FlowManager.getInstance().proceedWithoutChoice();
							break;
						}
						final Upload config = new Upload();
						transfer.getQueue().addElement(config);
						st.save();
						flow.setSelectedItem(config);
						if (ActivationHelper.hasSeveralActivationMethods()) {
							navigator.show(ActivationHelper.buildEventScreen());
							break;
						}
						navigator.show(ActivationHelper.buildSubscreen());
					}
					break;
				case 40:
					// On screen 40 the app is dropped and the flow restarts through retry, whether
					// or not other instances exist.
					transfer.finish(flow.getSelectedItem());
					st.save();
					flow.setSelectedItem(null);
					resetState();
					flow.retry();
					break;
				default:
					break;
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * @see ActivationStep#handleAction(int)
	 */
	@Override
	protected final void handleAction(final int action) {
		try {
			switch (navigator.getScreenId()) {
				case 20:
					// showServerMessage acts only on actions 500 to 599 and shows the mode at
					// index action - 500, for example mode 2 for action 502. The inner switch then
					// handles the fixed actions 0, 4 and 24 and ignores all others.
					super.showServerMessage(action);
					switch (action) {
						case 0:
							completeInstance();
							break;
						case 4:
							navigator.show(ActivationHelper.buildSubscreen());
							break;
						case 24:
							// Action 24 hands the activation's custom request to FlowManager.
							FlowManager.getInstance().prepareRequest(FlowManager.getActiveFlow().getActivation().getCustom().getRequest());
							break;
					}
					break;
				case 37:
					// Quit activation
					if (action == 0) {
						finishInstance();
					}
					else {
						navigator.show(ActivationHelper.buildWaitScreen());
					}
					break;
				case 36:
					if (action == 0) {
						finishInstance();
					}
					else {
						// parseKey reports a status; any nonzero status becomes a FlowException
						// built from the multi-device mode, with last argument 0 here and 1 on
						// screen 38.
						final ConfigResult result = Credential.parseKey(navigator.lookupLabel(12));
						if (result.getStatus() != 0) {
							throw new FlowException(ActivationHelper.toResultWithCode(FlowManager.getActiveFlow().getActivation().getMultiDevice(), result.getStatus(), (byte)0));
						}
						// A successfully parsed message goes through checkLicense, which may stop
						// at the replacement dialog.
						checkLicense(result.getConfig());
					}
					break;
				case 38:
					if (action == 0) {
						finishInstance();
					}
					else {
						// Parse key and put resulting message in session for later
						final ConfigResult result = Credential.parseKey(navigator.lookupLabel(12));
						if (result.getStatus() != 0) {
							throw new FlowException(ActivationHelper.toResultWithCode(FlowManager.getActiveFlow().getActivation().getMultiDevice(), result.getStatus(), (byte)1));
						}
						// When isPrimaryActivated holds for the current device, the message is
						// stored and the verify screen is shown, so the key is applied later on
						// screen 39. Otherwise the key is applied at once without password or
						// confirmation, and activation starts.
						if (ActivationService.isPrimaryActivated(StorageManager.getCurrentDevice())) {
							getHashtable().put("INSTANCE_ACTIVATION_MESSAGE_KEY", result.getConfig());
							navigator.show(ActivationHelper.buildVerifyScreen());
						}
						else {
							ActivationService.activateWithKey(result.getConfig(), null, null);
							// The message is kept only for post-activation, because collectInputs
							// reads it back when startActivation builds the result.
							if (ActivationHelper.isPostActivationEnabled()) {
								// Save message for later
								getHashtable().put("INSTANCE_ACTIVATION_MESSAGE_KEY", result.getConfig());
							}
							startActivation();
						}
					}
					break;
				case 39:
					if (action == 0) {
						finishInstance();
					}
					else {
						// Reads back the message stored on screen 38. Field 2 is also the value
						// collectInputs signs later during startActivation.
						final ActivationMessage message = (ActivationMessage)getHashtable().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
						final String password = navigator.lookupLabel(2);
						String confirmation = null;
						// Confirmation asked (passwordConfirmation)
						if (FlowManager.getActiveFlow().getDevice().isPasswordConfirmation()) {
							// The confirmation is its own field (14), or the password itself when another
							// activated instance is stored.
							confirmation = !ActivationHelper.hasOtherActivatedInstance() ? navigator.lookupLabel(14) : password;
						}
						// confirmation stays null when password confirmation is turned off for the
						// device.
						ActivationService.activateWithKey(message, password, confirmation);
						startActivation();
					}
					break;
				case 43:
					// Screen 43 is the list screen that showServerMessage opens; any action on it
					// finishes the instance.
					finishInstance();
					break;
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * @see ActivationStep#collectInputs()
	 */
	@Override
	protected final String[] collectInputs() throws FlowException {
		// Index 0 holds the response and index 1 the host code, the order in which startActivation
		// passes them on. The message comes from the session, so screen 38 or 39 must have stored
		// it first.
		final String[] values = new String[2];
		final ActivationMessage message = (ActivationMessage)getHashtable().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
		final TokenDerivationMode key = FlowManager.getActiveFlow().getTokenDerivation();
		// The entered serial is signed with the stored message and the configured crypto
		// application.
		final LicenseKeyResult response = ActivationHelper.signWithTransaction(navigator.lookupLabel(2), message, key.getCryptoAppIndex(), key);
		values[0] = response.getResponse();
		values[1] = response.getHostCode();
		return values;
	}

	/**
	 * @see ActivationStep#submitActivation()
	 */
	@Override
	protected final void submitActivation() {
	}

	/**
	 * @see ActivationStep#showNextScreen()
	 */
	@Override
	public final void showNextScreen() {
		// Finishes any other queued app whose device text equals the current device's, so one
		// serial keeps one slot. For example, in queue [X, Y] with Y selected and both showing
		// serial S, X is finished and saved. The loop stops after the first match because app is
		// then no longer null.
		final String serial = StorageManager.getCurrentDevice().getText();
		final Vector apps = StorageManager.getInstance().getDeviceStore().getQueue();
		final int index = apps.indexOf(FlowManager.getInstance().getSelectedItem());
		Upload app = null;
		// Search similar app
		for (int i = 0; i < apps.size() && app == null; i++) {
			if (i != index && StorageManager.toDevice((Upload)apps.elementAt(i)).getText().compareTo(serial) == 0) {
				app = (Upload)apps.elementAt(i);
			}
			// A similar app was found -> remove it
			if (app != null) {
				StorageManager.getInstance().getDeviceStore().finish(app);
				StorageManager.getInstance().save();
			}
		}
	}

	/**
	 * Finish current device.
	 */
	private void finishInstance() {
		final DeviceStore transfer = StorageManager.getInstance().getDeviceStore();
		// The app is finished and deselected first, so countApps and hasActivatedInstance below
		// see the queue without it.
		transfer.finish(FlowManager.getInstance().getSelectedItem());
		StorageManager.getInstance().save();
		FlowManager.getInstance().setSelectedItem(null);
		// With several activation methods, a fresh post-activated app is queued when none remains
		// or none is activated.
		if (ActivationHelper.hasSeveralActivationMethods() && (ActivationHelper.countApps() == 0 || !ActivationHelper.hasActivatedInstance())) {
			final Upload setup = new Upload();
			setup.setPostActivated(true);
			FlowManager.getInstance().setSelectedItem(setup);
			transfer.getQueue().addElement(setup);
			StorageManager.getInstance().save();
			navigator.show(ActivationHelper.buildEventScreen());
		}
		else if (ActivationHelper.hasActivatedInstance() && ActivationHelper.countApps() > 0) {
			resetState();
			FlowManager.getInstance().proceedWithoutChoice();
		}
		else if (!ActivationHelper.hasActivatedInstance() && ActivationHelper.countApps() > 0) {
			resetState();
			FlowManager.getInstance().showIntro();
		}
		else {
			navigator.reset();
		}
	}

	/**
	 * Replacement has been accepted.
	 */
	public final void setReplaceConfirmed(final boolean replaceConfirmed) {
		this.replaceConfirmed = replaceConfirmed;
	}

	/**
	 * Start registration process.
	 */
	private void checkLicense(final ActivationMessage message) throws FlowException {
		// Check if instance already exists
		final boolean replaceFirst = ActivationBase.isSerialActivated(message.license);
		if (replaceFirst) {
			final MultiDeviceActivationMode registration = FlowManager.getActiveFlow().getActivation().getMultiDevice();
			final boolean replaceAllowed = ActivationHelper.hasMultiDeviceActivation() && registration.isConfirmed();
			// If replacement is not permitted -> stop process and display error
			if (!replaceAllowed) {
				throw new FlowException("ReplaceInstanceNotPermitted", registration.getError("ReplaceInstanceNotPermitted").getText());
			}
			// Save message for the confirmation answer
			getHashtable().put("LICENSE_ACTIVATION_MESSAGE_KEY", message);
			// Confirm replacement
			final ChoiceGroup choices = new ChoiceGroup(registration.getLabel("ReplaceInstanceConfirmationMessage").getText());
			choices.addChoice(registration.getButton("Yes").getText(), 17);
			choices.addChoice(registration.getButton("No").getText(), 0);
			navigator.show(choices);
		}
		else {
			// With instance selection off, a new instance is refused when more than one app already
			// exists.
			if (!(ActivationHelper.isInstanceSelectionEnabled() || ActivationHelper.countApps() <= 1)) {
				throw new FlowException("MultiInstanceNotPermitted", FlowManager.getActiveFlow().getActivation().getMultiDevice().getError("MultiInstanceNotPermitted").getText());
			}
			activateInstance(message);
		}
	}

	/**
	 * Activate current instance and show the device code.
	 */
	private void activateInstance(final ActivationMessage message) throws FlowException {
		// The code is only generated and displayed here; what follows depends on the user's next
		// action on the shown screen.
		final String token = ActivationService.generateOtp(message);
		// Display device code
		navigator.show(ActivationHelper.buildDeviceCodeScreen(token));
	}

}
