package fonts;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Typefaces from the app's font resources. */
public class FontLoader {
	public static Typeface getTypeface(Context context, int fontId) {
		// ResourcesCompat loads font resources on API levels below 26 as well.
		return ResourcesCompat.getFont(context, fontId);
	}
}
