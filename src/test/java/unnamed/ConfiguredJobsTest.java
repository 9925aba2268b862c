package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The parts of jobs 2 and 3 that run only where configured (the shipped configs leave them
 * off): each test turns them on in the parsed config, or in the token it hands the app.
 */
public class ConfiguredJobsTest extends AppJobs {

	@Test
	public void offlineActivationWithErcUserIdChallengeAndItsOwnPasswordScreen() throws Exception {
		// These changes are made to the parsed active flow before the first press, so the
		// activation reads them.
		ManualActivationMode offline = FlowManager.getActiveFlow().getActivation().getManual();
		offline.setErcSet(true); // useERC
		offline.setUserIdentifierSet(true); // useUserIdentifier
		offline.setSplitPasswordInput(true); // splitPasswordInput
		// post-activation with the challenge/response app: the activation asks its challenge
		FlowManager.getActiveFlow().getTokenDerivation().setCryptoAppIndex(2);
		app.press(2);
		String serial = server.register()[2];
		app.type(9, serial.substring(3));
		app.type(3, server.activationCode(serial, null));
		app.type(8, server.erc(serial));
		app.type(4, "user-1");
		// Field 11 holds the challenge kept for post-activation.
		app.type(11, "1234");
		app.press(17);
		// the challenge is kept for post-activation while the password screen is shown
		assertEquals(32, app.screen());
		createPassword(PASSWORD);
		// the server accepted the derivation code of the challenge
		assertTrue(shown("dialog: (.*)").contains("ready"));
		app.back();
		assertEquals(serial, serial(0));
		assertEquals("user-1", ((Upload) instances().elementAt(0)).getUserId());
	}

	@Test
	public void secureRegistrationWithAdvancedModeThenPostActivation() {
		AutoActivationMode online = FlowManager.getActiveFlow().getActivation().getAuto();
		online.setAdvancedMode(true); // advancedMode
		// the requests carry the client's key and, back, the nonce the server encrypted
		online.getActivationData().setBody(online.getActivationData().getBody() + "&publicKey=%_PublicKey_%&initialVector=%_InitialVector_%");
		HttpRequest post = FlowManager.getActiveFlow().getTokenDerivation().getSerialData();
		// The post-activation request gets its own nonce and IV fields as well.
		post.setBody(post.getBody() + "&nonce=%_Nonce_%&initialVector=%_InitialVector_%");
		activateOnline();
	}
}
