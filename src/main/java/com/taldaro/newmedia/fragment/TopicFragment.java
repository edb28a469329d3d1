/*
 * Shows a pull-to-refresh news list for the user's saved topics, with a tab row holding a "最新" tab
 * for all saved topics plus one tab per topic, and a topic picker shown instead when no topics are
 * saved. Saved topics come from SqlService, and their ids are joined into selectId. Each fetch
 * asks NetWork for up to 15 items using selectId and the lastTime cursor. A full reload runs
 * mTasks on a new thread, and mHandler then swaps list_news and sets a fresh TopicAdapter; paging
 * runs GetMoreTask, which appends to list_news. An "action_topic_change" local broadcast rebuilds
 * the tabs and reloads.
 */
package com.taldaro.newmedia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mindpin.android.circlebutton.CircleButton;
import com.taldaro.newmedia.activity.EditTopicActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.TopicBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.PullDownListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TopicFragment extends Fragment implements PullDownListView.OnRefreshListener {
	public static final String KEY_TITLE = "title";

	private Context cxt;
	private View rootView;
	private LinearLayout layout_tab_parent;
	private LinearLayout layout_tab;
	private View list_empty;
	private ListView listView;
	private PullDownListView pdlv;

	private SqlService sqlService;
	private List<BulletinBean> list_news;
	private List<BulletinBean> list_cache;
	private List<TopicBean> list_custom_topic;
	private List<TopicBean> list_hot_topic;

	/**
	 * Topics ticked in the picker, keyed by topic id; the commit button saves the values.
	 */
	private HashMap<String, TopicBean> selected_cb;
	/**
	 * Starts as "," so each join loop can append "id," and then drop the first and last character;
	 * ids 3 and 7 give ",3,7," and then "3,7". A topic tab sets it to a single id instead.
	 */
	private String selectId = ",";
	/**
	 * Paging cursor passed to NetWork: 0 asks for the newest page, otherwise it is one below the
	 * timestamp of the last item shown.
	 */
	private long lastTime = 0;
	private boolean isLoadingMore = false;
	private TopicAdapter tAdapter;
	/**
	 * True for the all-topics tab; it is handed to each new TopicAdapter to decide whether type
	 * labels show.
	 */
	private boolean isNew = true;
	private CustomProgressDialog progressDialog;

	public static TopicFragment newInstance(Bundle args) {
		TopicFragment fragment = new TopicFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so it is detached from its old parent
		// (a view can have only one), and initUI and initAPP run only on the first inflate.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater
					.inflate(R.layout.fragment_topic, container, false);
			cxt = getActivity();
			initUI(rootView);
			initAPP();
		}
		return rootView;
	}

	/**
	 * The receiver is registered while attached and removed in onDetach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LocalBroadcastManager localBM = LocalBroadcastManager
				.getInstance(activity);
		IntentFilter localIF = new IntentFilter("action_topic_change");
		localBM.registerReceiver(mReceiver, localIF);
	}

	@Override
	public void onDetach() {
		LocalBroadcastManager localBM = LocalBroadcastManager
				.getInstance(getActivity());
		localBM.unregisterReceiver(mReceiver);
		super.onDetach();
	}

	/**
	 * Resets paging and empties list_news in place, then re-reads saved topics: if any exist,
	 * selectId is rebuilt and the view returns to the all-topics mode; otherwise picker choices
	 * are reset and the hot topics are reloaded into the picker. Tabs are rebuilt before initAPP
	 * reloads.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lastTime = 0;

			if (list_news == null) {
				list_news = new ArrayList<BulletinBean>();
			} else {
				list_news.clear();
			}
			list_custom_topic = sqlService.findMyTopic();
			if (list_custom_topic.size() != 0) {
				selectId = ",";
				for (TopicBean tb : list_custom_topic) {
					selectId += tb.getId() + ",";
				}
				selectId = selectId.substring(1, selectId.length() - 1);
				isNew = true;
			} else {
				selected_cb = new HashMap<String, TopicBean>();
				list_hot_topic.clear();
				list_hot_topic = sqlService.findAllTopic();
				setEmptyView(list_empty);
			}
			setTabView();
			initAPP();
		}
	};

	/**
	 * Order matters here: sqlService must exist before topics are read, and list_hot_topic,
	 * selected_cb and list_empty must be set before setEmptyView, which reads all three.
	 */
	private void initUI(View view) {
		progressDialog = new CustomProgressDialog(cxt);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));

		sqlService = new SqlService(cxt);
		ImageButton btn_edit_topic = (ImageButton) view
				.findViewById(R.id.btn_edit_topic);
		btn_edit_topic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(cxt, EditTopicActivity.class);

				startActivity(intent);

			}
		});

		selected_cb = new HashMap<String, TopicBean>();
		list_hot_topic = new ArrayList<TopicBean>();
		list_custom_topic = new ArrayList<TopicBean>();

		pdlv = (PullDownListView) view.findViewById(R.id.pulldownview);
		pdlv.setAutoLoadMore(true);
		pdlv.setMore(true);
		pdlv.setRefreshListener(this);
		// The inner list of PullDownListView receives the empty view and the adapter.
		listView = pdlv.mListView;

		layout_tab_parent = (LinearLayout) view
				.findViewById(R.id.LinearLayout1);
		layout_tab = (LinearLayout) view.findViewById(R.id.LinearLayout2);

		list_hot_topic = sqlService.findAllTopic();
		list_custom_topic = sqlService.findMyTopic();
		// With no saved topics, selectId stays "," and initAPP shows the picker instead of
		// fetching.
		if (list_custom_topic.size() > 0) {
			for (TopicBean tb : list_custom_topic) {
				selectId += tb.getId() + ",";
			}
			selectId = selectId.substring(1, selectId.length() - 1);
		}
		list_news = new ArrayList<BulletinBean>();
		list_empty = view.findViewById(R.id.emptyView);
		setEmptyView(view);

		setTabView();

		Button btn_change_group = (Button) view
				.findViewById(R.id.change_group);
		// Reloads the hot topics and refills the picker; ticks survive because selected_cb is
		// keyed by id, not by position.
		btn_change_group.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				list_hot_topic.clear();
				list_hot_topic = sqlService.findAllTopic();
				setEmptyView(list_empty);
			}
		});
	}

	/**
	 * With no saved topics, it shows the picker, hides the tabs and ends the refresh. Otherwise it
	 * hides the picker and, when online, shows the dialog, resets the cursor and re-enables paging
	 * before starting mTasks. When offline, it shows a toast and ends the refresh.
	 */
	private void initAPP() {
		list_custom_topic = sqlService.findMyTopic();
		if (list_custom_topic.size() == 0) {
			listView.setEmptyView(list_empty);
			list_empty.setVisibility(View.VISIBLE);
			layout_tab_parent.setVisibility(View.GONE);

			// Cleared in place because an existing adapter reads this same list, so
			// notifyDataSetChanged then shows no rows.
			list_news.clear();
			if (tAdapter != null) {
				tAdapter.notifyDataSetChanged();
			}
			pdlv.onRefreshComplete();

		} else {
			listView.setEmptyView(null);
			list_empty.setVisibility(View.INVISIBLE);
			layout_tab_parent.setVisibility(View.VISIBLE);

			if (NetWork.checkActiveNetwork(cxt)) {
				progressDialog.show();
				lastTime = 0;
				pdlv.setMore(true);
				new Thread(mTasks).start();
			} else {
				Toast.makeText(cxt, R.string.setNetwork, Toast.LENGTH_LONG)
						.show();
				pdlv.onRefreshComplete();
			}
		}
	}

	/**
	 * Runs off the UI thread on a plain Thread and always fetches with the selectId, lastTime and
	 * isNew values current when it starts.
	 */
	private Runnable mTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			// The adapter reads list_news, so the new list is handed over in list_cache and
			// mHandler puts it in list_news with message 0, on the UI thread.
			list_cache = NetWork.getTopicNewsList(cxt, selectId, lastTime, 15);
			isLoadingMore = false;
			progressDialog.dismiss();
			// Message 0 goes to mHandler, which belongs to the thread that built the fragment, so
			// the list swap and adapter work happen there.
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * On message 0, the fetched page becomes list_news. Fewer than 15 items means no further page,
	 * so 9 items turn paging off. A new adapter is built so its isNew matches the tab that started
	 * the fetch.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				list_news = list_cache;
				if (list_news.size() < 15) {
					pdlv.setMore(false);
				}
				tAdapter = new TopicAdapter(isNew);
				listView.setAdapter(tAdapter);
				pdlv.onRefreshComplete();
			}
		}
	};

	/**
	 * Rebuilds the tab row from list_custom_topic. Each tab's click clears the selection on every
	 * child, selects itself, sets selectId and isNew, resets the cursor and starts mTasks. Offline
	 * clicks only show a toast.
	 */
	private void setTabView() {
		layout_tab.removeAllViews();

		final Button btn_new = new Button(cxt);
		btn_new.setText("最新");
		btn_new.setTextSize(14);
		btn_new.setPadding(15, 15, 15, 15);
		btn_new.setTextAppearance(cxt, R.style.TopicNewsListIndicator);
		btn_new.setBackgroundResource(R.drawable.custom_topic_button);
		btn_new.setLayoutParams(getLP());

		btn_new.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (NetWork.checkActiveNetwork(cxt)) {
					for (int i = 0; i < layout_tab.getChildCount(); i++) {
						layout_tab.getChildAt(i).setSelected(false);
					}
					btn_new.setSelected(true);

					// Re-joined at click time, so the tab uses the saved topics as they are when
					// clicked.
					selectId = ",";
					for (TopicBean tb : list_custom_topic) {
						selectId += tb.getId() + ",";
					}
					selectId = selectId.substring(1, selectId.length() - 1);
					isNew = true;
					progressDialog.show();

					lastTime = 0;
					pdlv.setMore(true);
					new Thread(mTasks).start();

				} else {
					Toast.makeText(cxt, R.string.setNetwork, Toast.LENGTH_LONG)
							.show();
					pdlv.onRefreshComplete();
				}
			}
		});
		layout_tab.addView(btn_new);

		for (final TopicBean tb : list_custom_topic) {
			final Button btn = new Button(cxt);
			// Square buttons of one eighth of the window width: a 720 px wide window gives 90 px.
			btn.setWidth(Constant.getWindowsWidth(getActivity()) / 8);
			btn.setHeight(Constant.getWindowsWidth(getActivity()) / 8);
			btn.setPadding(20, 22, 20, 22);
			btn.setLines(2);
			btn.setTextSize(14);
			StringBuilder sb = new StringBuilder(tb.getName());
			// Break longer topic names into two lines and shrink the text
			switch (sb.length()) {
			case 4:
				sb.insert(2, "\n");
				btn.setTextSize(12);
				break;
			case 5:
			case 6:
				sb.insert(3, "\n");
				btn.setTextSize(10);
				break;
			case 7:
			case 8:
				sb.insert(4, "\n");
				btn.setTextSize(10);
				break;
			// Three-character names stay on one line but shrink. Lengths not listed (1, 2 or more
			// than 8) keep size 14 with no break.
			case 3:
				btn.setTextSize(10);
				break;
			}
			btn.setText(sb);
			btn.setBackgroundResource(R.drawable.custom_topic_button);
			btn.setTextAppearance(cxt, R.style.TopicNewsListIndicator);
			btn.setLayoutParams(getLP());

			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (NetWork.checkActiveNetwork(cxt)) {
						for (int i = 0; i < layout_tab.getChildCount(); i++) {
							layout_tab.getChildAt(i).setSelected(false);
						}
						btn.setSelected(true);

						// A topic tab fetches only that topic, and isNew false hides the type
						// label on each row.
						selectId = tb.getId();
						isNew = false;
						progressDialog.show();

						lastTime = 0;
						pdlv.setMore(true);
						new Thread(mTasks).start();
					} else {
						Toast.makeText(cxt, R.string.setNetwork,
								Toast.LENGTH_LONG).show();
						pdlv.onRefreshComplete();
					}
				}
			});
			layout_tab.addView(btn);
		}

		// A freshly built row always starts with the all-topics tab selected.
		btn_new.setSelected(true);
	}

	/**
	 * Returns a new wrap-content params object with 25 px side margins on each call, one per
	 * button.
	 */
	private LinearLayout.LayoutParams getLP() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 25;
		lp.rightMargin = 25;
		return lp;
	}

	private void changeGroup(View view) {

	}

	/**
	 * Fills the picker's circles from the first nine hot topics, using children 1 to 9 of
	 * FrameLayout1 (child 0 is skipped). Circles past the end of the list are left untouched. A
	 * click toggles both the topic's entry in selected_cb and the circle's selected state.
	 */
	private void setEmptyView(View empty) {
		FrameLayout fLayout = (FrameLayout) empty
				.findViewById(R.id.FrameLayout1);
		for (int i = 0; i < 9; i++) {
			CircleButton cb = (CircleButton) fLayout.getChildAt(i + 1);
			if (list_hot_topic.size() > i) {
				final TopicBean bean = list_hot_topic.get(i);
				cb.set_text(bean.getName());
				// selected_cb is keyed by topic id, so a choice stays with its topic when the hot list
				// is reloaded.
				if (selected_cb.get(bean.getId()) != null) {
					cb.setSelected(true);
				} else {
					cb.setSelected(false);
				}
				cb.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						if (view.isSelected()) {
							selected_cb.remove(bean.getId());
							view.setSelected(false);
						} else {
							selected_cb.put(bean.getId(), bean);
							view.setSelected(true);
						}
					}
				});
			}
		}
		// The commit button is always looked up in list_empty, whatever view was passed in.
		Button btn_commit = (Button) list_empty.findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With nothing ticked, commit does nothing.
				if (selected_cb.size() > 0) {
					List<TopicBean> list_topic_commit = new ArrayList<TopicBean>();
					String in = "";
					for (TopicBean bean : selected_cb.values()) {
						list_topic_commit.add(bean);
						in += "," + bean.getId();
					}
					// Saves locally first, so the findMyTopic call below includes the new topics
					// together with any saved before. The tabs are then rebuilt and the news
					// reloaded.
					sqlService.addTopic(list_topic_commit);

					LocalBroadcastManager localBM = LocalBroadcastManager
							.getInstance(getActivity());
					IntentFilter localIF = new IntentFilter(
							"action_topic_change");
					localBM.registerReceiver(mReceiver, localIF);

					UploadTask ut = new UploadTask(cxt, UploadTask.ADD_TOPIC, in.substring(1));
					ut.execute();

					list_custom_topic = sqlService.findMyTopic();
					selectId = ",";
					for (TopicBean tb : list_custom_topic) {
						selectId += tb.getId() + ",";
					}
					selectId = selectId.substring(1, selectId.length() - 1);

					isNew = true;
					setTabView();
					initAPP();

				}

			}
		});
	}

	/**
	 * Reads the fragment's list_news directly, so swapping or appending to that list changes what
	 * it shows. isNew is fixed when it is constructed.
	 */
	class TopicAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private SqlService service;
		private boolean isNew;

		public TopicAdapter(boolean isNew) {
			this.context = getActivity();
			this.inflater = LayoutInflater.from(context);
			this.service = new SqlService(context);
			this.isNew = isNew;
		}

		public void setIsNew(boolean isNew) {
			this.isNew = isNew;
		}

		public int getCount() {
			return list_news.size();
		}

		public Object getItem(int position) {
			return list_news.get(position);
		}

		/**
		 * The row position serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final BulletinBean bean = list_news.get(position);
			ViewHolder holder;
			// New rows get a ViewHolder. Recycled rows have their colour, type label and click
			// listener reset before rebinding, so nothing from the previous item carries over.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_news_2,
						null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_type = (TextView) convertView
						.findViewById(R.id.tv_type);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.tv_title.setTextColor(Color.BLACK);
				holder.tv_type.setVisibility(View.INVISIBLE);

				convertView.setOnClickListener(null);
			}
			holder.tv_title.setText(bean.getTitle());
			// Items already marked read in SqlService are drawn grey.
			if (service.isRead(bean.getId())) {
				holder.tv_title.setTextColor(Color.GRAY);
			}
			if (isNew && !TextUtils.isEmpty(bean.getType())) {
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setText(bean.getType());
			} else {
				holder.tv_type.setVisibility(View.INVISIBLE);
			}
			// Timestamps are in seconds and are multiplied by 1000 for Date; 60 becomes 60000 ms,
			// one minute past the epoch, formatted in the device time zone. The string is shown
			// via NewsAdapter.formatDisplayTime and also stored as the bean's pubtime before the
			// bean is passed to the detail screen.
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sdf.format(new Date(bean.getTimestamp() * 1000L));
			holder.tv_time.setText(NewsAdapter.formatDisplayTime(time));
			bean.setPubtime(time);

			final ViewHolder holder1 = holder;
			// Marks the item read and greys it at once, without waiting for a redraw, then opens
			// the detail screen with the bean and the CMSTOP type.
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					service.setRead(bean.getId());
					holder1.tv_title.setTextColor(Color.GRAY);
					Intent intent = new Intent(context,
							NewsDetailActivity.class);
					intent.putExtra("data", bean);
					intent.putExtra("type", NewsDetailActivity.CMSTOP);
					context.startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView tv_title;
			TextView tv_type;
			TextView tv_time;
		}
	}

	/**
	 * A pull-down reloads the first page through initAPP.
	 */
	@Override
	public void onRefresh() {
		initAPP();
	}

	/**
	 * The cursor is set one below the last item's timestamp so the next page starts strictly
	 * earlier: a last item at 1500 gives 1499. With an empty list, lastTime is left as it is.
	 */
	@Override
	public void onLoadMore() {
		if (NetWork.checkActiveNetwork(getActivity())) {
			isLoadingMore = true;
			if (list_news.size() > 0) {
				lastTime = list_news.get(list_news.size() - 1).getTimestamp() - 1;
			}
			GetMoreTask gmt = new GetMoreTask();
			gmt.execute();
		} else {
			Toast.makeText(getActivity(), R.string.setNetwork, Toast.LENGTH_SHORT)
					.show();
			pdlv.onLoadMoreComplete();
		}
	}

	/**
	 * Fetches the next page in the background with the current selectId and lastTime. On the UI
	 * thread, results are appended to list_news and paging stays on only for a full page of 15. A
	 * null result leaves the list and the paging flag unchanged.
	 */
	class GetMoreTask extends AsyncTask<Void, Integer, List> {
		protected List doInBackground(Void... params) {
			List<BulletinBean> addList = NetWork.getTopicNewsList(cxt,
					selectId, lastTime, 15);
			return addList;
		}

		@Override
		protected void onPostExecute(List result) {
			super.onPostExecute(result);
			if (result != null) {
				list_news.addAll(result);
				if (result.size() < 15) {
					pdlv.setMore(false);
				} else {
					pdlv.setMore(true);
				}
			}
			isLoadingMore = false;
			progressDialog.dismiss();
			pdlv.onLoadMoreComplete();
			// The adapter reads list_news itself, so notifying it is enough to show the appended
			// rows.
			tAdapter.notifyDataSetChanged();
		}
	}

}
