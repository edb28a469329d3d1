/*
 * Searches news by keyword and shows recent searches as tappable labels above the results. The
 * history is one comma-delimited string with a leading comma, such as ,a,b, held in historyItems
 * and persisted through LocalCache. addHistoryHeader reads and trims it once at startup, and each
 * search appends to it. A search runs mTasks on a new thread, which fetches and parses results
 * into list and then signals mHandler to rebind the ListView. Touches on the list also feed a
 * swipe detector that closes the screen on a long, fast left-to-right swipe.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.FlowLayout;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 新闻搜索
 * 
 */
public class SearchNewsActivity extends Activity implements View.OnTouchListener {

	/**
	 * Obtained lazily on the first touch event and recycled on finger up.
	 */
	private VelocityTracker mVelocityTracker;
	/** x轴上的最小滑动速度 */
	private static final int XSPEED_MIN = 250;
	/** 水平移动的最短距离 */
	private static final int XDISTANCE_MIN = 400;
	private float xMove;
	private float xDown;
	private float yDown;
	private float yMove;
	// 获取用户输入的关键字
	private EditText et_search;
	// 搜索按钮
	private Button btn_search;

	private ListView listView;

	/**
	 * Replaced as a whole by the worker thread after a successful search, then shown by mHandler
	 * through a fresh adapter.
	 */
	private List<BulletinBean> list = new ArrayList<BulletinBean>();
	private CustomProgressDialog progressDialog;
	/**
	 * Comma-delimited history with a leading and a trailing comma, so every entry can be matched
	 * as ,item,.
	 */
	private String historyItems = "";
	/**
	 * historyItems without its trailing comma, used only to split the stored history for display.
	 */
	private String historyItemsShow = "";
	private SqlService sqlService;

	private View layout_stock;
	private FlowLayout fl_list;
	private TextView tv_recsearch;
	private TextView v_clearHistroy;

