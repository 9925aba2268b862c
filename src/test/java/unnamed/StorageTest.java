package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.Arrays;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyvevex.digipass.mobile.android.core.AndroidKeyManager;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * The encrypted store VDS_dfms across starts of the app, and the one-time migration of the legacy
 * file ds (dms: HostStateJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		DPMobileApplication.setActivity(activity);
		// The store key depends on these ids; changing the Android id makes the saved store
		// unreadable.
		setAndroidId("4f1c2a9be07d3355");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The key manager is installed before any start, since every load and save needs it.
		AndroidKeyManager.install();
	}

	private void setAndroidId(String id) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/** A new start of the app: new storage singletons, then the store is loaded. */
	private DeviceStore start() throws FlowException {
		// New singletons act as a restart: nothing is left over from the previous load.
		SecureStorageProvider.create(app);
		SecureFileStore.create(app);
		StorageManager.getInstance().load();
		return StorageManager.getInstance().getDeviceStore();
	}

	private void write(String name, String content) throws Exception {
		FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(content.getBytes());
		out.close();
	}

	@Test
	public void storeSurvivesARestartEncrypted() throws Exception {
		DeviceStore store = start();
		assertEquals(0, store.getQueue().size());
		Upload token = new Upload();
		token.setName("Token A");
		token.setData(new byte[] {1, 8, 0, 56});
		token.setDynamicVector(new byte[] {9, 9});
		token.setUserId("user1");
		token.setRegistrationId("reg1");
		token.setState("ALWAYS");
		token.setPostActivated(true);
		store.getQueue().addElement(token);
		store.setLabel("de");
		store.setEnabled(true);
		// A negative offset must survive the round trip.
		store.setTime(-3600, false);
		StorageManager.getInstance().save();

		String file = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("VDS_dfms").toPath()));
		// "0001" is the version prefix and the rest is hex. The decoded bytes must not contain the
		// plain token name.
		assertTrue(file.startsWith("0001"));
		assertFalse(new String(CryptoUtil.hexToBytes(file.substring(4))).contains("Token A"));

		DeviceStore loaded = start();
		assertEquals(1, loaded.getQueue().size());
		Upload back = (Upload) loaded.getQueue().elementAt(0);
		assertEquals("Token A", back.getName());
		assertArrayEquals(new byte[] {1, 8, 0, 56}, back.getData());
		assertArrayEquals(new byte[] {9, 9}, back.getDynamicVector());
		assertEquals("user1", back.getUserId());
		assertEquals("reg1", back.getRegistrationId());
		assertEquals("ALWAYS", back.getState());
		assertTrue(back.isPostActivated());
		assertEquals("de", loaded.getLabel());
		assertTrue(loaded.isEnabled());
		assertEquals(-3600, loaded.getTime(false));
	}

	@Test
	public void storeReadWithAnotherKeyFailsWithInternalError() throws Exception {
		FlowManager.getInstance().initFlows();
		start().setLabel("de");
		StorageManager.getInstance().save();
		// Another Android id gives another key, so the saved store cannot be read.
		setAndroidId("0000000000000001");
		try {
			start();
			fail();
		} catch (FlowException e) {
			assertEquals("InternalError", e.getErrorCode());
			// The internal error carries -100 in its message.
			assertTrue(e.getMessage().contains("-100"));
		}
	}

	@Test
	public void legacyDsIsMigratedAndRemoved() throws Exception {
		SecureStorageProvider.create(app);
		// ds is read with crypto version 1, i.e. under the primary key
		StorageManager.getInstance().getDeviceStore().setLimit(1);
		// fields: SV, DV (none here), server time offset, user id, registration id, TDS choice, EULA, IVR state
		byte[] record = KeyManager.getInstance().encryptData("||-120|u9|r9|ALWAYS|true|ivr1".getBytes(),
				"computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 3);
		// The legacy file is "VERSION_001" followed by the hex of the record.
		write("ds", "VERSION_001" + CryptoUtil.toHexString(record));

		// The first start migrates ds and deletes it; the second start reads only the migrated
		// store.
		start();
		assertFalse(Arrays.asList(app.fileList()).contains("ds"));
		DeviceStore store = start();
		// The record's offset -120, EULA true and IVR state ivr1 come back as the time, the
		// enabled flag and the source.
		assertEquals(-120, store.getTime(false));
		assertTrue(store.isEnabled());
		assertEquals("ivr1", store.getSource());
	}
}
