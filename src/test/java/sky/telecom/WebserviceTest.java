package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebserviceTest {

	@Test
	public void connectedFetchKeepsTheCallbackThenSendsTheBody() throws Exception {
		String body = "[{\"status\":\"1\",\"site\":\"S1\"}]";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sites", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			Harness app = new Harness();
			sqlitewraper.connected = 1;
			app.exec("webservice1", "fetch", "[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/sites\"}]");
			assertEquals(PluginResult.Status.NO_RESULT.ordinal(), app.results.get(0).getStatus());
			assertTrue(app.results.get(0).getKeepCallback());
			for (int i = 0; i < 250 && app.results.size() < 2; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(PluginResult.Status.OK.ordinal(), app.results.get(1).getStatus());
			assertEquals(body, app.results.get(1).getStrMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void offlineFetchAnswersError() throws Exception {
		Harness app = new Harness();
		sqlitewraper.connected = 0;
		app.exec("webservice1", "fetch", "[{\"url\":\"http://127.0.0.1:9/sites\"}]");
		assertEquals(1, app.results.size());
		assertEquals(PluginResult.Status.ERROR.ordinal(), app.results.get(0).getStatus());
	}
}
