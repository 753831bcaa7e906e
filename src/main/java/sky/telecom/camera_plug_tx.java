/*
 * Cordova plugin that, for any action but "get", turns the image file named in the first argument
 * object into a JPEG at quality 90. It Base64-encodes that JPEG into uploadJson alongside siteid,
 * stepid, inspection_counter, check_type, ques_id and nss_id, records a p_master row with flag "0"
 * and plugtype "2", and has WakefulIntentService run f_upload_new_structure. OK follows that work;
 * an exception at any step yields ERROR. Action "get" answers only with
 * sqlitewraper.advertisingId.
 */
package sky.telecom;

import app.camera.Base64Codec;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class camera_plug_tx extends CordovaPlugin {

	public SQLiteDatabase database = null;
	public JSONObject uploadJson = null;
	/**
	 * Loaded from the application resources through sqlitewraper.appContext at class
	 * initialisation, which fails if that context is not yet set.
	 */
	public static String serviceUrl = sqlitewraper.appContext.getResources()
			.getString(R.string.AppURL);

	/**
	 * Checks each entry of ActivityManager.getRunningServices for a class name equal to
	 * serviceClass, and returns false if none matches.
	 */
	public final boolean isServiceRunning(Context context, String serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {

		PluginResult.Status status = PluginResult.Status.OK;
		database = sqlitewraper.getDatabase();
		// "get" only answers the advertising id below: a result sent here would end the call first.
		if (!action.equals("get")) try {
			// This thread policy permits everything, so the disk read and the database write below
			// pass StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// All inputs come from the first object in data; getInt also accepts numeric strings,
			// but a missing or non-numeric value throws JSONException into the ERROR branch.
			String siteid = data.getJSONObject(0).getString("siteid");
			int stepid = data.getJSONObject(0).getInt("stepid");
			int chck_counter = data.getJSONObject(0).getInt(
					"inspection_counter");
			int checkTypeId = data.getJSONObject(0).getInt("check_type");

			String imgPath = data.getJSONObject(0).getString("imageURI");

			int qid = data.getJSONObject(0).getInt("ques_id");
			String nss_id = data.getJSONObject(0).getString("nss_id");

			String filePath = imgPath.substring(imgPath.indexOf("/") + 1);

			String uname = data.getJSONObject(0).getString("username");

			File imgFile = new File(filePath);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			FileInputStream fs = null;
			fs = new FileInputStream(imgFile);
			// For unreadable image data the decoder returns null; compress on it throws and the
			// result is ERROR.
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
					fs.getFD(), null, options);
			fs.close();
			Bitmap bmp = bitmap;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			byte[] byte_arr = bos.toByteArray();
			String image_str = Base64Codec.encode(byte_arr);

			if (true) {
				uploadJson = new JSONObject();
				uploadJson.put("siteid", siteid);
				uploadJson.put("stepid", stepid);
				uploadJson.put("inspection_counter", chck_counter);
				uploadJson.put("check_type", checkTypeId);
				uploadJson.put("ques_id", qid);
				uploadJson.put("buffer", image_str);
				uploadJson.put("nss_id", nss_id);
				// The columns are the same as in camera_plug_punchpoint, but plugtype "2" marks
				// rows from this plugin; the encoded image stays in uploadJson.
				ContentValues obj_contentvalues = new ContentValues();
				obj_contentvalues.put("siteid", siteid);
				obj_contentvalues.put("stepid", stepid);
				obj_contentvalues.put("inspection_counter", chck_counter);
				obj_contentvalues.put("ques_id", qid);
				obj_contentvalues.put("flag", "0");
				obj_contentvalues.put("check_type", checkTypeId);
				obj_contentvalues.put("imageURI", imgPath);
				obj_contentvalues.put("nss_id", nss_id);
				obj_contentvalues.put("plugtype", "2");
				obj_contentvalues.put("username", uname);
				database.insert("p_master", null, obj_contentvalues);

					// The upload work is queued whether or not the service is already running.
					if (isServiceRunning(
							sqlitewraper.appContext,
							f_upload_new_structure.class.getName()) == true) {
						Intent intent = new Intent(sqlitewraper.appContext,
								f_upload_new_structure.class);
						WakefulIntentService.sendWakefulWork(sqlitewraper.appContext,
								intent);
					} else {
						Intent intent = new Intent(sqlitewraper.appContext,
								f_upload_new_structure.class);
						WakefulIntentService.sendWakefulWork(sqlitewraper.appContext,
								intent);
					}

				// Sent only after the row is inserted and the upload work is handed to
				// WakefulIntentService.
				callbackContext.sendPluginResult(new PluginResult(status, ""));

			}

		} catch (Exception e) {
			status = PluginResult.Status.ERROR;
			callbackContext.sendPluginResult(new PluginResult(status, ""));
		}

		String result = "";
		// Only action "get" answers here, with advertisingId; any other action had its result
		// above, which ended the call, so the INVALID_ACTION sent after it is not delivered.
		if (action.equals("get")) {
			result = sqlitewraper.advertisingId;
		}

		else {
			status = PluginResult.Status.INVALID_ACTION;
		}
		callbackContext.sendPluginResult(new PluginResult(status, result));
		return true;
	}
}
