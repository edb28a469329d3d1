/*
 * Profile screen that loads the phone, email and nickname saved in SharedPreferences into editable
 * fields. Submitting the edits or logging out each shows the progress dialog and starts a
 * background Runnable that posts to a server endpoint through NetWork.getData. The Runnable shows
 * its own toast and dismisses the dialog in finally. On success it signals mHandler, which on the
 * UI thread either clears the stored user and broadcasts change actions, or just announces the
 * profile change.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.view.CircularImage;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity{
	private CircularImage user_photo;
	private CustomProgressDialog progressDialog;
	private EditText et_phone,et_email,et_nickname;
	private SharedPreferences sp;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent is given the resume and pause calls in matching pairs, as the analytics
		// library requires for each activity.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initUI() {
		user_photo = (CircularImage) findViewById(R.id.user_photo);
		
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_email = (EditText)findViewById(R.id.et_email);
		et_nickname = (EditText)findViewById(R.id.et_nickname);
		
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		
		// These keys are only read here; after a successful profile save, Constant.setUserInfo
		// writes the new values.
		sp = getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
		et_phone.setText(sp.getString("userTel", ""));
		et_email.setText(sp.getString("userEmail", ""));
		et_nickname.setText(sp.getString("userNick", ""));
	}
	
	/**
	 * 跳转修改密码
	 * @param v
	 */
	public void changePassword(View v) {
		startActivity(new Intent(this,ChangePasswordActivity.class));
	}
	
	/**
	 * 提交修改
	 */
	public void commitChange (View v) {
		// The dialog is shown before the thread starts, and it is dismissed only in the task's
		// finally block.
		progressDialog.show();
		new Thread(profileTask).start();
	}
	
	public void logout(View v) {
		progressDialog.show();
		new Thread(logoutTask).start();
	}
	
	public void goBack(View v) {
		finish();
	}
	
	private Runnable logoutTask = new Runnable(){  
		public void run() {  
			// The worker thread gets a Looper so the Toast calls below can run off the UI thread;
			// quit before loop lets the thread end.
			Looper.prepare();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userid", Constant.getUserID(UserActivity.this)));
			String stringResult = NetWork.getData(UserActivity.this, "http://mobile.newsportal.example/app/xwzx/?mod=user&code=logout", nvps);
			try {  
				// An empty reply shows no toast and sends no message. Only the dialog is
				// dismissed, and the user stays signed in.
				if (!TextUtils.isEmpty(stringResult)) {
					JSONObject obj = new JSONObject(stringResult);
					String returnCode = obj.getString("ret");
					// A "ret" value of "0" means success. Any other value, or a reply without
					// "ret", counts as a failure.
					if ("0".equals(returnCode)) {
						Toast.makeText(UserActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();
						mHandler.sendEmptyMessage(0);
					} else {
						Toast.makeText(UserActivity.this, R.string.logout_fail, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(UserActivity.this, R.string.logout_fail, Toast.LENGTH_SHORT).show();
			} finally {
				// The finally block closes the dialog on every path, including empty replies and
				// JSON errors.
				progressDialog.dismiss();
			}
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	
	private Runnable profileTask = new Runnable(){  
		public void run() {  
			Looper.prepare();
			try {  
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("userid", Constant.getUserID(UserActivity.this)));
				// The trimmed field text is sent. The same trimmed values are saved locally on
				// success, so the server and SharedPreferences agree.
				nvps.add(new BasicNameValuePair("nick", et_nickname.getText().toString().trim()));
				nvps.add(new BasicNameValuePair("tel", et_phone.getText().toString().trim()));
				nvps.add(new BasicNameValuePair("email", et_email.getText().toString().trim()));
				nvps.add(new BasicNameValuePair("thirdpartyname", ""));
				nvps.add(new BasicNameValuePair("thirdpartypicture", ""));
				nvps.add(new BasicNameValuePair("apptype", "1"));
				
				String stringResult = NetWork.getData(UserActivity.this, "http://mobile.newsportal.example/app/xwzx/?mod=user&code=profile", nvps);
				Log.i("user_profile", stringResult);
				// Success means the reply's "data" field equals the string "1". Any exception,
				// including a reply that is not JSON, falls through to the failure toast.
				if ("1".equals(new JSONObject(stringResult).getString("data"))) {
					Constant.setUserInfo(UserActivity.this, et_phone.getText().toString().trim(), et_email.getText().toString().trim(), et_nickname.getText().toString().trim());
					Toast.makeText(UserActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(1);
				} else {
					Toast.makeText(UserActivity.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(UserActivity.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
			} finally {
				progressDialog.dismiss();
			}
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	
	/**
	 * The handler is created on the main thread, so both tasks reach the UI through it. what 0
	 * means logout succeeded and what 1 means the profile was saved.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Clearing the user info comes before the broadcasts, so receivers that reload,
				// such as StockAlertActivity on action_stock_change, see the signed-out state.
				Constant.clearUserInfo(UserActivity.this);
				LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("action_user_change"));
				LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("action_stock_change"));
				LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("action_topic_change"));
				finish();
			} else if(msg.what == 1) {
				LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("action_user_change"));
			}
		}
	};
}
