package app.camera;

import android.os.Environment;

import java.io.File;

/** Where the app keeps its photos and logs: the external storage root. */
public class StoragePath {
	public static File getRoot() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The string form of the same directory that getRoot returns.
	 */
	public static String getPath() {
		return getRoot().getAbsolutePath();
	}
}
