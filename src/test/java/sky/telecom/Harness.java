package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.MVWebservice;

/** Starts the app as Android does and reaches its plug-ins through Cordova's PluginManager. */
public class Harness {
	/**
	 * setup runs create, start and resume, so the Cordova web view and its plug-ins exist.
	 */
	public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	public final List<PluginResult> results = new ArrayList<>();

	public CordovaWebView webView() throws Exception {
		// The web view is read by reflection from CordovaActivity's appView field.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return (CordovaWebView) appView.get(activity);
	}

	public CordovaPlugin plugin(String name) throws Exception {
		return webView().getPluginManager().getPlugin(name);
	}

	/** Runs the action as the page's call would, collecting the results that reach the page. */
	public CordovaPlugin exec(String name, String action, String args) throws Exception {
		CordovaPlugin plugin = plugin(name);
		plugin.execute(action, args, new CallbackContext("cb", webView()) {
			@Override
			public void sendPluginResult(PluginResult result) {
				// Records results only until the callback is finished. Later results never reach
				// the page either.
				if (!isFinished()) {
					results.add(result);
				}
				// super marks the callback finished for any result that does not keep it.
				super.sendPluginResult(result);
			}
		});
		return plugin;
	}

	/** The next service that the app started, which is to be of the given class. */
	public static Intent nextStartedService(Class<?> service) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails the test when a different service was started next.
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The stand-in web service, listening where AppURL points; the caller stops it. */
	public static MVWebservice startServer() throws Exception {
		// The port comes from AppURL, so the app's requests reach this server.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.AppURL)).getPort();
		// Each server gets a fresh temporary folder of its own.
		return new MVWebservice(port, Files.createTempDirectory("received").toFile());
	}

	public static File jpeg(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// Creates any missing parent folders so the stream can open.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
