/*
 * Shows a three-group expandable list of stock announcements, headline news and new-share notices,
 * and opens a tapped announcement as a PDF, downloading it first if needed. onCreate sets up the
 * views, then starts a worker thread that fetches all three lists in turn and posts message 0 to
 * mHandler. The handler then builds the adapter on the UI thread. Tapping an announcement either
 * opens the cached PDF or starts a second worker that downloads it and posts message 1 with the
 * result code. A mostly horizontal rightward swipe, on the list or on a child row, closes the
 * activity.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.FileUtils;
import com.taldaro.newmedia.util.HttpDownLoader;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vudroid.pdfdroid.PdfViewerActivity;

/**
 * Listens to touches on the whole list itself, so swipe detection runs alongside the list's own
 * scrolling.
 */
public class MessageActivity extends Activity implements OnTouchListener {

	/**
	 * Only the length of this array (three) drives the group count; group headers take their text
	 * from string resources instead.
	 */
	private String[] group = {"个股公告", "要闻提醒", "新股提示" };
	/**
	 * Set from the group of the last child row built. It is sent as the first request flag in
	 * getBulletinList; the first load runs before any adapter exists, so that load sends "1".
	 */
	private int selectCol = 0;

	// 新股申购打新
	private List<String> index_newsHint;
	// 新股申购打新
	private List<JSONArray> list_newsHint;
	// 个股公告
	private List<BulletinBean> list_bulletin;
	// 要闻提醒
	private List<BulletinBean> list_topnews;
	private ExpandableListView listView;
	private MyExpandableListAdapter mAdapter;
	private SqlService service;
	private CustomProgressDialog progressDialog;
	/**
	 * Written on the UI thread just before pdfTasks starts and read by that worker, so both must
	 * be set before the thread is started.
	 */
	private String pdf_url;
	private String pdf_bulletinid;
	/**
	 * Shared by the list listener and the per-row listeners: whichever sees ACTION_DOWN stores the
	 * start point that later MOVE events compare against.
	 */
	private float xDown;
	private float xMove;
	private float yDown;
	private float yMove;
	/**
	 * Minimum rightward travel in raw pixels, and minimum horizontal speed in pixels per second,
	 * for a swipe to close the screen.
	 */
	private static final int XDISTANCE_MIN = 400;
	private static final int XSPEED_MIN = 250;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every event, DOWN included, is fed to the tracker first, so the velocity read on MOVE
		// covers the whole gesture so far.
		createVelocityTracker(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			yMove = event.getRawY();
			// X轴上滑动长度
			int distanceX = (int) (xMove - xDown);
			// Y轴上滑动长度
			int distanceY = Math.abs((int) (yMove - yDown));
			// 获取滑动速度
			int xSpeed = getScrollVelocity();
			int ySpeed = getYScrollVelocity();

			// Example: a DOWN at x=100 and a MOVE at x=560 give distanceX 460 > 400; with
			// distanceY 120 (under 300 and under 460) and, say, xSpeed 800 above both 250 and
			// ySpeed, the activity finishes. A leftward drag gives a negative distanceX and never
			// passes.
			if ((distanceX > XDISTANCE_MIN) && (xSpeed > XSPEED_MIN)
					&& (event.getPointerCount() == 1) && distanceY < 300
					&& distanceY < distanceX && ySpeed < xSpeed) {
				this.finish();
			}

			break;
		case MotionEvent.ACTION_UP:

			// Releasing on UP makes the next gesture obtain a fresh tracker, so speeds from a
			// finished swipe do not carry over.
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		// Returning false leaves the event to the list, so it still scrolls and expands while the
		// swipe is watched.
		return false;
	}

