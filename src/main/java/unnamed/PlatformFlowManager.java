package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * The platform flow on Android. The activity's buttons and rows send their clicks here, the view
 * id being the action code; requests that leave the app are opened by the system.
 */
public final class PlatformFlowManager extends FlowManager implements View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
		// Each view id must equal the action code handleInput expects, so layout ids and action
		// codes must be kept in step.
		handleInput(v.getId());
	}

	/**
	 * Input is taken while an activity is attached; reset() detaches it.
	 */
	@Override
	public final boolean isActive()
	{
		return getUi() != null;
	}

	/**
	 * The activity posts each screen and dialog itself, so there is nothing to redraw here.
	 */
	@Override
	public final void onRefresh()
	{
	}

	@Override
	public final void updateView()
	{
	}

	@Override
	public final void saveState()
	{
		StorageManager.getInstance().save();
	}

	/**
	 * The default post-dial value: the placeholder itself, which leaves ";postd=" in the request.
	 */
	@Override
	public final String getDefaultPostd()
	{
		return ";postd=";
	}

	@Override
	public final String getPlatformName()
	{
		return "Android";
	}

	/**
	 * The default pause: the placeholder itself, which leaves "p" in the request.
	 */
	@Override
	public final String getDefaultPause()
	{
		return "p";
	}

	/**
	 * 2 when a root file or build tag listed in the signed rules (static property
	 * "rootDetectionRules") is found, 0 when none is, 1 when the rules cannot be checked.
	 */
	@Override
	public final byte detectRootStatus() throws FlowException
	{
		int code = RootDetector.detectRoot(AbstractStaticProperties.getProperty("rootDetectionRules")).getCode();
		// Only -4601 maps to 2. Any other non-zero code, whatever its cause, maps to 1.
		return code == -4601 ? (byte) 2 : code == 0 ? (byte) 0 : (byte) 1;
	}

	@Override
	public final boolean hasCamera()
	{
		// Reads the package manager of the current activity each time it is called.
		return DPMobileApplication.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Opens the finished request (web page, tel: number, app callback) outside the app; a body is
	 * sent as the URL's query, as the network manager does for GET.
	 */
	@Override
	public final void transmit(HttpRequest request) throws FlowException
	{
		// applyPostd runs first, so the URL and body read below are the ones it leaves.
		IvrPostdHelper.applyPostd(request);
		String url = request.getUrl();
		if (request.getBody() != null && request.getBody().length() > 0) {
			// Example: url "a?x=1" with body "y=2" gives "a?x=1&y=2", and url "a" gives "a?y=2".
			// An empty or null body leaves the URL unchanged.
			url = url + (url.indexOf('?') == -1 ? '?' : '&') + request.getBody();
		}
		try {
			DPMobileApplication.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			throw new FlowException("Unable to open " + url, e);
		}
	}
}
