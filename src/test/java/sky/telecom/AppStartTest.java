/*
 * Robolectric tests of app start. Building MainActivity through Harness must set the application
 * context and register each Cordova plug-in under a class of the same name, and connectivity
 * broadcasts must update sqlitewraper.connected through UpdateReceiver, driven by shadowed network
 * info.
 */
package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsEveryPluginOfConfigXml() throws Exception {
		Harness app = new Harness();
		assertTrue(sqlitewraper.appContext != null);
		for (String name : new String[]{"camera_new", "camera_plug", "camera_plug_tx", "camera_plug_punchpoint",
				"camera_plug_ptw", "webservice1"}) {
			// Each listed name must resolve to a plug-in whose simple class name equals it.
			assertEquals(name, app.plugin(name).getClass().getSimpleName());
		}
	}

	@Test
	public void connectivityBroadcastSetsConnectedFlag() {
		Harness app = new Harness();
		ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi down and mobile up still gives 1, so a mobile network alone counts as connected.
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
		broadcast();
		assertEquals(1, sqlitewraper.connected);

		// With both networks down the flag drops to 0; Wi-Fi alone then raises it back to 1.
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
		broadcast();
		assertEquals(0, sqlitewraper.connected);

		setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
		broadcast();
		assertEquals(1, sqlitewraper.connected);
	}

	private static void setNetwork(ConnectivityManager cm, int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	private static void broadcast() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
