/*
 * Screen tests for MessageActivity, MessageMoreActivity, the PDF viewer path, PDFImageActivity,
 * HttpDownLoader's result codes and PushJumpActivity's routing of push uris. Each test seeds the
 * static server lists StockNews.announcements and Cms.items through announce and topNews, and puts
 * stocks on the watch list through watch. It then drives the screens with synthetic touches and
 * waits with idleUntil. restoreServer undoes the seeding after every test, because those lists
 * outlive a test. Tests that start loader or download threads take loopers() first and end with
 * workersEnd.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.MessageActivity;
import com.taldaro.newmedia.activity.MessageMoreActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.PDFImageActivity;
import com.taldaro.newmedia.activity.PushJumpActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.StockDetailActivity;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.HttpDownLoader;
import com.taldaro.newmedia.util.NewMediaNotificationService;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.DragImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.vudroid.pdfdroid.PdfViewerActivity;

import standin.Cms;
import standin.StandInServer;
import standin.StockNews;

/** The message centre, its more lists, the PDF and page-image screens and the push path. */
@Config(qualifiers = "w320dp-h2400dp")
public class MessageTest extends AppTest {

	/**
	 * Every announcement this test added, so restoreServer removes exactly those and keeps the
	 * server's own.
	 */
	private final List<JSONObject> announced = new ArrayList<JSONObject>();
	/**
	 * A copy of Cms.items taken by topNews; it stays null when the test never replaced the news,
	 * and restoreServer then leaves the list alone.
	 */
	private List<JSONObject> savedNews;

	@After
	public void restoreServer() {
		// JSONObject does not override equals, so removeAll drops only the very objects announce
		// added.
		StockNews.announcements.removeAll(announced);
		// This takes the same lock as topNews, so the clear and refill happen as one step for any
		// code that also locks Cms.items.
		synchronized (Cms.items) {
			if (savedNews != null) {
				Cms.items.clear();
				Cms.items.addAll(savedNews);
			}
		}
	}

