/*
 * Turns a TimeShareBean into an intraday chart. setData copies the points and limits and widens
 * the price range, onSizeChanged lays out the two panels from the view size, and onDraw paints the
 * frame, lines, volumes, labels and crosshair from those fields. Every price maps to a height
 * through priceY, so the line, the labels and the crosshair agree. Touch only updates the selected
 * index and asks for a redraw. A point's x position is its list index times pointWidth, so its
 * slot comes from its place in the list, not from its time.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;

import java.util.List;

/**
 * The portrait intraday (分时) chart of the stock and index screens. As LandscapeLineView's LINE
 * mode: the price line (blue, filled below) and the average-price line (yellow) over 240 one-minute
 * slots from 09:30 to 15:00, on a price axis made symmetric around the previous close, and the
 * minute volumes below. Prices are written inside the left edge, changes inside the right edge, red
 * above the previous close and green below. Touching shows a crosshair on the touched minute with
 * its price, change and time; lifting the finger removes it. It is as wide as its parent and 3/5 as
 * high.
 */
public class LineView extends View {

	/**
	 * One slot per trading minute: 120 in the morning and 120 in the afternoon.
	 */
	private static final int SLOTS = 240;

	private List<TimePointBean> list;
	private double highPrice;
	private double lowPrice;
	private double preClosePrice;
	/**
	 * Sets the scale of the volume panel: the largest minute volume draws at the full two rows.
	 */
	private double highVolume;
	/** The touched minute, or -1. */
	private int selected = -1;

	private final float density;
	private float startX;
	private float endX;
	private float startY1;
	private float endY1;
	private float startY2;
	private float endY2;
	private float cellHeight;
	private float pointWidth;

