/*
 * Runs the app's start-up work from onCreate: device registration, a refresh of the local topic
 * and stock tables, upload of pending push settings and of followed stocks and topics, a timer
 * that asks screens to refresh quotes during trading hours, and a connectivity receiver. Five of
 * these steps check for an active network first and do nothing without one, and five do their
 * network work on a new Thread. The static REG_COMPLETE flag links two of those threads:
 * registration sets it, and the topic thread waits on it before fetching and then sets
 * LOADING_COMPLETE once the topics are stored.
 */
package com.taldaro.newmedia.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.taldaro.newmedia.bean.LocalPushStateBean;
import com.taldaro.newmedia.bean.LocalPushTimeBean;
import com.taldaro.newmedia.bean.TopicBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.DataBaseOpenHelper;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {

	/**
	 * Set from the saved "reg_complete" preference or by the registration thread, and polled every
	 * 100 ms by the topic thread, so it is written and read on different threads.
	 */
	public static boolean REG_COMPLETE=false;
	/**
	 * Becomes true only after the topic list has been committed to the localTopic table; read
	 * through didLoadingComplete.
	 */
	public static boolean LOADING_COMPLETE=false;
	private SharedPreferences sp;
	/**
	 * Kept so that setRefreshClock can cancel a timer it scheduled earlier before it makes a new
	 * one.
	 */
	private Timer timer;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The same preferences file the registration thread writes, so the "reg_complete" and
		// "lastTimeUpdate" values read here come from earlier runs.
		sp=getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
		Log.i("test","test");
		// registDevice loads REG_COMPLETE from preferences before updateLocalTopic starts its
		// thread, so on an already registered device the topic thread's wait loop ends at once.
		registDevice();
		updateLocalTopic();
		updateLocalStock();
		updatePushState();
		updatePushTime();
		syncUserInfo();
		setRefreshClock();
		watchNetwork();
	}

	/**
	 * Android sends CONNECTIVITY_ACTION only to receivers registered at run time: this one keeps
	 * "NetWork_State" following the network and hands the broadcast on to the screens' receivers on
	 * the local bus.
	 */
	private void watchNetwork(){
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetWork.checkActiveNetwork(context);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * 设备注册接口
	 */
	private void registDevice(){
		if(!NetWork.checkActiveNetwork(this))
			return;
    	// A device registered on an earlier run skips the request; the flag is still set here,
    	// which releases the topic thread.
    	REG_COMPLETE=sp.getBoolean("reg_complete",false);
    	if(REG_COMPLETE)
    		return;
		new Thread() {

			@Override
			public void run() {
				super.run();
				String url_reg = "http://mobile.securities-news.example/app/xwzx/?mod=device&code=reg";
				// If getToken throws, the token stays empty, and that empty value is what gets
				// saved as "android_id" on success.
				String token="";
				try {
					token=Constant.getToken(MyApp.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

				paramsList.add(new BasicNameValuePair("version", "1"));
				paramsList.add(new BasicNameValuePair("apptype", "1"));
				// retry every 30 seconds until the server confirms the registration
				do{
					// An empty response ends the thread without a retry and leaves REG_COMPLETE
					// false.
					String data = NetWork.getData(MyApp.this, url_reg, paramsList);
					if (TextUtils.isEmpty(data)){
						return;
					}
					Log.i("reg", data);
					Log.i("token", token);
					try {
						JSONObject jsonObject=new JSONObject(data);
						// Only a "data" field equal to the string "1" counts as registered; any
						// other value, a missing key or invalid JSON waits 30 s and loops again.
						if(jsonObject.getString("data").equals("1")){
							REG_COMPLETE=true;
							SharedPreferences sharedPreferences=getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
							Editor editor=sharedPreferences.edit();
							editor.putBoolean("reg_complete", true);
							editor.putString("android_id", token);
							editor.commit();
							break;
						}else{
							sleep(30000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							sleep(30000);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}while(!REG_COMPLETE);
			}
		}.start();
	}
	
	/**
	 * 更新本地topic
	 */
	private void updateLocalTopic(){
		if(!NetWork.checkActiveNetwork(this))
			return;
		new Thread() {

			@Override
			public void run() {
				super.run();
				try {
					// An interrupt leaves the wait loop through the catch, and the fetch then goes
					// ahead.
					while(!REG_COMPLETE)
						sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String url_topic = "http://mobile.securities-news.example/app/xwzx/?mod=subject&code=all";

				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

				paramsList.add(new BasicNameValuePair("num", "0"));
				String data = NetWork.getData(MyApp.this, url_topic, paramsList);
				Log.i("topic", data);
				if (!TextUtils.isEmpty(data)){
					try {
						List<TopicBean> list=ParseData.parseTopic(data);
						DataBaseOpenHelper dbOpenHelper=new DataBaseOpenHelper(MyApp.this);
						SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
						// All rows go in one transaction; CONFLICT_REPLACE replaces any existing
						// row that clashes on a unique key, so a later run refreshes rows rather
						// than failing on them.
						db.beginTransaction();
						// Any exception while parsing or inserting lands in the catch below, and
						// LOADING_COMPLETE stays false.
						for(TopicBean bean :list){
							ContentValues cValues=new ContentValues(6);
							cValues.put("subjectId", bean.getId());
							cValues.put("subjectName", bean.getName());
							cValues.put("summary", bean.getSummary());
							cValues.put("secuCodes", bean.getStocks());
							cValues.put("hot", bean.getHot());
							cValues.put("followNum", Integer.valueOf(bean.getFollow_num()));
							db.insertWithOnConflict("localTopic", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						LOADING_COMPLETE=true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	private void updateLocalStock(){
		if(!NetWork.checkActiveNetwork(this))
			return;
		// The date is kept as a yyyy-MM-dd string and compared as text with the saved one, so a
		// second launch on the same calendar day skips the download.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		final String nowTime=formatter.format(new Date());
		String lastTime=sp.getString("lastTimeUpdate", "");
		// refresh the local stock list at most once a day
		if(!nowTime.equals(lastTime)){
			new Thread() {

				@Override
				public void run() {
					super.run();
					String stockUrl="http://www.securities-news.example/common/aigushequ/astock.js";
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					// This getData overload is called without a Context, unlike the other requests
					// in this class.
					String data = NetWork.getData(stockUrl, paramsList);
					if (!TextUtils.isEmpty(data)){
						// the script assigns a variable; turn it into a JSON object
						data="{"+data.replaceFirst("=", ":")+"}";
						try {
							JSONObject rootJsonObject=new JSONObject(data);
							JSONArray jsonArray=rootJsonObject.getJSONArray("aigustocks");
							DataBaseOpenHelper dbOpenHelper=new DataBaseOpenHelper(MyApp.this);
							SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
							db.beginTransaction();
							// Each element's F1 to F4 fields fill stockId, stockCode, stockName
							// and stockAbbr in that order.
							for(int i=0;i<jsonArray.length();i++)
							{
								JSONObject jsonObject=(JSONObject)jsonArray.get(i);
								ContentValues cValues=new ContentValues(4);
								cValues.put("stockId", jsonObject.getString("F1"));
								cValues.put("stockCode", jsonObject.getString("F2"));
								cValues.put("stockName", jsonObject.getString("F3"));
								cValues.put("stockAbbr", jsonObject.getString("F4"));
								db.insertWithOnConflict("localStock", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
							}
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
							// The day is saved only after the commit, so a JSON error leaves the
							// old value and the download is tried again on the next launch.
							Editor editor=sp.edit();
							editor.putString("lastTimeUpdate",nowTime);
							editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

	}
	
	private void updatePushState(){
		if(!NetWork.checkActiveNetwork(this))
			return;
		new Thread() {
			@Override
			public void run() {
				super.run();
				SqlService service = new SqlService(MyApp.this);

				List<LocalPushStateBean> statelist = service.findAsynchStateFailedList();

				// One result per state sent, defaulting to "0"; the loops stop at four, matching
				// the array size.
				String[] res = new String[4];
				res[0] = "0";
				res[1] = "0";
				res[2] = "0";
				res[3] = "0";
				try {
					int i=0;
					// A request with an empty reply or a ret other than "0" leaves its slot at
					// "0", and an exception ends the loop early.
					for (; statelist!=null&&i < statelist.size() && i<4; i++) {// pushstate
						LocalPushStateBean bean = statelist.get(i);

						List<NameValuePair> list = new ArrayList<NameValuePair>();

						list.add(new BasicNameValuePair("type", bean.getPushtype()));

						list.add(new BasicNameValuePair("flag", bean.getOperateState()));


						String result = NetWork.getData(MyApp.this,"http://mobile.securities-news.example/app/xwzx/?mod=device&code=push",
								list);

						if (!TextUtils.isEmpty(result)) {
							JSONObject rootJsonObject = new JSONObject(result);
							if("0".equals(rootJsonObject.getString("ret"))){
								res[i] = rootJsonObject.getString("data");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// Runs even after an exception: each of the first four listed states is
					// written with "1" and its slot's result, so unsent states get "0".
					for (int i=0; statelist!=null&&i < statelist.size() && i<4; i++) {// pushstate
						LocalPushStateBean bean = statelist.get(i);	
						service.updateLocalPushStateByPushtype(bean.getPushtype(), "1", res[i]);
					}
				}
			}
		}.start();
	}
	
	private void updatePushTime(){
		if(!NetWork.checkActiveNetwork(this))
			return;
		new Thread() {
			@Override
			public void run() {
				super.run();
				SqlService service = new SqlService(MyApp.this);

				LocalPushTimeBean bean = service.findAsynchStateFailed();
				HashMap<String, LocalPushStateBean> map = service.findLocalPushStateBeanList();
				LocalPushStateBean statebean = null;
				if(map!=null&&map.size()>0){
					// Only the state stored under key "1" is used, matching the type "1" sent
					// below.
					statebean = map.get("1");
				}
				String res = "0";
				try {

					if (bean != null) {
						List<NameValuePair> list = new ArrayList<NameValuePair>();

						list.add(new BasicNameValuePair("type", "1"));

						// Without a stored state for type "1", the flag sent is "1".
						list.add(new BasicNameValuePair("flag", statebean == null ? "1" : statebean
								.getOperateState()));
						list.add(new BasicNameValuePair("pushbegin", bean == null ? "08" : bean
								.getStarttime()));
						list.add(new BasicNameValuePair("pushend", bean == null ? "22" : bean.getEndtime()));

						String result = NetWork.getData(MyApp.this,
								"http://mobile.securities-news.example/app/xwzx/?mod=device&code=push", list);

						if (!TextUtils.isEmpty(result)) {
							JSONObject rootJsonObject = new JSONObject(result);
							if("0".equals(rootJsonObject.getString("ret"))){
								res = rootJsonObject.getString("data");
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (bean != null) {
						// Written only when a pending time row existed; res stays "0" unless the
						// server answered with ret "0".
						service.updateLocalPushTime("0", res);
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * The four SqlService queries run synchronously inside onCreate; each non-empty result string
	 * is handed to its own UploadTask, so up to four tasks start.
	 */
	private void syncUserInfo(){
		SqlService service=new SqlService(this);
		String secucodes = service.uploadAddStocks();
		if (secucodes.length() > 0) {
			UploadTask addStockTask = new UploadTask(this,UploadTask.ADD_STOCK, secucodes);
			addStockTask.execute();
		}
		secucodes = service.uploadDelStocks();
		if (secucodes.length() > 0) {
			UploadTask delStockTask = new UploadTask(this,UploadTask.DEL_STOCK, secucodes);
			delStockTask.execute();
		}
		String subjectIds = service.uploadAddTopic();
		if (subjectIds.length() > 0) {
			UploadTask addTopicTask = new UploadTask(this,UploadTask.ADD_TOPIC, subjectIds);
			addTopicTask.execute();
		}
		subjectIds = service.uploadDelTopic();
		if (subjectIds.length() > 0) {
			UploadTask delTopicTask = new UploadTask(this,UploadTask.DEL_TOPIC, subjectIds);
			delTopicTask.execute();
		}
	}
	
	private void setRefreshClock(){
		if(timer!=null)
			timer.cancel();
		// The true argument makes the timer thread a daemon thread.
		timer=new Timer(true);
		TimerTask task=new TimerTask() {
			
			@Override
			public void run() {
				Date date=new Date();
				// only refresh stock quotes between 9:00 and 15:59
				if(date.getHours()<9||date.getHours()>15){
				}else{
					LocalBroadcastManager broadcastManager =LocalBroadcastManager.getInstance(MyApp.this);
					Intent intent=new Intent("action_stock_refresh");
					broadcastManager.sendBroadcast(intent);
				}
			}
		};
		// First run 30 s after start, then every 10 s; at a fixed rate, runs that start late are
		// run in quick succession to catch up.
		timer.scheduleAtFixedRate(task, 30*1000, 10*1000);
	}
	
	public static boolean didLoadingComplete(){
		return LOADING_COMPLETE;
	}
	
}
