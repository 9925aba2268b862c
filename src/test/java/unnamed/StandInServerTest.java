package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own requests and reply parsing against the stand-in server (stubs/server): its time
 * sync reply sets the app's time, and its online activation data activates a token.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private StandInServer server;
    private String base;

    @Before public void startTheStandInAndLoadTheApp() throws Exception {
        DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).get());
        FlowManager.getInstance().initFlows();
        StorageManager.getInstance().load();
        server = new StandInServer(FlowManager.getActiveFlow().getActivation().getName2(), false, false);
        base = "http://127.0.0.1:" + server.start(0);
    }

    @After public void stopTheStandIn() {
        server.stop();
    }

    @Test public void theServerTimeReplacesAnOldOffset() throws Exception {
        FlowManager.getActiveFlow().getServer().getOnlineTimeSyncScreen().getRequest().setUrl(base + "/time");
        FlowManager.getInstance().setServerTime(-7200);
        new ServerMessageTask(null).runInBackground();
        long offset = StorageManager.getInstance().getDeviceStore().getTime(false);
        assertTrue("offset " + offset, Math.abs(offset) <= 2);
    }

    @Test public void theActivationDataOfAnIssuedRegistrationActivatesTheToken() throws Exception {
        FlowManager.getActiveFlow().getActivation().getAuto().getActivationData().setUrl(base + "/activation");
        String[] issued = server.register();
        Upload upload = new Upload();
        StorageManager.getInstance().getDeviceStore().getQueue().addElement(upload);
        FlowManager.getInstance().setSelectedItem(upload);

        Metadata data = ActivationService.recoverActivation(issued[0], issued[1], null);
        ActivationService.finishActivation("pass1234", "pass1234", null, data);

        ActivationKey token = StorageManager.toDevice(upload);
        assertEquals(issued[2], token.getText());
        assertTrue(token.isModeOneOrThree());
    }
}
