/*
 * Robolectric tests of the topic tab in MainActivity, of EditTopicActivity and of SqlService's
 * topic rules, checked against Topics.catalogue, Topics.follows and Cms.items. Before each test
 * the server's follows are emptied. Most tests first wait in catalogue() until the app's start-up
 * import has filled the local topic table, then open the tab through topicTab(). Lists are read
 * through their adapter items and the database through raw queries. Code that reads Cms.items
 * synchronizes on it, and a test can hold that lock to keep a news reply from being built.
 */
package com.taldaro.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.activity.EditTopicActivity;
import com.taldaro.newmedia.activity.MainActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.TopicBean;
import com.taldaro.newmedia.fragment.TopicFragment;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.DataBaseOpenHelper;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.PullDownListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Cms;
import standin.Topics;

/** The topic tab (追踪): the picker, the topic news, EditTopicActivity and the rules under them. */
public class TopicTest extends AppTest {

	@Before
	public void noFollows() {
		// Clears follows left from earlier tests, so each test starts with no followed topics on
		// the server.
		Topics.follows.clear();
	}

	@Test
	public void firstOpenPicksTopicsAndShowsTheirNews() throws Exception {
		catalogue();
		View tab = topicTab();
		// With nothing followed, the empty view with the picker shows and the tab row is hidden.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyView).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.LinearLayout1).getVisibility());
		List<String> first = picker(tab);
		assertEquals(9, new HashSet<String>(first).size());
		Set<String> names = new HashSet<String>();
		for (JSONObject topic : Topics.catalogue.values())
			names.add(topic.getString("subjectName"));
		assertTrue(names.containsAll(first));
		List<String> other = first;
		// The groups may repeat, so change_group is clicked up to five times until a different set
		// of names appears.
		for (int i = 0; i < 5 && new HashSet<String>(other).equals(new HashSet<String>(first)); i++) {
			tab.findViewById(R.id.change_group).performClick();
			other = picker(tab);
		}
		assertNotEquals(new HashSet<String>(first), new HashSet<String>(other));

		ViewGroup slots = (ViewGroup) tab.findViewById(R.id.FrameLayout1);
		// Child 0 of the slots is not a name, so name i is at slot i + 1. Tapping the ninth name
		// twice selects it and then deselects it.
		slots.getChildAt(9).performClick();
		slots.getChildAt(9).performClick();
		List<String> chosen = new ArrayList<String>();
		// Only topics that have news items are picked, so the list is sure to get rows.
		for (int i = 0; i < other.size() && chosen.size() < 2; i++) {
			if (hasNews(idOf(other.get(i)))) {
				slots.getChildAt(i + 1).performClick();
				chosen.add(idOf(other.get(i)));
			}
		}
		tab.findViewById(R.id.btn_commit).performClick();
		idleUntil(() -> rows(tab).size() > 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.LinearLayout1).getVisibility());
		assertFalse(tab.findViewById(R.id.emptyView).isShown());
		assertEquals(tabs("最新", name(chosen.get(0)), name(chosen.get(1))), tabs(tab));
		for (BulletinBean row : rows(tab))
			assertTrue(anyOf(topicsOf(row), new HashSet<String>(chosen)));
		// With no user id set, the server keeps the follows under the empty key.
		idleUntil(() -> new HashSet<String>(chosen).equals(new HashSet<String>(Topics.follows.get(""))));
		// Local rows for the chosen topics must reach sync state '0'.
		idleUntil(() -> query("select subjectId from customTopic where synchState='0'").equals(new HashSet<String>(chosen)));
	}

	@Test
	public void pickerFollowsTheTopicsTappedAcrossGroups() throws Exception {
		catalogue();
		View tab = topicTab();
		ViewGroup slots = (ViewGroup) tab.findViewById(R.id.FrameLayout1);
		String first = picker(tab).get(0);
		slots.getChildAt(1).performClick();
		List<String> group = picker(tab);
		for (int i = 0; i < 5 && group.get(0).equals(first); i++) {
			tab.findViewById(R.id.change_group).performClick();
			group = picker(tab);
		}
		// If the new group's second name is the one already picked, the third is taken, so two
		// different topics are followed.
		int other = group.get(1).equals(first) ? 2 : 1;
		slots.getChildAt(other + 1).performClick();
		tab.findViewById(R.id.btn_commit).performClick();
		assertEquals(tabs("最新", first, group.get(other)), tabs(tab));
		Set<String> ids = new HashSet<String>(Arrays.asList(idOf(first), idOf(group.get(other))));
		// getOrDefault is used because the empty key is absent until the follow reaches the
		// server.
		idleUntil(() -> ids.equals(new HashSet<String>(Topics.follows.getOrDefault("", new ArrayList<String>())))
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLayoutWhileTheNewsIsOnItsWayKeepsTheShownRows() throws Exception {
		SqlService sql = catalogue();
		sql.addTopic(topic("601"));
		sql.addTopic(topic("603"));
		View tab = topicTab();
		idleUntil(() -> rows(tab).size() == 15);
		// Holding the lock while tapping the tab and running its work keeps the news reply from
		// being built until the block ends.
		synchronized (Cms.items) {
			withText(tab.findViewById(R.id.LinearLayout2), "白酒").performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits up to 10 s for the reply's message to be queued on the main looper.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		// The device entering touch mode lays the rows out again before the reply's message runs.
		list(tab).onTouchModeChanged(true);
		// Only the tapped topic's two items may remain; rows from the earlier tab must not come
		// back through the layout.
		idleUntil(() -> rows(tab).size() == 2);
		for (BulletinBean row : rows(tab))
			assertTrue(topicsOf(row).contains("603"));
	}

	@Test
	public void topicNewsPagesReloadsAndOpensArticles() throws Exception {
		SqlService sql = catalogue();
		sql.addTopic(topic("601"));
		sql.addTopic(topic("602"));
		View tab = topicTab();
		idleUntil(() -> rows(tab).size() == 15);
		assertEquals(tabs("最新", "银行", "新能源车"), tabs(tab));
		ListView list = list(tab);
		// Adapter position 1 is the first news row, after the header; on the "最新" tab it shows its
		// type label.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_type).getVisibility());
		// Selecting near the end loads the next page: 15 rows become 27.
		list.setSelection(list.getCount() - 2);
		idleUntil(() -> rows(tab).size() == 27);
		List<BulletinBean> all = rows(tab);
		for (int i = 0; i < all.size(); i++) {
			assertTrue(anyOf(topicsOf(all.get(i)), new HashSet<String>(Arrays.asList("601", "602"))));
			// Rows are strictly newest first, so the second page follows the first without
			// repeats.
			if (i > 0)
				assertTrue(all.get(i).getTimestamp() < all.get(i - 1).getTimestamp());
		}

		Set<Thread> before = loopers();
		((ViewGroup) tab.findViewById(R.id.LinearLayout2)).getChildAt(1).performClick();
		idleUntil(() -> rows(tab).size() == 15 && topicsOf(rows(tab).get(14)).contains("601"));
		workersEnd(before);
		for (BulletinBean bean : rows(tab))
			assertTrue(topicsOf(bean).contains("601"));
		row = list.getAdapter().getView(1, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_type).getVisibility());

		JSONObject fresh = new JSONObject().put("contentid", "61999").put("catid", "12").put("title", "银行板块刚刚异动")
				.put("description", "").put("topics", "601").put("published", System.currentTimeMillis() / 1000);
		synchronized (Cms.items) {
			// Added under the lock that readers of Cms.items take, and removed in finally, so
			// other tests never see it.
			Cms.items.add(fresh);
		}
		try {
			pullDown(tab.findViewById(R.id.pulldownview));
			idleUntil(() -> rows(tab).size() > 0 && rows(tab).get(0).getId().equals("61999"));
		} finally {
			synchronized (Cms.items) {
				Cms.items.remove(fresh);
			}
		}
		list.getAdapter().getView(1, null, list).performClick();
		Intent detail = nextStarted((Activity) tab.getContext());
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("61999", ((BulletinBean) detail.getSerializableExtra("data")).getId());
	}

	@Test
	public void editTopicsMovesTilesAndTheTabFollows() throws Exception {
		SqlService sql = catalogue();
		// A signed-in user, so the topics added below belong to u6 and the server holds u6's
		// follows.
		Constant.setUserID(app(), "u6");
		sql.addTopic(topic("601"));
		sql.addTopic(topic("604"));
		Topics.follows.put("u6", new ArrayList<String>(Arrays.asList("601", "604")));
		// The tab's view is remade so it reads u6's follows.
		View tab = remade(topicTab());
		idleUntil(() -> tabs(tab).equals(tabs("最新", "银行", "人工智能")));
		tab.findViewById(R.id.btn_edit_topic).performClick();
		Activity edit = open(nextStarted((Activity) tab.getContext()));
		assertEquals(EditTopicActivity.class, edit.getClass());
		ViewGroup custom = (ViewGroup) edit.findViewById(R.id.grid_custom);
		ViewGroup hot = (ViewGroup) edit.findViewById(R.id.grid_hot);
		assertEquals(2, custom.getChildCount());
		// The hot grid holds every catalogue topic not already followed.
		assertEquals(Topics.catalogue.size() - 2, hot.getChildCount());

		String moved = tile(custom, 0);
		custom.getChildAt(0).performClick();
		idleUntil(() -> custom.getChildCount() == 1 && tiles(hot).contains(moved));
		Transformation end = new Transformation();
		// The flying tile's animation is sampled now; its Y translation must lie inside the
		// window.
		edit.findViewById(R.id.image_cache).getAnimation().getTransformation(SystemClock.uptimeMillis(), end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		assertTrue(values[Matrix.MTRANS_Y] > 0 && values[Matrix.MTRANS_Y] < edit.getWindow().getDecorView().getHeight());
		String kept = tile(custom, 0);
		// Removing a tile updates the server follows and then the tab row.
		idleUntil(() -> Topics.follows.get("u6").equals(Arrays.asList(idOf(kept))));
		idleUntil(() -> tabs(tab).equals(tabs("最新", kept)));

		String added = tile(hot, 3);
		hot.getChildAt(3).performClick();
		idleUntil(() -> tiles(custom).equals(Arrays.asList(kept, added)) && !tiles(hot).contains(added));
		idleUntil(() -> Topics.follows.get("u6").equals(Arrays.asList(idOf(kept), idOf(added))));
		idleUntil(() -> tabs(tab).equals(tabs("最新", kept, added)));
		// Locally, both follows are pending as 'add' operations.
		assertEquals(new HashSet<String>(Arrays.asList(idOf(kept), idOf(added))),
				query("select subjectId from userTopic where operateState='add'"));
	}

	@Test
	public void catalogueImportKeepsOneRowPerTopicWithTheServersValues() throws Exception {
		catalogue();
		Topics.follows.put("u1", new ArrayList<String>(Arrays.asList("601")));
		// Running the app's start-up again re-imports the catalogue over existing rows.
		RuntimeEnvironment.getApplication().onCreate();
		idleUntil(() -> query("select followNum from localTopic where subjectId=601").contains("12851"));
		// Still one row per catalogue topic: the second import adds no duplicates.
		assertEquals(Topics.catalogue.size(), query("select subjectId from localTopic").size());
		TopicBean bank = null;
		for (TopicBean bean : new SqlService(app()).findAllTopic())
			bank = bean.getId().equals("601") ? bean : bank;
		assertEquals("银行", bank.getName());
		assertEquals(Topics.catalogue.get("601").getString("summary"), bank.getSummary());
		assertEquals(Topics.catalogue.get("601").getString("secuCodes"), bank.getStocks());
		// The hot value is stored as a yyyy-MM-dd HH:mm:ss timestamp.
		assertTrue(bank.getHot().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void anonymousAndAccountFollowsAreKeptApart() throws Exception {
		SqlService sql = catalogue();
		sql.addTopic(topic("603"));
		// Switching to u7 hides the anonymous follow of 603.
		Constant.setUserID(app(), "u7");
		assertTrue(sql.findMyTopic().isEmpty());
		assertFalse(sql.findTopic("603"));
		sql.addTopic(topic("601"));
		sql.addTopic(topic("605"));
		// Adding and then deleting 605 leaves it pending upload as a deletion, not as an addition.
		sql.deleteTopic(topic("605"));
		assertEquals("601", sql.uploadAddTopic());
		assertEquals("605", sql.uploadDelTopic());
		View tab = topicTab();
		idleUntil(() -> tabs(tab).equals(tabs("最新", "银行")));

		// Back to anonymous, only 603 remains, with no deletions pending.
		Constant.setUserID(app(), "");
		assertEquals(1, sql.findMyTopic().size());
		assertEquals("603", sql.findMyTopic().get(0).getId());
		assertEquals("603", sql.uploadAddTopic());
		assertEquals("", sql.uploadDelTopic());
	}

	@Test
	public void newBadgeMarksTopicsAddedWithinAMonth() throws Exception {
		catalogue();
		Activity edit = Robolectric.buildActivity(EditTopicActivity.class).setup().get();
		ViewGroup hot = (ViewGroup) edit.findViewById(R.id.grid_hot);
		assertEquals(Topics.catalogue.size(), hot.getChildCount());
		for (int i = 0; i < hot.getChildCount(); i++) {
			// Topics added fewer than 28 days ago must show the new badge; the tile's name serves
			// as the assertion message.
			boolean recent = Topics.catalogue.get(idOf(tile(hot, i))).getInt("daysAgo") < 28;
			assertEquals(tile(hot, i), recent, hot.getChildAt(i).findViewById(R.id.img_new).getVisibility() == View.VISIBLE);
		}
		// Neither null nor a value that is not a date counts as within a month.
		assertFalse(Constant.isInAMonth(null));
		assertFalse(Constant.isInAMonth("新"));
	}

	/** Waits for the catalogue the app's start imports. */
	private static SqlService catalogue() throws Exception {
		SqlService sql = new SqlService(app());
		// Ready once the local table has as many topics as the catalogue.
		idleUntil(() -> sql.findAllTopic().size() == Topics.catalogue.size());
		return sql;
	}

	/** The main screen's topic tab, opened as the user does. */
	private static View topicTab() throws Exception {
		// A new MainActivity on every call, so the tab loads from current data.
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_topic).performClick();
		View[] tab = new View[1];
		idleUntil(() -> {
			for (Fragment fragment : main.getSupportFragmentManager().getFragments())
				tab[0] = fragment instanceof TopicFragment ? fragment.getView() : tab[0];
			return tab[0] != null;
		});
		return tab[0];
	}

	/** The tab's view destroyed and made again while its fragment stays attached. */
	private static View remade(View tab) {
		FragmentManager fm = ((FragmentActivity) tab.getContext()).getSupportFragmentManager();
		Fragment topics = null;
		for (Fragment fragment : fm.getFragments())
			topics = fragment instanceof TopicFragment ? fragment : topics;
		remake(fm, topics);
		return topics.getView();
	}

	private static TopicBean topic(String id) {
		TopicBean bean = new TopicBean();
		bean.setId(id);
		return bean;
	}

	private static String idOf(String name) throws Exception {
		for (JSONObject topic : Topics.catalogue.values()) {
			if (topic.getString("subjectName").equals(name))
				return topic.getString("subjectId");
		}
		// An unknown name fails the test rather than returning null.
		throw new AssertionError(name);
	}

	private static String name(String id) throws Exception {
		return Topics.catalogue.get(id).getString("subjectName");
	}

	private static boolean hasNews(String id) throws Exception {
		synchronized (Cms.items) {
			for (JSONObject item : Cms.items) {
				// A news item's topics field is a comma-separated list of ids.
				if (Arrays.asList(item.optString("topics").split(",")).contains(id))
					return true;
			}
		}
		return false;
	}

	/** The names the picker's nine round buttons show. */
	private static List<String> picker(View tab) {
		ViewGroup slots = (ViewGroup) tab.findViewById(R.id.FrameLayout1);
		List<String> names = new ArrayList<String>();
		// Child 0 is skipped, so the list holds the nine names in order.
		for (int i = 1; i < slots.getChildCount(); i++)
			names.add(((TextView) slots.getChildAt(i)).getText().toString());
		return names;
	}

	/** The texts of the tab row, line breaks left out: the first, then the others in any order. */
	private static List<Object> tabs(View tab) {
		ViewGroup row = (ViewGroup) tab.findViewById(R.id.LinearLayout2);
		String[] names = new String[row.getChildCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TextView) row.getChildAt(i)).getText().toString().replace("\n", "");
		return tabs(names);
	}

	private static List<Object> tabs(String... names) {
		// The first tab is compared in place and the others as a set, so their order does not
		// matter.
		return Arrays.asList(names[0], new HashSet<String>(Arrays.asList(names).subList(1, names.length)));
	}

	private static String tile(ViewGroup grid, int i) {
		return ((TextView) grid.getChildAt(i).findViewById(R.id.tv_topic_name)).getText().toString();
	}

	/** The names on a grid's tiles, emptied tiles left out. */
	private static List<String> tiles(ViewGroup grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Emptied tiles have no name view and are left out.
			if (grid.getChildAt(i).findViewById(R.id.tv_topic_name) != null)
				names.add(tile(grid, i));
		}
		return names;
	}

	private static ListView list(View tab) {
		return ((PullDownListView) tab.findViewById(R.id.pulldownview)).mListView;
	}

	/** The news the list holds, its header and footer left out. */
	private static List<BulletinBean> rows(View tab) {
		ListView list = list(tab);
		List<BulletinBean> rows = new ArrayList<BulletinBean>();
		// Each data position's item is the BulletinBean that the row shows.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			rows.add((BulletinBean) list.getItemAtPosition(i));
		return rows;
	}

	/** The topic ids the stand-in server gives a news item. */
	private static List<String> topicsOf(BulletinBean bean) throws Exception {
		synchronized (Cms.items) {
			for (JSONObject item : Cms.items) {
				if (item.getString("contentid").equals(bean.getId()))
					return Arrays.asList(item.getString("topics").split(","));
			}
		}
		throw new AssertionError(bean.getId());
	}

	private static boolean anyOf(List<String> ids, Set<String> wanted) {
		for (String id : ids) {
			if (wanted.contains(id))
				return true;
		}
		return false;
	}

	private static Set<String> query(String sql) {
		Cursor c = new DataBaseOpenHelper(app()).getReadableDatabase().rawQuery(sql, null);
		Set<String> values = new HashSet<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	/** A finger pulling the list down from its top and letting go. */
	private static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 100, 200, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Four events 50 ms apart, moving from y 100 to 400 before lifting, a drag long enough to
		// trigger the reload.
		for (int i = 0; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
	}
}
