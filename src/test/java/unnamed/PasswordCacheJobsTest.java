package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 21: the global password, cached by the activation, until it expires. */
public class PasswordCacheJobsTest extends AppJobs {

	@Test
	public void cachedPasswordIsNotAskedAgainUntilItExpires() throws Exception {
		// the config's expiration (300 s) made short
		FlowManager.getActiveFlow().getDevice().getTimeoutConfig().setTimeout(8);
		activated();
		app.press(100);
		assertEquals(17, app.screen());
		app.back();

		app.await(9);
		app.press(100);
		assertEquals(6, app.screen());
		app.type(2, PASSWORD);
		app.press(17);
		assertEquals(17, app.screen());
	}
}
