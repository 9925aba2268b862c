/*
 * Performs activation for one action mode, picked by index from the active flow's applications.
 * onEnter decides whether an instance must be chosen first or whether the base request can go out
 * at once. proceed then shows an image screen or the data-field screen, or signs immediately.
 * handleAction works on screens 6, 16 and 17: data fields that were entered or scanned are signed
 * by activateWithOtp. The result is either displayed, with screen 17 waiting for action 10, or
 * passed to finishActivation, which sends the signed request through a background task or through
 * FlowManager. Data fields travel in dtfValues, set from outside, or in the session under
 * PENDING_DTFS_KEY.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Activation based on OTP/DTF.
 */
public final class OtpStep extends InstanceSelectionStep {

	/**
	 * Action mode this step works on.
	 */
	private ActionMode actionMode;

	/**
	 * Data field values set from outside.
	 */
	private String[] dtfValues = null;

	/**
	 * A validation request has been sent to the server.
	 */
	private boolean validationPending = false;

	/**
	 * @see FlowStep#FlowStep(FlowUi)
	 */
	public OtpStep(final FlowUi navigator, final int index) {
		super(navigator);
		// elementAt throws ArrayIndexOutOfBoundsException for an index outside the applications
		// vector, so callers must pass a valid position.
		actionMode = (ActionMode)FlowManager.getActiveFlow().getApplications().getApplications().elementAt(index);
	}

	/**
	 * Collected data fields.
	 */
	public final void setDtfValues(final String[] dtfValues) {
		this.dtfValues = dtfValues;
	}

