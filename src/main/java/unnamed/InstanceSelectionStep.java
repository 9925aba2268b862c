package unnamed;

/**
 * Base class for screens which allow user to select an instance from the installed ones.
 */
public abstract class InstanceSelectionStep extends FlowStep {

	/**
	 * @see FlowStep#FlowStep(FlowUi)
	 */
	public InstanceSelectionStep(final FlowUi navigator) {
		super(navigator);
	}

	/**
	 * Ask for an instance when more than one exists, otherwise proceed.
	 */
	@Override
	public void onEnter() {
		try {
			if (builtInChosen()) {
				proceed();
			}
			// The list is shown only when an instance is activated, selection is on and more than
			// one app exists.
			else if (ActivationHelper.hasActivatedInstance() && ActivationHelper.isInstanceSelectionEnabled() && ActivationHelper.countApps() > 1) {
				navigator.show(ActivationHelper.buildInstanceScreen());
			}
			else {
				if (ActivationHelper.hasActivatedInstance()) {
					// Otherwise the first queued app is selected; the queue must not be empty when
					// an instance is activated.
					FlowManager.getInstance().setSelectedItem((Upload)StorageManager.getInstance().getDeviceStore().getQueue().elementAt(0));
				}
				proceed();
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
			resetState();
		}
	}

	/**
	 * The built-in instance was chosen in the instance list: a step uses it as it is.
	 */
	protected static boolean builtInChosen() {
		final Upload selected = FlowManager.getInstance().getSelectedItem();
		return selected != null && selected == StorageManager.getInstance().getDeviceStore().getCurrent();
	}

	/**
	 * @see FlowStep#onAction(int)
	 */
	@Override
	public final void onAction(final int action) {
		try {
			// Instance selection screen
			if (navigator.getScreenId() == 29) {
				if (action == 0/* Cancel */) {
					onConfirm();
				}
				else {
					// Instance actions start at 300
					final Upload setup = (Upload)StorageManager.getInstance().getDeviceStore().getQueue().elementAt(action - 300);
					// The cached password is the previous instance's
					if (setup != FlowManager.getInstance().getSelectedItem()) {
						PasswordCache.clear();
					}
					FlowManager.getInstance().setSelectedItem(setup);
					proceed();
				}
			}
			else {
				handleAction(action);
			}
		}
		catch (final FlowException e) {
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * Called when the instance selection is cancelled.
	 */
	protected abstract void onConfirm();

	/**
	 * @see FlowStep#onAction(int)
	 */
	protected abstract void handleAction(int action);

	/**
	 * Next step of the flow.
	 */
	protected abstract void proceed() throws FlowException;

}
