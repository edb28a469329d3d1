/*
 * Shows one news category as a pull-to-refresh list. Every type gets a search header, and some
 * types add one more header chosen by the TYPE argument: a slide pager (TYPE_YAOWEN), a refresh
 * bar (TYPE_KUAIXUN), three index quote tiles with expandable rise and drop grids (TYPE_GUPIAO),
 * or a video banner (TYPE_SHIPIN). onCreateView builds the view once, initUI maps the type to a
 * category id, and mTasks loads data on a worker thread, falling back to cached JSON, then posts
 * message 0 to mHandler. mHandler then binds the list and fills the header on the UI thread.
 * Pulling up appends further pages through GetNewsTask. list_news, page and the price lists are
 * written by background code and read by mHandler after message 0.
 */
package com.taldaro.newmedia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taldaro.newmedia.activity.IndexDetailActivity;
import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.activity.SearchNewsActivity;
import com.taldaro.newmedia.activity.VedioActivity;
import com.taldaro.newmedia.adapter.MyViewPagerAdapter;
import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.PriceStock;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.MyViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a single rootView for its lifetime, so a later onCreateView reuses the loaded view instead
 * of reloading it.
 */
public class NewsListFragment extends Fragment {

	/**
	 * Taken from the activity on first creation and used by every header builder and by the expand
	 * grid cells.
	 */
	private LayoutInflater inflater;
	private View rootView;
	private ListView listView;

	/**
	 * Banner shown by showNetWorkState and hidden by message 1 three seconds later; tapping it
	 * opens the wireless settings screen.
	 */
	private LinearLayout ly_network;
	/**
	 * Error panel with a retry button, shown when the network is missing or a full load ends with
	 * no rows.
	 */
	private View netWorkError;
	private TextView tv_no_net;
	private SharedPreferences sp;
	/**
	 * Read from the "NetWork_State" preference; pull refreshes go ahead only while it is empty,
	 * and any other value shows the network banner instead.
	 */
	private String netState;

	private View list_empty;

	/**
	 * Called by the retry button after it re-adds the headers. With a network it hides the error
	 * panel and restarts the full load; without one it shows the panel and removes those headers
	 * again, so each header is never attached twice across repeated retries.
	 */
	protected void detectNetWork() {
		if (NetWork.checkActiveNetwork(getActivity())) {
			netWorkError.setVisibility(View.GONE);
			new Thread(mTasks).start();
		} else {
			ToastUtil.showToast(getActivity(), getText(R.string.setNetwork));
			if (netWorkError.getVisibility() == View.GONE) {
				netWorkError.setVisibility(View.VISIBLE);
			}
			// Undoes the adds made in the retry click, matching the header set removed by mHandler
			// when a load is empty.
			listView.removeHeaderView(header_search);
			switch (type) {
			case TYPE_YAOWEN:
				listView.removeHeaderView(header_news);
				break;
			case TYPE_KUAIXUN:
				listView.removeHeaderView(header_kuaixun);
				break;
			case TYPE_GUPIAO:
				listView.removeHeaderView(header_index);
				break;
			case TYPE_SHIPIN:
				listView.removeHeaderView(header_video);
				break;
			default:
				break;
			}
			progressDialog.dismiss();
		}
	}

	private CustomProgressDialog progressDialog;
	private PullToRefreshListView pdlv = null;
	private NewsAdapter nAdapter;
	/**
	 * Rows shown in the list. mTasks replaces this list object on each full load, while
	 * GetNewsTask appends to it for the next page.
	 */
	private List<BulletinBean> list_news;
	/**
	 * Pager items for TYPE_YAOWEN; addNewsHeader resets it to an empty list and mTasks replaces it
	 * with fetched or cached items.
	 */
	private List<BulletinBean> list_slide_news;
	/**
	 * Video items for TYPE_SHIPIN; only the first one is shown, in the banner.
	 */
	private List<BulletinBean> list_header_video;
	public static final int HTTP_REQUEST_ERROR = 0;
	public static final int HTTP_REQUEST_SUCCESS = -1;
	public static final String TYPE = "type";
	public static final String KEY_TITLE = "title";
	/**
	 * Values of the TYPE argument. initUI maps them to category ids: 0 to 5, 1 to 6, 2 to 7, 3 to
	 * 8 and 5 to 24.
	 */
	public static final int TYPE_YAOWEN = 0;
	public static final int TYPE_KUAIXUN = 1;
	public static final int TYPE_GUPIAO = 2;
	public static final int TYPE_GONGSI = 3;
	public static final int TYPE_SHIPIN = 5;
	private int type;
	private ArrayAdapter<String> adapter;
	private View header_search;
	private View header_news;
	private MyViewPager vp_news;
	private LinearLayout layout_dots;
	private TextView slide_title;
	private View header_kuaixun;
	private ImageButton btn_refresh;
	private View header_index;
	/**
	 * Quote tiles in the order SH, SZ, GEM; refreshIndexPrice writes price row i into tile i.
	 */
	private View[] stockViews = new View[3];

