package unnamed;

import com.cyvevex.digipass.mobile.android.views.activities.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H12ScratchTest {
	@Test public void explore() throws Exception {
		StandInServer server = new StandInServer(CryptoUtil.toHexString(TokenTest.configSv()), false, false);
		server.start(18080);
		try {
			AppDriver app = new AppDriver().start(null);
			System.out.println(app.describe());
			app.press("OK");
			System.out.println(app.describe());
			app.press(2);
			System.out.println(app.describe());
			String serial = "TKN" + "1234567";
			System.out.println("AC " + server.activationCode(serial, null));
			app.type(9, "1234567");
			app.type(3, server.activationCode(serial, null));
			app.press(17);
			System.out.println(app.describe());
			app.type(2, "pass1234");
			app.type(14, "pass1234");
			app.press(17);
			System.out.println(app.describe());
			app.press(17);
			System.out.println(app.describe());
		} finally {
			server.stop();
		}
	}
}
