package com.calrolin.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen photo: fitted and centred, zoomed with pinch or double tap, panned while zoomed.
 * A single tap is delivered as a click. It claims horizontal drags (canScrollHorizontally) only
 * while zoomed and not at the edge, so a ViewPager around it can still page.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 5.0f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	// Null while ImageView's constructor runs (it may already call setImageDrawable).
	private Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final RectF rect = new RectF();
	/**
	 * Scale at which the image fits the view; zoom is relative to it.
	 */
	private float fitScale = 1.0f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					fitImage();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!isZoomed() || scaleDetector.isInProgress()) {
					return false;
				}
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// setImageBitmap ends up here too.
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
			// A pinch belongs to this view, not to the pager.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isZoomed() || !mapImageRect()) {
			return false;
		}
		return direction < 0 ? rect.left < -1.0f : rect.right > contentWidth() + 1.0f;
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Puts the drawable's bounds, as the matrix shows them, in rect. False without a sized drawable.
	 */
	private boolean mapImageRect() {
		Drawable drawable = getDrawable();
		if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return false;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		return true;
	}

	private boolean isZoomed() {
		if (matrix == null) {
			return false;
		}
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] > fitScale * 1.01f;
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		int width = contentWidth();
		int height = contentHeight();
		if (matrix == null || drawable == null || width <= 0 || height <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		fitScale = Math.min(width / imageWidth, height / imageHeight);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((width - imageWidth * fitScale) / 2.0f, (height - imageHeight * fitScale) / 2.0f);
		setImageMatrix(matrix);
	}

	/**
	 * Scales around (focusX, focusY) in content coordinates, keeping the scale between the fit and MAX_ZOOM times it.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		if (!mapImageRect()) {
			return;
		}
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the image within bounds (centred on an axis where it is smaller than the view) and shows the matrix.
	 */
	private void applyMatrix() {
		if (!mapImageRect()) {
			return;
		}
		float dx = boundsOffset(rect.left, rect.right, contentWidth());
		float dy = boundsOffset(rect.top, rect.bottom, contentHeight());
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private static float boundsOffset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2.0f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
