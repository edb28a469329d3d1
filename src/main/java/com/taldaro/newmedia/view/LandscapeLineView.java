/*
 * Draws a stock chart on a white canvas in one of two styles. The first is an intraday price line
 * with an average-price line, volume bars and a percentage scale. The second is a candlestick
 * chart with MA5/MA10/MA30 lines and volume that can be scrolled and zoomed. setData stores a
 * TimeShareBean. Each onDraw then recomputes the frame geometry from the measured size (calFrame),
 * the price range and visible window (calData), and paints the frame, series, labels and, in SCAN
 * mode, a crosshair. Touches move the crosshair, shift currentLastItem or rescale visibleSize, and
 * report the selected point to an OnTimeChangeListener.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;

import java.util.ArrayList;
import java.util.List;

public class LandscapeLineView extends View {

	/**
	 * Touch state: SCAN shows the crosshair and reports the point under the finger, DRAG scrolls
	 * the candlestick window, ZOOM rescales it with two fingers, and NONE draws no crosshair.
	 */
	private enum MODE {
		NONE, SCAN, DRAG, ZOOM
	};

	/**
	 * LINE is the intraday view built from list_np, list_ap and list_ps; KLINE draws candles from
	 * visible_list, a window onto the full list.
	 */
	public enum TYPE {
		LINE, KLINE
	}

	private TYPE type = TYPE.LINE;
	private MODE mode = MODE.NONE;
	/** 左右间距 */
	private float offset_x;
	private float offset_y;
	/** 单元长度 */
	private float cell_width;
	/** 单元价格高度 */
	private float price_cell_height;
	/** 单元成交量高度 */
	private float volume_cell_height;
	/** K线单位宽度 */
	private float point_width;
	private float width;
	private float height;
	private float beforeLength;
	private float afterLength;
	private float startX;
	private float endX;
	private float startY1;
	private float endY1;
	private float startY2;
	private float endY2;
	private Paint paint_frame;
	private Paint paint_avgline;
	private Paint paint_coordinates;
	private Paint paint_kline;
	private Paint paint_timeline;
	private Paint paint_line;
	private Paint paint_shader;
	private Paint paint_volume;

	private TextPaint paint_param;

	/**
	 * In DRAG, touch_x and current_x hold the previous and the latest x used for the scroll delta;
	 * current_x is also the x at which the crosshair and its tags are drawn.
	 */
	private float touch_x;
	private float current_x;
	/**
	 * Last data set passed to setData; the LINE view reads its price range, previous close and
	 * volume maximum from it.
	 */
	private TimeShareBean bean;
	private List<TimePointBean> list;
	/**
	 * New price, volume and average price of each point, copied from the bean in setData and only
	 * when the type is LINE.
	 */
	private List<Double> list_np;
	private List<Double> list_ps;
	private List<Double> list_ap;

	/**
	 * Price range the y axis spans; calLine maps lowPrice to endY1 and highPrice to startY1, and
	 * calData refills these on every draw.
	 */
	private double highPrice;
	private double lowPrice;
	private double highVolume;
	private double preClosePrice;

	/**
	 * Sublist view of list from max(0, currentLastItem - visibleSize + 1) through currentLastItem,
	 * rebuilt by calData; KLINE indexes, timePoint included, are relative to it.
	 */
	private List<TimePointBean> visible_list;

	/**
	 * Index in list of the rightmost candle shown; setData puts it on the last item, and drags and
	 * zooms move it.
	 */
	private int currentLastItem;

	/**
	 * Number of candles the KLINE window holds; pinch zoom keeps it between 20 and 180, and
	 * calFrame divides the box width by it.
	 */
	private int visibleSize = DEFAULT;
	/**
	 * Set at the start of each onDraw so the drawing helpers can reach it; it is only meaningful
	 * during that call.
	 */
	private Canvas canvas;

	/**
	 * Chart area from the top of the price box to the bottom of the volume box; touches outside it
	 * do not move the LINE or SCAN crosshair.
	 */
	private RectF rectF;
	private LongPressRunnable longPressRunnable = new LongPressRunnable();
	/**
	 * Selected index, into list for LINE and into visible_list for KLINE, kept in range by
	 * onTouchEvent before use.
	 */
	private int timePoint;

	private OnTimeChangeListener onTimeChangeListener;

	/**
	 * Candle count restored by init and setType.
	 */
	private static final int DEFAULT = 60;

	/**
	 * setWillNotDraw(false) makes sure the framework calls onDraw for this view.
	 */
	public LandscapeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setWillNotDraw(false);
	}

	/**
	 * Creates every paint once; the draw methods change colours and path effects on these same
	 * paints and reset what they need before each use.
	 */
	private void init() {

		paint_frame = new Paint();
		paint_avgline = new Paint();
		paint_timeline = new Paint();
		paint_coordinates = new Paint();
		paint_line = new Paint();
		paint_shader = new Paint();
		paint_volume = new Paint();
		paint_kline = new Paint();
		paint_param = new TextPaint();

		paint_frame.setARGB(255, 200, 200, 200);
		paint_frame.setStrokeWidth(2);
		paint_frame.setStyle(Paint.Style.STROKE);

		paint_avgline.setStrokeWidth(2);
		paint_avgline.setAntiAlias(true);
		paint_avgline.setStyle(Paint.Style.STROKE);

		paint_timeline.setARGB(255, 180, 180, 180);
		paint_timeline.setStrokeWidth(2);
		paint_timeline.setAntiAlias(true);
		paint_timeline.setStyle(Paint.Style.STROKE);

		paint_coordinates.setARGB(255, 255, 255, 255);
		paint_timeline.setStyle(Paint.Style.FILL);

		paint_line.setARGB(255, 68, 122, 184);
		paint_line.setAntiAlias(true);
		paint_line.setStyle(Paint.Style.STROKE);
		paint_line.setStrokeWidth(2.5f);

		paint_shader.setARGB(255, 238, 240, 248);
		paint_shader.setAlpha(100);
		paint_shader.setStrokeWidth(0f);
		paint_shader.setAntiAlias(true);
		paint_shader.setStyle(Paint.Style.FILL);
		
		LinearGradient shader = new LinearGradient(0, 0, 0, getHeight(), Color.rgb(0xe4, 0xf0, 0xf8), Color.rgb(0xf3, 0xf4, 0xf8), Shader.TileMode.CLAMP);
		
		paint_shader.setShader(shader);

		paint_volume.setStrokeWidth(2.5f);
		paint_volume.setARGB(255, 236, 210, 124);
		paint_volume.setStyle(Paint.Style.STROKE);
		// 蜡烛图
		paint_kline.setStrokeWidth(1);
		paint_kline.setAntiAlias(true);
		paint_kline.setStyle(Paint.Style.FILL);

		paint_param.setTextSize(30);
		paint_param.setStrokeWidth(6);
		paint_param.setARGB(255, 0, 0, 0);
		paint_param.setAntiAlias(true);

		visibleSize = DEFAULT;

	}

	/**
	 * Switches chart style and drops the current data, so nothing but the background is drawn
	 * until setData supplies a list for the new type; the zoom returns to DEFAULT.
	 */
	public void setType(TYPE type) {
		this.type = type;
		bean = null;
		list = null;
		currentLastItem = 0;
		visibleSize = DEFAULT;
	}
	
	public TYPE getType() {
		return type;
	}

	/**
	 * Stores the data and prepares per-type state: KLINE starts at the newest candle, and LINE
	 * copies the three series. calData runs only on a non-empty list, and invalidate schedules
	 * onDraw, which paints only the white background while the list is empty or null.
	 */
	public void setData(TimeShareBean bean) {
		this.bean = bean;
		list = bean.getList();
		// 重新获取最后点
		if (type == TYPE.KLINE && list != null) {
			currentLastItem = list.size() - 1;
		} else if (type == TYPE.LINE && list != null) {
			list_np = new ArrayList<Double>();
			list_ap = new ArrayList<Double>();
			list_ps = new ArrayList<Double>();
			for (TimePointBean tpBean : bean.getList()) {
				list_np.add(tpBean.getNewPrice());
				list_ap.add(tpBean.getAvgPrice());
				list_ps.add(tpBean.getVolume());
			}
		}

		if (list != null && list.size() > 0) {
			calData();
		}
		invalidate();
	}

	/**
	 * Geometry and range are recomputed on every draw because gestures change visibleSize and
	 * currentLastItem between frames. calData must run before any series is drawn, since calLine
	 * reads the range it sets. Text and crosshair come last so they cover the series.
	 */
	protected void onDraw(Canvas canvas) {

		this.canvas = canvas;
		canvas.drawColor(Color.WHITE);

		if (list != null && list.size() > 0) {
			calFrame();

			onDrawFrame();

			calData();

			if (type == TYPE.LINE) {
				onDrawLine();
				onDrawVolume();
			} else {
				onDrawKLine();
			}

			onDrawAvgPrice();

			onDrawText();

			onDrawTimeLine();
		}

		super.onDraw(canvas);
	}

	/**
	 * Outlines the price and volume boxes, then adds dashed gridlines. LINE gets three horizontal
	 * price lines, three vertical lines through both boxes and a midline in the volume box; KLINE
	 * gets only the three price lines. The colour is reset at the start and the path effect
	 * cleared at the end because paint_frame is shared across frames.
	 */
	private void onDrawFrame() {
		paint_frame.setARGB(255, 200, 200, 200);
		canvas.drawRect(startX, startY1, endX, endY1, paint_frame);
		canvas.drawRect(startX, startY2, endX, endY2, paint_frame);

		if (type == TYPE.LINE) {
			paint_frame.setARGB(255, 220, 220, 220);
			PathEffect effect = new DashPathEffect(new float[] { 4, 4 }, 1);
			paint_frame.setPathEffect(effect);
			Path path = new Path();
			for (int i = 1; i <= 3; i++) {
				path = new Path();
				// price_cell_height * i for i = 1..3 splits the price box, four cells tall, into
				// quarters.
				path.moveTo(startX, startY1 + price_cell_height * i);
				path.lineTo(endX, startY1 + price_cell_height * i);
				canvas.drawPath(path, paint_frame);
			}
			for (int i = 1; i <= 3; i++) {
				Path path1 = new Path();
				path1.moveTo(startX + cell_width * i, startY1);
				path1.lineTo(startX + cell_width * i, endY1);
				canvas.drawPath(path1, paint_frame);
				path = new Path();
				path.moveTo(startX + cell_width * i, startY2);
				path.lineTo(startX + cell_width * i, endY2);
				canvas.drawPath(path, paint_frame);
			}
			// In LINE, price_cell_height equals volume_cell_height (both height / 8), so this line
			// halves the volume box.
			path.moveTo(startX, startY2 + price_cell_height);
			path.lineTo(endX, startY2 + price_cell_height);
			canvas.drawPath(path, paint_frame);
			paint_frame.setPathEffect(null);
		} else {
			// 画横向分割线
			paint_frame.setARGB(255, 210, 210, 210);
			PathEffect effect = new DashPathEffect(new float[] { 2, 2 }, 1);
			paint_frame.setPathEffect(effect);

			paint_frame.setPathEffect(effect);
			for (int i = 1; i <= 3; i++) {
				Path path = new Path();
				path.moveTo(startX, startY1 + price_cell_height * i);
				path.lineTo(endX, startY1 + price_cell_height * i);
				canvas.drawPath(path, paint_frame);
			}
			paint_frame.setPathEffect(null);

		}
	}

	/**
	 * Draws the new-price polyline, one point_width slot per point from startX, then fills the
	 * area under it down to endY1 with paint_shader. A single point becomes a small circle, and an
	 * empty list draws nothing.
	 */
	private void onDrawLine() {
		if (list_np.size() == 0) {
			return;
		} else if (list_np.size() == 1) {
			canvas.drawCircle(startX, calLine(list_np.get(0)), 3, paint_line);
			return;
		}
		Path path = new Path();
		path.moveTo(startX, calLine(list_np.get(0)));
		for (int i = 1; i < list_np.size(); i++) {
			path.lineTo(startX + point_width * i, calLine(list_np.get(i)));
		}
		canvas.drawPath(path, paint_line);

		// 阴影笔画路径
		Path path_shader = new Path();
		// The fill path starts at the bottom of the price box, follows the price line, and drops
		// back to endY1 under the last point before closing.
		path_shader.moveTo(startX, endY1);
		path_shader.lineTo(startX, calLine(list_np.get(0)));
		for (int i = 1; i < list_np.size(); i++) {
			path_shader.lineTo(startX + point_width * i, calLine(list_np.get(i)));
		}
		path_shader.lineTo(startX + point_width * (list_np.size() - 1), endY1);
		path_shader.close();
		RectF r = new RectF();
		path_shader.computeBounds(r, true);
		canvas.drawPath(path_shader, paint_shader);

	}

	/**
	 * Draws one vertical bar per non-zero volume, scaled so the bean's highest volume fills the
	 * whole volume box (two cells). For example, volume_cell_height 50 and half the maximum give a
	 * 50 px bar.
	 */
	private void onDrawVolume() {
		for (int i = 0; i < list_ps.size(); i++) {
			if (list_ps.get(i) != 0) {
				float sum_height = (float) (volume_cell_height * 2 * list_ps.get(i) / (bean.getHighVolume()));
				canvas.drawLine(startX + point_width * i, endY2, startX + point_width * i, endY2 - sum_height, paint_volume);
			}
		}
	}

	/**
	 * Each candle takes five point_width units: the body spans units i*5+1 to (i+1)*5, leaving a
	 * one-unit gap, and the wick sits at unit i*5+3. Candles with open <= new use the red paint
	 * and falling ones green, and the volume bar reuses that colour.
	 */
	private void onDrawKLine() {
		for (int i = 0; i < visible_list.size(); i++) {
			TimePointBean tpBean = visible_list.get(i);

			// When open equals new and high equals low the body has no height, so a flat line is
			// drawn: red if open is above the previous close, green otherwise.
			if (tpBean.getOpenPrice() == tpBean.getNewPrice() && tpBean.getHighPrice() == tpBean.getLowPrice()) {
				if (tpBean.getOpenPrice() > tpBean.getPreClosePrice()) {
					paint_kline.setARGB(255, 233, 47, 68);
				} else {
					paint_kline.setARGB(255, 33, 179, 77);
				}
				canvas.drawLine(startX + (i * 5 + 1) * point_width, calLine(tpBean.getNewPrice()),
						startX + (i + 1) * 5 * point_width, calLine(tpBean.getNewPrice()), paint_kline);
			}

			if (tpBean.getOpenPrice() <= tpBean.getNewPrice()) {
				paint_kline.setARGB(255, 233, 47, 68);
				canvas.drawRect( startX + (i * 5 + 1) * point_width, calLine(tpBean.getNewPrice()),
						startX + (i + 1) * 5 * point_width, calLine(tpBean.getOpenPrice()), paint_kline);
				canvas.drawLine(startX + (i * 5 + 3) * point_width, calLine(tpBean.getHighPrice()),
						startX + (i * 5 + 3) * point_width, calLine(tpBean.getLowPrice()), paint_kline);
			} else {
				paint_kline.setARGB(255, 33, 179, 77);
				canvas.drawRect(startX + (i * 5 + 1) * point_width, calLine(tpBean.getOpenPrice()), startX + (i + 1) * 5
						* point_width, calLine(tpBean.getNewPrice()), paint_kline);
				canvas.drawLine(startX + (i * 5 + 3) * point_width, calLine(tpBean.getHighPrice()),
						startX + (i * 5 + 3) * point_width, calLine(tpBean.getLowPrice()), paint_kline);
			}
			// Volume bars reach at most three quarters of the volume box: with volume_cell_height
			// 100 and a volume at half of highVolume, the bar is 37.5 px tall.
			float volume_height = (float) (volume_cell_height * tpBean.getVolume() / highVolume * 3 / 4);
			canvas.drawRect(startX + (i * 5 + 1) * point_width, endY2 - volume_height, startX + (i + 1) * 5
					* point_width, endY2, paint_kline);
		}
	}

	/** 绘制均线 */
	private void onDrawAvgPrice() {
		// The style is reset to STROKE because onDrawTimeLine switches paint_avgline to FILL for
		// its legend dots.
		paint_avgline.setStyle(Paint.Style.STROKE);
		if (type != TYPE.LINE) {

			// Each segment between candles i-1 and i gets its own moveTo, so a negative value at
			// either end leaves a gap in that line instead of joining across it; points sit at the
			// wick centre i*5+3.
			Path path5 = new Path(), path10 = new Path(), path30 = new Path();

			for (int i = 1; i < visible_list.size(); i++) {

				double last5 = visible_list.get(i - 1).getAvgPrice5();
				double new5 = visible_list.get(i).getAvgPrice5();
				if (last5 >= 0 && new5 >= 0) {
					path5.moveTo(startX + ((i - 1) * 5 + 3) * point_width, calLine(last5));
					path5.lineTo(startX + (i * 5 + 3) * point_width, calLine(new5));
				}

				double last10 = visible_list.get(i - 1).getAvgPrice10();
				double new10 = visible_list.get(i).getAvgPrice10();
				if (last10 >= 0 && new10 >= 0) {
					path10.moveTo(startX + ((i - 1) * 5 + 3) * point_width, calLine(last10));
					path10.lineTo(startX + (i * 5 + 3) * point_width, calLine(new10));
				}

				double last30 = visible_list.get(i - 1).getAvgPrice30();
				double new30 = visible_list.get(i).getAvgPrice30();
				if (last30 >= 0 && new30 >= 0) {
					path30.moveTo(startX + ((i - 1) * 5 + 3) * point_width, calLine(last30));
					path30.lineTo(startX + (i * 5 + 3) * point_width, calLine(new30));
				}
			}

			// Blue, orange and purple match the MA5, MA10 and MA30 legend dots drawn in
			// onDrawTimeLine.
			paint_avgline.setARGB(255, 0, 0, 255);
			canvas.drawPath(path5, paint_avgline);

			paint_avgline.setARGB(255, 255, 165, 0);
			canvas.drawPath(path10, paint_avgline);

			paint_avgline.setARGB(255, 128, 0, 128);
			canvas.drawPath(path30, paint_avgline);
		} else {
			// LINE draws the average-price series on the same x slots as the price line, with the
			// same handling for empty and single-point lists.
			paint_avgline.setARGB(255, 231, 195, 85);
			if (list_ap.size() == 0) {
				return;
			} else if (list_ap.size() == 1) {
				canvas.drawCircle(startX, calLine(list_ap.get(0)), 3, paint_avgline);
				return;
			}
			Path path = new Path();
			path.moveTo(startX, calLine(list_ap.get(0)));
			for (int i = 1; i < list_ap.size(); i++) {
				path.lineTo(startX + point_width * i, calLine(list_ap.get(i)));
			}
			canvas.drawPath(path, paint_avgline);
		}

	}

	/** 绘制参数文字信息 */
	private void onDrawText() {

		// Baselines come from the font metrics: y - ascent puts the text top at y, y - bottom
		// keeps descenders above y, and y - descent + (bottom - top) / 2 roughly centres a line of
		// text on y.
		Paint.FontMetrics fm = paint_param.getFontMetrics();

		if(type == TYPE.LINE){
			// 最大值,涨跌幅
			paint_param.setARGB(255, 233, 47, 68);
			// LINE labels the five gridlines with prices on the left and change against the
			// previous close on the right. calData makes the range symmetric around that close, so
			// the middle line is always 0.00% and (high - low) / 4 is one grid step. Example:
			// close 10.00 with range 9.50 to 10.50 gives 10.50 at 5.00%, 10.25 at 2.50%, 10.00,
			// 9.75 at -2.50% and 9.50 at -5.00%.
			String tag = String.format("%.2f", highPrice);
			// Left labels end offset_x before startX because their measured width is subtracted
			// from it.
			float text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			float text_baseline_y = startY1 - fm.ascent;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = String.format("%.2f%%", (highPrice - preClosePrice) / preClosePrice * 100);
			canvas.drawText(tag, endX + offset_x, text_baseline_y, paint_param);
			
			// 3/4价格
			tag = String.format("%.2f", preClosePrice + (highPrice - lowPrice) / 4);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height - fm.descent + (fm.bottom - fm.top) / 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = String.format("%.2f%%", ((preClosePrice + (highPrice - lowPrice) / 4) / preClosePrice - 1) * 100);
			canvas.drawText(tag, endX + offset_x, text_baseline_y, paint_param);
			
			paint_param.setARGB(255, 150, 150, 150);
			
			tag = String.format("%.2f", preClosePrice);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height * 2 - fm.descent + (fm.bottom - fm.top) / 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = "0.00%";
			canvas.drawText(tag, endX + offset_x, text_baseline_y, paint_param);

			// 1/4价格
			paint_param.setARGB(255, 33, 179, 77);
			
			tag = String.format("%.2f", preClosePrice - (highPrice - lowPrice) / 4);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height * 3 - fm.descent + (fm.bottom - fm.top) / 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = String.format("%.2f%%", ((preClosePrice - (highPrice - lowPrice) / 4) / preClosePrice - 1) * 100);
			canvas.drawText(tag, endX + offset_x, text_baseline_y, paint_param);
			
			// 最小值
			tag = String.format("%.2f", lowPrice);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = endY1 - fm.bottom;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = String.format("%.2f%%", (lowPrice - preClosePrice) / preClosePrice * 100);
			canvas.drawText(tag, endX + offset_x, text_baseline_y, paint_param);

			paint_param.setARGB(255, 150, 150, 150);
			
			// 最大成交量
			tag = String.valueOf((int) highVolume);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY2 - fm.ascent;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			tag = String.valueOf((int) highVolume / 2);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY2 + volume_cell_height - fm.descent + (fm.bottom - fm.top) / 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			// 最小成交量
			text_width = Layout.getDesiredWidth("0", paint_param) + offset_x;
			text_baseline_y = endY2 - fm.bottom;
			canvas.drawText("0", startX - text_width, text_baseline_y, paint_param);

			// 时间轴
			text_baseline_y = endY2 - fm.ascent;
			canvas.drawText("09:30", startX, offset_y + text_baseline_y, paint_param);

			text_width = Layout.getDesiredWidth("11:30/13:00", paint_param);
			canvas.drawText("11:30/13:00", startX + cell_width * 2 - text_width / 2, offset_y + text_baseline_y, paint_param);

			text_width = Layout.getDesiredWidth("15:00", paint_param);
			canvas.drawText("15:00", endX - text_width, offset_y + text_baseline_y, paint_param);
		} else {
			paint_param.setARGB(255, 0, 0, 0);
			// 最大值
			String tag = String.format("%.2f", highPrice);	
			float text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			float text_baseline_y = startY1 - fm.ascent;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);
			
			// 3/4价格
			tag = String.format("%.2f", highPrice - (highPrice - lowPrice) / 4);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height - fm.descent + (fm.bottom - fm.top) / 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);

			// 2/4价格
			tag = String.format("%.2f", highPrice - (highPrice - lowPrice) / 2);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height * 2 - fm.descent + (fm.bottom - fm.top)
					/ 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);

			// 1/4价格
			tag = String.format("%.2f", highPrice - (highPrice - lowPrice) * 3 / 4);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = startY1 + price_cell_height * 3 - fm.descent + (fm.bottom - fm.top)
					/ 2;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);

			// 最小值
			tag = String.format("%.2f", lowPrice);
			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			text_baseline_y = endY1 - fm.bottom;
			canvas.drawText(tag, startX - text_width, text_baseline_y, paint_param);

			// 最大成交量
			String unit;
			if (highVolume >= 100000000) {
				tag = String.format("%.2f", highVolume / 100000000);
				unit = "亿手";
			} else if (highVolume >= 10000) {
				tag = String.format("%.2f", highVolume / 10000);
				unit = "万手";
			} else {
				tag = String.format("%.2f", highVolume);
				unit = "手";
			}

			text_width = Layout.getDesiredWidth(tag, paint_param) + offset_x;
			canvas.drawText(tag, startX - text_width, startY2 - fm.ascent, paint_param);
			text_width = Layout.getDesiredWidth(unit, paint_param) + offset_x;
			canvas.drawText(unit, startX - text_width, endY2 - fm.bottom, paint_param);
		
			// 时间轴
			text_baseline_y = endY2 - fm.ascent;
			canvas.drawText(visible_list.get(0).getTradingDay(), startX, offset_y + text_baseline_y, paint_param);

			text_width = Layout.getDesiredWidth(visible_list.get(visible_list.size() - 1).getTradingDay(), paint_param);
			canvas.drawText(visible_list.get(visible_list.size() - 1).getTradingDay(), endX - text_width, offset_y + text_baseline_y, paint_param);
		}

	}
	/** 绘制定点信息  */
	private void onDrawTimeLine() {

		// Draws the crosshair in SCAN mode, with white boxes (paint_coordinates) behind each tag
		// so tags stay readable over the chart. KLINE also draws its moving-average legend in
		// every mode.
		paint_param.setARGB(255, 0, 0, 0);
		Paint.FontMetrics fm = paint_param.getFontMetrics();

		// Box height shared by all crosshair tags: four pixels more than the font's descent minus
		// top, rounded up.
		float text_height = (float) (Math.ceil(fm.descent - fm.top) + 4);

		if (type == TYPE.LINE) {
			paint_timeline.setARGB(255, 180, 180, 180);
			// LINE crosshair: a vertical line at current_x through both boxes and a horizontal
			// line at the selected price. It adds tags for the price left of startX, the change
			// right of endX, and the time under the volume box.
			if (mode == MODE.SCAN) {

				canvas.drawLine(current_x, startY1, current_x, endY1, paint_timeline);
				canvas.drawLine(current_x, startY2, current_x, endY2, paint_timeline);
				float currentY = calLine(list_np.get(timePoint));
				// 当前高灰线
				canvas.drawLine(startX, currentY, endX, currentY, paint_timeline);
				// 当前点
				canvas.drawCircle(current_x, currentY, 5, paint_timeline);
				
				//左边价格
				TimePointBean selectedBean = list.get(timePoint);
				String price = String.format("%.2f",selectedBean.getNewPrice());
				// getChangePCT is scaled by 100 before the percent sign is added.
				String rate = String.format("%.2f%%", selectedBean.getChangePCT() * 100);
				String time = selectedBean.getTimePoint();
				float text_width = Layout.getDesiredWidth(price, paint_param);
				float text_baseline_y = currentY - fm.descent + (fm.bottom - fm.top) / 2;
				canvas.drawRect(startX - text_width - offset_x * 2, currentY-text_height/2, startX, currentY+text_height/2, paint_coordinates);
				canvas.drawText(price, startX - text_width-offset_x, text_baseline_y, paint_param);
				text_width = Layout.getDesiredWidth(rate , paint_param);
				canvas.drawRect(endX, currentY-text_height/2, endX + text_width + offset_x * 2, currentY+text_height/2, paint_coordinates);
				canvas.drawText(rate, endX + offset_x, text_baseline_y, paint_param);
				
				//底边时间
				text_width = Layout.getDesiredWidth(time,paint_param);
				text_baseline_y = endY2 - fm.ascent;
				canvas.drawRect(current_x - text_width / 2 - offset_x, endY2, current_x + text_width / 2 + offset_x, endY2 + text_height + 4, paint_coordinates);
				canvas.drawText(time, current_x - text_width / 2, 2 + text_baseline_y, paint_param);
			}
		} else if (type == TYPE.KLINE){
			TimePointBean selectedBean;
			if(mode == MODE.SCAN){
				// The KLINE crosshair snaps to the wick centre of the selected candle and to the
				// height of its new price.
				float x = startX + (timePoint * 5 + 3) * point_width;
				float y = calLine(visible_list.get(timePoint).getNewPrice());
				
				canvas.drawLine(x,startY1, x, endY2, paint_timeline);
				canvas.drawLine(startX, y, endX, y, paint_timeline);
				canvas.drawCircle(x, y,3 , paint_timeline);
				
				selectedBean = visible_list.get(timePoint);
				//左边价格
				String price = String.format("%.2f", selectedBean.getNewPrice());
				String tradingDay = selectedBean.getTradingDay();
				double volume = selectedBean.getVolume();
				
				float text_width = Layout.getDesiredWidth(price, paint_param);
				float text_baseline_y = y - fm.descent + (fm.bottom - fm.top) / 2;
				canvas.drawRect(startX - text_width - offset_x * 2, y-text_height/2, startX, y+text_height/2, paint_coordinates);
				canvas.drawText(price, startX - text_width-offset_x, text_baseline_y, paint_param);
				//底边
				text_width = Layout.getDesiredWidth(tradingDay,paint_param);
				text_baseline_y = endY1 - fm.ascent;
				// If a date tag centred on current_x would run past endX, it is right-aligned to
				// endX instead.
				float text_baseline_x = current_x + text_width/2+offset_x;
				if(text_baseline_x > endX){
					canvas.drawRect(endX - text_width - offset_x *2, endY1, endX, endY1 + text_height + 4, paint_coordinates);
					canvas.drawText(tradingDay, endX - text_width-offset_x, 2 + text_baseline_y, paint_param);
				}else{
					canvas.drawRect(current_x - text_width / 2 - offset_x, endY1, current_x + text_width / 2 + offset_x, endY1 + text_height + 4, paint_coordinates);
					canvas.drawText(tradingDay, current_x - text_width / 2, 2 + text_baseline_y, paint_param);
				}
				
				
				
				// Volume under 10,000 prints as a whole number; larger values print as 万 (10,000)
				// or 亿 (100,000,000) multiples with two decimals, so 35,000 gives 3.50万手.
				String text;
				if(volume < 10000){
					text = String.format("%.0f手", volume);
				} else if (volume < 100000000){
					text = String.format("%.2f万手", volume/10000);
				} else {
					text = String.format("%.2f亿手", volume/100000000);
				}
				text_width = Layout.getDesiredWidth(text, paint_param);
				text_baseline_y = startY2 -fm.ascent + 2;
				canvas.drawRect(startX, startY2, startX+text_width+offset_x*2, startY2+text_height + 4, paint_coordinates);	
				canvas.drawText(text, startX + offset_x, text_baseline_y , paint_param);
				
			} else {
				// Outside SCAN the legend shows the newest candle of the whole list, not of the
				// visible window.
				selectedBean = list.get(list.size()-1);
			}
			
			//均线标题
			String text;
			// The legend row is centred offset_y * 2 above the price box, with entries at 0, 1/3
			// and 2/3 of cell_width; values that are not positive show as --.
			float text_y = startY1 - offset_y * 2 - fm.descent + (fm.bottom - fm.top) / 2;
			paint_avgline.setStyle(Paint.Style.FILL);
			
			paint_avgline.setARGB(255, 0, 0, 255);
			canvas.drawCircle(startX+ offset_x *2, startY1 - offset_y * 2, 7, paint_avgline);
			
			double price5 = selectedBean.getAvgPrice5();
			if(price5 > 0)
				text = "MA5 " + String.format("%.2f", price5);
			else
				text = "MA5 --";
			canvas.drawText(text, startX + offset_x * 5, text_y, paint_param);
			
			paint_avgline.setARGB(255, 255, 165, 0);
			canvas.drawCircle(startX + cell_width / 3 + offset_x *2, startY1 - offset_y * 2, 7, paint_avgline);
			
			double price10 = selectedBean.getAvgPrice10();
			if(price10 > 0)
				text = "MA10 " + String.format("%.2f", price10);
			else
				text = "MA10 --";
			canvas.drawText(text, startX + cell_width / 3 + offset_x *5, text_y, paint_param);
			
			paint_avgline.setARGB(255, 128, 0, 128);
			canvas.drawCircle(startX + cell_width * 2 / 3 + offset_x *2, startY1 - offset_y * 2, 7, paint_avgline);
			
			double price30 = selectedBean.getAvgPrice30();
			if(price30 > 0)
				text = "MA30 " + String.format("%.2f", price30);
			else
				text = "MA30 --";
			canvas.drawText(text, startX + (cell_width * 2 / 3 + offset_x *5), text_y, paint_param);
		}
	}
	/**
	 * 计算框图尺寸
	 */
	private void calFrame() {
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		// KLINE layout as fractions of the view: a top margin of height/12, a price box of
		// height/2, a gap of height/12 and a volume box of height/4. Horizontally, the box starts
		// at width/12 and is 9/10 of the width wide.
		if (type == TYPE.KLINE) {
			cell_width = width * 9 / 10;
			// 单元长宽
			price_cell_height = height / 8;
			volume_cell_height = height / 4;
			// 四点坐标
			startX = width / 12;
			endX = startX + cell_width;
			startY1 = height / 12;
			endY1 = startY1 + price_cell_height * 4;
			startY2 = endY1 + height / 12;
			endY2 = startY2 + volume_cell_height;
			// 单点宽度
			point_width = cell_width / (visibleSize * 5 + 1);
			// 文字间距
			offset_x = 5;
			offset_y = 10;
			// 触摸区域
			rectF = new RectF(startX, startY1, endX, endY2);
		} else {
			// LINE uses four columns of 5/24 width each, so the box spans width/12 to 11/12 of the
			// width; its volume box is two cells (height/4) tall.
			cell_width = width * 5 / 24;
			// 单元长宽
			price_cell_height = height / 8;
			volume_cell_height = height / 8;
			// 四点坐标
			startX = width / 12;
			endX = startX + cell_width * 4;
			startY1 = height / 12;
			endY1 = startY1 + price_cell_height * 4;
			startY2 = endY1 + height / 12;
			endY2 = startY2 + volume_cell_height * 2;
			// 单点宽度
			point_width = cell_width * 4 / 240;
			// 文字间距
			offset_x = 5;
			offset_y = 5;
			// 触摸区域
			rectF = new RectF(startX, startY1, endX, endY2);
		}
	}
	/**
	 * 计算最大值最小值
	 */
	private void calData() {

		// KLINE takes the window ending at currentLastItem and scans it for its own range and
		// volume. With 200 items and visibleSize 60, currentLastItem 199 shows items 140 to 199,
		// and currentLastItem 30 shows items 0 to 30.
		if (type == TYPE.KLINE) {
			int i = ((currentLastItem - visibleSize + 1) >= 0) ? (currentLastItem - visibleSize + 1) : 0;
			visible_list = list.subList(i, currentLastItem + 1);
			// getHighPrice must run before getLowPrice, which starts its search from highPrice.
			highPrice = getHighPrice();
			lowPrice = getLowPrice();
			highVolume = getHighVolume();
		} else {
			// LINE takes the range from the bean, then widens whichever side is closer to the
			// previous close so the close sits exactly in the middle: close 10, high 10.5 and low
			// 9.8 give a low of 9.5.
			highPrice = bean.getHighPrice();
			lowPrice = bean.getLowPrice();
			preClosePrice = bean.getPrevClosePrice();
			highVolume = bean.getHighVolume();
			
			if(highPrice - preClosePrice > preClosePrice - lowPrice){
				lowPrice = preClosePrice * 2 -highPrice;
			} else {
				highPrice = preClosePrice * 2 - lowPrice;
			}
		}
	}
	
	/**
	 * Linear map from price to y: lowPrice lands on endY1 and highPrice four price cells higher,
	 * at startY1. With endY1 500, price_cell_height 100 and a range of 9.5 to 10.5, a price of 10
	 * gives y 300.
	 */
	private float calLine(double value) {
		
		double scale = (value - lowPrice) / (highPrice - lowPrice);
		return (float) (endY1 - price_cell_height * 4 * scale);
	}
	
	/**
	 * Highest value in the visible window across the high price and the three moving averages,
	 * starting from 0.
	 */
	private double getHighPrice() {
		double price = 0;
		for (TimePointBean bean : visible_list) {
			if (bean.getHighPrice() > price) {
				price = bean.getHighPrice();
			}
			if (bean.getAvgPrice5() > price) {
				price = bean.getAvgPrice5();
			}
			if (bean.getAvgPrice10() > price) {
				price = bean.getAvgPrice10();
			}
			if (bean.getAvgPrice30() > price) {
				price = bean.getAvgPrice30();
			}
		}
		return price;
	}

	/**
	 * Lowest non-negative value across low price and moving averages, starting from highPrice so
	 * the result never exceeds the high. Negative values are passed over, the same test
	 * onDrawAvgPrice uses to skip segments.
	 */
	private double getLowPrice() {
		double price = highPrice;
		for (TimePointBean bean : visible_list) {
			double lowPrice = bean.getLowPrice();
			double price5 = bean.getAvgPrice5();
			double price10 = bean.getAvgPrice10();
			double price30 = bean.getAvgPrice30();
			if (lowPrice < price && lowPrice >= 0) {
				price = lowPrice;
			}
			if (price5 < price && price5 >= 0) {
				price = price5;
			}
			if (price10 < price && price10 >= 0) {
				price = price10;
			}
			if (price30 < price && price30 >= 0) {
				price = price30;
			}
		}
		return price;
	}

	/**
	 * Largest volume in the visible window; it is the full-scale mark for KLINE volume bars and
	 * the volume label.
	 */
	private double getHighVolume() {
		double volume = 0;
		for (TimePointBean bean : visible_list) {
			if (bean.getVolume() > volume) {
				volume = bean.getVolume();
			}
		}
		return volume;
	}

	/**
	 * Consumes every event so later MOVE and UP events keep arriving; with an empty or missing
	 * list, touches are ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(list == null || list.size() == 0) {
			return true;
		}
		// LINE has no drag or zoom: every event except UP inside the chart selects the point under
		// the finger, and UP clears the selection and tells the listener.
		if(type == TYPE.LINE) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				mode = MODE.NONE;
				if(onTimeChangeListener != null) {
					onTimeChangeListener.onTimeCancel();
				}
				invalidate();
				return true;
			}
			float x = event.getX();
			float y = event.getY();
			if(rectF.contains(x, y)){
				mode = MODE.SCAN;
				// x minus startX over point_width gives the slot index; point_width 3 and x 100 px
				// past startX select point 33. Past the last point, the index and crosshair snap
				// to the final point, and since rectF starts at startX the index is never
				// negative.
				timePoint = (int) ((x - startX) / point_width);
				current_x = x;
				if(timePoint>=list.size()){
					timePoint = list.size() - 1;
					current_x = startX + timePoint * point_width;
				}
				if(onTimeChangeListener != null) {
					onTimeChangeListener.onTimeChange(list.get(timePoint));
					invalidate();
				}
			}
			
		} else {
			switch (event.getAction()) {
			// A press schedules the long-press check and picks the candle under the finger, (x -
			// startX) / point_width / 5, clamped to the visible window.
			case MotionEvent.ACTION_DOWN:
				if (longPressRunnable != null) {
					removeCallbacks(longPressRunnable);
					checkForLongPress(event.getX(), event.getY());
				}
				if(event.getPointerCount() == 1){
					mode = MODE.DRAG;
				}
				if(event.getPointerCount() == 2){
					mode = MODE.ZOOM;
					beforeLength = getDistance(event);
				}
				current_x = event.getRawX();
				touch_x = event.getX();
				timePoint = (int) ((touch_x - startX) / point_width / 5);
				if(timePoint >= visible_list.size()){
					timePoint = visible_list.size() - 1;
				}else if(timePoint < 0) {
					timePoint = 0;
				}
				
				break;
			// A second finger cancels the pending long press and starts pinch zoom from the
			// current finger distance.
			case MotionEvent.ACTION_POINTER_2_DOWN:
				if (longPressRunnable != null) {
					removeCallbacks(longPressRunnable);
				}
				if(event.getPointerCount() == 2){
					mode = MODE.ZOOM;
					beforeLength = getDistance(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// After a long press, moving selects the candle under the finger and snaps
				// current_x to its wick centre.
				if (mode == MODE.SCAN){
					float x = event.getX();
					float y = event.getY();
					if(rectF.contains(x, y)){
						timePoint = (int) ((x - startX) / point_width / 5);
						if(timePoint >= visible_list.size()){
							timePoint = visible_list.size() - 1;
						}else if(timePoint < 0) {
							timePoint = 0;
						}
						current_x = startX + (timePoint * 5 + 3) * point_width;
						if(onTimeChangeListener != null) {
							onTimeChangeListener.onTimeChange(visible_list.get(timePoint));
						}
					}

				}
				else if (mode == MODE.DRAG) {
					// Dragging shifts the window by the x difference divided by twice point_width.
					// Moving 40 px left with point_width 2 adds 10 to currentLastItem, showing
					// newer candles; moves of 5 px or less keep the long press pending.
					if (Math.abs(touch_x - current_x) > 5) {
						if (longPressRunnable != null) {
							removeCallbacks(longPressRunnable);
						}
						currentLastItem = (int) (currentLastItem + (touch_x - current_x) / point_width / 2);
						// These clamps keep a full window when possible and stay inside the list:
						// below visibleSize the index moves to visibleSize - 1, past the end to
						// the last index, and it never goes below 0.
						if (currentLastItem < visibleSize) {
							currentLastItem = visibleSize - 1;
						}
						if (currentLastItem >= list.size()) {
							currentLastItem = list.size() - 1;
						}
						if (currentLastItem < 0) {
							currentLastItem = 0;
						}
					}
					// The pair steps forward so the next move measures only the new motion.
					touch_x = current_x;
					current_x = event.getRawX();
				} else if(mode == MODE.ZOOM){
					if (longPressRunnable != null) {
						removeCallbacks(longPressRunnable);
					}
					if(event.getPointerCount() == 2){
						afterLength = getDistance(event);
						float gapLength = afterLength - beforeLength;
						if (Math.abs(gapLength) > 5) {
							// visibleSize scales by the ratio of old to new finger distance, so
							// spreading the fingers shows fewer candles: 60 becomes 40 when the
							// distance grows from 200 to 300. The result is truncated to int and
							// held between 20 and 180, and reaching 180 also jumps to the newest
							// candle.
							visibleSize *= (beforeLength / afterLength);
							if (currentLastItem < visibleSize) {
								currentLastItem = visibleSize - 1;
							}
							if (currentLastItem >= list.size()) {
								currentLastItem = list.size() - 1;
							}
							if (visibleSize < 20) {
								visibleSize = 20;
							}
							if (visibleSize > 180) {
								visibleSize = 180;
								currentLastItem = list.size() - 1;
							}
						}
						// The base distance is updated on every two-finger move, so changes of 5
						// px or less are dropped rather than accumulated.
						beforeLength = afterLength;
					}
				}
				
				break;
			// Lifting the second finger ends the zoom; the remaining finger does nothing until the
			// next press.
			case MotionEvent.ACTION_POINTER_2_UP:
				mode = MODE.NONE;
				break;
			// Lifting the last finger cancels a pending long press, hides the crosshair and
			// notifies the listener.
			case MotionEvent.ACTION_UP:
				removeCallbacks(longPressRunnable);
				mode = MODE.NONE;
				if(onTimeChangeListener != null) {
					onTimeChangeListener.onTimeCancel();
				}
				break;
			}
		}
		
		invalidate();
		return true;
	}
	
	/**
	 * Posts the long-press runnable after 300 ms; a move beyond the drag threshold, a second
	 * finger or a release before then removes it.
	 */
	void checkForLongPress(float x, float y) {
		longPressRunnable.setPressLocation(x, y);
		postDelayed(longPressRunnable, 300);
	}

	private class LongPressRunnable implements Runnable {
		private int x;
		private int y;

		public void setPressLocation(float x, float y) {
			this.x = (int) x;
			this.y = (int) y;
		}

		/**
		 * Switches to SCAN and reports the candle picked on press, so later moves drag the
		 * crosshair instead of scrolling.
		 */
		@Override
		public void run() {
			mode = MODE.SCAN;
			invalidate();
			if(onTimeChangeListener != null) {
				onTimeChangeListener.onTimeChange(visible_list.get(timePoint));
			}
		}
	}

	public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
		this.onTimeChangeListener = onTimeChangeListener;
	}

	/**
	 * Distance between the first two pointers; callers use it only when two pointers are down.
	 */
	float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Receives the point under the crosshair as it moves, and a cancel when the finger lifts.
	 */
	public interface OnTimeChangeListener {
		void onTimeChange(TimePointBean timePointBean);
		void onTimeCancel();
	}
}
