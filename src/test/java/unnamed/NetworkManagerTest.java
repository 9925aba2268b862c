package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests of the flow sent to a local HTTP server on 127.0.0.1, and its replies as the flow gets
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /** Stands in for the activity: the screen id and the last dialog the flow shows. */
    static final class RecordingHandler implements FlowUi {
        int screen;
        Failure failure;

        public void reset() { screen = 0; }
        public int getScreenId() { return screen; }
        public String lookupLabel(int index) { return null; }
        /**
         * A shown descriptor moves the screen to its level.
         */
        public void show(Descriptor listener) { screen = listener.getLevel(); }
        public void show(ChoiceGroup record) { }
        /**
         * Only the last failure is kept. The time-sync test polls it for the server's message.
         */
        public void show(Failure item) { failure = item; }
        public void setScreenId(int index) { screen = index; }
        public void flush() { }
    }

    private HttpServer server;
    private String base;
    /** Status and body of the next reply; the query of the last request. */
    private int status = 200;
    private String reply = "";
    private String query;

    @Before public void startServerAndLoadTheApp() throws Exception {
        // Port 0 lets the system pick a free port. base is built from the real port after the
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query, still percent-encoded, of the latest request, for the assertions.
            query = exchange.getRequestURI().getRawQuery();
            byte[] body = reply.getBytes("UTF-8");
            // With an empty reply the length 0 makes HttpServer send a chunked body rather than
            // none.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            // Closing the body stream ends the exchange.
            os.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).get());
        // The flows and the store are loaded first; only then does the active flow have a
        // time-sync request to point at the local server.
        FlowManager.getInstance().initFlows();
        StorageManager.getInstance().load();
        FlowManager.getActiveFlow().getServer().getOnlineTimeSyncScreen().getRequest().setUrl(base + "/time");
    }

    @After public void stopServer() {
        server.stop(0);
    }

    @Test public void anOnlineTimeSyncFromTheSettingsStoresTheOffsetAndShowsTheServerMessage() throws Exception {
        // The server claims to be an hour ahead, so the stored offset should come out near 3600 s.
        long serverTime = System.currentTimeMillis() / 1000 + 3600;
        reply = "<html>serverTime=" + serverTime + ";retCode=0;message=Time set</html>\r\n";
        RecordingHandler ui = new RecordingHandler();
        FlowManager.getInstance().setUiAndReset(ui);
        ui.setScreenId(2);
        FlowManager.getInstance().handleInput(16);
        // The sync runs in the background: wait up to 100 × 100 ms = 10 s for its message.
        for (int i = 0; i < 100 && !"Time set".equals(ui.failure.getMessage()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Time set", ui.failure.getMessage());
        long offset = StorageManager.getInstance().getDeviceStore().getTime(false);
        // Two seconds of slack cover the whole-second clock reads on both sides.
        assertTrue("offset " + offset, Math.abs(offset - 3600) <= 2);
    }

    @Test public void anHttpErrorShowsTheHttpErrorText() throws Exception {
        status = 503;
        try {
            // Runs on the test thread, so its FlowException reaches the catch.
            new ServerMessageTask(null).runInBackground();
            fail();
        } catch (FlowException e) {
            assertEquals("HttpError", e.getErrorCode());
            assertEquals("The server answered with the HTTP error 503.", e.getMessage());
        }
    }

    @Test public void aNonZeroRetCodeShowsTheServerMessageOfTheActivationRequest() throws Exception {
        FlowManager.getActiveFlow().getActivation().getAuto().getActivationData().setUrl(base + "/activation");
        reply = "retCode=12;message=Unknown registration identifier";
        try {
            ActivationService.recoverActivation("REG1", "AC1", null);
            fail();
        } catch (FlowException e) {
            assertEquals("Unknown registration identifier", e.getMessage());
        }
        // Every template placeholder was filled in, so no "%_" is left. The query itself is the
        // failure text.
        assertTrue(query, query.startsWith("registrationIdentifier=REG1&authorizationCode=AC1&") && query.indexOf("%_") == -1);
        // the config's template keeps its placeholders for the next request
        assertTrue(FlowManager.getActiveFlow().getActivation().getAuto().getActivationData().getBody().indexOf("%_RegistrationIdentifier_%") != -1);
    }

    @Test public void anXmlReplyIsParsedIntoItsFields() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setUrl(base + "/result");
        reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n <retCode>0</retCode>\n <message>Done</message>\n"
                + " <ConfirmationCode>4711</ConfirmationCode>\n <transaction title=\"Pay 10 EUR\"><field index=\"1\">12345678</field>"
                + "<field index=\"2\">BE71</field></transaction>\n</response>";
        // Element names come back upper-cased, and transaction elements are gathered into a Vector
        // under TDS_LIST.
        Hashtable fields = NetworkManager.getInstance().sendAndParse(request, FlowManager.getActiveFlow().getTokenDerivation());
        assertEquals("0", fields.get("RETCODE"));
        assertEquals("Done", fields.get("MESSAGE"));
        assertEquals("4711", fields.get("CONFIRMATIONCODE"));
        PendingTransaction transaction = (PendingTransaction) ((Vector) fields.get("TDS_LIST")).elementAt(0);
        assertEquals("Pay 10 EUR", transaction.getTitle());
        // elementAt(1) is the second field, whose index attribute is 2.
        assertEquals(2, ((Cell) transaction.getFields().elementAt(1)).getIndex());
        assertEquals("BE71", ((Cell) transaction.getFields().elementAt(1)).getText());
    }

    @Test public void aPostdRequestWithoutStoredIvrSettingsKeepsItsPlaceholders() {
        HttpRequest request = new HttpRequest();
        request.setUrl(base + "/dial?number=0123p456;postd=");
        // With no stored IVR settings, the URL comes back exactly as it was.
        IvrPostdHelper.applyPostd(request);
        assertEquals(base + "/dial?number=0123p456;postd=", request.getUrl());
    }
}
