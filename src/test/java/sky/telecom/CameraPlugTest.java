/*
 * Tests the "save" action of the four photo plug-ins and the "get" action of camera_plug_tx
 * through Cordova. A valid save must store one p_master row with flag "0", answer OK once and
 * start f_upload_new_structure; a missing key or an unreadable image must answer ERROR and store
 * nothing.
 */
package sky.telecom;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPlugTest {
	/**
	 * Each row: plug-in name, the plugtype it stores in p_master, then the keys that plug-in
	 * reads; the key at index 3 gets a numeric value.
	 */
	static final String[][] PLUGINS = {
			{"camera_plug", "1", "siteid", "inspection_counter"},
			{"camera_plug_tx", "2", "siteid", "inspection_counter", "nss_id"},
			{"camera_plug_punchpoint", "3", "siteid", "inspection_counter", "nss_id"},
			{"camera_plug_ptw", "4", "ptwid", "category", "p_name", "ptw"}};

	/** The arguments the page passes to a plug-in: its own keys, each with a value. */
	static JSONArray args(String[] plugin, String imageURI) throws Exception {
		// Keys common to all four plug-ins.
		JSONObject o = new JSONObject().put("stepid", 7).put("check_type", 2).put("ques_id", 9)
				.put("username", "inspector").put("imageURI", imageURI);
		for (int i = 2; i < plugin.length; i++) {
			// Index 3 is inspection_counter or category; for camera_plug_tx the keys become siteid
			// "camera_plug_tx-siteid", inspection_counter "5" and nss_id "camera_plug_tx-nss_id".
			o.put(plugin[i], i == 3 ? "5" : plugin[0] + "-" + plugin[i]);
		}
		return new JSONArray().put(o);
	}

	@Test
	public void eachPluginQueuesItsPhotoAndStartsTheUpload() throws Exception {
		Harness app = new Harness();
		File photo = Harness.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), 40, 30);
		for (String[] plugin : PLUGINS) {
			// results is shared by the loop, so it is cleared per plug-in; the started-service
			// check takes exactly one start per save.
			app.results.clear();
			app.exec(plugin[0], "save", args(plugin, "file://" + photo.getPath()).toString());
			assertEquals(PluginResult.Status.OK.ordinal(), app.results.get(0).getStatus());
			assertEquals(1, app.results.size());
			Harness.nextStartedService(f_upload_new_structure.class);

			// plugtype differs per plug-in, so each query finds only that plug-in's row although
			// earlier rows remain.
			Cursor c = sqlitewraper.getDatabase().rawQuery("select * from p_master where plugtype=?", new String[]{plugin[1]});
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("0", c.getString(c.getColumnIndex("flag")));
			assertEquals("file://" + photo.getPath(), c.getString(c.getColumnIndex("imageURI")));
			assertEquals("inspector", c.getString(c.getColumnIndex("username")));
			for (int i = 2; i < plugin.length; i++) {
				// Each plug-in key must be stored in the column of the same name with the value
				// args gave it.
				assertEquals(i == 3 ? "5" : plugin[0] + "-" + plugin[i], c.getString(c.getColumnIndex(plugin[i])));
			}
			c.close();
		}
	}

	@Test
	public void missingKeyOrUnreadableImageAnswersErrorAndStoresNothing() throws Exception {
		Harness app = new Harness();
		File photo = Harness.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), 40, 30);
		JSONArray noUser = args(PLUGINS[0], "file://" + photo.getPath());
		// Two failing calls: camera_plug without username, and camera_plug_ptw given a file that
		// does not exist; each must give one error result.
		noUser.getJSONObject(0).remove("username");
		app.exec("camera_plug", "save", noUser.toString());
		app.exec("camera_plug_ptw", "save", args(PLUGINS[3], "file:///no/such.jpg").toString());
		assertEquals(2, app.results.size());
		for (PluginResult result : app.results) {
			assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		}
		// A count of 0 shows neither failure left a partial row.
		assertEquals(0, sqlitewraper.getDatabase().rawQuery("select pid from p_master", null).getCount());
	}

	@Test
	public void getAnswersTheAdvertisingId() throws Exception {
		Harness app = new Harness();
		// "get" answers whatever advertisingId holds, so it is set directly and the answer does
		// not depend on the background lookup in sqlitewraper.
		sqlitewraper.advertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
		app.exec("camera_plug_tx", "get", "[]");
		assertEquals(PluginResult.Status.OK.ordinal(), app.results.get(0).getStatus());
		assertEquals(sqlitewraper.advertisingId, app.results.get(0).getStrMessage());
	}
}
