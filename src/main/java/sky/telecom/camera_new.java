/*
 * Cordova plugin that, for action "anAction", starts MakePhotoActivity with the width, height and
 * quality strings from the first argument object and returns its photo result to JavaScript.
 * execute keeps the callback and a MyPref preferences editor in fields that onActivityResult later
 * uses, so execute must run first. Each call writes b_write as "true" before the action is
 * checked.
 */
package sky.telecom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class camera_new extends CordovaPlugin {
	public SharedPreferences.Editor preferencesEditor;
	public SharedPreferences preferences;

	/**
	 * Used on a successful photo result to remove the file the activity named in status1; a path
	 * that does not exist is skipped.
	 */
	public void deleteFile(String fname) {
		File file = new File(fname);
		if (file.exists())
			file.delete();
	}

	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackcont) throws JSONException {

		boolean ret = false;
		preferences = this.cordova.getActivity().getSharedPreferences(
				"MyPref", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		// These are read before the action check, so a missing width, height or quality throws
		// JSONException even for an unknown action.
		String widthval = args.getJSONObject(0).getString("width");
		String heightval = args.getJSONObject(0).getString("height");
		String qualityval = args.getJSONObject(0).getString("quality");
		callbackContext = callbackcont;
		preferencesEditor.putString("b_write", "true");
		preferencesEditor.commit();
		if (action.equals("anAction")) {
			ret = true;
			Intent intent = new Intent(this.cordova.getActivity(),
					MakePhotoActivity.class);
			intent.putExtra("width", widthval);
			intent.putExtra("height", heightval);
			intent.putExtra("quality", qualityval);

			if (this.cordova != null) {
				// Request code 0 is what onActivityResult matches before reading the result.
				this.cordova.startActivityForResult(this,
						intent, 0);
			}
		}

		return ret;

	}

	// Activity was called using the Cordova startActivityForResult() method.
	// here we received the activity result which was given from camera
	// (MakePhotoActivity).
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String url_id = "";
		String imgfilepath = "";
		if (requestCode == 0) {
			// On success, status becomes both the saved photo_path and the value returned to
			// JavaScript.
			if (resultCode == Activity.RESULT_OK) {

				Bundle res = intent.getExtras();
				url_id = res.getString("status");
				imgfilepath = res.getString("status1");
				preferencesEditor.putString("photo_path", url_id);
				preferencesEditor.commit();

				deleteFile(imgfilepath);
				callbackContext.success(url_id);

			} else {
				// A failed or cancelled result without an intent sends nothing to the callback.
				if (intent != null) {
					String result = intent.getStringExtra("result");
					callbackContext.error(result);
				}
			}
		}
	}

}
