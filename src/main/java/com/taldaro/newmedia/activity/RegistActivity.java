/*
 * Shows the registration web page in a WebView and closes on a rightward swipe or after a
 * successful sign-up. onTouch feeds every touch on the WebView into a VelocityTracker. It finishes
 * the screen when a left-to-right swipe is long, fast and mostly horizontal. RegistWebViewClient
 * keeps link taps inside the WebView. When a finished page's URL carries a user id, the client
 * saves the id, broadcasts action_user_change and returns RESULT_OK.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.WebViewHelp2;
import com.umeng.analytics.MobclickAgent;

public class RegistActivity extends Activity implements View.OnTouchListener {
	/** x轴上的最小滑动速度 */
	private static final int XSPEED_MIN = 250;
	/** 水平移动的最短距离 */
	private static final int XDISTANCE_MIN = 400;
	private float xMove;
	private float xDown;
	private float yDown;
	private float yMove;
	/** 用于计算手势速度 */
	private VelocityTracker mVelocityTracker;

	/**
	 * Returns false so the WebView still receives every event, and scrolling keeps working
	 * alongside the swipe check.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			xMove = event.getRawX();
			yMove = event.getRawY();
			// 滑动的距离
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) Math.abs(yMove - yDown);
			// 获取顺时速度
			int xSpeed = getScrollVelocity();
			int ySpeed = getYScrollVelocity();
			// 当滑动的距离大于我们设定的最小距离且滑动的瞬间速度大于我们设定的速度时，返回到上一个activiy
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN
					&& event.getPointerCount() == 1 && distanceY < 300
					&& distanceY < distanceX && ySpeed < xSpeed) {
				finish();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// The tracker is recycled on finger up and obtained again lazily by
			// createVelocityTracker on the next event.
			recycleVelocityTracker();
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * 创建VelocityTracker对象，并将触摸界面的滑动事件加入到VelocityTracker当中。
	 * 
	 * @param event
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在内容界面滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// A unit of 1000 ms makes the velocity pixels per second, the same unit as XSPEED_MIN.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	private int getYScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int yvelocity = (int) mVelocityTracker.getYVelocity();
		return Math.abs(yvelocity);
	}

	private WebView wv_regist_html;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		wv_regist_html = (WebView) findViewById(R.id.wv_regist_html);
		wv_regist_html.setWebViewClient(new RegistWebViewClient());
		WebViewHelp2.webViewSetZoom(wv_regist_html, this);
		wv_regist_html.loadUrl("http://mobile.news-app.example/app/xwzx/zc.html");
		wv_regist_html.setOnTouchListener(this);
	}

	public void goBack(View v) {
		finish();
	}

	private class RegistWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (url.startsWith("http://mobile.news-app.example/index.jsp?userid=")) {
				// Takes everything after userid= up to the end of the URL, so a URL ending in
				// index.jsp?userid=42 yields 42.
				String userid = url.substring(
						url.indexOf("userid=") + "userid=".length(),
						url.length());
				// 注册成功
				Constant.setUserID(RegistActivity.this, userid);
				// Records login type 0 along with the id; the local broadcast lets registered
				// receivers refresh for the new user.
				Constant.setLoginType(RegistActivity.this, 0);
				// 发送更新广播
				LocalBroadcastManager.getInstance(RegistActivity.this)
						.sendBroadcast(new Intent("action_user_change"));
				Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				// RESULT_OK tells the calling activity that registration completed.
				setResult(RESULT_OK);
				finish();
			}
			super.onPageFinished(view, url);
		}
	}

	/***
	 * 按系统底部的"返回"按钮，浏览网页历史的上一页内容
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_regist_html.canGoBack()) {
			wv_regist_html.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
