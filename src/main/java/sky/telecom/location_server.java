/*
 * Uploads pending location_log rows one at a time, each as a JSON object of every column read as a
 * string, through f_upload_new_structure's SOAP call to the offline service URL. A row is marked
 * sent only when the first element of the JSON reply has status "1"; other replies leave it at 0
 * for a later run.
 */
package sky.telecom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends each location_log row that is not sent yet (IS_SEND 0) to the web service and marks it
 * sent (IS_SEND 1) when the reply's status is "1".
 */
public class location_server extends WakefulIntentService {

	public location_server() {
		super("location_server");
	}

	@Override
	public void doWakefulWork(Intent intent) {
		SQLiteDatabase database = sqlitewraper.getDatabase();
		f_upload_new_structure uploader = new f_upload_new_structure();
		Cursor c = database.rawQuery("select * from location_log where IS_SEND=0", null);
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.put(c.getColumnName(i), c.getString(i));
				}
				String reply = uploader.postSoapRequest(row, new SoapObject("http://tempuri.org/", "upload_location"),
						f_upload_new_structure.offlineServiceUrl, "http://tempuri.org/upload_location");
				// A null reply leaves the row unsent; a reply that is not a JSON array or lacks
				// status throws, ending the loop, and all later rows stay at 0.
				if (reply != null && new JSONArray(reply).getJSONObject(0).getString("status").equals("1")) {
					ContentValues values = new ContentValues();
					values.put("IS_SEND", 1);
					// Column 0 is _id, the first column of location_log as sqlitewraper creates
					// it.
					database.update("location_log", values, "_id=?", new String[]{c.getString(0)});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
	}
}
