/*
 * Plays a bulletin's video page inside a WebViewForVedio, with the text zoom scaled down. The
 * stored "NetWork_State" preference decides the first screen: the video directly, or an error
 * layout whose retry re-reads the preference before loading. Lifecycle and back-key events are
 * forwarded to the web view so playback pauses, resumes and leaves fullscreen correctly.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.util.WebViewForVedio;

public class VedioActivity extends Activity {
	WebViewForVedio mWebView;
	private BulletinBean bean;
	private SharedPreferences sp;
	private String netState;
	public static final String DATA = "data";
	@SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects a BulletinBean under DATA in the launching Intent's extras. Its id builds
        // the video address.
        bean = (BulletinBean)getIntent().getExtras().get(DATA);
        mWebView = new WebViewForVedio(this);
        sp = VedioActivity.this.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
		netState = sp.getString("NetWork_State", "");
		// A non-empty stored state means the network is unavailable
		if (!netState.equalsIgnoreCase("")) {
			setContentView(R.layout.activity_network_error);
			TextView tv_retry = (TextView)findViewById(R.id.tv_retry);
			tv_retry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Retry only re-reads the saved preference and does not probe the network
					// itself, so it succeeds only after the stored value has been cleared.
					netState = sp.getString("NetWork_State", "");
					if (netState.equalsIgnoreCase("")) { 
						int CurrentTextZoom = mWebView.getSettings().getTextZoom();
				        // The factor is 0.8 times the float 0.9 with the result truncated, a
				        // little under 0.72. For example, a zoom of 100 gives about 71.99999 and
				        // becomes 71.
				        int FontSize = (int)(CurrentTextZoom * 0.8* (1 + ((float)(-1 / 10.0))));
				        mWebView.getSettings().setTextZoom(FontSize);
				        mWebView.loadUrl("http://wap.newsportal.example/video/" + bean.getId() +"?f=portal_news");
				        setContentView(mWebView.getLayout());
					} else {
						ToastUtil.showToast(VedioActivity.this,VedioActivity.this.getText(R.string.setNetwork));
					}
				}
			});
		} else {
			int CurrentTextZoom = mWebView.getSettings().getTextZoom();
	        int FontSize = (int)(CurrentTextZoom * 0.8* (1 + ((float)(-1 / 10.0))));
	        mWebView.getSettings().setTextZoom(FontSize);
	        // A saved web view state is restored instead of reloading the page. The error-layout
	        // path never restores it.
	        if (savedInstanceState != null) {
	            mWebView.restoreState(savedInstanceState);
	        } else {
	            mWebView.loadUrl("http://wap.newsportal.example/video/" + bean.getId() +"?f=portal_news");
	        }
	        setContentView(mWebView.getLayout());
		}
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's state is saved with the activity so the page can be restored on
        // recreation instead of reloaded.
        mWebView.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves a custom view, such as fullscreen video, and the event is consumed. A
        // second back press goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.inCustomView()) {
            mWebView.hideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
