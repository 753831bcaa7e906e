/*
 * An Android activity that loads a photo file passed in its launching intent, shows it in a
 * drawing view for editing, and returns a saved JPEG path to its caller. loadPhoto decodes the
 * file at half size, turns it a quarter turn, applies any EXIF rotation, and hands a mutable copy
 * to both DrawingView and CameraState. savePhoto later reads that bitmap back from CameraState,
 * scales it to the requested size, optionally adds a date and coordinate caption band, writes it,
 * and sets the activity result. Retry starts another activity with request code 141, and
 * onActivityResult passes that activity's outcome on as this one's result. The SharedPreferences
 * key "photo_path" and the PrefsHelper value carry state between these steps.
 */
package sky.telecom;

import app.camera.CameraState;
import app.camera.DrawingView;
import app.camera.StoragePath;
import app.camera.PrefsHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import fonts.FontLoader;

/**
 * Expects the intent extras "File" (a serializable File), "width", "height", "quality" and
 * "b_write", which onCreate reads before any photo work starts.
 */
public class easy_draw_new extends Activity implements View.OnClickListener {
    public Context context;
    public Button saveButton;
    public Button retryButton;

    public FrameLayout photoContainer;

    public CameraState drawHelper;
    public SQLiteDatabase database;

    /**
     * Counts completed loads; loadPhoto recycles the previous bitmap once this is above zero.
     */
    public int captureCount = 0;
    /**
     * Incremented by fixOrientation only when an EXIF tag calls for a 90, 180 or 270 degree turn.
     */
    public int rotatedCount = 0;

    public File testDir;
    public File photoFile;
    public File sourceFile;
    /**
     * Compared with "true" in savePhoto to decide whether coordinates are looked up and a caption
     * band is drawn; any other value, including the "k2" default, skips both.
     */
    public String locationEnabled;
    /**
     * Width, height and quality stay strings until savePhoto parses them; a null or non-numeric
     * value throws there and ends in the error result.
     */
    public String imageWidth;
    public String imageHeight;
    public String imageQuality;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Bitmap bitmap;
    public CameraState session;

    public easy_draw_new() {
        session = new CameraState();
    }

