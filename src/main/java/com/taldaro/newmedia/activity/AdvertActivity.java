/*
 * Splash screen that shows the advert image saved in the local cache for two seconds, then opens
 * MainActivity.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.taldaro.newmedia.util.LocalCache;

/**
 * Shows for two seconds the advert that NetWork.getAdImageUrl kept, then the main screen.
 */
public class AdvertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert);
		String url = getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE).getString("ad_image_url", "");
		// An empty stored URL skips the cache. A null bitmap from the cache leaves the layout's
		// default image in place.
		Bitmap advert = url.length() > 0 ? LocalCache.getLocalBitmap(url) : null;
		if (advert != null) {
			((ImageView) findViewById(R.id.iv_advert)).setImageBitmap(advert);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(AdvertActivity.this, MainActivity.class));
				// finish after starting MainActivity, so the back key from the main screen does
				// not return to the advert.
				finish();
			}
		}, 2000);
	}
}
