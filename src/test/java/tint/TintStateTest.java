/*
 * Checks that a TintState holding a wrapped drawable's constant state and a ColorStateList yields
 * drawables that draw the wrapped drawable in the tint for their current state. Both the
 * TintDrawableLollipop from newDrawable and a TintDrawableCompat built on the same state are
 * tested. drawnColor renders a drawable into a 4x4 bitmap and reads its centre pixel.
 */
package tint;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sky.telecom.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TintStateTest {

	static int drawnColor(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 4, 4);
		drawable.draw(new Canvas(bitmap));
		// Pixel (2,2) lies inside the 4x4 bounds, so it shows the drawn colour and not the
		// bitmap's transparent start.
		return bitmap.getPixel(2, 2);
	}

	@Test
	public void newDrawableDrawsTheWrappedDrawableTintedByState() {
		TintState state = new TintState(null);
		state.drawableState = new ColorDrawable(Color.WHITE).getConstantState();
		// A ColorStateList takes the first entry that matches. The empty set matches any state, so
		// pressed must come first, and an unpressed drawable draws RED.
		state.tintList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
				new int[]{Color.BLUE, Color.RED});
		assertEquals(TintDrawableLollipop.class, state.newDrawable().getClass());
		// The platform's tint on API 21 and later, the colour filter of TintDrawableCompat below.
		for (Drawable drawable : new Drawable[]{state.newDrawable(), new TintDrawableCompat(state, null)}) {
			assertEquals(Color.RED, drawnColor(drawable));
			drawable.setState(new int[]{android.R.attr.state_pressed});
			assertEquals(Color.BLUE, drawnColor(drawable));
			assertEquals(state, drawable.getConstantState());
		}
	}

	@Test
	public void tintStaysOnTheTintedDrawable() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Own is the untinted centre colour of a fresh camera drawable. Checking it again after
		// each tint shows that tinting did not change drawables loaded later from the same
		// resource.
		int own = drawnColor(res.getDrawable(R.drawable.camera, null));
		TintState state = new TintState(null);
		state.drawableState = res.getDrawable(R.drawable.camera, null).getConstantState();
		state.tintList = ColorStateList.valueOf(Color.MAGENTA);
		for (Drawable tinted : new Drawable[]{state.newDrawable(res), new TintDrawableCompat(state, res)}) {
			assertEquals(Color.MAGENTA, drawnColor(tinted));
			assertEquals(own, drawnColor(res.getDrawable(R.drawable.camera, null)));
		}
	}
}