	public boolean onTouch(View view, MotionEvent event) {
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			xMove = event.getRawX();
			yMove = event.getRawY();
			// 滑动的距离
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) Math.abs(yMove - yDown);
			// 获取顺时速度
			int xSpeed = getScrollVelocity();
			int ySpeed = getYScrollVelocity();
			// 当滑动的距离大于我们设定的最小距离且滑动的瞬间速度大于我们设定的速度时，返回到上一个activiy
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN
					&& event.getPointerCount() == 1 && distanceY < 300
					&& distanceY < distanceX && ySpeed < xSpeed) {
				finish();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			recycleVelocityTracker();
			break;
		}
		default:
			break;
		}
		// Returns false so the ListView still scrolls and handles taps.
		return false;
	}

	/**
	 * 创建VelocityTracker对象，并将触摸界面的滑动事件加入到VelocityTracker当中。
	 * 
	 * @param event
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在内容界面滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	private int getYScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int yvelocity = (int) mVelocityTracker.getYVelocity();
		return Math.abs(yvelocity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_news);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initUI() {
		listView = (ListView) findViewById(R.id.listView);
		btn_search = (Button) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.et_search);
		sqlService = new SqlService(this);
		// The header is added before setAdapter is called, an order that older ListView versions
		// require.
		addHistoryHeader();
		listView.setAdapter(new NewsAdapter(this, list, -1));
		listView.setOnTouchListener(this);

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetWork.checkActiveNetwork(SearchNewsActivity.this)) {
					// A blank or whitespace-only keyword shows a prompt instead of searching.
					if (et_search.getEditableText().toString().trim().length() == 0) {
						Toast.makeText(SearchNewsActivity.this,
								R.string.please_input_keyword,
								Toast.LENGTH_SHORT).show();
					} else {
						progressDialog.show();

						String item = et_search.getText().toString().trim();
						// Wrapping the item in commas avoids false matches on substrings: with
						// history ,ab, the keyword a is still added, giving ,ab,a,.
						if (!historyItems.contains("," + item + ","))
							historyItems += item + ",";
						LocalCache.setFileCache("list_history_search_news",
								historyItems);
						// The worker reads the keyword from et_search itself when it runs.
						new Thread(mTasks).start();
					}
				} else {
					Toast.makeText(SearchNewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_LONG).show();
				}
				// The keyboard is hidden after every tap, including taps that are rejected.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		et_search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Searches once on key down but consumes both key events, so the text field
					// never handles Enter itself.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						btn_search.performClick();
					return true;
				}
				return false;
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	private TextView getLabel(final String text) {
		TextView label = new TextView(SearchNewsActivity.this);
		label.setTextColor(getResources().getColor(R.color.black));
		label.setBackgroundResource(R.drawable.flag_02);
		label.setSingleLine(true);
		label.setText(text);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping a label reruns that search; its entry is already in historyItems, so the
				// history does not grow.
				et_search.setText(text);
				btn_search.performClick();
			}
		});
		return label;
	}

	private void addHistoryHeader() {
		// A stored value of length one or less, such as a lone comma, counts as no history, and no
		// header is added.
		historyItems = LocalCache.getFinalFileCache("list_history_search_news");
		if (historyItems != null && historyItems.length() > 1) {
			View view = getLayoutInflater().inflate(
					R.layout.list_histroy_news_search, null);
			fl_list = (FlowLayout) view.findViewById(R.id.fl_list);
			tv_recsearch = (TextView) view.findViewById(R.id.tv_recsearch);
			v_clearHistroy = (TextView) view.findViewById(R.id.tv_clearhistroy);
			v_clearHistroy.setOnClickListener(new View.OnClickListener() {//历史记录清除
				@Override
				public void onClick(View v) {
					LocalCache.delFileCache("list_history_search_news");
					// Resets to the single-comma baseline so the next search is stored in
					// ,keyword, form.
					historyItems = ",";
					tv_recsearch.setVisibility(View.GONE);
					fl_list.setVisibility(View.GONE);
					v_clearHistroy.setVisibility(View.GONE);
				}
			});

			if (historyItems.endsWith(","))
				historyItemsShow = historyItems.substring(0,
						historyItems.length() - 1);

			// The leading comma makes the first split element empty: ,a,b splits into an empty
			// string, a and b.
			String[] arr_list = historyItemsShow.split(",");
			// Keeps the last num elements, at most 11; the loop skips index 0, so at most the 10
			// newest entries show.
			int num = Math.min(11, arr_list.length);
			String[] show_history_list = new String[num];
			// 取得最新的10个
			System.arraycopy(arr_list, arr_list.length - num, show_history_list,
					0, num);
			String newItemsList = ",";
			for (int i = 1; i < num; i++) {// 从一开始，这个地方是一个坑，第一个是单独的“，”
				String item = show_history_list[i];
				ViewGroup.MarginLayoutParams mp;
				mp = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				mp.setMargins(15, 10, 15, 10);
				fl_list.addView(getLabel(item), mp);
				// Rebuilds the history from the shown labels only: ,a,b, stays ,a,b, while 15
				// stored entries shrink to the newest 10.
				newItemsList += item + ",";
			}
			// Writing the trimmed history back keeps the stored list bounded across launches.
			LocalCache.setFileCache("list_history_search_news", newItemsList,
					true);
			listView.addHeaderView(view);

		} else {
			historyItems = ",";
		}
	}

	/**
	 * Created on the main thread, so the adapter swap runs on the UI thread. It runs after every
	 * search, failed ones included, and rebinds whatever list holds.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (0 == msg.what) {
				if (list != null) {
					listView.setAdapter(new NewsAdapter(SearchNewsActivity.this,
							list, -1));
				}
			}
		}
	};
	private Runnable mTasks = new Runnable() {
		public void run() {
			// A looper on this worker thread lets the Toast calls below be made from it.
			Looper.prepare();
			try {
				String url = "http://api.news-app.example/mobile/?app=mobile&controller=content&action=index&key=YOUR_API_KEY&sign=YOUR_API_SIGN&catid=11&contentid=0&page=1&time=0&size=60&modelid=0&weight=0&proid=";

				List<NameValuePair> parms = new ArrayList<NameValuePair>();
				parms.add(new BasicNameValuePair("keyword", et_search.getText()
						.toString().trim()));
				// The trimmed keyword is URL-encoded as UTF-8 and appended to the query string.
				String result = NetWork.getData(url + "&keyword="
						+ URLEncoder.encode(et_search.getText().toString().trim(), "UTF-8"));
				Log.i("search", result);
				// The raw response passes through Constant.jsonString before its state field is
				// read.
				result = Constant.jsonString(result);
				boolean state = new JSONObject(result).getBoolean("state");
				// When state is false, list keeps the previous results.
				if (state) {
					list = ParseData.parseSearchNews(SearchNewsActivity.this,
							result);
				} else {
					Toast.makeText(SearchNewsActivity.this, R.string.dataError,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(SearchNewsActivity.this, R.string.dataError,
						Toast.LENGTH_SHORT).show();
			} finally {
				// Dismissed whether the request succeeded or threw.
				progressDialog.dismiss();
			}
			mHandler.sendEmptyMessage(0);
			// Calling quit before loop makes loop return at once, so the thread ends here.
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	public void goBack(View v) {
		finish();
	}
}
