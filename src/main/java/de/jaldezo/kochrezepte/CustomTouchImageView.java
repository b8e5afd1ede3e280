package de.jaldezo.kochrezepte;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for the full-screen pager: the image is fitted into the view, two fingers zoom it (up
 * to MAX_SCALE times the fitted size) and one finger moves the zoomed image. While the zoomed image
 * has hidden parts to one side, canScrollHorizontally reports it, so the ViewPager lets the drag
 * move the image instead of turning the page.
 */
public class CustomTouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	/**
	 * Null while the super constructor runs, which may already set a drawable from XML.
	 */
	private Matrix mMatrix;
	// zoom relative to the fitted image, 1 = fitted
	private float mScale = 1f;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public CustomTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float factor = newScale / mScale;
				mScale = newScale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepImageInView();
				setImageMatrix(mMatrix);
				return true;
			}
		});
		fitImage();
	}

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

	/**
	 * Scales the image to fit the view, centred, and resets the zoom. Does nothing until both the
	 * view size and the drawable are known.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(s, s);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	/**
	 * The image's rectangle on the view, or null without a drawable.
	 */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (mMatrix == null || d == null) {
			return null;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		return r;
	}

	/**
	 * Centres the image along a side where it is smaller than the view; along a side where it is
	 * larger, moves it back so no empty border shows.
	 */
	private void keepImageInView() {
		RectF r = getImageRect();
		if (r == null) {
			return;
		}
		float dx = 0, dy = 0;
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2f - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2f - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = getImageRect();
		if (r == null || mScale <= 1f) {
			return false;
		}
		// negative: hidden part on the left, positive: hidden part on the right
		return (direction < 0) ? r.left < -0.5f : r.right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// a pinch belongs to the image, not to the pager around it
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// continue from the finger that stays down, which is index 0 in the next events
				int remaining = (event.getActionIndex() == 0) ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && mScale > 1f) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					keepImageInView();
					setImageMatrix(mMatrix);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		return true;
	}
}
