package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A shipped config, read by ActivationConfigParser.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * A relative path, so the tests must run from the module root.
	 */
	private static final File FLOWS = new File("src/main/assets/conf/flows");

	private static String en() throws Exception {
		return new String(Files.readAllBytes(new File(FLOWS, "en.xml").toPath()), "UTF-8");
	}

	@Test
	public void aMalformedValueGivesTheFlowException() throws Exception {
		// Only this one attribute changes. The parse must fail with the NumberFormatException kept
		// as the cause.
		final String xml = en().replace("cryptoAppIndex=\"2\"", "cryptoAppIndex=\"two\"");
		try {
			ActivationConfigParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			fail();
		}
		catch (FlowException e) {
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void aTextLayoutWithoutClassIsSkipped() throws Exception {
		// The class-less layout is put first, so it must not stop the layouts after it.
		final String xml = en().replace("<TextLayouts>", "<TextLayouts><TextLayout size=\"12\"/>");
		assertNotNull(ActivationConfigParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}
}
