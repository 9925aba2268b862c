package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The rules of ActivationHelper that the flow rests on: the check digit, the scanned activation
 * code, and a wrong password of an activated token of the shipped config when it signs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationHelperTest {

	/**
	 * The shipped config loaded, and one instance, the config's token activated with the password
	 * pass1234, stored and selected.
	 */
	private static Upload activatedInstance(FlowManager flow) throws Exception {
		// The application gets an activity before the flows and the store are loaded below.
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).get());
		flow.initFlows();
		StorageManager.getInstance().load();
		// Clears the password cache so no password from an earlier test is held.
		PasswordCache.clear();
		byte[] sv = TokenTest.configSv();
		Upload upload = new Upload();
		upload.setName("Token");
		upload.setPostActivated(true);
		upload.setData(sv);
		// The stored dynamic vector is the activation's output for serial 1234567 and password
		// pass1234, made with the app's key.
		upload.setDynamicVector(Credential.activate(CryptoUtil.toHexString(sv), "1234567", TokenTest.activationCode(sv, "1234567", TokenTest.KEY),
				null, null, "pass1234", null, false, false, KeyManager.getInstance().getKey(), null).getData());
		// Afterwards the store holds only this instance, so index 0 elsewhere is it.
		StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
		StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
		flow.setSelectedItem(upload);
		return upload;
	}

	/**
	 * Gives null when signing succeeds, else the error code, so repeated tries can be counted in
	 * one line each.
	 */
	private static String signError(Screen mode, String password) {
		try {
			ActivationHelper.signDataFields(mode, 1, password, null);
			return null;
		} catch (FlowException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void checkDigitOfACode() throws Exception {
		// ISO/IEC 7064 MOD 11,10 (TokenTest.checkDigitIsIso7064): 0794 has the check digit 5.
		ActivationHelper.validateCheckDigit("07945");
		try {
			ActivationHelper.validateCheckDigit("07946");
			fail("a wrong check digit passed");
		} catch (ProtocolException e) {
			// -4528 is the code a wrong check digit must give.
			assertEquals(-4528, e.getCode());
		}
	}

	@Test
	public void parseQrCodeReadsTheActivationFieldsAndRefusesMalformedText() throws Exception {
		QrActivationMode mode = new QrActivationMode();
		// Keys come back upper-cased, "%20" is decoded to a space, and an empty erc is kept as ""
		// rather than dropped.
		Hashtable fields = ActivationHelper.parseQrCode("dp://activate?serialnumber=1234567&activationcode=0123456789ABCDEF&erc=&userid=john%20doe&dtf2=42", 0, mode, true);
		assertEquals("1234567", fields.get("SN"));
		assertEquals("0123456789ABCDEF", fields.get("AC"));
		assertEquals("", fields.get("ERC"));
		assertEquals("john doe", fields.get("USERID"));
		assertEquals("42", fields.get("DTF2"));
		assertFalse(fields.containsKey("CHALLENGE"));
		// A single expected data field is the whole text.
		assertEquals("a=b&c", ActivationHelper.parseQrCode("a=b&c", 0, mode, false).get("DTF1"));

		// Each must fail with ImageInvalid and the mode's own text for that error.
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
		// The signing mode is the first application of the active flow.
		Screen mode = (Screen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(0);
		// The config's token allows 5 tries (TokenTest counts them); a wrong one is kept in the stored
		// dynamic vector and its error tells the tries left.
		byte[] before = upload.getDynamicVector();
		try {
			ActivationHelper.signDataFields(mode, 1, "wrongpwd", null);
			fail("a wrong password signed");
		} catch (FlowException e) {
			assertEquals("PasswordWrong", e.getErrorCode());
			assertEquals("The validation of the password failed. Tries remaining: 4", e.getMessage());
		}
		// A changed vector shows the wrong try was stored.
		assertFalse(Arrays.equals(before, upload.getDynamicVector()));
		// Wrong tries 2 to 4 leave 3, 2 and 1 tries. The fifth wrong try does not report 0 tries
		// left; it locks.
		for (int i = 0; i < 3; i++) {
			assertEquals("PasswordWrong", signError(mode, "wrongpwd"));
		}
		assertEquals("ApplicationLocked", signError(mode, "wrongpwd"));
		// Once locked, even the right password is refused.
		assertEquals("ApplicationLocked", signError(mode, "pass1234"));
	}
}
