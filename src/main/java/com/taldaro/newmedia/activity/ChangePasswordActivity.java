/*
 * Changes the signed-in user's password. commitChange validates the three fields on the UI thread
 * and copies the two passwords into fields. passwordTask then posts the user ID and both passwords
 * on a worker thread. On success it sends message 0 to mHandler, which finishes the activity on
 * the main thread.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePasswordActivity extends Activity {
	private EditText et_old_password, et_new_password, et_new_password2;
	private CustomProgressDialog progressDialog;
	/**
	 * Written by commitChange just before the thread starts and read by passwordTask. This is how
	 * the worker gets the trimmed values.
	 */
	private String oldPassword, newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_new_password2 = (EditText) findViewById(R.id.et_new_password2);

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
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

	/**
	 * 提交修改
	 */
	public void commitChange(View v) {
		// The checks run in order: either field empty, either shorter than six characters after
		// trimming, then the confirmation must equal the new password. For example, old "abc123"
		// and new "abc" gets the too-short toast even when the confirmation matches.
		oldPassword = et_old_password.getText().toString().trim();
		newPassword = et_new_password.getText().toString().trim();
		String newPassword2 = et_new_password2.getText().toString().trim();
		if (oldPassword.length() == 0 || newPassword.length() == 0) {
			Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
		} else if (oldPassword.length() < 6 || newPassword.length() < 6) {
			Toast.makeText(this, R.string.please_input_more, Toast.LENGTH_SHORT).show();
		} else if (!newPassword.equals(newPassword2)) {
			Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
			new Thread(passwordTask).start();
		}
	}

	public void goBack(View v) {
		finish();
	}

	private Runnable passwordTask = new Runnable(){
		public void run() {
			// Prepares a Looper so that Toast can be created on this worker thread.
			Looper.prepare();
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("userid", Constant.getUserID(ChangePasswordActivity.this)));
				nvps.add(new BasicNameValuePair("oldpassword", oldPassword));
				nvps.add(new BasicNameValuePair("password", newPassword));
				nvps.add(new BasicNameValuePair("apptype", "1"));

				String stringResult = NetWork.getData(ChangePasswordActivity.this, "http://mobile.newsportal.example/app/xwzx/?mod=user&code=password", nvps);
				JSONObject obj = new JSONObject(stringResult);
				// The reply is JSON. A "ret" of "0" means success. Otherwise the server's "msg" is
				// shown, or the generic failure text when msg is empty or absent.
				if ("0".equals(obj.getString("ret"))) {
					Toast.makeText(ChangePasswordActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(0);
				} else {
					String msg = obj.optString("msg");
					if (TextUtils.isEmpty(msg)) {
						Toast.makeText(ChangePasswordActivity.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// A network failure, unparsable JSON or a missing "ret" key all end here with the
				// generic failure toast.
				e.printStackTrace();
				Toast.makeText(ChangePasswordActivity.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
			} finally {
				// Runs whatever the outcome, so the progress dialog is dismissed on success, on
				// refusal and on exceptions.
				progressDialog.dismiss();
			}
			Looper.loop();
		}
	};

	/**
	 * Built during activity construction on the main thread, so finish runs there. Message 0 is
	 * sent only after a successful change.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				finish();
			}
		}
	};
}
