/*
 * Renames the selected app instance. proceed shows the rename screen, and on screen 30
 * handleAction reads the trimmed new name and checks it in order: not empty, not used by another
 * queued app, not the reserved name. It then stores the name on the selected app, saves storage
 * and returns to settings. A failed check throws FlowException, which is shown as an error result
 * and leaves the name unchanged. Cancel (action 0) skips every check and goes straight back to
 * settings.
 */
package unnamed;

import java.util.Vector;

/**
 * Rename instance action.
 */
public final class InstanceNameStep extends InstanceSelectionStep {

	/**
	 * @see FlowStep#FlowStep(FlowUi)
	 */
	public InstanceNameStep(final FlowUi navigator) {
		super(navigator);
	}

	/**
	 * Ask for new name
	 */
	@Override
	protected final void proceed() {
		navigator.show(ActivationHelper.buildRenameScreen());
	}

	/**
	 * @see InstanceSelectionStep#handleAction(int)
	 */
	@Override
	public final void handleAction(final int action) {
		try {
			switch (navigator.getScreenId()) {
				case 30: {
					if (action != 0/* Cancel */) {
						// Because the name is trimmed, a name made only of spaces becomes empty
						// and fails the next check.
						final String newName = navigator.lookupLabel(13).trim();
						// Check if the name is empty
						if (ActivationHelper.isNullOrEmpty(newName)) {
							throw new FlowException("InstanceNameEmpty", FlowManager.getActiveFlow().getServer().getRenameScreen().getError("InstanceNameEmpty").getText());
						}
						// Check if the name is already used
						final Vector apps = StorageManager.getInstance().getDeviceStore().getQueue();
						// The selected app's own index is skipped, so keeping the current name is
						// allowed; for example, with queue ["A","B"] and "A" selected, "A" is
						// accepted and "B" is refused. compareTo == 0 means an exact,
						// case-sensitive match.
						final int index = apps.indexOf(FlowManager.getInstance().getSelectedItem());
						for (int i = 0; i < apps.size(); i++) {
							if (i != index && ((Upload)apps.elementAt(i)).getName().compareTo(newName) == 0) {
								throw new FlowException("InstanceNameAlreadyUsed", FlowManager.getActiveFlow().getServer().getRenameScreen().getError("InstanceNameAlreadyUsed").getText());
							}
						}
						// Reserved name
						if (!FlowManager.getInstance().getSelectedItem().isBuiltIn() && "DIGIPASS+".compareTo(newName) == 0) {
							throw new FlowException("InstanceNameAlreadyUsed", FlowManager.getActiveFlow().getServer().getRenameScreen().getError("InstanceNameAlreadyUsed").getText());
						}
						// Save
						FlowManager.getInstance().getSelectedItem().setName(newName);
						StorageManager.getInstance().save();
					}
					returnToMain();
					break;
				}
				default:
					break;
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
		// Reset current step
		resetState();
		FlowManager.getInstance().showSettings();
	}

}
