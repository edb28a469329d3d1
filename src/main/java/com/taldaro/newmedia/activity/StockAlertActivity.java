/*
 * Shows one stock's live quote and lets the user edit its price, news and announcement alerts.
 * Work runs on throwaway threads: StockDetailDataTasks fills valueArray from a web service, and
 * StockAlertSetTasks posts the alert settings and returns a status code. Each task hands off to
 * mHandler, which updates the views on the UI thread. After a successful save the handler copies
 * the same decisions into stockBean, stores it through SqlService and broadcasts
 * action_stock_change. This activity listens for that broadcast itself, so a save also triggers a
 * fresh quote load.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class StockAlertActivity extends Activity implements View.OnClickListener{
	
	private EditText et_price_up,et_price_down,et_rate_range;
	private ImageView btn_switch_price_push,btn_switch_news_push,btn_switch_gg_push,btn_set;
	private TextView tv_stock_price,tv_stock_rate;
	/**
	 * The three *_val strings are written by setStockAlert on the worker thread and read later by
	 * mHandler case 1, so the handler always sees the values that were actually sent.
	 */
	private String stock_name,stock_code,stock_price,stock_rate,stock_id,rate_range_val,price_up_val,price_down_val;
	private LocalStockBean stockBean;
	private SqlService sqlService;
	public static final String DATA = "data";
	/**
	 * This is the row from the last quote reply with exactly one row: index 1 is nowPrice and
	 * index 2 is changeRate, matching the field list in getStockData. It stays null until such a
	 * reply arrives, and it keeps the old row when a later reply has another row count.
	 */
	private JSONArray valueArray;
	
	/**
	 * Receives action_stock_change, whether it comes from this screen's own save or from
	 * UserActivity's logout, and reloads the quote.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
	};
	
	private Runnable StockDetailDataTasks = new Runnable() {
		public void run() {
			// Looper.prepare gives the worker thread a Looper so the Toast calls inside
			// getStockData can be made here. Quitting before loop makes loop return at once, so
			// the thread ends instead of blocking.
			Looper.prepare();
			getStockData();
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			// The what code 0 sent above tells the handler to refresh the quote views.
			Looper.loop();
		}
	};
	
	private Runnable StockAlertSetTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			// setStockAlert returns 1 for a success and 0 for no network, an exception or a server
			// failure. The value travels to the handler in arg1 under what code 1.
			int result = setStockAlert();
			Message msg = mHandler.obtainMessage();
        	msg.what = 1;
        	msg.arg1 = result;
        	mHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	
	/**
	 * The handler is created during field initialisation on the main thread and bound to its
	 * Looper, so both worker tasks can touch views only through it.
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					if(valueArray != null){
						try {
							// getFormatString turns a non-numeric price or rate into "--" instead
							// of throwing.
							tv_stock_price.setText(getFormatString(valueArray.getString(1),"","--"));
							tv_stock_rate.setText(getFormatString(valueArray.getString(2),"%","--"));
							// The rate's sign chooses the selected state of both views. A negative
							// rate gives false, while zero or a positive rate gives true. A
							// non-numeric rate throws here and is caught, which leaves the
							// selection as it was.
							if(Float.valueOf(valueArray.getString(2)) < 0){
								tv_stock_price.setSelected(false);
								tv_stock_rate.setSelected(false);
							}else{
								tv_stock_price.setSelected(true);
								tv_stock_rate.setSelected(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 1 :
					if(msg.arg1 == 1){
						int PushState_tmp = 0;
						// This mirrors the request built in setStockAlert. Thresholds are kept
						// only when at least one field is non-empty and the price switch is on;
						// otherwise all three are cleared and price push is 0.
						if(!(TextUtils.isEmpty(price_up_val)) || !(TextUtils.isEmpty(price_down_val)) || !(TextUtils.isEmpty(rate_range_val))){
							if(btn_switch_price_push.isSelected()){
								stockBean.setPricePushState(1);
								PushState_tmp = 1;
								stockBean.setRisePush(price_up_val);
								stockBean.setFallPush(price_down_val);
								stockBean.setRatePush(rate_range_val);
							}else{
								stockBean.setRisePush("");
								stockBean.setFallPush("");
								stockBean.setRatePush("");
								stockBean.setPricePushState(0);
							}
						}else{
							stockBean.setRisePush("");
							stockBean.setFallPush("");
							stockBean.setRatePush("");
							stockBean.setPricePushState(0);
						}
						
						stockBean.setNewsPushState(btn_switch_news_push.isSelected() ? 1:0);
						stockBean.setAncmPushState(btn_switch_gg_push.isSelected() ? 1:0);
						// The overall push state is 0 only when news, announcement and price push
						// are all off. For example, news on with the other two off still gives 1.
						if(!btn_switch_news_push.isSelected() && !btn_switch_gg_push.isSelected() && PushState_tmp <= 0){
							stockBean.setPushState(0);
						}else{
							stockBean.setPushState(1);
						}
						// The local record is written only after the server has confirmed the
						// change, so a failed request leaves the stored bean untouched.
						sqlService.pushStock(stockBean);
						
						btn_set.setSelected(true);
						// This broadcast also reaches mReceiver, which calls initData again and
						// reloads the quote.
						LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(StockAlertActivity.this);
				        Intent intent = new Intent("action_stock_change");
				        broadcastManager.sendBroadcast(intent);
					}else{
						btn_set.setSelected(false);
					}
					Toast.makeText(StockAlertActivity.this, msg.arg1 == 1 ? "设置成功" : "设置失败", Toast.LENGTH_SHORT).show();
					break;
				default :
					break;
			}
	    }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_alert);
		// This assumes the launching Intent carried a LocalStockBean under DATA. Without extras,
		// getExtras() returns null and this line throws.
		stockBean = (LocalStockBean) getIntent().getExtras().get(DATA);
		stock_name = stockBean.getName();
		stock_code = stockBean.getCode();
		stock_id = stockBean.getFullId();
		
		sqlService = new SqlService(this);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("action_stock_change");
        // The receiver is registered before initData and removed in onDestroy; the two calls must
        // stay paired.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
        
		initUI();
		initData();
	}
	
	private void initUI(){
		et_price_up = (EditText)findViewById(R.id.et_price_up);
		et_price_down = (EditText)findViewById(R.id.et_price_down);
		et_rate_range = (EditText)findViewById(R.id.et_rate_range);
		btn_switch_price_push = (ImageView)findViewById(R.id.btn_switch_price_push);
		btn_switch_news_push = (ImageView)findViewById(R.id.btn_switch_news_push);
		btn_switch_gg_push = (ImageView)findViewById(R.id.btn_switch_gg_push);
		btn_set = (ImageView)findViewById(R.id.btn_set);
		
		btn_switch_price_push.setSelected(stockBean.getPricePushState() == 1 ? true : false);
		btn_switch_gg_push.setSelected(stockBean.getAncmPushState() == 1 ? true : false);
		btn_switch_news_push.setSelected(stockBean.getNewsPushState() == 1 ? true : false);
		// The stored thresholds are shown only when price push is on, so a disabled alert starts
		// with empty fields.
		if(stockBean.getPricePushState() == 1){
			et_price_up.setText(stockBean.getRisePush());
			et_price_down.setText(stockBean.getFallPush());
			et_rate_range.setText(stockBean.getRatePush());
		}

		// The phone keypad offers digits together with symbols such as the decimal point, which
		// the price and rate fields need.
		et_price_up.setInputType(InputType.TYPE_CLASS_PHONE);
		et_price_down.setInputType(InputType.TYPE_CLASS_PHONE);
		et_rate_range.setInputType(InputType.TYPE_CLASS_PHONE);
		
		TextView tv_stock_name = (TextView)findViewById(R.id.stock_name);
		TextView tv_stock_code = (TextView)findViewById(R.id.stock_code);
		tv_stock_name.setText(stock_name);
		tv_stock_code.setText("(" + stock_code + ")");
		
		tv_stock_price = (TextView)findViewById(R.id.opt_stock_price);
		tv_stock_rate = (TextView)findViewById(R.id.opt_stock_rate);
		
		et_price_up.setOnClickListener(this);
		et_price_down.setOnClickListener(this);
		et_rate_range.setOnClickListener(this);
		
		btn_set.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap starts a new thread. Several quick taps therefore send several
				// requests, and each one shows its own toast.
				new Thread(StockAlertSetTasks).start();
			}
		});
	}
	
	private void initData() {
		// Only the first load and the broadcast refresh check the network here; onRefresh starts
		// the task without this check.
		if(!NetWork.checkActiveNetwork(this)){
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
		}else{
			new Thread(StockDetailDataTasks).start();
		}
	}
	
	private void getStockData(){

		// The method does not return after this warning and still tries the request, which the
		// catch below absorbs.
		if (!(NetWork.checkActiveNetwork(this))) {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
		}
	
		String namespace = "http://priceCenterIndexData.service.newsportal.example";
    	String methodName = "quanqiushichangextend";
    	String endPoint = "http://service.newsportal.example/ws/priceCenterIndexData";

    	// stock_code is the only per-stock value in the request. The field list fixes the order of
    	// each result row: code, price, then rate.
    	Object[] parameters = new Object[] {"newsportal","009","-1",stock_code,"secuCode,nowPrice,changeRate","json","-1","2","-1"};

    	try {
    		String respsonString = NetWork.getWebService(this,namespace, methodName, endPoint, parameters);
    	    
    		Log.i("stockhq", respsonString);	    
    		JSONArray resultArray = new JSONObject(respsonString).getJSONArray("result");
    		// A reply with zero rows or several rows is ignored, so valueArray keeps its previous
    		// value.
    		if(resultArray.length() == 1){
				valueArray = resultArray.getJSONArray(0);
    		}
    	} catch (Exception exception) {
    		exception.printStackTrace();
    	}
	}
	
	protected int setStockAlert() {
		
		if (!(NetWork.checkActiveNetwork(this))) {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
			// Returning 0 here takes the same handler path as a server failure.
			return 0;
		}
		
		String stringResult = "";
		int code = 0;
		
		try {
			// These values are read and trimmed on the worker thread, and the strings are kept in
			// fields for the handler to reuse.
			price_up_val= et_price_up.getText().toString().trim();
			price_down_val = et_price_down.getText().toString().trim();
			rate_range_val = et_rate_range.getText().toString().trim();
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
			nvps.add(new BasicNameValuePair("newsflag", btn_switch_news_push.isSelected() ? "1" : "0"));
			nvps.add(new BasicNameValuePair("ancmflag", btn_switch_gg_push.isSelected() ? "1" : "0"));
			nvps.add(new BasicNameValuePair("secucode", stock_code));
			
			// Thresholds are sent only when the price switch is on and at least one field is
			// filled. For example, with the switch on, up "12.5" and the others empty, the request
			// carries risepush 12.5, two empty strings and priceflag 1.
			if((!TextUtils.isEmpty(price_up_val) || !TextUtils.isEmpty(price_down_val) || !TextUtils.isEmpty(rate_range_val)) && btn_switch_price_push.isSelected()){
				
				nvps.add(new BasicNameValuePair("risepush", price_up_val));
				nvps.add(new BasicNameValuePair("fallpush", price_down_val));
				nvps.add(new BasicNameValuePair("ratepush", rate_range_val));
				nvps.add(new BasicNameValuePair("priceflag", "1"));
			}else{
				nvps.add(new BasicNameValuePair("risepush", ""));
				nvps.add(new BasicNameValuePair("fallpush", ""));
				nvps.add(new BasicNameValuePair("ratepush", ""));
				nvps.add(new BasicNameValuePair("priceflag", "0"));
			}
			
			Log.i("newsflag", nvps.get(0).toString());
			stringResult = NetWork.getData(this, "http://mobile.newsportal.example/app/xwzx/?mod=device&code=stockpush", nvps);
			
			// The server's integer "data" field becomes the result code. A missing field or a
			// non-JSON reply throws and leaves code at 0.
			code = new JSONObject(stringResult).getInt("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * 切换消息推送设置
	 * @param v
	 */
	public void changePush(View v){
		switch (v.getId()) {
		case R.id.btn_switch_price_push:
		case R.id.btn_switch_news_push:
		case R.id.btn_switch_gg_push:
			// Flips the selected state of the three switch views, which is where their on/off
			// state lives. Other views are ignored.
			if(v.isSelected()){
				v.setSelected(false);
			}else{
				v.setSelected(true);
			}
			break;
		default:
			break;
		}
	}
	
	public void goBack(View v){
		finish();
	}
	
	/**
	 * 设置输出格式
	 * @param text
	 * @param mark
	 * @return
	 */
	private String getFormatString(String text,String mark,String defaultText){
		Float f = 0f;
		
		try {
			// For example, text "3.456" with mark "%" gives "3.46%", and "abc" gives the default
			// text. String.format uses the default locale, so the decimal separator follows the
			// device.
			Float f_org = (Float.valueOf(text) / 1f);
			return String.format("%.2f", f_org)+mark;
		} catch (NumberFormatException e) {
			return defaultText;
		}
	}
	
	public void onRefresh(){
		// Starts the quote task directly, without the network check that initData performs.
		new Thread(StockDetailDataTasks).start();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Removes the receiver registered in onCreate, so later stock broadcasts no longer call
        // initData on this finished activity.
        broadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_price_up:
		case R.id.et_price_down:
		case R.id.et_rate_range:
			// Editing any threshold field switches price push on. It never switches it off.
			if(!btn_switch_price_push.isSelected()){
				btn_switch_price_push.setSelected(true);
			}
			break;
		default:
			break;
		}
	}
}
