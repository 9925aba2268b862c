package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import android.app.Activity;

/**
 * The rules of ActivationHelper that the flow rests on: reply and URI splitting, config text
 * placeholders, the check digit, the scanned activation code, and the password of an activated
 * token of the shipped config when it signs and when it is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationHelperTest {

	/**
	 * The shipped config loaded, and one instance, the config's token activated with the password
	 * pass1234, stored and selected.
	 */
	private static Upload activatedInstance(FlowManager flow) throws Exception {
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).get());
		flow.initFlows();
		StorageManager.getInstance().load();
		PasswordCache.clear();
		byte[] sv = TokenTest.configSv();
		Upload upload = new Upload();
		upload.setName("Token");
		upload.setCancelled(true);
		upload.setData(sv);
		upload.setSignature(Credential.activate(CryptoUtil.toHexString(sv), "1234567", TokenTest.activationCode(sv, "1234567", TokenTest.KEY),
				null, null, "pass1234", null, false, false, KeyManager.getInstance().getKey(), null).getData());
		StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
		StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
		flow.setSelectedItem(upload);
		return upload;
	}

	private static String signError(Screen mode, String password) {
		try {
			ActivationHelper.signDataFields(mode, 1, password, null);
			return null;
		} catch (FlowException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void splitTextKeepsEmptyFieldsAndSplitByTokenDropsThem() {
		// NetworkManager and AutoLaunchHandler test length == 2 on splitText's pairs.
		assertArrayEquals(new String[] { "a", "", "b", "" }, ActivationHelper.splitText("a;;b;", ";"));
		assertArrayEquals(new String[] { "k", "" }, ActivationHelper.splitText("k=", "="));
		assertArrayEquals(new String[] { "no separator" }, ActivationHelper.splitText("no separator", "?"));
		// TransactionScreen relies on "=" giving no token at all.
		assertEquals(0, ActivationHelper.splitByToken("=", "=").length);
		assertArrayEquals(new String[] { "k", "v" }, ActivationHelper.splitByToken("k==v", "="));
	}

	@Test
	public void replaceFirstNReplacesTheFirstOccurrenceOnly() {
		// A config text with several line breaks writes them as "&#10;".
		assertEquals("one\ntwo\\nthree", ActivationHelper.replaceFirstN("one\\ntwo\\nthree", "\\n", "\n"));
		assertEquals("Minimum 4, at least %_MinLength_%.", ActivationHelper.replaceFirstN("Minimum %_MinLength_%, at least %_MinLength_%.", "%_MinLength_%", "4"));
	}

	@Test
	public void checkDigitOfACode() throws Exception {
		// ISO/IEC 7064 MOD 11,10: 0794 has the check digit 5.
		assertEquals("07945", ActivationHelper.generateCheckDigit("0794"));
		ActivationHelper.validateCheckDigit("07945");
		try {
			ActivationHelper.validateCheckDigit("07946");
			fail("a wrong check digit passed");
		} catch (ProtocolException e) {
			assertEquals(-4528, e.getCode());
		}
	}

	@Test
	public void parseQrCodeReadsTheActivationFieldsAndRefusesMalformedText() throws Exception {
		QrActivationMode mode = new QrActivationMode();
		Hashtable fields = ActivationHelper.parseQrCode("dp://activate?serialnumber=1234567&activationcode=0123456789ABCDEF&erc=&userid=john%20doe&dtf2=42", 0, mode, true);
		assertEquals("1234567", fields.get("SN"));
		assertEquals("0123456789ABCDEF", fields.get("AC"));
		assertEquals("", fields.get("ERC"));
		assertEquals("john doe", fields.get("USERID"));
		assertEquals("42", fields.get("DTF2"));
		assertFalse(fields.containsKey("CHALLENGE"));
		// A single expected data field is the whole text.
		assertEquals("a=b&c", ActivationHelper.parseQrCode("a=b&c", 0, mode, false).get("DTF1"));

		String[] malformed = { "", "serialnumber", "serialnumber=1&size=3", "a=b=c", "dtf9=1" };
		for (int i = 0; i < malformed.length; i++) {
			try {
				ActivationHelper.parseQrCode(malformed[i], 0, mode, true);
				fail("accepted: " + malformed[i]);
			} catch (FlowException e) {
				assertEquals("ImageInvalid", e.getErrorCode());
				assertEquals(mode.getError("ImageInvalid").getText(), e.getMessage());
			}
		}
	}

	@Test
	public void signDataFieldsRefusesAWrongPasswordAndLocksAfterTheAllowedTries() throws Exception {
		Upload upload = activatedInstance(FlowManager.getInstance());
		Screen mode = (Screen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(0);
		assertEquals(6, ActivationHelper.signDataFields(mode, 1, "pass1234", null).getLicenseKey().length());
		// The config's token allows 5 tries; each wrong one is kept in the stored dynamic vector.
		for (int left = 4; left > 0; left--) {
			byte[] before = upload.getSignature();
			try {
				ActivationHelper.signDataFields(mode, 1, "wrongpwd", null);
				fail("a wrong password signed");
			} catch (FlowException e) {
				assertEquals("PasswordWrong", e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().indexOf(Integer.toString(left)) != -1);
				assertFalse(e.getMessage().indexOf("%_") != -1);
			}
			assertFalse(Arrays.equals(before, upload.getSignature()));
		}
		assertEquals("ApplicationLocked", signError(mode, "wrongpwd"));
		assertEquals("ApplicationLocked", signError(mode, "pass1234"));
	}

	@Test
	public void changePasswordRefusesAWrongOldPasswordAndAMismatchedConfirmation() throws Exception {
		FlowManager flow = FlowManager.getInstance();
		FlowStepsTest.RecordingHandler ui = new FlowStepsTest.RecordingHandler();
		flow.setUiAndReset(ui);
		Upload upload = activatedInstance(flow);
		ChangePasswordScreen screen = FlowManager.getActiveFlow().getServer().getPasswordScreen();
		Screen mode = (Screen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(0);

		ui.select(3);
		ui.labels.put(Integer.valueOf(0), "pass1234");
		ui.labels.put(Integer.valueOf(1), "newpass1");
		ui.labels.put(Integer.valueOf(14), "newpass2");
		byte[] untouched = upload.getSignature();
		flow.handleInput(17);
		assertEquals(screen.getError("ConfirmationPasswordIncorrect").getText(), ui.failure.getMessage());
		assertTrue(Arrays.equals(untouched, upload.getSignature()));

		ui.failure = null;
		ui.labels.put(Integer.valueOf(0), "wrongpwd");
		ui.labels.put(Integer.valueOf(14), "newpass1");
		flow.handleInput(17);
		assertEquals(screen.getError("PasswordWrong").getText(), ui.failure.getMessage());
		assertFalse(Arrays.equals(untouched, upload.getSignature()));

		ui.failure = null;
		ui.select(3);
		ui.labels.put(Integer.valueOf(0), "pass1234");
		flow.handleInput(17);
		assertNull(ui.failure);
		assertEquals(2, ui.count());
		PasswordCache.clear();
		assertEquals("PasswordWrong", signError(mode, "pass1234"));
		assertNull(signError(mode, "newpass1"));
		assertNotEquals(0, upload.getSignature().length);
	}
}
