package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.mobile.android.views.activities.AppDriver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs as a user does them: the app started as Android would (AppDriver) and the stand-in
 * server. Each test starts at the screen after the accepted licence agreement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobs {

	/**
	 * The multi-device instance reuses this password of the first instance.
	 */
	static final String PASSWORD = "pass1234";

	StandInServer server;
	AppDriver app;

	/** A failed job shows where it stopped. */
	@org.junit.Rule
	public org.junit.rules.TestWatcher screenOnFailure = new org.junit.rules.TestWatcher() {
		@Override
		protected void failed(Throwable e, org.junit.runner.Description description) {
			// app is null when setup failed before the driver started.
			System.out.println(description.getMethodName() + " stopped at\n" + (app == null ? "the start" : app.describe()));
		}

		/** Leaving resets the flow and its timers, which would act in the next test. */
		@Override
		protected void finished(org.junit.runner.Description description) {
			// Leaves only while the activity is still running.
			if (app != null && !app.activity.isFinishing()) {
				app.leave();
			}
		}
	};

	private final java.net.ProxySelector system = java.net.ProxySelector.getDefault();

	/** The stand-in on a free port; the app's requests to the config's 127.0.0.1:18080 reach it as through a proxy. */
	@Before
	public void startTheServerAndTheApp() throws Exception {
		Matcher sv = Pattern.compile("staticVector=\"([0-9A-Fa-f]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/assets/conf/flows/en.xml")), "UTF-8"));
		// If en.xml has no staticVector, group(1) throws and setup fails.
		sv.find();
		server = new StandInServer(sv.group(1), false, false);
		final java.util.List<java.net.Proxy> standIn = java.util.List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP,
				new java.net.InetSocketAddress("127.0.0.1", server.start(0))));
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			public java.util.List<java.net.Proxy> select(java.net.URI uri) { return standIn; }
			public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) { }
		});
		app = new AppDriver().start(null);
		// Pressing 17 accepts the licence agreement, where every test starts.
		app.press(17);
	}

	@After
	public void stopTheServer() {
		java.net.ProxySelector.setDefault(system);
		server.stop();
	}

	/** Group 1 of the first match of the pattern in what the screen shows (AppDriver.describe). */
	String shown(String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(app.describe());
		// Gives null when nothing matches; a caller that calls contains on it then throws.
		return m.find() ? m.group(1) : null;
	}

	/** The stand-in server's answer to a request (path and query). */
	static String ask(String request) throws Exception {
		return new String(new java.net.URL("http://127.0.0.1:18080" + request).openStream().readAllBytes(), "UTF-8");
	}

	/** An image of the QR code of that text. */
	java.io.File qr(String text) throws Exception {
		java.io.File png = java.io.File.createTempFile("scan", ".png");
		// The image is deleted when the JVM exits.
		png.deleteOnExit();
		server.command("qr", png.getPath(), text);
		return png;
	}

	/** The serial of the stored instance i. */
	static String serial(int i) {
		// i counts from 0 in store order.
		return StorageManager.toDevice((Upload) instances().elementAt(i)).getText();
	}

	/** The instances in the store. */
	static java.util.Vector instances() {
		return StorageManager.getInstance().getDeviceStore().getQueue();
	}

	/** Fills the offline activation screen (9) for a new serial and confirms; gives the serial. */
	String activateOffline(String password) {
		String serial = server.register()[2];
		// Field 9 takes the serial without its first three characters.
		app.type(9, serial.substring(3));
		app.type(3, server.activationCode(serial, null));
		createPassword(password);
		return serial;
	}

	/** The online activation of a new registration, its password created, its message closed; checks the serial stored. */
	void activateOnline() {
		// issued[0] and issued[1] are typed into fields 7 and 6; issued[2] is the serial expected
		// in the store.
		String[] issued = server.register();
		app.press(1);
		assertEquals(10, app.screen());
		app.type(7, issued[0]);
		app.type(6, issued[1]);
		app.press(17);
		assertEquals(11, app.screen());
		createPassword(PASSWORD);
		// the server's post-activation accepted the derivation code
		assertTrue(shown("dialog: (.*)").contains("ready"));
		app.back();
		assertEquals(issued[2], serial(0));
	}

	/** Types the new password and its confirmation, and confirms. */
	void createPassword(String password) {
		app.type(2, password);
		app.type(14, password);
		app.press(17);
	}

	/** An instance activated offline from the activation menu, its message closed. */
	String activated() {
		app.press(2);
		String serial = activateOffline(PASSWORD);
		app.back();
		return serial;
	}

	/** The instance activated offline, then the French config: multi-device, with the secure channel. */
	String activatedInFrench() {
		String serial = activated();
		// Opens the language setting and picks the French config.
		app.press(9);
		app.press(400);
		app.press("Français");
		app.back();
		return serial;
	}

	/** A second instance activated by the French config's multi-device activation, its message closed; gives its serial. */
	String activatedByMultiDevice() throws Exception {
		activatedInFrench();
		app.back();
		String serial = server.register()[2];
		String deviceCode = licenceMessage(serial);
		// The first 16 hex characters of the device code are 8 bytes. They bind the instance
		// message to this device.
		app.scan(qr(StandInServer.message(3, serial, CryptoUtil.hexToBytes(deviceCode.substring(0, 16)), server.activationCode(serial, null).getBytes())));
		// the instance's password is the one of the first
		assertEquals(39, app.screen());
		app.type(2, PASSWORD);
		app.press(17);
		app.back();
		return serial;
	}

	/** From the instance list, the multi-device activation's licence message scanned; gives the device code shown. */
	String licenceMessage(String serial) throws Exception {
		app.press(25);
		// When the instance list press lands on the activation menu (20), one more press is
		// needed.
		if (app.screen() == 20) {
			app.press(4);
		}
		app.scan(qr(StandInServer.message(0, serial, new byte[8], new byte[39])));
		assertEquals(37, app.screen());
		// The device code shown is 17 hex characters; only its first 16 go into the instance
		// message.
		String deviceCode = shown("text: ([0-9A-F]{17})");
		app.press(17);
		return deviceCode;
	}
}
