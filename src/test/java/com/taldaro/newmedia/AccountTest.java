package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.AboutActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.MoreActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchNewsActivity;
import com.taldaro.newmedia.activity.UserActivity;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.DataBaseOpenHelper;
import com.taldaro.newmedia.util.SqlService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.Device;
import standin.Topics;
import standin.Watch;

/** The account and settings screens: login, sign-up, profile and password, settings, More, favourites. */
public class AccountTest extends AppTest {

	/** Taps what shows the text as a user would: the view itself or its nearest clickable parent. */
	private static void tap(Activity activity, String text) {
		assertTrue(text, tap(activity.getWindow().getDecorView(), text));
	}

	private static boolean tap(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable())
					return v.performClick();
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), text))
				return true;
		}
		return false;
	}

	/** The settings screen, reached from the watch-list tab's user button. */
	private static Activity settings() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_optional).performClick();
		idleUntil(() -> main.findViewById(R.id.btn_user) != null);
		main.findViewById(R.id.btn_user).performClick();
		return open(nextStarted(main));
	}

	/** A user as a login leaves it on the phone. */
	private static void loggedIn(String userid, String nick, int type) {
		Constant.setUserID(app(), userid);
		Constant.setUserNick(app(), nick);
		Constant.setLoginType(app(), type);
	}

	private static HttpURLConnection request(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static String page(String url) throws Exception {
		return new String(request(url, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void pause(int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void loginChecksTheFormThenKeepsTheUserAndMergesItsStocksAndTopics() throws Exception {
		Watch.lists.put("1001", new ArrayList<String>(Arrays.asList("600519", "000001")));
		Topics.follows.put("1001", new ArrayList<String>(Arrays.asList("3", "5")));
		idleUntil(() -> new SqlService(app()).getStock("000001") != null);
		Activity settings = settings();
		tap(settings, "登录");
		Activity login = open(nextStarted(settings));
		EditText id = (EditText) login.findViewById(R.id.et_id), password = (EditText) login.findViewById(R.id.et_password);
		tap(login, "登录");
		assertEquals(app().getString(R.string.please_input_id), toast());
		id.setText("li@example.com");
		tap(login, "登录");
		assertEquals(app().getString(R.string.please_input_password), toast());
		password.setText("12345");
		tap(login, "登录");
		assertEquals(app().getString(R.string.please_input_more), toast());
		password.setText("secret2");
		Set<Thread> before = loopers();
		tap(login, "登录");
		idleUntil(() -> app().getString(R.string.login_fail).equals(toast()));
		workersEnd(before);
		assertEquals("", Constant.getUserID(app()));

		password.setText("secret1");
		tap(login, "登录");
		idleUntil(login::isFinishing);
		assertEquals(app().getString(R.string.login_success), toast());
		assertEquals("1001", Constant.getUserID(app()));
		assertEquals("13800000001", prefs().getString("userTel", ""));
		TextView name = (TextView) settings.findViewById(R.id.tv_username);
		idleUntil(() -> name.getVisibility() == View.VISIBLE);
		assertEquals("小李", name.getText().toString());
		List<String> codes = new ArrayList<String>();
		for (LocalStockBean stock : new SqlService(app()).findMyStocks())
			codes.add(stock.getCode());
		assertTrue(codes.toString(), codes.containsAll(Arrays.asList("600519", "000001")));
		assertTrue(new SqlService(app()).findTopic("3") && new SqlService(app()).findTopic("5"));
		((View) settings.findViewById(R.id.user_photo).getParent()).performClick();
		assertEquals("小李", ((EditText) open(nextStarted(settings)).findViewById(R.id.et_nickname)).getText().toString());
	}

	@Test
	public void findPasswordOpensItsPageAndSignUpCreatesTheUser() throws Exception {
		Activity settings = settings();
		tap(settings, "登录");
		Activity login = open(nextStarted(settings));
		tap(login, "忘记密码？");
		Activity find = open(nextStarted(login));
		String findPage = shadowOf((WebView) find.findViewById(R.id.wv_find_password)).getLastLoadedUrl();
		assertTrue(page(findPage).contains("找回密码"));

		tap(settings, "注册");
		Activity regist = open(nextStarted(settings));
		WebView web = (WebView) regist.findViewById(R.id.wv_regist_html);
		String signUp = shadowOf(web).getLastLoadedUrl();
		assertTrue(page(signUp).contains("<form method=\"post\" action=\"\">"));
		// Robolectric's WebView loads no page and runs no script: the form is posted here as the page
		// posts it (to its own address), and its redirect's target is handed to the WebView's client
		// as the page the WebView finished.
		HttpURLConnection posted = request(signUp, "username=" + URLEncoder.encode("新用户", "UTF-8") + "&password=abc123&tel=&email=");
		assertEquals(302, posted.getResponseCode());
		String end = posted.getHeaderField("Location");
		shadowOf(web).getWebViewClient().onPageFinished(web, end);
		String userid = Constant.getUserID(app());
		assertEquals("新用户", Accounts.users.get(userid).getString("username"));
		assertTrue(regist.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		idleUntil(() -> settings.findViewById(R.id.layout_not_login).getVisibility() == View.GONE);
		((View) settings.findViewById(R.id.user_photo).getParent()).performClick();
		assertEquals(UserActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void thirdPartyLoginsEndWithTheStandInsAnswer() throws Exception {
		Activity settings = settings();
		tap(settings, "登录");
		Activity login = open(nextStarted(settings));
		tap(login, "微信");
		assertEquals(app().getString(R.string.weixinsdk_demo_toast_uninstall_client), toast());
		int shown = ShadowToast.shownToastCount();
		tap(login, "QQ");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idleUntil(() -> !progress.isShowing());
		assertEquals(shown, ShadowToast.shownToastCount());
		tap(login, "微博");
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("", toast());
		assertEquals("", Constant.getUserID(app()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void profileShowsAndSavesTheUserAndThePasswordChanges() throws Exception {
		Accounts.users.put("2001", new JSONObject().put("userid", "2001").put("username", "wang2001").put("password", "oldpass1")
				.put("nick", "老王").put("tel", "13700000003").put("email", "wang@example.com"));
		loggedIn("2001", "老王", 0);
		Constant.setUserInfo(app(), "13700000003", "wang@example.com", "老王");
		Activity settings = settings();
		TextView name = (TextView) settings.findViewById(R.id.tv_username);
		((View) settings.findViewById(R.id.user_photo).getParent()).performClick();
		Activity user = open(nextStarted(settings));
		EditText nick = (EditText) user.findViewById(R.id.et_nickname), tel = (EditText) user.findViewById(R.id.et_phone);
		assertEquals("老王 13700000003 wang@example.com", nick.getText() + " " + tel.getText() + " "
				+ ((EditText) user.findViewById(R.id.et_email)).getText());
		nick.setText("王五");
		tel.setText("13700000009");
		Set<Thread> before = loopers();
		tap(user, "保存修改");
		idleUntil(() -> "王五".equals(name.getText().toString()));
		workersEnd(before);
		assertEquals(app().getString(R.string.update_success), toast());
		JSONObject kept = Accounts.users.get("2001");
		assertEquals("王五 13700000009", kept.getString("nick") + " " + kept.getString("tel"));

		tap(user, "修改密码");
		Activity change = open(nextStarted(user));
		((EditText) change.findViewById(R.id.et_old_password)).setText("badpass1");
		((EditText) change.findViewById(R.id.et_new_password)).setText("newpass1");
		((EditText) change.findViewById(R.id.et_new_password2)).setText("newpass1");
		tap(change, "确认修改");
		idleUntil(() -> "原密码错误".equals(toast()));
		assertEquals("oldpass1", kept.getString("password"));
		((EditText) change.findViewById(R.id.et_old_password)).setText("oldpass1");
		tap(change, "确认修改");
		idleUntil(change::isFinishing);
		assertEquals(app().getString(R.string.update_success), toast());
		assertEquals("newpass1", kept.getString("password"));
	}

	@Test
	public void userAreaOpensTheProfileOfAnAccountAndLogsAThirdPartyUserOut() throws Exception {
		Activity settings = settings();
		View area = (View) settings.findViewById(R.id.user_photo).getParent();
		ImageView photo = (ImageView) settings.findViewById(R.id.user_photo);
		Dialog shown = ShadowDialog.getLatestDialog();
		area.performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertSame(shown, ShadowDialog.getLatestDialog());

		loggedIn("1001", "li@example.com", 0);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("action_user_change"));
		idleUntil(() -> settings.findViewById(R.id.layout_not_login).getVisibility() == View.GONE);
		assertEquals(R.drawable.user_photo_blank, shadowOf(photo.getDrawable()).getCreatedFromResId());
		area.performClick();
		Activity user = open(nextStarted(settings));
		assertEquals(UserActivity.class, user.getClass());
		Set<Thread> before = loopers();
		tap(user, "退出登录");
		idleUntil(user::isFinishing);
		workersEnd(before);
		assertEquals(app().getString(R.string.logout_success), toast());
		assertEquals("", Constant.getUserID(app()));
		idleUntil(() -> settings.findViewById(R.id.layout_not_login).getVisibility() == View.VISIBLE);

		Accounts.users.put("qq-7", new JSONObject().put("userid", "qq-7").put("nick", "QQ用户"));
		loggedIn("qq-7", "QQ用户", 1);
		Constant.setFaceUrl(app(), "http://www.newsapp.example/face/qq-7.png");
		LocalStockBean stock = new LocalStockBean();
		stock.setFullId("sh600519");
		stock.setCode("600519");
		new SqlService(app()).addStock(stock);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("action_user_change"));
		idleUntil(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.user_photo_blank);
		area.performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> settings.findViewById(R.id.layout_not_login).getVisibility() == View.VISIBLE);
		assertEquals("", Constant.getUserID(app()) + Constant.getUserNick(app()) + Constant.getFaceUrl(app()));
		assertEquals(-1, Constant.getLoginType(app()));
		Cursor rows = new DataBaseOpenHelper(app()).getReadableDatabase().rawQuery("select count(*) from userStock", null);
		rows.moveToFirst();
		assertEquals(0, rows.getInt(0));
		rows.close();
	}

	@Test
	public void settingsShowTheNewVersionAndOfferItOnlyWhenThereIsOne() throws Exception {
		Activity settings = settings();
		View badge = settings.findViewById(R.id.tv_isneedup);
		idleUntil(() -> badge.getVisibility() == View.VISIBLE);
		tap(settings, "检查更新");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted(settings);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.newsapp.example/app/NewMedia-1.1.apk", download.getDataString());
		assertTrue(prefs().getBoolean("first_boot", false));

		JSONObject newer = Accounts.versions.remove(Accounts.versions.size() - 1);
		try {
			int checks = Accounts.versionChecks;
			Set<Thread> before = loopers();
			Activity newest = Robolectric.buildActivity(com.taldaro.newmedia.activity.ConfigActivity.class).setup().get();
			idleUntil(() -> Accounts.versionChecks > checks);
			pause(1000);
			tap(newest, "检查更新");
			assertEquals(app().getString(R.string.no_update), toast());
			assertEquals(View.INVISIBLE, newest.findViewById(R.id.tv_isneedup).getVisibility());
			workersEnd(before);
		} finally {
			Accounts.versions.add(newer);
		}
	}

	@Test
	public void settingsSetTheFontSizeInviteFriendsAndOpenRatingAboutAndSearch() throws Exception {
		Activity settings = settings();
		settings.findViewById(R.id.btn_font_l).performClick();
		assertTrue(settings.findViewById(R.id.btn_font_l).isSelected());
		assertFalse(settings.findViewById(R.id.btn_font_m).isSelected());
		BulletinBean bean = new BulletinBean();
		bean.setId("7001");
		bean.setModelid(1);
		Activity news = open(new Intent(app(), NewsDetailActivity.class).putExtra(NewsDetailActivity.DATA, bean)
				.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.CMSTOP));
		assertEquals(100, ((WebView) news.findViewById(R.id.wv_detail)).getSettings().getTextZoom());

		tap(settings, "邀请好友");
		View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		panel.findViewById(R.id.btn_share_wx).performClick();
		assertEquals(app().getString(R.string.weixinsdk_demo_toast_uninstall_client), toast());
		panel.findViewById(R.id.btn_share_sina).performClick();
		assertEquals(app().getString(R.string.weibosdk_demo_toast_uninstall_client), toast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		panel.findViewById(R.id.btn_share_dx).performClick();
		assertEquals("抱歉，没有发现该手机已安装的短信应用！", toast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		panel.findViewById(R.id.btn_share_dx).performClick();
		assertTrue(nextStarted(settings).getStringExtra("sms_body").endsWith(":http://a.app.qq.com/o/simple.jsp?pkgname=com.taldaro.newmedia.activity"));
		panel.findViewById(R.id.btn_share_link).performClick();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.taldaro.newmedia.activity",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		tap(settings, "给我们评分");
		assertEquals("market://details?id=com.taldaro.newmedia.activity", nextStarted(settings).getDataString());
		tap(settings, "关于我们");
		Activity about = open(nextStarted(settings));
		assertEquals(AboutActivity.class, about.getClass());
		assertTrue(texts(about.getWindow().getDecorView()).contains("掌上财经"));
		assertTrue(texts(about.getWindow().getDecorView()).contains("版本 1.0"));
		tap(settings, "搜索新闻");
		assertEquals(SearchNewsActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void moreScreenSwitchesPushAndChecksTheVersion() throws Exception {
		Device.pushFlags.clear();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_more).performClick();
		Activity more = open(nextStarted(main));
		ImageView push = (ImageView) more.findViewById(R.id.btn_switch_push);
		idleUntil(() -> "1".equals(Device.pushFlags.get("4")));
		assertTrue(push.isSelected());
		Device.pushFlags.clear();
		push.performClick();
		idleUntil(() -> "0".equals(Device.pushFlags.get("1")));
		assertEquals("0", new SqlService(app()).findLocalPushStateBeanList().get("1").getOperateState());
		// two quick taps: on, then off before the first is answered
		Device.pushFlags.clear();
		push.performClick();
		push.performClick();
		idleUntil(() -> "0".equals(Device.pushFlags.get("1")));
		Device.pushFlags.clear();
		push.performClick();
		idleUntil(() -> "1".equals(Device.pushFlags.get("1")));
		assertTrue(push.isSelected());
		assertEquals("1", new SqlService(app()).findLocalPushStateBeanList().get("1").getOperateState());

		more.findViewById(R.id.btn_font_s).performClick();
		assertEquals(14, prefs().getInt("font_size", 16));
		TextView update = (TextView) more.findViewById(R.id.tv_isneedup);
		idleUntil(() -> update.getText().length() > 0);
		tap(more, "检查更新");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://www.newsapp.example/app/NewMedia-1.1.apk", nextStarted(more).getDataString());
		// the screen opened again, once the main screen's loads are done: its version check ends its worker
		Set<Thread> before = loopers();
		TextView again = (TextView) Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.tv_isneedup);
		idleUntil(() -> again.getText().length() > 0);
		workersEnd(before);
		tap(more, "关于我们");
		assertEquals(AboutActivity.class.getName(), nextStarted(more).getComponent().getClassName());
	}

	@Test
	public void networkErrorRetryKeepsWorkingUntilANetworkIsUp() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		Activity error = open(nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertTrue(error.findViewById(R.id.tv_retry).performClick());
		assertTrue(error.findViewById(R.id.tv_retry).performClick());
		assertFalse(error.isFinishing());
		shadowOf(manager).setActiveNetworkInfo(up);
		assertTrue(error.findViewById(R.id.tv_retry).performClick());
		assertTrue(error.isFinishing());
	}

	@Test
	public void favouritesListTheSavedArticlesAndOpenThem() throws Exception {
		for (String[] article : new String[][] { { "7101", "央行宣布降准0.5个百分点" }, { "7102", "沪指收涨1.2%" } }) {
			BulletinBean bean = new BulletinBean();
			bean.setId(article[0]);
			bean.setTitle(article[1]);
			bean.setPubtime("2024-05-06 09:30");
			bean.setModelid(1);
			Activity news = open(new Intent(app(), NewsDetailActivity.class).putExtra(NewsDetailActivity.DATA, bean)
					.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.CMSTOP));
			news.findViewById(R.id.btn_favo).performClick();
			assertEquals(app().getString(R.string.add_favor_success), toast());
		}
		Activity settings = settings();
		tap(settings, "我的收藏");
		Activity favourites = open(nextStarted(settings));
		ListView list = (ListView) favourites.findViewById(R.id.lv_favorite);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) favourites.findViewById(R.id.et_search)).setText("降准");
		tap(favourites, "搜索");
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent opened = nextStarted(favourites);
		assertEquals("7101", ((BulletinBean) opened.getSerializableExtra(NewsDetailActivity.DATA)).getId());
		assertEquals(NewsDetailActivity.CMSTOP, opened.getIntExtra(NewsDetailActivity.TYPE, -1));
	}
}
