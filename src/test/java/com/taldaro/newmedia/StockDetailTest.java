/*
 * Robolectric tests that open the stock, index, landscape-chart and F10 screens and drive them
 * with real clicks, touches and pulls. What the screens show is checked against values computed
 * from Market, Charts and StockNews. Chart text is captured by drawing a view onto a Canvas that
 * records every drawText(String, ...) call. Reply timing is controlled by a default CookieHandler
 * whose put blocks the reply thread on a latch; holdCharts, land, pullThenTap and
 * switchWhileLoading use it to make replies land in a chosen order. Every screen opened through
 * screen is kept so the @After method can release held replies, wait for dialogs to close, destroy
 * the screens and restore the shared market and announcement data.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.FtenActivity;
import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.LandScapeActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.SqlService;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Charts;
import standin.Market;
import standin.StockNews;

/** The stock and index screens, their charts, the landscape chart and F10, on the stand-in market. */
public class StockDetailTest extends AppTest {

	private final List<JSONObject> added = new ArrayList<JSONObject>(), removed = new ArrayList<JSONObject>();

	/**
	 * Controllers of every screen a test opened, so each can be destroyed after the test even when
	 * an assertion fails midway.
	 */
	private final List<ActivityController<Activity>> screens = new ArrayList<ActivityController<Activity>>();

	/** The chart service's replies that holdCharts holds, each until its latch counts down: held has a permit for each one held, workers their threads. */
	private final List<CountDownLatch> holds = new ArrayList<CountDownLatch>();
	/**
	 * Starts with no permits; one is released each time a reply thread reaches its hold, so a test
	 * can tryAcquire to know a request is in flight and parked.
	 */
	private final Semaphore held = new Semaphore(0);
	/**
	 * workers[i] is the thread blocked on holds.get(i), recorded by the cookie handler; land polls
	 * it to learn when that reply has gone on.
	 */
	private Thread[] workers;

