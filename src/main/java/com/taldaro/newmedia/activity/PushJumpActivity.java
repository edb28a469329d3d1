/*
 * Routes a tapped push notification to the right screen. onCreate reads the push URI extra and
 * splits it on underscores. Depending on the parts, it starts a background article fetch (mTasks),
 * opens the stock detail screen, or opens MainActivity on a given tab; any other URI falls back to
 * plain MainActivity. mTasks stores the parsed article in bulletinbean and signals mHandler, which
 * opens the news detail screen. When a detail screen returns, onActivityResult passes its request
 * code to MainActivity as the tab index.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PushJumpActivity extends Activity {
	/**
	 * Request codes for the detail screens, also passed to MainActivity as its index extra;
	 * RESULT_INFO is only ever sent as an index.
	 */
	public static final int RESULT_NEWS = 101;
	public static final int RESULT_STOCK = 102;
	public static final int RESULT_INFO = 103;
	private String modelid = "";
	private String articleid = "";
	private String[] params;
	/**
	 * Written by the worker thread and read by mHandler after the empty message; it stays null if
	 * the fetch or parse fails, which sends the user to MainActivity.
	 */
	private BulletinBean bulletinbean = null;
	private Runnable mTasks = new Runnable() {
		public void run() {
			// Preparing a looper on this worker thread lets the Toast calls below be made from it.
			Looper.prepare();
			try {
				// Maps the numeric model id to a controller name; an unlisted id such as 5 leaves
				// subcatid empty, so the request goes out with an empty controller.
				String subcatid = "";
				if (modelid.equals("1")) {
					subcatid = "article";
				} else if (modelid.equals("2")) {
					subcatid = "picture";
				} else if (modelid.equals("3")) {
					subcatid = "link";
				} else if (modelid.equals("4")) {
					subcatid = "video";
				} else if (modelid.equals("7")) {
					subcatid = "activity";
				} else if (modelid.equals("8")) {
					subcatid = "vote";
				} else if (modelid.equals("9")) {
					subcatid = "survey";
				} else if (modelid.equals("10")) {
					subcatid = "special";
				}
				String url = "http://api.news-app.example/mobile/?app=mobile&controller=" + subcatid
						+ "&action=content&contentid=" + articleid;
				String result = NetWork.getData(url, false);
				Log.i("topic_news", result);
				// Only a response whose state field is true gets parsed; a missing field throws
				// and lands in the catch block.
				boolean state = new JSONObject(result).getBoolean("state");
				if (state) {
					bulletinbean = ParseData.parseBulletinBean(result);
				} else {
					Toast.makeText(PushJumpActivity.this, R.string.dataError,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PushJumpActivity.this, R.string.dataError,
						Toast.LENGTH_SHORT).show();
			}
			// Sent on success and failure alike, so the handler always runs and always dismisses
			// the progress dialog.
			mHandler.sendEmptyMessage(0);
			// Calling quit before loop makes loop return at once, so the thread ends here.
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	private CustomProgressDialog progressDialog;
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (0 == msg.what) {
				// An article counts as loaded only when its id is non-empty; otherwise the user
				// goes to MainActivity and this screen closes.
				if (bulletinbean != null && bulletinbean.getId() != null
						&& !bulletinbean.getId().equals("")) {
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The timestamp is in seconds and Date takes milliseconds, so a value of 60
					// becomes 60000.
					String time = sdf.format(new Date(bulletinbean
							.getTimestamp() * 1000L));
					bulletinbean.setPubtime(time);
					Intent intent = new Intent(PushJumpActivity.this,
							NewsDetailActivity.class);
					intent.putExtra("data", bulletinbean);
					intent.putExtra("type", NewsDetailActivity.CMSTOP);
					startActivityForResult(intent, RESULT_NEWS);
				} else {
					startActivity(new Intent(PushJumpActivity.this, MainActivity.class));
					finish();
				}
			}
			progressDialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whichever detail screen returns, its request code (101 or 102) becomes MainActivity's
		// index, and this screen closes.
		Intent intent = new Intent(PushJumpActivity.this, MainActivity.class);
		intent.putExtra("index", requestCode);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		// Stays false unless one of the recognised routes starts, so every other URI falls through
		// to MainActivity at the end.
		boolean handled = false;
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get(
						"baidu_push_param_uri") != null) {
			String uri = (String) getIntent().getExtras().get(
					"baidu_push_param_uri");
			if (uri.startsWith("2")) {
				progressDialog.show();
				// A URI such as 2_26_1_500 splits into four parts: route 26, model id 1 (article)
				// and content id 500. A URI such as 2_30 splits into two parts and opens
				// MainActivity with index RESULT_INFO.
				params = uri.split("_");
				if (params != null) {
					if (params.length == 4) {
						if (params[1].equals("26")) {// 跳转到新闻详情页
							modelid = params[2];
							articleid = params[3];
							handled = true;
							// The fetch runs off the main thread; the dialog stays up until
							// mHandler dismisses it.
							new Thread(mTasks).start();
						} else if (params[1].equals("28")) {// 跳转到个股详情页
							Intent intent = new Intent(PushJumpActivity.this,
									StockDetailActivity.class);
							intent.putExtra("stock_code", params[2]);
							intent.putExtra("stock_name", params[3]);
							progressDialog.dismiss();
							handled = true;
							// The third and fourth parts are the stock code and name; the dialog
							// is dismissed first because no fetch is needed.
							startActivityForResult(intent, RESULT_STOCK);
						}
					} else if (params.length == 2) {
						if (params[1].equals("30")) {
							Intent intent = new Intent(PushJumpActivity.this,
									MainActivity.class);
							intent.putExtra("index", RESULT_INFO);
							handled = true;
							startActivity(intent);
							finish();
						}
					}
				}
			}
		}
		if (handled == false) {
			Intent intent = new Intent(PushJumpActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