    /**
     * Writes text to a file named fname in the Notes folder under the storage root, replacing any
     * earlier file of that name; I/O errors are silently dropped.
     */
    public static void writeNoteFile(String fname, String text) {
        try {
            File root = new File(StoragePath.getRoot(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, fname);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(text);
            writer.flush();
            writer.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the ORIENTATION column of the newest image in the external media store, ordered by
     * DATE_ADDED descending; returns 0 when the cursor is null or has no rows.
     */
    public static int queryOrientation(Context context, Uri uri) {
        int ret = 0;
        Cursor cursor =
                context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_ADDED},
                        null,
                        null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        if (cursor != null) {
            if (cursor.getCount() != 0 && cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Rotates about the origin with filtering on, so a 90 degree turn makes a 2000x1500 bitmap
     * 1500x2000; on any exception the stack trace goes to a note file and the source bitmap is
     * returned as it was.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Bitmap retVal;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            writeNoteFile("easydraw42.txt", "inside rotateImage");
            retVal =
                    Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                            matrix, true);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String trace = sw.toString();
            pw.close();
            writeNoteFile("easydraw420.txt", trace);
            retVal = source;
        }

        return retVal;

    }

    /**
     * An inner catch logs and rethrows so that the outer catch can report the failure to the
     * caller as RESULT_CANCELED, with the exception text under "result", and then close the
     * activity.
     */
    public void loadPhoto() {
        try {
            // Only bitmaps from earlier loads are recycled; on the first load the field is still
            // unset.
            if (captureCount > 0) bitmap.recycle();
            try {
                Uri uri = Uri.fromFile(sourceFile);
                BitmapFactory.Options bfo;

                bfo = new BitmapFactory.Options();
                // Decode bounds is turned back off a few lines down, so the stream is fully
                // decoded; sample size 2 halves each side, so 4000x3000 decodes to 2000x1500 in
                // RGB_565.
                bfo.inJustDecodeBounds = true;
                bfo.inSampleSize = 2;
                bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                bfo.inJustDecodeBounds = false;
                InputStream is = getContentResolver().openInputStream(uri);

                bitmap = BitmapFactory.decodeStream(is, null, bfo);
                is.close();
                int orientation = queryOrientation(this, Uri.fromFile(sourceFile));
                writeNoteFile("easydraw11.txt", "before Decode Stream");
                // Every photo gets this quarter turn first, and fixOrientation then adds the EXIF
                // rotation on top of it.
                bitmap = rotateBitmap(bitmap, 90.0f);
                ExifInterface exifInterface = new ExifInterface(sourceFile.getAbsolutePath());
                bitmap = fixOrientation(bitmap, sourceFile.getAbsolutePath());
                writeNoteFile("easydraw12.txt", "after getting bitmap");
                // The mutable copy is the bitmap that both DrawingView and CameraState hold;
                // savePhoto reads it back through CameraState.getBitmap, so anything drawn on it
                // ends up in the saved file.
                Bitmap mutableBmp = bitmap.copy(Bitmap.Config.RGB_565, true);

                DrawingView drawingView = new DrawingView(this, mutableBmp);
                CameraState.initBitmap(mutableBmp);
                CameraState.setBitmap(mutableBmp);
                // Both branches add a new DrawingView, so each load stacks one more child on top
                // of any earlier one in the FrameLayout.
                ++captureCount;
                if (captureCount > 0) {
                    photoContainer.addView(drawingView);
                } else {
                    photoContainer.addView(drawingView);
                }
            } catch (Exception e) {
                Log.v("ERROR", e.toString());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String trace = sw.toString();
                pw.close();
                writeNoteFile("easydraw14.txt", trace);
                // The caller hears of the failure through the error result below.
                throw e;
            }
        } catch (Exception e) {
            logError(e.toString(), "");
            Bundle conData = new Bundle();
            conData.putString("result", e.toString());
            Intent intent = new Intent();
            intent.putExtras(conData);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }

    /**
     * Rotates the bitmap according to the EXIF orientation tag of the file at path; missing tags
     * count as normal and unreadable files leave the bitmap unchanged.
     */
    public final Bitmap fixOrientation(Bitmap mBitmap, String path) {
        ExifInterface exif;

        try {
            exif = new ExifInterface(path);
            // A missing orientation tag reads as normal and reaches the default case.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mBitmap = rotateBitmap(mBitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mBitmap = rotateBitmap(mBitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mBitmap = rotateBitmap(mBitmap, 270);
                    break;
                // Normal, flipped and transposed tags return the bitmap untouched and leave
                // rotatedCount unchanged.
                default:
                    return mBitmap;
            }
            rotatedCount++;
        } catch (IOException e) {

        }
        return mBitmap;
    }

    /**
     * Builds the output from CameraState's bitmap and sets RESULT_OK with the new file path. On
     * any exception it writes an error file and sets RESULT_CANCELED but does not finish; the save
     * button's handler finishes afterwards.
     */
    public void savePhoto() {
        Bitmap image = null;
        Bitmap scaledImage = null;
        image = CameraState.getBitmap();
        File file;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Each save creates a new file in CIAT_PHOTOS named after the current time in
                // milliseconds.
                String pathPhoto = StoragePath.getRoot() + File.separator + "CIAT_PHOTOS";
                File destDirP = new File(pathPhoto);
                destDirP.mkdirs();
                String createdAtPhoto = System.currentTimeMillis() + ".jpg";
                file = new File(pathPhoto, createdAtPhoto);
            } else {
                file = null;
                Toast.makeText(getApplicationContext(), "Opps ? SD Card Not Present..", Toast.LENGTH_SHORT).show();
            }
            // The image is scaled to exactly width by height, so the aspect ratio is not kept; for
            // example, 1500x2000 scaled to 640x480 is squeezed vertically.
            scaledImage = Bitmap.createScaledBitmap(image, Integer.valueOf(imageWidth), Integer.valueOf(imageHeight), true);

            String message1 = null;
            String message2 = null;

            // Coordinates come from the location_log row with the highest _id.
            if (locationEnabled.equals("true")) {
                database = sqlitewraper.getDatabase();
                Cursor cy = database.rawQuery(
                        "SELECT lat,lon FROM  location_log WHERE   _id = (SELECT MAX(_id) FROM location_log);", null);

                cy.moveToFirst();

                // A stored row wins unless its latitude is null; in that case the preference
                // values are shown, defaulting to "k2".
                if (cy.getCount() > 0) {
                    String lat = prefs.getString("lat", "k2");
                    String lon = prefs.getString("lon", "k2");

                    String latDb = cy.getString(0);
                    String lonDb = cy.getString(1);


                    if (latDb == null) {
                        message1 = "Lat: " + lat;
                        message2 = "Long: " + lon;

                    } else {
                        message1 = "Lat: " + latDb;
                        message2 = "Long: " + lonDb;
                    }

                } else {
                    // With no rows, preference values defaulting to "0" are parsed; a stored
                    // non-numeric string makes Double.valueOf throw, and the outer catch turns
                    // that into the error result.
                    String lat = prefs.getString("lat", "0");
                    String lon = prefs.getString("lon", "0");

                    // The fallback coordinates are rounded to five decimal places before display;
                    // both round half up, so 12.345671 shows as 12.34567 and -1.234566 as
                    // -1.23457.
                    Double latitude = new BigDecimal(Double.valueOf(lat)).setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
                    Double longitude = new BigDecimal(Double.valueOf(lon)).setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
                    message1 = "Lat: " + latitude.toString();
                    message2 = "Long: " + longitude.toString();
                }
                cy.close();
            }
            // The caption's first line is the current local time as, for example, "yyyy-MM-dd
            // HH:mm:ss".
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

            if (locationEnabled.equals("true")) {
                // Height of the caption band drawn above the photo
                int textWidth = 60;
                int width = Integer.parseInt(imageWidth);
                int height = Integer.parseInt(imageHeight);
                // The output is 60 pixels taller than requested; a 640x480 request produces a
                // 640x540 bitmap, with the band on top and the photo below it.
                Bitmap mutableBitmap = Bitmap.createBitmap(width, height + textWidth, Bitmap.Config.RGB_565);
                Canvas mutableLayout = new Canvas(mutableBitmap);
                TextPaint textPaint = new TextPaint();
                Paint paint = new Paint();
                textPaint.setTextSize(13);
                textPaint.setColor(Color.WHITE);
                paint.setColor(Color.GRAY);
                paint.setAlpha(80);
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                // The measured width of "yY" at size 13 serves as a vertical offset, giving
                // baselines 15 pixels apart at 5, 20 and 35 plus that offset.
                float height_ = textPaint.measureText("yY");
                // The typeface is applied after measuring, so the offset comes from the default
                // typeface.
                Typeface tf = FontLoader.getTypeface(this, R.font.roboto);
                textPaint.setTypeface(tf);

                // The band is gray at alpha 80 out of 255 and spans the full width.
                mutableLayout.drawRect(0, 0, width, textWidth, paint);
                mutableLayout.drawText(date, 10, 5 + height_, textPaint);
                mutableLayout.drawText(message1, 10, 20 + height_, textPaint);
                mutableLayout.drawText(message2, 10, 35 + height_, textPaint);
                // The scaled photo is stretched into the rectangle below the band, which has the
                // requested size.
                mutableLayout.drawBitmap(scaledImage, null, new Rect(0, textWidth, width, height + textWidth), null);
                scaledImage = mutableBitmap;
            }

            // file is null when external storage is not mounted, so this line throws and the catch
            // logs the failure and returns it as the error result.
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            // The photo is written as JPEG at the requested quality.
            try {
                // Quality is parsed here and passed to compress, which takes values from 0 to 100.
                scaledImage.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(imageQuality), out);
                out.flush();
            } finally {
                out.close();
            }
            // The current PrefsHelper value goes back to the caller under "ret".
            int ret = PrefsHelper.getValue();

            Bundle conData = new Bundle();
            conData.putString("status", file.getAbsolutePath());
            conData.putString("status1", sourceFile.getAbsolutePath());
            conData.putInt("ret", ret);
            Intent intent = new Intent();
            intent.putExtras(conData);

            // When this activity is embedded in a parent, the result is set on the parent.
            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }

