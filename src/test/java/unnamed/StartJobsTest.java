package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.UiUtils;
import com.cyvevex.digipass.mobile.android.views.activities.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, the licence agreement, leaving and coming back. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void declinedLicenceEndsTheApp() {
		AppDriver app = new AppDriver().start(null);
		// A first start shows the licence; declining it finishes the activity.
		assertEquals(5, app.screen());
		app.press(0);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void acceptedLicenceLeadsToActivationAfterEveryStart() {
		AppDriver app = new AppDriver().start(null);
		app.press(17);
		assertEquals(20, app.screen());
		// a dp is a pixel on the 160 dpi screen
		assertEquals(10, UiUtils.dpToPx(10));
		app.leave();
		// After leaving, the splash image is part of the view tree.
		assertTrue(app.activity.findViewById(com.SoftToken_VPN_PROD_V2.R.id.splash_screen_image) != null);
		app.comeBack();
		assertEquals(20, app.screen());
	}

	@Test
	public void anErrorOfTheApplicationsStartIsShownByTheActivity() {
		// Clears any activity a previous start set.
		DPMobileApplication.setActivity(null);
		// an application without its context: the start's first step throws
		new DPMobileApplication().onCreate();
		AppDriver app = new AppDriver().start(null);
		assertTrue(app.describe(), app.describe().contains("dialog: An unexpected error occurred: java.lang.NullPointerException"));
	}
}
