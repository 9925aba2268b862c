package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The rules of ActivationHelper's utilities that the flow rests on: reply and URI splitting,
 * config text placeholders, the check digit and the scanned activation code.
 */
public class ActivationHelperTest {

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
	public void replaceFirstNReplacesEveryPlaceholder() {
		// The config writes line breaks as "\n"; a text may hold several.
		assertEquals("one\ntwo\nthree", ActivationHelper.replaceFirstN("one\\ntwo\\nthree", "\\n", "\n"));
		assertEquals("Minimum 4, at least 4.", ActivationHelper.replaceFirstN("Minimum %_MinLength_%, at least %_MinLength_%.", "%_MinLength_%", "4"));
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
}
