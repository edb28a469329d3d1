/*
 * Drives the app's watch-list screens under Robolectric and checks what they show against the
 * figures, news items and server-side lists held in Market, Cms and Watch, and what they write to
 * the local SQLite tables. Each test seeds the local watch list with watch(), opens MainActivity
 * on a tab with main(), and waits through idleUntil for page() to find the tab's fragment and for
 * its adapter to fill. It then reads rows back through the adapter with row(), text() and codes().
 * idleUntil, loopers, workersEnd, remake, open, nextStarted, withText and app come from AppTest.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.taldaro.newmedia.activity.EditStockActivity;
import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchStockActivity;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.fragment.InfoFragment;
import com.taldaro.newmedia.fragment.OptionalFragment;
import com.taldaro.newmedia.fragment.StockFragment;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.DataBaseOpenHelper;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.taldaro.newmedia.view.PullDownListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Cms;
import standin.Market;
import standin.Watch;

/** The watch list: the 自选 tab's quotes and news, stock search, editing and alerts. */
public class WatchListTest extends AppTest {

	/** Waits for the app's stock table, then puts the codes on the local watch list (the last one shows first). */
	private static void watch(String... codes) throws Exception {
		// sql.getStock finds nothing until the app's stock table is filled, so the wait must come
		// before any addStock; with no codes given, the method only waits.
		idleUntil(() -> count("select * from localStock where stockCode='300750'") == 1);
		SqlService sql = new SqlService(RuntimeEnvironment.getApplication());
		// Each added code shows above the earlier ones, so watch("600519", "600048", "000001")
		// lists 000001,600048,600519.
		for (String code : codes)
			sql.addStock(sql.getStock(code));
	}

