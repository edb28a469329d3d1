/*
 * Shows a landscape quote screen for one stock: a time-share or K-line chart plus price, change,
 * volume and turnover fields. Choosing a period sets lineTypeString and calls initData, which sets
 * the chart type and runs LineDataTasks on a new thread; a local "action_stock_refresh" broadcast
 * starts the same task. The task calls the getQuotation SOAP method and parses the JSON reply into
 * a TimeShareBean kept in the field for that period. It then sends message 0 to mHandler, which
 * resets the fields, gives the bean to the chart and refills the fields through displayData. Chart
 * touches call back through onTimeChange and onTimeCancel to show the touched point or the default
 * one.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.view.LandscapeLineView;
import com.taldaro.newmedia.view.SegmentView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LandScapeActivity extends Activity implements View.OnClickListener, LandscapeLineView.OnTimeChangeListener,
        SegmentView.OnSegmentViewClickListener {

	private TextView tv_nowprice, tv_change, tv_rate;

	private TextView tv_openprice, tv_precloseprice, tv_highprice, tv_lowprice;

	private TextView tv_volume, tv_turnover;

	private TextView tv_marketvalue, tv_avgprice;

	private SegmentView segment;

	private Button btn_line, btn_kline_day, btn_kline_week, btn_kline_month;

	private LandscapeLineView lineView;

	/**
	 * Selected period code: "01" is time-share, and "02", "03" and "04" are the day, week and
	 * month K-lines, matching the labels in onSegmentViewClick. Both the worker thread and the
	 * handler read it, so the chart shows whichever period is selected when the message is
	 * handled.
	 */
	private String lineTypeString = "01";

	/**
	 * One bean per period, kept across switches, so a period's earlier result stays until a later
	 * fetch for it parses successfully.
	 */
	private TimeShareBean timeShareBean, timeShareBean_rk, timeShareBean_zk, timeShareBean_yk;

	private String stock_code, stock_name, marketValue;

	public static final String NAMESPACE_FLEXDATACENTER = "http://ws.flex.quotes.example";
	public static final String URL_FLEXDATACENTER = "http://service.quotes.example/ws/FlexDataCenterService";

	/**
	 * getFlexWebServiceData joins the namespace and this method name with "#" to form the SOAP
	 * action.
	 */
	public static final String METHOD_FLEX = "getQuotation";

	private BroadcastReceiver stockdatachangeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landscape);

		// getStockTrend and getStockKLine read the first digit of stock_code to pick the market
		// parameter, so the launching intent is expected to carry it.
		stock_name = getIntent().getStringExtra("stock_name");
		stock_code = getIntent().getStringExtra("stock_code");
		marketValue = getIntent().getStringExtra("market_value");

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_stock_refresh");

		// Each broadcast starts a fresh fetch for whatever period is selected at that moment.
		stockdatachangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				new Thread(LineDataTasks).start();
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		broadcastManager.registerReceiver(stockdatachangeReceiver, intentFilter);

		initUI();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (lineView != null) {
			// Redraws the chart with its current data when the screen returns to the foreground.
			lineView.invalidate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(stockdatachangeReceiver);
	}

	private void initUI() {
		tv_nowprice = (TextView) findViewById(R.id.tv_nowprice);
		tv_change = (TextView) findViewById(R.id.tv_change);
		tv_rate = (TextView) findViewById(R.id.tv_rate);

		tv_highprice = (TextView) findViewById(R.id.tv_highprice);
		tv_lowprice = (TextView) findViewById(R.id.tv_lowprice);
		tv_precloseprice = (TextView) findViewById(R.id.tv_precloseprice);
		tv_openprice = (TextView) findViewById(R.id.tv_openprice);

		tv_volume = (TextView) findViewById(R.id.tv_volume);
		tv_turnover = (TextView) findViewById(R.id.tv_turnover);

		tv_marketvalue = (TextView) findViewById(R.id.tv_marketvalue);
		tv_avgprice = (TextView) findViewById(R.id.tv_avgprice);

		lineView = (LandscapeLineView) findViewById(R.id.landscapeLineView);

		segment = (SegmentView) findViewById(R.id.segment);

		// Chart touches come back through onTimeChange and onTimeCancel.
		lineView.setOnTimeChangeListener(this); // 监听事件传递

		segment.setOnSegmentViewClickListener(this);
		initData();

	}

	private void initData() {
		// The check only shows a toast and the fetch still starts; a failed call returns an empty
		// string, the parsers turn it into null, and the stored bean for that period is kept.
		if (!NetWork.checkActiveNetwork(this)) { // 当前网络不可用
			ToastUtil.showToast(this, getText(R.string.network_fail));
		}

		// The chart type is set before the fetch so the view already knows how to draw the bean it
		// later receives from mHandler.
		if (lineTypeString.equals("01")) {
			lineView.setType(LandscapeLineView.TYPE.LINE);// 线图
		}
		else {
			lineView.setType(LandscapeLineView.TYPE.KLINE);// K线图
		}

		new Thread(LineDataTasks).start();
	}

	/**
	 * 页面赋值
	 * 
	 * @param isKLine
	 * @param timepointBean
	 *            当前触摸点信息
	 */
	private void displayData(boolean isKLine, TimePointBean timepointBean) {

		// The bean is chosen from the period only when isKLine is true; a call with isKLine false
		// reads timeShareBean whatever period is selected.
		tv_marketvalue.setText(marketValue);

		TimeShareBean bean = timeShareBean;
		if ("01".equals(lineTypeString) || !isKLine) {
			bean = timeShareBean;
		} else {
			if ("02".equals(lineTypeString)) {
				bean = timeShareBean_rk;
			} else if ("03".equals(lineTypeString)) {
				bean = timeShareBean_zk;
			} else if ("04".equals(lineTypeString)) {
				bean = timeShareBean_yk;
			}
		}
		if (bean != null) {
			// Bean-level prices come first; a value of zero or below is shown as "--".
			tv_highprice.setText(bean.getHighPrice() > 0 ? String.format("%.2f", bean.getHighPrice()) : "--");
			tv_lowprice.setText(bean.getLowPrice() > 0 ? String.format("%.2f", bean.getLowPrice()) : "--");
			tv_openprice.setText(bean.getOpenPrice() > 0 ? String.format("%.2f", bean.getOpenPrice()) : "--");
			tv_precloseprice
					.setText(bean.getPrevClosePrice() > 0 ? String.format("%.2f", bean.getPrevClosePrice()) : "--");

			List<TimePointBean> list = bean.getList();
			if (list.size() > 0) {
				TimePointBean tpBean;
				// With no touched point, the last element of the list is shown.
				if (timepointBean == null) {
					tpBean = list.get(list.size() - 1);
				}
				else {
					tpBean = timepointBean;
				}
				tv_nowprice.setText(String.format("%.2f", tpBean.getNewPrice()));
				tv_change.setText(String.format("%.2f", tpBean.getChange()));
				double rate = tpBean.getChangePCT();
				// Time-share rates are scaled by 100 and K-line rates printed as they are, e.g.
				// 0.0123 becomes "1.23%" for time-share and 1.23 becomes "1.23%" for a K-line.
				tv_rate.setText(String.format("%.2f%%", isKLine ? rate : rate * 100));

				// A negative rate colours the three fields green; zero or positive colours them
				// red.
				if (rate < 0) {
					tv_nowprice.setTextColor(getResources().getColor(R.color.green));
					tv_change.setTextColor(getResources().getColor(R.color.green));
					tv_rate.setTextColor(getResources().getColor(R.color.green));
				}
				else {
					tv_nowprice.setTextColor(getResources().getColor(R.color.red));
					tv_change.setTextColor(getResources().getColor(R.color.red));
					tv_rate.setTextColor(getResources().getColor(R.color.red));
				}

				// For a K-line the touched bar's own prices replace the bean-level ones set above.
				if (isKLine) {
					tv_highprice.setText(tpBean.getHighPrice() > 0 ? String.format("%.2f", tpBean.getHighPrice()) : "--");
					tv_lowprice.setText(tpBean.getLowPrice() > 0 ? String.format("%.2f", tpBean.getLowPrice()) : "--");
					tv_openprice.setText(tpBean.getOpenPrice() > 0 ? String.format("%.2f", tpBean.getOpenPrice()) : "--");
					tv_precloseprice.setText(tpBean.getPreClosePrice() > 0 ? String.format("%.2f",
							tpBean.getPreClosePrice()) : "--");
				}
				tv_avgprice.setText(tpBean.getAvgPrice() > 0 ? String.format("%.2f", tpBean.getAvgPrice()) : "--");

				double volume;
				// K-line shows the bar's own volume and time-share shows the cumulative volume;
				// the parsers have already divided both by 100.
				if (isKLine) {
					volume = tpBean.getVolume();
				}
				else {
					volume = tpBean.getVolumeTotal();
				}

				// Units step at 10^4 and 10^8, e.g. 9500 prints "9500手", 25000 prints "2.50万手" and
				// 300000000 prints "3.00亿手".
				if (volume < 10000) {
					tv_volume.setText(String.format("%.0f手", volume));
				}
				else {
					if (volume < 100000000) {
						tv_volume.setText(String.format("%.2f万手", volume / 10000.0));
					}
					else {
						tv_volume.setText(String.format("%.2f亿手", volume / 100000000.0));
					}
				}

				// Same thresholds without the lot suffix and with one decimal below 10000, e.g.
				// 123456789 prints "1.23亿".
				double turnoverValue = tpBean.getTurnoverValue();
				if (turnoverValue < 10000) {
					tv_turnover.setText(String.format("%.1f", turnoverValue));
				}
				else {
					if (turnoverValue < 100000000) {
						tv_turnover.setText(String.format("%.2f万", turnoverValue / 10000.0));
					}
					else {
						tv_turnover.setText(String.format("%.2f亿", turnoverValue / 100000000.0));
					}
				}

			}

		}
	};

	/**
	 * 数据加载完成后刷新页面
	 */
	final Handler mHandler = new Handler() {
		// Created on the main thread during field setup, so the handler runs on the main looper
		// and may touch views.
		@Override
		public void handleMessage(Message msg) {
			// Every field is reset to a placeholder first; displayData then fills whatever it has
			// data for, and the rest keep the placeholder.
			if (msg.what == 0) {
				tv_nowprice.setText("00.00");
				tv_change.setText("00.00");
				tv_rate.setText("00.00%");
				tv_nowprice.setTextColor(getResources().getColor(R.color.green));
				tv_change.setTextColor(getResources().getColor(R.color.green));
				tv_rate.setTextColor(getResources().getColor(R.color.green));

				tv_highprice.setText("--");
				tv_lowprice.setText("--");
				tv_precloseprice.setText("--");
				tv_openprice.setText("--");
				tv_volume.setText("--");
				tv_turnover.setText("--");
				tv_marketvalue.setText("--");
				tv_avgprice.setText("--");

				// The chart gets new data only when the selected period's bean exists and has
				// points; otherwise it keeps drawing what it had.
				if (lineTypeString.equals("01")) {
					if (timeShareBean != null && timeShareBean.getList().size() > 0) {
						lineView.setData(timeShareBean);
					}
				}
				else if (lineTypeString.equals("02")) {
					if (timeShareBean_rk != null && timeShareBean_rk.getList().size() > 0) {
						lineView.setData(timeShareBean_rk);
					}
				}
				else if (lineTypeString.equals("03")) {
					if (timeShareBean_zk != null && timeShareBean_zk.getList().size() > 0) {
						lineView.setData(timeShareBean_zk);
					}
				}
				else if (lineTypeString.equals("04")) {
					if (timeShareBean_yk != null && timeShareBean_yk.getList().size() > 0) {
						lineView.setData(timeShareBean_yk);
					}
				}
				displayData(false, null);
				removeCallbacks(LineDataTasks);
			}
		};
	};

	// 多线程加载分时数据或K线数据
	private Runnable LineDataTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			// The fetch is picked from the selection at the moment the thread runs, and message 0
			// is sent whether or not the fetch succeeded.
			if (lineTypeString.equals("01")) {
				getStockTrend();
			}
			else {
				getStockKLine();
			}
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * 加载分时数据
	 */
	private void getStockTrend() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String kind = "002";
		// Codes starting with 6 or 9 send "002" and all others "001", e.g. "600000" sends "002"
		// and "000001" sends "001".
		if (!stock_code.startsWith("6") && !stock_code.startsWith("9")) {
			kind = "001";
		}

		params.add(new BasicNameValuePair("in0", kind)); // 1-深圳市场，2-上海市场

		params.add(new BasicNameValuePair("in1", stock_code)); // 股票代码

		params.add(new BasicNameValuePair("in2", "01")); // 01-分时，02-日K，03-周K，04-月K

		params.add(new BasicNameValuePair("in3", "0"));

		// The time-share request passes 30 as the in4 count.
		String result = getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX, params, 30);

		TimeShareBean bean = getLineData(result);
		// A failed parse leaves the previous time-share bean in place.
		if (bean != null) {
			timeShareBean = bean;
		}

	}

	/**
	 * 加载k线数据
	 */
	private void getStockKLine() {

		// The selection is copied once so the requested period and the storage slot below agree
		// even if the user switches during the request.
		String type = lineTypeString;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String kind = "001";
		if (stock_code.startsWith("6") || stock_code.startsWith("9")) {
			kind = "002";
		}
		params.add(new BasicNameValuePair("in0", kind)); // 1-深圳市场，2-上海市场
		params.add(new BasicNameValuePair("in1", stock_code)); // 股票代码
		params.add(new BasicNameValuePair("in2", type)); // 01-分时，02-日K，03-周K，04-月K
		params.add(new BasicNameValuePair("in3", "0"));
		// K-line requests pass 360 as the in4 count.
		String result = getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX, params, 360);

		TimeShareBean bean = getKLineData(result);
		// The result is stored under the type it was asked for, even if another is selected now.
		if (bean != null) {
			if ("02".equals(type)) {
				timeShareBean_rk = bean;
			}
			else if ("03".equals(type)) {
				timeShareBean_zk = bean;
			}
			else if ("04".equals(type)) {
				timeShareBean_yk = bean;
			}
		}

	}

	/**
	 * flexdatacenter接口请求数据返回json字符串
	 * 
	 * @param namespace
	 *            web Service 命名空间
	 * @param url
	 *            web Service 网址
	 * @param method
	 *            方法名
	 * @param list
	 *            条件 NameValuePair(String name,String value)
	 * @param datasum
	 *            数据个数
	 */
	private String getFlexWebServiceData(String namespace, String url, String method, List<NameValuePair> list,
			int datasum) {
		// Stays empty when the call or the response cast fails, which the JSON parsers then
		// reject.
		String result = "";
		// 指定WebService的命名空间和调用的方法名

		SoapObject rpc = new SoapObject(namespace, method);

		for (int i = 0; i < list.size(); i++) {
			rpc.addProperty(list.get(i).getName(), list.get(i).getValue()); // 设置需调用到WebService接口需要的传入参数
		}

		// The count is appended after the caller's parameters and sent as an int, not a string
		// like the others.
		rpc.addProperty("in4", datasum);

		// 生成调用webservice方法的SOAP请求信息。第二个参数是SOAP版本
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.bodyOut = rpc;
		// 设置是否调用的是.Net开发的WebService
		envelope.dotNet = true;

		// 设置output数据
		envelope.setOutputSoapObject(rpc);

		HttpTransportSE ht = new HttpTransportSE(url);
		ht.debug = true;
		try {

			ht.call(namespace + "#" + method, envelope);
			// The first property of the response body is taken as the JSON text.
			result = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * flexdatacenter接口getQuotation方法请求分时数据返回json数据生成javabean
	 * 
	 * @param string
	 *            数据json字符串
	 */
	private static TimeShareBean getLineData(String string) {
		try {

			TimeShareBean bean = new TimeShareBean();
			// Any missing key or wrong type throws JSONException, so the whole bean is dropped and
			// null returned.
			JSONObject jsonObj = new JSONObject(string);

			bean.setSecuCode(jsonObj.getString("secCode"));//股票代码
			bean.setSecuName(jsonObj.getString("secName")); // 股票名称
			bean.setPrevClosePrice(jsonObj.getDouble("prevClosePrice")); // 昨收价
			bean.setOpenPrice(jsonObj.getDouble("openPrice")); // 今开盘
			bean.setHighPrice(jsonObj.getDouble("highPrice")); // 最高
			bean.setLowPrice(jsonObj.getDouble("lowPrice")); // 最低
			bean.setLastTimePoint(jsonObj.getInt("lastTimePoint")); // 该交易日最大时间点

			JSONArray jsonArray2 = jsonObj.getJSONArray("timeZ");
			List<String> timePoints = new ArrayList<String>();
			for (int i = 0; i < jsonArray2.length(); i++) {
				StringBuilder timePoint = new StringBuilder(jsonArray2.optString(i));
				// Inserts a colon after the first two characters, e.g. "0930" becomes "09:30".
				timePoints.add(timePoint.insert(2, ":").toString());
			}

			bean.setTimePoints(timePoints);// 时间轴

			double highVolume = 0.00, volume;
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);

				TimePointBean tpBean = new TimePointBean();

				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));// 当前价
				// Volumes are divided by 100 before use; highVolume keeps the largest per-minute
				// value, starting from zero.
				volume = jsonObj2.getDouble("turnoverVolumeMinute") / 100;

				if (volume > highVolume) {
					highVolume = volume;
				}
				tpBean.setVolume(volume);

				double volumeTotal = jsonObj2.getDouble("turnoverVolume") / 100;
				tpBean.setVolumeTotal(volumeTotal); // 总成交量，分时单独传了该字段

				tpBean.setTurnoverValue(jsonObj2.getDouble("turnoverValue"));
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setChange(jsonObj2.getDouble("change"));
				tpBean.setChangePCT(jsonObj2.getDouble("changePCT"));
				// Points pair with the time axis by index, so timeZ must be at least as long as
				// data.
				tpBean.setTimePoint(timePoints.get(i)); // 时间点
				list.add(tpBean);
			}

			bean.setList(list);
			bean.setHighVolume(highVolume);
			return bean;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * flexdatacenter接口getQuotation方法请求K线数据返回json数据生成javabean
	 * 
	 * @param string
	 *            数据json字符串
	 */
	private static TimeShareBean getKLineData(String string) {

		try {
			TimeShareBean bean = new TimeShareBean();
			JSONObject jsonObj = new JSONObject(string);

			bean.setSecuCode(jsonObj.getString("secCode"));// 股票代码
			bean.setSecuName(jsonObj.getString("secName")); // 股票名称

			// highPrice keeps the maximum bar high; lowPrice uses 0 as "unset" so the first bar
			// sets it, e.g. lows 10.5, 10.2 and 10.8 give 10.2.
			double highVolume = 0.00, volume, lowPrice = 0, highPrice = 0;
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);
				TimePointBean tpBean = new TimePointBean();
				tpBean.setChange(jsonObj2.getDouble("change")); // 涨跌
				tpBean.setChangePCT(jsonObj2.getDouble("changePCT")); // 涨跌幅
				tpBean.setTradingDay(jsonObj2.getString("tradingDay")); // 交易日
				tpBean.setOpenPrice(jsonObj2.getDouble("openPrice")); // 今开盘
				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));// 当前价
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setPreClosePrice(jsonObj2.getDouble("prevClosePrice")); // 昨收价
				tpBean.setAvgPrice5(jsonObj2.getDouble("avgPriceFive")); // 5日均价

				tpBean.setAvgPrice10(jsonObj2.getDouble("avgPriceTen")); // 10日均价
				tpBean.setAvgPrice30(jsonObj2.getDouble("avgPriceThirty")); // 30日均价

				double price = jsonObj2.getDouble("highPrice"); // 最高
				if (highPrice < price) {
					highPrice = price;
				}
				tpBean.setHighPrice(price);

				price = jsonObj2.getDouble("lowPrice"); // 最低
				if (lowPrice > price || lowPrice == 0) {
					lowPrice = price;
				}
				tpBean.setLowPrice(price);

				volume = jsonObj2.getDouble("turnoverVolume") / 100; // 成交量
				if (volume > highVolume) {
					highVolume = volume;
				}
				tpBean.setVolume(volume);

				// The 5, 10 and 30 volumes are divided by 100 and truncated to int, e.g. 12345
				// becomes 123.
				tpBean.setVolume5((int) (jsonObj2.getDouble("turnoverVolumeFive") / 100)); // 5日成交量

				tpBean.setVolume10((int) (jsonObj2.getDouble("turnoverVolumeTen") / 100)); // 10日成交量

				tpBean.setVolume30((int) (jsonObj2.getDouble("turnoverVolumeThirty") / 100)); // 30日成交量

				tpBean.setTurnoverValue(jsonObj2.getDouble("turnoverValue"));
				// Inserting at index 0 reverses the server order, so the default point in
				// displayData is the first item the server sent.
				list.add(0, tpBean);
			}

			bean.setList(list);
			bean.setHighVolume(highVolume);
			bean.setHighPrice(highPrice);
			bean.setLowPrice(lowPrice);
			return bean;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// An unmatched id leaves the selection unchanged but still reloads.
		switch (v.getId()) {
		case R.id.btn_line:
			lineTypeString = "01";
			break;
		case R.id.btn_kline_day:
			lineTypeString = "02";
			break;
		case R.id.btn_kline_week:
			lineTypeString = "03";
			break;
		case R.id.btn_kline_month:
			lineTypeString = "04";
			break;
		}
		initData();
	}

	@Override
	public void onTimeChange(TimePointBean bean) {
		// 更新数据显示

		try {
			// Any period other than "01" is displayed as a K-line; exceptions from the display are
			// only logged.
			displayData(!lineTypeString.equals("01"), bean);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTimeCancel() {
		// 更新数据显示回正常显示最新一分钟的数据
		displayData(false, null);
	}

	@Override
	public void onSegmentViewClick(CharSequence c) {
		// An unknown label keeps the current selection but still triggers a reload.
		if (c.equals("分时")) {
			lineTypeString = "01";
		}
		else if (c.equals("日K")) {
			lineTypeString = "02";
		}
		else if (c.equals("周K")) {
			lineTypeString = "03";
		}
		else if (c.equals("月K")) {
			lineTypeString = "04";
		}
		initData();
	}

	public void goBack(View v) {
		// Finishing leads to onDestroy, which unregisters the refresh receiver.
		finish();
	}
}
