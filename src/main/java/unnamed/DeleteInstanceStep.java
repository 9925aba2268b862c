/*
 * Deletes the selected app instance after the user confirms, then picks where the flow goes next.
 * proceed builds a two-choice dialog from the server's delete screen texts, with the selected
 * app's name put into the question. onResult gets the chosen action: 17 is the OK choice and 0 is
 * Cancel. On OK the app is finished in the device store and storage is saved; the size of the
 * remaining queue then decides between the intro, the settings screen with the first remaining app
 * selected, or a new registration.
 */
package unnamed;

/**
 * Confirmation screen when removing an instance.
 */
public final class DeleteInstanceStep extends InstanceSelectionStep {

	/**
	 * @see FlowStep#FlowStep(FlowUi)
	 */
	public DeleteInstanceStep(final FlowUi navigator) {
		super(navigator);
	}

	/**
	 * Ask for confirmation.
	 */
	@Override
	protected final void proceed() {
		final DeleteInstanceScreen screen = FlowManager.getActiveFlow().getServer().getDeleteScreen();
		// replaceFirstN puts the selected app's name in place of the "%_InstanceName_%"
		// placeholder, so an app must already be selected when proceed runs.
		final String question = ActivationHelper.replaceFirstN(screen.getLabel("ConfirmationMessage").getText(), "%_InstanceName_%", FlowManager.getInstance().getSelectedItem().getName());
		final ChoiceGroup choices = new ChoiceGroup(question);
		choices.addChoice(screen.getButton("OK").getText(), 17);
		choices.addChoice(screen.getButton("Cancel").getText(), 0);
		navigator.show(choices);
	}

	/**
	 * @see InstanceSelectionStep#handleAction(int)
	 */
	@Override
	public final void handleAction(final int action) {
	}

	/**
	 * Remove current app when confirmed.
	 */
	@Override
	public final void onResult(final int action) {
		try {
			// 17 matches the OK choice added in proceed; any other action, including Cancel's 0,
			// takes the else branch.
			if (action == 17) {
				final Upload setup = FlowManager.getInstance().getSelectedItem();
				StorageManager.getInstance().getDeviceStore().finish(setup);
				FlowManager.getInstance().setSelectedItem(null);
				StorageManager.getInstance().save();
				// Another app exists
				if (StorageManager.getInstance().getDeviceStore().getQueue().size() > 0) {
					// With apps left, the intro is shown only when the connection is enabled and
					// no instance is activated; otherwise the first queued app is selected so that
					// settings have an instance to show.
					if (FlowManager.getActiveFlow().getConnection().isEnabled() && !ActivationHelper.hasActivatedInstance()) {
						resetState();
						FlowManager.getInstance().showIntro();
					}
					else {
						FlowManager.getInstance().setSelectedItem((Upload)StorageManager.getInstance().getDeviceStore().getQueue().elementAt(0));
						returnToMain();
					}
				}
				// No app left
				else {
					resetState();
					FlowManager.getInstance().startRegistration();
				}
			}
			else {
				resetState();
				// After a cancel, settings are shown only when multi-device activation, instance
				// selection and more than one app all hold; otherwise the step is just reset.
				if (ActivationHelper.hasMultiDeviceActivation() && ActivationHelper.isInstanceSelectionEnabled() && ActivationHelper.countApps() > 1) {
					FlowManager.getInstance().showSettings();
				}
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * @see InstanceSelectionStep#onConfirm()
	 */
	@Override
	protected final void onConfirm() {
		returnToMain();
	}

	private void returnToMain() {
		resetState();
		FlowManager.getInstance().showSettings();
	}

}
