package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/**
 * Jobs 7 (the launch choice), 8 (scanned transaction, deactivation and licence messages) and 9 (the online
 * activation link and the app-to-app secure channel) on an instance activated offline.
 */
public class SigningJobsTest extends AppJobs {

	/** The signature of a transaction message the stand-in made (found by its first data field). */
	boolean signatureAccepted(String serial, String firstField, String signature) throws Exception {
		return ask("/signature?serialNumber=" + serial + "&challenge=" + firstField + "&otp=" + signature).contains("accepted");
	}

	/** The last URL the app opened outside (for another app), taking all of them. */
	String opened() {
		String url = null;
		// Drains every started intent. Intents without data leave url as it was, so the result is
		// null if none carried a URL.
		for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null;) {
			url = started.getData() != null ? started.getData().toString() : url;
		}
		return url;
	}

	@Test
	public void launchChoiceAlwaysOpensThePendingTransactionsAtTheNextStart() throws Exception {
		server.command("pending", activated(), "Pay-125.00-EUR", "BE71096123456769", "125.00", "EUR", "INV-2026-17");
		app.press(8);
		app.choose("2");
		assertEquals(12, app.screen());
		app.leave();
		app.comeBack();
		app.press(300);
		// Whether the password is asked here depends on the cache. Either way, the pending list
		// must follow.
		if (app.screen() == 7) {
			app.type(2, PASSWORD);
			app.press(17);
		}
		assertEquals(12, app.screen());
		assertTrue(app.describe().contains("row 200: Pay-125.00-EUR"));
	}

	@Test
	public void pendingTransactionsFetchedAgainSendANewOneTimePassword() throws Exception {
		server.command("pending", activated(), "Pay-5.00-EUR", "BE71096123456769");
		app.press(8);
		app.choose("1");
		assertEquals(12, app.screen());
		app.back();
		app.press(8);
		// Fetching again goes straight back to the list, with no dialog in between.
		assertEquals(app.describe(), 12, app.screen());
	}

	@Test
	public void scannedTransactionIsSignedAndADeactivationRemovesTheInstance() throws Exception {
		String serial = activatedInFrench();
		app.press(28);
		app.scan(qr(server.transaction(serial, "PAY100", false)));
		assertEquals(42, app.screen());
		assertTrue(app.describe().contains("PAY100"));
		String pay100 = shown("text: (\\d{6,})");
		assertTrue(signatureAccepted(serial, "PAY100", pay100));
		app.press(29);
		// what the message shows is signed
		app.press(28);
		app.scan(qr(server.transaction(serial, "PAY250", false)));
		// A different first field must give a different signature.
		assertNotEquals(pay100, shown("text: (\\d{6,})"));
		assertTrue(signatureAccepted(serial, "PAY250", shown("text: (\\d{6,})")));
		app.press(29);
		// a title and a text
		app.press(28);
		app.scan(qr(server.transaction(serial, "PAY&HELLO", false)));
		assertTrue(app.describe(), app.describe().contains("HELLO"));
		app.press(29);

		app.press(28);
		app.scan(qr(StandInServer.deactivation(serial, "0")));
		app.choose("1");
		assertEquals(20, app.screen());
		for (Object instance : instances()) {
			assertNotEquals(serial, ((Upload) instance).getName());
		}
	}

	@Test
	public void encodedTransactionIsShownAndSignedAndAChangedOneRefused() throws Exception {
		String serial = activatedInFrench();
		String encoded = server.transaction(serial, "PAY&TO=BE71&EUR=125", true);
		app.press(28);
		app.scan(qr(encoded));
		assertEquals(42, app.screen());
		assertTrue(app.describe().contains("BE71"));
		assertTrue(signatureAccepted(serial, "PAY", shown("text: (\\d{6,})")));
		app.press(29);

		app.press(28);
		// The character at 40 is always changed ('0' becomes '1', anything else becomes '0'), so
		// the message no longer matches and must be refused.
		app.scan(qr(encoded.substring(0, 40) + (encoded.charAt(40) == '0' ? '1' : '0') + encoded.substring(41)));
		assertEquals("The message you are scanning is not valid.", shown("dialog: (.*)"));
	}

	@Test
	public void scannedLicenceMessageStartsTheMultiDeviceActivation() throws Exception {
		activatedInFrench();
		app.press(28);
		app.scan(qr(StandInServer.message(0, server.register()[2], new byte[8], new byte[39])));
		assertEquals(37, app.screen());
		// The activation shows a 17-character upper-case hex code.
		assertTrue(app.describe(), shown("text: ([0-9A-F]{17})") != null);
	}

	@Test
	public void onlineActivationLinkFillsTheOnlineActivation() {
		// register() gives the identifier, the authorization code and the serial, in that order.
		String[] issued = server.register();
		app.link("softtoken://onlineactivation?identifier=" + issued[0] + "&authorizationcode=" + issued[1]);
		assertEquals(10, app.screen());
		app.press(17);
		assertEquals(11, app.screen());
		createPassword(PASSWORD);
		app.back();
		assertEquals(issued[2], serial(0));
	}

	@Test
	public void appToAppSecureChannelCallsBackWithTheSignatureTheCancelOrTheError() throws Exception {
		String serial = activatedInFrench();
		// The callback is percent-encoded once as a query value. %25_OTP_%25 decodes to the
		// %_OTP_% placeholder, which the app fills with the signature.
		String callback = "http%3A%2F%2F127.0.0.1%3A18080%2Fcallback";
		String message = server.transaction(serial, "PAY100", false);
		String link = "softtoken://app2app_secure_channel?x-success=" + callback + "%3Fotp%3D%25_OTP_%25&x-error=" + callback
				+ "&x-cancel=" + callback + "%3Fcancel&secure_message=" + message;
		app.link(link);
		assertEquals(41, app.screen());
		app.type(2, PASSWORD);
		app.press(17);
		String opened = opened();
		assertTrue(opened, opened.startsWith("http://127.0.0.1:18080/callback?otp="));
		// The OTP is everything after the first '='.
		assertTrue(signatureAccepted(serial, "PAY100", opened.substring(opened.indexOf('=') + 1)));

		app.link(link);
		// Cancelling calls the x-cancel URL.
		app.press(0);
		assertEquals("http://127.0.0.1:18080/callback?cancel", opened());

		// a message for a serial the app does not hold: error 6 (licence)
		app.link(link.replace(message, server.transaction(server.register()[2], "PAY100", false)));
		// The error goes to x-error with its code as the ErrorCode parameter.
		assertEquals("http://127.0.0.1:18080/callback?ErrorCode=6", opened());
		// a link without callbacks has nowhere to call back: the app shows the error
		app.link("softtoken://app2app_secure_channel");
		assertEquals(FlowManager.getActiveFlow().getDevice().getError("AutoLaunchError").getText(), shown("dialog: (.*)"));
	}
}