	/**
	 * First of OTP/DTF activation screens.
	 */
	@Override
	public final void onEnter() {
		try {
			// User identifier may be needed
			if (!actionMode.isCryptoAppIndexSet()) {
				// Look for unresolved URL parameters
				boolean discovered = false;
				final String[] params = new String[] {"%_UserIdentifier_%"};
				final HttpRequest request = ActivationHelper.buildBaseParams(actionMode);
				// The loop stops at the first placeholder found; with a one-entry array it is a
				// single check.
				for (int i = 0; i < params.length && !discovered; i++) {
					if (request.getUrl().indexOf(params[i]) != -1) {
						discovered = true;
					}
				}
				// Skip identification screen if no parameters were found
				if (discovered) {
					super.onEnter(); // Identification screen
				}
				else {
					resetState();
					FlowManager.getInstance().prepareRequest(ActivationHelper.buildBaseParams(actionMode));
				}
			}
			else {
				super.onEnter();
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
			resetState();
		}
	}

	/**
	 * Next step of the flow.
	 */
	@Override
	protected final void proceed() throws FlowException {
		final ActivationKey serial = StorageManager.getCurrentDevice();
		// Input fields are used
		if (actionMode.isCryptoAppIndexSet()) {
			// For mode index 1 with data fields, an image screen built from the mode's image
			// format and backgrounds is shown with level 16. findEntry must return an entry for
			// the crypto application index.
			if (actionMode.getIndex() == 1 && serial.findEntry(actionMode.getCryptoAppIndex()).getFieldCount() > 0) {
				final Descriptor screen = ActivationHelper.newScreenWithId(actionMode.getImageFormat());
				screen.setLevel(16);
				screen.setLabel(actionMode.getBackground());
				screen.setHint(actionMode.getBackgroundLandscape());
				navigator.show(screen);
			}
			else if (ActivationHelper.needsPassword() || serial.findEntry(actionMode.getCryptoAppIndex()).getFieldCount() > 0) {
				FlowManager.getInstance().startTimeoutThread();
				showResult(dtfValues);
			}
			else {
				activateWithOtp(null);
			}
		}
		// Auto-generation is used
		else {
			resetState();
			FlowManager.getInstance().prepareRequest(ActivationHelper.buildBaseParams(actionMode));
		}
	}

	/**
	 * @see FlowStep#onAction(int)
	 */
	@Override
	public final void handleAction(final int action) {
		try {
			switch (navigator.getScreenId()) {
				case 6:
					if (action == 0) {
						// Cancel on screen 6 restarts through retry when several items exist, the
						// mode index is 1 or the current field is disabled; otherwise only the UI
						// is reset.
						if (ActivationHelper.hasMultipleItems() || actionMode.getIndex() == 1 || !ActivationHelper.isCurrentFieldEnabled()) {
							resetState();
							FlowManager.getInstance().retry();
						}
						else {
							navigator.reset();
						}
					}
					// Troubleshooting
					else if (action == 9) {
						resetState();
						FlowManager.getInstance().showSettings();
					}
					// The cached password expired while the screen without its field was shown
					else if (navigator.lookupLabel(2) == null && ActivationHelper.needsPassword()) {
						showResult(actionMode.getIndex() == 1 ? (String[])getHashtable().get("PENDING_DTFS_KEY") : dtfValues);
					}
					// Activate
					else {
						// The text of field 2 is passed to the signer as the user identifier.
						activateWithOtp(navigator.lookupLabel(2));
					}
					break;
				// QR input
				case 16: {
					// Back
					if (action == 0) {
						resetState();
						FlowManager.getInstance().retry();
					}
					// Continue
					else {
						final String URL = navigator.lookupLabel(12);
						// Integer.parseInt throws NumberFormatException for a non-numeric field
						// 15; that exception is not a FlowException and passes this handler.
						final int format = Integer.parseInt(navigator.lookupLabel(15));
						final byte entryCount = StorageManager.getCurrentDevice().findEntry(actionMode.getCryptoAppIndex()).getFieldCount();
						// The last argument tells parseQrCode whether more than one data field is
						// expected.
						final Hashtable table = ActivationHelper.parseQrCode(URL, format, actionMode, entryCount > 1);
						// Discovered data fields
						final Hashtable dtfs = new Hashtable();
						// Keys "DTF1" to "DTF8" found in the parsed code are copied under Integer
						// keys 1 to 8 for validation; absent keys are skipped.
						if (table.containsKey("DTF8")) {dtfs.put(new Integer(8), table.get("DTF8"));}
						if (table.containsKey("DTF7")) {dtfs.put(new Integer(7), table.get("DTF7"));}
						if (table.containsKey("DTF6")) {dtfs.put(new Integer(6), table.get("DTF6"));}
						if (table.containsKey("DTF5")) {dtfs.put(new Integer(5), table.get("DTF5"));}
						if (table.containsKey("DTF4")) {dtfs.put(new Integer(4), table.get("DTF4"));}
						if (table.containsKey("DTF3")) {dtfs.put(new Integer(3), table.get("DTF3"));}
						if (table.containsKey("DTF2")) {dtfs.put(new Integer(2), table.get("DTF2"));}
						if (table.containsKey("DTF1")) {dtfs.put(new Integer(1), table.get("DTF1"));}
						// Validate them
						InputValidator.validateParams(dtfs, "ImageInvalid", actionMode.getError("ImageInvalid").getText(), "ImageInvalid", actionMode.getError("ImageInvalid").getText(), actionMode.getCryptoAppIndex());
						// Collect discovered input fields
						final String[] mergedDtfs = new String[entryCount];
						// One slot per data field of the entry. For example, entryCount 2 takes
						// DTF1 and DTF2, and a key missing from the code leaves null in its slot.
						for (int i = 0; i < mergedDtfs.length; i++) {
							mergedDtfs[i] = (String)table.get(new StringBuffer("DTF").append(i + 1).toString());
						}
						// Store those fields
						getHashtable().put("PENDING_DTFS_KEY", mergedDtfs);
						// Unlike proceed, the data-field screen is shown here also when the mode
						// is enabled, even without a password.
						if (ActivationHelper.needsPassword() || actionMode.isEnabled()) {
							FlowManager.getInstance().startTimeoutThread();
							showResult(mergedDtfs);
						}
						else {
							activateWithOtp(null);
						}
					}
					break;
				}
				case 17:
					if (action == 10) {
						// Action 10 sends what activateWithOtp stored before showing the data
						// screen. NEXT_OTP_KEY is stored only when non-empty, so the next OTP may
						// be null.
						finishActivation(((LicenseKeyResult)getHashtable().get("RESPONSE_KEY")).getResponse(), (String)getHashtable().get("NEXT_OTP_KEY"), (String[])getHashtable().get("PENDING_DTFS_KEY"));
					}
					// Troubleshooting
					else if (action == 9) {
						resetState();
						FlowManager.getInstance().showSettings();
					}
					// Cancel
					else if (action == 29) {
						resetState();
						// Action 29 clears the step and lets FlowManager decide with
						// checkAndProceed(false).
						FlowManager.getInstance().checkAndProceed(false);
					}
					// Go back to previous screen
					else if (ActivationHelper.isSingleInstance() && ActivationHelper.isCurrentFieldEnabled() && !ActivationHelper.isInstanceSelectionEnabled() && !ActivationHelper.hasHelpPage()) {
						navigator.reset();
					}
					else {
						resetState();
						FlowManager.getInstance().retry();
					}
					break;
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
		// While screen 16 is shown or a validation request is running, cancel always restarts
		// through retry; otherwise the base cancel runs, which restarts only when no app is
		// active.
		if (navigator.getScreenId() == 16 || validationPending) {
			resetState();
			try {
				FlowManager.getInstance().retry();
			}
			catch (final FlowException e) {
				navigator.show(ActivationHelper.createErrorResult(e, false));
			}
		}
		else {
			super.onCancel();
		}
	}

	/**
	 * @see InstanceSelectionStep#onConfirm()
	 */
	@Override
	protected final void onConfirm() {
		resetState();
		FlowManager.getInstance().retry();
	}

	/**
	 * Generate a signature using the entered or stored data fields.
	 */
	private void activateWithOtp(final String userIdentifier) throws FlowException {
		String dataFieldString = null;
		boolean needsOtp = false;
		// Get DTFs, if any are needed
		final byte dtfCount = StorageManager.getCurrentDevice().findEntry(actionMode.getCryptoAppIndex()).getFieldCount();
		String[] dtfs = null;
		if (dtfCount > 0) {
			if (dtfValues != null) {
				dtfs = dtfValues;
			}
			else if (actionMode.getIndex() == 1) {
				dtfs = (String[])getHashtable().get("PENDING_DTFS_KEY");
			}
			// Take them from input fields
			else {
				dtfs = new String[dtfCount];
				for (int i = 0; i < dtfs.length; i++) {
					dtfs[i] = navigator.lookupLabel(100 + i);
				}
			}
		}

		// Signature
		final LicenseKeyResult response = ActivationHelper.signDataFields(actionMode, actionMode.getCryptoAppIndex(), userIdentifier, dtfs);
		if (actionMode.getDataModel().isRequestSet()) {
			// A second signature is taken as the next OTP when the request holds the NextOTP
			// placeholder, or holds the encrypted-parameter placeholder while the entry has at
			// most one data field.
			if (ActivationHelper.hasParam(actionMode.getDataModel().getRequest(), "%_NextOTP_%") || (ActivationHelper.hasParam(actionMode.getDataModel().getRequest(), "%_EncryptedParam_%") && (StorageManager.getCurrentDevice().findEntry(actionMode.getCryptoAppIndex()).getFieldCount() <= 1))) {
				needsOtp = true;
			}
		}
		if (needsOtp) {
			dataFieldString = ActivationHelper.signDataFields(actionMode, actionMode.getCryptoAppIndex(), userIdentifier, dtfs).getResponse();
		}
		// When the data model is displayed, the results are kept in the session only if a request
		// is set, for action 10 on screen 17; without display, the request is sent at once.
		if (actionMode.getDataModel().isDisplayed()) {
			if (actionMode.getDataModel().isRequestSet()) {
				getHashtable().put("RESPONSE_KEY", response);
				if (!ActivationHelper.isNullOrEmpty(dataFieldString)) {
					getHashtable().put("NEXT_OTP_KEY", dataFieldString);
				}
				if (dtfs != null && dtfs.length > 0) {
					getHashtable().put("PENDING_DTFS_KEY", dtfs);
				}
			}
			navigator.show(ActivationHelper.buildDataScreen(actionMode, response));
		}
		else {
			finishActivation(response.getResponse(), dataFieldString, dtfs);
		}
	}

	/**
	 * Complete activation using final data fields.
	 */
	private void finishActivation(final String data, final String nextOtp, final String[] dtfs) throws FlowException {
		final HttpRequest request = ActivationHelper.buildSignedParams(actionMode, data, nextOtp, dtfs);
		// With internal validation, the request runs in a ResultMessageTask behind the mode's wait
		// message, and validationPending makes onCancel restart the flow.
		if (actionMode.getDataModel().isInternalValidation()) {
			final String waitMessage = actionMode.getLabel("InternalValidationWaitMessage").getText();
			// Cancel goes back instead of to the previous screen
			validationPending = true;
			new ResultMessageTask(navigator, actionMode, request).start(waitMessage);
		}
		else {
			// Otherwise the session is cleared before FlowManager takes over the request.
			resetState();
			FlowManager.getInstance().prepareRequest(request);
		}
	}

	/**
	 * Display calculated data fields.
	 */
	private void showResult(final String[] dtfs) {
		// Every display of the data-field screen starts the timeout thread.
		FlowManager.getInstance().startTimeoutThread();
		navigator.show(ActivationHelper.buildDataFieldScreen(actionMode, dtfs));
	}

}
