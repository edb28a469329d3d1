/*
 * Shows one stock's detail screen: a list header with quote figures and an intraday line chart or
 * a K-line chart, above a pull-to-refresh list of news or announcements. Worker threads fetch data
 * over SOAP and HTTP into shared fields (valueArray, items, list_news, timeShareBean,
 * timeShareBean_k), then send a numbered message to mHandler, which reads those fields on the main
 * thread and fills the views; the message number decides which parts are redrawn. Chart buttons
 * and list tabs set klineTypeString or selectCol before starting a thread, and the thread reads
 * that field when it runs, so the selection must be stored first. Paging of the list runs through
 * GetMoreTask and the page counter that getStockNews resets. The watchlist button toggles the
 * stock in the local SqlService store and sends a local broadcast.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.FileUtils;
import com.taldaro.newmedia.util.HttpDownLoader;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.util.UploadTask;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.KLineView;
import com.taldaro.newmedia.view.KLineView.OnTimeChangedListener;
import com.taldaro.newmedia.view.LineView;
import com.taldaro.newmedia.view.PullDownListView;
import com.taldaro.newmedia.view.PullDownListView.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.vudroid.pdfdroid.PdfViewerActivity;

/**
 * Listens for chart time changes from KLineView, for clicks on the chart and tab buttons, for
 * pull-down refresh and load-more from PullDownListView, and for touches on the list, which can
 * close the screen with a rightward swipe.
 */
