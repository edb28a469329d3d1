/*
 * Hosts three tab fragments in main_content. Each is created on its first selection and afterwards
 * only shown or hidden, so it keeps its state. selectTab maps a clicked view to its index through
 * TAB_IDS, and showTab also keeps the tab views' selected state in step. At start, a missing
 * network opens NetWorkErrorActivity on top.
 */
package com.taldaro.newmedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.taldaro.newmedia.fragment.NewsFragment;
import com.taldaro.newmedia.fragment.OptionalFragment;
import com.taldaro.newmedia.fragment.TopicFragment;
import com.taldaro.newmedia.util.NetWork;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: the news, watch-list and topic tabs, and the way to the messages and the settings. The int extra "index" picks the tab
 * (101 news, 102 and 103 the watch list, 103 on its news page).
 */
public class MainActivity extends FragmentActivity {

	private static final int[] TAB_IDS = { R.id.tab_news, R.id.tab_optional, R.id.tab_topic };
	/**
	 * Parallel to TAB_IDS. An entry stays null until its tab is shown for the first time.
	 */
	private Fragment[] tabs = new Fragment[TAB_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		int index = getIntent().getIntExtra("index", 0);
		// Any other index, including the default 0 when no extra is given, opens the news tab.
		showTab(index == 102 || index == 103 ? 1 : 0);
		if (index == 103) {
			// Carries out the pending add now, so OptionalFragment is already added when the
			// action_tab_change broadcast is sent.
			getSupportFragmentManager().executePendingTransactions();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_tab_change"));
		}
		if (!NetWork.checkActiveNetwork(this)) {
			startActivity(new Intent(this, NetWorkErrorActivity.class));
		}
	}

	public void selectTab(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == v.getId())
				showTab(i);
		}
	}

	private void showTab(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
			// Example: a first showTab(2) while only tabs[0] exists selects tab 2's view and
			// creates and adds a TopicFragment. It also hides tabs[0] and skips tabs[1], which is
			// still null.
			if (i == index && tabs[i] == null) {
				tabs[i] = newTab(i);
				transaction.add(R.id.main_content, tabs[i]);
			} else if (tabs[i] != null) {
				if (i == index)
					transaction.show(tabs[i]);
				else
					transaction.hide(tabs[i]);
			}
		}
		transaction.commit();
	}

	private Fragment newTab(int index) {
		if (index == 0)
			return new NewsFragment();
		if (index == 1)
			return new OptionalFragment();
		return TopicFragment.newInstance(new Bundle());
	}

	public void openMessage(View v) {
		startActivity(new Intent(this, MessageActivity.class));
	}

	public void openMore(View v) {
		startActivity(new Intent(this, MoreActivity.class));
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
