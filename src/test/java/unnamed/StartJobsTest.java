package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(5, app.screen());
		app.press(0);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void acceptedLicenceLeadsToActivationAfterEveryStart() {
		AppDriver app = new AppDriver().start(null);
		app.press(17);
		assertEquals(20, app.screen());
		app.leave();
		assertTrue(app.activity.findViewById(com.SoftToken_VPN_PROD_V2.R.id.splash_screen_image) != null);
		app.comeBack();
		assertEquals(20, app.screen());
	}
}