public class StockDetailActivity extends Activity implements OnTimeChangedListener, OnClickListener, OnRefreshListener,
		OnTouchListener {// 股票详情界面，页面视图；其ListView中展示新闻列表

	/**
	 * Each namespace, URL and method set is combined by getWebServiceData or getFlexWebServiceData
	 * into a SOAP call whose action is the namespace, then "#", then the method.
	 */
	public static final String NAMESPACE_STOCKDETAIL = "http://stockDetail.service.taldaro.com";
	public static final String METHOD_STOCKNEWS = "stockNews";
	public static final String URL_STOCKDETAIL = "http://service.taldaro.com/ws/StockDetailService";

	public static final String NAMESPACE_MYSTOCKNEWS = "http://mystocknews.service.taldaro.com";
	public static final String URL_MYSTOCKNEWS = "http://service.taldaro.com//ws/mystocknewsService";
	/**
	 * One endpoint and one method serve both the intraday trend and the K-line series;
	 * getStockTrend and getStockKLine differ only in the in2 period code and the in4 point count.
	 */
	public static final String NAMESPACE_FLEXDATACENTER = "http://ws.flex.taldaro.com";
	public static final String URL_FLEXDATACENTER = "http://service.taldaro.com/ws/FlexDataCenterService";
	public static final String METHOD_FLEX = "getQuotation";
	public static final String METHOD_STOCKCW = "ggcwzb";
	public static final String METHOD_HSAG = "getIndexData";

	/**
	 * Intent extra keys read in onCreate and passed on unchanged to LandScapeActivity by
	 * goLandscape.
	 */
	public static final String NAME = "stock_name";
	public static final String CODE = "stock_code";

	/**
	 * Pixels per second, because getScrollVelocity computes velocity over 1000 ms; only the
	 * list-level onTouch checks speed, while the per-row listener checks distance alone.
	 */
	private static final int XSPEED_MIN = 250;
	/**
	 * Measured as xMove minus xDown in raw screen pixels, so only a rightward swipe can be
	 * positive; a touch down at x=100 and a move to x=520 gives 420, which passes.
	 */
	private static final int XDISTANCE_MIN = 400; // 滑动的最短距离

	/**
	 * Written by both the list's onTouch and each row's touch listener, so the latest ACTION_DOWN
	 * seen by either one is the origin for the swipe test.
	 */
	private float xDown, xMove;// 按下、移动时的X坐标
	private float yDown, yMove;// 按下、移动时的Y坐标
	/**
	 * Obtained on the first touch event of a gesture and recycled and cleared on ACTION_UP, so
	 * each gesture starts with a fresh tracker.
	 */
	private VelocityTracker mVelocityTracker; // 用于判断甩动手势

	/**
	 * getStockNews resets this to 1 and GetMoreTask increments it before each request, so the
	 * first load-more asks for page 2.
	 */
	private int page = 1;
	/**
	 * Derived from stock_code by Constant.getFullId in onCreate and used as the key for watchlist
	 * lookups in SqlService.
	 */
	private String stock_id; // 号码
	private String stock_name; // 股票名缩写
	private String stock_code; // 股票号码
	/**
	 * Re-read from the "NetWork_State" preference before each load; a non-empty value makes the
	 * screen behave as offline even when a connection exists.
	 */
	private String netState;
	private SharedPreferences sp;

	private ListView lv_home;

	private TextView stock_detail_title_codeTextView, stock_detail_title_abbrTextView;
	private Button btn_stock_detail_rk,btn_stock_detail_fs, btn_stock_detail_zk, btn_stock_detail_yk;
	private Button btn_stock_detail_gg, btn_stock_detail_xw, btn_stock_detail_f10;
	private TextView stock_detail_tv1, stock_detail_tv2, stock_detail_tv3, stock_detail_tv4, stock_detail_tv5,
			stock_detail_tv6, stock_detail_tv7, stock_detail_tv8, stock_detail_tv9, stock_detail_tv10, stock_detail_tv11,
			stock_detail_tv12, stock_detail_tv99;
	private ImageButton btn_stock_status;
	private LineView lineView;

	private Toast toast;

	/**
	 * After getSockF10 it holds the single shared items array, which StockDetailAdapter renders as
	 * one table row.
	 */
	private List<String[]> list_f10;

	private LinearLayout ly_network;
	private View netWorkError, stock_view, view_light;

	/**
	 * One quote row whose indices follow STOCK_FIELDS; stays null until the first successful
	 * getStockData and keeps the previous row when a later fetch fails.
	 */
	private JSONArray valueArray;
	/**
	 * The four chart buttons set "01" to "04"; "01" is drawn by lineView from timeShareBean, any
	 * other code by kLineView from timeShareBean_k.
	 */
	private String klineTypeString = "01";// 默认是01，也就是分时数据的类型
	private StockDetailAdapter<?> stockdetailAdapter;
	private CustomProgressDialog progressDialog;

	/**
	 * Both beans start non-null, so the handler's getList checks never dereference a null bean
	 * before the first fetch.
	 */
	private TimeShareBean timeShareBean = new TimeShareBean();
	private TimeShareBean timeShareBean_k = new TimeShareBean();
	private KLineView kLineView;

	private SqlService sqlService;
	private List<BulletinBean> list_news;

	private PullDownListView pdlv;
	private GetMoreTask mGetMoreTask;
	private BroadcastReceiver stockdatachangeReceiver;
	/**
	 * 0 is the news tab and 1 the announcements tab; it is sent as in0 (0 for 0, 1 for anything
	 * else), 1 makes rows open as PDF, 2 makes the handler show the table, and 3 makes GetMoreTask
	 * skip its request.
	 */
	private int selectCol = 0;// 默认选择第1个，也就是新闻
	/**
	 * Display strings for the table row: slots 0 to 6 come from getStockF10_jianjie, 7 to 18 and
	 * 31 from getStockF10_caiwu, 19 to 30 and 32 from getStockF10_lastcaiwu; a slot whose reply
	 * did not match stays as before, null at first.
	 */
	private String[] items = new String[33];

	/**
	 * Picks the row layout by the runtime type of each element: a String[] gives the table row,
	 * filled from the shared items field rather than from the element, and a BulletinBean gives a
	 * news row with its own touch handling.
	 */
	class StockDetailAdapter<T> extends BaseAdapter {
		private List<T> list;

		public StockDetailAdapter(List<T> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			T t = list.get(position);
			if (t instanceof String[]) {
				String[] str_array = (String[]) t;
				if (convertView == null) {
					// The row is inflated without a parent, so layout parameters from the row
					// layout's root are not applied.
					convertView = getLayoutInflater().inflate(R.layout.list_f10, null);
				}
				((TextView)convertView.findViewById(R.id.tv_item_0)).setText(items[0]);
				((TextView)convertView.findViewById(R.id.tv_item_1)).setText(items[1]);
				((TextView)convertView.findViewById(R.id.tv_item_2)).setText(items[2]);
				((TextView)convertView.findViewById(R.id.tv_item_3)).setText(items[3]);
				((TextView)convertView.findViewById(R.id.tv_item_4)).setText(items[4]);
				((TextView)convertView.findViewById(R.id.tv_item_5)).setText(items[5]);
				((TextView)convertView.findViewById(R.id.tv_item_6)).setText(items[6]);
				((TextView)convertView.findViewById(R.id.tv_item_7)).setText(items[7]);
				((TextView)convertView.findViewById(R.id.tv_item_8)).setText(items[8]);
				((TextView)convertView.findViewById(R.id.tv_item_9)).setText(items[9]);
				((TextView)convertView.findViewById(R.id.tv_item_10)).setText(items[10]);
				((TextView)convertView.findViewById(R.id.tv_item_11)).setText(items[11]);
				((TextView)convertView.findViewById(R.id.tv_item_12)).setText(items[12]);
				((TextView)convertView.findViewById(R.id.tv_item_13)).setText(items[13]);
				((TextView)convertView.findViewById(R.id.tv_item_14)).setText(items[14]);
				((TextView)convertView.findViewById(R.id.tv_item_15)).setText(items[15]);
				((TextView)convertView.findViewById(R.id.tv_item_16)).setText(items[16]);
				((TextView)convertView.findViewById(R.id.tv_item_17)).setText(items[17]);
				((TextView)convertView.findViewById(R.id.tv_item_18)).setText(items[18]);
				((TextView)convertView.findViewById(R.id.tv_item_19)).setText(items[19]);
				((TextView)convertView.findViewById(R.id.tv_item_20)).setText(items[20]);
				((TextView)convertView.findViewById(R.id.tv_item_21)).setText(items[21]);
				((TextView)convertView.findViewById(R.id.tv_item_22)).setText(items[22]);
				((TextView)convertView.findViewById(R.id.tv_item_23)).setText(items[23]);
				((TextView)convertView.findViewById(R.id.tv_item_24)).setText(items[24]);
				((TextView)convertView.findViewById(R.id.tv_item_25)).setText(items[25]);
				((TextView)convertView.findViewById(R.id.tv_item_26)).setText(items[26]);
				((TextView)convertView.findViewById(R.id.tv_item_27)).setText(items[27]);
				((TextView)convertView.findViewById(R.id.tv_item_28)).setText(items[28]);
				((TextView)convertView.findViewById(R.id.tv_item_29)).setText(items[29]);
				((TextView)convertView.findViewById(R.id.tv_item_30)).setText(items[30]);
				((TextView)convertView.findViewById(R.id.tv_item_31)).setText(items[31]);
				((TextView)convertView.findViewById(R.id.tv_item_32)).setText(items[32]);
				// Disabling the view keeps the table row from showing as a selectable item.
				convertView.setEnabled(false);
			} else if (t instanceof BulletinBean) {
				// Declared final so the touch listener below can read this row's bean when the
				// finger is lifted.
				final BulletinBean bean = (BulletinBean) t;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_stock_news, null);
				}
				final TextView tv_title = (TextView) convertView.findViewById(R.id.textView1);
				final TextView tv_time = (TextView) convertView.findViewById(R.id.textView2);
				tv_title.setText(bean.getTitle());
				// The raw pubtime string is turned into display text by
				// NewsAdapter.formatDisplayTime.
				tv_time.setText(NewsAdapter.formatDisplayTime(bean.getPubtime()));

				// The listener returns true for every event and so takes the row's touches for
				// itself; for that reason it repeats the swipe-to-close test here, without the
				// speed check of the list-level handler.
				convertView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							xDown = event.getRawX();
							yDown = event.getRawY();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// On ACTION_UP the row opens; in the announcements tab the PDF
							// location is built from the bean's month, day and id, and also stored
							// in pdf_bulletinid and pdf_url, which the PDF download path shares.
							if (selectCol == 1) {
								ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								// 网页打开
								try {
									pdf_bulletinid = bean.getId();
									pdf_url = "http://xinpi.taldaro.com/finalpage/" + bean.getMonth() + "/" + bean.getDay() + "/"
											+ bean.getId() + ".PDF";
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The bean's url is replaced by the web viewer address carrying
								// the PDF location as its file parameter, and NewsDetailActivity
								// gets the type PDF.
								bean.setUrl("http://wap.taldaro.com/dzb/pdfjs/web/viewer.html?file=" + pdf_url);
								Intent intent = new Intent(StockDetailActivity.this, NewsDetailActivity.class);
								intent.putExtra("data", bean);
								intent.putExtra("type", NewsDetailActivity.PDF);
								startActivity(intent);
							} else {
								Intent intent = new Intent(StockDetailActivity.this, NewsDetailActivity.class);
								String id = bean.getId();
								// Items whose id starts with "YD" open by the last path segment of
								// their url as a CMSTOP content id, so a url ending in "/12345"
								// opens id "12345"; an empty url or one ending in "/" opens
								// nothing.
								if (id.length() > 1 && id.startsWith("YD")) {
									final String url = bean.getUrl();
									// stockBulletin fills url with optString, which gives an empty
									// string for a missing column, so this length check also
									// covers an absent url.
									if (url.length() > 0) {
										String contentid = url.substring(url.lastIndexOf("/") + 1);
										if (contentid.length() > 0) {
											BulletinBean newBean = new BulletinBean();
											newBean.setId(contentid);
											intent.putExtra("data", newBean);
											intent.putExtra("type", NewsDetailActivity.CMSTOP);
											startActivity(intent);
										}
									}
								} else {
									// Any other item opens with its full bean as a STOCKNEWS page.
									intent.putExtra("data", bean);
									intent.putExtra("type", NewsDetailActivity.STOCKNEWS);
									startActivity(intent);
								}
							}
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							xMove = event.getRawX();
							yMove = event.getRawY();
							// 滑动的距离
							int distanceX = (int) (xMove - xDown);
							// The vertical drift is taken as an absolute value while the
							// horizontal distance keeps its sign, so an upward or downward drift
							// counts the same but a leftward move never qualifies.
							int distanceY = (int) Math.abs(yMove - yDown);
							// 当滑动的距离大于指定距离,并且属于Horizontal方向上的滑动时，关闭activity
							if (distanceX > XDISTANCE_MIN && event.getPointerCount() == 1 &&
								distanceY < 300 && distanceY < distanceX) {
								// For example a down at (100,500) and a move to (560,620) gives
								// distanceX 460 and distanceY 120, both within limits with one
								// pointer, so the screen closes.
								finish();
							}
						}
						return true;
					}
				});
				convertView.setEnabled(true);
			}
			return convertView;
		}
	}

	// 触摸事件
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 创建VelocityTracker对象，并将触摸content界面的滑动事件计入到VelocityTracker中
		createVelocityTracker(event);
		// List-level handler; createVelocityTracker above has already added this event, so the
		// tracker exists when ACTION_MOVE asks it for speed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// 手指离开屏幕时，将VelocityTracker进行回收
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			yMove = event.getRawY();
			// 滑动的距离
			 int distanceX = (int) (xMove - xDown);
			 int distanceY = (int) Math.abs(yMove - yDown);
			// 获取顺时速度
			int xSpeed = getScrollVelocity();
			int ySpeed = getYScrollVelocity();
			// 当滑动的距离大于指定距离、滑动速率大于指定速率,并且属于Horizontal方向上的滑动时，关闭activity
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN && event.getPointerCount() == 1 &&
			distanceY < 300 && distanceY < distanceX && ySpeed < xSpeed) {
				// Closing needs all six conditions; for instance a 450 px rightward move at 900
				// px/s with 80 px of drift and a vertical speed under 900 px/s finishes the
				// activity, while the same move at 200 px/s does not.
				finish();
			}
			break;
		}
		// Returning false lets the ListView handle the event too, so ordinary scrolling keeps
		// working under the swipe test.
		return false;
	}

	// 创建VelocityTracker对象，并将触摸界面滑动事件计入到VelocityTracker中
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained from the platform pool only when no tracker is active for the current
			// gesture.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	// 回收VelocityTracker对象
	private void recycleVelocityTracker() {
		// The tracker goes back to the pool here; clearing the field makes the next gesture obtain
		// a new one.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	// 获取x方向上速度的绝对值
	private int getScrollVelocity() {
		// Velocity in pixels per second; the absolute value drops the direction, which onTouch
		// takes from distanceX instead.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
	// 获取y方向上速度的绝对值
		private int getYScrollVelocity() {
			mVelocityTracker.computeCurrentVelocity(1000);
			int yvelocity = (int) mVelocityTracker.getYVelocity();
			return Math.abs(yvelocity);
		}

	// 显示网络异常提示，3秒后隐藏
	private void showNoNetWork() {
		if (ly_network.getVisibility() == View.GONE) {
			ly_network.setVisibility(View.VISIBLE);
		}
		// Message 5 makes mHandler hide the banner after 3 seconds; several quick calls queue
		// several hide messages and the first to arrive hides it.
		Message message = mHandler.obtainMessage(5);
		mHandler.sendMessageDelayed(message, 3 * 1000);
	}

	// 检测网络，网络可用时启动线程加载详情数据
	protected void detectNetWork() {
		netState = sp.getString("NetWork_State", "");
		Log.i("resId", "aaa" + netState);
		// A non-empty preference gives the offline layout: the header is removed from the list,
		// load-more is turned off, the watchlist button stops responding and the error view with
		// its retry button is shown.
		if (!netState.equalsIgnoreCase("")) {
			ToastUtil.showToast(StockDetailActivity.this, getText(R.string.setNetwork));
			lv_home.removeHeaderView(stock_view);
			view_light.setVisibility(View.GONE);
			pdlv.setAutoLoadMore(false);
			pdlv.setMore(false);
			pdlv.onLoadMoreComplete();
			btn_stock_status.setClickable(false);
			netWorkError.setVisibility(View.VISIBLE);
		} else {
			netWorkError.setVisibility(View.INVISIBLE);
			btn_stock_status.setClickable(true);
			// The dialog shown here is dismissed by mHandler when StockDetailDataTasks sends
			// message 0.
			progressDialog.show();
			new Thread(StockDetailDataTasks).start();// 线程获取详情
		}
	}

	private void initUI() {// 初始化UI

		// The same preferences file supplies the "NetWork_State" value read before every network
		// load.
		sp = getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE);

		ly_network = (LinearLayout) findViewById(R.id.ly_network);
		ly_network.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the network banner opens the system wireless settings with request code
				// 1.
				startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 1);
			}
		});

		netWorkError = findViewById(R.id.netWorkError);

		view_light = findViewById(R.id.view_light);

		// 重试按钮，数据加载失败
		TextView tv_retry = (TextView) netWorkError.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Retry undoes what the offline branch of detectNetWork changed and then runs the
				// same check again.
				lv_home.addHeaderView(stock_view);
				view_light.setVisibility(View.INVISIBLE);
				pdlv.setAutoLoadMore(true);
				pdlv.setMore(true);
				detectNetWork();			
			}
		});
		// 进度界面
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));

		// 添加自选按钮
		btn_stock_status = (ImageButton) findViewById(R.id.btn_stock_status);
		// Reads the stored state, so sqlService must exist before initUI runs; onCreate creates it
		// first.
		btn_stock_status.setSelected(sqlService.findStock(stock_id));
		btn_stock_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalStockBean bean = new LocalStockBean();
				bean.setName(stock_name);
				bean.setCode(stock_code);
				bean.setFullId(stock_id);
				// The store is asked again at click time instead of relying on the button's
				// selected state.
				if (sqlService.findStock(stock_id)) {
					sqlService.delStock(bean);
					btn_stock_status.setSelected(false);
					ToastUtil.makeText(StockDetailActivity.this, getText(R.string.del_success),
							Toast.LENGTH_SHORT, 1).show();
					// mHandler2 gets message 0 one second later, which cancels the toast field
					// when it is set and no other message 0 is still waiting.
					mHandler2.sendEmptyMessageDelayed(0, 1000);
					//删除自选
					UploadTask task = new UploadTask(StockDetailActivity.this, UploadTask.DEL_STOCK,stock_code);
					task.execute();
				} else {
					sqlService.addStock(bean);
					btn_stock_status.setSelected(true);
					ToastUtil.makeText(StockDetailActivity.this, getText(R.string.add_success),
							Toast.LENGTH_SHORT, 1).show();
					mHandler2.sendEmptyMessageDelayed(0, 1000);
					//添加自选
					UploadTask task = new UploadTask(StockDetailActivity.this, UploadTask.ADD_STOCK,stock_code);
					task.execute();
				}
				// 将广播发送出去
				LocalBroadcastManager lcmgr = LocalBroadcastManager.getInstance(StockDetailActivity.this);
				// Sent after either branch so other screens using LocalBroadcastManager can react;
				// this activity listens for "action_stock_refresh", a different action, so it does
				// not receive its own broadcast.
				Intent i = new Intent("action_stock_change");
				lcmgr.sendBroadcast(i);
			}
		});

		stock_detail_title_codeTextView = (TextView) findViewById(R.id.stock_detail_title_code);
		stock_detail_title_abbrTextView = (TextView) findViewById(R.id.stock_detail_title_abbr);
		stock_detail_title_codeTextView.setText(stock_code);
		stock_detail_title_abbrTextView.setText(stock_name);

		// 下拉刷新ListView
		pdlv = (PullDownListView) findViewById(R.id.pulldownview);
		pdlv.setAutoLoadMore(true);
		pdlv.setMore(true);
		pdlv.setRefreshListener(this);
		// The inner ListView of PullDownListView; the activity's onTouch is attached to it for the
		// swipe-to-close test.
		lv_home = pdlv.mListView;
		lv_home.setOnTouchListener(this);
		
		// Inflated once and kept in a field, because detectNetWork removes this same view and the
		// retry button adds it back.
		stock_view = LayoutInflater.from(StockDetailActivity.this).inflate(R.layout.list_header_stock_detail, null); 
		//用于动态显示股票数据的TextView		
		stock_detail_tv1 = (TextView)stock_view.findViewById(R.id.stock_detail_tv1);
		stock_detail_tv2 = (TextView)stock_view.findViewById(R.id.stock_detail_tv2);
		stock_detail_tv3 = (TextView)stock_view.findViewById(R.id.stock_detail_tv3);
		stock_detail_tv4 = (TextView)stock_view.findViewById(R.id.stock_detail_tv4);
		stock_detail_tv5 = (TextView)stock_view.findViewById(R.id.stock_detail_tv5);
		stock_detail_tv6 = (TextView)stock_view.findViewById(R.id.stock_detail_tv6);
		stock_detail_tv7 = (TextView)stock_view.findViewById(R.id.stock_detail_tv7);
		stock_detail_tv8 = (TextView)stock_view.findViewById(R.id.stock_detail_tv8);
		stock_detail_tv9 = (TextView)stock_view.findViewById(R.id.stock_detail_tv9);
		stock_detail_tv10 = (TextView)stock_view.findViewById(R.id.stock_detail_tv10);
		stock_detail_tv11 = (TextView)stock_view.findViewById(R.id.stock_detail_tv11);
		stock_detail_tv12 = (TextView)stock_view.findViewById(R.id.stock_detail_tv12);
		stock_detail_tv99 = (TextView)stock_view.findViewById(R.id.stock_detail_tv99);
		//显示实时,日K,周K....精度控件
		btn_stock_detail_fs = (Button)stock_view.findViewById(R.id.btn_stock_detail_fs);
		btn_stock_detail_rk = (Button)stock_view.findViewById(R.id.btn_stock_detail_rk);
		btn_stock_detail_zk = (Button)stock_view.findViewById(R.id.btn_stock_detail_zk);
		btn_stock_detail_yk = (Button)stock_view.findViewById(R.id.btn_stock_detail_yk);
		// 添加点击事件
		btn_stock_detail_fs.setOnClickListener(this);
		btn_stock_detail_rk.setOnClickListener(this);
		btn_stock_detail_zk.setOnClickListener(this);
		btn_stock_detail_yk.setOnClickListener(this);
		//k线图
		lineView = (LineView) stock_view.findViewById(R.id.LineView);
		kLineView = (KLineView) stock_view.findViewById(R.id.kLineView);
		// Hidden at first because klineTypeString starts as "01", which is drawn by lineView.
		kLineView.setVisibility(View.GONE);
		kLineView.setOnTimeChangedListener(this);
		//公告释义修改
		btn_stock_detail_gg = (Button) stock_view.findViewById(R.id.btn_stock_detail_gg);
		// The three tab labels are set in code: announcements, news and financial report.
		btn_stock_detail_gg.setText("公告");
		btn_stock_detail_xw = (Button) stock_view.findViewById(R.id.btn_stock_detail_xw);
		btn_stock_detail_xw.setText("新闻");
		btn_stock_detail_f10 = (Button) stock_view.findViewById(R.id.btn_stock_detail_f10);
		btn_stock_detail_f10.setText("财报");
		btn_stock_detail_gg.setOnClickListener(this);
		btn_stock_detail_xw.setOnClickListener(this);
		btn_stock_detail_f10.setOnClickListener(this);

		// 设置默认值
		btn_stock_detail_fs.setSelected(true);
		btn_stock_detail_xw.setSelected(true);
		lv_home.addHeaderView(stock_view);
		// An empty placeholder adapter lets the header show before data arrives, and addHeaderView
		// comes before setAdapter as older ListView versions require; mHandler later replaces this
		// adapter.
		lv_home.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stock_detail);

		stock_name = getIntent().getStringExtra(NAME);
		stock_code = getIntent().getStringExtra(CODE);
		// The full id is derived only from the code given in the intent and is the key for all
		// watchlist calls.
		stock_id = Constant.getFullId(stock_code);
		sqlService = new SqlService(this);

		// Capacity 1 because getSockF10 puts exactly one array in it.
		list_f10 = new ArrayList<String[]>(1);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_stock_refresh");
		// On "action_stock_refresh" with an active connection, StockRefreshDataTasks reloads the
		// quote and chart only; the list is left as it is.
		stockdatachangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NetWork.checkActiveNetwork(StockDetailActivity.this)) {
					new Thread(StockRefreshDataTasks).start();
				}
			}
		};
		// Registered here and unregistered in onDestroy, so it is active for the whole life of the
		// activity.
		broadcastManager.registerReceiver(stockdatachangeReceiver, intentFilter);

		// Only a non-empty code is written to the browsing history.
		if (!TextUtils.isEmpty(stock_code)) {
			LocalStockBean bean = new LocalStockBean();
			bean.setCode(stock_code);
			bean.setName(stock_name);
			bean.setFullId(stock_id);
			sqlService.saveStockHistory(bean);
		}
		// Counts a view of this stock in MobclickAgent with the stock name as the label.
		MobclickAgent.onEvent(this, "STOCK_PER_DAY", stock_name);
		// initUI must come before detectNetWork, which uses sp, the views and the progress dialog
		// that initUI sets up.
		initUI();
		detectNetWork();//检测,数据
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Matches the registration in onCreate.
		broadcastManager.unregisterReceiver(stockdatachangeReceiver);
	}

	//显示股票信息	
	private void setStockDetail_and_drawLineAndKLinePic() {//更新UI
		// Reads valueArray by fixed index in STOCK_FIELDS order: 1 price, 2 change, 3 change rate,
		// 4 previous close, 5 open, 6 high, 7 low, 8 volume, 9 P/E ratio, 10 total value, 11
		// turnover, 12 circulating value.
		if (valueArray != null) {
			try {
				stock_detail_tv1.setText(getFormatStringForPrice(valueArray.getString(1)));
				stock_detail_tv2.setText(getFormatString(valueArray.getString(2), "--"));
				stock_detail_tv3.setText(getFormatString(valueArray.getString(3), "%", "--"));
				stock_detail_tv4.setText(getFormatStringForPrice(valueArray.getString(4)));
				stock_detail_tv5.setText(getFormatStringForPrice(valueArray.getString(5)));
				stock_detail_tv6.setText(getFormatStringForPrice(valueArray.getString(6)));
				stock_detail_tv7.setText(getFormatStringForPrice(valueArray.getString(7)));
				// Volume is divided by 100 before scaling, so "1234500" becomes 12345 and displays
				// as "1.23万手".
				stock_detail_tv8.setText(getFormatString(valueArray.getString(8), "手", "--", 100));
				stock_detail_tv9.setText(getFormatString(valueArray.getString(9),"--"));
				stock_detail_tv10.setText(getFormatString(valueArray.getString(10), "--"));
				stock_detail_tv11.setText(getFormatString(valueArray.getString(11),"%", "--"));
				// tv12 shows total value divided by circulating value to two decimals, e.g. 500
				// and 400 give "1.25".
				float totalMarketValue = Float.valueOf(valueArray.getString(10));
				float circulateMarketValue = Float.valueOf(valueArray.getString(12));
				stock_detail_tv12.setText(String.format("%.2f", totalMarketValue / circulateMarketValue));

				// A negative change rate colours price, change and rate green; zero or positive
				// colours them red.
				if (Float.valueOf(valueArray.getString(3)) < 0) {
					stock_detail_tv1.setTextColor(getResources().getColor(R.color.green));
					stock_detail_tv2.setTextColor(getResources().getColor(R.color.green));
					stock_detail_tv3.setTextColor(getResources().getColor(R.color.green));
				} else {
					stock_detail_tv1.setTextColor(getResources().getColor(R.color.red));
					stock_detail_tv2.setTextColor(getResources().getColor(R.color.red));
					stock_detail_tv3.setTextColor(getResources().getColor(R.color.red));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getStockData() {// 获取股票信息
		// Runs on a worker thread; without an active connection valueArray keeps its previous
		// value.
		if (NetWork.checkActiveNetwork(this)) {
			try {
				// The quote service takes positional arguments; the stock code and the
				// STOCK_FIELDS list are two of them and the reply is JSON with a "result" array.
				String respsonString = NetWork.getWebService(this,
						"http://priceCenterIndexData.service.taldaro.com",
						"quanqiushichangextend",
						"http://service.taldaro.com/ws/priceCenterIndexData",
						new Object[] { "stcn", "009","-1", stock_code, STOCK_FIELDS,"json", "-1", "2", "-1" });
				if (respsonString != null) {
					JSONObject rootJsonObject = new JSONObject(respsonString);
					JSONArray stockArray = rootJsonObject.getJSONArray("result");
					// Only a reply with exactly one row replaces valueArray.
					if (stockArray.length() == 1) {
						valueArray = stockArray.getJSONArray(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order of these names fixes the indices used by setStockDetail_and_drawLineAndKLinePic
	 * and goLandscape.
	 */
	private static final String STOCK_FIELDS = "secuCode,nowPrice,change,changeRate,prevClosePrice,openPrice,highPrice,lowPrice,turnoverVolume,PERatio,totalMarketValue,turnover,circulateMarketValue";

	/**
	 * Runs the three fetches one after another and then sets list_f10 to hold the items array
	 * itself, so the table shows whatever those fetches left in it.
	 */
	protected void getSockF10() {//统计股票信息参数
		getStockF10_jianjie();
		getStockF10_caiwu();
		getStockF10_lastcaiwu();
		list_f10.clear();
		list_f10.add(items);
	}

	/**
	 * Fills slots 0 to 6 only when ret is "0" and data has exactly 9 entries; slot 2 gets the unit
	 * 元 and slot 3 the unit 万股, and any other reply or parse error leaves items unchanged.
	 */
	private void getStockF10_jianjie() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("secucode", stock_code));
		String s = NetWork.getData(this, "http://mobile.taldaro.com/app/xwzx/?mod=stock&code=jianjie", list);
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONObject jo = new JSONObject(s);
				if ("0".equals(jo.getString("ret"))) {
					JSONArray ja = jo.getJSONArray("data");
					if (ja != null && ja.length() == 9) {
						items[0] = ja.getString(2);
                    items[1] = ja.getString(3);
                    items[2] = getFormatString(ja.getString(4), "元", "--");
                    items[3] = getFormatString(ja.getString(5), "万股", "--");
                    items[4] = ja.getString(6);
                    items[5] = ja.getString(7);
                    items[6] = ja.getString(8);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills slots 7 to 18 and 31 only when ret is "0" and data has exactly 15 entries; any other
	 * reply or parse error leaves them unchanged.
	 */
	private void getStockF10_caiwu() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("secucode", stock_code));
		String s = NetWork.getData(this, "http://mobile.taldaro.com/app/xwzx/?mod=stock&code=caiwu", list);
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONObject jo = new JSONObject(s);
				if ("0".equals(jo.getString("ret"))) {
					JSONArray ja = jo.getJSONArray("data");
					if (ja != null && ja.length() == 15) {
                        items[7] = getFormatString(ja.getString(3), "", "--");
                        items[8] = getFormatString(ja.getString(4), "", "--");
                        items[9] = getFormatString(ja.getString(5), "", "--");
                        items[10] = getFormatString(ja.getString(6), "", "--");
                        items[11] = getFormatString(ja.getString(7), "%", "--");
                        items[12] = getFormatString(ja.getString(8), "%", "--");
                        items[13] = getFormatString(ja.getString(9), "%", "--");
                        items[14] = getFormatString(ja.getString(10), "%", "--");
                        // Dots are removed before parsing, so "12.345" becomes 12345 and displays
                        // as "1.23万"; a value that still does not parse shows "--".
                        items[15] = getFormatString(ja.getString(11).replaceAll("\\.", ""), "", "--");
                        items[16] = getFormatString(ja.getString(12).replaceAll("\\.", ""), "", "--");
                        items[17] = getFormatString(ja.getString(13).replaceAll("\\.", ""), "", "--");
                        items[18] = getFormatString(ja.getString(14).replaceAll("\\.", ""), "", "--");
                        // Entry 2 is stored with each dot replaced by a dash, e.g. "1.2.3" becomes
                        // "1-2-3".
                        items[31] = ja.getString(2).replace(".", "-");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same reply layout and rules as getStockF10_caiwu, written to slots 19 to 30 and 32.
	 */
	private void getStockF10_lastcaiwu() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("secucode", stock_code));
		String s = NetWork.getData(this, "http://mobile.taldaro.com/app/xwzx/?mod=stock&code=lastcaiwu", list);
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONObject jo = new JSONObject(s);
				if ("0".equals(jo.getString("ret"))) {
					JSONArray ja = jo.getJSONArray("data");
					if (ja != null && ja.length() == 15) {
                        items[19] = getFormatString(ja.getString(3), "", "--");
                        items[20] = getFormatString(ja.getString(4), "", "--");
                        items[21] = getFormatString(ja.getString(5), "", "--");
                        items[22] = getFormatString(ja.getString(6), "", "--");
                        items[23] = getFormatString(ja.getString(7), "%", "--");
                        items[24] = getFormatString(ja.getString(8), "%", "--");
                        items[25] = getFormatString(ja.getString(9), "%", "--");
                        items[26] = getFormatString(ja.getString(10), "%", "--");
                        items[27] = getFormatString(ja.getString(11).replaceAll("\\.", ""), "", "--");
                        items[28] = getFormatString(ja.getString(12).replaceAll("\\.", ""), "", "--");
                        items[29] = getFormatString(ja.getString(13).replaceAll("\\.", ""), "", "--");
                        items[30] = getFormatString(ja.getString(14).replaceAll("\\.", ""), "", "--");
                        items[32] = ja.getString(2).replace(".", "-");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void getStockTrend() {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// Codes starting with 6 or 9 send market "002" and all others "001", so "612345" sends
		// "002"; in2 "01" asks for the intraday series.
		param.add(new BasicNameValuePair("in0",stock_code.startsWith("6") || stock_code.startsWith("9") ? "002" : "001" ));
		param.add(new BasicNameValuePair("in1",stock_code));
		param.add(new BasicNameValuePair("in2", "01"));
		param.add(new BasicNameValuePair("in3","0"));
		// 30 is passed on as in4 by getFlexWebServiceData; the K-line request passes 60.
		String jsonString = getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX, param, 30);
		// A failed call returns an empty string, so parseTimeShareBean meets a JSON error and
		// returns a bean whose list was never set, which the handler then skips drawing.
		if (jsonString != null) {
			timeShareBean = parseTimeShareBean(jsonString);
		} else {
			timeShareBean = new TimeShareBean();
		}
	}

	private void getStockKLine(String klineType) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("in0",stock_code.startsWith("6") || stock_code.startsWith("9") ? "002" : "001" ));
		param.add(new BasicNameValuePair("in1",stock_code));
		param.add(new BasicNameValuePair("in2",klineType));
		param.add(new BasicNameValuePair("in3","0"));
		// Sends the period code chosen when the thread started, with 60 as in4.
		String jsonString = getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX, param, 60);
		TimeShareBean bean = getKLineData(jsonString);
		// A reply for a period no longer selected is dropped, so no other period's chart shows it.
		if (klineType.equals(klineTypeString)) timeShareBean_k = bean;
	}

	// 获取个股新闻或公告（第1页）
	private void getStockNews() {
		// Reset here so a following load-more continues from page 2.
		page = 1;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// in0 is 0 for the news tab and 1 otherwise; in3 "15" is the page size that GetMoreTask
		// compares against to detect the last page.
		param.add(new BasicNameValuePair("in0",String.valueOf(selectCol == 0 ? 0 : 1)));
		param.add(new BasicNameValuePair("in1",stock_code));
		param.add(new BasicNameValuePair("in2","0"));
		param.add(new BasicNameValuePair("in3","15"));
		param.add(new BasicNameValuePair("in4","1"));
		String jsonString = getWebServiceData(NAMESPACE_STOCKDETAIL, URL_STOCKDETAIL, METHOD_STOCKNEWS, param);
		// Replaces list_news with a new list, empty on failure, which message 1 then shows as an
		// empty list.
		list_news = stockBulletin(jsonString);
	}

	/**
	 * Builds a SOAP 1.1 request with the dotNet flag, adds the given pairs in order and then in4
	 * as the integer datasum, and returns the first property of the reply body as text or an empty
	 * string on any exception.
	 */
	private static String getFlexWebServiceData(String namespace, String url,
			String method, final List<NameValuePair> list, int datasum) {
		String result = "";
		SoapObject rpc = new SoapObject(namespace, method);

		for (int i = 0; i < list.size(); i++) {
			rpc.addProperty(list.get(i).getName(), list.get(i).getValue());
		}
		rpc.addProperty("in4", datasum);

		SoapSerializationEnvelope soapenvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		soapenvelope.bodyOut = rpc;
		soapenvelope.dotNet = true;
		soapenvelope.setOutputSoapObject(rpc);

		// No timeout is passed here, unlike the 10000 ms used in getWebServiceData.
		HttpTransportSE ht = new HttpTransportSE(url);
		ht.debug = true;

		try {
			ht.call(namespace + "#" + method, soapenvelope);
			result = ((SoapObject) soapenvelope.bodyIn).getProperty(0).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * Labels are made by inserting ":" after two characters, so "0930" becomes "09:30"; data entry
	 * i takes label i, so data must not be longer than timeZ. On a JSON error the fields already
	 * set stay and the rest keep their defaults.
	 */
	private static TimeShareBean parseTimeShareBean(String json) {
		TimeShareBean timeShareBean = new TimeShareBean();

		try {
			JSONObject jsonObj = new JSONObject(json);
			timeShareBean.setSecuCode(jsonObj.getString("secCode"));
			timeShareBean.setSecuName(jsonObj.getString("secName"));
			timeShareBean.setPrevClosePrice(jsonObj.getDouble("prevClosePrice"));
			timeShareBean.setOpenPrice(jsonObj.getDouble("openPrice"));
			timeShareBean.setHighPrice(jsonObj.getDouble("highPrice"));
			timeShareBean.setLowPrice(jsonObj.getDouble("lowPrice"));
			timeShareBean.setLastTimePoint(jsonObj.getInt("lastTimePoint"));

			JSONArray jsonTpArray = jsonObj.getJSONArray("timeZ");

			List<String> timePoints = new ArrayList<String>();// 转换时间点
			for (int i = 0; i < jsonTpArray.length(); i++) {
				StringBuilder sb = new StringBuilder(jsonTpArray.optString(i));
				timePoints.add(sb.insert(2, ":").toString());
			}
			timeShareBean.setTimePoints(timePoints);

			double highVolume = 0;
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);

				TimePointBean tpBean = new TimePointBean();
				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));
				// Minute volume is divided by 100, so 25000 becomes 250; highVolume starts at 0
				// and keeps the largest value, giving the chart its volume scale.
				double volume = jsonObj2.getDouble("turnoverVolumeMinute") / 100;
				if (volume > highVolume) {
					highVolume = volume;// 获得最高成交量
				}
				tpBean.setVolume(volume);
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setChange(jsonObj2.getDouble("change"));
				tpBean.setChangePCT(jsonObj2.getDouble("changePCT"));
				tpBean.setTimePoint(timePoints.get(i));// 设置时间点

				list.add(tpBean);
			}
			timeShareBean.setList(list);
			timeShareBean.setHighVolume(highVolume);// 设置最高成交量
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return timeShareBean;
	}
	
	/**
	 * Builds the K-line bean from the "data" array, tracking overall high, low and peak volume for
	 * the chart's scales; fields set before a JSON error are kept.
	 */
	private static TimeShareBean getKLineData(String json) {
		TimeShareBean timeShareBean = new TimeShareBean();

		try {
			JSONObject jsonObj = new JSONObject(json);
			timeShareBean.setSecuCode(jsonObj.getString("secCode"));
			timeShareBean.setSecuName(jsonObj.getString("secName"));
			double highVolume = 0;
			double highPrice = 0;
			double lowPrice = 0;

			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);

				TimePointBean tpBean = new TimePointBean();
				tpBean.setTradingDay(jsonObj2.getString("tradingDay"));
				tpBean.setOpenPrice(jsonObj2.getDouble("openPrice"));
				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setAvgPrice5(jsonObj2.getDouble("avgPriceFive"));
				tpBean.setAvgPrice10(jsonObj2.getDouble("avgPriceTen"));
				tpBean.setAvgPrice30(jsonObj2.getDouble("avgPriceThirty"));
				double price = jsonObj2.getDouble("highPrice");
				if (highPrice < price)
					highPrice = price;
				tpBean.setHighPrice(price);// 设置高点价格
				price = jsonObj2.getDouble("lowPrice");
				// 0 means no low yet, so the first entry always sets it; a real low of 0 is
				// replaced by the next entry.
				if (lowPrice > price || lowPrice == 0)
					lowPrice = price;
				tpBean.setLowPrice(price);// 最低点
				// Volume is divided by 1,000,000 and rounded to two places, half down: 2,500,000
				// becomes 2.50.
				double volume = new BigDecimal(jsonObj2
						.getDouble("turnoverVolume") / 1000000).setScale(2,
						BigDecimal.ROUND_HALF_DOWN).doubleValue();
				if (volume > highVolume)
					highVolume = volume;// 获得最高成交量
				tpBean.setVolume(volume);
				// The averaged volumes are divided by 100 and cut to whole numbers, so 12399
				// becomes 123.
				tpBean.setVolume5((int) (jsonObj2
						.getDouble("turnoverVolumeFive") / 100));
				tpBean.setVolume10((int) (jsonObj2
						.getDouble("turnoverVolumeTen") / 100));
				tpBean.setVolume30((int) (jsonObj2
						.getDouble("turnoverVolumeThirty") / 100));

				// Inserting at index 0 reverses the order: entries A, B, C are stored as C, B, A.
				list.add(0, tpBean); // 倒序添加
			}
			timeShareBean.setList(list);
			timeShareBean.setHighVolume(highVolume);// 设置成交量
			timeShareBean.setHighPrice(highPrice);// 设置k线高点价格
			timeShareBean.setLowPrice(lowPrice);// 设置k线低点价格
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return timeShareBean;
	}

	// 调用WebService，返回结果的第一个属性，出错时返回空串
	private static String getWebServiceData(String namespace, String url,
			String method, List<NameValuePair> param) {
		// Same SOAP set-up as getFlexWebServiceData but with a 10000 ms timeout and no extra in4;
		// building the request is inside the try too, so any failure returns an empty string.
		String result = "";
		try {
		SoapObject rpc = new SoapObject(namespace, method);

		for (int i = 0; i < param.size(); i++) {
			rpc.addProperty(param.get(i).getName(), param.get(i).getValue());
		}

		SoapSerializationEnvelope soapenvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		soapenvelope.bodyOut = rpc;
		soapenvelope.dotNet = true;
		soapenvelope.setOutputSoapObject(rpc);

		
			HttpTransportSE ht = new HttpTransportSE(url, 10000);
			ht.debug = true;
			ht.call(namespace + "#" + method, soapenvelope);
			result = ((SoapObject) soapenvelope.bodyIn).getProperty(0).toString();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * Each element must be an array; columns 0 to 2, 4 to 7, 11 to 16, 18 and 19 are read, and a
	 * missing column gives an empty string, 0 for the timestamp, or "CMSTOP" for the source. An
	 * empty or bad input returns the rows parsed before the error, possibly none.
	 */
	private static List<BulletinBean> stockBulletin(String json) {// 解析新闻、公告列表
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray jsonArray2 = (JSONArray) jsonArray.opt(i);

				BulletinBean bean = new BulletinBean();
				bean.setId(jsonArray2.optString(0));
				bean.setTitle(jsonArray2.optString(1));
				bean.setPubtime(jsonArray2.optString(2));
				bean.setTimestamp(jsonArray2.optLong(4));
				bean.setValidate(jsonArray2.optString(5));
				bean.setMonth(jsonArray2.optString(6));
				bean.setDay(jsonArray2.optString(7));
				bean.setFrom(jsonArray2.optString(11));
				bean.setUrl(jsonArray2.optString(12));
				bean.setStockAbbr(jsonArray2.optString(13));
				bean.setType(jsonArray2.optString(14));
				bean.setReply(jsonArray2.optString(15));
				bean.setPage(jsonArray2.optString(16));
				bean.setAbstract(jsonArray2.optString(18));
				bean.setFromsource(jsonArray2.optString(19, "CMSTOP"));

				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Time changes reported by KLineView are accepted and ignored.
	 */
	@Override
	public void onTimeChanged(TimePointBean timePointBean) {
	}
	@Override
	public void onRefresh() {// 下拉刷新的实现,间接调用mHandler.sendEmptyMessage(0); mHandler处理界面
		// Refresh needs both an active connection and an empty "NetWork_State" preference;
		// otherwise the indicator is completed at once and the network banner appears.
		netState = sp.getString("NetWork_State", "");
		if (NetWork.checkActiveNetwork(this) && netState.equalsIgnoreCase("")) {// 网络判断
			pdlv.setMore(true);
			// A full reload, so getStockNews resets the list to page 1 and message 0 rebuilds the
			// adapter.
			new Thread(StockDetailDataTasks).start();// 网络访问放在子线程处理
		} else {		
			pdlv.onRefreshComplete();
			showNoNetWork();
		}
	}

	@Override
	public void onLoadMore() {// 上拉加载更多
		netState = sp.getString("NetWork_State", "");
		if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {
			// At most one GetMoreTask runs at a time; a request during a running task just
			// completes the load-more indicator.
			if (mGetMoreTask != null && mGetMoreTask.getStatus() == GetMoreTask.Status.RUNNING) {
				pdlv.onLoadMoreComplete();
			} else {
				mGetMoreTask = new GetMoreTask();
				mGetMoreTask.execute();
			}
		} else {
			pdlv.onRefreshComplete();
			showNoNetWork();
			pdlv.onLoadMoreComplete();
		}
	}

	// 获取服务器数据及其他操作
	class GetMoreTask extends AsyncTask<Void, Integer, List<BulletinBean>> {
		/**
		 * Reads selectCol on the background thread; for 3 it returns null without a request,
		 * otherwise it asks for the next page with the same parameters as getStockNews.
		 */
		@Override
		protected List<BulletinBean> doInBackground(Void... params) {// 由onLoadMore()调用
			try {
				// 异步处理所用的是doInBackground(Void...),而主线程中不能进行网络操作
				switch (selectCol) {
				case 3:
					 break;
				default:
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("in0",String.valueOf(selectCol == 0 ? 0 : 1)));
					param.add(new BasicNameValuePair("in1",stock_code));
					param.add(new BasicNameValuePair("in2","0"));
					param.add(new BasicNameValuePair("in3","15"));
					// page is incremented before the request, so the counter moves on even when
					// the request fails.
					param.add(new BasicNameValuePair("in4",String.valueOf(++page)));// 下一页
					String result = getWebServiceData(NAMESPACE_STOCKDETAIL, URL_STOCKDETAIL, METHOD_STOCKNEWS, param);
					return stockBulletin(result);				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<BulletinBean> result) {// doInBackground()中的return result到这里
			// The new rows are appended to list_news, which the current StockDetailAdapter wraps,
			// so notifying it shows them without a new adapter.
			if (result != null && result.size() > 0) {
				if (selectCol != 3)
					list_news.addAll(result);
				stockdetailAdapter.notifyDataSetChanged();

				// A full page of 15 keeps load-more on, while 7 rows or an empty or failed result
				// marks the last page.
				if (result.size() < 15) {
					pdlv.setMore(false);
				} else {
					pdlv.setMore(true);
				}
			} else {
				pdlv.setMore(false);
			}
			pdlv.onLoadMoreComplete();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Read once per click; each chart button sets klineTypeString and swaps the visible chart
		// before FsAndKlineDataTasks reads that field on its thread.
		netState = sp.getString("NetWork_State", "");
		switch (v.getId()) {
		case R.id.btn_stock_detail_fs:
				klineTypeString = "01";
				lineView.setVisibility(View.VISIBLE);
				kLineView.setVisibility(View.GONE);
				// 设置按钮状态
				btn_stock_detail_fs.setSelected(true);
				btn_stock_detail_rk.setSelected(false);
				btn_stock_detail_zk.setSelected(false);
				btn_stock_detail_yk.setSelected(false);
			// The new button state and chart view are shown even without a connection; only the
			// download is skipped.
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(FsAndKlineDataTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		case R.id.btn_stock_detail_rk:
				klineTypeString = "02";
				lineView.setVisibility(View.GONE);
				kLineView.setVisibility(View.VISIBLE);
				btn_stock_detail_fs.setSelected(false);
				btn_stock_detail_rk.setSelected(true);
				btn_stock_detail_zk.setSelected(false);
				btn_stock_detail_yk.setSelected(false);
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(FsAndKlineDataTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		case R.id.btn_stock_detail_zk:
				klineTypeString = "03";
				lineView.setVisibility(View.GONE);
				kLineView.setVisibility(View.VISIBLE);
				btn_stock_detail_fs.setSelected(false);
				btn_stock_detail_rk.setSelected(false);
				btn_stock_detail_zk.setSelected(true);
				btn_stock_detail_yk.setSelected(false);
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(FsAndKlineDataTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		case R.id.btn_stock_detail_yk:
				klineTypeString = "04";
				lineView.setVisibility(View.GONE);
				kLineView.setVisibility(View.VISIBLE);
				btn_stock_detail_fs.setSelected(false);
				btn_stock_detail_rk.setSelected(false);
				btn_stock_detail_zk.setSelected(false);
				btn_stock_detail_yk.setSelected(true);
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(FsAndKlineDataTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		// The tab buttons set selectCol before StockNewsTasks starts, because getStockNews sends
		// it as in0 and row taps use it to choose PDF or article.
		case R.id.btn_stock_detail_xw:
			selectCol = 0;
			btn_stock_detail_gg.setSelected(false);
			btn_stock_detail_xw.setSelected(true);
			btn_stock_detail_f10.setSelected(false);
			pdlv.setMore(true);
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(StockNewsTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		case R.id.btn_stock_detail_gg:
			selectCol = 1;
			btn_stock_detail_gg.setSelected(true);
			btn_stock_detail_xw.setSelected(false);
			btn_stock_detail_f10.setSelected(false);
			pdlv.setMore(true);
			if (NetWork.checkActiveNetwork(StockDetailActivity.this) && netState.equalsIgnoreCase("")) {// 网络判断
				progressDialog.show();
				new Thread(StockNewsTasks).start();
			} else {
				showNoNetWork();
			}
			break;
		// The financial report opens in FtenActivity instead of being loaded into this list.
		case R.id.btn_stock_detail_f10:
			Intent intent2 = new Intent(this, FtenActivity.class);
			intent2.putExtra("stock_name", stock_name);
			intent2.putExtra("stock_code", stock_code);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Has the public single-View signature that a layout's onClick attribute needs.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * If valueArray is still null the exception is caught and the landscape screen opens without
	 * the "market_value" extra.
	 */
	public void goLandscape(View v) {// 切换至横屏
		Intent intent = new Intent(this, LandScapeActivity.class);
		intent.putExtra(CODE, stock_code);
		intent.putExtra(NAME, stock_name);
		try {
			intent.putExtra("market_value", getFormatString(valueArray.getString(10), "--"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	// 按万亿、亿、万换算并保留2位小数，bit为除数
	private String getFormatString(String str_org, String unit,
			String str_default, int bit) {
		// Null or empty input, a divisor of 0 or less, or a value that fails to parse returns
		// str_default; otherwise the value divided by bit gets two decimals and the scale word 万亿,
		// 亿 or 万 for at least 1e12, 1e8 or 1e4, then the unit, so "350000000" with "元" gives
		// "3.50亿元".
		if (!TextUtils.isEmpty(str_org)) {
			Float f_org = 0.0f;
			if (bit > 0) {
				try {
					// Float keeps about seven significant digits, so the last digits of very large
					// values are lost before scaling.
					f_org = Float.valueOf(str_org) / bit;
					if (f_org >= 1000000000000f) {
						str_default = String.format(
								"%.2f万亿",
								f_org / 1000000000000f) + unit;
					} else if (f_org >= 100000000) {
						str_default = String.format(
								"%.2f亿", f_org / 100000000) + unit;
					} else if (f_org >= 10000) {
						str_default = String.format("%.2f万",
								f_org / 10000) + unit;
					} else {
						str_default = String.format("%.2f", f_org)
								+ unit;
					}
				} catch (Exception e) {
				}
			}
		}
		return str_default;
	}
	
	private String getFormatStringForPrice(String str){
		// Two decimals in the default locale, so "12.3" gives "12.30"; empty or null gives "--",
		// and text that is not a number throws to the caller.
		if(!TextUtils.isEmpty(str)){
			return String.format(Locale.getDefault(), "%.2f", Float.valueOf(str));
		}else{
			return "--";
		}
	}

	/**
	 * Divisor 1 and no unit: only the 万亿, 亿 or 万 scaling applies.
	 */
	private String getFormatString(String str_org, String str_default) {
		return getFormatString(str_org, "", str_default, 1);
	}

	private String getFormatString(String str_org, String unit,	String str_default) {
		return getFormatString(str_org, unit, str_default, 1);
	}

	/**
	 * Created during activity construction on the main thread, so every message runs there: 0 full
	 * refresh, 1 news list, 2 table, 3 chart only, 4 quote and chart, 5 hide banner.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setStockDetail_and_drawLineAndKLinePic();
				// Items[8] is filled by getStockF10_caiwu in StockDetailDataTasks; without a
				// figure the label stays unchanged.
				if (!TextUtils.isEmpty(items[8])) stock_detail_tv99.setText(items[8].replaceAll("元", ""));
				// The chart is chosen by the current klineTypeString, not by the kind of data the
				// thread fetched.
				if (klineTypeString.equals("01")) {
					if (timeShareBean.getList() != null
							&& timeShareBean.getList().size() > 0) {
						lineView.setData(timeShareBean);
					}
				} else {
					if (timeShareBean_k.getList() != null
							&& timeShareBean_k.getList().size() > 0) {
						kLineView.setData(timeShareBean_k);
					}
				}

				// A new adapter is built on every message, wrapping list_f10 for selectCol 2 and
				// list_news otherwise.
				if (selectCol == 2) {
					if (list_f10 != null && list_f10.size() > 0) {
						stockdetailAdapter = new StockDetailAdapter<String[]>(list_f10);
						lv_home.setAdapter(stockdetailAdapter);
					}
				} else {
					if (list_news != null) {
						stockdetailAdapter = new StockDetailAdapter<BulletinBean>(list_news);
						lv_home.setAdapter(stockdetailAdapter);
					}
				}
				// Ends the pull-down indicator that onRefresh started; the dialog is closed only
				// if it is showing.
				pdlv.onRefreshComplete();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 1:
				// An empty result empties the list: a tab shows only its own rows.
				if (list_news != null) {
					stockdetailAdapter = new StockDetailAdapter<BulletinBean>(list_news);
					lv_home.setAdapter(stockdetailAdapter);
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// The table appears only when getSockF10 has placed the items array in list_f10.
			case 2:
				if (list_f10 != null && list_f10.size() > 0) {
					stockdetailAdapter = new StockDetailAdapter<String[]>(list_f10);
					lv_home.setAdapter(stockdetailAdapter);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 3:
				if (klineTypeString.equals("01")) {
					if (timeShareBean.getList() != null && timeShareBean.getList().size() > 0) {
						lineView.setData(timeShareBean);
					}
				} else {
					if (timeShareBean_k.getList() != null && timeShareBean_k.getList().size() > 0) {
						kLineView.setData(timeShareBean_k);
					}
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Same as message 0 without the header figure and the list, so a broadcast refresh
			// leaves the list untouched.
			case 4:
				setStockDetail_and_drawLineAndKLinePic();
				if (klineTypeString.equals("01")) {
					if (timeShareBean.getList() != null
							&& timeShareBean.getList().size() > 0) {
						lineView.setData(timeShareBean);
					}
				} else {
					if (timeShareBean_k.getList() != null
							&& timeShareBean_k.getList().size() > 0) {
						kLineView.setData(timeShareBean_k);
					}
				}
				pdlv.onRefreshComplete();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 5:
				ly_network.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// Runs after every message, moving the list back to the position PullDownListView
			// saved after the adapter swap.
			lv_home.setSelectionFromTop(pdlv.last_item, pdlv.last_top);// 保留位置

		}
	};

	/**
	 * This fetches quote, 每股净资产 (caiwu), news and chart in sequence, then sends a single
	 * message 0, so header, chart and list update together.
	 */
	private Runnable StockDetailDataTasks = new Runnable() {// 详情份异步处理

		@Override
		public void run() {
			// The thread gets a Looper first; quitting it before loop() makes loop() return at
			// once, so the thread ends once the message is sent.
			Looper.prepare();
			getStockData();
			getStockF10_caiwu();
			// Runs before the chart fetch and reads selectCol as it is at that moment.
			getStockNews();
			if (klineTypeString.equals("01")) {
				getStockTrend();
			} else {
				getStockKLine(klineTypeString);
			}
			// One message after all fetches, so the handler sees every field updated together.
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	// 指定刷新
	private Runnable StockRefreshDataTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			// Skips the list fetches, matching message 4, which leaves the list alone.
			getStockData();
			if (klineTypeString.equals("01")) {
				getStockTrend();
			} else {
				getStockKLine(klineTypeString);
			}
			mHandler.sendEmptyMessage(4);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	// 点击
	private Runnable FsAndKlineDataTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			if (klineTypeString.equals("01")) {
				// Only the chart for the current period is fetched and message 3 redraws just that
				// chart.
				getStockTrend();
			} else {
				getStockKLine(klineTypeString);
			}
			mHandler.sendEmptyMessage(3);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	private Runnable StockNewsTasks = new Runnable() {// 新闻和公告异步处理

		@Override
		public void run() {
			Looper.prepare();
			// Reloads page 1 for the current tab and sends message 1 to swap in the new list.
			getStockNews();
			mHandler.sendEmptyMessage(1);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	private Runnable StockF10Tasks = new Runnable() {// F10异步处理

		@Override
		public void run() {
			Looper.prepare();
			// Runs the three table fetches and sends message 2 to show the table.
			getSockF10();
			mHandler.sendEmptyMessage(2);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * Opens an announcement PDF: the location comes from the bean's month, day and id, a copy
	 * already saved under "stcn/" in external storage opens at once, otherwise pdfTasks downloads
	 * it behind the progress dialog.
	 */
	private class PDFBulletinOnClickListener implements OnClickListener {// PDF下载

		BulletinBean bean = null;

		public PDFBulletinOnClickListener(BulletinBean b) {
			bean = b;
		}

		public void onClick(View arg0) {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			final State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();// 获取网络连接状态
			try {
				pdf_bulletinid = bean.getId();
				pdf_url = "http://xinpi.taldaro.com/finalpage/" + bean.getMonth() + "/" + bean.getDay() + "/"
						+ bean.getId() + ".PDF";
			} catch (Exception e) {
				e.printStackTrace();
			}
			FileUtils fileUtils = new FileUtils();
			// 判断文件是否存在
			String filename = "stcn/" + pdf_bulletinid + ".PDF";

			// The existence check and the path opened both use "stcn/" plus the bulletin id plus
			// ".PDF".
			if (fileUtils.isFileExist(filename)) {// 直接打开
				String SDPATH = Environment.getExternalStorageDirectory() + "/";
				File f = new File(SDPATH + "stcn/" + pdf_bulletinid + ".PDF");

				showPDF(f);
			} else {
				progressDialog.show();
				new Thread(pdfTasks).start();// 启动新线程
			}
		}

	}

	/**
	 * Shared by the row listener, the PDF click listener, pdfTasks and mHandler2, which read them
	 * when they run, so they refer to the latest click.
	 */
	private String pdf_url, pdf_bulletinid;

	private Runnable pdfTasks = new Runnable() {// pdf下载

		@Override
		public void run() {
			Looper.prepare();
			int result = -1;

			HttpDownLoader downLoader = new HttpDownLoader();

			// The download result goes into arg1 of message 2; mHandler2 treats -1 as failure and
			// 0 or 1 as success.
			result = downLoader.downFile(pdf_url, "stcn/", pdf_bulletinid + ".PDF");
			Message msg = mHandler2.obtainMessage();
			msg.arg1 = result;
			msg.what = 2;
			mHandler2.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	/**
	 * Message 0 closes the toast left by watchlist clicks; message 2 handles a finished PDF
	 * download.
	 */
	final Handler mHandler2 = new Handler() {// PDF处理
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The current message is no longer queued while it is handled, so a pending
				// message 0 means a later click, which then does the cancel.
				if (toast != null && !hasMessages(0)) {
					toast.cancel();
				}
				break;
			case 2:
				String SDPATH = Environment.getExternalStorageDirectory() + "/";
				final File f = new File(SDPATH + "stcn/" + pdf_bulletinid + ".PDF");
				switch (msg.arg1) {
				case -1:// 下载出错
					Toast error = Toast.makeText(StockDetailActivity.this, "下载出错,目前只支持SD卡下载", Toast.LENGTH_SHORT);
					error.show();
					// A failed download deletes any partial file, so the next tap does not open it
					// as a cached copy.
					if (f.exists()) {
						f.delete();
					}
					break;
				case 0:
				case 1:
					showPDF(f);
					break;
				}
				removeCallbacks(pdfTasks);
				break;
			}
		}
	};

	/**
	 * Sends a file URI with ACTION_VIEW straight to PdfViewerActivity and closes the progress
	 * dialog shown before the download.
	 */
	private void showPDF(final File f) {// 启动PDF Activity
		Uri path = Uri.fromFile(f);
		Intent intent = new Intent(Intent.ACTION_VIEW, path);
		intent.setClass(this, PdfViewerActivity.class);
		startActivity(intent);
		progressDialog.dismiss();
	}
}
