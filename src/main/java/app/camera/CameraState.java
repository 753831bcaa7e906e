package app.camera;

import android.graphics.Bitmap;

/** The photo being drawn on, its rotation state and the path it was saved under. */
public class CameraState {
	/**
	 * Static, so one photo at a time is shared by every screen that reads it.
	 */
	private static Bitmap bitmap;
	private static int rotation;
	private static String filePath;

	/** Starts a new drawing on the bitmap; no path is saved for it yet. */
	public static void initBitmap(Bitmap newBitmap) {
		bitmap = newBitmap;
		// Clearing the path keeps the previous photo's path from carrying over to the new bitmap.
		filePath = null;
	}

	public static void setBitmap(Bitmap newBitmap) {
		bitmap = newBitmap;
	}

	public static Bitmap getBitmap() {
		return bitmap;
	}

	public static void setRotation(int newRotation) {
		rotation = newRotation;
	}

	public static int getRotation() {
		return rotation;
	}

	public static void setFilePath(String path) {
		filePath = path;
	}

	public static String getFilePath() {
		return filePath;
	}
}