	private final Paint paintFrame = new Paint();
	private final Paint paintGrid = new Paint();
	private final Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintAvg = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintShader = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintVolume = new Paint();
	private final Paint paintCross = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBox = new Paint();

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paintFrame.setARGB(255, 200, 200, 200);
		paintFrame.setStyle(Paint.Style.STROKE);
		paintFrame.setStrokeWidth(density);
		paintGrid.setARGB(255, 220, 220, 220);
		paintGrid.setStyle(Paint.Style.STROKE);
		paintGrid.setStrokeWidth(density);
		paintGrid.setPathEffect(new DashPathEffect(new float[] { 4 * density, 4 * density }, 0));
		paintLine.setARGB(255, 68, 122, 184);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeWidth(1.5f * density);
		paintAvg.setARGB(255, 231, 195, 85);
		paintAvg.setStyle(Paint.Style.STROKE);
		paintAvg.setStrokeWidth(1.5f * density);
		paintShader.setStyle(Paint.Style.FILL);
		paintVolume.setARGB(255, 236, 210, 124);
		paintVolume.setStrokeWidth(density);
		paintCross.setARGB(255, 120, 120, 120);
		paintCross.setStrokeWidth(density);
		paintText.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		paintBox.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
		// A 1080 px width gives a 648 px height unless the height spec caps it.
		setMeasuredDimension(width, resolveSize(width * 3 / 5, heightMeasureSpec));
	}

	/** Draws the day of bean: its points, previous close, high and low, and highest minute volume. */
	public void setData(TimeShareBean bean) {
		list = bean.getList();
		preClosePrice = bean.getPrevClosePrice();
		highPrice = bean.getHighPrice();
		lowPrice = bean.getLowPrice();
		highVolume = bean.getHighVolume();
		// Symmetric around the previous close, widened on the smaller side.
		if (highPrice - preClosePrice > preClosePrice - lowPrice) {
			// With previous close 10.00, high 10.50 and low 9.80, the high lies further away, so
			// low becomes 9.50. The axis then runs from 9.50 to 10.50, which puts the previous
			// close exactly on the middle row.
			lowPrice = preClosePrice * 2 - highPrice;
		} else {
			highPrice = preClosePrice * 2 - lowPrice;
		}
		// A day that has not moved gets ±1% so the line sits on the middle.
		if (highPrice <= lowPrice) {
			// This also keeps priceY from dividing by zero.
			highPrice = preClosePrice * 1.01;
			lowPrice = preClosePrice * 0.99;
		}
		// A crosshair index left from the old data could point past the end of the new list.
		selected = -1;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Paint.FontMetrics fm = paintText.getFontMetrics();
		float pad = 2 * density;
		float textHeight = fm.descent - fm.ascent;
		startX = pad;
		endX = w - pad;
		// Four price rows, a gap, two volume rows, then the time labels.
		cellHeight = (h - 2 * pad - textHeight * 1.5f - 2 * density) / 6;
		startY1 = pad;
		endY1 = startY1 + 4 * cellHeight;
		startY2 = endY1 + textHeight / 2;
		endY2 = startY2 + 2 * cellHeight;
		// On a 1000 px wide plot each minute gets about 4.17 px, and the last minute, index 239,
		// sits one slot short of the right edge.
		pointWidth = (endX - startX) / SLOTS;
		paintShader.setShader(new LinearGradient(0, startY1, 0, endY1, Color.rgb(0xe4, 0xf0, 0xf8),
				Color.rgb(0xf3, 0xf4, 0xf8), Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		onDrawFrame(canvas);
		// An empty chart still shows its frame and grid.
		if (list == null || list.size() == 0) {
			return;
		}
		onDrawLines(canvas);
		onDrawVolume(canvas);
		onDrawText(canvas);
		if (selected >= 0 && selected < list.size()) {
			onDrawCross(canvas);
		}
	}

	private void onDrawFrame(Canvas canvas) {
		canvas.drawRect(startX, startY1, endX, endY1, paintFrame);
		canvas.drawRect(startX, startY2, endX, endY2, paintFrame);
		Path path = new Path();
		for (int i = 1; i <= 3; i++) {
			path.moveTo(startX, startY1 + cellHeight * i);
			path.lineTo(endX, startY1 + cellHeight * i);
			float x = startX + (endX - startX) * i / 4;
			path.moveTo(x, startY1);
			path.lineTo(x, endY1);
			path.moveTo(x, startY2);
			path.lineTo(x, endY2);
		}
		path.moveTo(startX, startY2 + cellHeight);
		path.lineTo(endX, startY2 + cellHeight);
		canvas.drawPath(path, paintGrid);
	}

	private void onDrawLines(Canvas canvas) {
		Path price = new Path();
		Path avg = new Path();
		Path fill = new Path();
		// The fill starts on the bottom edge, follows the price line and drops back to the bottom
		// under the last point, so only the area below the line is shaded.
		fill.moveTo(startX, endY1);
		for (int i = 0; i < list.size(); i++) {
			float x = startX + pointWidth * i;
			float y = priceY(list.get(i).getNewPrice());
			float ya = priceY(list.get(i).getAvgPrice());
			if (i == 0) {
				price.moveTo(x, y);
				avg.moveTo(x, ya);
			} else {
				price.lineTo(x, y);
				avg.lineTo(x, ya);
			}
			fill.lineTo(x, y);
		}
		fill.lineTo(startX + pointWidth * (list.size() - 1), endY1);
		fill.close();
		canvas.drawPath(fill, paintShader);
		canvas.drawPath(price, paintLine);
		canvas.drawPath(avg, paintAvg);
	}

	private void onDrawVolume(Canvas canvas) {
		if (highVolume <= 0) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			// A minute with the highest volume reaches the full two rows; a minute with half of it
			// reaches one row.
			float height = (float) (2 * cellHeight * list.get(i).getVolume() / highVolume);
			float x = startX + pointWidth * i;
			canvas.drawLine(x, endY2, x, endY2 - height, paintVolume);
		}
	}

	/** Five prices and changes on the price rows, the highest volume, and the time axis. */
	private void onDrawText(Canvas canvas) {
		Paint.FontMetrics fm = paintText.getFontMetrics();
		// On the 9.50 to 10.50 axis the step is 0.25, giving 10.50, 10.25, 10.00, 9.75 and 9.50,
		// with changes +5.00%, +2.50%, 0.00%, -2.50% and -5.00%.
		double step = (highPrice - lowPrice) / 4;
		for (int i = 0; i <= 4; i++) {
			double price = highPrice - step * i;
			float y = startY1 + cellHeight * i;
			// The bottom label sits above its line, the others below theirs.
			float baseline = i < 4 ? y - fm.ascent + density : y - fm.descent - density;
			// Colours go by row, not by sign: because setData makes the axis symmetric, the top
			// two rows lie above the previous close, the middle row on it and the bottom two below
			// it.
			if (i < 2) {
				paintText.setARGB(255, 233, 47, 68);
			} else if (i == 2) {
				paintText.setARGB(255, 150, 150, 150);
			} else {
				paintText.setARGB(255, 33, 179, 77);
			}
			canvas.drawText(String.format("%.2f", price), startX + density, baseline, paintText);
			String rate = String.format("%.2f%%", (price - preClosePrice) / preClosePrice * 100);
			canvas.drawText(rate, endX - density - paintText.measureText(rate), baseline, paintText);
		}
		paintText.setARGB(255, 150, 150, 150);
		// The highest volume is labelled at the top of the volume panel, truncated to a whole
		// number.
		canvas.drawText(String.valueOf((int) highVolume), startX + density, startY2 - fm.ascent + density,
				paintText);
		float baseline = endY2 - fm.ascent + density;
		canvas.drawText("09:30", startX, baseline, paintText);
		String noon = "11:30/13:00";
		canvas.drawText(noon, (startX + endX) / 2 - paintText.measureText(noon) / 2, baseline, paintText);
		canvas.drawText("15:00", endX - paintText.measureText("15:00"), baseline, paintText);
	}

	/** The crosshair on the selected minute, with its price (left), change (right) and time (below). */
	private void onDrawCross(Canvas canvas) {
		TimePointBean point = list.get(selected);
		Paint.FontMetrics fm = paintText.getFontMetrics();
		float x = startX + pointWidth * selected;
		float y = priceY(point.getNewPrice());
		canvas.drawLine(x, startY1, x, endY1, paintCross);
		canvas.drawLine(x, startY2, x, endY2, paintCross);
		canvas.drawLine(startX, y, endX, y, paintCross);
		canvas.drawCircle(x, y, 3 * density, paintCross);

		paintText.setARGB(255, 0, 0, 0);
		float half = (fm.descent - fm.ascent) / 2;
		// Putting the baseline half a text height below y, less the descent, centres the label's
		// box on the horizontal line.
		float baseline = y + half - fm.descent;
		String price = String.format("%.2f", point.getNewPrice());
		float w = paintText.measureText(price);
		canvas.drawRect(startX, y - half, startX + w + 2 * density, y + half, paintBox);
		canvas.drawText(price, startX + density, baseline, paintText);
		// getChangePCT is multiplied by 100, so it is taken as a fraction: 0.0125 prints as 1.25%.
		String rate = String.format("%.2f%%", point.getChangePCT() * 100);
		w = paintText.measureText(rate);
		canvas.drawRect(endX - w - 2 * density, y - half, endX, y + half, paintBox);
		canvas.drawText(rate, endX - w - density, baseline, paintText);
		String time = point.getTimePoint();
		w = paintText.measureText(time);
		// The time label is centred on the vertical line but clamped so it never runs past either
		// edge of the plot.
		float left = Math.max(startX, Math.min(x - w / 2, endX - w));
		canvas.drawRect(left - density, endY2 + density, left + w + density, endY2 + 2 * half + 2 * density, paintBox);
		canvas.drawText(time, left, endY2 - fm.ascent + density, paintText);
	}

	private float priceY(double price) {
		// Maps lowPrice to endY1 and highPrice to the top of the four rows; on the 9.50 to 10.50
		// axis, 10.00 lands two rows above the bottom.
		return (float) (endY1 - 4 * cellHeight * (price - lowPrice) / (highPrice - lowPrice));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || list.size() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Rounding picks the nearest minute: with 4 px slots, a touch 30 px in gives index 8
			// (7.5 rounded up). Positions past the end of the list select its last minute, and
			// positions left of the plot select the first.
			int i = Math.round((event.getX() - startX) / pointWidth);
			selected = Math.max(0, Math.min(list.size() - 1, i));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel comes when the list takes a vertical drag.
			selected = -1;
			break;
		}
		invalidate();
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
