package app.camera;

/** The recapture flag: 1 while a recapture started from easy_draw_new is under way. */
public class PrefsHelper {
	/**
	 * Held in memory only, so it is 0 again after the process restarts.
	 */
	private static int value;

	public static int getValue() {
		return value;
	}

	public static void setValue(int newValue) {
		value = newValue;
	}
}
