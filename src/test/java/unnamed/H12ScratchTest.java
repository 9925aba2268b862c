package unnamed;

import com.cyvevex.digipass.mobile.android.views.activities.AppDriver;
import java.io.*;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H12ScratchTest {
	static String d(AppDriver app) { try { return app.describe(); } catch (Exception e) { android.app.Dialog dl = app.dialog(); return "screen " + app.screen() + " DIALOG: " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dl).getMessage(); } }
	String[] reg;
	@Test public void explore() throws Exception {
		StandInServer server = new StandInServer(CryptoUtil.toHexString(TokenTest.configSv()), false, false);
		final int port = server.start(0);
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			public java.util.List<java.net.Proxy> select(java.net.URI uri) { return java.util.List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", port))); }
			public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) { }
		});
		try {
			AppDriver app = new AppDriver().start(null);
			System.out.println(app.describe());
			for (String line : Files.readAllLines(Paths.get("/tmp/h12-cmds.txt"))) {
				if (line.isBlank() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				if (reg != null) line = line.replace("$ID", reg[0]).replace("$CODE", reg[1]).replace("$SERIAL", reg[2]);
				if (line.contains("$TX")) line = line.replace("$TX", StandInServer.message(3, reg != null ? reg[2] : "TKN1234567", new byte[8], CryptoUtil.hexToBytes("0200809DF20640")));
				String[] w = line.trim().split("\\s+", 3);
				try {
				switch (w[0]) {
					case "press": app.press(w[1]); break;
					case "type": app.type(Integer.parseInt(w[1]), w.length > 2 ? w[2] : ""); break;
					case "ac": app.type(3, server.activationCode("TKN" + w[1], null)); break;
					case "back": app.back(); break;
					case "choose": app.choose(w[1]); break;
					case "scan": app.scan(w.length > 1 ? new File(w[1]) : null); break;
					case "link": app.link(w[1]); break;
					case "msg": System.out.println("MSG " + StandInServer.message(Integer.parseInt(w[1]), "TKN" + w[2], new byte[8], new byte[39])); break;
					case "qr": server.command("qr", w[1], w[2]); break;
					case "dbg": { FlowManager f = FlowManager.getInstance(); java.lang.reflect.Field a = FlowManager.class.getDeclaredField("currentItem"); a.setAccessible(true); java.lang.reflect.Field b = FlowManager.class.getDeclaredField("choiceShown"); b.setAccessible(true); java.lang.reflect.Field c = FlowManager.class.getDeclaredField("currentState"); c.setAccessible(true); Object it = a.get(f); System.out.println("DBG item=" + it + (it == null ? "" : " state=" + ((Upload) it).getState() + " name=" + ((Upload) it).getName()) + " shown=" + b.get(null) + " step=" + c.get(f) + " timeField=" + ActivationHelper.hasTimeField() + " group=" + FlowManager.getActiveFlow().getApplications().getGroupIndex() + " kind=" + (StorageManager.getCurrentDevice() == null ? "-" : "" + StorageManager.getCurrentDevice().getKind())); break; }
					case "mqr": { String m = StandInServer.message(Integer.parseInt(w[1]), "TKN1234567", new byte[8], CryptoUtil.hexToBytes(w[2])); System.out.println("MSG " + m); server.command("qr", "/tmp/h12-m.png", m); break; }
					case "ask": System.out.println("ASK " + new String(new java.net.URL("http://127.0.0.1:18080" + w[1]).openStream().readAllBytes())); break;
					case "reg": reg = server.register(); System.out.println("REG " + java.util.Arrays.toString(reg)); break;
					case "leave": app.leave(); break;
					case "return": app.comeBack(); break;
					case "store": System.out.println("STORE " + StorageManager.getInstance().getDeviceStore().getQueue()); break;
				}
				} catch (Exception e) { e.printStackTrace(System.out); }
				System.out.println(d(app));
			}
		} finally {
			server.stop();
		}
	}
}
