package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2-5 and 9 (offline activation link), and the activation's error paths. */
public class ActivationJobsTest extends AppJobs {

	@Test
	public void offlineActivationStoresTheInstanceWhoseOtpTheServerAccepts() throws Exception {
		String serial = activated();
		assertEquals(serial, serial(0));
		// Screen 1 is where activated() leaves the app after its message is closed.
		assertEquals(1, app.screen());
		app.press(100);
		assertEquals(17, app.screen());
		// The OTP shown is at least six digits, and the server must accept it for this serial.
		assertTrue(ask("/signature?serialNumber=" + serial + "&otp=" + shown("text: (\\d{6,})")).contains("accepted"));
	}

	@Test
	public void onlineActivationWithTheIssuedCodes() {
		activateOnline();
	}

	@Test
	public void qrCodeActivationFromTheScannedCode() throws Exception {
		String serial = server.register()[2];
		// a scan cancelled (no code in sight) goes back to the activation menu
		app.press(3);
		// A scan with no file cancels the scanner.
		app.scan(null);
		assertEquals(20, app.screen());
		app.press(3);
		app.scan(qr("serialnumber=" + serial + "&activationcode=" + server.activationCode(serial, null)));
		assertEquals(14, app.screen());
		createPassword(PASSWORD);
		app.back();
		assertEquals(serial, serial(0));
	}

	@Test
	public void multiDeviceActivationWithTheLicenceAndTheInstanceMessage() throws Exception {
		String serial = activatedByMultiDevice();
		assertEquals(serial, serial(instances().size() - 1));
		// an instance message made for another device is refused
		app.back();
		String other = server.register()[2];
		licenceMessage(other);
		// The instance message is built for a serial other than the one whose licence message was
		// just scanned, so the device must refuse it.
		app.scan(qr(StandInServer.message(3, other, new byte[8], server.activationCode(other, null).getBytes())));
		app.type(2, PASSWORD);
		app.press(17);
		assertEquals("This message is not dedicated to this device.", shown("dialog: (.*)"));
	}

	@Test
	public void offlineActivationLinkFillsTheActivationScreen() {
		String serial = server.register()[2];
		// The link carries the serial without its first three characters, as typed into field 9.
		app.link("softtoken://offlineactivation?serialnumber=" + serial.substring(3) + "&activationcode=" + server.activationCode(serial, null));
		assertEquals(9, app.screen());
		createPassword(PASSWORD);
		app.back();
		assertEquals(serial, serial(0));
	}

	@Test
	public void emptyFieldsAndAWrongActivationCodeAreRefused() {
		app.press(2);
		app.press(17);
		assertEquals("You must enter a serial number.", shown("dialog: (.*)"));
		app.back();
		assertEquals(9, app.screen());

		String serial = server.register()[2];
		String code = server.activationCode(serial, null);
		app.type(9, serial.substring(3));
		// The sixth character is swapped between '1' and '2' (a '1' becomes '2', anything else
		// '1'), so the code always differs from the issued one in exactly that character.
		app.type(3, code.substring(0, 5) + (code.charAt(5) == '1' ? '2' : '1') + code.substring(6));
		// Creating the password also confirms, which sends the altered code.
		createPassword(PASSWORD);
		assertEquals("The activation code is invalid.", shown("dialog: (.*)"));
		app.back();
		assertEquals(9, app.screen());
		// the activation's instance stays empty
		assertNull(((Upload) instances().firstElement()).getDynamicVector());
	}
}
