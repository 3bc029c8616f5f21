package test.mytestbuddy.anatomy;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for ZoomImage: shows the image fitted to the view, zooms it with two fingers (up to
 * MAX_SCALE times the fitted size) and drags it with one, keeping it on screen.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	/** Zoom relative to the fitted size, 1 to MAX_SCALE. */
	private float scale = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		// Without MATRIX scale type, setImageMatrix has no effect on drawing.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped to 1..MAX_SCALE and the matrix is scaled by the change
				// alone. For example, at scale 3.5 with a gesture factor of 1.5, newScale is 4 and
				// factor is 4/3.5 ≈ 1.14.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				scale = newScale;
				// The matrix works inside the padding, so the focus point is moved into that
				// space.
				matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
				keepInView();
				return true;
			}
		});
		fitImage();
	}

	// setImageBitmap goes through setImageDrawable; setImageResource does not.
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress is current when ACTION_MOVE is
		// handled below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on dragging from the finger that stays down, without a jump.
			int index = (event.getActionIndex() == 0) ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only one-finger moves outside a pinch drag the image. lastX/lastY are still updated
			// after a pinch, so the next drag starts without a jump.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Consuming ACTION_DOWN is what makes the view receive the moves that follow.
		return true;
	}

	/** Scales the image to fit the view and centres it; resets the zoom. */
	private void fitImage() {
		// Also called from ImageView's constructor, before this class has set its fields.
		if (matrix == null)
			return;
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		matrix.reset();
		scale = 1f;
		// A missing or sizeless drawable, or a view not yet laid out, leaves the identity matrix.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			// A view of 400x300 and an image of 800x400 give fit = min(0.5, 0.75) = 0.5, an image
			// of 400x200 and an offset of (0, 50).
			float fit = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
			matrix.postScale(fit, fit);
			matrix.postTranslate((viewWidth - d.getIntrinsicWidth() * fit) / 2f, (viewHeight - d.getIntrinsicHeight() * fit) / 2f);
		}
		setImageMatrix(matrix);
	}

	/** Centres the image on an axis where it is smaller than the view, else keeps its edges out of the view. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		matrix.postTranslate(shift(rect.left, rect.right, viewWidth), shift(rect.top, rect.bottom, viewHeight));
		setImageMatrix(matrix);
	}

	/**
	 * Returns the move along one axis. In a 300-wide view, an image spanning -20..180 (200 wide)
	 * moves by (300-200)/2+20 = 70, to 50..250. An image spanning 10..410 moves by -10.
	 */
	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
