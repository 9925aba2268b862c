package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped configs, read by ActivationConfigParser, and the language switch that reloads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private static final File FLOWS = new File("src/main/assets/conf/flows");

	private static void assertLocal(HttpRequest request) {
		assertTrue(request.getUrl(), request.getUrl().startsWith("http://127.0.0.1:"));
	}

	@Test
	public void everyShippedConfigParsesWithEverySection() throws Exception {
		final String[] files = FLOWS.list();
		assertTrue(files.length >= 2);
		for (int i = 0; i < files.length; i++) {
			final ActivationContext c = ActivationConfigParser.parse(new FileInputStream(new File(FLOWS, files[i])));
			assertTrue(c.getTransactions().isModal());
			assertEquals("eula.txt", c.getTransactions().getFileName());
			assertEquals(files[i].startsWith("fr") ? "block" : "ignore", c.getGeneral().getAction());
			assertTrue(c.getConnection().isModal());
			// the static vector is one the token core reads
			assertEquals(8, new ActivationKey(ActivationHelper.hexToBytes(c.getActivation().getName2())).getOffset());
			final ActivationModes modes = c.getActivation();
			assertLocal(modes.getAuto().getActivationData());
			assertTrue(modes.getAuto().isConfirmationSet());
			assertEquals(0, modes.getQr().getAttempts());
			// fr.xml runs multi-device, en.xml the other activations
			assertTrue(files[i].startsWith("fr") ? modes.getGeneral().isConfirmed() : modes.getGeneralIndex() == -1);
			assertLocal(modes.getCustom().getRequest());
			assertTrue(modes.getManual().getModel().getText().length() > 0);
			assertTrue(c.getTokenDerivation().isModal());
			assertEquals(1, c.getTokenDerivation().getChallengeLength());
			assertLocal(c.getTokenDerivation().getSerialData());
			final ApplicationList apps = c.getApplications();
			final ActionMode signature = (ActionMode) apps.getApplications().elementAt(2);
			assertEquals(1, signature.getIndex());
			assertTrue(signature.getDataModel().isConfirmed() && signature.getDataModel().isPending());
			assertLocal(signature.getDataModel().getRequest());
			final TransactionSigningScreen tds = (TransactionSigningScreen) apps.getApplications().elementAt(apps.getApplicationIndex());
			assertLocal(tds.getRequest().getRequest());
			assertLocal(tds.getSettings().getRequest());
			assertTrue(files[i].startsWith("fr") ? apps.getApplications().elementAt(apps.getGroupIndex()) instanceof TransactionScreen2 : apps.getGroupIndex() == -1);
			final SettingsScreen settings = c.getServer();
			assertLocal(settings.getOnlineTimeSyncScreen().getRequest());
			assertTrue(settings.getScreens().elementAt(settings.getSpareIndex()) instanceof ReactivationHolder);
			assertTrue(settings.getScreens().elementAt(settings.getTokenIndex()) instanceof TokenDerivationScreen);
			settings.getLanguageScreen().getModel();
			// General's texts reach every screen; its Functional, Layout and DPPlus parts are read
			assertTrue(modes.getAuto().getError("HttpError").getText().indexOf("%_ErrorCode_%") > 0);
			assertTrue(c.getDevice().getTimeoutConfig().isEnabled());
			assertLocal((HttpRequest) c.getDevice().getAttempts().elementAt(0));
			assertEquals(0x1F, c.getDevice().getStyle().getBorder().getRed());
			assertTrue(c.getDevice().getEnableScreen().getModel().getText().length() > 0);
			assertEquals(8, c.getActions().getHeader().getLength());
		}
	}

	@Test
	public void aMalformedValueGivesTheFlowException() throws Exception {
		final String xml = new String(Files.readAllBytes(new File(FLOWS, "en.xml").toPath()), "UTF-8")
				.replace("cryptoAppIndex=\"2\"", "cryptoAppIndex=\"two\"");
		try {
			ActivationConfigParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			fail();
		}
		catch (FlowException e) {
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void theStoredLanguageChoosesTheConfigThatLoads() throws Exception {
		final FlowManager flow = FlowManager.getInstance();
		StorageManager.getInstance().getDeviceStore().setLabel(null);
		flow.initFlows();
		final String[][] languages = flow.getEntries();
		assertEquals("en", languages[0][0]);
		final String english = FlowManager.getActiveFlow().getServer().getPasswordScreen().getModel().getText();
		int fr = 0;
		while (!"fr".equals(languages[fr][0])) {
			fr++;
		}
		assertEquals("Fran\u00e7ais", languages[fr][1]);
		// what the language screen's action 400+i stores, then reloads (FlowManager, screen 31)
		StorageManager.getInstance().getDeviceStore().setLabel(languages[fr][0]);
		flow.initFlows();
		assertNotEquals(english, FlowManager.getActiveFlow().getServer().getPasswordScreen().getModel().getText());
		assertEquals("Retour", FlowManager.getActiveFlow().getServer().getButton("Back").getText());
		// a stored language that does not ship (e.g. from a legacy store) gives the first one
		StorageManager.getInstance().getDeviceStore().setLabel("xx");
		flow.initFlows();
		assertEquals(english, FlowManager.getActiveFlow().getServer().getPasswordScreen().getModel().getText());
	}
}
