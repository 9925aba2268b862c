package unnamed;

import android.view.View;

/**
 * Listener for separator-related long clicks.
 * Long clicks are passed to the flow manager as input code 20.
 */
final class HapticSeparatorLongClickListener implements View.OnLongClickListener
{
	@Override
	public final boolean onLongClick(View v)
	{
		// Does the same as the generic listener, but stays a separate class for separators.
		FlowManager.getInstance().handleInput(20);
		return true;
	}
}
