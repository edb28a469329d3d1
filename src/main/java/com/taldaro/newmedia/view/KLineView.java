/*
 * Draws a daily candlestick chart with a volume panel below it and three moving-average lines. All
 * sizes come from the screen width. setData loads the points and works out the labelled price
 * range. onDraw then runs a small phase machine kept in order: phase 0 fades the grid in, phase 1
 * reveals one more candle per frame, and phase 2 draws the whole chart plus either the touch
 * crosshair or the last point's averages. The touch listener turns a finger's x into a point
 * index, stores it in fields that onDraw reads, notifies the listener and asks for a redraw. Every
 * price passes through cal to become a y coordinate in the upper panel.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;

import java.util.List;

public class KLineView extends View {
	
	/**
	 * Set only by setData; the touch listener reads its list again to bound and report the
	 * selected point.
	 */
	private TimeShareBean bean;
	/**
	 * Stored at the start of each onDraw so the helper methods draw on the current frame's canvas;
	 * it is only meaningful during that call.
	 */
	private Canvas canvas;
	private Paint paint_frame;
	private TextPaint paint_font;
	private Paint paint_line;
	private Paint paint_kline;
	private Paint paint_timeline;
	private Paint paint_avgline;
	
	private float windows_width;
	/**
	 * Drawing phase 0, 1 or 2; while it is below 2, onDraw requests another frame so the animation
	 * keeps running.
	 */
	private int order = 0;
    /**
     * Grid alpha for phase 0, raised by 5 per frame, so going from 0 to 255 takes 51 frames.
     */
    private int alpha = 0;
    private float cell_width;          //图中小方格宽度
    private float cell_height;         //图中小方格高度
    /**
     * Each point gets 3 units: one unit of gap, a body over units 3i+1 to 3i+3, and the wick at
     * 3i+2. With 181 units, 60 points end at unit 180, inside the panel.
     */
    private float point_width;  //单位宽度，每根K线占3个单位
    /**
     * Together with the next fields, the bounds of the two panels: prices from startY1 to endY1 (4
     * cells tall) and volume from startY2 to endY2 (2 cells tall), sharing startX and endX.
     */
    private float startX;
    private float startY1;
    private float endX;
    private float endY1;
    private float startY2;
    private float endY2;
    /**
     * Number of candles drawn so far in phase 1.
     */
    private int index = 1;
    

	private double highPrice;	//最高价
	private double lowPrice;	//最低价
	private double highVolume;	//最大成交量
	private double midPrice;
	/**
	 * Top and bottom values of the price axis, so cal maps them to startY1 and endY1.
	 */
	private double highMarkedPrice;
	private double lowMarkedPrice;
	private List<TimePointBean> list;
    /**
     * Written by the touch listener; when true, phase 2 draws the crosshair and the selected
     * point's averages instead of the last point's.
     */
    private boolean timeSelected = false;
    private int timePoint;	//选中时间点下标
    private float currentX;
    
    private OnTimeChangedListener onTimeChangedListener;
    
    public KLineView(Context context, AttributeSet attrs){
		super(context, attrs);
	    init(context);
	    setOnTouchListener(new TouchListener());
	    setWillNotDraw(false);
	}

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        // The extra 80 pixels below the volume panel make room for the axis labels drawn at
        // endY2+20 and the trading days at endY2+40.
        setMeasuredDimension((int) windows_width, (int)endY2+80);  
    } 
    
    /**
     * 设置在分时线上的时间切换监听器
     * @param onTimeChangedListener 时间切换监听器
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener){
    	this.onTimeChangedListener = onTimeChangedListener;
    }
    
	public void setData(TimeShareBean bean){
		this.bean = bean;
		this.list = bean.getList();
		this.highPrice = bean.getHighPrice();
		this.lowPrice = bean.getLowPrice();
		double tmpavghighPrice = bean.getHighAvgPrice();
		double tmpavglowPrice = bean.getLowAvgPrice();
		// The axis is centred on the middle of the averages' range and widened by 5/4. For
		// example, average high 12 and average low 8 give mid 10, an axis top of 12.5 and a bottom
		// of 7.5, so the averages fill the middle 80% of the panel. Candle highs and lows outside
		// this range map above or below the panel.
		this.midPrice = (tmpavghighPrice+tmpavglowPrice)/2;
		this.highMarkedPrice = (tmpavghighPrice-midPrice)*5/4 + midPrice;
		this.lowMarkedPrice = midPrice - (midPrice-tmpavglowPrice)*5/4;
		this.highVolume = bean.getHighVolume();
		// Jumping straight to phase 2 skips the fade and the reveal. invalidate only schedules a
		// redraw, so resetting index after it still takes effect before that draw.
		this.order = 2;
		invalidate();
		index = 1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		switch(order){
        	case 0:        //绘制窗口
                try {
                	// Phase 0 paints only the fading grid; it moves on once the grid is opaque and
                	// a bean is present.
                	canvas.drawColor(Color.WHITE);
        			onDrawFrame(alpha);
        			if (alpha < 255)
        				alpha+=5;
        			else if(bean!=null)
        				order++;
                    // Pauses 10 ms per frame to pace the fade.
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        	case 1:       //绘制文字  初始化动画
                canvas.drawColor(Color.WHITE);
                onDrawFrame(255);
                onDrawText();
                onDrawKLine(index);
                onDrawAvgPrice(index);

                // Reveals one more candle each frame until all points are shown, then moves to the
                // static phase.
                if (index<list.size()) {
        			index++;
        		}else{
        			order++;
        		}
                break;
        	case 2:
                canvas.drawColor(Color.WHITE);
                onDrawFrame(255);
                onDrawText();
                onDrawKLine(list.size());
                onDrawAvgPrice(list.size());
        		// The bound check keeps a stale timePoint from indexing past the end of a shorter
        		// list loaded later.
        		if (timeSelected && timePoint < bean.getList().size()) {
					onDrawTimeLine();
				}else{
					onDrawLastMA();
				}
        }
		// Phases 0 and 1 keep scheduling frames; phase 2 redraws only when data or a touch calls
		// invalidate.
		if (order<2)
			invalidate();
	}
	
    private void init(Context context){ 
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windows_width = wm.getDefaultDisplay().getWidth();
    	// Layout from the screen width. For example, at 1080 px the cell is 877.5 by 87.75, startX
    	// is about 154.3 and endX about 1031.8. The price panel runs from y 50 to 401, the volume
    	// panel from 451 to 626.5, and point_width is about 4.85.
    	cell_width = 13*windows_width/16;
    	cell_height = cell_width/10;
    	startX = windows_width/7;
    	startY1 = 50;
    	endX = startX + cell_width;
    	endY1 = startY1 + 4*cell_height;
    	startY2 = endY1 + 50;
    	endY2 = startY2 + 2*cell_height;
    	point_width = cell_width/181;
    	
    	paint_frame = new Paint();
    	paint_font = new TextPaint();
    	paint_line = new Paint();
    	paint_kline = new Paint();
    	paint_timeline = new Paint();
    	paint_avgline = new Paint();
    }
    
    /**
     * Draws both panel outlines, then dashed lines at the inner cell boundaries: three in the
     * price panel and one in the volume panel.
     */
    private void onDrawFrame(int alpha){
    	paint_frame.setARGB(alpha, 200, 200, 200);
        paint_frame.setStrokeWidth(2);
        paint_frame.setStyle(Paint.Style.STROKE);
        
    	canvas.drawRect(startX, startY1, endX, endY1, paint_frame);        //第一个方格
    	canvas.drawRect(startX, startY2, endX, endY2, paint_frame);        //第二个方格
    	paint_frame.setARGB(alpha, 210, 210, 210);
    	paint_frame.setStrokeWidth(2);
    	PathEffect effect = new DashPathEffect(new float[]{2,2},1);
    	paint_frame.setPathEffect(effect);
    	for(int i=1;i<=3;i++)
        	canvas.drawLine(startX, (startY1 + cell_height*i), endX, (startY1 + cell_height*i), paint_frame);          
        canvas.drawLine(startX, (startY2 + cell_height), endX, (startY2 + cell_height), paint_frame);
        // The paint is reused on the next call, whose outlines are drawn before the dash is set,
        // so the effect must be cleared here or they would come out dashed.
        paint_frame.setPathEffect(null);
    }
    
    private void onDrawKLine(int n){
    	paint_kline.setStrokeWidth(2) ;
    	paint_kline.setAntiAlias(true);
    	paint_kline.setStyle(Paint.Style.FILL);
    	boolean highMarked = false, lowMarked = false;
    	for(int i=0;i<n;i++){
    		TimePointBean b = list.get(i);
    		// A close at or above the open is drawn red, a lower close green. The body's top edge
    		// is the higher price because cal gives higher prices smaller y values.
    		if (b.getOpenPrice() <= b.getNewPrice()) {
    			paint_kline.setARGB(255, 255, 0, 0);
				canvas.drawRect(startX+(3*i+1)*point_width,
							cal(b.getNewPrice()),
							startX+(3*(i+1))*point_width,
							cal(b.getOpenPrice()),
							paint_kline);
				//绘制竖线
				canvas.drawLine(startX+(3*i+2)*point_width, 
								cal(b.getHighPrice()), 
								startX+(3*i+2)*point_width, 
								cal(b.getLowPrice()), 
								paint_kline);
			}else{
    			paint_kline.setARGB(255, 50, 200, 50);
				canvas.drawRect(startX+(3*i+1)*point_width,
							cal(b.getOpenPrice()),
							startX+(3*(i+1))*point_width,
							cal(b.getNewPrice()),
							paint_kline);
				//绘制竖线
				canvas.drawLine(startX+(3*i+2)*point_width, 
								cal(b.getHighPrice()), 
								startX+(3*i+2)*point_width, 
								cal(b.getLowPrice()), 
								paint_kline);
			}
    		// The bar height is this volume's share of the highest volume, times two cells, and it
    		// grows up from the panel bottom. Half of highVolume gives a bar one cell tall.
    		float tmp = (float) (2*cell_height*b.getVolume()/highVolume);
    		canvas.drawRect(startX+(3*i+1)*point_width, 
					endY2 - tmp, 
					startX+(3*(i+1))*point_width, 
					endY2, 
					paint_kline);
    		// High and low markers are drawn only when the full list is drawn, so they do not
    		// appear during the reveal.
    		if (n == list.size()) {
    			paint_kline.setARGB(255, 150, 150, 150);
    			paint_font.setARGB(255, 150, 150, 150);
    			int tmp1;
    			// Text size and arrow size step with screen width in three tiers.
    			if (windows_width > 1000) {
					paint_font.setTextSize(35);
					paint_font.setStrokeWidth(6);
					tmp1 = 10;
				}else if(windows_width >480){
					paint_font.setTextSize(25);
					paint_font.setStrokeWidth(5);
					tmp1 = 7;
				}else{
					paint_font.setTextSize(14);
					paint_font.setStrokeWidth(4);
					tmp1 = 4;
				}
    			// Exact equality with the stored extreme. The flag means only the first matching
    			// point gets a marker, even if several share the same high.
    			if (!highMarked && b.getHighPrice()==highPrice) {
					// Points in the left half get an arrow and label pointing right, and
					// right-half points point left, so the label stays on the chart. Two short
					// strokes form an arrowhead tip tmp1 pixels above the wick top, and a 100 px
					// leader ends at the text.
					if (i<=n/2) {
						canvas.drawLine(startX+(3*i+2)*point_width+2*tmp1, 
										cal(highPrice),
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						canvas.drawLine(startX+(3*i+2)*point_width+2*tmp1, 
										cal(highPrice)-2*tmp1,
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						canvas.drawLine(startX+(3*i+2)*point_width+100, 
										cal(highPrice)-tmp1,
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						canvas.drawText(String.format("%.2f", highPrice), 
										startX+(3*i+2)*point_width+100, 
										cal(highPrice),
										paint_font);
					}else{
						canvas.drawLine(startX+(3*i+2)*point_width-2*tmp1, 
										cal(highPrice),
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						canvas.drawLine(startX+(3*i+2)*point_width-2*tmp1, 
										cal(highPrice)-2*tmp1,
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						canvas.drawLine(startX+(3*i+2)*point_width-100, 
										cal(highPrice)-tmp1,
										startX+(3*i+2)*point_width,
										cal(highPrice)-tmp1,
										paint_kline);
						// Shifting left by the text's width makes the label end where the leader
						// begins.
						canvas.drawText(String.format("%.2f", highPrice), 
								startX+(3*i+2)*point_width - 100 - Layout.getDesiredWidth(String.format("%.2f", highPrice), paint_font), 
								cal(highPrice),
								paint_font);
					}
					highMarked = true;
				}
    			// Mirror image of the high marker: the tip sits tmp1 below the wick bottom, and
    			// the text baseline sits 2*tmp1 below the low so the text hangs under the leader.
    			if (!lowMarked && b.getLowPrice()==lowPrice) {
    				if (i<=n/2) {
    					canvas.drawLine(startX+(3*i+2)*point_width+2*tmp1, 
    								cal(lowPrice),
    								startX+(3*i+2)*point_width,
    								cal(lowPrice)+tmp1,
    								paint_kline);
    					canvas.drawLine(startX+(3*i+2)*point_width+2*tmp1, 
    								cal(lowPrice)+2*tmp1,
    								startX+(3*i+2)*point_width,
    								cal(lowPrice)+tmp1,
    								paint_kline);
    					canvas.drawLine(startX+(3*i+2)*point_width+100, 
    								cal(lowPrice)+tmp1,
    								startX+(3*i+2)*point_width,
    								cal(lowPrice)+tmp1,
    								paint_kline);
    					canvas.drawText(String.format("%.2f", lowPrice), 
    								startX+(3*i+2)*point_width+100, 
    								cal(lowPrice)+tmp1*2,
    								paint_font);
					}else{
						canvas.drawLine(startX+(3*i+2)*point_width-2*tmp1, 
	    								cal(lowPrice),
	    								startX+(3*i+2)*point_width,
	    								cal(lowPrice)+tmp1,
	    								paint_kline);
	    					canvas.drawLine(startX+(3*i+2)*point_width-2*tmp1, 
	    								cal(lowPrice)+2*tmp1,
	    								startX+(3*i+2)*point_width,
	    								cal(lowPrice)+tmp1,
	    								paint_kline);
	    					canvas.drawLine(startX+(3*i+2)*point_width-100, 
	    								cal(lowPrice)+tmp1,
	    								startX+(3*i+2)*point_width,
	    								cal(lowPrice)+tmp1,
	    								paint_kline);
	    					canvas.drawText(String.format("%.2f", lowPrice), 
	    								startX+(3*i+2)*point_width - 100 - Layout.getDesiredWidth(String.format("%.2f", lowPrice), paint_font), 
	    								cal(lowPrice)+tmp1*2,
	    								paint_font);
					}
					lowMarked = true;
				}
			}
    	}
    }
    
    private void onDrawText(){
    	float tmp,tmp1;
    	
    	//绘制左侧价格
    	if (windows_width > 1000) {
			paint_font.setTextSize(30);
			paint_font.setStrokeWidth(6);
		}else if(windows_width >480){
			paint_font.setTextSize(22);
			paint_font.setStrokeWidth(5);
		}else{
			paint_font.setTextSize(14);
			paint_font.setStrokeWidth(4);
		}
    	paint_font.setARGB(255, 150, 150, 150);
    	// Five price labels, one per grid line, stepping down by a quarter of the axis range. With
    	// the 12.5 to 7.5 axis they read 12.50, 11.25, 10.00, 8.75 and 7.50. Each is right-aligned
    	// 2 px left of startX, with its baseline 20 px below its line.
    	String tmpstr = String.format("%.2f", highMarkedPrice);
    	tmp1 = Layout.getDesiredWidth(tmpstr, paint_font)+2;
    	canvas.drawText(tmpstr, startX - tmp1, startY1+20, paint_font);
    	tmpstr = String.format("%.2f", midPrice + (highMarkedPrice-lowMarkedPrice)/4);
    	tmp1 = Layout.getDesiredWidth(tmpstr, paint_font) + 2;
    	canvas.drawText(tmpstr, 
    			startX - tmp1, 
    			startY1 + cell_height + 20, 
    			paint_font);
    	tmpstr = String.format("%.2f", midPrice);
    	tmp1 = Layout.getDesiredWidth(tmpstr, paint_font) + 2;
    	canvas.drawText(tmpstr, 
    			startX - tmp1, 
    			startY1 + 2*cell_height + 20, 
    			paint_font);
    	tmpstr = String.format("%.2f", midPrice - (highMarkedPrice-lowMarkedPrice)/4);
    	tmp1 = Layout.getDesiredWidth(tmpstr, paint_font) + 2;
    	canvas.drawText(tmpstr, 
    			startX - tmp1, 
    			startY1 + 3*cell_height + 20, 
    			paint_font);
    	tmpstr = String.format("%.2f", lowMarkedPrice);
    	tmp1 = Layout.getDesiredWidth(tmpstr, paint_font) + 2;
    	canvas.drawText(tmpstr, 
    			startX - tmp1, 
    			endY1 + 20, 
    			paint_font);
    	
    	//绘制左下角手数
    	tmp1 = Layout.getDesiredWidth(highVolume+"", paint_font) + 2;
    	canvas.drawText(highVolume+"", startX - tmp1, startY2+20, paint_font);
    	tmp1 = Layout.getDesiredWidth(String.format("%.2f", highVolume/2.0), paint_font) + 2;
    	canvas.drawText(String.format("%.2f", highVolume/2.0), 
    			startX - tmp1, 
    			startY2 + cell_height + 20, 
    			paint_font);
    	tmp1 = Layout.getDesiredWidth("(万手)0", paint_font) + 2;
    	canvas.drawText("(万手)0", 
    			startX - tmp1, 
    			endY2 + 20, 
    			paint_font);
    	
    	//绘制起止交易日
    	canvas.drawText(list.get(0).getTradingDay(), startX, endY2+40, paint_font);
    	tmp1 = Layout.getDesiredWidth(list.get(list.size()-1).getTradingDay(), paint_font);
    	canvas.drawText(list.get(list.size()-1).getTradingDay(), endX - tmp1, endY2+40, paint_font);
    	
    	//绘制均线标志
    	if (windows_width > 1000) {
			paint_font.setTextSize(30);
			paint_font.setStrokeWidth(6);
		}else if(windows_width >480){
			paint_font.setTextSize(22);
			paint_font.setStrokeWidth(5);
		}else{
			paint_font.setTextSize(14);
			paint_font.setStrokeWidth(4);
		}
    	paint_font.setARGB(255, 0, 0, 255);
		canvas.drawText("MA5: ", startX, startY1 - 20, paint_font);
		paint_font.setARGB(255, 255, 165, 0);
		// The MA10 label ends at the horizontal centre, where the MA10 value is drawn later.
		tmp = Layout.getDesiredWidth("MA10: ", paint_font);
		canvas.drawText("MA10: ", startX + cell_width/2 - tmp, startY1 - 20, paint_font);
		paint_font.setARGB(255, 128, 0, 128);
		// The MA30 label is placed by the width of a sample label plus value, so the value drawn
		// at endX minus the width of "00.00" follows it.
		tmp = Layout.getDesiredWidth("MA30: 00.00", paint_font);
		canvas.drawText("MA30: ", endX - tmp, startY1 - 20, paint_font);
    	
    }
    
    private void onDrawTimeLine(){
    	float tmp;
    	
    	paint_timeline.setARGB(255, 180, 180, 180);
    	paint_timeline.setStrokeWidth(3);
		// The vertical line follows the finger across both panels; the horizontal line marks the
		// selected point's close.
		canvas.drawLine(currentX, startY1, currentX, endY1, paint_timeline);
	    canvas.drawLine(currentX, startY2, currentX, endY2, paint_timeline);
	    float currentY = cal(list.get(timePoint).getNewPrice());
	    canvas.drawLine(startX, currentY, endX, currentY, paint_timeline);
	    
	    //绘制均线
	    if (windows_width > 1000) {
			paint_font.setTextSize(30);
			paint_font.setStrokeWidth(6);
		}else if(windows_width >480){
			paint_font.setTextSize(22);
			paint_font.setStrokeWidth(5);
		}else{
			paint_font.setTextSize(14);
			paint_font.setStrokeWidth(4);
		}
    	paint_font.setARGB(255, 0, 0, 255);
		tmp = Layout.getDesiredWidth("MA5: ", paint_font);
		double tmpd = list.get(timePoint).getAvgPrice5();
		// A negative average is shown as "--" instead of a number.
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					startX + tmp, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
					startX + tmp, 
					startY1 - 20, 
					paint_font);
		}
		paint_font.setARGB(255, 255, 165, 0);
		tmpd = list.get(timePoint).getAvgPrice10();
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					startX + cell_width/2, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
					startX + cell_width/2, 
					startY1 - 20, 
					paint_font);
		}
		paint_font.setARGB(255, 128, 0, 128);
		tmpd = list.get(timePoint).getAvgPrice30();
		tmp = Layout.getDesiredWidth("00.00", paint_font);
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					endX - tmp, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
					endX - tmp, 
					startY1 - 20, 
					paint_font);
		}
	    
	    Log.e("time", list.get(timePoint).getTradingDay());
	    Log.e("high", list.get(timePoint).getHighPrice()+"");
	    Log.e("low", list.get(timePoint).getLowPrice()+"");
    }

    /**
     * Fills the legend values for the last point when nothing is selected, using the same
     * positions as onDrawTimeLine.
     */
    private void onDrawLastMA(){
    	float tmp;
    	//绘制均线
    	if (windows_width > 1000) {
			paint_font.setTextSize(30);
			paint_font.setStrokeWidth(6);
		}else if(windows_width >480){
			paint_font.setTextSize(22);
			paint_font.setStrokeWidth(5);
		}else{
			paint_font.setTextSize(14);
			paint_font.setStrokeWidth(4);
		}
    	tmp = Layout.getDesiredWidth("MA5: ", paint_font);
    	TimePointBean b = list.get(list.size()-1);
    	paint_font.setARGB(255, 0, 0, 255);
		double tmpd = b.getAvgPrice5();
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					startX + tmp, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
						startX + tmp, 
					startY1 - 20, 
					paint_font);
		}
    	
		paint_font.setARGB(255, 255, 165, 0);
		tmpd = b.getAvgPrice10();
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					startX + cell_width/2, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
					startX + cell_width/2, 
					startY1 - 20, 
					paint_font);
		}
		paint_font.setARGB(255, 128, 0, 128);
		tmpd = b.getAvgPrice30();
		tmp = Layout.getDesiredWidth("00.00", paint_font);
		if (tmpd >= 0) {
			canvas.drawText(String.format("%.2f", tmpd), 
					endX - tmp, 
					startY1 - 20, 
					paint_font);
		}else{
			canvas.drawText("--", 
					endX - tmp, 
					startY1 - 20, 
					paint_font);
		}
    }
    
    /**
     * 绘制均线
     * @param n 绘制的点数
     */
    private void onDrawAvgPrice(int n){
    	// Each segment is added as its own moveTo and lineTo, so a pair with a negative average
    	// leaves a gap instead of joining across it. Segments run between wick centres, and n
    	// below 2 draws nothing.
    	double last,news;
    	paint_avgline.setStrokeWidth(2);
    	paint_avgline.setAntiAlias(true);
    	paint_avgline.setStyle(Paint.Style.STROKE);
    	Path path_5ma = new Path();
    	Path path_10ma = new Path();
    	Path path_30ma = new Path();

    	for(int i=1; i<n; i++){
    		last = list.get(i-1).getAvgPrice5();
    		news = list.get(i).getAvgPrice5();
    		if (last>=0 && news>=0) {
				path_5ma.moveTo(startX+(3*(i-1)+2)*point_width, cal(last));
				path_5ma.lineTo(startX+(3*i+2)*point_width, cal(news));
			}
    		
    		last = list.get(i-1).getAvgPrice10();
    		news = list.get(i).getAvgPrice10();
    		if (last>=0 && news>=0) {
				path_10ma.moveTo(startX+(3*(i-1)+2)*point_width, cal(last));
				path_10ma.lineTo(startX+(3*i+2)*point_width, cal(news));
			}
    		
    		last = list.get(i-1).getAvgPrice30();
    		news = list.get(i).getAvgPrice30();
    		if (last>=0 && news>=0) {
				path_30ma.moveTo(startX+(3*(i-1)+2)*point_width, cal(last));
				path_30ma.lineTo(startX+(3*i+2)*point_width, cal(news));
			}
    	}
    	paint_avgline.setARGB(255, 0, 0, 255);
    	canvas.drawPath(path_5ma, paint_avgline);
    	paint_avgline.setARGB(255, 255, 165, 0);
    	canvas.drawPath(path_10ma, paint_avgline);
    	paint_avgline.setARGB(255, 128, 0, 128);
    	canvas.drawPath(path_30ma, paint_avgline);
    }
    
    /**
     * Linear map from the marked price range to the price panel. With an axis of 7.5 to 12.5 at
     * 1080 px, price 10 gives tmp 0.5 and y = 401 - 175.5 = 225.5, and 12.5 gives y 50.
     */
    private float cal(double p){
    	float result;
    	double tmp;
    	tmp = (p-lowMarkedPrice)/(highMarkedPrice-lowMarkedPrice);
    	result = (float) (endY1 - 4*cell_height*tmp);
    	return result;
    }
    
	class TouchListener implements OnTouchListener{

		/**
		 * Built when the listener is created in the constructor, after init has set the bounds. It
		 * covers both panels and the gap between them.
		 */
		RectF rectF = new RectF(startX,
	    			startY1,
	    			endX,
	    			endY2);
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			// Lifting or cancelling clears the selection whatever the phase.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Lifting the finger drops the selection, so the last point's averages show again.
				timeSelected = false;
				invalidate();
			} else if (order == 2 && rectF.contains(x, y)) {
				timeSelected = true;
				// Truncates the distance from startX in 3-unit slots. At 1080 px, x = 300 gives
				// 145.7 / 4.85 / 3 ≈ 10.02, so point 10.
				timePoint = (int) ((x-startX)/point_width/3);
				currentX = x;
				// A touch past the last point snaps to that point, and the line moves to the start
				// of its slot.
				if (timePoint >= bean.getList().size()) {
					timePoint = bean.getList().size()-1;
					currentX = startX + timePoint*point_width*3;
				}

				if (onTimeChangedListener != null) {
					onTimeChangedListener.onTimeChanged(bean.getList().get(timePoint));
					invalidate();
				}
			}
	
			// Consuming every event keeps the move and up events coming to this listener.
			return true;
		}
	}
	
	/**
	 * Receives the point under the finger each time the selection is set by a touch.
	 */
	public interface OnTimeChangedListener {
		/**
		 * 时间切换响应函数
		 * @param timepoint 返回当前时间点的TimePointBean对象
		 */
		public void onTimeChanged(TimePointBean timepoint);
	}

}
