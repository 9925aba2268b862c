package unnamed;

import android.content.Context;
import android.widget.EditText;

/**
 * An EditText with the following override: On text changed, it resets the timeout of the application.
 */
final class ObservedEditText extends EditText
{
	ObservedEditText(Context context)
	{
		super(context);
	}

	@Override
	protected final void onTextChanged(CharSequence text, int start, int before, int after)
	{
		// The timeout is reset on every text change, and this includes text set by code.
		FlowManager.resetTimeout();
		super.onTextChanged(text, start, before, after);
	}
}
