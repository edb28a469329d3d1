/*
 * Draws the ImageView's normal content through a circular mask built from two canvas layers, so
 * whatever image and scale type are set are shown clipped to the circle.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The user's round photo: an ImageView whose image is drawn clipped to the largest circle centred
 * in the view.
 */
public class CircularImage extends ImageView {

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// SRC_IN keeps the image's pixels only where the layer below holds the circle and drops
		// them everywhere else.
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		RectF bounds = new RectF(0, 0, w, h);
		// The circle goes on one layer, the image on a second that keeps only what lies on it.
		int count = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, maskPaint);
		canvas.saveLayer(bounds, imagePaint, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		// Restoring to the first count pops both layers: the image is composited onto the mask,
		// and the result onto the canvas.
		canvas.restoreToCount(count);
	}
}
