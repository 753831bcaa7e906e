package tint;

import android.content.res.Resources;
import android.graphics.Canvas;

/** The tint applied by the platform (API 21 and later) through setTintList and setTintMode. */
public class TintDrawableLollipop extends TintDrawableCompat {

	public TintDrawableLollipop(TintState state, Resources res) {
		super(state, res);
		drawable.setTintList(state.tintList);
		drawable.setTintMode(state.tintMode);
	}

	@Override
	public void draw(Canvas canvas) {
		// No color filter is set here. The wrapped drawable applies the tint given in the
		// constructor.
		drawable.draw(canvas);
	}
}
