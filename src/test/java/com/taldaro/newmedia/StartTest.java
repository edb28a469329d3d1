/*
 * Covers start-up: device registration and the stock list load that the Application's onCreate
 * starts, LogoActivity's choice between the guide and the advert, MainActivity's tab choice from
 * its "index" extra, and its message, settings and offline paths. Device's static counters and its
 * registrationOpen flag record what the server received, and tests change that flag.
 * openRegistration resets the flag after each test so a closed registration never carries into the
 * next one.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.taldaro.newmedia.activity.AdvertActivity;
import com.taldaro.newmedia.activity.GuideActivity;
import com.taldaro.newmedia.activity.LogoActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.MessageActivity;
import com.taldaro.newmedia.activity.MoreActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.fragment.NewsFragment;
import com.taldaro.newmedia.fragment.TopicFragment;
import com.taldaro.newmedia.util.DataBaseOpenHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.StandInServer;

public class StartTest extends AppTest {

	@After
	public void openRegistration() {
		Device.registrationOpen = true;
	}

	@Test
	public void appStartRegistersTheDeviceAndLoadsTheStockList() throws Exception {
		// reg_complete is set only after registration succeeds; the stock list must then be in the
		// localStock table.
		idleUntil(() -> prefs().getBoolean("reg_complete", false));
		idleUntil(() -> {
			Cursor c = new DataBaseOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
					.rawQuery("select stockName from localStock where stockCode=?", new String[] { "600519" });
			// moveToFirst is false when no row exists, so an empty result keeps the wait going.
			boolean found = c.moveToFirst() && c.getString(0).equals("贵州茅台");
			c.close();
			return found;
		});
	}

	@Test
	public void registrationNotConfirmedIsNotKept() throws Exception {
		idleUntil(() -> prefs().getBoolean("reg_complete", false));
		// With registration closed, the server does not confirm the device.
		Device.registrationOpen = false;
		prefs().edit().putBoolean("reg_complete", false).commit();
		int asked = Device.requests, registered = Device.registered;
		// The Application's onCreate is called again to rerun start-up, now with reg_complete
		// false.
		RuntimeEnvironment.getApplication().onCreate();
		idleUntil(() -> Device.requests > asked);
		// The half-second pause gives the app time to store a result it must not store.
		Thread.sleep(500);
		assertFalse(prefs().getBoolean("reg_complete", false));
		assertEquals(registered, Device.registered);

		// a busy reply without data waits 30 s as a refusal does (the stand-in keeps its routes private)
		Field field = StandInServer.class.getDeclaredField("routes");
		field.setAccessible(true);
		// ensureStarted returns the running server, whose routes map is replaced for one route and
		// then restored.
		Map<String, StandInServer.Handler> routes = (Map<String, StandInServer.Handler>) field.get(StandInServer.ensureStarted());
		StandInServer.Handler reg = routes.get("app device/reg");
		AtomicInteger busy = new AtomicInteger();
		routes.put("app device/reg", request -> {
			busy.incrementAndGet();
			return "{\"ret\":\"1\",\"msg\":\"busy\"}";
		});
		try {
			RuntimeEnvironment.getApplication().onCreate();
			idleUntil(() -> busy.get() > 0);
			Thread.sleep(500);
			// The busy reply must be asked for once in that half second; no immediate retry may
			// follow.
			assertEquals(1, busy.get());
		} finally {
			// The original handler is restored in finally so other tests register normally.
			routes.put("app device/reg", reg);
		}
	}

	@Test
	public void firstBootShowsTheGuideThenTheMainScreen() throws Exception {
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Intent guide = nextStarted(logo);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity guideScreen = open(guide);
		assertTrue(texts(guideScreen.getWindow().getDecorView()).contains("立即体验"));
		guideScreen.findViewById(R.id.btn_start).performClick();
		// The start button clears first_boot before it opens MainActivity.
		assertFalse(prefs().getBoolean("first_boot", true));
		assertEquals(MainActivity.class.getName(), nextStarted(guideScreen).getComponent().getClassName());
	}

	@Test
	public void laterStartShowsTheAdvertThenTheMainScreen() throws Exception {
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// The first start goes through the guide; meanwhile the advert image URL is fetched and
		// stored.
		open(nextStarted(logo));
		idleUntil(() -> prefs().getString("ad_image_url", "").endsWith("9001.png"));
		// With first_boot false and an advert stored, the next start goes to AdvertActivity.
		prefs().edit().putBoolean("first_boot", false).commit();
		Intent advert = nextStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
		assertEquals(AdvertActivity.class.getName(), advert.getComponent().getClassName());
		Activity advertScreen = open(advert);
		assertNotNull(((ImageView) advertScreen.findViewById(R.id.iv_advert)).getDrawable());
		assertEquals(MainActivity.class.getName(), nextStarted(advertScreen).getComponent().getClassName());
	}

	@Test
	public void indexExtraPicksTheTab() throws Exception {
		boolean[] tabChange = new boolean[1];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				tabChange[0] = true;
			}
		}, new IntentFilter("action_tab_change"));
		// An index extra of 101 selects the news tab, 102 the optional tab; 103 selects the
		// optional tab and also sends action_tab_change locally.
		Activity news = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("index", 101)).setup().get();
		assertTrue(news.findViewById(R.id.tab_news).isSelected());
		assertFalse(tabChange[0]);
		Activity stock = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("index", 102)).setup().get();
		assertTrue(stock.findViewById(R.id.tab_optional).isSelected());
		assertFalse(tabChange[0]);
		Activity info = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("index", 103)).setup().get();
		assertTrue(info.findViewById(R.id.tab_optional).isSelected());
		assertTrue(tabChange[0]);
	}

	@Test
	public void mainScreenShowsItsTabsAndOpensMessagesAndSettings() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_topic).performClick();
		idleUntil(() -> main.findViewById(R.id.tab_topic).isSelected() && !main.findViewById(R.id.tab_news).isSelected());
		boolean[] visible = new boolean[3];
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			// Fragments are sorted into news at 0, topic at 2 and any other at 1, keeping each
			// one's visibility.
			visible[tab instanceof NewsFragment ? 0 : tab instanceof TopicFragment ? 2 : 1] = tab.isVisible();
		}
		assertFalse(visible[0]);
		assertTrue(visible[2]);
		main.findViewById(R.id.btn_message).performClick();
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_more).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainScreenWithoutNetworkOpensTheErrorScreen() throws Exception {
		// No active network makes MainActivity open NetWorkErrorActivity on start.
		shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("com.taldaro.newmedia.activity.NetWorkErrorActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
