package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import android.app.Activity;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings steps, entered from the settings screen (2) through FlowManager.handleInput as the
 * activity sends the actions; a recording Handler2 stands in for the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest {

	/** Records what the flow shows; count() is the id of the last screen shown. */
	static final class RecordingHandler implements Handler2 {
		final Hashtable labels = new Hashtable();
		int screen;
		Descriptor shown;
		Failure failure;
		ChoiceGroup choice;

		public void reset() { screen = 0; }
		public int count() { return screen; }
		public String lookupLabel(int index) { return (String) labels.get(Integer.valueOf(index)); }
		public void addListener(Descriptor listener) { shown = listener; screen = listener.getLevel(); }
		public void addRecord(ChoiceGroup record) { choice = record; }
		public void addItem(Failure item) { failure = item; }
		public void select(int index) { screen = index; }
		public void flush() { }
	}

	private final RecordingHandler ui = new RecordingHandler();
	private FlowManager flow;
	private Upload first;
	private Upload second;

	private static Upload instance(String name) {
		Upload upload = new Upload();
		upload.setName(name);
		upload.setCancelled(true);
		StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
		return upload;
	}

	@Before
	public void setUp() throws Exception {
		// The application's onCreate has installed the platform flow, storage and key managers;
		// the key manager reads the Android id through the activity.
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).get());
		flow = FlowManager.getInstance();
		flow.setUiAndReset(ui);
		// as the start (verifyIntegrity) does first
		StorageManager.getInstance().load();
		flow.initFlows();
		PasswordCache.clear(); // a password cached by an earlier test would skip the password screens
		StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
		first = instance("First");
		second = instance("Second");
		flow.setSelectedItem(first);
		ui.select(2);
	}

	@Test
	public void renameRefusesAnEmptyAndAUsedName() {
		flow.handleInput(19);
		assertEquals(30, ui.count());

		ui.labels.put(Integer.valueOf(13), "  ");
		flow.handleInput(17);
		Failure empty = ui.failure;
		assertNotNull(empty);
		ui.failure = null;
		ui.labels.put(Integer.valueOf(13), "Second");
		flow.handleInput(17);
		assertNotNull(ui.failure);
		assertNotEquals(empty.getMessage(), ui.failure.getMessage());
		assertEquals("First", first.getName());

		ui.failure = null;
		ui.labels.put(Integer.valueOf(13), "Third");
		flow.handleInput(17);
		assertNull(ui.failure);
		assertEquals("Third", first.getName());
		assertEquals(2, ui.count());
	}

	@Test
	public void deleteRemovesTheChosenInstance() {
		flow.handleInput(26);
		assertNotNull(ui.choice);
		assertTrue(ui.choice.getName().indexOf("First") != -1);

		flow.handleEvent(17);
		assertNull(ui.failure);
		Vector queue = StorageManager.getInstance().getDeviceStore().getQueue();
		assertFalse(queue.contains(first));
		assertTrue(queue.contains(second));
	}

	@Test
	public void derivationCodeStepShowsTheCode() throws Exception {
		// the token of the shipped config, activated with the password pass1234
		byte[] sv = TokenTest.configSv();
		String deviceKey = KeyManager.getInstance().getKey();
		first.setData(sv);
		first.setSignature(Credential.activate(CryptoUtil.toHexString(sv), "1234567", TokenTest.activationCode(sv, "1234567", TokenTest.KEY),
				null, null, "pass1234", null, false, false, deviceKey, null).getData());
		boolean challenge = ActivationHelper.needsChallenge();
		String expected = LicenseEngine.computeLicense(first.getData(), first.getSignature(), flow.getTimeLeft(),
				FlowManager.getActiveFlow().getTokenDerivation().getChallengeLength(), "pass1234", null, false, null, false,
				challenge ? new String[] {"12345678"} : null, challenge, deviceKey, null, false).getLicenseKey();

		flow.handleInput(27);
		// an instance is activated and there are two: the step asks which one first
		assertEquals(29, ui.count());
		flow.handleInput(300);
		assertEquals(18, ui.count());
		ui.labels.put(Integer.valueOf(2), "pass1234");
		if (challenge) {
			ui.labels.put(Integer.valueOf(11), "12345678");
		}
		flow.handleInput(17);
		assertEquals(24, ui.count());
		assertEquals(expected, ((LabeledCommand) ui.shown.getChildren().lastElement()).getComponent().getText());
		flow.handleInput(17);
		assertEquals(2, ui.count());
	}

	@Test
	public void languageChoiceStoresTheLanguage() {
		flow.handleInput(400);
		assertEquals(31, ui.count());
		String[][] entries = flow.getEntries();
		Object before = FlowManager.getActiveFlow();

		flow.handleInput(400 + entries.length - 1);
		assertEquals(entries[entries.length - 1][0], StorageManager.getInstance().getDeviceStore().getLabel());
		assertNotSame(before, FlowManager.getActiveFlow());
		assertEquals(2, ui.count());
	}
}
