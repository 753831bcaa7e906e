/*
 * Chains two child activities: the camera app writes a photo into a file named by the current time
 * under the storage root, then easy_draw_new gets that file with the caller's width, height,
 * quality and b_write extras. CAPTURE and DRAW tell the two results apart, and easy_draw_new's
 * result becomes this activity's own.
 */
package sky.telecom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.camera.StoragePath;

import java.io.File;

/**
 * Takes a photo with the device's camera app, has it marked up in easy_draw_new and returns
 * easy_draw_new's result as its own.
 */
public class MakePhotoActivity extends Activity {
	public static final int CAPTURE = 1;
	public static final int DRAW = 2;
	public File photoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoFile = new File(StoragePath.getRoot(), System.currentTimeMillis() + ".jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes through a content URI from the app's FileProvider; the write grant
		// flag lets it open that URI.
		capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "sky.telecom.fileprovider", photoFile));
		capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(capture, CAPTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE && resultCode == RESULT_OK) {
			String bWrite = getIntent().getStringExtra("b_write");
			if (bWrite == null) {
				// The caller's extra wins; otherwise the stored preference, and "k2" when neither
				// exists.
				bWrite = getSharedPreferences("MyPref", MODE_PRIVATE).getString("b_write", "k2");
			}
			Intent draw = new Intent(this, easy_draw_new.class);
			draw.putExtra("File", photoFile);
			draw.putExtra("b_write", bWrite);
			draw.putExtra("width", getIntent().getStringExtra("width"));
			draw.putExtra("height", getIntent().getStringExtra("height"));
			draw.putExtra("quality", getIntent().getStringExtra("quality"));
			startActivityForResult(draw, DRAW);
			return;
		}
		// A cancelled or failed capture replaces the camera's data with a "result" extra of
		// "cancelled"; a DRAW result passes through with its own code and data.
		if (requestCode == CAPTURE) {
			data = new Intent().putExtra("result", "cancelled");
		}
		setResult(resultCode, data);
		finish();
	}
}
