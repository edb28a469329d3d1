/*
 * Shows a full-screen splash for about 500 ms of resumed time. After that it opens the guide
 * screen on first boot or after a version change, and the advert screen otherwise. A background
 * thread counts time only while the activity is not paused, and pressing menu ends the wait early.
 * Meanwhile an ad image fetch runs if a network is active, and the notification services are
 * started.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.NewMediaNotificationService;
import com.umeng.analytics.MobclickAgent;

import org.android.client.ServiceManager;

/**
 * 启动时的logo加载界面
 * 
 */
public class LogoActivity extends Activity {

	/**
	 * Splash length in milliseconds, counted in 100 ms steps.
	 */
	private long m_dwSplashTime = 500;
	private boolean m_bPaused = false;
	private boolean m_bSplashActive = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_logo);

		SharedPreferences sp = getSharedPreferences("com.taldaro.newmedia",
				Activity.MODE_PRIVATE);

		final boolean first_boot = sp.getBoolean("first_boot", true);

		// On first boot all local cache is cleared before the splash continues.
		if (first_boot) {
			LocalCache.removeAllCache();
		}

		if (NetWork.checkActiveNetwork(LogoActivity.this)) {
			new Thread(GetAdImgTasks).start();
		}

		Thread splashTimer = new Thread() {
			public void run() {
				try {
					long ms = 0;
					// Each pass sleeps 100 ms but adds the time only while resumed. For example,
					// with 500 ms the loop ends after five resumed passes, or at once when
					// m_bSplashActive is cleared.
					while (m_bSplashActive && (ms < m_dwSplashTime)) {
						sleep(100);
						if (!m_bPaused)
							ms += 100;
					}

					SharedPreferences sp = LogoActivity.this
							.getSharedPreferences("com.taldaro.newmedia",
									MODE_PRIVATE);
					String verCode = sp.getString("version_code",
							"0");
					PackageInfo packageInfo = getPackageManager()
							.getPackageInfo(
									"com.taldaro.newmedia.activity", 0);
					// Version codes are compared as strings; the stored default "0" differs from
					// the current code until one has been saved.
					String nowversionName = packageInfo.versionCode + "";

					if (TextUtils.isEmpty(nowversionName))
						nowversionName = "0";

					if (first_boot || !verCode.equals(nowversionName)) {
						SharedPreferences setting = getSharedPreferences(
								"com.taldaro.newmedia", MODE_PRIVATE);
						SharedPreferences.Editor editor = setting.edit();
						editor.putString("version_code",
								nowversionName);
						editor.commit();
						startActivity(new Intent(LogoActivity.this,
								GuideActivity.class));
					} else {
						startActivity(new Intent(LogoActivity.this,
								AdvertActivity.class));
					}
				} catch (Exception e) {
					Log.e("TAG", e.getMessage());
				} finally {
					// The splash closes in every case, even when the package lookup throws.
					finish();
				}
			}
		};
		splashTimer.start();

		Intent serviceIntent = new Intent(this, NewMediaNotificationService.class);
		startService(serviceIntent);
		
		ServiceManager serviceManager = new ServiceManager(this);
		serviceManager.setNotificationIcon(R.drawable.ic_launcher);
		serviceManager.startService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_bPaused = true;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_bPaused = false;
		MobclickAgent.onResume(this);
	}

	/**
	 * Returns true for every key; only menu changes state, by ending the splash wait.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		super.onKeyDown(keyCode, msg);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			m_bSplashActive = false;
			break;
		}
		return true;
	}

	private Runnable GetAdImgTasks = new Runnable() {
		@Override
		public void run() {
			// getAdImageUrl runs on a thread with its own looper, and Looper.loop does not return
			// unless that looper is quit.
			Looper.prepare();
			NetWork.getAdImageUrl(LogoActivity.this,
					26, 1, 1);
			Looper.loop();
		}
	};
}