	/**
	 * Category id passed to the news list request and used in the cache file name, for example
	 * "index_list_5_1" for catId 5.
	 */
	private int catId;
	private int lastItem = 0;
	/**
	 * One-based page number. Pull-down and the TYPE_KUAIXUN refresh reset it to 1; pull-up
	 * advances it only when rows already exist.
	 */
	private int page = 1;
	private boolean isLoadingMore = false;
	private AtomicInteger what = new AtomicInteger(0);
	private boolean isContinue = true;

	private ImageView img_video_header;
	private View header_video;
	
	private static String title;

	/**
	 * A bundle without TYPE yields TYPE_YAOWEN, because onCreateView reads it with that default.
	 */
	public static NewsListFragment newInstance(Bundle args) {
		NewsListFragment f = new NewsListFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Only the first call inflates the layout, wires retry, builds the headers and starts the
	 * first load. Later calls just detach the cached view from its old parent and return it, and
	 * the preferences handle is fetched again each time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("com.taldaro.newmedia",
				Context.MODE_PRIVATE);
		// A view can have only one parent, so returning it while still attached would make the
		// container's addView fail.
		if (null != rootView) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (null != parent) {
				parent.removeView(rootView);
			}
		} else {
			this.inflater = getActivity().getLayoutInflater();
			rootView = inflater.inflate(R.layout.layout_listview, container,
					false);

			type = getArguments().getInt(TYPE, TYPE_YAOWEN);

			netWorkError = rootView.findViewById(R.id.netWorkError);
			TextView tv_retry = (TextView) netWorkError
					.findViewById(R.id.tv_retry);
			// Retry first restores the search header and the type header removed when the error
			// panel appeared, then lets detectNetWork either reload or take them off again.
			tv_retry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// reload content
					listView.addHeaderView(header_search);
					switch (type) {
					case TYPE_YAOWEN:
						listView.addHeaderView(header_news);
						break;
					case TYPE_KUAIXUN:
						listView.addHeaderView(header_kuaixun);
						break;
					case TYPE_GUPIAO:
						listView.addHeaderView(header_index);
						break;
					case TYPE_SHIPIN:
						listView.addHeaderView(header_video);
						break;
					default:
						break;
					}
					detectNetWork();
				}
			});
			// initUI must run before the load starts, because mTasks reads catId and mHandler
			// needs listView and the headers it creates.
			initUI(rootView);

			new Thread(mTasks).start();
		}
		return rootView;
	}

	/**
	 * Filled by getIndexPrice off the UI thread and drawn into the quote tiles by
	 * refreshIndexPrice.
	 */
	private List<PriceStock> price_indexs;
	/**
	 * list_zdf1 and list_zdf2 hold the name and rate rows from the HY_SQL_ZDF and HY_SQL_ZDF2
	 * requests, shown in red and green in the expand grids.
	 */
	private List<PriceStock> list_zdf1;
	private List<PriceStock> list_zdf2;

	/**
	 * The lists are allocated first and listView is obtained before any add*Header call, since
	 * each of those calls attaches a header to listView.
	 */
	private void initUI(View v) {
		list_news = new ArrayList<BulletinBean>();
		price_indexs = new ArrayList<PriceStock>();
		list_zdf1 = new ArrayList<PriceStock>();
		list_zdf2 = new ArrayList<PriceStock>();

		pdlv = (PullToRefreshListView) v.findViewById(R.id.pulldownview);
		// Proxy (false, true) affects only the bottom loading layout used by pull-up; proxy (true,
		// false) below affects only the top one.
		pdlv.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		pdlv.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
		pdlv.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");

		// The last-updated text is set once, to the date, time and year when the UI is built.
		String label = DateUtils.formatDateTime(getActivity(),
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_YEAR);
		pdlv.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(
				"更新于：" + label);

		pdlv.setOnRefreshListener(new MyOnRefreshListener2(pdlv));

		listView = pdlv.getRefreshableView();

		registerForContextMenu(listView);

		// Shown during the first load and dismissed by mTasks, GetNewsTask or detectNetWork, or at
		// once for TYPE_KUAIXUN.
		progressDialog = new CustomProgressDialog(getActivity());
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else {
			progressDialog.show();
		}

		sqlService = new SqlService(getActivity());

		// Added before the type header so the search box sits above it.
		addSearchHeader();

		switch (type) {
		case TYPE_YAOWEN:
			catId = 5;
			addNewsHeader();
			break;

		case TYPE_KUAIXUN:
			// For this type the dialog is closed straight away, so the first load runs without it.
			progressDialog.dismiss();
			catId = 6;
			addKuaixunHeader();
			break;

		case TYPE_GUPIAO:
			catId = 7;
			addIndexHeader();
			break;

		// TYPE_GONGSI gets only the search header.
		case TYPE_GONGSI:
			catId = 8;
			break;
			
		case TYPE_SHIPIN:
			catId = 24;
			addVideoHeader();
			break;

		default:
			break;
		}

		ly_network = (LinearLayout) v.findViewById(R.id.ly_network);
		// Opens the system wireless settings with request code 1.
		ly_network.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS), 1);
			}
		});

	}

	private LinearLayout ly_search_container;

	/**
	 * Built once, guarded by the null check, and added to the list; its search box stays hidden
	 * until the first pull-down shows it.
	 */
	private void addSearchHeader() {
		if (null == header_search) {
			header_search = inflater.inflate(R.layout.item_search_news, null);
			ly_search_container = (LinearLayout) header_search
					.findViewById(R.id.ly_search_container);
			ly_search_container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(),
							SearchNewsActivity.class));
				}
			});
			listView.addHeaderView(header_search);
			ly_search_container.setVisibility(View.GONE);
		}
	}

	/**
	 * The header view is built once, but each call resets list_slide_news and adds the header
	 * again. It is called from initUI and from pull-down when the pager is not shown. The pager is
	 * half the screen width tall, so on a 1080-pixel-wide screen it is 540 pixels high.
	 */
	private void addNewsHeader() {
		if (null == header_news) {
			header_news = inflater.inflate(R.layout.list_header_news, null);

			vp_news = (MyViewPager) header_news.findViewById(R.id.vp_news);
			LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			lp.height = dm.widthPixels / 2;

			vp_news.setLayoutParams(lp);

			slide_title = (TextView) header_news.findViewById(R.id.tv_title);
			layout_dots = (LinearLayout) header_news
					.findViewById(R.id.LinearLayout_dots);
		}
		// With an empty list, setSlideNews does nothing until mTasks supplies items.
		list_slide_news = new ArrayList<BulletinBean>();
		listView.addHeaderView(header_news);
	}
	/**
	 * Builds the banner once, with the same 2:1 sizing as the news pager. The shared slide_title
	 * field is pointed at this header's title, which stays invisible until setVideoHeader has an
	 * item.
	 */
	private void addVideoHeader() {
		if (null == header_video) {
			header_video = inflater.inflate(R.layout.list_header_video, null);
            
			img_video_header = (ImageView) header_video.findViewById(R.id.img_video_header);
			LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			lp.height = dm.widthPixels / 2;

			img_video_header.setLayoutParams(lp);

			slide_title = (TextView) header_video.findViewById(R.id.tv_title);
			slide_title.setVisibility(View.INVISIBLE);
		}
		list_header_video = new ArrayList<BulletinBean>();
        listView.addHeaderView(header_video);
	}
	/**
	 * Has no null guard, so every call inflates and adds a new header; initUI is its only caller.
	 */
	private void addKuaixunHeader() {
		header_kuaixun = inflater.inflate(R.layout.list_header_kuaixun, null);
		btn_refresh = (ImageButton) header_kuaixun
				.findViewById(R.id.btn_refresh);
		TextView tv_refresh = (TextView) header_kuaixun
				.findViewById(R.id.tv_refresh);
		// Spins the button at 500 ms per turn, linearly, with the pivot slightly below centre,
		// then reloads from page 1; mHandler clears the animation when message 0 arrives.
		btn_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RotateAnimation anim = new RotateAnimation(0, 359,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
						0.55f);
				anim.setDuration(500);
				anim.setRepeatCount(RotateAnimation.INFINITE);
				anim.setInterpolator(new LinearInterpolator());
				btn_refresh.startAnimation(anim);
				page = 1;
				new Thread(mTasks).start();
			}
		});
		// The text variant spins the same button at 1000 ms per turn around its centre, with the
		// default interpolator, and also reloads from page 1.
		tv_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RotateAnimation anim = new RotateAnimation(0, 359,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
						0.5f);
				anim.setDuration(1000);
				anim.setRepeatCount(RotateAnimation.INFINITE);

				btn_refresh.startAnimation(anim);
				page = 1;
				new Thread(mTasks).start();
			}
		});
		listView.addHeaderView(header_kuaixun);
	}

	/**
	 * Shows the first video item only. The placeholder is drawn first, then a locally cached
	 * bitmap, or a download is started. The view's tag holds the image URL so DownloadImageTask
	 * can check the view still wants that image.
	 */
	private void setVideoHeader() {
		if (list_header_video.size() > 0) {
			final BulletinBean bean = list_header_video.get(0);
			slide_title.setVisibility(View.VISIBLE);
			slide_title.setText("   "+bean.getTitle());
			img_video_header.setScaleType(ScaleType.CENTER_CROP);
			img_video_header.setImageResource(R.drawable.loading_placeholder_big);
			img_video_header.setTag(bean.getImage());
			Bitmap bitmap=LocalCache.getLocalBitmap(bean.getImage());
			if(bitmap==null){
				DownloadImageTask task=new DownloadImageTask(img_video_header,bean.getImage());
				task.execute();
			}else{
				img_video_header.setImageBitmap(bitmap);
			}
			
			img_video_header.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),VedioActivity.class);
					intent.putExtra("data", bean);
					startActivity(intent);
				}
			});
		}
	}
	
	private List<View>slide_news;
	/**
	 * Rebuilds one page and one dot per slide item, so dot i always matches page i, which
	 * onPageSelected relies on. With no items, the old pager and dots are left as they were.
	 */
	private void setSlideNews(){
		if(list_slide_news.size()>0){
			// Clearing the dots first keeps repeated loads from piling up indicators.
			layout_dots.removeAllViews();
			slide_news= new ArrayList<View>();
			for(final BulletinBean bean:list_slide_news){
				ImageView imageview=new ImageView(getActivity());
				imageview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				imageview.setScaleType(ScaleType.CENTER_CROP);
				imageview.setImageResource(R.drawable.loading_placeholder_big);
				imageview.setTag(bean.getImage());
				Bitmap bitmap=LocalCache.getLocalBitmap(bean.getImage());
				if(bitmap==null){
					DownloadImageTask task=new DownloadImageTask(imageview,bean.getImage());
					task.execute();
				}else{
					imageview.setImageBitmap(bitmap);
				}
				imageview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getActivity(),NewsDetailActivity.class);
						intent.putExtra("data", bean);
						intent.putExtra("type", NewsDetailActivity.CMSTOP);
						startActivity(intent);
					}
				});
				slide_news.add(imageview);
				
				// Its look follows setSelected, which the page listener toggles.
				ImageView btn=new ImageView(getActivity());
				btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				btn.setImageResource(R.drawable.page_indicator_bg);
				btn.setPadding(5, 0, 5, 0);
				layout_dots.addView(btn);
			}
			
			// Starts on page 0 with dot 0 selected and the first item's title shown.
			if(slide_news.size()>0){
				vp_news.setAdapter(new MyViewPagerAdapter(slide_news));
				vp_news.setOnPageChangeListener(new MyOnPageChangeListener());
				layout_dots.getChildAt(0).setSelected(true);
				slide_title.setText(list_slide_news.get(0).getTitle());
				vp_news.setCurrentItem(0);
			}
		}
	}
	/**
	 * Sets up three quote tiles, each opening IndexDetailActivity with its name, index code and
	 * market code: 000001 with market 002, 399001 with market 001, and 399006 with market 001. The
	 * tiles start gray until refreshIndexPrice colours them.
	 */
	private void addIndexHeader() {
		header_index = inflater.inflate(R.layout.list_header_index, null);
		final LinearLayout layout_expand = (LinearLayout) header_index
				.findViewById(R.id.layout_expand);
		listView.addHeaderView(header_index);

		View includeView = header_index.findViewById(R.id.in1);
		includeView.setBackgroundResource(R.drawable.bg_quote_gray);
		includeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),IndexDetailActivity.class);
				intent.putExtra("index_name", getString(R.string.stock_sh));
				intent.putExtra("index_code", "000001");
				intent.putExtra("market_code", "002");
				startActivity(intent);
			}
		});
		TextView tv_stock_name = (TextView) includeView
				.findViewById(R.id.tv_stock_name);
		tv_stock_name.setText(R.string.stock_sh);
		stockViews[0] = includeView;

		includeView = header_index.findViewById(R.id.in2);
		includeView.setBackgroundResource(R.drawable.bg_quote_gray);
		includeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),IndexDetailActivity.class);
				intent.putExtra("index_name", getString(R.string.stock_sz));
				intent.putExtra("index_code", "399001");
				intent.putExtra("market_code", "001");
				startActivity(intent);
			}
		});
		tv_stock_name = (TextView) includeView
				.findViewById(R.id.tv_stock_name);
		tv_stock_name.setText(R.string.stock_sz);
		stockViews[1] = includeView;

		includeView = header_index.findViewById(R.id.in3);
		includeView.setBackgroundResource(R.drawable.bg_quote_gray);
		includeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),IndexDetailActivity.class);
				intent.putExtra("index_name", getString(R.string.stock_gem));
				intent.putExtra("index_code", "399006");
				intent.putExtra("market_code", "001");
				startActivity(intent);	
			}
		});
		tv_stock_name = (TextView) includeView
				.findViewById(R.id.tv_stock_name);
		tv_stock_name.setText(R.string.stock_gem);
		stockViews[2] = includeView;

		final ImageButton btn_expand = (ImageButton) header_index
				.findViewById(R.id.btn_expand);
		header_rise = (GridLayout) header_index.findViewById(R.id.header_rise);
		header_drop = (GridLayout) header_index.findViewById(R.id.header_drop);
		// The button's selected state is the open flag. When closed, one cell is built for each
		// rise and drop item and the panel is shown; when open, the grids are emptied and the
		// panel hidden. Cells reflect the lists at click time, so newer data shows only after
		// closing and reopening.
		btn_expand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					layout_expand.setVisibility(View.VISIBLE);

					for (PriceStock bean : list_zdf1) {
						View view = inflater.inflate(R.layout.item_zdf, null);
						TextView tv_title = (TextView) view
								.findViewById(R.id.tv_title);
						TextView tv_rate = (TextView) view
								.findViewById(R.id.tv_rate);
						tv_title.setText(bean.getName());
						// The rate must be a numeric string. The format gives, for example,
						// "+1.50%" for "1.5" and "-0.30%" for "-0.3".
						float rate = Float.valueOf(bean.getRate());
						tv_rate.setText(String.format("%+.2f%%", rate));
						tv_title.setTextColor(Color.RED);
						tv_rate.setTextColor(Color.RED);
						header_rise.addView(view);
						// Set after addView so these params replace the defaults GridLayout gave
						// the cell.
						view.setLayoutParams(getLP());
					}

					ColorStateList csl = getResources().getColorStateList(
							R.color.green);
					for (PriceStock bean : list_zdf2) {
						View view = inflater.inflate(R.layout.item_zdf, null);
						TextView tv_title = (TextView) view
								.findViewById(R.id.tv_title);
						TextView tv_rate = (TextView) view
								.findViewById(R.id.tv_rate);
						tv_title.setText(bean.getName());
						float rate = Float.valueOf(bean.getRate());
						tv_rate.setText(String.format("%+.2f%%", rate));
						tv_title.setTextColor(csl);
						tv_rate.setTextColor(csl);
						header_drop.addView(view);
						view.setLayoutParams(getLP());
					}
				} else {
					header_rise.removeAllViews();
					header_drop.removeAllViews();
					layout_expand.setVisibility(View.GONE);
				}

				v.setSelected(!v.isSelected());
			}
		});
	}

	private GridLayout header_rise;
	private GridLayout header_drop;

	/**
	 * Sizes cells three to a row: each is a third of the window width minus 6 px for its 3 px side
	 * margins. For a width of 1080 that is 354 wide and 2160/11 = 196 high, using integer
	 * division.
	 */
	private GridLayout.LayoutParams getLP() {
		int windows_width = Constant.getWindowsWidth(getActivity());
		GridLayout.LayoutParams gl = new GridLayout.LayoutParams();
		gl.width = windows_width / 3 - 6;
		gl.height = windows_width * 2 / 11;
		gl.leftMargin = 3;
		gl.rightMargin = 3;
		gl.topMargin = 2;
		gl.bottomMargin = 2;

		return gl;
	}

	/**
	 * Pull-down reloads from page 1 through mTasks; pull-up appends the next page through
	 * GetNewsTask.
	 */
	class MyOnRefreshListener2 implements OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The search box is revealed on the first pull-down.
			if (ly_search_container.getVisibility() == View.GONE) {
				ly_search_container.setVisibility(View.VISIBLE);
			}
			netState = sp.getString("NetWork_State", "");
			Log.i("resId", netState);
			// Requires both an active network and an empty stored network state.
			if (NetWork.checkActiveNetwork(getActivity())
					&& netState.equalsIgnoreCase("")) {
				
				// If an empty load removed the news header, the pager is not shown, so the header
				// is added back before reloading.
				if(type==TYPE_YAOWEN){
					if (!vp_news.isShown()) {
						addNewsHeader();
					}
				}
				
				page = 1;
				new Thread(mTasks).start();
			} else {
				// Shows the banner, then has message 2 posted to mHandler, which ends the refresh
				// indicator on the UI thread.
				showNetWorkState();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				};
				new Thread(runnable).start();
			}
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// With no rows, page stays where it is, so the same page is requested again.
			if(list_news.size()>0){
			  page++;
			}
			netState = sp.getString("NetWork_State", "");
			if (NetWork.checkActiveNetwork(getActivity())
					&& netState.equalsIgnoreCase("")) {
				new GetNewsTask(mPtflv).execute();
			} else {
				// Nothing is fetched, so the page advanced above is taken back.
				if(list_news.size()>0){
				  page--;
				}
				showNetWorkState();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				};
				new Thread(runnable).start();
			}
		}
	}

	private SqlService sqlService;

	/**
	 * Created in a field initializer, so it runs on the thread that constructs the fragment.
	 * Message 0 means a full load finished, 1 hides the network banner, and 2 only ends the
	 * refresh indicator.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (list_news.size() > 0) {
					netState = sp.getString("NetWork_State", "");
					if (!netState.equalsIgnoreCase("")) {
						showNetWorkState();
					}

					// Fewer rows than the page size of 15 means there is no next page, so pull-up
					// is disabled. For example, 12 rows allow only pull-from-start.
					if (list_news.size() < 15) {
						pdlv.setMode(Mode.PULL_FROM_START);
					} else {
						pdlv.setMode(Mode.BOTH);
					}
					
					// A new adapter is needed each time because mTasks replaced list_news with a
					// new object; GetNewsTask's notify relies on nAdapter holding the current
					// list.
					nAdapter = new NewsAdapter(getActivity(), list_news,type);
					listView.setAdapter(nAdapter);

					if (type == TYPE_YAOWEN) {
						setSlideNews();
					} else if (type == TYPE_KUAIXUN) {
						btn_refresh.clearAnimation();
						listView.setDivider(null);
					} else if (type == TYPE_GUPIAO) {
						refreshIndexPrice();
					} else if(type==TYPE_SHIPIN){
						setVideoHeader();
					}
					if (netWorkError.getVisibility() == View.VISIBLE) {
						netWorkError.setVisibility(View.GONE);
					}

				} else {
					if (netWorkError.getVisibility() == View.GONE) {
						netWorkError.setVisibility(View.VISIBLE);
					}
					listView.removeHeaderView(header_search);
					
					switch (type) {
					case TYPE_YAOWEN:
						listView.removeHeaderView(header_news);
						break;
					case TYPE_KUAIXUN:
						listView.removeHeaderView(header_kuaixun);
						break;
					case TYPE_GUPIAO:
						listView.removeHeaderView(header_index);
						break;
					case TYPE_SHIPIN:
						listView.removeHeaderView(header_video);
						break;
					default:
						break;
					}
				}
				// Ends the refresh indicator whether or not rows arrived.
				pdlv.onRefreshComplete();
			} else if (msg.what == 1) {
				ly_network.setVisibility(View.GONE);
			} else if (msg.what == 2) {
				pdlv.onRefreshComplete();
			}
		}
	};

	/**
	 * Fetches the current page (page size 15) and appends it to list_news. A null result leaves
	 * the list unchanged, but the dialog and indicator are still closed.
	 */
	class GetNewsTask extends AsyncTask<Void, Integer, List> {

		private PullToRefreshListView mPtrlv;

		public GetNewsTask(PullToRefreshListView ptrlv) {
			mPtrlv = ptrlv;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List doInBackground(Void... arg0) {
			return NetWork.getNewsList(getActivity(), catId, page, 15);
		}

		@Override
		protected void onPostExecute(List result) {
			super.onPostExecute(result);

			if (result != null) {
				list_news.addAll(result);
				// A short page, such as 8 rows, is taken as the last one, so pull-up is turned
				// off.
				if (result.size() < 15) {
					mPtrlv.setMode(Mode.PULL_FROM_START);
				} else {
					mPtrlv.setMode(Mode.BOTH);
				}
				// Before any full load has shown items there is no adapter yet.
				if (nAdapter == null) {
					nAdapter = new NewsAdapter(getActivity(), list_news, type);
					listView.setAdapter(nAdapter);
				}
				nAdapter.notifyDataSetChanged();
			}
			progressDialog.dismiss();
			mPtrlv.onRefreshComplete();
		}

	}

	/**
	 * Each call queues its own hide message for 3000 ms later; the first one to fire hides the
	 * banner.
	 */
	private void showNetWorkState() {
		if (ly_network.getVisibility() == View.GONE) {
			ly_network.setVisibility(View.VISIBLE);
		}
		Message msg = mHandler.obtainMessage(1);
		mHandler.sendMessageDelayed(msg, 3000);
	}

	/**
	 * Worker for full loads. Online, it fetches the current page and, depending on type, the index
	 * prices and rise/drop lists, the video items, or the slide items. If no rows result, it reads
	 * cached JSON instead, using it only when "state" is true. Message 0 is sent last, so mHandler
	 * sees every list already set.
	 */
	private Runnable mTasks = new Runnable() {
		public void run() {
			// This Runnable runs on a plain worker thread; prepare gives that thread its own
			// message queue, which is quit before the loop() at the end, so the thread ends there.
			Looper.prepare();
			if (NetWork.checkActiveNetwork(getActivity())) {
				// The size check below needs this call to return a list.
				list_news = NetWork.getNewsList(getActivity(), catId, page, 15);

				if (type == TYPE_GUPIAO) {
					getIndexPrice();
					getIndexZdf("HY_SQL_ZDF");
					getIndexZdf("HY_SQL_ZDF2");
				}
				if (type == TYPE_SHIPIN) {
					list_header_video = NetWork.getVideoNews(getActivity());
				}
				if (type == TYPE_YAOWEN) {
					list_slide_news = NetWork.getSlideNewsList(getActivity());
				}

			}

			if (list_news.size() == 0) {
				// Only the first page's cache file is consulted, whatever the current page.
				String filename="index_list_" + catId + "_1";
				String cacheListString=LocalCache.getFinalFileCache(filename);
				if (cacheListString != null) {
					try {
						JSONObject jsonobject = new JSONObject(cacheListString);
						// getBoolean throws JSONException when "state" is absent; the catch then
						// leaves the cached data unused.
						boolean state = jsonobject.getBoolean("state");
						if (state) {
							list_news = ParseData.parseBulletin(getActivity(),
									cacheListString, page > 1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(type==TYPE_YAOWEN){
					String cacheSlideListString=LocalCache.getFinalFileCache("slide_list_for_yaowen");
					if (cacheSlideListString != null) {
						try {
							JSONObject jsonobject = new JSONObject(cacheSlideListString);
							boolean state = jsonobject.getBoolean("state");
							if (state) {
								list_slide_news=ParseData.parseSlideNews(getActivity(),
										cacheSlideListString);
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// Offline, getIndexPrice falls back to its cached response; the rise and drop
				// lists have no cache and keep their previous contents.
				if (type == TYPE_GUPIAO) {
					getIndexPrice();
				}
				if (type == TYPE_SHIPIN) {
					String cacheVedioListString=LocalCache.getFinalFileCache("slide_list_for_vedio");
					if(cacheVedioListString!=null){
						try {
							JSONObject jsonobject = new JSONObject(cacheVedioListString);
							boolean state = jsonobject.getBoolean("state");
							if (state) {
								list_header_video = ParseData.parseSlideNews(getActivity(),
										cacheVedioListString);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			progressDialog.dismiss();
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	
	/**
	 * Only page selection is handled: it updates the slide title and the dot indicators.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Dot i is selected exactly when i equals the new position.
			slide_title.setText(list_slide_news.get(position).getTitle());
			for(int i=0;i<layout_dots.getChildCount();i++){
				layout_dots.getChildAt(i).setSelected((i == position));
			}
			// Pages map one to one to list_slide_news, so position is always a valid index here. The
			// modulo keeps pre_select_Pos inside the list size.
			pre_select_Pos = position % list_slide_news.size();
		}
		
	};
	
	private int pre_select_Pos = 0;
	private ImageView[] imageViews = null;

	/**
	 * Holds the view weakly so a pending download does not keep it alive. Both steps compare the
	 * view's tag with the URL so that a reused view only gets the image it last asked for. The
	 * result is stored in the local cache even when the view no longer wants it.
	 */
	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap>{
		private WeakReference<ImageView> viewReference;
     private  String url;
		
		public DownloadImageTask(ImageView view,String url){
			viewReference = new WeakReference<ImageView>(view);
			this.url=url;
		}

		@Override
		protected Bitmap doInBackground(Void... params){
			ImageView view=viewReference.get();
			Bitmap bitmap=null;
			   // The local cache is tried first; LocalCache.getBitmap is used only when that
			   // misses.
			   if(view!=null&&((String)view.getTag()).equals(url)){
			      bitmap=LocalCache.getLocalBitmap(url);
		       if(bitmap==null){
		    	   Log.i("pic", url);
                bitmap=LocalCache.getBitmap(url);
		       }
			   }
		      return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView view = viewReference.get();
				LocalCache.setLocalBitmap(url, result);
				if (view != null&&((String)view.getTag()).equals(url)) {
					view.setImageBitmap(result);
				}else{
					this.cancel(true);
				}
			}else{
				this.cancel(true);
			}
			super.onPostExecute(result);
		}
	}
	

	/**
	 * Calls the stock detail web service for the three index codes. Online responses are written
	 * to the "zx_stock_index_data" cache; offline, that cache is read instead. Each JSON row
	 * supplies the code at [0], the name at [1], the price at [4], the change at [7] and the rate
	 * at [8].
	 */
	private void getIndexPrice() {
		String respsonString=null;
		if (NetWork.checkActiveNetwork(getActivity())) {
			String serviceName="stockDetail";
			String methodName="zhishuData";
			String soap = "http://service.news.example/ws/StockDetailService";
			Object[] parameters = new Object[1];
			parameters[0] = "000001,399001,399006";
			respsonString = NetWork.getWebService(getActivity(), "http://"
					+ serviceName + ".service.news.example", methodName, soap,
					parameters);
			if(respsonString!=null){   //更新缓存
				String fileName="zx_stock_index_data";
				LocalCache.setFileCache(fileName, respsonString, true);
			}
		}else{
			String filename="zx_stock_index_data";
			respsonString=LocalCache.getFinalFileCache(filename);
		}
		
		if (respsonString != null) {
			try {
				JSONArray root = new JSONArray(respsonString);
				if (root != null && root.length() > 0) {
					// Cleared only once the new data has rows, so an empty or unparsable response
					// keeps the previous prices.
					price_indexs.clear();
				
					for(int i=0;i<root.length();i++){
						PriceStock priceStock = new PriceStock();
						JSONArray items = root.getJSONArray(i);
						priceStock.setCode(items.getString(0));
						priceStock.setName(items.getString(1));
						priceStock.setNowprice(items.getString(4));
						priceStock.setChange(items.getString(7));
						priceStock.setRate(items.getString(8));
						price_indexs.add(priceStock);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests one rise or drop list by type, with no cache. The response is an array whose first
	 * element holds rows of name and rate. Only HY_SQL_ZDF and HY_SQL_ZDF2 fill a list; any other
	 * type is parsed and dropped.
	 */
	private void getIndexZdf(String zdf_type) {
		String respsonString = null;
		if (NetWork.checkActiveNetwork(getActivity())) {
			String serviceName = "mystocknews";
			String methodName = "getMoreDataBK";
			String soap = "http://service.news.example/ws/mystocknewsService";
			String[] parameters = new String[3];
			parameters[0] = zdf_type;
			parameters[1] = "6";
			parameters[2] = "1";
			respsonString = NetWork.getWebService(getActivity(),
					"http://" + serviceName + ".service.news.example",
					methodName, soap, parameters);
		}
		if (respsonString != null) {
			try {
				JSONArray root = new JSONArray(respsonString);
				// Unwraps the outer array to reach the rows.
				root = root.getJSONArray(0);
				if (root != null && root.length() > 0) {
					if (zdf_type.equals("HY_SQL_ZDF")) {
						list_zdf1.clear();
						for(int i=0;i<root.length();i++){
							PriceStock priceStock = new PriceStock();
							JSONArray items = root.getJSONArray(i);
							priceStock.setName(items.getString(0));
							priceStock.setRate(items.getString(1));
							list_zdf1.add(priceStock);
						}
					} else if (zdf_type.equals("HY_SQL_ZDF2")) {
						list_zdf2.clear();
						for(int i=0;i<root.length();i++){
							PriceStock priceStock = new PriceStock();
							JSONArray items = root.getJSONArray(i);
							priceStock.setName(items.getString(0));
							priceStock.setRate(items.getString(1));			
							list_zdf2.add(priceStock);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the price as "%.2f", the change as "%+.2f" and the rate as "%+.2f%%". For example,
	 * change "12.3" becomes "+12.30" and rate "-0.85" becomes "-0.85%". The tile colour follows
	 * the sign of the rate.
	 */
	private void refreshIndexPrice() {
		for (int i = 0; i < price_indexs.size(); i++) {
			View view = stockViews[i];
			PriceStock bean = price_indexs.get(i);
			TextView textView = (TextView) view
					.findViewById(R.id.tv_stock_price);
			float f_value = Float.valueOf(bean.getNowprice());
			textView.setText(String.format("%.2f", f_value));
			textView = (TextView) view.findViewById(R.id.tv_stock_updown);
			f_value = Float.valueOf(bean.getChange());
			textView.setText(String.format("%+.2f", f_value));
			textView = (TextView) view.findViewById(R.id.tv_stock_rate);
			f_value = Float.valueOf(bean.getRate());
			textView.setText(String.format("%+.2f%%", f_value));
			// f_value holds the rate here, because it was reassigned last: positive gives red,
			// negative green, and zero gray.
			if (f_value > 0) {
				view.setBackgroundResource(R.drawable.bg_quote_red);
			} else if (f_value < 0) {
				view.setBackgroundResource(R.drawable.bg_quote_green);
			} else {
				view.setBackgroundResource(R.drawable.bg_quote_gray);
			}
		}
	}
	
   
	@Override
	public void onResume() {
		super.onResume();
        // update network state
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());  
		// Registered with LocalBroadcastManager under the connectivity change action; onDestroy
		// unregisters it.
		broadcastManager.registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")); 
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());  
		broadcastManager.unregisterReceiver(mNetworkChangeReceiver);
		super.onDestroy();
		isContinue = false;
	}
	
	/**
	 * Every matching broadcast shows the network banner, which then hides itself after three
	 * seconds.
	 */
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			showNetWorkState();
		}
	};
 
}
