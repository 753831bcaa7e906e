/*
 * Holds the state shared by tinted drawables: the tint list, the tint mode and the wrapped
 * drawable's constant state. newDrawable builds a TintDrawableLollipop on API 21 and later, and a
 * TintDrawableCompat on earlier versions.
 */
package tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class TintState extends Drawable.ConstantState {
	public int                           configurations;
	public Drawable.ConstantState drawableState;
	public ColorStateList tintList = null;
	public PorterDuff.Mode tintMode = TintDrawableCompat.DEFAULT_TINT_MODE;

	public TintState(TintState copy) {
		// A null copy leaves the defaults: no tint list, the default mode and no wrapped state.
		if (copy != null) {
			configurations = copy.configurations;
			drawableState = copy.drawableState;
			// Copied by reference, so both states share the same ColorStateList object.
			tintList = copy.tintList;
			tintMode = copy.tintMode;
		}
	}

	public boolean hasConstantState() {
		return drawableState != null;
	}

	@Override
	public int getChangingConfigurations() {
		// ORs this state's own configuration flags with those of the wrapped state, if there is
		// one.
		return configurations | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
	}

	@Override
	public Drawable newDrawable() {
		return newDrawable(null);
	}

	@Override
	public Drawable newDrawable(Resources res) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new TintDrawableLollipop(this, res);
		} else {
			return new TintDrawableCompat(this, res);
		}
	}
}
