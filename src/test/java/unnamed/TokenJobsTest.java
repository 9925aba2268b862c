package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7, 9 (action link) and 18 on an instance activated offline. */
public class TokenJobsTest extends AppJobs {

	@Test
	public void challengeResponseTheServerAccepts() throws Exception {
		String serial = activated();
		app.press(101);
		assertEquals(6, app.screen());
		// a challenge shorter than the app's minimum
		app.press(17);
		assertEquals("The minimal length for first data field is 4.", shown("dialog: (.*)"));
		app.back();
		app.type(100, "1234");
		app.press(17);
		assertEquals(17, app.screen());
		assertTrue(ask("/signature?serialNumber=" + serial + "&challenge=1234&otp=" + shown("text: (\\d{6,})")).contains("accepted"));
	}

	@Test
	public void signatureOfScannedDataIsSentToTheServer() throws Exception {
		activated();
		app.press(102);
		app.scan(qr("DTF1=12345678&DTF2=AB&DTF3=CD&DTF4=EF"));
		// The scan may stop on screen 6 first. Pressing 17 there leads on, so either path has to
		// reach screen 17.
		if (app.screen() == 6) {
			app.press(17);
		}
		assertEquals(17, app.screen());
		app.press(10);
		// The dialog text is also the assertion message, so a failure shows what was displayed.
		assertTrue(shown("dialog: (.*)"), shown("dialog: (.*)").contains("accepted"));
	}

	@Test
	public void pendingTransactionIsSignedAndValidated() throws Exception {
		// This queues for the activated serial a transaction titled Pay-42.50-EUR with four data
		// fields. Validation finds it by that title and checks the signature against those fields.
		server.command("pending", activated(), "Pay-42.50-EUR", "NL91ABNA04171643", "42.50", "EUR", "ORDER-4711");
		app.press(8);
		// the launch choice: later
		app.choose("1");
		assertEquals(12, app.screen());
		app.press(200);
		assertEquals(8, app.screen());
		app.press(17);
		assertEquals(19, app.screen());
		app.press(10);
		assertTrue(shown("dialog: (.*)"), shown("dialog: (.*)").contains("validated"));
	}

	@Test
	public void actionLinkShowsTheOtp() {
		String serial = activated();
		app.link("softtoken://OTP?serialnumber=" + serial);
		// a new start: the password is asked again, and an empty one costs no try
		assertEquals(6, app.screen());
		app.press(17);
		assertEquals("You must enter a local password.", shown("dialog: (.*)"));
		app.back();
		app.type(2, PASSWORD);
		app.press(17);
		assertEquals(17, app.screen());
		assertNotNull(shown("text: (\\d{6,})"));
	}

	@Test
	public void instanceListSelectsAddsAndEnablesTheBuiltInInstance() throws Exception {
		activated();
		app.back();
		assertEquals(29, app.screen());
		app.press(25);
		String second = activated();
		app.back();
		app.press(301);
		assertEquals(1, app.screen());
		assertEquals(second, serial(1));
		// assertSame, not equality: the selected item must be the very element at index 1.
		assertSame(instances().elementAt(1), FlowManager.getInstance().getSelectedItem());
		app.back();
		app.shake();
		assertEquals("Do you want to enable your DIGIPASS+ application?", shown("dialog: (.*)"));
		app.choose("1");
		// the activation of the built-in instance
		assertEquals(20, app.screen());
		assertSame(StorageManager.getInstance().getDefaultDevice(), FlowManager.getInstance().getSelectedItem());
		// under en.xml (no secure registration) its activation completes too
		app.press(2);
		String builtIn = activateOffline(PASSWORD);
		assertTrue(shown("dialog: (.*)").contains("ready"));
		assertEquals(builtIn, StorageManager.toDevice(StorageManager.getInstance().getDefaultDevice()).getText());
	}

	@Test
	public void builtInInstanceIsActivatedByTheTemplateRegistration() throws Exception {
		// the French config's online activation is the secure registration (advancedMode); the
		// built-in instance's goes as the XML template, which rewrites records of the SV
		activatedInFrench();
		app.back();
		app.shake();
		app.choose("1");
		// This must be called just before the activation. The template request carries no
		// registration identifier, so the server takes the pair it issued last. issued[2] is its
		// serial.
		String[] issued = server.register();
		app.press(1);
		app.type(7, issued[0]);
		app.type(6, issued[1]);
		app.press(17);
		createPassword(PASSWORD);
		assertEquals(23, app.screen());
		assertTrue(ask("/postactivation?serialNumber=" + issued[2] + "&derivationCode=" + shown("text: (\\d{6,})")).contains("ready"));
		app.press(17);
		assertEquals(issued[2], StorageManager.toDevice(StorageManager.getInstance().getDefaultDevice()).getText());
		// its one-time password
		app.press(100);
		assertTrue(ask("/signature?serialNumber=" + issued[2] + "&otp=" + shown("text: (\\d{6,})")).contains("accepted"));
	}
}
