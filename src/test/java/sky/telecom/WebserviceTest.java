/*
 * Tests the webservice1 plugin's fetch action through Harness against real HTTP on loopback. The
 * serve method starts an HttpServer that answers each given path with body(path), and the fetch
 * method builds the JSON argument array with the URL of one path on that server. Results are read
 * from app.results in the order the plugin sent them, and sqlitewraper.connected chooses between
 * the online and offline cases.
 */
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
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebserviceTest {

	/** A loopback server that answers each of the paths with a body that names the path. */
	static HttpServer serve(String... paths) throws Exception {
		// Port 0 lets the system pick a free port, which fetch later reads back through
		// getAddress; a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (String path : paths) {
			// Contexts match by path prefix and there is no root context, so a path such as
			// missing gets the server's 404.
			server.createContext("/" + path, exchange -> {
				byte[] bytes = body(path).getBytes(StandardCharsets.UTF_8);
				// Passing the exact byte count sends the reply with a fixed length rather than
				// chunked.
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
		}
		server.start();
		return server;
	}

	static String body(String path) {
		// For example, body("a") gives [{"status":"1","site":"a"}].
		return "[{\"status\":\"1\",\"site\":\"" + path + "\"}]";
	}

	static String fetch(HttpServer server, String path) {
		return "[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/" + path + "\"}]";
	}

	@Test
	public void connectedFetchKeepsTheCallbackThenSendsTheBody() throws Exception {
		HttpServer server = serve("sites");
		try {
			Harness app = new Harness();
			sqlitewraper.connected = 1;
			app.exec("webservice1", "fetch", fetch(server, "sites"));
			// Fetch answers at once with NO_RESULT and keepCallback set, so the same callback can
			// still take the body later.
			assertEquals(PluginResult.Status.NO_RESULT.ordinal(), app.results.get(0).getStatus());
			assertTrue(app.results.get(0).getKeepCallback());
			// This polls up to 250 times at 20 ms each, about five seconds, and idles the main
			// looper each round so that a result posted there is delivered.
			for (int i = 0; i < 250 && app.results.size() < 2; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(PluginResult.Status.OK.ordinal(), app.results.get(1).getStatus());
			assertEquals(body("sites"), app.results.get(1).getStrMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void callsCloseTogetherEachGetTheirOwnReplyAndAFailedFetchAnswersError() throws Exception {
		HttpServer server = serve("a", "b");
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTask work is collected instead of run, so all three fetch calls are made before any
		// queued task runs; the loop below then runs each task on this thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			Harness app = new Harness();
			sqlitewraper.connected = 1;
			for (String path : new String[]{"a", "b", "missing"}) {
				app.exec("webservice1", "fetch", fetch(server, path));
			}
			for (Runnable task : tasks) {
				task.run();
			}
			// The three immediate replies take indices 0 to 2, so the final replies follow at 3 to
			// 5 in call order, and the 404 for missing gives ERROR.
			assertEquals(6, app.results.size());
			assertEquals(body("a"), app.results.get(3).getStrMessage());
			assertEquals(body("b"), app.results.get(4).getStrMessage());
			assertEquals(PluginResult.Status.ERROR.ordinal(), app.results.get(5).getStatus());
		} finally {
			// Puts back the normal AsyncTask executor so that later tests are not left with one
			// that only collects tasks.
			ShadowPausedAsyncTask.reset();
			server.stop(0);
		}
	}

	@Test
	public void offlineFetchAnswersError() throws Exception {
		Harness app = new Harness();
		// With connected set to 0, fetch answers ERROR as its only result. Nothing listens on port
		// 9 here.
		sqlitewraper.connected = 0;
		app.exec("webservice1", "fetch", "[{\"url\":\"http://127.0.0.1:9/sites\"}]");
		assertEquals(1, app.results.size());
		assertEquals(PluginResult.Status.ERROR.ordinal(), app.results.get(0).getStatus());
	}
}
