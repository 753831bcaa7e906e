/*
 * Shows a bitmap scaled and centred in the view and paints red strokes straight into that bitmap's
 * pixels. onSizeChanged builds the view-to-bitmap mapping that onTouchEvent depends on, so touches
 * land correctly only after layout.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Shows the bitmap fitted to the view; each finger stroke is drawn into the bitmap itself. */
public class DrawingView extends View {
	private final Bitmap bitmap;
	private final Canvas bitmapCanvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix fit = new Matrix();
	private final Matrix toBitmap = new Matrix();
	/**
	 * Bitmap coordinates of the previous touch; each move draws a segment from here to the new
	 * point.
	 */
	private final float[] last = new float[2];

	public DrawingView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		bitmapCanvas = new Canvas(bitmap);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fit.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h),
				Matrix.ScaleToFit.CENTER);
		// The inverse turns touch points back into bitmap pixels; a 400×300 bitmap in a 200×150
		// view scales by 0.5, so a touch at x 100 lands at bitmap x 200.
		fit.invert(toBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, fit, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float[] point = {event.getX(), event.getY()};
		toBitmap.mapPoints(point);
		// Down only records the start point, so a tap alone leaves no mark.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			bitmapCanvas.drawLine(last[0], last[1], point[0], point[1], paint);
			invalidate();
		}
		last[0] = point[0];
		last[1] = point[1];
		return true;
	}
}
