package sky.telecom;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The application: holds the context, connectivity flag, advertising id and database that the
 * plug-ins and services share. appContext is set before any of them runs.
 */
public class sqlitewraper extends Application {
	public static Context appContext;
	/**
	 * 1 while a network is connected, 0 otherwise. The connectivity broadcast sets it.
	 */
	public static int connected = 0;
	/**
	 * Null until the background lookup finishes, and it stays null if the lookup fails.
	 */
	public static String advertisingId;
	public static SQLiteOpenHelper helper;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Version 1. Raising it calls onUpgrade, which leaves the existing tables as they are.
		helper = new SQLiteOpenHelper(appContext, "ciat.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE p_master (pid INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, stepid INTEGER, inspection_counter INTEGER, ques_id INTEGER, imageURI TEXT, check_type TEXT, nss_id TEXT, ptwid TEXT, category TEXT, p_name TEXT, ptw TEXT, plugtype TEXT, username TEXT, flag TEXT)");
				db.execSQL("CREATE TABLE p_delete (id INTEGER PRIMARY KEY AUTOINCREMENT, siteid TEXT, username TEXT, check_type TEXT, category TEXT, ptwid TEXT, flag TEXT)");
				// IS_SEND 0 marks the rows that location_server still has to send.
				db.execSQL("CREATE TABLE location_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, cellid TEXT, lat TEXT, lon TEXT, date TEXT, date_s TEXT, provider TEXT, accuracy TEXT, IS_SEND INTEGER, IS_LOC INTEGER, address TEXT, wait_time TEXT, wait_time_s TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// The lookup blocks, so it runs off the main thread; without Play services it stays unset.
		new Thread(new Runnable() {
			public void run() {
				try {
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The first call creates the tables. The helper then keeps and returns the same open database.
	 */
	public static SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}
}
