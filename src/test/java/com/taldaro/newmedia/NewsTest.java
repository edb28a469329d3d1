/*
 * Drives MainActivity's news tab through Robolectric as a user would: it selects channel tabs,
 * pulls lists, taps headers and rows, and opens the article, search, picture, video and e-paper
 * screens from the intents they start. Expected content comes from Cms.items and Market, so the
 * assertions follow what the server serves instead of fixed lists. The private helpers find a
 * channel's page among NewsFragment's child fragments, read rows from the NewsAdapter behind the
 * list's header wrapper, and build touch gestures. Loading runs off the main thread, so most steps
 * wait with idleUntil before they assert.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.PopupImageActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchNewsActivity;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.activity.VedioActivity;
import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.fragment.EPaperFragment;
import com.taldaro.newmedia.fragment.NewsFragment;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Cms;
import standin.Market;

/**
 * The news tab: channel lists, their headers, the article, search, picture, video and e-paper.
 * Robolectric's WebView runs no page, so where a page's link is followed the test hands the link to
 * the screen's WebViewClient, as the WebView would.
 */
public class NewsTest extends AppTest {

	@Test
	public void channelsListTheirItemsAndPage() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The indicator's labels in tab order, each followed by a newline as texts reports them;
		// 电子报 has no news list, so it is left out of the loop below.
		assertEquals("要闻\n快讯\n股票\n公司\n电子报\n视频\n", texts(main.findViewById(R.id.indicator)));
		String[] channels = { "要闻", "快讯", "股票", "公司", "视频" };
		// Paired by index with channels: catids[i] is the category whose items channels[i] is
		// expected to show.
		String[] catids = { "5", "6", "7", "8", "24" };
		for (int i = 0; i < channels.length; i++) {
			ListView list = list(main, channels[i]).getRefreshableView();
			// The first page arrives asynchronously, so the check waits until at least one row is
			// present.
			idleUntil(() -> items(list).size() > 0);
			// A channel's first page is the 15 newest items of its category.
			assertEquals(newest(catids[i], 15), ids(items(list)));
		}
		// 要闻 has 18 items: pulling up adds the short last page, which ends loading more; pulling
		// down goes back to the newest page, after which more can load again. A pull-up offline
		// loads nothing, and the next one still asks for the second page.
		PullToRefreshListView yaowen = list(main, "要闻");
		// A NetWork_State of NONE makes the app treat itself as offline without touching
		// ConnectivityManager.
		prefs().edit().putString("NetWork_State", "NONE").commit();
		pull(yaowen, false);
		// Only the end of the refresh is awaited; the next pull reaching 18 rows shows the failed
		// pull did not move the page counter.
		idleUntil(() -> !yaowen.isRefreshing());
		prefs().edit().putString("NetWork_State", "").commit();
		pull(yaowen, false);
		// 15 rows from the first page plus the 3 left on the second gives 18.
		idleUntil(() -> items(yaowen.getRefreshableView()).size() == 18);
		assertEquals(newest("5", 18), ids(items(yaowen.getRefreshableView())));
		// After the short page, pulling from the end is turned off and only pulling from the start
		// remains.
		assertEquals(Mode.PULL_FROM_START, yaowen.getMode());
		// The threads running before the refresh are recorded so workersEnd can judge only the
		// ones this refresh starts.
		Set<Thread> before = loopers();
		pull(yaowen, true);
		idleUntil(() -> items(yaowen.getRefreshableView()).size() == 15);
		assertEquals(newest("5", 15), ids(items(yaowen.getRefreshableView())));
		// Reloading the newest page turns pulling from the end back on.
		assertEquals(Mode.BOTH, yaowen.getMode());
		workersEnd(before);
	}

	@Test
	public void pullingUpBeforeTheFirstPageArrivesShowsIt() throws Exception {
		// The first load of 快讯 (no progress dialog) waits for its reply; the user pulls up meanwhile.
		CountDownLatch reply = new CountDownLatch(1);
		// Java's HTTP stack calls the default CookieHandler's put as it reads a response's
		// headers, so blocking there holds a reply. Only 快讯 requests (catid=6) on threads whose
		// name does not start with AsyncTask are held, which lets the pull's request through.
		CookieHandler.setDefault(new CookieManager() {
			@Override
			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				// The wait is capped at 10 seconds so a test that fails never leaves the loader
				// blocked for good; an interrupt is rethrown as IOException because put may only
				// throw that.
				try {
					if (uri.toString().contains("catid=6&") && !Thread.currentThread().getName().startsWith("AsyncTask"))
						reply.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
		try {
			PullToRefreshListView kuaixun = list(Robolectric.buildActivity(MainActivity.class).setup().get(), "快讯");
			pull(kuaixun, false);
			idleUntil(() -> !kuaixun.isRefreshing());
			// The pull-up, answered first, shows the first page (the 15 newest) rather than a
			// second page.
			assertEquals(newest("6", 15), ids(items(kuaixun.getRefreshableView())));
			// The adapter's identity is kept so the held reply can be seen replacing it once
			// released.
			Adapter early = kuaixun.getRefreshableView().getAdapter();
			reply.countDown();
			idleUntil(() -> kuaixun.getRefreshableView().getAdapter() != early);
		} finally {
			// Counting down again in finally releases a held thread even when an assertion failed.
			// Resetting the default to null leaves no handler for later tests.
			reply.countDown();
			CookieHandler.setDefault(null);
		}
	}

	@Test
	public void cachedPageShowsWhenTheListIsEmptyOrUnreachable() throws Exception {
		ListView online = list(Robolectric.buildActivity(MainActivity.class).setup().get(), "快讯").getRefreshableView();
		idleUntil(() -> items(online).size() > 0);
		// The ids from this online load are kept; the later screens must show the same rows from
		// the cache.
		List<String> shown = ids(items(online));
		List<JSONObject> kuaixun = new ArrayList<JSONObject>();
		for (JSONObject item : Cms.items) {
			if (item.getString("catid").equals("6"))
				kuaixun.add(item);
		}
		try {
			// Every removal and restore of Cms.items holds that list's monitor.
			synchronized (Cms.items) {
				Cms.items.removeAll(kuaixun);
			}
			// A fresh MainActivity asks again and gets no 快讯 items, so the rows shown must be the
			// page the first activity already loaded.
			PullToRefreshListView empty = list(Robolectric.buildActivity(MainActivity.class).setup().get(), "快讯");
			idleUntil(() -> items(empty.getRefreshableView()).size() > 0);
			assertEquals(shown, ids(items(empty.getRefreshableView())));
			// When cached rows are shown, the network-error view stays hidden.
			assertEquals(View.GONE, ((View) empty.getParent()).findViewById(R.id.netWorkError).getVisibility());
		} finally {
			synchronized (Cms.items) {
				// Restored in finally so that later tests see the full category.
				Cms.items.addAll(kuaixun);
			}
		}
		// A null active network makes ConnectivityManager report no connection, a different path
		// from the NetWork_State preference.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ListView offline = list(Robolectric.buildActivity(MainActivity.class).setup().get(), "快讯").getRefreshableView();
		idleUntil(() -> items(offline).size() > 0);
		assertEquals(shown, ids(items(offline)));
	}

	@Test
	public void theNetworkComingBackIsHeardByTheScreens() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored when the connection comes back.
		NetworkInfo up = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		PullToRefreshListView kuaixun = list(Robolectric.buildActivity(MainActivity.class).setup().get(), "快讯");
		View banner = ((View) kuaixun.getParent()).findViewById(R.id.ly_network);
		// Pulling down while offline must show the ly_network banner.
		pull(kuaixun, true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		BulletinBean video = new BulletinBean();
		video.setId("1035");
		// The video screen gets a bean that carries only its id, which is enough for it to build
		// its page URL.
		Activity play = open(new Intent(app(), VedioActivity.class).putExtra(VedioActivity.DATA, video));
		// Waits for the banner to hide and the refresh to end, both while the network is still
		// down.
		idleUntil(() -> banner.getVisibility() == View.GONE && !kuaixun.isRefreshing());

		// Android tells the app that the network is back.
		shadowOf(manager).setActiveNetworkInfo(up);
		// CONNECTIVITY_ACTION is the broadcast Android sends when connectivity changes; both
		// screens must react to it.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleUntil(() -> banner.getVisibility() == View.GONE);
		Adapter before = kuaixun.getRefreshableView().getAdapter();
		pull(kuaixun, true);
		// A new adapter shows that the pull after the broadcast actually reloaded.
		idleUntil(() -> kuaixun.getRefreshableView().getAdapter() != before);
		assertEquals(newest("6", 15), ids(items(kuaixun.getRefreshableView())));
		// Retry on the video screen, which opened offline, now loads the page with the id and the
		// f=portal_news parameter.
		play.findViewById(R.id.tv_retry).performClick();
		assertEquals("http://wap.newsportal.example/video/1035?f=portal_news", shadowOf(webView(play.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void headersShowTheBannerTheIndicesAndTheVideo() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView yaowen = list(main, "要闻");
		idleUntil(() -> items(yaowen.getRefreshableView()).size() > 0);
		ViewPager banner = (ViewPager) yaowen.findViewById(R.id.vp_news);
		LinearLayout dots = (LinearLayout) yaowen.findViewById(R.id.LinearLayout_dots);
		TextView title = (TextView) yaowen.findViewById(R.id.tv_title);
		// The banner pager and its dots hold one entry per banner item, five here.
		assertEquals(5, banner.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		assertEquals("央行下调存款准备金率0.5个百分点", title.getText().toString());
		// Turning to page 1 must change the title and move the selected dot from 0 to 1.
		banner.setCurrentItem(1);
		idleUntil(() -> title.getText().toString().equals("市场如何解读降准"));
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		// Banner images are found by their tag, which is the image URL; a click opens that item's
		// article.
		banner.findViewWithTag("http://img.news.example/thumb/1002.png").performClick();
		Intent article = nextStarted(main);
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1002", ((BulletinBean) article.getSerializableExtra("data")).getId());

		PullToRefreshListView gupiao = list(main, "股票");
		// "--" is the placeholder before quotes arrive, so this waits until the third index cell
		// shows a price.
		idleUntil(() -> !((TextView) gupiao.findViewById(R.id.in3).findViewById(R.id.tv_stock_price)).getText().toString().equals("--"));
		int[] cells = { R.id.in1, R.id.in2, R.id.in3 };
		for (int i = 0; i < 3; i++) {
			View cell = gupiao.findViewById(cells[i]);
			// Market.INDICES[i][0] is the key of the index shown in cell in1, in2 or in3 for i 0,
			// 1 or 2.
			Market.Security index = Market.indices.get(Market.INDICES[i][0]);
			String price = ((TextView) cell.findViewById(R.id.tv_stock_price)).getText().toString();
			// The price must match one of today's minute prices, since the quote may come from any
			// minute.
			assertTrue(price, priceOfToday(index, price));
			// The rate has a sign, digits, a dot, two decimals and a percent sign, for example
			// "+1.23%".
			assertTrue(((TextView) cell.findViewById(R.id.tv_stock_rate)).getText().toString().matches("[+-]\\d+\\.\\d\\d%"));
		}
		// Expanding fills the rising and falling tiles, at most six each, and every tile's rate
		// sign must match its group.
		gupiao.findViewById(R.id.btn_expand).performClick();
		ViewGroup rise = (ViewGroup) gupiao.findViewById(R.id.header_rise), drop = (ViewGroup) gupiao.findViewById(R.id.header_drop);
		assertTrue(rise.getChildCount() + drop.getChildCount() > 0 && rise.getChildCount() <= 6 && drop.getChildCount() <= 6);
		for (int i = 0; i < rise.getChildCount() + drop.getChildCount(); i++) {
			View tile = i < rise.getChildCount() ? rise.getChildAt(i) : drop.getChildAt(i - rise.getChildCount());
			String rate = ((TextView) tile.findViewById(R.id.tv_rate)).getText().toString();
			assertTrue(rate, rate.startsWith(i < rise.getChildCount() ? "+" : "-"));
		}
		// A second click collapses the header and removes the rising tiles.
		gupiao.findViewById(R.id.btn_expand).performClick();
		assertEquals(0, rise.getChildCount());
		// The second index cell opens IndexDetailActivity with code 399001 on market 001.
		gupiao.findViewById(R.id.in2).performClick();
		Intent index = nextStarted(main);
		assertEquals(IndexDetailActivity.class.getName(), index.getComponent().getClassName());
		assertEquals("399001", index.getStringExtra("index_code"));
		assertEquals("001", index.getStringExtra("market_code"));

		PullToRefreshListView video = list(main, "视频");
		idleUntil(() -> items(video.getRefreshableView()).size() > 0);
		// The video header is the parent of its image view, and its title is read from there.
		View header = (View) video.findViewById(R.id.img_video_header).getParent();
		idleUntil(() -> header.findViewById(R.id.tv_title).getVisibility() == View.VISIBLE);
		// The title keeps the three leading spaces the header puts before the item's title.
		assertEquals("   视频：会议要点一分钟", ((TextView) header.findViewById(R.id.tv_title)).getText().toString());
		header.findViewById(R.id.img_video_header).performClick();
		Intent play = nextStarted(main);
		assertEquals(VedioActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("1035", ((BulletinBean) play.getSerializableExtra("data")).getId());
	}

	@Test
	public void articleOpensWithFavouriteTextSizeShareAndLinks() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView yaowen = list(main, "要闻").getRefreshableView();
		idleUntil(() -> items(yaowen).size() > 0);
		clickRow(yaowen, "央行下调存款准备金率0.5个百分点");
		Intent intent = nextStarted(main);
		// An article opened from a channel list carries type 0.
		assertEquals(0, intent.getIntExtra("type", -1));
		Set<Thread> before = loopers();
		Activity detail = open(intent);
		WebView page = (WebView) detail.findViewById(R.id.wv_detail);
		// The article is given to the WebView as HTML data, not as a URL; loaded returns that
		// data.
		String html = loaded(page);
		workersEnd(before);
		assertTrue(html, html.contains("<h2>央行下调存款准备金率0.5个百分点</h2>") && html.contains("释放长期资金约一万亿元"));
		// With no font_size stored, the text zoom is 90; further down, font_size 18 gives 100.
		assertEquals(90, page.getSettings().getTextZoom());

		View favo = detail.findViewById(R.id.btn_favo);
		favo.performClick();
		// The favourite is stored under the article id and type 0, and the button's selected state
		// follows the stored value.
		assertTrue(favo.isSelected() && new SqlService(detail).isFavorite("1001", 0));
		favo.performClick();
		assertFalse(favo.isSelected() || new SqlService(detail).isFavorite("1001", 0));

		// Copying the link closes the panel, puts the article URL on the clipboard and shows a
		// toast.
		assertFalse(share(detail, R.id.btn_share_link).isShowing());
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://news.example/article/1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", toast());
		// Without WeChat the panel stays open after the toast; the user cancels it.
		PopupWindow panel = share(detail, R.id.btn_share_wx);
		assertEquals(detail.getString(R.string.weixinsdk_demo_toast_uninstall_client), toast());
		panel.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(panel.isShowing());
		assertFalse(share(detail, R.id.btn_share_qq).isShowing());
		assertFalse(share(detail, R.id.btn_share_mail).isShowing());
		// Mail sharing starts an intent whose EXTRA_TEXT ends with a colon and then the article
		// URL.
		assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(":http://news.example/article/1001"));

		List<Intent> opened = new ArrayList<Intent>();
		// Captures each href value in single or double quotes, up to the next quote.
		Matcher link = Pattern.compile("href=['\"]([^'\"]+)").matcher(html);
		while (link.find()) {
			// true means the screen handled the link itself instead of letting the WebView load
			// it; each handled link starts exactly one activity.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
			opened.add(shadowOf(detail).getNextStartedActivity());
		}
		// The links, in page order, are a related article, a picture and a stock.
		assertEquals(3, opened.size());
		assertEquals("1002", ((BulletinBean) opened.get(0).getSerializableExtra("data")).getId());
		assertEquals(PopupImageActivity.class.getName(), opened.get(1).getComponent().getClassName());
		assertEquals("http://img.news.example/pic/1001.jpg", opened.get(1).getStringExtra("url"));
		assertEquals(StockDetailActivity.class.getName(), opened.get(2).getComponent().getClassName());
		assertEquals("600519", opened.get(2).getStringExtra("stock_code"));
		assertEquals("贵州茅台", opened.get(2).getStringExtra("stock_name"));

		prefs().edit().putInt("font_size", 18).commit();
		// The related article is opened after font_size is set to 18, so its zoom shows the stored
		// size is read when an article opens.
		Activity related = open(opened.get(0));
		WebView relatedPage = (WebView) related.findViewById(R.id.wv_detail);
		assertTrue(loaded(relatedPage).contains("<h2>市场如何解读降准</h2>"));
		assertEquals(100, relatedPage.getSettings().getTextZoom());
	}

	@Test
	public void searchFindsByKeywordAndKeepsTheLastTenKeywords() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView yaowen = list(main, "要闻");
		idleUntil(() -> items(yaowen.getRefreshableView()).size() > 0);
		// The list is pulled down first, which brings its top row, the search entry, into view.
		pull(yaowen, true);
		yaowen.findViewById(R.id.ly_search_container).performClick();
		Intent intent = nextStarted(main);
		assertEquals(SearchNewsActivity.class.getName(), intent.getComponent().getClassName());
		Activity search = open(intent);
		// Searching with an empty box shows a toast and starts no search.
		search.findViewById(R.id.btn_search).performClick();
		assertEquals(search.getString(R.string.please_input_keyword), ShadowToast.getTextOfLatestToast());

		ListView results = (ListView) search.findViewById(R.id.listView);
		// Threads are recorded before the search so workersEnd checks only the workers this search
		// starts.
		Set<Thread> before = loopers();
		search(search, "茅台");
		idleUntil(() -> items(results).size() > 0);
		assertTrue(ids(items(results)).containsAll(Arrays.asList("1009", "1025")));
		for (BulletinBean item : items(results))
			assertTrue(item.getTitle(), (item.getTitle() + item.getAbstract()).contains("茅台"));
		workersEnd(before);
		// A keyword with digits, a dot and a percent sign must still match the first result.
		search(search, "涨0.8%");
		idleUntil(() -> items(results).size() > 0 && (items(results).get(0).getTitle() + items(results).get(0).getAbstract()).contains("涨0.8%"));

		// Ten more searches push 茅台 and 涨0.8% out, leaving exactly these ten in search order.
		List<String> keywords = Arrays.asList("降准", "汇率", "债券", "新能源", "楼市", "北向资金", "券商", "银行", "比亚迪", "视频");
		for (String keyword : keywords)
			search(search, keyword);
		// Reopening the search screen shows the history as stored, not as it was on the open
		// screen.
		search = open(intent);
		assertEquals(keywords, labels(search));
		ListView again = (ListView) search.findViewById(R.id.listView);
		// Tapping a history label puts it in the box and runs that search.
		withText(search.findViewById(R.id.fl_list), "比亚迪").performClick();
		assertEquals("比亚迪", ((EditText) search.findViewById(R.id.et_search)).getText().toString());
		idleUntil(() -> items(again).size() > 0 && items(again).get(0).getTitle().contains("比亚迪"));

		search.findViewById(R.id.tv_clearhistroy).performClick();
		// Clearing the history hides the label list; the next search starts a history of one.
		assertEquals(View.GONE, search.findViewById(R.id.fl_list).getVisibility());
		search(search, "央行");
		assertEquals(Arrays.asList("央行"), labels(open(intent)));
	}

	@Test
	public void pictureZoomsAndVideoPlaysOrRetries() throws Exception {
		BulletinBean article = new BulletinBean();
		article.setId("1001");
		// The article screen is opened directly with only the id and type 0.
		Activity detail = open(new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("data", article).putExtra("type", 0));
		WebView page = (WebView) detail.findViewById(R.id.wv_detail);
		loaded(page);
		// A link with the pic: prefix opens the picture screen for the URL after the prefix.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pic:http://img.news.example/pic/1001.jpg");
		Activity picture = open(nextStarted(detail));
		ImageView image = (ImageView) picture.findViewById(R.id.img_middle);
		// The picture counts as shown once a drawable is set and the progress bar is no longer
		// visible.
		idleUntil(() -> image.getDrawable() != null && picture.findViewById(R.id.loading_img_progressBar).getVisibility() != View.VISIBLE);
		float before = scale(image);
		pinch(image);
		assertTrue(scale(image) > before);
		tap(image);
		// A single tap on the picture closes the screen.
		assertTrue(picture.isFinishing());

		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView videos = list(main, "视频").getRefreshableView();
		idleUntil(() -> items(videos).size() > 0);
		clickRow(videos, "视频：会议要点一分钟");
		Intent play = nextStarted(main);
		WebView player = webView(open(play).getWindow().getDecorView());
		String url = shadowOf(player).getLastLoadedUrl();
		assertEquals("http://wap.newsportal.example/video/1035?f=portal_news", url);
		// The video page the player loads must embed the video file for id 1035.
		assertTrue(NetWork.getData(url).contains("<video src=\"http://img.news.example/video/1035.mp4\""));

		// With NetWork_State set to NONE, the video screen makes no WebView at all, and retry only
		// shows the setNetwork toast.
		prefs().edit().putString("NetWork_State", "NONE").commit();
		Activity offline = open(play);
		assertEquals(null, webView(offline.getWindow().getDecorView()));
		offline.findViewById(R.id.tv_retry).performClick();
		assertEquals(offline.getString(R.string.setNetwork), toast());
		prefs().edit().putString("NetWork_State", "").commit();
		offline.findViewById(R.id.tv_retry).performClick();
		// Once the preference is cleared, retry creates the WebView and loads the same URL as the
		// online open.
		assertEquals(url, shadowOf(webView(offline.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void ePaperOpensItsArticlesAndPages() throws Exception {
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		withText(main.findViewById(R.id.indicator), "电子报").performClick();
		// An array holds the page because a lambda can only assign into an effectively final
		// container.
		Fragment[] epaper = new Fragment[1];
		idleUntil(() -> (epaper[0] = page(main, EPaperFragment.class, null)) != null);
		WebView index = (WebView) epaper[0].getView().findViewById(R.id.wv_epaper);
		assertEquals("http://wap.newspaper.example/dzb/index.jsp?f=a", shadowOf(index).getLastLoadedUrl());
		List<String> links = new ArrayList<String>();
		// Only double-quoted hrefs are collected from the index page fetched at the URL the
		// WebView was given.
		Matcher link = Pattern.compile("href=\"([^\"]+)").matcher(NetWork.getData(shadowOf(index).getLastLoadedUrl()));
		while (link.find())
			links.add(link.group(1));
		assertEquals(5, links.size());

		// The WebView runs no page here: each link of the index goes to its WebViewClient, as a tap would.
		Intent article = null, pdf = null;
		for (String url : links) {
			assertTrue(url, shadowOf(index).getWebViewClient().shouldOverrideUrlLoading(index, url));
			Intent opened = nextStarted(main);
			// The first .html link is taken as the article and the last .pdf link as the page PDF.
			if (url.endsWith(".html") && article == null)
				article = opened;
			if (url.endsWith(".pdf"))
				pdf = opened;
		}
		// E-paper articles carry type 2 and PDFs type 3.
		assertEquals(2, article.getIntExtra("type", -1));
		WebView text = (WebView) open(article).findViewById(R.id.wv_detail);
		String html = loaded(text);
		assertTrue(html, html.contains("<div class=\"app_con_tit_icon\">一季度经济数据解读</div>")
				&& html.contains("<p>一季度经济数据解读。</p>") && !html.contains("viewport"));
		assertEquals(3, pdf.getIntExtra("type", -1));
		WebView pages = (WebView) open(pdf).findViewById(R.id.wv_detail);
		// The PDF screen loads the URL held in its bean instead of HTML data.
		assertEquals(((BulletinBean) pdf.getSerializableExtra("data")).getUrl(), shadowOf(pages).getLastLoadedUrl());
		// Another page of the index itself is not handled, so the WebView loads it in place.
		assertFalse(shadowOf(index).getWebViewClient().shouldOverrideUrlLoading(index, "http://wap.newspaper.example/dzb/index.jsp?f=a&p=2"));
	}

	/** Selects the channel's tab as a user does; its list, once its page shows. */
	private static PullToRefreshListView list(FragmentActivity main, String title) throws Exception {
		withText(main.findViewById(R.id.indicator), title).performClick();
		Fragment[] found = new Fragment[1];
		// The tab switch builds the page later, so this waits until it exists with its view made.
		idleUntil(() -> (found[0] = page(main, Fragment.class, title)) != null);
		return (PullToRefreshListView) found[0].getView().findViewById(R.id.pulldownview);
	}

	/** The news tab's page of that kind (and title, if given) once its view is made, or null. */
	private static Fragment page(FragmentActivity main, Class<?> kind, String title) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only NewsFragment's child fragments are searched; any other top fragment adds an
			// empty list.
			for (Fragment page : f instanceof NewsFragment ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
				// A page's title is read from its "title" argument; a null title matches any page
				// of the kind.
				if (kind.isInstance(page) && page.getView() != null && (title == null || title.equals(page.getArguments().getString("title"))))
					return page;
			}
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree has
	 * none.
	 */
	private static WebView webView(View root) {
		if (root instanceof WebView)
			return (WebView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			WebView v = webView(((ViewGroup) root).getChildAt(i));
			if (v != null)
				return v;
		}
		return null;
	}

	/** The news rows a list shows. */
	private static List<BulletinBean> items(ListView list) {
		List<BulletinBean> items = new ArrayList<BulletinBean>();
		Adapter adapter = list.getAdapter();
		// A list with header or footer views wraps its adapter, so the NewsAdapter is unwrapped
		// first.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		// An adapter other than NewsAdapter, or none at all, gives an empty list.
		for (int i = 0; adapter instanceof NewsAdapter && i < adapter.getCount(); i++)
			items.add((BulletinBean) adapter.getItem(i));
		return items;
	}

	private static List<String> ids(List<BulletinBean> items) {
		List<String> ids = new ArrayList<String>();
		for (BulletinBean item : items)
			ids.add(item.getId());
		return ids;
	}

	/** The ids of the server's newest items of a category, at most count. */
	private static List<String> newest(String catid, int count) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject item : Cms.items) {
			if (item.getString("catid").equals(catid))
				all.add(item);
		}
		// Newest first by "published"; an item without it counts as 0 and sorts last.
		all.sort((a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < all.size() && i < count; i++)
			ids.add(all.get(i).getString("contentid"));
		return ids;
	}

	/** Taps the row showing that title. */
	private static void clickRow(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// first visible position plus i gives the adapter position, and positions below the
			// header count are headers. The title is matched with its newline so a longer title
			// that contains it does not match.
			if (list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount() && texts(list.getChildAt(i)).contains(title + "\n")) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Drags the list down from its top (down) or up from its end, as a finger does. */
	private static void pull(PullToRefreshListView view, boolean down) throws Exception {
		ListView list = view.getRefreshableView();
		// The last row is the library's footer, which cannot be selected and may stay below.
		list.setSelection(down ? 0 : list.getCount() - 2);
		idleUntil(() -> down ? list.getFirstVisiblePosition() <= 1 : list.getLastVisiblePosition() >= list.getCount() - 2);
		// The finger starts a quarter of the way down for a pull down, or three quarters for a
		// pull up, leaving room to drag.
		float x = view.getWidth() / 2f, y = down ? view.getHeight() / 4f : view.getHeight() * 3 / 4f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (down ? i : -i) * 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y + (down ? 600 : -600), 0));
		// A refreshing list proves the gesture was long enough to trigger a refresh.
		assertTrue(view.isRefreshing());
	}

	/** What the detail screen's WebView was given, once loaded. */
	private static String loaded(WebView page) throws Exception {
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** Opens the share panel and taps one of its buttons; the panel. */
	private static PopupWindow share(Activity detail, int button) throws Exception {
		detail.findViewById(R.id.btn_share).performClick();
		// The panel is the popup window the click just showed, the latest one the application has
		// recorded.
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		panel.getContentView().findViewById(button).performClick();
		// A condition that is already true gives the queued main-thread work one pass before the
		// panel is returned.
		idleUntil(() -> true);
		return panel;
	}

	private static void search(Activity search, String keyword) {
		((EditText) search.findViewById(R.id.et_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
	}

	private static List<String> labels(Activity search) {
		List<String> labels = new ArrayList<String>();
		ViewGroup list = (ViewGroup) search.findViewById(R.id.fl_list);
		// If the screen has no fl_list, the result is an empty list.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i)).getText().toString());
		return labels;
	}

	/** Whether the price shown is one the index stood at today. */
	private static boolean priceOfToday(Market.Security index, String price) {
		for (double[] minute : Market.minutes(index)) {
			// Formatted to two decimals like the screen, so a minute price of 3051.6 compares as
			// "3051.60".
			if (String.format("%.2f", minute[0]).equals(price))
				return true;
		}
		return false;
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X is the horizontal scale of the image matrix; a pinch must make it larger.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers spread apart over the view. */
	private static void pinch(View view) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The two pointers need distinct ids, 0 and 1.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
		for (int step = 0; step <= 5; step++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = cx - 20 - step * 20;
			at[1].x = cx + 20 + step * 20;
			at[0].y = at[1].y = cy;
			// At step 0 the second finger goes down, with its index 1 shifted into the action.
			// Later steps move both fingers 20 px further apart each, from 40 px apart to 240 px
			// apart at step 5.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// Arguments after the coordinates: meta state 0, button state 0, precision 1 on both
			// axes, then device, edge flags, source and flags all 0.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart is a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
