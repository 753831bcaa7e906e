package app.camera;

import android.util.Base64;

/** Base64 text of the photo bytes sent to the web service. */
public class Base64Codec {
	/**
	 * NO_WRAP keeps the whole text on one line, with no line breaks inserted.
	 */
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