	@Test
	public void messageCentreFillsItsGroupsAndOpensTheirRows() throws Exception {
		// Two watched stocks and a fresh announcement for 600000 give the centre one stock row
		// dated today.
		watch("600000", "600016");
		announce("MSG801", "600000", "浦发银行：关于消息中心的公告");
		// Six news items, while the assertions expect the centre to list only "要闻 1" to "要闻 5".
		topNews(6);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The snapshot is taken before the click, so workersEnd later waits for the threads the
		// centre and the download start.
		Set<Thread> before = loopers();
		main.findViewById(R.id.btn_message).performClick();
		Activity messages = open(nextStarted(main));
		ExpandableListView list = (ExpandableListView) messages.findViewById(R.id.expandlist);
		idleUntil(() -> texts(list).contains("新股上市"));
		String shown = texts(list);
		assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
		// The title is followed by today's MM-dd, because announce stamps the bulletin with the
		// current time.
		assertTrue(shown.contains("浦发银行：关于消息中心的公告\n" + new SimpleDateFormat("MM-dd").format(new Date())));
		assertTrue(shown.contains("要闻 1\n") && shown.contains("要闻 5\n") && !shown.contains("要闻 6\n"));
		// A bullet, today's date in yyyy-MM-dd, then two names in this order.
		assertTrue(shown.contains("新股申购\n● " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\n华瑞科技\n东岭材料\n"));
		assertTrue(shown.contains("新股中签") && shown.contains("更多个股公告") && shown.contains("更多要闻提醒"));

		// A touch pair on the row view itself, not an item click through the list.
		tap(row(list, "关于消息中心的公告"));
		Intent viewer = nextStarted(messages);
		assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is given the downloaded file under stcn on the card.
		assertEquals(sd("stcn/MSG801.PDF").getPath(), viewer.getData().getPath());
		// The header bytes prove a PDF was written, not some other reply.
		assertTrue(new String(Files.readAllBytes(sd("stcn/MSG801.PDF").toPath()), "US-ASCII").startsWith("%PDF"));
		assertTrue(texts(open(viewer).getWindow().getDecorView()).contains("MSG801.PDF"));
		// The download worker has ended before the second tap, so the file is already on the card.
		workersEnd(before);
		tap(row(list, "关于消息中心的公告"));
		// No wait here: with the file present, the same uri is started at once.
		assertEquals(viewer.getData(), shadowOf(messages).getNextStartedActivity().getData());

		tap(row(list, "要闻 2"));
		Intent detail = shadowOf(messages).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// "要闻 2" carries id 7702, because topNews numbers ids as 7700 plus the index.
		assertEquals("7702", ((BulletinBean) detail.getSerializableExtra("data")).getId());
		assertEquals(0, detail.getIntExtra("type", -1));
		row(list, "更多个股公告").findViewById(R.id.btn_more).performClick();
		// moreType also checks that the target is MessageMoreActivity; the announcement button
		// sends type 0 and the news button type 1.
		assertEquals(0, moreType(shadowOf(messages).getNextStartedActivity()));
		row(list, "更多要闻提醒").findViewById(R.id.btn_more).performClick();
		assertEquals(1, moreType(shadowOf(messages).getNextStartedActivity()));
	}

	@Test
	public void moreAnnouncementsPageByFifteenRefreshAndOpen() throws Exception {
		// Six watched stocks; the assertions below expect 18 announcements, a first page of 15 and
		// a second of 3.
		watch("600000", "600016", "600019", "600028", "600030", "600036");
		Activity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ExpandableListView centre = (ExpandableListView) messages.findViewById(R.id.expandlist);
		idleUntil(() -> texts(centre).contains("更多个股公告"));
		row(centre, "更多个股公告").findViewById(R.id.btn_more).performClick();
		// The snapshot is taken before the more screen opens, so its loaders are waited on before
		// the item click.
		Set<Thread> before = loopers();
		Activity more = open(nextStarted(messages));
		assertEquals("个股公告", ((TextView) more.findViewById(R.id.tv_title)).getText().toString());
		ListView list = listOf(more);
		// rows counts only adapter rows, so 15 is one page, with the "加载更多" footer still shown.
		idleUntil(() -> rows(list) == 15 && texts(list).contains("加载更多"));
		shownWithText(list, "加载更多").performClick();
		// 18 rows and no footer text: the second page added 3, and no further page remains.
		idleUntil(() -> rows(list) == 18 && !texts(list).contains("加载更多"));
		// Refreshing reloads from the first page, dropping back to 15.
		pull(more.findViewById(R.id.pulldownview));
		idleUntil(() -> rows(list) == 15 && texts(list).contains("加载更多"));
		workersEnd(before);
		// The first shown row whose text has "：", which the announcement titles carry.
		View first = row(list, "：");
		// The position comes from the view, as the list passes it on a real tap.
		list.performItemClick(first, list.getPositionForView(first), 0);
		assertEquals(PdfViewerActivity.class.getName(), nextStarted(more).getComponent().getClassName());
	}

	@Test
	public void moreTopNewsPageByTime() throws Exception {
		// 17 items one second apart: the first page holds 1 to 15, and the time-based next page
		// holds 16 and 17.
		topNews(17);
		// type 1 selects the news list.
		Activity more = Robolectric.buildActivity(MessageMoreActivity.class, new Intent().putExtra("type", 1)).setup().get();
		ListView list = listOf(more);
		idleUntil(() -> rows(list) == 15 && texts(list).contains("加载更多"));
		assertTrue(texts(list).contains("要闻 15\n" + new SimpleDateFormat("MM-dd").format(new Date())));
		shownWithText(list, "加载更多").performClick();
		idleUntil(() -> rows(list) == 17 && texts(list).contains("要闻 17") && !texts(list).contains("加载更多"));
		View row = row(list, "要闻 16");
		list.performItemClick(row, list.getPositionForView(row), 0);
		// "要闻 16" came from the second page, with id 7716.
		assertEquals("7716", ((BulletinBean) shadowOf(more).getNextStartedActivity().getSerializableExtra("data")).getId());
	}

	@Test
	public void missingPdfEndsInTheFailureMessageAndClosesTheDialog() throws Exception {
		watch("600000");
		announce("MSG802", "600000", "浦发银行：服务器上没有的公告");
		Activity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ExpandableListView centre = (ExpandableListView) messages.findViewById(R.id.expandlist);
		idleUntil(() -> texts(centre).contains("服务器上没有的公告"));
		Activity more = Robolectric.buildActivity(MessageMoreActivity.class, new Intent().putExtra("type", 0)).setup().get();
		ListView list = listOf(more);
		idleUntil(() -> texts(list).contains("服务器上没有的公告"));
		// Taken off the server once both lists show the row, so the later download request finds
		// nothing.
		StockNews.announcements.removeAll(announced);

		Set<Thread> before = loopers();
		tap(row(centre, "服务器上没有的公告"));
		// The dialog shows on the tap itself, before any worker reports back.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Both paths end in this toast, and the dialog must be closed by then.
		idleUntil(() -> "下载出错,目前只支持SD卡下载".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(messages).getNextStartedActivity());
		// Reset, so the second wait sees only the toast from the more list's click.
		ShadowToast.reset();
		View row = row(list, "服务器上没有的公告");
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> "下载出错,目前只支持SD卡下载".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The failed download leaves no file on the card.
		assertFalse(sd("stcn/MSG802.PDF").exists());
		workersEnd(before);
	}

	@Test
	public void downloaderResults() throws Exception {
		// The test needs only the first announcement's id and publish time.
		JSONObject bulletin = StockNews.announcements.get(0);
		Date published = new Date(bulletin.getLong("published") * 1000);
		String name = bulletin.getString("id") + ".PDF";
		// The path is built from the publish date in yyyy-MM/dd form and the file name.
		String url = "http://xinpi.newsapp.example/finalpage/" + new SimpleDateFormat("yyyy-MM/dd").format(published) + "/" + name;
		sd("stcn/" + name).delete();
		HttpDownLoader loader = new HttpDownLoader();
		// 0: written under stcn on the card.
		assertEquals(0, loader.downFile(url, "stcn/", name));
		// More than 100 bytes, so an empty or near-empty file fails.
		assertTrue(sd("stcn/" + name).length() > 100);
		// Returns 1 here, where the target file exists from the call above and the URL names a
		// file the server lacks.
		assertEquals(1, loader.downFile(url.replace(".PDF", "X.PDF"), "stcn/", name));
		// -2 for a URL under an id the server does not list.
		assertEquals(-2, loader.downFile(url.replace(name, "99999999.PDF"), "stcn/", "99999999.PDF"));
		sd("stcn/port.PDF").delete();
		// An explicit :80 port and a query string still download with 0.
		assertEquals(0, loader.downFile(url.replace(".example/", ".example:80/") + "?from=push", "stcn/", "port.PDF"));
		// A plain file takes the folder's name; with it in the way, downFile returns -1.
		sd("notafolder").createNewFile();
		assertEquals(-1, loader.downFile(url, "notafolder/", name));
	}

	@Test
	public void pageImageShowsDragsZoomsAndShares() throws Exception {
		// A page image on the card, filled with the server's thumb.png, which is 64 pixels wide.
		File page = sd("stcn/pdf_jpg/2015-03-12A001.jpg");
		page.getParentFile().mkdirs();
		Files.copy(new File(StandInServer.DATA, "thumb.png").toPath(), page.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String imageUrl = "http://quicknews.newspaper.example/paper/jpg/2015/03/12/001.jpg";
		// url is the local file to show, and img_from_url is the address used for sharing.
		Activity pdf = Robolectric.buildActivity(PDFImageActivity.class, new Intent().putExtra("url", page.getPath())
				.putExtra("img_from_url", imageUrl)).setup().get();
		DragImageView image = (DragImageView) pdf.findViewById(R.id.img_middle);
		// The wait is for layout, since the fitted matrix depends on the view size.
		idleUntil(() -> image.getWidth() > 0);
		assertEquals(64, image.getDrawable().getIntrinsicWidth());
		float[] fitted = matrix(image);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 200));
		// The second finger starts 20 px from the first; the move spreads them to 100 and 220,
		// which is 120 px, six times the distance, and the assertion needs over two times the
		// scale.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 200, 170, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 220, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 220, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		float[] zoomed = matrix(image);
		assertTrue(zoomed[Matrix.MSCALE_X] > 2 * fitted[Matrix.MSCALE_X]);
		// A one-finger drag by +50, +30; x translation must move by 50 within half a pixel.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 230));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 230));
		assertEquals(zoomed[Matrix.MTRANS_X] + 50, matrix(image)[Matrix.MTRANS_X], 0.5);
		// Neither gesture closes the screen.
		assertFalse(pdf.isFinishing());

		// share opens the panel each time; true means the button closed it.
		assertTrue(share(pdf, R.id.btn_share_link));
		ClipboardManager clipboard = (ClipboardManager) pdf.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(imageUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(share(pdf, R.id.btn_share_mail));
		// The date comes from the file name without dashes, then the page from the file name, then
		// the link.
		assertEquals("20150312 A001版 wap.newsapp.example:" + imageUrl,
				shadowOf(pdf).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share(pdf, R.id.btn_share_qq));
		// This button leaves the panel open and shows a ToastUtil toast, whose text is in
		// R.id.msg.
		assertFalse(share(pdf, R.id.btn_share_wx));
		assertEquals("未安装微信客户端", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString());

		Activity noFile = Robolectric.buildActivity(PDFImageActivity.class, new Intent().putExtra("img_from_url", imageUrl)).setup().get();
		// With no url extra, the loading progress bar is visible.
		assertEquals(View.VISIBLE, noFile.findViewById(R.id.loading_img_progressBar).getVisibility());
	}

	@Test
	public void pushNotificationOpensTheArticleAndBackLandsOnTheNewsTab() throws Exception {
		// An empty news list, then only the pushed article 8801, with modelid 2.
		topNews(0);
		Cms.items.add(news("8801", "推送的图片新闻", 1426154400L).put("modelid", 2));
		Robolectric.buildService(NewMediaNotificationService.class, new Intent().putExtra("title", "要闻推送")
				.putExtra("message", "推送的图片新闻").putExtra("baidu_push_param_uri", "2_26_2_8801")).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("要闻推送", shadowOf(notification).getContentTitle().toString());
		Set<Thread> before = loopers();
		// The notification's saved intent is opened as the system would open it on a tap.
		Activity push = open(shadowOf(notification.contentIntent).getSavedIntent());
		Intent detail = nextStarted(push);
		workersEnd(before);
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		BulletinBean bean = (BulletinBean) detail.getSerializableExtra("data");
		assertEquals("推送的图片新闻", bean.getTitle());
		// pubtime is the published seconds times 1000, formatted in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1426154400000L)), bean.getPubtime());
		// Returning from the article with a cancel sends PushJumpActivity on to MainActivity.
		shadowOf(push).receiveResult(detail, Activity.RESULT_CANCELED, null);
		Intent main = nextStarted(push);
		assertEquals(101, main.getIntExtra("index", 0));
		// index 101 lands on the news tab.
		assertTrue(open(main).findViewById(R.id.tab_news).isSelected());
	}

	@Test
	public void pushUriForms() throws Exception {
		// 2_28_<code>_<name> opens the stock detail, with code and name taken from the last two
		// parts.
		Activity push = push("2_28_600000_浦发银行");
		Intent stock = shadowOf(push).getNextStartedActivity();
		assertEquals(StockDetailActivity.class.getName(), stock.getComponent().getClassName());
		assertEquals("600000", stock.getStringExtra("stock_code"));
		assertEquals("浦发银行", stock.getStringExtra("stock_name"));
		shadowOf(push).receiveResult(stock, Activity.RESULT_CANCELED, null);
		// Returning from the stock gives index 102.
		assertEquals(102, shadowOf(push).getNextStartedActivity().getIntExtra("index", 0));

		// 2_30 opens MainActivity directly, with index 103.
		Intent info = shadowOf(push("2_30")).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(103, info.getIntExtra("index", 0));
		// Each case falls back to a plain MainActivity with no index and finishes: first part 1,
		// too few parts, unknown second part, an extra part, no uri, and a news id the server
		// lacks.
		for (String other : new String[] { "1_26_1_8801", "2_26_1", "2_99_1_2", "2_30_1", null, "2_26_1_99999" }) {
			Activity plain = push(other);
			Intent next = nextStarted(plain);
			// The uri is the message, so a failure names its case.
			assertEquals(other, MainActivity.class.getName(), next.getComponent().getClassName());
			assertFalse(other, next.hasExtra("index"));
			assertTrue(other, plain.isFinishing());
		}
	}

	/** PushJumpActivity as a notification starts it with the uri (none when null). */
	private static Activity push(String uri) {
		// An explicit component, so the intent resolves without a filter.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushJumpActivity.class);
		if (uri != null)
			intent.putExtra("baidu_push_param_uri", uri);
		return Robolectric.buildActivity(PushJumpActivity.class, intent).setup().get();
	}

	/** Puts the stocks on the watch list and waits till the stock table knows them. */
	private static void watch(String... codes) throws Exception {
		SqlService sql = new SqlService(RuntimeEnvironment.getApplication());
		for (String code : codes) {
			LocalStockBean bean = new LocalStockBean();
			bean.setCode(code);
			// Each stock is stored with its full id from Constant.getFullId.
			bean.setFullId(Constant.getFullId(code));
			sql.addStock(bean);
		}
		// Done when no stored stock has a null code; the screens open only after that.
		idleUntil(() -> {
			for (LocalStockBean bean : sql.findMyStocks()) {
				if (bean.getCode() == null)
					return false;
			}
			return true;
		});
	}

	/** An announcement of the stock on the server, published now. */
	private void announce(String id, String code, String title) throws Exception {
		JSONObject bulletin = new JSONObject().put("id", id).put("code", code).put("title", title)
				.put("published", System.currentTimeMillis() / 1000);
		announced.add(bulletin);
		StockNews.announcements.add(bulletin);
		// Removes a PDF an earlier run left on the shared card, so the first tap has to download.
		sd("stcn/" + id + ".PDF").delete();
	}

	/**
	 * Only n top news on the server: "要闻 1" (id 7701, now) to "要闻 n", a second apart, so the
	 * next page (older than its first page's oldest less a second) begins at a page's edge.
	 */
	private void topNews(int n) throws Exception {
		synchronized (Cms.items) {
			// Saved under the lock so restoreServer can put the server's own news back.
			savedNews = new ArrayList<JSONObject>(Cms.items);
			Cms.items.clear();
			for (int i = 1; i <= n; i++)
				Cms.items.add(news(String.valueOf(7700 + i), "要闻 " + i, System.currentTimeMillis() / 1000 - i));
		}
	}

	private static JSONObject news(String id, String title, long published) throws Exception {
		// The fields of a server news item; modelid is 1 unless the caller puts another value.
		return new JSONObject().put("contentid", id).put("catid", "5").put("modelid", 1).put("weight", 95).put("title", title)
				.put("description", title).put("published", published).put("property", new JSONArray());
	}

	/** A file on the SD card. */
	private static File sd(String path) {
		// Resolved against the directory sdCard registered, so it follows that card.
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static int moreType(Intent intent) {
		assertEquals(MessageMoreActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra("type", -1);
	}

	private static ListView listOf(Activity more) {
		// The list is the pull-down view's first child.
		return (ListView) ((ViewGroup) more.findViewById(R.id.pulldownview)).getChildAt(0);
	}

	/** The rows of the list's adapter, without the pull-down header and footer. */
	private static int rows(ListView list) {
		// ListView wraps its adapter in HeaderViewListAdapter once a header or footer exists; no
		// adapter yet counts as 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The shown row of the list whose texts contain the text. */
	private static View row(ViewGroup list, String text) {
		// Only laid-out children are searched, so a row off screen is not found; the tall
		// w320dp-h2400dp config keeps lists on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row with " + text);
	}

	/** The shown view whose text is the text. */
	private static View shownWithText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shownWithText(((ViewGroup) view).getChildAt(i), text);
			// A match inside a child counts only if shown, so a hidden view with the same text is
			// passed over for a later one.
			if (found != null && found.isShown())
				return found;
		}
		return null;
	}

	/** A finger down and up on the view. */
	private static void tap(View view) {
		// Down and up at 20, 10 within the view, both with event time 0.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 10));
	}

	/** A finger pulling the view down from its top and letting go. */
	private static void pull(View view) {
		// Down near the top, then moves to y 60 and 400, a 380 px drag in two steps, then release.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 400));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 400));
	}

	/** A touch event with a pointer at each x, y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// xy holds pairs, so the pointer count is half its length; an odd last value is ignored.
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			// Ids 0, 1 and so on match the pointer index packed into ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP.
			pointers[i].id = i;
			pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times 0, meta and button state 0, x and y precision 1, then device, edge
		// flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] matrix(DragImageView image) {
		// Nine values in Matrix order, read by MSCALE_X and MTRANS_X.
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	/** Opens the share panel and taps the button; whether the panel closed. */
	private static boolean share(Activity pdf, int button) {
		// The share button is found anywhere in the window by its text "分享".
		shownWithText(pdf.getWindow().getDecorView(), "分享").performClick();
		// The latest popup the app showed, which the click just opened.
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		panel.getContentView().findViewById(button).performClick();
		return !panel.isShowing();
	}
}
