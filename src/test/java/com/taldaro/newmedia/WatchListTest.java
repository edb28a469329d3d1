package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.fragment.OptionalFragment;
import com.taldaro.newmedia.fragment.StockFragment;
import com.taldaro.newmedia.util.DataBaseOpenHelper;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.PullDownListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Market;

/** The watch list: the 自选 tab's quotes and news, stock search, editing and alerts. */
public class WatchListTest extends AppTest {

	/** Waits for the app's stock table, then puts the codes on the local watch list (the last one shows first). */
	private static void watch(String... codes) throws Exception {
		idleUntil(() -> count("select * from localStock where stockCode='300750'") == 1);
		SqlService sql = new SqlService(RuntimeEnvironment.getApplication());
		for (String code : codes)
			sql.addStock(sql.getStock(code));
	}

	private static int count(String query) {
		DataBaseOpenHelper helper = new DataBaseOpenHelper(RuntimeEnvironment.getApplication());
		Cursor c = helper.getReadableDatabase().rawQuery(query, null);
		int n = c.getCount();
		c.close();
		helper.close();
		return n;
	}

	/** The main screen on its watch-list tab. */
	private static FragmentActivity main(int index) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("index", index)).setup().get();
	}

	private static <T extends Fragment> T page(FragmentActivity main, Class<T> type) throws Exception {
		Object[] found = new Object[1];
		idleUntil(() -> {
			for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
				for (Fragment f : tab instanceof OptionalFragment ? tab.getChildFragmentManager().getFragments() : java.util.Collections.<Fragment> emptyList())
					found[0] = type.isInstance(f) ? f : found[0];
			}
			return found[0] != null && ((Fragment) found[0]).getView() != null;
		});
		return type.cast(found[0]);
	}

	private static ListView list(Fragment page) {
		return ((PullDownListView) page.getView().findViewById(R.id.pulldownview)).mListView;
	}

	/** The list's row at a position, as it draws it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A figure of today's market as the app formats it. */
	private static String figure(String format, String code, String field) {
		Market.Security s = Market.stocks.get(code) != null && !field.startsWith("i:") ? Market.stocks.get(code) : Market.indices.get(code);
		return String.format(format, (float) Market.round(Market.value(s, field.replace("i:", ""))));
	}

	/** Pulls the list down past its threshold and lets go. */
	private static void pull(PullDownListView view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** The codes of the list's stock rows, in order. */
	private static String codes(ListView list) {
		StringBuilder codes = new StringBuilder();
		for (int i = 4; i < list.getAdapter().getCount() - 1; i++)
			codes.append(codes.length() > 0 ? "," : "").append(text(row(list, i), R.id.tv_stock_code));
		return codes.toString();
	}

	@Test
	public void watchListShowsQuotesAndIndicesSortsRefreshesAndOpensThem() throws Exception {
		watch("600519", "600048", "000001");
		FragmentActivity main = main(102);
		StockFragment page = page(main, StockFragment.class);
		ListView list = list(page);
		String price = figure("%.2f", "000001", "nowPrice"), rate = figure("%.2f%%", "000001", "changeRate");
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("000001,600048,600519"));
		View first = row(list, 4);
		assertEquals("平安银行", text(first, R.id.tv_stock_name));
		assertTrue(text(first, R.id.tv_stock_price).equals(price) || text(first, R.id.tv_stock_price).equals(figure("%.2f", "000001", "nowPrice")));
		assertTrue(text(first, R.id.tv_stock_rate).equals(rate) || text(first, R.id.tv_stock_rate).equals(figure("%.2f%%", "000001", "changeRate")));
		int colour = ((TextView) first.findViewById(R.id.tv_stock_rate)).getCurrentTextColor();
		assertEquals(Market.value(Market.stocks.get("000001"), "changeRate") > 0 ? Color.rgb(226, 38, 27) : Color.rgb(2, 152, 65), colour);
		View halted = row(list, 5);
		assertEquals("停牌", text(halted, R.id.tv_stock_rate));
		assertEquals(Color.rgb(130, 135, 141), ((TextView) halted.findViewById(R.id.tv_stock_rate)).getCurrentTextColor());
		View tiles = row(list, 2);
		assertEquals(figure("%.2f", "399001", "i:nowPrice"), text(tiles.findViewById(R.id.in2), R.id.tv_stock_price));

		page.getView().findViewById(R.id.rl_price).performClick();
		assertEquals(byPrice("000001,600048,600519", true), codes(list));
		page.getView().findViewById(R.id.rl_rate).performClick();
		assertEquals(byRate("000001,600048,600519"), codes(list));

		list.performItemClick(row(list, 4), 4, 0);
		Intent stock = shadowOf(main).getNextStartedActivity();
		assertEquals(StockDetailActivity.class.getName(), stock.getComponent().getClassName());
		assertEquals(codes(list).substring(0, 6), stock.getStringExtra("stock_code"));
		tiles.findViewById(R.id.in3).performClick();
		Intent index = shadowOf(main).getNextStartedActivity();
		assertEquals(IndexDetailActivity.class.getName(), index.getComponent().getClassName());
		assertEquals("399006", index.getStringExtra("index_code"));

		watch("600000");
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_stock_refresh"));
		idleUntil(() -> codes(list).equals("600000,000001,600048,600519"));
		watch("300750");
		pull((PullDownListView) page.getView().findViewById(R.id.pulldownview));
		idleUntil(() -> codes(list).equals("300750,600000,000001,600048,600519"));

		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		watch("600016");
		FragmentActivity offline = main(102);
		StockFragment cached = page(offline, StockFragment.class);
		idleUntil(() -> list(cached).getAdapter() != null && codes(list(cached)).equals("300750,600000,000001,600048,600519"));
		assertEquals(View.VISIBLE, cached.getView().findViewById(R.id.ly_network).getVisibility());
	}

	private static String byPrice(String codes, boolean down) {
		java.util.List<String> list = java.util.Arrays.asList(codes.split(","));
		list.sort((a, b) -> Double.compare(Market.value(Market.stocks.get(down ? b : a), "nowPrice"), Market.value(Market.stocks.get(down ? a : b), "nowPrice")));
		return String.join(",", list);
	}

	private static String byRate(String codes) {
		java.util.List<String> list = java.util.Arrays.asList(codes.split(","));
		list.sort((a, b) -> Double.compare(Market.value(Market.stocks.get(a), "changeRate"), Market.value(Market.stocks.get(b), "changeRate")));
		return String.join(",", list);
	}
}
