package unnamed;

import java.util.Hashtable;

/**
 * Base of all flow steps: holds the navigator and per-step session data that resetState clears.
 */
public abstract class FlowStep {

	/**
	 * Storage for data corresponding to the current step.
	 */
	private Hashtable sessionData = new Hashtable();

	/**
	 * Handler used to navigate between screens.
	 */
	protected FlowUi navigator;

	public FlowStep(final FlowUi navigator) {
		this.navigator = navigator;
	}

	/**
	 * Called when a choice is selected.
	 */
	public void onResult(final int action) {
	}

	/**
	 * Called when cancel is selected.
	 * Overridden when cancel should jump to another screen.
	 */
	public void onCancel() {
		try {
			// The default cancel only restarts when no app is active; otherwise it does nothing.
			if (!ActivationHelper.hasActiveApp()) {
				// Reset current step
				resetState();
				// Runs after resetState, so the start sees cleared data and this navigator.
				FlowManager.getInstance().handleStart();
			}
		}
		catch (FlowException e) {
			// Errors from the check or the restart are shown on this navigator instead of being
			// thrown.
			navigator.show(ActivationHelper.createErrorResult(e, false));
		}
	}

	/**
	 * Reset all cached data.
	 */
	public final void resetState() {
		// Only this step's own table is cleared here; the manager is reset next.
		sessionData.clear();
		// Clears the step's data and gives the flow manager this navigator, so later flow calls
		// use it.
		FlowManager.getInstance().setUiAndReset(navigator);
	}

	/**
	 * Does not update the flow manager; resetState passes the new navigator on.
	 */
	public final void setNavigator(final FlowUi navigator) {
		this.navigator = navigator;
	}

	public final FlowUi getNavigator() {
		return navigator;
	}

	/**
	 * Data stored for the current step.
	 */
	public final Hashtable getHashtable() {
		// The live table, not a copy, so resetState empties what callers hold.
		return sessionData;
	}

	/**
	 * Called when a step is shown.
	 */
	public abstract void onEnter();

	/**
	 * Called when a softkey is selected.
	 */
	public abstract void onAction(final int action);

}