	/**
	 * A fresh helper per call, with cursor and helper closed before returning, lets idleUntil poll
	 * this over and over without leaving connections open; a query that matches nothing gives 0.
	 */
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
		// The index extra picks the tab: 102 lands on the stock page and 103 on the news page,
		// where the pager then stands at item 1. setup() runs the activity through create, start
		// and resume.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("index", index)).setup().get();
	}

	/**
	 * found is a one-slot array because the lambda cannot assign a local. Only child fragments of
	 * an OptionalFragment tab are searched, and the last match wins.
	 */
	private static <T extends Fragment> T page(FragmentActivity main, Class<T> type) throws Exception {
		Object[] found = new Object[1];
		idleUntil(() -> {
			for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
				for (Fragment f : tab instanceof OptionalFragment ? tab.getChildFragmentManager().getFragments() : Collections.<Fragment> emptyList())
					found[0] = type.isInstance(f) ? f : found[0];
			}
			// The wait also needs the fragment's view, since list() and the tests read the page
			// through getView().
			return found[0] != null && ((Fragment) found[0]).getView() != null;
		});
		return type.cast(found[0]);
	}

	private static ListView list(Fragment page) {
		// The inner ListView carries the header rows and footer that the tests count around.
		return ((PullDownListView) page.getView().findViewById(R.id.pulldownview)).mListView;
	}

	/** The list's row at a position, as it draws it. */
	private static View row(ListView list, int position) {
		// With no view to reuse, the adapter inflates and binds a new row, so the result reflects
		// the adapter's current data rather than what is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A figure of today's market as the app formats it. */
	private static String figure(String format, Market.Security s, String field) {
		// The rounded value is formatted as a float, so "%.2f%%" applied to a change rate of 1.234
		// gives "1.23%".
		return String.format(format, (float) Market.round(Market.value(s, field)));
	}

	/** Whether the app shows the figure as it stood when before was read or as it stands now (a minute may turn between). */
	private static boolean shows(String shown, String before, String format, Market.Security s, String field) {
		// Either figure is accepted, so a quote that moves between reading before and the
		// assertion does not fail the test.
		return shown.equals(before) || shown.equals(figure(format, s, field));
	}

	/** Pulls the list down past its threshold and lets go. */
	private static void pull(PullDownListView view) {
		// All four events share down time t. The finger moves from y 10 to 200 to 600, a 590-pixel
		// drag, and is released at 600, which is what triggers the refresh.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** The codes of the watch list's stock rows, in order. */
	private static String codes(ListView list) {
		return codes(list, R.id.tv_stock_code);
	}

	/** The codes the list's rows show, in order ("" while a worker refills the list under its adapter). */
	private static String codes(ListView list, int id) {
		StringBuilder codes = new StringBuilder();
		try {
			// Header and footer rows are skipped. For example, with four headers, one footer and
			// three stocks, the count is 8 and rows 4 to 6 are read.
			for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
				codes.append(codes.length() > 0 ? "," : "").append(text(row(list, i), id));
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
		return codes.toString();
	}

	@Test
	public void watchListShowsQuotesAndIndicesSortsRefreshesAndOpensThem() throws Exception {
		watch("600519", "600048", "000001");
		Market.Security bank = Market.stocks.get("000001"), shenzhen = Market.indices.get("399001");
		// The figures are read before the page opens, so shows() can accept them or the current
		// ones.
		String price = figure("%.2f", bank, "nowPrice"), rate = figure("%.2f%%", bank, "changeRate"), tile = figure("%.2f", shenzhen, "nowPrice");
		// Taking the looper threads before the screen starts lets workersEnd(before) deal only
		// with threads this screen starts.
		Set<Thread> before = loopers();
		FragmentActivity main = main(102);
		StockFragment page = page(main, StockFragment.class);
		ListView list = list(page);
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("000001,600048,600519"));
		// With three stocks, row 4 is the first stock row (000001), row 5 is 600048 and row 2
		// holds the index tiles.
		View first = row(list, 4);
		assertEquals("平安银行", text(first, R.id.tv_stock_name));
		assertTrue(shows(text(first, R.id.tv_stock_price), price, "%.2f", bank, "nowPrice"));
		assertTrue(shows(text(first, R.id.tv_stock_rate), rate, "%.2f%%", bank, "changeRate"));
		int colour = ((TextView) first.findViewById(R.id.tv_stock_rate)).getCurrentTextColor();
		// A positive change shows red; zero or a fall shows green.
		assertEquals(Market.value(bank, "changeRate") > 0 ? Color.rgb(226, 38, 27) : Color.rgb(2, 152, 65), colour);
		View halted = row(list, 5);
		assertEquals("停牌", text(halted, R.id.tv_stock_rate));
		// 600048 is halted, so its rate reads 停牌 in grey instead of a percentage.
		assertEquals(Color.rgb(130, 135, 141), ((TextView) halted.findViewById(R.id.tv_stock_rate)).getCurrentTextColor());
		View tiles = row(list, 2);
		assertTrue(shows(text(tiles.findViewById(R.id.in2), R.id.tv_stock_price), tile, "%.2f", shenzhen, "nowPrice"));

		// The price column sorts high to low (down is true) and the rate column sorts low to high
		// (down is false); sorted() computes the expected order from today's figures.
		page.getView().findViewById(R.id.rl_price).performClick();
		assertEquals(sorted("000001,600048,600519", "nowPrice", true), codes(list));
		page.getView().findViewById(R.id.rl_rate).performClick();
		assertEquals(sorted("000001,600048,600519", "changeRate", false), codes(list));

		list.performItemClick(row(list, 4), 4, 0);
		Intent stock = shadowOf(main).getNextStartedActivity();
		assertEquals(StockDetailActivity.class.getName(), stock.getComponent().getClassName());
		// The first six characters are the code of the top stock row after the rate sort, which is
		// the row clicked at position 4.
		assertEquals(codes(list).substring(0, 6), stock.getStringExtra("stock_code"));
		// The in2 tile shows 399001 and the in3 tile opens 399006.
		tiles.findViewById(R.id.in3).performClick();
		Intent index = shadowOf(main).getNextStartedActivity();
		assertEquals(IndexDetailActivity.class.getName(), index.getComponent().getClassName());
		assertEquals("399006", index.getStringExtra("index_code"));

		watch("600000");
		// The refresh broadcast reloads the database list, so the newly watched 600000 appears at
		// the top.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_stock_refresh"));
		idleUntil(() -> codes(list).equals("600000,000001,600048,600519"));
		watch("300750");
		// A pull-to-refresh picks up 300750 the same way.
		pull((PullDownListView) page.getView().findViewById(R.id.pulldownview));
		idleUntil(() -> codes(list).equals("300750,600000,000001,600048,600519"));
		workersEnd(before);

		// With no active network, a newly opened page falls back to the quotes cached while
		// online. So 600016, watched after going offline, is absent, and the network banner shows.
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		watch("600016");
		FragmentActivity offline = main(102);
		StockFragment cached = page(offline, StockFragment.class);
		idleUntil(() -> list(cached).getAdapter() != null && codes(list(cached)).equals("300750,600000,000001,600048,600519"));
		assertEquals(View.VISIBLE, cached.getView().findViewById(R.id.ly_network).getVisibility());
	}

	@Test
	public void theListsOwnColumnHeaderSortsAShortList() throws Exception {
		watch("600519", "600048", "000001");
		ListView list = list(page(main(102), StockFragment.class));
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("000001,600048,600519"));
		// The last header row holds the list's own column headers. Its price and rate headers give
		// the same orders as the page's rl_price and rl_rate.
		View header = row(list, list.getHeaderViewsCount() - 1);
		header.findViewById(R.id.tv_header_price).performClick();
		assertEquals(sorted("000001,600048,600519", "nowPrice", true), codes(list));
		header.findViewById(R.id.tv_header_rate).performClick();
		assertEquals(sorted("000001,600048,600519", "changeRate", false), codes(list));
	}

	@Test
	public void aStockWithNoPriceShowsDashesInARecycledRow() throws Exception {
		// 600016 is watched last, so it is the first stock row (position 4) and 600000 is at
		// position 5.
		watch("600000", "600016");
		// The quotes, read from the cache offline, give 600016 no price.
		LocalCache.setFileCache("zx_stock_list_data", "{\"result\":[[\"600016\",\"民生银行\",\"\",\"\",\"\",0],[\"600000\",\"浦发银行\",\"8.50\",\"0.10\",\"1.19\",8.4]]}", true);
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = list(page(main(102), StockFragment.class));
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("600016,600000"));
		// The row drawn for 600000 has a price and rate, and it is passed back as the view to
		// reuse for 600016. The dashes and neutral colour show that the adapter overwrites every
		// field, not only those with values.
		View row = list.getAdapter().getView(4, row(list, 5), list);
		assertEquals("-- --", text(row, R.id.tv_stock_price) + " " + text(row, R.id.tv_stock_rate));
		assertEquals(app().getResources().getColor(R.color.stock_text), ((TextView) row.findViewById(R.id.tv_stock_rate)).getCurrentTextColor());
	}

	@Test
	public void theTabsHearTheirBroadcastsAfterTheirViewsAreMadeAgain() throws Exception {
		watch("600519");
		FragmentActivity main = main(102);
		// Both pages' list views are taken before the remake, and the final wait reads these same
		// views.
		ListView stocks = list(page(main, StockFragment.class)), news = list(page(main, InfoFragment.class));
		idleUntil(() -> stocks.getAdapter() != null && codes(stocks).equals("600519") && news.getAdapter() != null);
		// The watch-list tab's view is destroyed and made again while the tab stays attached.
		Fragment tab = main.getSupportFragmentManager().getFragments().get(0);
		remake(main.getSupportFragmentManager(), tab);
		watch("600000");
		// After the remake, action_stock_change must still reach the stock page and
		// action_tab_change the news page. That news reload gives a header, 8 items for the two
		// stocks and a footer, and moves the pager to item 1.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_stock_change"));
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_tab_change"));
		idleUntil(() -> codes(stocks).equals("600000,600519") && news.getAdapter().getCount() == 1 + 8 + 1
				&& ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1);
	}

	@Test
	public void aLayoutWhileTheNewsIsOnItsWayKeepsTheShownRows() throws Exception {
		watch("600519");
		InfoFragment page = page(main(103), InfoFragment.class);
		ListView list = list(page);
		// One watched stock gives three news rows between the header and the footer.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 3 + 1);
		watch("600000");
		// The pull and a main-looper idle run while this thread holds Cms.items. After the block
		// releases it, the loop below polls every 50 ms, up to 200 times (10 s), until the main
		// looper has a message queued.
		synchronized (Cms.items) {
			pull((PullDownListView) page.getView().findViewById(R.id.pulldownview));
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		// The device entering touch mode lays the rows out again before the reply's message runs.
		list.onTouchModeChanged(true);
		// The rows for the two watched stocks (8) must still arrive after the layout pass that the
		// touch-mode change caused.
		idleUntil(() -> list.getAdapter().getCount() == 1 + 8 + 1);
	}

	/** Taps the keys of the stock keyboard. */
	private static void type(Activity search, String... keys) {
		// Each key is found on the keyboard view by its label, such as "600", "清空" or a single
		// digit.
		for (String key : keys)
			withText(search.findViewById(R.id.keyboard), key).performClick();
	}

	/**
	 * Each match is shown as code followed by name, for example "600519贵州茅台", joined with commas;
	 * an empty result means nothing matched.
	 */
	private static String found(Activity search) {
		ListView list = (ListView) search.findViewById(R.id.lv_stock);
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			found.append(found.length() > 0 ? "," : "").append(text(row(list, i), R.id.tv_code)).append(text(row(list, i), R.id.tv_name));
		return found.toString();
	}

	private static List<String> server(String user) {
		// Users with no list get an empty list, so contains checks never meet null.
		return Watch.lists.getOrDefault(user, Collections.<String> emptyList());
	}

	@Test
	public void searchListsMatchesAddsAndRemovesAndKeepsHistory() throws Exception {
		watch();
		FragmentActivity main = main(102);
		StockFragment page = page(main, StockFragment.class);
		// The add button starts the search screen; nextStarted hands its intent to a controller
		// that the test keeps for pause and resume later.
		main.findViewById(R.id.btn_add).performClick();
		ActivityController<SearchStockActivity> controller = Robolectric.buildActivity(SearchStockActivity.class, nextStarted(main)).setup();
		Activity search = controller.get();
		type(search, "600", "5", "1", "9");
		assertEquals("600519贵州茅台", found(search));
		// After clearing, the ABC key switches to letters, and the initials G, Z, M, T find the
		// same stock that the digits found.
		type(search, "清空", "ABC", "G", "Z", "M", "T");
		assertEquals("600519贵州茅台", found(search));
		ListView list = (ListView) search.findViewById(R.id.lv_stock);
		row(list, 0).findViewById(R.id.btn_status).performClick();
		// A single tap must update three places: the stock page's list, the server list and the
		// customStock row, whose synchState turns to '0'.
		idleUntil(() -> codes(list(page)).equals("600519") && server("").contains("600519")
				&& count("select * from customStock where stockCode='600519' and synchState='0'") == 1);
		assertTrue(row(list, 0).findViewById(R.id.btn_status).isSelected());
		row(list, 0).findViewById(R.id.btn_status).performClick();
		// Removing the stock leaves the page with its four header rows and one more row, and takes
		// the code off the server list.
		idleUntil(() -> list(page).getAdapter().getCount() == 4 + 1 && !server("").contains("600519"));
		assertFalse(row(list, 0).findViewById(R.id.btn_status).isSelected());
		// Four deletes clear the typed letters, the 123 key switches back to digits, and 999999
		// matches nothing.
		type(search, "删除", "删除", "删除", "删除", "123", "9", "9", "9", "9", "9", "9");
		assertEquals("", found(search));

		// Opening a stock's detail records it in the search history. Pausing and resuming makes
		// the search screen read that history, which shows while the input is empty.
		open(new Intent(search, StockDetailActivity.class).putExtra("stock_code", "600000").putExtra("stock_name", "浦发银行"));
		controller.pause().resume();
		type(search, "清空");
		assertEquals("600000浦发银行", found(search));
		assertEquals(View.VISIBLE, search.findViewById(R.id.ly_history).getVisibility());
		search.findViewById(R.id.btn_clear_history).performClick();
		assertEquals("", found(search));
		assertEquals(View.GONE, search.findViewById(R.id.ly_history).getVisibility());
	}

	@Test
	public void aFoundStockOpensOnATap() throws Exception {
		watch();
		// The search screen is opened with no intent of its own, showing it needs none to search
		// and open a result.
		Activity search = Robolectric.buildActivity(SearchStockActivity.class).setup().get();
		type(search, "600", "5", "1", "9");
		ListView list = (ListView) search.findViewById(R.id.lv_stock);
		list.performItemClick(row(list, 0), 0, 0);
		Intent stock = nextStarted(search);
		assertEquals(StockDetailActivity.class.getName(), stock.getComponent().getClassName());
		assertEquals("600519贵州茅台", stock.getStringExtra("stock_code") + stock.getStringExtra("stock_name"));
	}

	/**
	 * Each row is drawn fresh, so the selection state read here is the adapter's state, not a
	 * leftover view's.
	 */
	private static String selected(ListView list) {
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i).findViewById(R.id.ib_select).isSelected())
				codes.append(codes.length() > 0 ? "," : "").append(text(row(list, i), R.id.tv_code));
		}
		return codes.toString();
	}

	@Test
	public void editReordersSelectsAndDeletesAndTheListFollows() throws Exception {
		watch("600519", "600000", "000001", "300750");
		// The server list starts with all four codes, so the deletion below can be seen leaving
		// it.
		Watch.lists.put("", new ArrayList<String>(Arrays.asList("600519", "600000", "000001", "300750")));
		FragmentActivity main = main(102);
		ListView list = list(page(main, StockFragment.class));
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("300750,000001,600000,600519"));
		// The edit button sits in header row 1.
		row(list, 1).findViewById(R.id.btn_edit).performClick();
		ActivityController<EditStockActivity> edit = Robolectric.buildActivity(EditStockActivity.class, nextStarted(main)).setup();
		DragSortListView rows = (DragSortListView) edit.get().findViewById(R.id.dslv_stock);
		// moveItem(0, 2) turns 300750,000001,600000,600519 into 000001,600000,300750,600519.
		// Moving row 3 (600519) to the top then gives the asserted order.
		rows.moveItem(0, 2);
		row(rows, 3).findViewById(R.id.ib_top).performClick();
		assertEquals("600519,000001,600000,300750", codes(rows, R.id.tv_code));
		// Select all works as a toggle: a second tap clears every selection.
		edit.get().findViewById(R.id.btn_selectall).performClick();
		assertEquals("600519,000001,600000,300750", selected(rows));
		edit.get().findViewById(R.id.btn_selectall).performClick();
		assertEquals("", selected(rows));
		row(rows, 1).findViewById(R.id.ib_select).performClick();
		// Only row 1 (000001) is selected, so after confirming the dialog only it leaves the edit
		// list and the server list.
		edit.get().findViewById(R.id.ib_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> codes(rows, R.id.tv_code).equals("600519,600000,300750") && !server("").contains("000001"));
		// Pausing the edit screen is what makes the stock page show the edited order and deletion.
		edit.pause();
		idleUntil(() -> codes(list).equals("600519,600000,300750"));
	}

	/** A column of the stock's alert row and watch-list row. */
	private static String alert(String code, String column) {
		DataBaseOpenHelper helper = new DataBaseOpenHelper(RuntimeEnvironment.getApplication());
		// column is spliced into the SQL, so callers can pass an expression that joins several
		// columns with ||. The join needs both a customStock row and its customStockAlter row, and
		// the method returns null when there is no such row.
		Cursor c = helper.getReadableDatabase().rawQuery("select " + column + " from customStock a join customStockAlter c on a.stockId=c.stockId where a.stockCode=?",
				new String[] { code });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		helper.close();
		return value;
	}

	@Test
	public void alertsShowTheQuoteAndSaveTheSwitchesAndValues() throws Exception {
		watch("600519");
		FragmentActivity main = main(102);
		ListView list = list(page(main, StockFragment.class));
		idleUntil(() -> list.getAdapter() != null && codes(list).equals("600519"));
		row(list, 1).findViewById(R.id.btn_edit).performClick();
		Activity edit = open(nextStarted(main));
		String price = figure("%.2f", Market.stocks.get("600519"), "nowPrice");
		// The alert button of the edit list's only row opens the alert screen for 600519.
		row((ListView) edit.findViewById(R.id.dslv_stock), 0).findViewById(R.id.ib_alert).performClick();
		Set<Thread> before = loopers();
		Activity alerts = open(nextStarted(edit));
		TextView shown = (TextView) alerts.findViewById(R.id.opt_stock_price);
		idleUntil(() -> shows(shown.getText().toString(), price, "%.2f", Market.stocks.get("600519"), "nowPrice"));
		assertFalse(alerts.findViewById(R.id.btn_switch_price_push).isSelected());
		// Tapping the rise-price field turns the price switch on by itself.
		alerts.findViewById(R.id.et_price_up).performClick();
		assertTrue(alerts.findViewById(R.id.btn_switch_price_push).isSelected());
		((TextView) alerts.findViewById(R.id.et_price_up)).setText("2000");
		((TextView) alerts.findViewById(R.id.et_rate_range)).setText("5");
		alerts.findViewById(R.id.btn_switch_news_push).performClick();
		alerts.findViewById(R.id.btn_set).performClick();
		// The wait needs both the success toast and pushState '1', so the assertions below read
		// the saved state.
		idleUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()) && "1".equals(alert("600519", "a.pushState")));
		// The blank fall price is sent as an empty value, and the announcement flag stays 0.
		assertEquals("{priceflag=1, risepush=2000, fallpush=, ratepush=5, newsflag=1, ancmflag=0}", Watch.alerts.get(" 600519").toString());
		assertEquals("1 2000  5 1 0", alert("600519", "pricePushState||' '||risePush||' '||fallPush||' '||ratePush||' '||newsPushState||' '||ancmPushState"));

		((TextView) alerts.findViewById(R.id.et_price_up)).setText("");
		((TextView) alerts.findViewById(R.id.et_rate_range)).setText("");
		alerts.findViewById(R.id.btn_switch_news_push).performClick();
		// The reset stops the first save's toast from satisfying the second wait.
		ShadowToast.reset();
		alerts.findViewById(R.id.btn_set).performClick();
		// With both price fields emptied and news switched off, priceflag, newsflag and pushState
		// all return to 0.
		idleUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()) && "0".equals(alert("600519", "a.pushState")));
		assertEquals("{priceflag=0, risepush=, fallpush=, ratepush=, newsflag=0, ancmflag=0}", Watch.alerts.get(" 600519").toString());
		// Empty rise, fall and rate values leave three empty fields, hence the run of four spaces.
		assertEquals("0    0 0", alert("600519", "pricePushState||' '||risePush||' '||fallPush||' '||ratePush||' '||newsPushState||' '||ancmPushState"));
		workersEnd(before);
	}

	@Test
	public void newsPageListsNewsAndAnnouncementsOfTheWatchListAndOpensThem() throws Exception {
		watch("600000", "600019", "600030", "600048", "600104");
		String rate = figure("%+.2f%%", Market.stocks.get("600019"), "changeRate");
		FragmentActivity main = main(103);
		InfoFragment page = page(main, InfoFragment.class);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		ListView list = list(page);
		// The first page of news for five stocks holds 15 items, between the header and the "加载更多"
		// footer at position 16.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 15 + 1);
		int news = -1, announcement = -1;
		for (int i = 1; i <= 15; i++) {
			View row = row(list, i);
			if (text(row, R.id.tv_opt_code).equals("(600019)"))
				assertTrue(shows(text(row, R.id.tv_opt_rate), rate, "%+.2f%%", Market.stocks.get("600019"), "changeRate"));
			// News rows hide the image and announcement rows show it; the loop records the first
			// position of each kind.
			boolean isNews = row.findViewById(R.id.iv_info_img).getVisibility() == View.GONE;
			news = news < 0 && isNews ? i : news;
			announcement = announcement < 0 && !isNews ? i : announcement;
		}
		row(list, news).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(0, opened.getIntExtra("type", -1));
		// The id carried to the detail screen is the last path segment of the row's URL.
		assertTrue(((BulletinBean) list.getAdapter().getItem(news)).getUrl().endsWith("/" + ((BulletinBean) opened.getSerializableExtra("data")).getId()));
		// The clicked news row is reused to draw the unread announcement, which must get back the
		// normal text colour instead of keeping the read style.
		View unread = list.getAdapter().getView(announcement, row(list, news), list);
		assertEquals(app().getResources().getColor(R.color.stock_text), ((TextView) unread.findViewById(R.id.tv_info_text)).getCurrentTextColor());
		row(list, announcement).performClick();
		opened = shadowOf(main).getNextStartedActivity();
		assertEquals(3, opened.getIntExtra("type", -1));
		// The announcement URL carries the PDF's address after "?file="; the rest is stripped and
		// the PDF is fetched to check its content type.
		String pdf = ((BulletinBean) opened.getSerializableExtra("data")).getUrl().replaceFirst(".*\\?file=", "");
		assertEquals("application/pdf", new URL(pdf).openConnection().getContentType());

		View more = withText(row(list, 16), "加载更多");
		more.performClick();
		// Loading more brings 10 more items, 25 in all, and the footer hides. A pull then resets
		// the page to 15 items with the footer shown again.
		idleUntil(() -> list.getAdapter().getCount() == 1 + 25 + 1);
		assertEquals(View.GONE, more.getVisibility());
		pull((PullDownListView) page.getView().findViewById(R.id.pulldownview));
		idleUntil(() -> list.getAdapter().getCount() == 1 + 15 + 1 && more.getVisibility() == View.VISIBLE);
	}

	@Test
	public void newsPageOfflineShowsTheRatesCachedOnline() throws Exception {
		watch("600000", "600019", "600030", "600048", "600104");
		FragmentActivity main = main(103);
		ListView list = list(page(main, InfoFragment.class));
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 15 + 1);
		String rates = codes(list, R.id.tv_opt_rate);
		// At least one rate other than +0.00% must show, so the offline comparison cannot pass on
		// zero values alone.
		assertFalse(rates.replace("+0.00%", "").replace(",", "").isEmpty());
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView offline = list(page(main(103), InfoFragment.class));
		idleUntil(() -> offline.getAdapter() != null && offline.getAdapter().getCount() == 1 + 15 + 1);
		// The offline page must show the same rates, read from what the online page cached.
		assertEquals(rates, codes(offline, R.id.tv_opt_rate));
	}

	@Test
	public void quotesComeInTheCodeAndFieldOrderAsked() throws Exception {
		// The codes and fields are asked in an order that differs from the service's natural one,
		// and each row must keep both orders.
		JSONArray rows = new JSONObject(NetWork.getWebService(RuntimeEnvironment.getApplication(), "http://priceCenterIndexData.service.newsapp.example",
				"quanqiushichangextend", "http://service.newsapp.example/ws/priceCenterIndexData",
				new Object[] { "YOUR_APP_ID", "009", "-1", "600519,600048", "openPrice,secuCode,nowPrice", "json", "-1", "2", "-1" })).getJSONArray("result");
		assertEquals(2, rows.length());
		assertEquals("600519", rows.getJSONArray(0).getString(1));
		assertTrue(rows.getJSONArray(0).getDouble(0) > 0);
		// 600048 is halted, so its opening price is 0 and its current price equals the previous
		// close.
		assertEquals("[0,\"600048\"," + Market.prevClose(Market.stocks.get("600048")) + "]", rows.getJSONArray(1).toString());
	}

	@Test
	public void signedInListIsApartAndUploadsAreSyncedOnlyWhenTheServerTakesThem() throws Exception {
		// Adding the same code twice leaves one row.
		watch("600519", "600519");
		SqlService sql = new SqlService(RuntimeEnvironment.getApplication());
		assertEquals(1, sql.findMyStocks().size());
		// Once signed in, the signed-out list is not seen; the stocks go to userStock instead of
		// customStock.
		Constant.setUserID(RuntimeEnvironment.getApplication(), "watcher4");
		assertEquals(0, sql.findMyStocks().size());
		watch("600000");
		// 600000 is already on the signed-in list, so joining 600000 and 600016 adds one and the
		// list holds two. That makes 2 userStock rows plus the 1 customStock row, 3 in all.
		sql.joinStocks("600000,600016");
		assertEquals(2, sql.findMyStocks().size());
		assertEquals(3, count("select * from userStock") + count("select * from customStock"));
		LocalStockBean unknown = new LocalStockBean();
		unknown.setCode("699999");
		unknown.setFullId("sh699999");
		sql.addStock(unknown);
		// 699999 is not a stock the server takes. Its upload leaves it at synchState '1' while the
		// other two turn '0', and the server list holds only 600000 and 600016.
		new UploadTask(RuntimeEnvironment.getApplication(), UploadTask.ADD_STOCK, "699999").execute();
		new UploadTask(RuntimeEnvironment.getApplication(), UploadTask.ADD_STOCK, "600000,600016").execute();
		idleUntil(() -> count("select * from userStock where synchState='0'") == 2);
		assertEquals(Arrays.asList("600000", "600016"), server("watcher4"));
		assertEquals(1, count("select * from userStock where stockCode='699999' and synchState='1'"));
	}

	/** The codes sorted by today's figure, up or down. */
	private static String sorted(String codes, String field, boolean down) {
		List<String> list = Arrays.asList(codes.split(","));
		// down negates the comparison, so true sorts highest first; sorting in place is allowed on
		// the fixed-size list that Arrays.asList returns.
		list.sort((a, b) -> (down ? -1 : 1) * Double.compare(Market.value(Market.stocks.get(a), field), Market.value(Market.stocks.get(b), field)));
		return String.join(",", list);
	}
}
