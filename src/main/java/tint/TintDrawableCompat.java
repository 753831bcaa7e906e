/*
 * Draws a private copy of the TintState's drawable, coloured at draw time with the tint list's
 * colour for the current state and blended by the tint mode. Bounds, state, alpha, colour filter
 * and size queries go straight to the copy, and getConstantState hands back the shared state so
 * the tinted drawable can be recreated.
 */
package tint;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Wraps the drawable of a TintState and draws it tinted with the state's tintList and tintMode. */
public class TintDrawableCompat extends Drawable {
	public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
	public final TintState state;
	public final Drawable drawable;

	public TintDrawableCompat(TintState state, Resources res) {
		this.state = state;
		// mutate gives this copy its own state, so the colour filter set in draw does not reach
		// other drawables built from the same constant state.
		drawable = state.drawableState.newDrawable(res).mutate();
	}

	@Override
	public void draw(Canvas canvas) {
		if (state.tintList != null) {
			// With no entry matching the current state set, the list's default colour is used.
			int color = state.tintList.getColorForState(getState(), state.tintList.getDefaultColor());
			drawable.setColorFilter(new PorterDuffColorFilter(color, state.tintMode));
		}
		drawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		drawable.setBounds(bounds);
	}

	@Override
	public boolean isStateful() {
		// Stateful if either the tint list or the drawable varies by state, so state changes reach
		// onStateChange and recolour.
		return (state.tintList != null && state.tintList.isStateful()) || drawable.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		drawable.setState(stateSet);
		invalidateSelf();
		// A change is always reported, so a redraw follows even when the colour stays the same.
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		drawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public ConstantState getConstantState() {
		return state;
	}
}
