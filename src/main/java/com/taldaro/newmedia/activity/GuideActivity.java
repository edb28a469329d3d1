/*
 * Builds one centred TextView page for each entry of the guide_pages string array and gives the
 * list to MyViewPagerAdapter for the ViewPager.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.taldaro.newmedia.adapter.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide shown on first boot and after an update; its start button marks the boot done and
 * opens the main screen.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		List<View> pages = new ArrayList<View>();
		for (String text : getResources().getStringArray(R.array.guide_pages)) {
			TextView page = new TextView(this);
			page.setText(text);
			page.setGravity(Gravity.CENTER);
			// setTextSize without a unit uses scaled pixels, so the guide text follows the user's
			// font-size setting.
			page.setTextSize(24);
			pages.add(page);
		}
		((ViewPager) findViewById(R.id.vp_guide)).setAdapter(new MyViewPagerAdapter(pages));
	}

	public void start(View v) {
		// commit writes synchronously, so first_boot is already false before MainActivity starts.
		// finish keeps the back key from returning to the guide.
		getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE).edit().putBoolean("first_boot", false).commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