	private void recycleVelocityTracker()
	{
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	private int getScrollVelocity()
	{
		// The 1000 unit makes the velocity pixels per second, the unit XSPEED_MIN is set in; the
		// absolute value drops the direction.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int)mVelocityTracker.getXVelocity();
		return Math.abs(velocity);

	}


	private int getYScrollVelocity(){
		mVelocityTracker.computeCurrentVelocity(1000);
		int yvelocity = (int)mVelocityTracker.getYVelocity();
		return Math.abs(yvelocity);
	}

	private VelocityTracker mVelocityTracker;

	private void createVelocityTracker(MotionEvent event)
	{
		if(null == mVelocityTracker) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// initUI must run first: initData shows progressDialog, and the worker fills lists and
		// uses the SqlService that initUI creates.
		initUI();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initUI() {
		listView = (ExpandableListView) findViewById(R.id.expandlist);
		listView.setGroupIndicator(null);
		listView.setOnTouchListener(this);
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		service = new SqlService(this);
		list_bulletin = new ArrayList<BulletinBean>();
		list_newsHint = new ArrayList<JSONArray>();
		index_newsHint = new ArrayList<String>();
		list_topnews = new ArrayList<BulletinBean>();
	}

	private void initData() {
		// With no active network only a toast is shown; no worker starts and no adapter is set, so
		// the list stays empty.
		if(!NetWork.checkActiveNetwork(this)){
			 Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_LONG).show();
		}else{
			progressDialog.show();
			new Thread(mTasks).start();
		}
	}

	/**
	 * Runs the three fetches one after another on a background thread and posts message 0 only
	 * once all are done, so the adapter is built after the list fields have been filled.
	 */
	private Runnable mTasks = new Runnable(){
		@Override
		public void run() {
			Looper.prepare();
			getBulletinList();
			getTopNewsList();
			getNewsHintList();
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * Downloads the selected announcement to the "stcn/" folder under the name <id>.PDF and posts
	 * message 1 with the downloader's result code in arg1.
	 */
	private Runnable pdfTasks = new Runnable(){
		@Override
		public void run() {
			Looper.prepare();
			HttpDownLoader downloader = new HttpDownLoader();
			int result = downloader.downFile(pdf_url, "stcn/", pdf_bulletinid+".PDF");
			Message msg = mHandler.obtainMessage(1);
			msg.arg1 = result;
			mHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * Created in a field initialiser during construction on the main thread, so both workers'
	 * messages are handled on the UI thread, where views may be touched.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==0) {
				mAdapter = new MyExpandableListAdapter(MessageActivity.this);
				listView.setAdapter(mAdapter);
				// All three groups start expanded; the group count is fixed at three, so these
				// positions always exist.
				listView.expandGroup(0);
				listView.expandGroup(1);
				listView.expandGroup(2);
				progressDialog.dismiss();
			}else if (msg.what==1) {
				// The path is rebuilt the same way the download target was named, so it points at
				// the file pdfTasks just wrote.
				String SDPATH = Environment.getExternalStorageDirectory() + "/";
				File file = new File(SDPATH + "stcn/" + pdf_bulletinid+".PDF");
				// 下载结果
				switch (msg.arg1) {
				// 下载错误
				case -2:
				// Codes -2 and -1 mean the download failed: any partial file is deleted so a later
				// tap does not find and open it as if cached.
				case -1:
					Toast.makeText(MessageActivity.this, "下载出错,目前只支持SD卡下载", Toast.LENGTH_SHORT).show();
					if(file.exists()){
						file.delete();
					}
					progressDialog.dismiss();
					break;
				// Codes 0 and 1 both open the file, and showPDF also dismisses the progress
				// dialog.
				case 0:
					showPDF(file);
					break;
				case 1:
					showPDF(file);
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * Builds a comma-separated list of the user's saved stock codes, sends it to the web service,
	 * and parses the reply into list_bulletin. If parsing throws, the trace is printed and
	 * list_bulletin keeps its previous contents.
	 */
	private void getBulletinList() {
		List<LocalStockBean> list_stocks = service.findMyStocks();
		StringBuilder sBuilder = new StringBuilder("");
		// Example: saved codes A, B and C give "A,B,C"; the comma is skipped after the last entry,
		// and no saved stocks give an empty string.
		for (int i = 0; i < list_stocks.size(); i++) {
			LocalStockBean bean = list_stocks.get(i);
			sBuilder.append(bean.getCode());
			if (i!=list_stocks.size()-1) {
				sBuilder.append(",");
			}
		}

		String NAMESPACE = "http://stockDetail.service.newsapp.example";
		String MOBILE_METHOD_NAME = "stockNews";
		String SERVICE_URL = "http://service.newsapp.example/ws/StockDetailService";
		String respsonString = NetWork.getWebService(this, NAMESPACE,
				MOBILE_METHOD_NAME, SERVICE_URL, new Object[]{selectCol==0?"1":"0",sBuilder.toString(),"0","5","1"});

		try {
			//公告提醒
			list_bulletin  = ParseData.stockBulletin(this, respsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches headline news, cleans the text with Constant.jsonString, and fills list_topnews only
	 * when the reply's "state" is true; any failure leaves the list as it was.
	 */
	private void getTopNewsList(){
		try {
			String url = "http://api.newsapp.example/mobile/?app=mobile&controller=content&action=index&key=YOUR_API_KEY&sign=YOUR_API_SIGN&catid=5,6,7,8,9,15&keyword=&contentid=0&page=0&time=0&size=5&modelid=0&weight=90&proid=0";
			String result = NetWork.getData(url);
			result = Constant.jsonString(result);
			JSONObject jObject = new JSONObject(result);
			boolean state = jObject.getBoolean("state");
			if (state) {
				list_topnews = ParseData.parseSearchNews(this, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取新股申购、中签等
	private void getNewsHintList() {
		// Reads the new-share reply and appends up to three JSON arrays to list_newsHint, with the
		// matching key appended to index_newsHint at the same index, so the two lists stay the
		// same length and in step.
		try {
			String result = NetWork.getData(this,"http://mobile.newsapp.example/app/xwzx/?mod=stock&code=iponews", new ArrayList());
			Log.i("newshare_hint", result);
			JSONObject root = new JSONObject(result);
			String ret = root.getString("ret");
			// Only a "ret" of "0" is used; any other value leaves both lists empty, and group 2
			// then has no children.
			if ("0".equals(ret)) {
				if (root.has("data")) {
					JSONObject value_newsHint = root.getJSONObject("data");
					// Keys are checked in fixed order (shengou, zhongqian, shangshi), so a missing
					// key just shifts the later ones up by one position.
					if (value_newsHint.has("shengou")) {
						list_newsHint.add(value_newsHint.getJSONArray("shengou"));
						index_newsHint.add("shengou");
					}
					if (value_newsHint.has("zhongqian")) {
						list_newsHint.add(value_newsHint.getJSONArray("zhongqian"));
						index_newsHint.add("zhongqian");
					}
					if (value_newsHint.has("shangshi")) {
						list_newsHint.add(value_newsHint.getJSONArray("shangshi"));
						index_newsHint.add("shangshi");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single View parameter matches what a layout onClick attribute calls.
	 */
	public void goBack(View v){
		finish();
	}

	/**
	 * Reads the activity's three lists directly. Group 0 maps to list_bulletin, group 1 to
	 * list_topnews and group 2 to list_newsHint, in both getChildrenCount and getChild.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private Context context;

		public MyExpandableListAdapter(Context context) {
			this.context = context;
		}

		public int getGroupCount() {
			return group.length;
		}

		public int getChildrenCount(int groupPosition) {
			int size = 0;
			switch (groupPosition) {
			case 0:
				size = list_bulletin.size();
				break;
			case 1:
				size = list_topnews.size();
				break;
			case 2:
				size = list_newsHint.size();
				break;
			}
			return size;
		}

		public Object getGroup(int groupPosition) {
			return group[groupPosition];
		}

		public Object getChild(int groupPosition, int childPosition) {
			Object object = null;
			if (groupPosition == 0) {
				object = list_bulletin.get(childPosition);
			}else if (groupPosition == 1) {
				object = list_topnews.get(childPosition);
			}else if (groupPosition == 2) {
				object = list_newsHint.get(childPosition);
			}
			return object;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;

		}

		/**
		 * Ids are plain positions, unique only within their group.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder;
			// Group rows reuse convertView, with their views cached in the tag; the switch below
			// resets every field, so a reused row never shows another group's text.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_expand_parent, null);
				holder = new GroupHolder();
				holder.img_expand_parent = (ImageView) convertView
						.findViewById(R.id.img_expand_parent);
				holder.tv_expand_parent_name = (TextView) convertView
						.findViewById(R.id.tv_expand_parent_name);
				holder.tv_expand_parent_hint = (TextView) convertView
						.findViewById(R.id.tv_expand_parent_hint);
				holder.img_expand = (ImageView) convertView
						.findViewById(R.id.img_expand);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			switch (groupPosition) {
			case 0:
				holder.img_expand_parent
						.setImageResource(R.drawable.icon_message_notice);
				holder.tv_expand_parent_name.setText(getString(R.string.stock_announcement));
				holder.tv_expand_parent_hint
						.setText(getString(R.string.stock_announcement_hint));
				break;
			case 1:
				holder.img_expand_parent
						.setImageResource(R.drawable.icon_message_hint);
				holder.tv_expand_parent_name.setText(getString(R.string.news_notify));
				holder.tv_expand_parent_hint.setText(getString(R.string.news_notify_hint));
				break;
			case 2:
				holder.img_expand_parent
						.setImageResource(R.drawable.icon_message_newstock);
				holder.tv_expand_parent_name.setText(getString(R.string.new_stock_prompt));
				holder.tv_expand_parent_hint
						.setText(getString(R.string.new_stock_prompt_hint));
				break;
			}
			// The selected state lets the arrow image's selector show whether the group is open.
			if (isExpanded) {
				holder.img_expand.setSelected(true);
			} else {
				holder.img_expand.setSelected(false);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child rows are always inflated fresh rather than reused, since groups 0 and 1 use a
			// different layout from group 2.
			ChildHolder holder = new ChildHolder();
			switch (groupPosition) {
			case 0:
				selectCol = 0;
				convertView = getLayoutInflater().inflate(R.layout.list_expand_child1, null);

				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.layout_more = (LinearLayout) convertView.findViewById(R.id.layout_more);
				holder.btn_more = (Button) convertView.findViewById(R.id.btn_more);
				holder.layout_more.setVisibility(View.GONE);
				holder.btn_more.setOnClickListener(null);
				break;
			case 1:
				selectCol = 1;
				convertView = getLayoutInflater().inflate(R.layout.list_expand_child1, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.layout_more = (LinearLayout) convertView.findViewById(R.id.layout_more);
				holder.btn_more = (Button) convertView.findViewById(R.id.btn_more);
				holder.layout_more.setVisibility(View.GONE);
				holder.btn_more.setOnClickListener(null);
				break;
			case 2:
				selectCol = 2;
				convertView = getLayoutInflater()
						.inflate(R.layout.list_expand_child2, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.layout_more = (LinearLayout) convertView.findViewById(R.id.layout_hint);
				// The hint container is cleared before rows are added, so each call starts from no
				// dated rows.
				holder.layout_more.removeAllViews();
				break;
			}

			switch (groupPosition) {
			case 0:
				final BulletinBean bean1 = list_bulletin.get(childPosition);
				holder.tv_title.setText(bean1.getTitle());
				// Drops the first five characters of the month string and appends "-" and the day;
				// a month shorter than five characters would throw here.
				holder.tv_date.setText(bean1.getMonth().substring(5)+"-"+bean1.getDay());
				// This row listener returns true and so takes the whole gesture: any UP starts the
				// PDF flow, while a MOVE can still close the screen on distance alone, with no
				// speed test.
				convertView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							xDown = event.getRawX();
							yDown = event.getRawY();
						}else if(event.getAction() == MotionEvent.ACTION_UP) {
							try {
								// Both fields are set before the cache check and the download
								// thread, which read them.
								pdf_bulletinid = bean1.getId();
								pdf_url = "http://xinpi.newsapp.example/finalpage/"+ bean1.getMonth() +"/"+bean1.getDay()+"/"+bean1.getId()+".PDF";
							} catch (Exception e) {
								e.printStackTrace();
							}

				        	FileUtils fileUtils = new FileUtils();
				        	String fileName="stcn/"+ pdf_bulletinid+".PDF";
				        	// A cached copy is opened at once; otherwise the dialog is shown and
				        	// the download runs, ending in mHandler's message 1.
				        	if (fileUtils.isFileExist(fileName)) {
					        	String SDPATH = Environment.getExternalStorageDirectory() + "/";
								File file = new File(SDPATH + "stcn/" + pdf_bulletinid+".PDF");
								showPDF(file);
							}else {
								progressDialog.show();
								new Thread(pdfTasks).start();
							}
						}else if(event.getAction() == MotionEvent.ACTION_MOVE){
							xMove = event.getRawX();
							yMove = event.getRawY();
							// X轴上滑动长度
							int distanceX = (int) (xMove - xDown);
							// Y轴上滑动长度
							int distanceY = Math.abs((int) (yMove - yDown));
							if ((distanceX > XDISTANCE_MIN) && (event.getPointerCount() == 1) && distanceY < 300 && distanceY < distanceX) {
								finish();
							}
						}
						return true;
					}
				});
				// Only the last child of the group gets the visible "more" button, which opens the
				// full list in MessageMoreActivity.
				if (childPosition == list_bulletin.size()-1) {
					holder.layout_more.setVisibility(View.VISIBLE);
					holder.btn_more.setText("更多个股公告  +");
					holder.btn_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MessageActivity.this,
									MessageMoreActivity.class);
							intent.putExtra("type", MessageMoreActivity.GONGGAO);
							startActivity(intent);
						}
					});
				}else {
					holder.layout_more.setVisibility(View.GONE);
				}
				break;
			case 1:
				final BulletinBean bean2 = list_topnews.get(childPosition);
				holder.tv_title.setText(bean2.getTitle());
				// Same pattern as group 0, but UP opens the headline in NewsDetailActivity,
				// passing the bean as "data".
				convertView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							xDown = event.getRawX();
							yDown = event.getRawY();
						}else if(event.getAction() == MotionEvent.ACTION_UP) {
							Intent intent = new Intent(MessageActivity.this,
									NewsDetailActivity.class);
							intent.putExtra("data", bean2);
							intent.putExtra("type", NewsDetailActivity.CMSTOP);
							startActivity(intent);
						}else if(event.getAction() == MotionEvent.ACTION_MOVE){
							xMove = event.getRawX();
							yMove = event.getRawY();
							// X轴上滑动长度
							int distanceX = (int) (xMove - xDown);
							// Y轴上滑动长度
							int distanceY = Math.abs((int) (yMove - yDown));

							if ((distanceX > XDISTANCE_MIN) && (event.getPointerCount() == 1) && distanceY < 300 && distanceY < distanceX) {
								finish();
							}
						}
						return true;
					}
				});
				if (childPosition == list_topnews.size()-1) {
					holder.layout_more.setVisibility(View.VISIBLE);
					holder.btn_more.setText("更多要闻提醒  +");
					holder.btn_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MessageActivity.this,
									MessageMoreActivity.class);
							intent.putExtra("type", MessageMoreActivity.YAOWEN);
							startActivity(intent);
						}
					});
				}else {
					holder.layout_more.setVisibility(View.GONE);
				}
				break;
			case 2:
				try {
					JSONArray array = list_newsHint.get(childPosition);
					// index_newsHint holds the key for the same position, which picks the row
					// title.
					String type = index_newsHint.get(childPosition);

					if ("shengou".equals(type)) {
						holder.tv_title.setText("新股申购");
					}else if ("zhongqian".equals(type)) {
						holder.tv_title.setText("新股中签");
					}else if ("shangshi".equals(type)) {
						holder.tv_title.setText("新股上市");
					}

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.optJSONObject(i);
						// Each element is an object whose first key is taken as the date label and
						// whose value is an array of names. Example: an element {"d1":["x","y"]}
						// adds a row "● d1" with two grid cells.
						String date = obj.keys().next();
						JSONArray array2 = obj.getJSONArray(date);
						LinearLayout layout_hint = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_newshare_hint, null);
						TextView tv_date = (TextView) layout_hint.findViewById(R.id.tv_date);
						tv_date.setText("● "+date);

						GridLayout gridLayout = (GridLayout) layout_hint.findViewById(R.id.grid);
						for (int j = 0; j < array2.length(); j++) {
							String name = array2.optString(j);
							TextView tv_name = (TextView) getLayoutInflater().inflate(R.layout.textview_grid, null);
							tv_name.setText(name);
							gridLayout.addView(tv_name);
						}
						holder.layout_more.addView(layout_hint);
					}
				} catch (Exception e) {
					// A malformed element stops the loop at that point; rows already added stay
					// shown.
					e.printStackTrace();
				}

				break;
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class GroupHolder {
			ImageView img_expand_parent;
			TextView tv_expand_parent_name;
			TextView tv_expand_parent_hint;
			ImageView img_expand;
		}

		/**
		 * Plain holder filled on each call; it is never stored in a tag, since child rows are not
		 * reused.
		 */
		class ChildHolder {
			View convertView;
			TextView tv_title;
			TextView tv_date;
			LinearLayout layout_more;
			Button btn_more;
		}

	}

	/**
	 * The intent names PdfViewerActivity directly and passes the file URI as its data. Dismissing
	 * here closes the dialog opened before a download; on the cached path no dialog was shown.
	 */
	private void showPDF(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		intent.setClass(MessageActivity.this, PdfViewerActivity.class);
		startActivity(intent);
		progressDialog.dismiss();
	}

}
