/*
 * Follows a photo from the camera_new plug-in through MakePhotoActivity and easy_draw_new back to
 * the page's callback. Robolectric only records the activities each one asks for, so takePhoto
 * starts them from those intents, writing a 400×300 blue JPEG where the camera app would, and
 * finishFlow carries easy_draw_new's result back by hand through MakePhotoActivity to
 * MainActivity. The tests cover a drawn and captioned save, a save without caption, back and
 * retry.
 */
package sky.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.CameraState;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	Harness app;
	IntentForResult makePhotoStart;
	MakePhotoActivity makePhoto;
	IntentForResult drawStart;
	easy_draw_new draw;

	@Before
	public void setUp() throws Exception {
		// Photos go under the external storage root, so storage is marked mounted before any test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps the roots it found first; each test has a storage root of its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** camera_new through Cordova, the camera app's photo written to its output, up to easy_draw_new. */
	void takePhoto(String bWrite) throws Exception {
		app = new Harness();
		// camera_new is expected to start MakePhotoActivity for a result; the width, height and
		// quality given here travel on to easy_draw_new.
		app.exec("camera_new", "anAction", "[{\"width\":\"200\",\"height\":\"150\",\"quality\":\"90\"}]");
		makePhotoStart = shadowOf(app.activity).getNextStartedActivityForResult();
		if (bWrite != null) {
			// An extra on MakePhotoActivity's intent takes precedence over the "b_write"
			// preference.
			makePhotoStart.intent.putExtra("b_write", bWrite);
		}
		makePhoto = Robolectric.buildActivity(MakePhotoActivity.class, makePhotoStart.intent).setup().get();
		IntentForResult capture = shadowOf(makePhoto).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI names the same file MakePhotoActivity keeps, so the JPEG written next is
		// the one easy_draw_new receives.
		assertEquals(makePhoto.photoFile.getName(), output.getLastPathSegment());
		Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(makePhoto.photoFile)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera app finishing with RESULT_OK makes MakePhotoActivity start easy_draw_new
		// under DRAW.
		shadowOf(makePhoto).receiveResult(capture.intent, Activity.RESULT_OK, null);
		drawStart = shadowOf(makePhoto).getNextStartedActivityForResult();
		draw = Robolectric.buildActivity(easy_draw_new.class, drawStart.intent).setup().get();
	}

	/** easy_draw_new's result back through MakePhotoActivity and Cordova to camera_new. */
	PluginResult finishFlow() {
		// Two hops: easy_draw_new's result to MakePhotoActivity, which sets it as its own, then
		// MakePhotoActivity's result to MainActivity, where camera_new answers the page.
		shadowOf(makePhoto).receiveResult(drawStart.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
		shadowOf(app.activity).receiveResult(makePhotoStart.intent, shadowOf(makePhoto).getResultCode(),
				shadowOf(makePhoto).getResultIntent());
		return app.results.get(0);
	}

	@Test
	public void drawnPhotoIsSavedWithCaptionAndItsPathReachesThePage() throws Exception {
		takePhoto(null);
		View canvas = ((FrameLayout) draw.findViewById(R.id.ChoosenImageView_lay)).getChildAt(0);
		float y = canvas.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The stroke runs from the left edge to the right edge at half height, so the bitmap's
		// centre pixel is expected to turn red over the blue photo.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, canvas.getWidth(), y, 0));
		Bitmap drawn = CameraState.getBitmap();
		int stroke = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
		assertTrue(Color.red(stroke) > 200 && Color.blue(stroke) < 50);

		draw.findViewById(R.id.save_draw).performClick();
		String saved = shadowOf(draw).getResultIntent().getStringExtra("status");
		String raw = shadowOf(draw).getResultIntent().getStringExtra("status1");
		// The saved path is expected to lie under a CIAT_PHOTOS folder.
		assertTrue(saved.contains("/CIAT_PHOTOS/"));
		Bitmap image = BitmapFactory.decodeFile(saved);
		// 200 is the requested width; 210 is the requested 150 plus 60 caption rows, and since y
		// 30 is not blue while y 150 is, the caption band is expected above the photo.
		assertEquals(200, image.getWidth());
		assertEquals(210, image.getHeight());
		assertTrue(Color.blue(image.getPixel(100, 30)) < 100);
		assertTrue(Color.blue(image.getPixel(100, 150)) > 200);

		PluginResult result = finishFlow();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(saved, result.getStrMessage());
		// The saved path is also expected in MyPref under "photo_path".
		assertEquals(saved, draw.getSharedPreferences("MyPref", 0).getString("photo_path", ""));
		// The file named by status1 is expected to be gone once the save is done.
		assertFalse(new File(raw).exists());
	}

	@Test
	public void withoutBWriteThePhotoIsSavedWithoutCaption() throws Exception {
		// With b_write "false" the height stays at the requested 150, no caption rows added.
		takePhoto("false");
		draw.findViewById(R.id.save_draw).performClick();
		Bitmap image = BitmapFactory.decodeFile(shadowOf(draw).getResultIntent().getStringExtra("status"));
		assertEquals(150, image.getHeight());
	}

	@Test
	public void backGivesTheErrorCallback() throws Exception {
		takePhoto(null);
		// Back must reach the page as an error result whose message is "error".
		draw.onBackPressed();
		PluginResult result = finishFlow();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("error", result.getStrMessage());
	}

	@Test
	public void retryTakesANewPhotoAndPassesItsResultOn() throws Exception {
		takePhoto(null);
		draw.findViewById(R.id.Retry).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult retake = shadowOf(draw).getNextStartedActivityForResult();
		// Retry is expected to start MakePhotoActivity again under request code 141.
		assertEquals(141, retake.requestCode);
		assertEquals(MakePhotoActivity.class.getName(), retake.intent.getComponent().getClassName());
		// The retake's result must become easy_draw_new's own, with its status, and finish it.
		shadowOf(draw).receiveResult(retake.intent, Activity.RESULT_OK, new Intent().putExtra("status", "/new.jpg"));
		assertTrue(draw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		assertEquals("/new.jpg", shadowOf(draw).getResultIntent().getStringExtra("status"));
	}
}
