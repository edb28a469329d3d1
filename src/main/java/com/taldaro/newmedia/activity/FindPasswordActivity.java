/*
 * Shows the password-recovery page in a WebView and keeps link navigation inside it. The hardware
 * back key first steps back through the page history and only closes the screen when no history is
 * left.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldaro.newmedia.util.WebViewHelp2;
import com.umeng.analytics.MobclickAgent;

/**
 * 找回密码（网页）
 */
public class FindPasswordActivity extends Activity {

	private WebView wv_find_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		wv_find_password = (WebView) findViewById(R.id.wv_find_password);
		// The client is set before loadUrl, so links on the very first page already stay in this
		// WebView.
		wv_find_password.setWebViewClient(new FindPasswordWebViewClient());
		WebViewHelp2.webViewSetZoom(wv_find_password, this);
		wv_find_password.loadUrl("http://mobile.news-app.example/app/xwzx/findpwd.html");
	}

	public void goBack(View v) {
		finish();
	}

	private class FindPasswordWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 点击网页里面的链接还是在当前的webview里跳转
			view.loadUrl(url);
			// Returning true tells the WebView this code handled the link, which it did by loading
			// it into the same view.
			return true;
		}
	}

	/***
	 * 按系统底部的"返回"按钮，浏览网页历史的上一页内容
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_find_password.canGoBack()) {
			wv_find_password.goBack();
			return true;
		}
		// With no page history, or for any other key, the default handling runs, so back then
		// finishes the activity.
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