            // The saved path is also kept in preferences under "photo_path".
            prefsEditor.putString("photo_path", file.getAbsolutePath());
            prefsEditor.commit();
            finish();
        } catch (Exception e) {
            logError(e.toString(), "");
            Bundle conData = new Bundle();
            conData.putString("result", e.toString());
            Intent intent = new Intent();
            intent.putExtras(conData);
            setResult(RESULT_CANCELED, intent);
        }
    }

    /**
     * Each call writes the message to a new file in Error_Easy_Form, named with the current
     * millisecond time; any failure while writing is dropped.
     */
    public final void logError(String string, String tagName) {
        try {
            File root = new File(StoragePath.getRoot(), "Error_Easy_Form");
            root.mkdirs();
            String createdAt = "Easy_" + System.currentTimeMillis() + ".txt";
            BufferedWriter bufferedWritter = new BufferedWriter(new FileWriter(root.getAbsolutePath() + "/" + createdAt));
            bufferedWritter.write(string);
            bufferedWritter.flush();
            bufferedWritter.close();
        } catch (Exception exc) {

        }

    }

    /**
     * Handles only request code 141, started by the retry dialog, and always finishes afterwards
     * so the retaken photo's outcome becomes this activity's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 141) {
            Bundle conData;
            // The first branch is taken unless the retry flag is still 1 and no data came back.
            if (PrefsHelper.getValue() != 1 || data != null) {
                CameraState.setRotation(1);
                String stringPhotoPath = "";

                if (resultCode == RESULT_OK) {

                    // On success the returned "status" path is stored under "photo_path" and in
                    // CameraState, and the returned intent itself is passed on as this activity's
                    // result.
                    Bundle getExtra = data.getExtras();
                    stringPhotoPath = getExtra.getString("status");
                    int ret = getExtra.getInt("ret");
                    prefsEditor.putString("photo_path", stringPhotoPath);
                    prefsEditor.commit();

                    Bundle conData1 = new Bundle();
                    conData1.putString("status", stringPhotoPath);//Set the path here
                    Intent intent = new Intent();
                    intent.putExtras(conData1);
                    setResult(RESULT_OK, data);
                    CameraState.setFilePath(stringPhotoPath);
                    prefsEditor.putString("photo_path", stringPhotoPath);
                    prefsEditor.commit();

                } else if (data != null || resultCode == RESULT_CANCELED) {

                    conData = new Bundle();
                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    setResult(RESULT_CANCELED, intent);

                } else if (CameraState.getRotation() == 1) {
                    conData = new Bundle();

                    // Reports CameraState's file path, returning RESULT_OK when it is set and
                    // RESULT_CANCELED when it is null.
                    conData.putString("status", CameraState.getFilePath());
                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    if (CameraState.getFilePath() == null) {
                        setResult(RESULT_CANCELED, intent);
                    } else {
                        setResult(RESULT_OK, intent);
                    }
                    prefsEditor.putString("photo_path", CameraState.getFilePath());
                    prefsEditor.commit();
                } else {
                    conData = new Bundle();
                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    setResult(RESULT_CANCELED, intent);
                }

            } else if (resultCode == RESULT_OK) {
                PrefsHelper.setValue(0);


                String stringPhotoPath = prefs.getString("photo_path", "");

                conData = new Bundle();
                conData.putString("status", stringPhotoPath);
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
            } else {
                conData = new Bundle();
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_CANCELED, intent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity.
        Bundle conData = new Bundle();
        // Back navigation always reports a cancel, with "error" under "result".
        conData.putString("result", "error");
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Does nothing; each button has its own listener set in onCreate.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw);
        // The rotation marker starts at 0 for each creation; onActivityResult sets it to 1.
        CameraState.setRotation(0);
        try {

            saveButton = (Button) findViewById(R.id.save_draw);
            retryButton = (Button) findViewById(R.id.Retry);
            drawHelper = new CameraState();
            context = this;
            ImageView linearLayout = (ImageView) findViewById(R.id.imageView2);
            photoContainer = (FrameLayout) findViewById(R.id.ChoosenImageView_lay);

            testDir = new File(StoragePath.getRoot(), "test");
            testDir.mkdirs();

            String photoPath = System.currentTimeMillis() + ".jpg";
            photoFile = new File(testDir, photoPath);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Preferences come from the shared application context; the same editor is reused by
            // savePhoto and onActivityResult.
            prefs = sqlitewraper.appContext.getSharedPreferences("MyPref", MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // "photo_path" is cleared at each start, so later reads see only paths stored during
            // this activity.
            prefsEditor.putString("photo_path", "");
            prefsEditor.commit();
            String time = prefs.getString("time", "k2");
            String date = prefs.getString("time2", "k2");
            locationEnabled = prefs.getString("b_write", "k2");

            Bundle extras = getIntent().getExtras();
            sourceFile = (File) getIntent().getSerializableExtra("File");
            // The intent extra replaces the value read from preferences just above.
            locationEnabled = extras.getString("b_write", "k2");
            imageWidth = extras.getString("width");
            imageHeight = extras.getString("height");
            imageQuality = extras.getString("quality");

            // Runs only after sourceFile, photoContainer and the size extras are set, because
            // loadPhoto and the later save depend on them; a null extras bundle throws earlier,
            // and the catch below only logs it.
            loadPhoto();


            retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setIcon(R.drawable.camera);
                    builder1.setTitle(Html.fromHtml("<font color='#337ab7'>Recapture Image</font>"));
                    builder1.setMessage("Are You Sure You Want To Recapture Image ?");
                    builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // A flag of 1 marks a retry in progress, and onActivityResult reads it
                            // when the retake returns.
                            PrefsHelper.setValue(1);

                            Intent intent = new Intent(sqlitewraper.appContext, MakePhotoActivity.class);

                            intent.putExtra("b_write", locationEnabled);
                            intent.putExtra("width", imageWidth);
                            intent.putExtra("quality", imageQuality);
                            intent.putExtra("height", imageHeight);
                            // The request code must match the 141 checked in onActivityResult.
                            startActivityForResult(intent, 141);
                            dialog.dismiss();
                        }

                    });
                    builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }

                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }

            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // finish runs even when the save failed, so the caller then receives the
                    // RESULT_CANCELED that savePhoto set.
                    savePhoto();
                    finish();
                }
            });
        } catch (Exception e) {
            logError(e.toString(), "");
        }
    }

    @Override
    public void onResume() {

        super.onResume();


    }

    @Override
    public void onStop() {

        super.onStop();


    }

    /**
     * Focus changes need no handling here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
