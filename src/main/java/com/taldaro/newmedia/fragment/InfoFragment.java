/*
 * Lists news and announcements for the stocks saved in SQLite, and tags each row with that stock's
 * change rate. The mTasks runnable runs on a new thread for the first load, for pull-to-refresh
 * and, when online, for an action_stock_change broadcast. It joins the saved codes into sBuilder
 * and gets news page 1 and the prices, from the web services when online (caching each reply in a
 * file) or from those files otherwise, then sends message 0 to mHandler. On the UI thread mHandler
 * calls showCache, which moves the worker's list_cache and price_cache into the lists the adapter
 * reads, and refreshes the list. Loading more runs GetMoreTask, which fetches the next page and
 * appends it; getStockData and getAncmAndNews rely on sBuilder and list_stocks set by mTasks.
 */
package com.taldaro.newmedia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.activity.NewsDetailActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.adapter.NewsAdapter;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.bean.PriceStock;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoFragment extends Fragment implements PullDownListView.OnRefreshListener {

	public static final String KEY_TITLE = "title";
	private Context cxt;
	private ListView listView;
	private PullDownListView pdlv;
	private AncmAndNewsAdapter mAdapter;
	private TextView tv_opt_rate;
	/**
	 * Next news page to request: mTasks resets it to 1, getAncmAndNews increases it after each
	 * reply it gets, and it also numbers the page cache files.
	 */
	private int page=1;

	private List<BulletinBean> list_news;//用于存放最终的信息
	/**
	 * News loaded by a worker, waiting for showCache to move it into list_news on the UI thread;
	 * null means there is no new list.
	 */
	private List<BulletinBean> list_cache;
	private List<LocalStockBean> list_stocks;//用于存放从本地sqlite库中查询处理的个人自选股!
	private SharedPreferences sp;
	/**
	 * Last value read from the NetWork_State preference; the services are called only when this is
	 * empty and a network is active, otherwise the file caches are read.
	 */
	private String netState;
	private List<PriceStock> price_stocks;
	private List<PriceStock> price_cache;
	private String pdf_bulletinid;
	private String pdf_url;
	private boolean isLoadingMore = false;
	/**
	 * Codes that have an entry in price_stocks, checked in getView before price_stocks is scanned
	 * for the matching rate.
	 */
	private List<String> pricedCodes = new ArrayList<String>();
	/**
	 * Registered in onAttach for the local action_stock_change broadcast; reloads from page 1 on a
	 * new thread, but only under the same online test mTasks uses, so offline a change to the
	 * watch list does not reload the list.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			netState = sp.getString("NetWork_State", "");
			if (NetWork.checkActiveNetwork(cxt)&&netState.equalsIgnoreCase("")) {
				new Thread(mTasks).start();
			}

		}
	};
	private CustomProgressDialog progressDialog;
	private View rootView;
	/**
	 * Saved codes joined with commas by mTasks, e.g. codes 600000 and 000001 give "600000,000001";
	 * sent to both services and hashed into the price cache file name.
	 */
	private StringBuilder sBuilder;

	/**
	 * Parses org as a float and prints it signed with two decimals plus suffix, e.g. "1.5" with
	 * "%" gives "+1.50%" and "-0.256" gives "-0.26%"; a non-numeric org throws
	 * NumberFormatException.
	 */
	private String getFormatString(String org,String suffix,String _default){
		Float f_org = (Float.valueOf(org)/1.0f);
		return String.format("%+.2f", f_org)+suffix;
	}

	public static InfoFragment newInstance(Bundle args) {
		InfoFragment fragment = new InfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the first call inflates the layout, reads the context and preferences and starts
		// the first load through initUI; later calls return the same rootView, so the loaded list
		// survives the pager recreating this fragment's view.
		if(rootView !=null){
			//缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent!=null){
				parent.removeView(rootView);
			}
		}else{
			rootView = inflater.inflate(R.layout.fragment_info, container, false);
			cxt = getActivity();
			sp = cxt.getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
			initUI(rootView);
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
		// Paired with the unregister in onDetach, so the receiver runs only while the fragment is
		// attached.
		IntentFilter intentFilter = new IntentFilter("action_stock_change");
		broadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDetach() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.unregisterReceiver(mReceiver);
		super.onDetach();
	}

	private void initUI(View view) {
		progressDialog = new CustomProgressDialog(cxt);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		list_news = new ArrayList<BulletinBean>();
		price_stocks = new ArrayList<PriceStock>();
		pdlv = (PullDownListView)view.findViewById(R.id.pulldownview);
		pdlv.setAutoLoadMore(true);
		pdlv.setMore(true);
		pdlv.setRefreshListener(this);
		listView = pdlv.mListView;
		listView.setDivider(getResources().getDrawable(R.drawable.dashed_line));
		listView.setFooterDividersEnabled(false);
		
		View emptyView = view.findViewById(R.id.emptyView);
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		int windows_width = wm.getDefaultDisplay().getWidth();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
		// Bottom margin of the empty view by screen width in pixels: 720 or less gives 100, and
		// e.g. 1080 gives 150.
		if(windows_width <= 720){
			lp.setMargins(0, 0,0, 100);
		}else{
			lp.setMargins(0, 0,0, 150);
		}
		emptyView.setLayoutParams(lp);
		listView.setEmptyView(emptyView);
		pdlv.scrollToUpdate(true);
		initData();
	}

	private void initData(){
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		new Thread(mTasks).start();
	}

	/**
	 * Get Stock data(price, price rate)
	 */
	private void getStockData() {

		String respsonString = null;
		try {
			// sBuilder holds the code list mTasks builds from the watch list, online or offline.
			Log.i("sbuilder2", sBuilder.toString());
			netState = sp.getString("NetWork_State",
							"");
			// Online, this requests code, current price and change rate for the joined codes and
			// stores the reply under a key made from the code list's hash, so each watch list has
			// its own file; offline, it reads that same file back.
			if (NetWork.checkActiveNetwork(cxt)&&netState.equalsIgnoreCase(""))  {	
				respsonString = NetWork
						.getWebService(
								cxt,
								"http://priceCenterIndexData.service.taldaro.com",
								"quanqiushichangextend",
								"http://service.taldaro.com/ws/priceCenterIndexData",
								new Object[] { "stcn", "009", "-1",
										sBuilder.toString(),
										"secuCode,nowPrice,changeRate", "json",
										"-1", "2", "-1" });
				if (respsonString != null) {
					LocalCache.setFileCache("info_stockdata_"+sBuilder.toString().hashCode(),
							respsonString);
				}
			}else{
				respsonString=LocalCache.getFinalFileCache("info_stockdata_"+sBuilder.toString().hashCode());
			}
			if(respsonString!=null){
				// The reply is read as {"result": [[code, price, rate], ...]}; a missing result or
				// any parse error is caught below and, like an empty result, leaves price_cache as
				// it was, so the shown prices do not change.
				JSONArray jsonArray = new JSONObject(respsonString)
						.getJSONArray("result");
				if (jsonArray != null&&jsonArray.length()>0) {					
					List<PriceStock> list = new ArrayList<PriceStock>();
					for (int i = 0; i < jsonArray.length(); i++) {
						PriceStock priceStock = new PriceStock();
						JSONArray row = jsonArray.getJSONArray(i);
						priceStock.setCode(row.getString(0));
						priceStock.setNowprice(row.getString(1));
						priceStock.setRate(row.getString(2));
						list.add(priceStock);
					}
					// The adapter reads price_stocks, so the prices are handed over in price_cache and
					// showCache puts them in it on the UI thread.
					price_cache = list;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 解析json获取数据；
	 */
	private List<BulletinBean> getAncmAndNews() {
		String respsonString = null;
		// Asks for page `page` of news for all saved codes, 15 items per page; the reply is cached
		// as info_list_<page> and page advances before parsing, so a parse failure still moves on,
		// and a null reply or a parse failure returns an empty list.
		if (list_stocks.size() != 0) {
			respsonString = NetWork
					.getWebService(
							cxt,
							"http://stockDetail.service.taldaro.com",
							"stockNews",
							"http://service.taldaro.com/ws/StockDetailService",
							new Object[] { "3", sBuilder.toString(), "0",
									"15", page + "" });			
			if (respsonString != null) {
				LocalCache.setFileCache("info_list_"+page, respsonString);
				page++;
				try {
					return ParseData.stockBulletin(cxt,
							respsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no saved stocks, all shown data is dropped and an empty list is returned: the
			// empty caches go in the adapter's lists on the UI thread (showCache).
			price_cache = new ArrayList<PriceStock>();
			list_cache = new ArrayList<BulletinBean>();
		}
		return new ArrayList<BulletinBean>();
	}
	
	@Override
	public void onRefresh() {
		initData();
	}

	@Override
	public void onLoadMore() {
		// Loads more only with an active network; unlike mTasks, this does not check the
		// NetWork_State preference, and offline the footer is reset at once.
		if(NetWork.checkActiveNetwork(getActivity())){
			isLoadingMore = true;
			GetMoreTask task = new GetMoreTask();
			task.execute();
		}else{
			Toast.makeText(getActivity(), R.string.setNetwork, Toast.LENGTH_SHORT).show();
			pdlv.onLoadMoreComplete();
		}
	}

	/**
	 * Created with the field initializers, so it handles messages on the looper of the thread that
	 * builds the fragment; workers hand their results over through the shared fields, not in the
	 * message.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showCache();
				// A full page holds 15 items, the count requested per page, so fewer items means
				// there is nothing more to load; a full page after a refresh turns loading more back on.
				pdlv.setMore(list_news.size() >= 15);
				// The adapter is made on the first result, so the list has none until the first
				// load ends.
				if (mAdapter == null) {
					mAdapter = new AncmAndNewsAdapter();
					listView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				pdlv.onRefreshComplete();
			}
			removeCallbacks(mTasks);
			progressDialog.dismiss();
			pdlv.onRefreshComplete();
		}

	};

	/** Puts what a worker loaded in the lists the adapter reads, on the UI thread. */
	private void showCache() {
		// A new news list replaces list_news whole; load-more appends its page itself in
		// GetMoreTask.
		if (list_cache != null) {
			list_news = list_cache;
			list_cache = null;
		}
		if (price_cache != null) {
			// Empty prices come only with no saved stocks, which drops the codes too.
			if (price_cache.isEmpty()) {
				pricedCodes.clear();
			}
			price_stocks.clear();
			price_stocks.addAll(price_cache);
			for (PriceStock priceStock : price_stocks) {
				pricedCodes.add(priceStock.getCode());
			}
			price_cache = null;
		}
	}

	private Runnable mTasks = new Runnable() {
		public void run() {
			// Gives this worker thread a Looper so the Toast below can be created on it. Each run
			// needs a new thread because prepare may be called only once per thread. The looper is
			// quit before Looper.loop, so the thread ends once the message is sent.
			Looper.prepare();
			page =1;
			SqlService service = new SqlService(cxt);
			list_stocks = service.findMyStocks();
			sBuilder = new StringBuilder("");
			// Joins the codes with commas and no trailing comma; an empty watch list gives an
			// empty string.
			for (int i = 0; i < list_stocks.size(); i++) {
				LocalStockBean bean = list_stocks.get(i);
				sBuilder.append(bean.getCode());
				if (i != list_stocks.size() - 1) {
					sBuilder.append(",");
				}
			}
			netState = sp.getString("NetWork_State",
					"");
			if (NetWork.checkActiveNetwork(cxt)&&netState.equalsIgnoreCase(""))  {				
				list_cache = getAncmAndNews();				
			}else{
				String bulletinCache=null;		
				// Offline, only the first page's cache file is read; with no cache or no saved
				// stocks a toast is shown and list_cache is left as it was.
				bulletinCache=LocalCache.getFinalFileCache("info_list_"+page);					
				if(bulletinCache!=null&&list_stocks.size()>0){
					try {
						list_cache=ParseData.stockBulletin(cxt,bulletinCache);
					} catch (Exception e) {											
						e.printStackTrace();
					}
				}else{
					Toast.makeText(cxt, R.string.setNetwork, Toast.LENGTH_SHORT).show();
				}
			}			
			// Prices are loaded after the news, with the same code list, so both hand-overs reach
			// showCache through one message.
			getStockData();
			isLoadingMore = false;
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	class AncmAndNewsAdapter extends BaseAdapter {
		private SqlService service = new SqlService(getActivity());
		@Override
		public int getCount() {
			return list_news.size();
		}

		@Override
		public Object getItem(int position) {
			return list_news.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(cxt).inflate(
						R.layout.item_info_opt, parent, false);
			}
			TextView tv_opt_name = (TextView) convertView
					.findViewById(R.id.tv_opt_name);
			TextView tv_opt_code = (TextView) convertView
					.findViewById(R.id.tv_opt_code);
			tv_opt_rate = (TextView) convertView
					.findViewById(R.id.tv_opt_rate);
			ImageView iv_info_img = (ImageView) convertView
					.findViewById(R.id.iv_info_img);
			final TextView tv_info_text = (TextView) convertView
					.findViewById(R.id.tv_info_text);
			TextView tv_info_time = (TextView) convertView
					.findViewById(R.id.tv_info_time);

			final BulletinBean bean = list_news.get(position);
			Log.i("bean", bean.getStockCode());
			tv_opt_name.setText(bean.getStockAbbr());
			tv_opt_code.setText("("+bean.getStockCode()+")");
			// A saved price gives the signed rate, selected when zero or above and not selected
			// when below; a code with no price shows +0.00% as selected.
			if (pricedCodes.contains(bean.getStockCode())) {
				for (int i = 0; i < price_stocks.size(); i++) {
					PriceStock price = price_stocks.get(i);
					if (price.getCode().equals(bean.getStockCode())) {
						tv_opt_rate.setText(getFormatString(price.getRate(),"%","--%"));
						if(Float.valueOf(price.getRate())<0){
							tv_opt_rate.setSelected(false);
						}else{
							tv_opt_rate.setSelected(true);
						}
						break;
					}
				}
			} else {
				tv_opt_rate.setText("+0.00%");	
				tv_opt_rate.setSelected(true);
			}
			String title;
			// Only bulletin type 1 shows the icon and gets two ideographic spaces before its
			// title; other rows hide the icon, which a recycled row may still be showing.
			if(bean.getBulletinType()==1){
				iv_info_img.setVisibility(View.VISIBLE);
				title="　　"+bean.getTitle();
			}else{
				iv_info_img.setVisibility(View.GONE);
				title=bean.getTitle();
			}
			tv_info_text.setText(title);
			if (service.isRead(bean.getId())) {
				tv_info_text.setTextColor(0xff888888);
			} else {
				tv_info_text.setTextColor(cxt.getResources().getColor(R.color.stock_text));
			}
			tv_info_time.setText(NewsAdapter.formatDisplayTime(bean.getPubtime()));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the item read in SQLite and greys this row at once, without notifying
					// the adapter.
					service.setRead(bean.getId());
					tv_info_text.setTextColor(0xff888888);
					// Type 1 opens as a PDF: the file path is built from the bean's month, day and
					// id, wrapped into the viewer address and stored as the bean's url, and the
					// bean goes out with the PDF type.
					if (bean.getBulletinType() == 1) {

						 ConnectivityManager connectivityManager =
						 (ConnectivityManager) cxt.getSystemService((Context.CONNECTIVITY_SERVICE));
						
						try {
							pdf_bulletinid = bean.getId();
							pdf_url = "http://xinpi.taldaro.com/finalpage/"
									+ bean.getMonth() + "/" + bean.getDay()
									+ "/" + bean.getId() + ".PDF";
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						 bean.setUrl("http://wap.taldaro.com/dzb/pdfjs/web/viewer.html?file="+pdf_url);
						 Intent intent = new Intent(cxt,
						 NewsDetailActivity.class);
						 intent.putExtra("data", bean);
						 intent.putExtra("type", NewsDetailActivity.PDF);
						 startActivity(intent);
					} else {
						Intent intent = new Intent(cxt, NewsDetailActivity.class);	
						// Other types pass only the text after the url's last slash as the id,
						// e.g. "a/b/123" gives "123"; an empty url, or one ending in a slash,
						// opens nothing.
						String temp_url=bean.getUrl();
						if(temp_url.length()>0){
							String temp_id=temp_url.substring(temp_url.lastIndexOf("/")+1);
							if(temp_id.length()>0){
								BulletinBean bb=new BulletinBean();
								bb.setId(temp_id);
								intent.putExtra("data", bb);
								intent.putExtra("type", NewsDetailActivity.CMSTOP);
								startActivity(intent);
							}
						}

					}

				}
			});
			return convertView;
		}

	}

	class GetMoreTask extends AsyncTask<Void, Integer, List<BulletinBean>> {

		@Override
		protected List<BulletinBean> doInBackground(Void... params) {
			// Uses page as the last fetch left it, so this asks for the next page; prices are
			// reloaded for the same codes.
			List<BulletinBean> list_newsmore = getAncmAndNews();
			getStockData();
			return list_newsmore;
		}

		@Override
		protected void onPostExecute(List<BulletinBean> result) {
			super.onPostExecute(result);
			// Applies the new prices first; the news page is then appended, and fewer than 15
			// items turns loading more off.
			showCache();
			if (result != null) {
				list_news.addAll(result);
				mAdapter.notifyDataSetChanged();

				if (result.size() < 15) {
					pdlv.setMore(false);
				} else {
					pdlv.setMore(true);
				}

			}
			pdlv.onLoadMoreComplete();

		}

	}

}