	/** Lets the screens' loads finish, closes them (their receivers go), and puts the server back. */
	@After
	public void closeScreensAndRestoreServer() throws Exception {
		// Releasing every latch first lets parked reply threads finish; otherwise each would wait
		// out its ten seconds, and the dialog wait below would be stuck behind loads that cannot
		// end.
		for (CountDownLatch hold : holds)
			hold.countDown();
		// Removes the holding handler so requests made while closing, or in the next test, pass
		// straight through.
		CookieHandler.setDefault(null);
		// A dialog still showing means a load is still running; the screens are destroyed only
		// after all have closed.
		idleUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing())
					return false;
			return true;
		});
		for (ActivityController<Activity> screen : screens)
			screen.pause().stop().destroy();
		StockNews.announcements.removeAll(added);
		StockNews.announcements.addAll(removed);
		// pullAndTheRefreshTimerReloadTheScreen halts this stock; it is reset here so a failed
		// assertion there cannot leave it halted.
		Market.stocks.get("600000").halted = false;
	}

	/** Opens the screen as AppTest.open does, and keeps it to close it after the test. */
	private Activity screen(Intent intent) throws Exception {
		// The class comes from the intent's component name, so any intent returned by nextStarted
		// can be opened; setup runs the whole create-to-resume lifecycle.
		ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		screens.add(screen);
		return screen.setup().get();
	}

	/** A stock's screen, opened as a watch-list row opens it, once its quote shows. */
	private Activity stock(String code, String name) throws Exception {
		Activity screen = screen(new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class).putExtra("stock_code", code)
				.putExtra("stock_name", name));
		// "--" is what the field holds before the quote reply lands; in the first test this field
		// ends up holding the previous close.
		idleUntil(() -> !text(screen, R.id.stock_detail_tv4).equals("--"));
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String price(double value) {
		// Two decimals, the form the screens use, e.g. 1688.5 becomes "1688.50".
		return String.format("%.2f", value);
	}

	/** The texts a view draws, in drawing order. */
	private static List<String> drawn(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that was never laid out has width or height 0, and Bitmap.createBitmap rejects a
		// zero size, hence the floor of 1. Only the String overload of drawText is overridden, so
		// text drawn through other overloads is not recorded.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** Waits until the chart draws these texts, the first left of (before) the second. */
	private static List<String> awaitDrawn(View chart, String first, String last) throws Exception {
		// Each call to drawn draws the chart again. The test passes when first appears and comes
		// before the last occurrence of last, e.g. the oldest date at index 2 and the newest at
		// index 30.
		idleUntil(() -> drawn(chart).indexOf(first) >= 0 && drawn(chart).indexOf(first) < drawn(chart).lastIndexOf(last));
		return drawn(chart);
	}

	/** One finger (or two) touching the view at x,y pairs. */
	private static void touch(View view, int action, float... xy) {
		// Each pointer takes two values, so {100, 10} is one finger and {40, 60, 140, 60} is two;
		// an odd trailing value is ignored.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids 0..n-1 match the pointer index that ACTION_POINTER_DOWN and ACTION_POINTER_UP
			// name in their index bits.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; metaState, buttonState, deviceId, edgeFlags,
		// source and flags are all 0, and precision is 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool after dispatch, so views must not keep it.
		event.recycle();
	}

	/** Pulls the list down past its threshold and lets go. */
	private static void pull(Activity screen) {
		View pull = screen.findViewById(R.id.pulldownview);
		// The finger travels from y 10 to 300 before lifting, a long enough drag to pass the
		// list's pull threshold; the intermediate move at 60 gives the view a first small step.
		touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 100, 60);
		touch(pull, MotionEvent.ACTION_MOVE, 100, 300);
		touch(pull, MotionEvent.ACTION_UP, 100, 300);
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	/** The list's rows (headers and footers left out), drawn by its adapter. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		Adapter adapter = list.getAdapter();
		// Positions before the headers and after the footers are skipped, so row 0 is the first
		// data row.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	private static View footer(ListView list) {
		// The last adapter position holds the footer, which contains the load-more view that
		// withText looks up.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list))
			titles.add(((TextView) row.findViewById(R.id.textView1)).getText().toString());
		return titles;
	}

	private static List<String> titles(JSONArray rows) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++)
			titles.add(rows.getJSONArray(i).getString(1));
		return titles;
	}

	private static ListView list(Activity screen) {
		// The ListView is the first child of the pull-down container.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.pulldownview)).getChildAt(0);
	}

	/** Holds the chart service's next n replies, as a slow network would. */
	private void holdCharts(int n) {
		// Clears any holds left from an earlier call in the same test, so indexes always start at
		// 0.
		holds.clear();
		held.drainPermits();
		workers = new Thread[n];
		for (int i = 0; i < n; i++)
			holds.add(new CountDownLatch(1));
		AtomicInteger replies = new AtomicInteger();
		CookieHandler.setDefault(new CookieManager() {
			@Override
			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				// Only replies whose path ends in FlexDataCenterService are counted; other
				// requests get i = n and pass through. With n = 2, the first two chart replies
				// take indexes 0 and 1 and are held, and a third gets 2 and passes.
				int i = uri.getPath().endsWith("FlexDataCenterService") ? replies.getAndIncrement() : n;
				if (i < n) {
					workers[i] = Thread.currentThread();
					held.release();
					try {
						// put runs on the thread handling the response, before the reply reaches
						// the screen. The wait is capped at ten seconds, and its result is
						// ignored, so after a timeout the reply carries on rather than hanging the
						// run.
						holds.get(i).await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// An interrupt fails that request with an IOException instead of letting
						// it through.
						throw new IOException(e);
					}
				}
			}
		});
	}

	/** Pulls, and taps a K-line button once the pull's load has its intraday chart; the K-line reply lands after the pull's message ran. */
	private void pullThenTap(Activity screen, int button) throws Exception {
		// Two holds: index 0 is the pull's intraday chart reply and index 1 the K-line reply the
		// tap starts. Landing 0 first runs the pull's message, and only then is 1 released, so the
		// screen must end up showing the K-line despite the earlier reload.
		holdCharts(2);
		pull(screen);
		assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
		screen.findViewById(button).performClick();
		land(0);
		holds.get(1).countDown();
	}

	/** Taps first, and second while first's reply is held: second's bars stay once first's reply lands. */
	private void switchWhileLoading(View chart, Market.Security s, View first, View second, String type) throws Exception {
		// Only first's reply is held, so second's load completes at once. The bars are checked
		// before and after first's stale reply lands, to show that a late reply does not replace
		// the chart the user switched to.
		holdCharts(1);
		first.performClick();
		assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
		second.performClick();
		showsNewestBars(chart, s, type, 60);
		land(0);
		showsNewestBars(chart, s, type, 60);
	}

	/** Lets the i-th held reply land, and runs the message its worker then queues. */
	private void land(int i) throws Exception {
		holds.get(i).countDown();
		// Polls for up to 200 × 50 ms = 10 s, until the worker thread has ended or appears in
		// loopers(); only then is its message surely queued for the idle call below to run.
		for (int j = 0; j < 200 && workers[i].isAlive() && !loopers().contains(workers[i]); j++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chart's dates are those of the newest bars of the period, the oldest on the left. */
	private static void showsNewestBars(View chart, Market.Security s, String type, int count) throws Exception {
		List<Charts.Bar> bars = Charts.bars(s, type);
		// The expected oldest label is bars[size - count], floored at 0. With 250 bars and count
		// 60 the chart must show bars[190] before bars[249]; with fewer bars than count it starts
		// at bars[0].
		awaitDrawn(chart, bars.get(Math.max(0, bars.size() - count)).day, bars.get(bars.size() - 1).day);
	}

	@Test
	public void stockScreenShowsItsQuoteAndItsChartForEachPeriod() throws Exception {
		// Threads alive before the screen opens, handed to workersEnd at the end of the test.
		Set<Thread> before = loopers();
		Activity screen = stock("600519", "贵州茅台");
		Market.Security s = Market.stocks.get("600519");
		assertEquals("600519", text(screen, R.id.stock_detail_title_code));
		assertEquals(price(Market.prevClose(s)), text(screen, R.id.stock_detail_tv4));
		assertEquals(price(Market.value(s, "openPrice")), text(screen, R.id.stock_detail_tv5));
		assertEquals("188.55", text(screen, R.id.stock_detail_tv99)); // 每股净资产 of the caiwu reply
		View line = screen.findViewById(R.id.LineView), kline = screen.findViewById(R.id.kLineView);
		// The intraday chart is loaded once it labels both the previous close and the 09:30 start.
		idleUntil(() -> drawn(line).contains(price(Market.prevClose(s))) && drawn(line).contains("09:30"));
		pullThenTap(screen, R.id.btn_stock_detail_rk);
		int[] tabs = { R.id.btn_stock_detail_rk, R.id.btn_stock_detail_zk, R.id.btn_stock_detail_yk };
		for (int i = 0; i < tabs.length; i++) {
			screen.findViewById(tabs[i]).performClick();
			assertEquals(View.GONE, line.getVisibility());
			// The tab at index i maps to type "0" + (i + 2), so the three tabs expect "02", "03"
			// and "04".
			showsNewestBars(kline, s, "0" + (i + 2), 60);
		}
		// Starts the first tab's load, holds it, and switches to the second tab, which must keep
		// type "03".
		switchWhileLoading(kline, s, screen.findViewById(tabs[0]), screen.findViewById(tabs[1]), "03");
		screen.findViewById(R.id.btn_stock_detail_fs).performClick();
		assertEquals(View.VISIBLE, line.getVisibility());
		assertEquals(View.GONE, kline.getVisibility());
		workersEnd(before);
	}

	@Test
	public void newsAndAnnouncementTabsPageAndOpenTheirRows() throws Exception {
		// 600000 without its announcements: the 公告 tab shows none, not the news.
		for (JSONObject announcement : StockNews.announcements)
			if (announcement.getString("code").equals("600000"))
				removed.add(announcement);
		// Removed only after the loop, because removing while iterating the same list would throw
		// a ConcurrentModificationException.
		StockNews.announcements.removeAll(removed);
		Activity screen = stock("600000", "浦发银行");
		ListView list = list(screen);
		// Page 1 of up to 15 items of type "0"; it must not be empty, or the equality waited on
		// below would hold trivially.
		List<String> news = titles(StockNews.list("0", "600000", 15, 1));
		assertFalse(news.isEmpty());
		idleUntil(() -> titles(list).equals(news));
		tap(rows(list).get(0));
		Intent article = nextStarted(screen);
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		// A news row opens NewsDetailActivity with type 1; announcement rows use type 3, as
		// checked further down.
		assertEquals(1, article.getIntExtra("type", -1));
		screen.findViewById(R.id.btn_stock_detail_gg).performClick();
		// With this stock's announcements removed, the announcement tab must empty the list rather
		// than keep the news rows.
		idleUntil(() -> titles(list).isEmpty());

		// Twenty announcements published an hour apart going back from now, so T1 is the newest
		// and the count exceeds one page of 15.
		for (int i = 1; i <= 20; i++)
			added.add(new JSONObject().put("id", "T" + i).put("code", "600000").put("title", "浦发银行：测试公告" + i)
					.put("published", System.currentTimeMillis() / 1000 - 3600 * i));
		StockNews.announcements.addAll(added);
		// Clicked again so the tab reloads from the changed list.
		screen.findViewById(R.id.btn_stock_detail_gg).performClick();
		List<String> all = titles(StockNews.list("1", "600000", 100, 1));
		assertTrue(all.size() > 15);
		idleUntil(() -> titles(list).equals(all.subList(0, 15)));
		withText(footer(list), "加载更多").performClick();
		idleUntil(() -> titles(list).equals(all));
		// Once every item has loaded, the load-more footer hides.
		assertEquals(View.GONE, withText(footer(list), "加载更多").getVisibility());
		tap(rows(list).get(0));
		Intent pdf = nextStarted(screen);
		assertEquals(3, pdf.getIntExtra("type", -1));
		// The PDF link ends with the newest announcement's id followed by ".PDF".
		assertTrue(((BulletinBean) pdf.getSerializableExtra("data")).getUrl().endsWith("/" + StockNews.list("1", "600000", 1, 1).getJSONArray(0).getString(0) + ".PDF"));
		// A pull reloads page 1, and more can load again.
		pull(screen);
		idleUntil(() -> titles(list).equals(all.subList(0, 15)));
		assertEquals(View.VISIBLE, withText(footer(list), "加载更多").getVisibility());
	}

	@Test
	public void pullAndTheRefreshTimerReloadTheScreen() throws Exception {
		Set<Thread> before = loopers();
		Activity screen = stock("600000", "浦发银行");
		ListView list = list(screen);
		idleUntil(() -> !titles(list).isEmpty());
		// Published now, so it sorts first and the wait below can tell that the tab reloaded.
		added.add(new JSONObject().put("id", "T0").put("code", "600000").put("title", "浦发银行：刚发布的公告").put("published",
				System.currentTimeMillis() / 1000));
		StockNews.announcements.addAll(added);
		screen.findViewById(R.id.btn_stock_detail_gg).performClick();
		idleUntil(() -> titles(list).get(0).equals("浦发银行：刚发布的公告"));
		// Taken out of the data again, so only a reload caused by the pull can drop it from the
		// list.
		StockNews.announcements.removeAll(added);
		pull(screen);
		idleUntil(() -> titles(list).equals(titles(StockNews.list("1", "600000", 15, 1))));

		// A halted stock: after the local refresh broadcast the open shows "0.00" and tv1 matches
		// tv4, the previous close.
		Market.stocks.get("600000").halted = true;
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("action_stock_refresh"));
		idleUntil(() -> text(screen, R.id.stock_detail_tv5).equals("0.00"));
		assertEquals(text(screen, R.id.stock_detail_tv4), text(screen, R.id.stock_detail_tv1));
		workersEnd(before);
	}

	@Test
	public void watchToggleFtenAndLandscapeButtons() throws Exception {
		Activity screen = stock("600000", "浦发银行");
		View toggle = screen.findViewById(R.id.btn_stock_status);
		assertFalse(toggle.isSelected());
		toggle.performClick();
		// The toggle's state and the local watch table ("sh" plus the code) change together.
		assertTrue(toggle.isSelected() && new SqlService(screen).findStock("sh600000"));
		// The main screen's watch-list tab must follow the toggle both ways while both screens are
		// open.
		Activity main = screen(new Intent(screen, MainActivity.class));
		main.findViewById(R.id.tab_optional).performClick();
		idleUntil(() -> withText(main.getWindow().getDecorView(), "浦发银行") != null);
		toggle.performClick();
		assertFalse(toggle.isSelected() || new SqlService(screen).findStock("sh600000"));
		idleUntil(() -> withText(main.getWindow().getDecorView(), "浦发银行") == null);

		screen.findViewById(R.id.btn_stock_detail_f10).performClick();
		Intent ften = nextStarted(screen);
		assertEquals(FtenActivity.class.getName(), ften.getComponent().getClassName());
		assertEquals("600000", ften.getStringExtra("stock_code"));
		assertEquals("浦发银行", ften.getStringExtra("stock_name"));
		assertEquals(View.VISIBLE, withText(footer(list(screen)), "加载更多").getVisibility()); // F10 leaves the news' load-more
		withText(screen.getWindow().getDecorView(), "横屏").performClick();
		Intent landscape = nextStarted(screen);
		assertEquals(LandScapeActivity.class.getName(), landscape.getComponent().getClassName());
		assertEquals("600000", landscape.getStringExtra("stock_code"));
		// The landscape screen receives the market value exactly as tv10 shows it.
		assertEquals(text(screen, R.id.stock_detail_tv10), landscape.getStringExtra("market_value"));
	}

	@Test
	public void touchingAChartShowsItsCrosshairUntilReleased() throws Exception {
		Activity screen = stock("600519", "贵州茅台");
		Market.Security s = Market.stocks.get("600519");
		View line = screen.findViewById(R.id.LineView);
		idleUntil(() -> drawn(line).contains("09:30"));
		List<String> before = drawn(line);
		double first = Market.minutes(s)[0][0], prev = Market.prevClose(s);
		// x = 2 lies at the chart's left edge, on the first minute.
		touch(line, MotionEvent.ACTION_DOWN, 2, 60);
		List<String> touched = drawn(line);
		// A press adds exactly three texts after the normal drawing: price, change against the
		// previous close, and time. With a first price of 10.10 and a previous close of 10.00 they
		// are "10.10", "1.00%" and "09:30".
		assertEquals(before.size() + 3, touched.size());
		assertEquals(Arrays.asList(price(first), String.format("%.2f%%", (first - prev) / prev * 100), "09:30"),
				touched.subList(before.size(), touched.size()));
		touch(line, MotionEvent.ACTION_UP, 2, 60);
		// Releasing the finger removes the crosshair, so the drawing matches the one before the
		// touch.
		assertEquals(before, drawn(line));

		screen.findViewById(R.id.btn_stock_detail_rk).performClick();
		View kline = screen.findViewById(R.id.kLineView);
		List<Charts.Bar> bars = Charts.bars(s, "02");
		// Index of the oldest of the 60 bars the day chart shows.
		int oldest = bars.size() - 60;
		before = awaitDrawn(kline, bars.get(oldest).day, bars.get(bars.size() - 1).day);
		float width = screen.getResources().getDisplayMetrics().widthPixels;
		// The x is computed to fall on the oldest shown bar, whose moving averages the loop below
		// expects.
		touch(kline, MotionEvent.ACTION_DOWN, width / 7 + width * 13 / 16 / 181 * 2, 100);
		// While pressed, the last three texts drawn are the 5-, 10- and 30-period averages at the
		// touched bar.
		List<String> mas = drawn(kline).subList(before.size() - 3, before.size());
		for (int i = 0; i < 3; i++) {
			double ma = Charts.average(bars, oldest, new int[] { 5, 10, 30 }[i], false);
			// A negative average means too few bars for that period, and the chart shows "--" for
			// it.
			assertEquals(ma < 0 ? "--" : price(ma), mas.get(i));
		}
		assertNotEquals(before, drawn(kline));
		touch(kline, MotionEvent.ACTION_UP, width / 7, 100);
		assertEquals(before, drawn(kline));
	}

	@Test
	public void indexScreenShowsCountsChartAndTopMovers() throws Exception {
		Set<Thread> before = loopers();
		// Breadth is read before the screen opens and again after it loads, because the counts can
		// change in between; the shown counts must match one of the two.
		String[] breadth = { Charts.breadth("1").getJSONObject("data").toString(), null };
		// A layout pass with the replies landing in it, as on a device: they are held until the list
		// has measured its rows, and it lays them out once their message is queued.
		CountDownLatch replies = new CountDownLatch(1);
		// Every reply is held, not only chart replies, until the list has been measured.
		CookieHandler.setDefault(new CookieManager() {
			@Override
			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				try {
					replies.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
		Activity screen;
		ListView list;
		try {
			screen = screen(new Intent(RuntimeEnvironment.getApplication(), IndexDetailActivity.class)
					.putExtra("index_name", RuntimeEnvironment.getApplication().getString(R.string.stock_sh)).putExtra("index_code", "000001")
					.putExtra("market_code", "002"));
			list = list(screen);
			// forceLayout followed by measure at the list's current size makes it measure its rows
			// while no reply has landed yet.
			list.forceLayout();
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		} finally {
			// Released in finally, so a failure while opening cannot leave later requests blocked.
			replies.countDown();
			CookieHandler.setDefault(null);
		}
		// Waits up to 10 s for the released replies to queue a message on the main looper.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		// The layout runs after the reply's message is queued but before it runs, the order the
		// comment above describes.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		idleUntil(() -> !text(screen, R.id.index_detail_tv10).equals("--"));
		breadth[1] = Charts.breadth("1").getJSONObject("data").toString();
		// Shown counts are built as JSON with the keys up, flat and down, then compared as text
		// with the two readings above.
		JSONObject shown = new JSONObject().put("up", Integer.parseInt(text(screen, R.id.index_detail_tv10)))
				.put("flat", Integer.parseInt(text(screen, R.id.index_detail_tv11))).put("down", Integer.parseInt(text(screen, R.id.index_detail_tv12)));
		assertTrue(Arrays.asList(breadth).contains(shown.toString()));
		Market.Security index = Market.indices.get("000001");
		assertEquals(price(Market.prevClose(index)), text(screen, R.id.index_detail_tv4));
		idleUntil(() -> drawn(screen.findViewById(R.id.LineView)).contains(price(Market.prevClose(index))));
		pullThenTap(screen, R.id.btn_index_detail_rk);
		showsNewestBars(screen.findViewById(R.id.kLineView), index, "02", 60);
		switchWhileLoading(screen.findViewById(R.id.kLineView), index, screen.findViewById(R.id.btn_index_detail_rk),
				screen.findViewById(R.id.btn_index_detail_zk), "03");

		// Pass -1 checks the first ordering, where the last row's rate is lower than the first;
		// after the click, pass 1 expects the reverse.
		for (int order : new int[] { -1, 1 }) {
			if (order > 0)
				screen.findViewById(R.id.btn_index_detail_df).performClick();
			// Waits for 20 rows whose ordering matches the pass, because the click reloads the
			// list asynchronously.
			idleUntil(() -> rows(list).size() == 20 && Math.signum(rate(rows(list).get(19)) - rate(rows(list).get(0))) == order);
			for (int i = 0; i < 20; i++) {
				assertTrue(((TextView) rows(list).get(i).findViewById(R.id.tv_stock_code)).getText().toString().startsWith("6"));
				// Each neighbouring pair keeps the pass's direction; equal rates are allowed.
				assertTrue(i == 0 || (rate(rows(list).get(i)) - rate(rows(list).get(i - 1))) * order >= 0);
			}
		}
		View row = rows(list).get(0);
		row.performClick();
		Intent stock = nextStarted(screen);
		assertEquals(StockDetailActivity.class.getName(), stock.getComponent().getClassName());
		assertEquals(((TextView) row.findViewById(R.id.tv_stock_code)).getText().toString(), stock.getStringExtra("stock_code"));
		assertEquals(((TextView) row.findViewById(R.id.tv_stock_name)).getText().toString(), stock.getStringExtra("stock_name"));
		workersEnd(before);
	}

	private static double rate(View row) {
		String rate = ((TextView) row.findViewById(R.id.tv_stock_rate)).getText().toString();
		// A halted row shows "停牌" instead of a rate and counts as 0.
		return rate.equals("停牌") ? 0 : Double.parseDouble(rate.replace("%", ""));
	}

	@Test
	public void landscapeChartSwitchesPeriodsFollowsTheCrosshairAndPinchesAndDrags() throws Exception {
		Set<Thread> before = loopers();
		Activity detail = stock("600519", "贵州茅台");
		withText(detail.getWindow().getDecorView(), "横屏").performClick();
		Activity screen = screen(nextStarted(detail));
		Market.Security s = Market.stocks.get("600519");
		View chart = screen.findViewById(R.id.landscapeLineView);
		// "00.00" is the price field before the quote lands.
		idleUntil(() -> drawn(chart).contains("09:30") && !text(screen, R.id.tv_nowprice).equals("00.00"));
		assertEquals(price(Market.prevClose(s)), text(screen, R.id.tv_precloseprice));
		List<String> rates = new ArrayList<String>();
		for (String text : drawn(chart))
			if (text.endsWith("%"))
				rates.add(text);
		// The percent labels are symmetric around the previous close: the fifth is the first one
		// negated.
		assertEquals("-" + rates.get(0), rates.get(4));
		String now = text(screen, R.id.tv_nowprice);
		float w = chart.getWidth(), h = chart.getHeight();
		// Just right of the plot's left edge, on the first minute, so the price field shows that
		// minute's price while pressed and returns to the current price on release.
		touch(chart, MotionEvent.ACTION_DOWN, w / 12 + w / 600, h / 4);
		assertEquals(price(Market.minutes(s)[0][0]), text(screen, R.id.tv_nowprice));
		touch(chart, MotionEvent.ACTION_UP, w / 12, h / 4);
		assertEquals(now, text(screen, R.id.tv_nowprice));

		withText(screen.getWindow().getDecorView(), "日K").performClick();
		List<Charts.Bar> bars = Charts.bars(s, "02");
		int newest = bars.size() - 1;
		awaitDrawn(chart, bars.get(newest - 59).day, bars.get(newest).day);
		// Both values are computed so that left falls on the oldest of the 60 bars shown, the bar
		// the press below must select.
		float bar = w * 9 / 10 / 301, left = w / 12 + bar * 5 / 2;
		touch(chart, MotionEvent.ACTION_DOWN, left, h / 4);
		touch(chart, MotionEvent.ACTION_UP, left, h / 4);
		// After a quick tap plus 500 ms, the price is unchanged: a tap does not bring up the
		// crosshair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(now, text(screen, R.id.tv_nowprice));
		touch(chart, MotionEvent.ACTION_DOWN, left, h / 4);
		// A held press does bring it up, after a delay, showing the oldest bar's close and date.
		idleUntil(() -> text(screen, R.id.tv_nowprice).equals(price(bars.get(newest - 59).close)));
		assertTrue(drawn(chart).contains(bars.get(newest - 59).day));
		touch(chart, MotionEvent.ACTION_UP, left, h / 4);
		assertEquals(now, text(screen, R.id.tv_nowprice));

		// Two fingers 100 px apart spread to 200 px apart; the chart zooms in from 60 bars to the
		// newest 30.
		touch(chart, MotionEvent.ACTION_DOWN, w / 2 - 50, h / 4);
		touch(chart, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2 - 50, h / 4, w / 2 + 50, h / 4);
		touch(chart, MotionEvent.ACTION_MOVE, w / 2 - 100, h / 4, w / 2 + 100, h / 4);
		touch(chart, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2 - 100, h / 4, w / 2 + 100, h / 4);
		touch(chart, MotionEvent.ACTION_UP, w / 2 - 100, h / 4);
		awaitDrawn(chart, bars.get(newest - 29).day, bars.get(newest).day);

		// Dragging right 180 px in 60 px steps moves the 30-bar window toward older bars.
		for (int i = 0; i < 4; i++)
			touch(chart, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, w / 4 + 60 * i, h / 4);
		touch(chart, MotionEvent.ACTION_UP, w / 4 + 180, h / 4);
		List<String> dates = new ArrayList<String>();
		for (Charts.Bar b : bars)
			dates.add(b.day);
		List<String> texts = drawn(chart);
		int last = -1;
		for (String text : texts)
			last = Math.max(last, dates.indexOf(text));
		// The newest date drawn must now be more than ten bars before the newest, yet the window
		// still has room for 30 bars ending there.
		assertTrue(last < newest - 10 && last >= 29);
		assertTrue(texts.contains(bars.get(last - 29).day));
		View segments = screen.getWindow().getDecorView();
		switchWhileLoading(chart, s, withText(segments, "日K"), withText(segments, "周K"), "03");
		workersEnd(before);
	}

	@Test
	public void ftenShowsTheProfileAndFiguresOfItsStock() throws Exception {
		Activity detail = stock("600519", "贵州茅台");
		detail.findViewById(R.id.btn_stock_detail_f10).performClick();
		Activity screen = screen(nextStarted(detail));
		// tv_item_31 is filled as part of the load, so it being non-empty marks the F10 reply as
		// shown.
		idleUntil(() -> text(screen, R.id.tv_item_31).length() > 0);
		JSONObject f10 = Charts.f10.getJSONObject("600519");
		assertEquals("贵州茅台", text(screen, R.id.tv_title));
		assertEquals(f10.getJSONArray("profile").getString(0), text(screen, R.id.tv_item_0));
		assertEquals("31.39元", text(screen, R.id.tv_item_2));
		assertEquals("7150.00万股", text(screen, R.id.tv_item_3));
		assertEquals(f10.getJSONArray("profile").getString(6), text(screen, R.id.tv_item_6));
		assertEquals("2024-09-30", text(screen, R.id.tv_item_31));
		assertEquals("2024-06-30", text(screen, R.id.tv_item_32));
		assertEquals("47.49", text(screen, R.id.tv_item_7));
		assertEquals("25.29%", text(screen, R.id.tv_item_11));
		assertEquals("1231.23亿", text(screen, R.id.tv_item_15));
		assertEquals("834.51亿", text(screen, R.id.tv_item_27));

		// A stock without F10 data: once the loading dialog closes, the title is set but the
		// fields stay empty.
		Activity unknown = stock("600016", "民生银行");
		unknown.findViewById(R.id.btn_stock_detail_f10).performClick();
		Activity empty = screen(nextStarted(unknown));
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("民生银行", text(empty, R.id.tv_title));
		for (int id : new int[] { R.id.tv_item_0, R.id.tv_item_7, R.id.tv_item_31, R.id.tv_item_32 })
			assertEquals("", text(empty, id));
	}

	@Test
	public void chartsAskTheStocksMarketAndBoundTheirPricesByBarsAndAverages() throws Exception {
		// A Shenzhen code and a B-share code, so each chart must request the security's own
		// market.
		for (Activity screen : new Activity[] { stock("000001", "平安银行"), stock("900905", "老凤祥B") }) {
			Market.Security s = Market.stocks.get(text(screen, R.id.stock_detail_title_code));
			idleUntil(() -> drawn(screen.findViewById(R.id.LineView)).contains(price(Market.prevClose(s))));
			screen.findViewById(R.id.btn_stock_detail_rk).performClick();
			showsNewestBars(screen.findViewById(R.id.kLineView), s, "02", 60);
			withText(screen.getWindow().getDecorView(), "横屏").performClick();
			Activity landscape = screen(nextStarted(screen));
			withText(landscape.getWindow().getDecorView(), "周K").performClick();
			showsNewestBars(landscape.findViewById(R.id.landscapeLineView), s, "03", 60);
		}

		Activity screen = stock("600048", "保利发展");
		screen.findViewById(R.id.btn_stock_detail_yk).performClick();
		Market.Security s = Market.stocks.get("600048");
		List<Charts.Bar> bars = Charts.bars(s, "04");
		// The price range covers every bar's high and low and every average; negative averages
		// mean too little data and are skipped.
		double high = 0, low = Double.MAX_VALUE;
		for (int i = 0; i < bars.size(); i++) {
			for (double v : new double[] { bars.get(i).high, bars.get(i).low, Charts.average(bars, i, 5, false),
					Charts.average(bars, i, 10, false), Charts.average(bars, i, 30, false) }) {
				if (v >= 0) {
					high = Math.max(high, v);
					low = Math.min(low, v);
				}
			}
		}
		// The axis spans the range stretched by 5/4 around its middle. With a high of 12 and a low
		// of 8 the labels are 12.50, 10.00 and 7.50.
		double mid = (high + low) / 2;
		// The month chart shows every bar, from bars[0] to the last.
		List<String> labels = awaitDrawn(screen.findViewById(R.id.kLineView), bars.get(0).day, bars.get(bars.size() - 1).day);
		assertEquals(price(mid + (high - mid) * 5 / 4), labels.get(0));
		assertEquals(price(mid), labels.get(2));
		assertEquals(price(mid - (mid - low) * 5 / 4), labels.get(4));
	}
}
