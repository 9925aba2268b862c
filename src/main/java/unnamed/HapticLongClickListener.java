package unnamed;

import android.view.View;

/**
 * Listener for generic long clicks.
 * Long clicks are passed to the flow manager as input code 20.
 */
final class HapticLongClickListener implements View.OnLongClickListener
{
	@Override
	public final boolean onLongClick(View v)
	{
		// Returning true marks the long click as handled.
		FlowManager.getInstance().handleInput(20);
		return true;
	}
}
