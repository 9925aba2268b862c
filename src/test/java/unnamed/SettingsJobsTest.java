package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10-17 and 19, from the settings screen of an instance activated offline. */
public class SettingsJobsTest extends AppJobs {

	/**
	 * The serial of the instance settings() activates, used in server queries and dialog texts.
	 */
	private String serial;

	private void settings() {
		serial = activated();
		app.press(9);
		assertEquals(2, app.screen());
	}

	@Test
	public void changePasswordRefusesAWrongOldOneAndAMismatchedConfirmationThenTheNewOneGivesTheDerivationCode() throws Exception {
		settings();
		app.press(11);
		assertEquals(3, app.screen());
		app.type(0, "wrong123");
		app.type(1, "new12345");
		app.type(14, "new12345");
		app.press(17);
		assertEquals("The validation of the old local password failed.", shown("dialog: (.*)"));
		// The form keeps what was typed, so field 1 still holds new12345 and only fields 0 and 14
		// are retyped.
		app.back();
		app.type(0, PASSWORD);
		app.type(14, "new12399");
		app.press(17);
		assertEquals("The confirmation password does not match to the password.", shown("dialog: (.*)"));
		app.back();
		app.type(14, "new12345");
		app.press(17);
		assertEquals(2, app.screen());

		// after a new start the token's OTP comes with the new password
		app.leave();
		app.comeBack();
		// After a restart the list screen may or may not come first; when it does, the instance is
		// chosen from it.
		if (app.screen() == 29) {
			app.press(300);
		}
		app.press(100);
		app.type(2, "new12345");
		app.press(17);
		assertTrue(ask("/signature?serialNumber=" + serial + "&otp=" + shown("text: (\\d{6,})")).contains("accepted"));
	}

	@Test
	public void derivationCodeIsTheServers() throws Exception {
		settings();
		app.press(27);
		assertEquals(24, app.screen());
		assertTrue(ask("/postactivation?serialNumber=" + serial + "&derivationCode=" + shown("text: (\\d{6,})")).contains("ready"));
	}

	@Test
	public void renameRefusesAnEmptyAndAUsedNameAndStoresANewOne() {
		// a second instance; the step asks which one to rename
		String first = activated();
		app.back();
		app.press(25);
		settings();
		app.press(19);
		// The second instance is chosen, so the first keeps its name.
		app.press(301);
		assertEquals(30, app.screen());
		app.type(13, "");
		app.press(17);
		assertEquals("You must enter a DIGIPASS name.", shown("dialog: (.*)"));
		app.back();
		app.type(13, first);
		app.press(17);
		assertEquals("The DIGIPASS name you entered is already used.", shown("dialog: (.*)"));
		app.back();
		app.type(13, "Mine");
		app.press(17);
		assertEquals(2, app.screen());
		assertEquals(first, ((Upload) instances().elementAt(0)).getName());
		assertEquals("Mine", ((Upload) instances().elementAt(1)).getName());
	}

	@Test
	public void deleteRemovesTheInstance() {
		settings();
		app.press(26);
		assertEquals("You are about to definitely destroy your DIGIPASS '" + serial + "'. Do you confirm?", shown("dialog: (.*)"));
		// "1" confirms the deletion.
		app.choose("1");
		// only the new activation's empty instance is left
		for (Object instance : instances()) {
			assertNull(((Upload) instance).getDynamicVector());
		}
		assertEquals(20, app.screen());
	}

	@Test
	public void languageChoiceReloadsTheConfig() {
		settings();
		app.press(400);
		assertEquals(31, app.screen());
		app.press("Français");
		assertEquals(2, app.screen());
		assertEquals("fr", StorageManager.getInstance().getDeviceStore().getLabel());
		assertTrue(app.describe().contains("title: Paramètres"));
	}

	@Test
	public void offlineThenOnlineTimeSync() {
		settings();
		app.press(15);
		assertEquals(22, app.screen());
		java.util.Calendar later = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		later.add(java.util.Calendar.HOUR_OF_DAY, 2);
		// The time is typed in GMT, two hours ahead, as YYYY-MM-DD hh:mm.
		app.type(10, String.format("%tF %<tH:%<tM", later));
		app.press(17);
		assertEquals(2, app.screen());
		// the typed minute, at zero seconds
		later.set(java.util.Calendar.SECOND, 0);
		later.set(java.util.Calendar.MILLISECOND, 0);
		// The stored offset plus the current time must land on the typed minute, within 3 s of run
		// time.
		assertTrue(Math.abs(StorageManager.getInstance().getDeviceStore().getTime(false) + System.currentTimeMillis() / 1000 - later.getTimeInMillis() / 1000) < 3);
		app.press(16);
		assertTrue(Math.abs(StorageManager.getInstance().getDeviceStore().getTime(false)) < 5);
	}

	@Test
	public void infoPagesShowTheInstanceAndTheProvider() {
		settings();
		app.press(12);
		assertTrue(app.describe().contains(serial));
		app.back();
		app.press(13);
		assertTrue(app.describe().contains("Local test provider"));
		app.back();
		app.press(710);
		assertTrue(app.describe().contains("change your password"));
		app.back();
		assertEquals(2, app.screen());
		app.back();
		app.press(604);
		assertEquals(44, app.screen());
		assertTrue(app.describe().contains("Choose an application"));
	}

	@Test
	public void reactivationActivatesTheInstanceAgain() {
		settings();
		app.press(14);
		app.press(2);
		// with a new password, which the token's OTPs then take
		String again = activateOffline("word5678");
		app.back();
		assertNull(shown("dialog: (.*)"));
		// The reactivated instance is added last in the list.
		assertEquals(again, serial(instances().size() - 1));
		app.press(100);
		app.press(10);
		assertTrue(shown("dialog: (.*)"), shown("dialog: (.*)").contains("accepted"));
	}
}
