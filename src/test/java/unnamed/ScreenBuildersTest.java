package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens ActivationHelper builds carry the screen id, input ids and action codes that the
 * flow's switches read; the shipped config is loaded and a recording Handler2 stands in for the
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBuildersTest {

	static final class RecordingHandler implements Handler2 {
		int screen;
		Descriptor shown;
		ChoiceGroup choice;

		public void reset() { screen = 0; }
		public int count() { return screen; }
		public String lookupLabel(int index) { return null; }
		public void addListener(Descriptor listener) { shown = listener; screen = listener.getLevel(); }
		public void addRecord(ChoiceGroup record) { choice = record; }
		public void addItem(Failure item) { }
		public void select(int index) { screen = index; }
		public void flush() { }
	}

	private final RecordingHandler ui = new RecordingHandler();
	private FlowManager flow;

	@Before
	public void setUp() throws Exception {
		flow = FlowManager.getInstance();
		flow.setUiAndReset(ui);
		StorageManager.getInstance().getDeviceStore().setLabel(null);
		flow.initFlows();
		StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
		Upload upload = new Upload();
		upload.setName("First");
		StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
		flow.setSelectedItem(upload);
	}

	/** Row and button action codes, in screen order. */
	private static Vector actions(Descriptor d) {
		Vector codes = new Vector();
		for (int i = 0; d.getChildren() != null && i < d.getChildren().size(); i++) {
			if (d.getChildren().elementAt(i) instanceof ModelRequest) {
				codes.addElement(Integer.valueOf(((ModelRequest) d.getChildren().elementAt(i)).getItemId()));
			}
		}
		for (int i = 0; d.getCommands() != null && i < d.getCommands().size(); i++) {
			codes.addElement(Integer.valueOf(((ButtonSlot) d.getCommands().elementAt(i)).getPosition()));
		}
		return codes;
	}

	/** Input ids of the edit fields. */
	private static Vector inputs(Descriptor d) {
		Vector ids = new Vector();
		for (int i = 0; d.getChildren() != null && i < d.getChildren().size(); i++) {
			if (d.getChildren().elementAt(i) instanceof FormField) {
				ids.addElement(Integer.valueOf(((FormField) d.getChildren().elementAt(i)).getIndex()));
			}
		}
		return ids;
	}

	private static Vector codes(int... values) {
		Vector codes = new Vector();
		for (int value : values) {
			codes.addElement(Integer.valueOf(value));
		}
		return codes;
	}

	private void send(int screen, int action) {
		ui.select(screen);
		flow.handleInput(action);
	}

	@Test
	public void mainAndSettingsScreensOfferTheActionsTheSwitchHandles() {
		Descriptor settings = ActivationHelper.buildSettingsScreen();
		assertEquals(2, settings.getLevel());
		// the shipped SettingsList in order, its help page being entry 10
		assertEquals(codes(11, 14, 16, 15, 12, 13, 19, 26, 400, 27, 710, 0), actions(settings));

		int[][] opened = { {11, 3}, {12, 4}, {13, 13}, {15, 22}, {710, 45} };
		for (int[] pair : opened) {
			send(2, pair[0]);
			assertEquals(pair[1], ui.count());
			flow.handleInput(0);
			assertEquals(2, ui.count());
		}
		send(2, 11);
		assertEquals(codes(0, 1, 14), inputs(ui.shown));

		send(2, 0);
		assertEquals(1, ui.count());
		Vector main = actions(ui.shown);
		assertTrue(ui.shown.isLocked());
		// help page 4 of the ActionsList, enable, settings
		assertTrue(main.containsAll(codes(604, 20, 9, 0)));
		send(1, 604);
		assertEquals(44, ui.count());
		send(1, 9);
		assertEquals(2, ui.count());
		send(1, 20);
		assertEquals(17, ((Choice) ui.choice.getChoices().elementAt(0)).getValue());
		assertEquals(0, ((Choice) ui.choice.getChoices().elementAt(1)).getValue());
	}

	@Test
	public void activationScreensCarryTheInputsTheStepsRead() throws Exception {
		// reactivation from the settings runs the standard activation step
		send(2, 14);
		assertEquals(20, ui.count());
		Vector menu = actions(ui.shown);
		assertTrue(menu.containsAll(codes(1, 2, 3, 24, 504, 0)));
		assertFalse(menu.contains(Integer.valueOf(4)));

		send(20, 2);
		assertEquals(9, ui.count());
		assertTrue(inputs(ui.shown).containsAll(codes(9, 3)));
		flow.handleInput(0);
		assertEquals(20, ui.count());

		flow.handleInput(1);
		assertEquals(10, ui.count());
		assertEquals(codes(7, 6), inputs(ui.shown));
		// the result screen asks no user identifier the config does not use
		assertEquals(codes(2, 14), inputs(ActivationHelper.buildResultScreen(null, true, 8, false)));

		// the multi-device licence message is scanned in the format of the config (fr runs multi-device)
		StorageManager.getInstance().getDeviceStore().setLabel("fr");
		flow.initFlows();
		Descriptor scan = ActivationHelper.buildSubscreen();
		assertEquals(36, scan.getLevel());
		assertTrue(scan.isVisible());
		assertEquals(0, scan.getWeight());
	}

	@Test
	public void signingScreensCarryTheIdsTheStepsSwitchOn() throws Exception {
		// the secure channel is fr.xml's
		StorageManager.getInstance().getDeviceStore().setLabel("fr");
		flow.initFlows();
		send(1, 28);
		assertEquals(40, ui.count());
		assertTrue(ui.shown.isVisible());

		Vector pending = new Vector();
		pending.addElement(new Menu2());
		pending.addElement(new Menu2());
		Descriptor list = ActivationHelper.buildTdsListScreen(pending);
		assertEquals(12, list.getLevel());
		assertEquals(codes(200, 201, 0), actions(list));

		Descriptor inTransaction = ActivationHelper.buildResultMessage(new FormatDescriptor(), null, true);
		assertEquals(42, inTransaction.getLevel());
		assertEquals(codes(17, 0), actions(inTransaction));
		assertEquals(codes(29), actions(ActivationHelper.buildResultMessage(new FormatDescriptor(), null, false)));

		Descriptor password = ActivationHelper.buildPasswordInput();
		assertEquals(7, password.getLevel());
		assertEquals(codes(2), inputs(password));
	}
}
