package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 21: the global password, cached by the activation, until it expires; the wait timeout. */
public class PasswordCacheJobsTest extends AppJobs {

	@Test
	public void cachedPasswordIsNotAskedAgainUntilItExpires() throws Exception {
		// the config's expiration (300 s) made short
		FlowManager.getActiveFlow().getDevice().getTimeoutConfig().setTimeout(8);
		activated();
		app.press(100);
		assertEquals(17, app.screen());
		app.back();

		// Nine seconds outlast the 8 s expiration, so the cache is gone.
		app.await(9);
		app.press(100);
		assertEquals(6, app.screen());
		app.type(2, PASSWORD);
		app.press(17);
		assertEquals(17, app.screen());
	}

	@Test
	public void aPasswordCachedAgainLastsItsWholeExpiration() throws Exception {
		FlowManager.getActiveFlow().getDevice().getTimeoutConfig().setTimeout(3);
		activated();
		// the instance list clears the cache; the password typed next starts its own expiration
		app.back();
		app.await(2);
		app.press(300);
		app.press(100);
		app.type(2, PASSWORD);
		app.press(17);
		app.back();
		// Each wait is 2 s of the 3 s expiration. The 4 s together outlast the first caching, so
		// no prompt here shows the second caching started a fresh 3 s.
		app.await(2);
		app.press(100);
		assertEquals(17, app.screen());
	}

	@Test
	public void anotherInstanceChosenInAStepAsksForItsOwnPassword() {
		activated();
		app.back();
		app.press(25);
		app.press(2);
		activateOffline("word5678");
		app.back();
		// the second one's password is cached; the first is chosen in the step's list
		app.press(100);
		app.press(300);
		assertEquals(6, app.screen());
		// "input 2" is the password field that the other steps type into.
		assertTrue(app.describe(), app.describe().contains("input 2"));
	}

	@Test
	public void anExpiredCacheAsksForThePasswordOnAScreenShownWithoutIt() throws Exception {
		FlowManager.getActiveFlow().getDevice().getTimeoutConfig().setTimeout(2);
		activated();
		app.press(101);
		// While the cache holds, the screen has no password field.
		assertFalse(app.describe().contains("input 2"));
		app.type(100, "1234");
		// Four seconds outlast the 2 s expiration before the press.
		app.await(4);
		app.press(17);
		// No error dialog: the same screen gains the password field instead.
		assertNull(shown("dialog: (.*)"));
		assertTrue(app.describe(), app.describe().contains("input 2"));
	}

	@Test
	public void waitTimeoutLeavesTheChallengeScreenOfATokenWithRestrictions() throws Exception {
		// fr.xml's static vector gives tokens with restrictions: the multi-device instance is one
		activatedByMultiDevice();
		// it waits the global password's expiration for the challenge, then goes back
		FlowManager.getActiveFlow().getDevice().getTimeoutConfig().setTimeout(2);
		app.press(101);
		app.press(301);
		assertEquals(6, app.screen());
		// Four seconds outlast the 2 s timeout, after which the screen is left.
		app.await(4);
		assertEquals(1, app.screen());
	}
}
