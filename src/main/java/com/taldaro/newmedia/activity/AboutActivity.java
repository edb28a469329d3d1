/*
 * Shows the app name and the installed version name, and reports resume and pause to the
 * MobclickAgent analytics. The back button only finishes the screen.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView tv_app_name = (TextView) findViewById(R.id.tv_app_name);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		tv_app_name.setText(R.string.app_name);
		try {
			// The version is looked up in the package manager under a fixed package name. If that
			// lookup throws, the exception is printed and the version text keeps whatever the
			// layout gives it.
			PackageInfo pi = getPackageManager().getPackageInfo("com.taldaro.newmedia.activity", 0);
			tv_version.setText("版本 " + pi.versionName);
		} catch (Exception e) {
			e.printStackTrace();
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

	public void goBack(View v) {
		finish();
	}
}
