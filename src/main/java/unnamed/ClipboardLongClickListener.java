package unnamed;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * Listener for LabeledCommand-related long clicks.
 * Long clicks copy the component's text to the clipboard and show a toast notification with the command's description.
 */
final class ClipboardLongClickListener implements View.OnLongClickListener
{
	private LabeledCommand labeledCommand;

	ClipboardLongClickListener(LabeledCommand labeledCommand)
	{
		this.labeledCommand = labeledCommand;
	}

	/**
	 * Consumes the long click so no context menu opens after the copy and the toast.
	 */
	@Override
	public final boolean onLongClick(View v)
	{
		ClipboardManager clipboard = (ClipboardManager) DPMobileApplication.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(labeledCommand.getComponent().getText());

		Toast t = Toast.makeText(DPMobileApplication.getActivity(), labeledCommand.getDescription(), Toast.LENGTH_LONG);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ViewFactory.getDensityDependentSize());
		t.show();

		return true;
	}
}
