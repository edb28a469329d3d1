/*
 * Keeps the picture's transform in one Matrix that every step edits and reapplies. fitImage resets
 * it whenever the bitmap or the view size changes, touch moves add translations or scales, and
 * keepInView corrects the position after each change. The touch mode decides what a move does, and
 * the moved flag decides whether lifting the last finger counts as a tap. The screen size should
 * be set before the bitmap, because fitImage reads screen_W and screen_H for the zoom limit.
 */
package com.taldaro.newmedia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The full-screen picture of PopupImageActivity and PDFImageActivity. The image starts fitted into
 * the view and centred; one finger drags it, two fingers pinch it between that size and three times
 * the size that fills the screen (setScreen_W/H), and it is kept over the view. A tap (no drag, one
 * finger) closes the activity given by setmActivity, with a fade.
 */
public class DragImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Activity mActivity;
	private int screen_W;
	private int screen_H;
	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private float minScale;
	private float maxScale;
	private int mode = NONE;
	private boolean moved;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private float lastDistance;
	/**
	 * Movement within this distance of the down point still counts as a tap.
	 */
	private final int touchSlop;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new bitmap drops any zoom and pan of the previous one.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Fits the image into the view, centred, and sets the zoom limits. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Before the first layout the size is zero, so onSizeChanged runs the fit again once the
		// view is sized.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		minScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		// For example, a 540x960 image in a 1080x1920 view and screen gives minScale 2 and
		// maxScale 3 x 2 = 6; the outer max keeps maxScale from dropping below minScale when the
		// screen size is unset.
		maxScale = Math.max(minScale, 3 * Math.max((float) screen_W / dw, (float) screen_H / dh));
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((getWidth() - dw * minScale) / 2, (getHeight() - dh * minScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			moved = false;
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mode = ZOOM;
				// A pinch marks the gesture as moved, so lifting the fingers afterwards never
				// closes the activity.
				moved = true;
				lastDistance = distance(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// No move is acted on until fitImage has set the limits.
			if (getDrawable() == null || minScale == 0) {
				break;
			}
			if (mode == ZOOM && event.getPointerCount() >= 2) {
				float distance = distance(event);
				// Each move scales by the ratio to the previous spread: fingers going from 200 to
				// 220 px apart scale by 1.1 around their midpoint.
				if (lastDistance > 0) {
					zoom(distance / lastDistance, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
				}
				lastDistance = distance;
			} else if (mode == DRAG) {
				if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
					moved = true;
				}
				if (moved) {
					// The step is taken from the last event, not the down point, so the image
					// follows the finger once it is past the slop.
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left after a pinch does not drag.
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if (!moved && mActivity != null) {
				mActivity.finish();
				mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

	/** Scales by factor around (px, py), within minScale..maxScale. */
	private void zoom(float factor, float px, float py) {
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		// At scale 2 with factor 1.5 the target is 3, so postScale applies 1.5; at maxScale a
		// wider spread gives a ratio of 1 and nothing changes.
		float target = Math.max(minScale, Math.min(maxScale, scale * factor));
		matrix.postScale(target / scale, target / scale, px, py);
		keepInView();
	}

	/** Centres an image smaller than the view and keeps a larger one's edges outside the view. */
	private void keepInView() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0;
		float dy = 0;
		// Along each axis, a side no longer than the view is centred, and a wider side is pulled
		// back so no gap opens at either edge.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
