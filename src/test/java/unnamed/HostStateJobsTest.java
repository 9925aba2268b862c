package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.activities.AppDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs that start from the phone's state rather than from a screen: the legacy store found at the
 * first start (22), a rooted phone (20); and the activation menu's help page and help link (17).
 */
@RunWith(RobolectricTestRunner.class)
public class HostStateJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/** RootDetector's own key parts, given back after each test. */
	private final Map<String, Object> shipped = new HashMap<String, Object>();

	@Before
	public void thePhoneHasItsIds() {
		// The TelephonyManager shadow comes from an activity, so one is built and set before the
		// device id is given. Both ids stay fixed, so device-bound keys are the same on every
		// start.
		Activity before = Robolectric.buildActivity(Activity.class).get();
		DPMobileApplication.setActivity(before);
		shadowOf((TelephonyManager) before.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9be07d3355");
	}

	@After
	public void rootDetectorKeepsItsKeys() throws Exception {
		// RootDetector's key parts are static and outlive a test, so the values setKeys replaced
		// are put back here.
		for (Map.Entry<String, Object> part : shipped.entrySet()) {
			field(part.getKey()).set(null, part.getValue());
		}
	}

	/**
	 * The key parts are private static fields, so setAccessible is needed before get and set.
	 */
	private static Field field(String name) throws Exception {
		Field field = RootDetector.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void legacyStoreOfAnActivatedTokenIsMigratedAtTheFirstStart() throws Exception {
		// an earlier version's store: French chosen, licence accepted, one token activated with pass1234
		// the device key of that store version (2) is the device id
		String deviceKey = KeyManager.getInstance().getKeyByType(2);
		byte[] sv = TokenTest.configSv();
		// The dynamic vector comes from a real activation with pass1234, so the migrated token
		// must later give an OTP for that password.
		byte[] dv = Credential.activate(CryptoUtil.toHexString(sv), "1234567", TokenTest.activationCode(sv, "1234567", TokenTest.KEY),
				null, null, "pass1234", null, false, false, deviceKey, null).getData();
		// The legacy store text: top-level pairs and the token's own fields are joined with the
		// separator characters the legacy reader splits on. ts 42 becomes the time offset checked
		// below.
		String plain = "lg\u00a8fr\u00a7eula\u00a8true\u00a7ts\u00a842\u00a7instance\u00a8name\u00afOld token\u00a6sv\u00af" + CryptoUtil.toHexString(sv)
				+ "\u00a6dv\u00af" + CryptoUtil.toHexString(dv) + "\u00a6uId\u00afu7\u00a6rId\u00afr7\u00a6tds\u00afLATER\u00a6postAct\u00aftrue";
		// The legacy file's key is PBKDF2 of the device key, salted with the session key: 320
		// rounds, 32 bytes.
		byte[] key = KeyDerivation.pbkdf2(deviceKey.getBytes(),
				StorageManager.getInstance().getSessionKey().getBytes(), 320, 32);
		try (FileOutputStream out = app.openFileOutput("dms", Context.MODE_PRIVATE)) {
			// "0002" is the store version. The rest is the hex of the encrypted text.
			out.write(("0002" + CryptoUtil.toHexString(CryptoUtil.encryptWithMode((byte) 3, (byte) 3, key, null, plain.getBytes()).getOutput())).getBytes());
		}

		// the first start: no licence to accept, the token listed, in French; the old file is gone
		AppDriver phone = new AppDriver().start(null);
		// The first start deletes dms, so a later start cannot migrate it a second time.
		assertFalse(Arrays.asList(app.fileList()).contains("dms"));
		// the next start reads the migrated store
		phone.leave();
		phone.comeBack();
		assertEquals(29, phone.screen());
		assertTrue(phone.describe().contains("title: Choisir un jeton"));
		// 42 is the ts value of the legacy text.
		assertEquals(42, StorageManager.getInstance().getDeviceStore().getTime(false));
		Upload token = (Upload) StorageManager.getInstance().getDeviceStore().getQueue().elementAt(0);
		assertEquals("u7", token.getUserId());
		assertEquals("r7", token.getRegistrationId());
		assertEquals("LATER", token.getState());
		assertTrue(token.isPostActivated());
		phone.press("Old token");
		// its one-time password with the old password
		phone.press(100);
		assertEquals(6, phone.screen());
		phone.type(2, "pass1234");
		phone.press(17);
		assertEquals(17, phone.screen());
	}

	@Test
	public void rootedDeviceIsStoppedAtTheStartWhenThePolicyBlocks() throws Exception {
		// French, whose config blocks rooted devices, was chosen before
		StorageManager.getInstance().load();
		// The label is saved before the start, so the start loads the French config with its root
		// policy.
		StorageManager.getInstance().getDeviceStore().setLabel("fr");
		StorageManager.getInstance().save();
		// The rules must be in place before the start, because the rooted check runs there.
		rootedVerdict();

		AppDriver phone = new AppDriver().start(null);
		assertEquals(0, phone.screen());
		assertTrue(phone.describe().contains("dialog: Cet appareil est rooté"));
		// Dismissing the dialog ends the app; there is no way past it.
		phone.back();
		assertTrue(phone.activity.isFinishing());
	}

	/**
	 * The phone holds a file that signed root detection rules (static property rootDetectionRules)
	 * list; RootDetector is handed the test's own keys for them.
	 */
	private void rootedVerdict() throws Exception {
		// A real file whose path the rules list; because it exists, the phone counts as rooted.
		File su = File.createTempFile("su-", "");
		su.deleteOnExit();
		// The value of this key does not matter: only that RootDetector gets the same key that
		// encrypts the rules.
		byte[] secret = new byte[32];
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(1024);
		KeyPair keys = rsa.generateKeyPair();
		// Only the public key's encoding goes to RootDetector. The private key signs the rules
		// below.
		setKeys("rsaKeyPart", keys.getPublic().getEncoded());
		setKeys("secretKeyPart", secret);
		String rules = "<RootDetection><Android><files><path>" + su.getPath() + "</path></files></Android></RootDetection>";
		byte[] payload = CryptoUtil.encryptWithMode((byte) 3, (byte) 3, secret, null, rules.getBytes()).getOutput();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(payload);
		// The value is the hex signature followed by the hex payload. The signature covers the
		// encrypted bytes, not the XML.
		AbstractStaticProperties.instance.put("rootDetectionRules", CryptoUtil.toHexString(signer.sign()) + CryptoUtil.toHexString(payload));
	}

	/** Splits the key over RootDetector's four parts: all of it in the first, the others empty. */
	private void setKeys(String name, byte[] key) throws Exception {
		for (int i = 1; i <= 4; i++) {
			// Each field's own value is kept before it is overwritten, so the @After method can
			// restore it.
			shipped.put(name + i, field(name + i).get(null));
			// Part 1 holds the whole key and parts 2 to 4 are empty, so together the parts hold
			// exactly the key.
			field(name + i).set(null, i == 1 ? key : new byte[0]);
		}
	}

	@Test
	public void activationMenuShowsItsHelpPageAndOpensTheOnlineHelp() {
		AppDriver phone = new AppDriver().start(null);
		phone.press(17);
		phone.press(504);
		assertEquals(43, phone.screen());
		assertTrue(phone.describe().contains("type the serial number suffix"));
		phone.press(0);
		assertEquals(20, phone.screen());
		phone.press(24);
		// The link is not followed; the driver only records the URL it would open.
		assertTrue(phone.describe().contains("opened outside: http://127.0.0.1:18080/help"));
	}
}
