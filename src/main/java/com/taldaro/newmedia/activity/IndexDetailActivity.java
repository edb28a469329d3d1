/*
 * Shows one market index on a screen with a quote header, an intraday or K-line chart, and a
 * pull-to-refresh list of its constituent stocks. Worker threads started from the IndexTasks,
 * FsAndKlineDataTasks and StocksTasks runnables call the web services and store the parsed results
 * in fields of this activity, then send a message number to mHandler. mHandler runs on the main
 * thread and copies those fields into the views. The shared preference "NetWork_State" gates every
 * user-started load: only an empty value lets a request go out. klineTypeString and sortType are
 * set by button clicks and read by the worker that follows.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.newmedia.bean.TimePointBean;
import com.taldaro.newmedia.bean.TimeShareBean;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.taldaro.newmedia.view.KLineView;
import com.taldaro.newmedia.view.LineView;
import com.taldaro.newmedia.view.PullDownListView;
import com.umeng.analytics.MobclickAgent;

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

/**
 * The activity is its own listener for the chart's time changes, the header buttons and the
 * pull-down list's refresh and load-more callbacks.
 */
public class IndexDetailActivity extends Activity implements KLineView.OnTimeChangedListener,View.OnClickListener,PullDownListView.OnRefreshListener
{
	
	//===========================================================
	// 常量
	//===========================================================

	public static final String NAMESPACE_FLEXDATACENTER = "http://ws.flex.quotes.example";
	public static final String NAMESPACE_MYSTOCKNEWS = "http://mystocknews.service.quotes.example";
	
	public static final String URL_FLEXDATACENTER = "http://service.quotes.example/ws/FlexDataCenterService";
	public static final String URL_MYSTOCKNEWS = "http://service.quotes.example//ws/mystocknewsService";
	
	public static final String METHOD_FLEX = "getQuotation";
	public static final String METHOD_HSAG = "getIndexData";
	
	/**
	 * Intent extra keys that onCreate reads to learn which index to show; index_code is also
	 * matched against fixed codes in getIndexOverview and getIndexStocks.
	 */
	public static final String CODE = "index_code";  
	public static final String NAME = "index_name"; 
	public static final String MARKET_CODE = "market_code";
	
	/**
	 * The comma order of FIELDS is the column order that showIndexData relies on when it reads
	 * valueArray by position: 1 is prevClosePrice, 8 nowPrice, 10 changeRate, 13 turnoverValue,
	 * and so on.
	 */
	private static final String FIELDS = "secuAbbr,prevClosePrice,amplitude,openPrice,turnover,tradingDay,highPrice,turnoverVolume,"+"nowPrice,change,changeRate,lowPrice,totalMarketValue,turnoverValue";
	/**
	 * Column order for each constituent row that StockAdapter.getView reads by position: 0
	 * secuCode, 1 secuAbbr, 2 nowPrice, 3 changeRate, 4 change, 6 tradingDay.
	 */
	private static final String FIELDS2 = "secuCode,secuAbbr,nowPrice,changeRate,change,openPrice,tradingDay";
	
	//===========================================================
	// 成员变量
	//===========================================================
	private PullDownListView pdlv;
	private ListView lv_home;
	private View index_view;
	private CustomProgressDialog progressDialog;
	private StockAdapter sAdapter;
	private SharedPreferences sp;
	
	private LineView lineView;
	private KLineView kLineView;
	
	private TextView index_detail_tv1,index_detail_tv2,index_detail_tv3,index_detail_tv4,index_detail_tv5,index_detail_tv6,index_detail_tv7,index_detail_tv8,index_detail_tv9,index_detail_tv10,index_detail_tv11,index_detail_tv12,index_detail_tv99;
	private TextView index_detail_title_abbrTextView,index_detail_title_codeTextView;
	private Button btn_index_detail_fs,btn_index_detail_rk,btn_index_detail_zk,btn_index_detail_yk;
	private Button btn_index_detail_zf,btn_index_detail_df;
	
	private BroadcastReceiver indexChangeReceiver;
	/**
	 * Both beans are replaced whole by a worker thread and only read by mHandler after that
	 * worker's message arrives.
	 */
	private TimeShareBean timeShareBean = new TimeShareBean();//分时数据
	private TimeShareBean timeShareBean_k = new TimeShareBean();//K线数据
	
	/**
	 * "01" selects the intraday chart drawn by lineView; "02", "03" and "04" are sent to
	 * getIndexKLine and drawn by kLineView.
	 */
	private String klineTypeString="01";
	/**
	 * Passed on to the constituent request in getIndexStocks; onClick sets it to "1" or "0" and
	 * refetches the list.
	 */
	private String sortType="1";
	
	private String index_name;
	private String index_code;
	private String market_code;
	
	private LinearLayout ly_network;
	private View netWorkError;
	private String netState;
	/**
	 * One quote row in FIELDS column order, set only when getIndexData gets back exactly one row.
	 */
	private JSONArray valueArray;
	/**
	 * The "data" object from the overview service, from which showIndexData reads the up, flat and
	 * down counts.
	 */
	private JSONObject valueObject;
	/**
	 * The array the adapter reads; it is only reassigned in mHandler, so the list never sees a
	 * half-finished fetch.
	 */
	private JSONArray stockArray;
	/**
	 * The rows getIndexStocks fetched; messages 0 and 2 put them in stockArray, which the list's
	 * adapter reads, on the UI thread.
	 */
	private JSONArray stockArray_cache;
	
	
	/**
	 * Created in a field initializer, so it is bound to the main looper and every case here may
	 * touch views. Message 0 follows a full reload, 1 a chart-only reload, 2 a list-only reload,
	 * and 5 the delayed hiding of the no-network banner.
	 */
	final Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) 
			{
			// Full reload: header values, then the chart that matches the current klineTypeString,
			// then the stock list.
			case 0: 
				showIndexData();
				// The chart is only updated when its bean has at least one point, so a failed
				// fetch leaves the previous drawing in place.
				if(klineTypeString.equals("01"))//显示分时
				{
					if(timeShareBean.getList()!=null&&timeShareBean.getList().size()>0)
					{
						lineView.setData(timeShareBean);
					}
				}else {//显示K线
					if(timeShareBean_k.getList()!=null&&timeShareBean_k.getList().size()>0)
					{
						kLineView.setData(timeShareBean_k);
					}
				}
				// The first message creates the adapter and attaches it; later ones only notify
				// it, since the same stockArray field is read through it.
				stockArray = stockArray_cache;
				if(sAdapter==null)
				{
					sAdapter = new StockAdapter();
					lv_home.setAdapter(sAdapter);
				}else {
					sAdapter.notifyDataSetChanged();
				}
				// Ends the pull-down animation, whether this load came from a pull or from
				// elsewhere.
				pdlv.onRefreshComplete();
				break;
				
			// Chart-only reload after a period button in onClick; header and list are left as they
			// are.
			case 1:
				if(klineTypeString.equals("01"))//显示分时
				{
					if(timeShareBean.getList()!=null&&timeShareBean.getList().size()>0)
					{
						lineView.setData(timeShareBean);
					}
				}else {//显示K线
					if(timeShareBean_k.getList()!=null&&timeShareBean_k.getList().size()>0)
					{
						kLineView.setData(timeShareBean_k);
					}
				}
				break;
				
			// List-only reload after a sort button in onClick.
			case 2:
				stockArray = stockArray_cache;
				if(sAdapter==null)
				{
					sAdapter = new StockAdapter();
					lv_home.setAdapter(sAdapter);
				}else {
					sAdapter.notifyDataSetChanged();
				}
				pdlv.onRefreshComplete();
				break;
				
			// Posted by showNoNetWork with a 3000 ms delay to hide the banner again.
			case 5:
				ly_network.setVisibility(View.GONE);
				break;
				
			default:
				break;
			}
			// Runs after every message, including 5, so a dialog opened by a click that then hit
			// showNoNetWork is also closed here.
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}  
	};

	/**
	 * Reads which index to show, registers for refresh broadcasts, and builds the views before the
	 * first network check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_detail);
		index_name=getIntent().getStringExtra(NAME);
		index_code=getIntent().getStringExtra(CODE);
		market_code=getIntent().getStringExtra(MARKET_CODE);
		
		// A local "action_stock_refresh" broadcast starts a full reload in the background without
		// the progress dialog, and only when NetWork.checkActiveNetwork reports a connection.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_stock_refresh");
		indexChangeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if(NetWork.checkActiveNetwork(IndexDetailActivity.this))
				{
					new Thread(IndexTasks).start();
				}
				
			}
		};
		broadcastManager.registerReceiver(indexChangeReceiver, filter);
		// This file is the source of the "NetWork_State" string that detectNetWork, onRefresh and
		// onClick test.
		sp=getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE);
		// initUI must run first, because detectNetWork uses lv_home, netWorkError and the header
		// view that it creates.
		initUI();
		detectNetWork();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Unregisters the receiver registered in onCreate so no broadcast starts a reload for a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(indexChangeReceiver);
	}
	
	/**
	 * Finds the views, inflates the list header that holds the quote fields, charts and buttons,
	 * and wires every click listener.
	 */
	private void initUI()
	{
		ly_network=(LinearLayout)findViewById(R.id.ly_network);
		ly_network.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the no-network banner opens the system wireless settings with request
				// code 1.
				startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 1);
			}
		});
		netWorkError=findViewById(R.id.netWorkError);
		TextView tv_retry =(TextView)netWorkError.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Retry turns pull-to-load-more back on, which detectNetWork switches off when the
				// preference reports a problem, then runs the check again.
				pdlv.setAutoLoadMore(true);
				pdlv.setMore(true);
				detectNetWork();
			}
		});
		progressDialog=new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		index_detail_title_abbrTextView=(TextView)findViewById(R.id.index_detail_title_abbr);
		index_detail_title_codeTextView=(TextView)findViewById(R.id.index_detail_title_code);
		index_detail_title_abbrTextView.setText(index_name);
		index_detail_title_codeTextView.setText(index_code);
		pdlv =(PullDownListView)findViewById(R.id.pulldownview);
		pdlv.setRefreshListener(this);
		// The list belongs to the PullDownListView, so rows and header go into its inner ListView.
		lv_home = pdlv.mListView;
		// The header is inflated once and reused; detectNetWork adds or removes it depending on
		// the network state.
		index_view = getLayoutInflater().inflate(R.layout.list_header_index_detail, null);
		index_detail_tv1=(TextView)index_view.findViewById(R.id.index_detail_tv1);
		index_detail_tv2=(TextView)index_view.findViewById(R.id.index_detail_tv2);
		index_detail_tv3=(TextView)index_view.findViewById(R.id.index_detail_tv3);
		index_detail_tv4=(TextView)index_view.findViewById(R.id.index_detail_tv4);
		index_detail_tv5=(TextView)index_view.findViewById(R.id.index_detail_tv5);
		index_detail_tv6=(TextView)index_view.findViewById(R.id.index_detail_tv6);
		index_detail_tv7=(TextView)index_view.findViewById(R.id.index_detail_tv7);
		index_detail_tv8=(TextView)index_view.findViewById(R.id.index_detail_tv8);
		index_detail_tv9=(TextView)index_view.findViewById(R.id.index_detail_tv9);
		index_detail_tv10=(TextView)index_view.findViewById(R.id.index_detail_tv10);
		index_detail_tv11=(TextView)index_view.findViewById(R.id.index_detail_tv11);
		index_detail_tv12=(TextView)index_view.findViewById(R.id.index_detail_tv12);
		index_detail_tv99=(TextView)index_view.findViewById(R.id.index_detail_tv99);
		
		btn_index_detail_fs=(Button)index_view.findViewById(R.id.btn_index_detail_fs);
		btn_index_detail_rk=(Button)index_view.findViewById(R.id.btn_index_detail_rk);
		btn_index_detail_zk=(Button)index_view.findViewById(R.id.btn_index_detail_zk);
		btn_index_detail_yk=(Button)index_view.findViewById(R.id.btn_index_detail_yk);
		btn_index_detail_fs.setOnClickListener(this);
		btn_index_detail_rk.setOnClickListener(this);
		btn_index_detail_zk.setOnClickListener(this);
		btn_index_detail_yk.setOnClickListener(this);
		
		lineView=(LineView)index_view.findViewById(R.id.LineView);
		kLineView=(KLineView)index_view.findViewById(R.id.kLineView);
		// Hidden at first because klineTypeString starts as "01", which shows lineView.
		kLineView.setVisibility(View.GONE);
		kLineView.setOnTimeChangedListener(this);
		
		btn_index_detail_zf=(Button)index_view.findViewById(R.id.btn_index_detail_zf);
		btn_index_detail_df=(Button)index_view.findViewById(R.id.btn_index_detail_df);
		btn_index_detail_zf.setOnClickListener(this);
		btn_index_detail_df.setOnClickListener(this);
		
		// The initial selection matches the defaults of klineTypeString and sortType.
		btn_index_detail_fs.setSelected(true);
		btn_index_detail_zf.setSelected(true);
	}
	
	/**
	 * Shows the dialog before starting the worker; mHandler dismisses it when message 0 arrives.
	 */
	private void initAPP()
	{
		progressDialog.show();
		new Thread(IndexTasks).start();
	}
	/**显示无网络提示*/
	private void showNoNetWork()
	{
		if(ly_network.getVisibility()==View.GONE)
		{
			ly_network.setVisibility(View.VISIBLE);
		}
		// Whether or not the banner was already showing, a new message 5 is posted, so each call
		// hides it 3000 ms later.
		Message message =mHandler.obtainMessage(5);
		mHandler.sendMessageDelayed(message, 3000);
	}
	protected void detectNetWork()//检测网络,提示设置网络
	{
		// Any non-empty stored value counts as no network; only the empty string lets loading go
		// ahead.
		netState=sp.getString("NetWork_State", "");
		if(!netState.equalsIgnoreCase(""))
		{
			ToastUtil.showToast(this, getText(R.string.setNetwork));
			// With no network the header is taken off and load-more is stopped, leaving only the
			// error view with its retry button.
			lv_home.removeHeaderView(index_view);
			pdlv.setAutoLoadMore(false);
			pdlv.setMore(false);
			pdlv.onLoadMoreComplete();
			netWorkError.setVisibility(View.VISIBLE);
		}else {
			netWorkError.setVisibility(View.GONE);
			// The header is added before setAdapter, an order ListView required on older Android
			// versions. The fresh adapter sees a null stockArray, so getCount reports 0 until
			// message 0 installs the real adapter.
			lv_home.addHeaderView(index_view);
			lv_home.setAdapter(new StockAdapter());
			initAPP();
		}
	}
	/**获取指数参数及走势*/
private Runnable IndexTasks = new Runnable(){ 
		
		// Fetches quote row, overview counts, the chart for the current period and the
		// constituents one after another on this thread, then signals message 0 once all fields
		// are set.
		public void run() 
		{
			// Looper.prepare gives this new thread a looper; quit is called before loop, so loop
			// returns at once and the thread ends.
			Looper.prepare();
			getIndexData();
			getIndexOverview();
			if(klineTypeString.equals("01"))
			{
				getIndexTrend();
			}else {
				getIndexKLine(klineTypeString);
			}
			getIndexStocks();
			// Sent only after every fetch has written its field, so mHandler reads the complete
			// set.
			mHandler.sendEmptyMessage(0);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	/**获取指数分时或K线*/
private Runnable FsAndKlineDataTasks = new Runnable(){ 
		
		// Fetches only the chart for whatever klineTypeString holds when the thread runs, then
		// signals message 1.
		public void run() 
		{
			Looper.prepare();
			if(klineTypeString.equals("01"))
			{
				getIndexTrend();
			}else {
				getIndexKLine(klineTypeString);
			}
			mHandler.sendEmptyMessage(1);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	/**仅获取指数成分股*/
private Runnable StocksTasks = new Runnable(){ 
		
		// Refetches only the constituents with the current sortType, then signals message 2.
		public void run() 
		{
			Looper.prepare();
			getIndexStocks();
			mHandler.sendEmptyMessage(2);
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	/**获取指数基本参数数据*/
	private void getIndexData()
	{
		// Skips the request when NetWork.checkActiveNetwork reports no connection, leaving
		// valueArray as it was.
		if(NetWork.checkActiveNetwork(IndexDetailActivity.this))
		{
			try {
				String responString = NetWork.getWebService(this,
						"http://priceCenterIndexData.service.quotes.example", "quanqiushichangextend",
						"http://service.quotes.example/ws/priceCenterIndexData", new Object[]{"YOUR_SERVICE_KEY",market_code,"-1",index_code,FIELDS,"json","-1","",""});
				JSONArray jsonArray = new JSONObject(responString).getJSONArray("result");
				// A result with zero or several rows is ignored, so the header keeps the last row
				// that came back alone.
				if(jsonArray.length()==1)
				{
					valueArray = jsonArray.getJSONArray(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/** 沪深A股数据统计概览数据接口 */
	private void getIndexOverview() {
		// Only three index codes map to a marketid; any other index sends an empty marketid.
		String indexCode = "";
		if ("000001".equals(index_code)) {
			indexCode = "1";
		} else if ("399001".equals(index_code)) {
			indexCode = "2";
		} else if ("399006".equals(index_code)) {
			indexCode = "4";
		}
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("marketid", indexCode));
			String responString = NetWork.getData(this, "http://mobile.quotes.example/"
					+ "app/xwzx/?mod=stock&code=zdb", list);
			JSONObject json = new JSONObject(responString);
			// valueObject is replaced only when "ret" is "0" and a "data" object exists; any
			// failure keeps the previous counts.
			if ("0".equals(json.getString("ret"))) {
				if (json.has("data")) {
					valueObject = json.getJSONObject("data");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**获取指数分时数据*/
	private void getIndexTrend()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("in0", market_code));
		nameValuePairs.add(new BasicNameValuePair("in1", index_code));
		nameValuePairs.add(new BasicNameValuePair("in2", "01"));
		nameValuePairs.add(new BasicNameValuePair("in3", "0"));
		// Asks for the "01" series with in4 = 30; an empty result from getFlexWebServiceData
		// yields an empty bean, which mHandler does not draw.
		String result=getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX,nameValuePairs,30);
		// Unlike getIndexKLine, the result is stored whatever klineTypeString is at this moment.
		timeShareBean=parseTimeShareBean(result);
	}
	/**获取指数日k线或周K线*/
	private void getIndexKLine(String klineType)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("in0", market_code));
		nameValuePairs.add(new BasicNameValuePair("in1", index_code));
		nameValuePairs.add(new BasicNameValuePair("in2", klineType));
		nameValuePairs.add(new BasicNameValuePair("in3", "0"));
		// K-line requests ask for 60 entries against 30 for the intraday chart.
		String result=getFlexWebServiceData(NAMESPACE_FLEXDATACENTER, URL_FLEXDATACENTER, METHOD_FLEX,nameValuePairs,60);
		TimeShareBean bean=getKLineData(result);
		// A reply for a period no longer selected is dropped, so no other period's chart shows it.
		if(klineType.equals(klineTypeString)) timeShareBean_k=bean;
	}
	/**获取指数成分股*/
	private void getIndexStocks()
	{
		// Maps three index codes to the code passed as the request's second argument; other
		// indexes send an empty one.
		String indexCode = "";
		if ("000001".equals(index_code))
		{
			indexCode = "002";
		} else if ("399001".equals(index_code)) {
			indexCode = "001";
		} else if ("399006".equals(index_code)) {
			indexCode = "00103";
		}
		try {
			String responString = NetWork.getWebService(this,
					"http://priceCenterIndexData.service.quotes.example", "quanqiushichangextend",
					"http://service.quotes.example/ws/priceCenterIndexData", new Object[]{"YOUR_SERVICE_KEY",indexCode,"001001","-1",FIELDS2,"json","changeRate",sortType,"20"});
			// Replaces the cache only on a parsed "result" array; on any exception the previous
			// rows stay and message 0 or 2 shows them again.
			stockArray_cache = new JSONObject(responString).getJSONArray("result");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将flex接口的数据传入webService协议格式，获取返回的JSON数据
	 * @param nameSpace  协议名称空间
	 * @param url   链接地址
	 * @param methodName   协议名称
	 * @param list   参数集合 in0-in3
	 * @param datasum    in4 所需数据数量
	 * @return
	 */
	private static String getFlexWebServiceData(String nameSpace,String url,String methodName,List<NameValuePair> list,int datasum) {

		// Empty unless the call succeeds, so callers pass "" to their parsers when the service
		// fails or returns something unexpected.
		String result = "";
		SoapObject rpc = new SoapObject(nameSpace, methodName);
		for (int i = 0; i < list.size(); i++) 
		{
			rpc.addProperty(list.get(i).getName(), list.get(i).getValue());
		}
		// in4 is appended after the four caller-supplied pairs, so list supplies in0 to in3 in
		// order.
		rpc.addProperty("in4", datasum);
		// 使用SOAP1.1协议创建Envelop对象
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		envelope.bodyOut = rpc;// 设置需调用WebService接口需要传入的参数
		envelope.dotNet = true;// 设置是否调用的是.Net开发的WebService
		
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE ht = new HttpTransportSE(url);
		ht.debug = true;
		try {
			// The SOAP action is the namespace and method name joined by "#".
			ht.call(nameSpace + "#" + methodName, envelope);
			SoapObject in_put = (SoapObject) envelope.bodyIn;
			
			// Only the first property of the response body is used; it is expected to hold a JSON
			// string.
			result = in_put.getProperty(0).toString(); // 获取服务器响应返回的第一个属性
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Parses an intraday reply into prices, time labels and one TimePointBean per minute. Any
	 * JSONException, including the one an empty string causes, is caught and the partly filled
	 * bean is returned.
	 */
	private static TimeShareBean parseTimeShareBean(String string)
	{
		TimeShareBean bean = new TimeShareBean();
		try
		{
			JSONObject jsonObj = new JSONObject(string);
			bean.setPrevClosePrice(jsonObj.getDouble("prevClosePrice"));
			bean.setOpenPrice(jsonObj.getDouble("openPrice"));
			bean.setHighPrice(jsonObj.getDouble("highPrice"));
			bean.setLowPrice(jsonObj.getDouble("lowPrice"));
			bean.setLastTimePoint(jsonObj.getInt("lastTimePoint"));
			
			JSONArray jsonArray2 = jsonObj.getJSONArray("timeZ");
			List<String> timePoints = new ArrayList<String>();
			for(int i=0;i<jsonArray2.length();i++)
			{
				// Inserts a colon after the first two characters of each label, so "0930" becomes
				// "09:30".
				StringBuilder timePoint = new StringBuilder(jsonArray2.optString(i));
				timePoints.add(timePoint.insert(2, ":").toString());
			}
			bean.setTimePoints(timePoints);
			
			double highVolume=0;
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);
				
				TimePointBean tpBean = new TimePointBean();
				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));
				// Minute volume is divided by 100, so 250000 becomes 2500; highVolume keeps the
				// largest value, which stays 0 when there are no points.
				double volume=jsonObj2.getDouble("turnoverVolumeMinute")/100;
				if(volume>highVolume)
				{
					highVolume=volume;
				}
				tpBean.setVolume(volume);
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setChange(jsonObj2.getDouble("change"));
				tpBean.setChangePCT(jsonObj2.getDouble("changePCT"));
				// Pairs data entry i with label i, so the data array must not be longer than
				// timeZ.
				tpBean.setTimePoint(timePoints.get(i));
				list.add(tpBean);
			}
			bean.setList(list);
			bean.setHighVolume(highVolume);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Parses a K-line reply into one TimePointBean per period plus the overall highest price,
	 * lowest price and largest volume.
	 */
	private static TimeShareBean getKLineData(String string)
	{
		TimeShareBean bean = new TimeShareBean();
		try
		{
			JSONObject jsonObj = new JSONObject(string);
			
			double highVolume=0;
			// Both extremes start at 0; the high is a plain running maximum, while a low of 0 is
			// treated as unset so the first entry always sets it.
			double highPrice=0;
			double lowPrice=0;
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			List<TimePointBean> list = new ArrayList<TimePointBean>();
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jsonObj2 = (JSONObject) jsonArray.opt(i);
				
				TimePointBean tpBean = new TimePointBean();
				tpBean.setTradingDay(jsonObj2.getString("tradingDay"));
				tpBean.setOpenPrice(jsonObj2.getDouble("openPrice"));
				tpBean.setNewPrice(jsonObj2.getDouble("newPrice"));
				tpBean.setAvgPrice(jsonObj2.getDouble("avgPrice"));
				tpBean.setAvgPrice5(jsonObj2.getDouble("avgPriceFive"));
				tpBean.setAvgPrice10(jsonObj2.getDouble("avgPriceTen"));
				tpBean.setAvgPrice30(jsonObj2.getDouble("avgPriceThirty"));
				double price=jsonObj2.getDouble("highPrice");
				if(highPrice<price)
				{
					highPrice=price;
				}
				tpBean.setHighPrice(price);
				price=jsonObj2.getDouble("lowPrice");
				// Lows of 3100, 3050 and 3080 give 3100 first, because lowPrice was 0, then 3050,
				// which stays.
				if(lowPrice>price||lowPrice==0)
				{
					lowPrice=price;
				}
				tpBean.setLowPrice(price);
				// Volume is turned into millions and rounded to two decimals with HALF_DOWN, so
				// 123456789 gives 123.46.
				double volume=new BigDecimal(jsonObj2.getDouble("turnoverVolume")/1000000).setScale(2, BigDecimal.ROUND_HALF_DOWN).doubleValue();
				if(volume>highVolume)
				{
					highVolume=volume;
				}
				tpBean.setVolume(volume);
				// The moving-average volumes are divided by 100 and truncated by the int cast, so
				// 12345.6 gives 123.
				tpBean.setVolume5((int) (jsonObj2.getDouble("turnoverVolumeFive")/100));
				tpBean.setVolume10((int) (jsonObj2.getDouble("turnoverVolumeTen")/100));
				tpBean.setVolume30((int) (jsonObj2.getDouble("turnoverVolumeThirty")/100));
				
				// Each entry is added at the front, so the list ends up in the reverse of the
				// order the server sent.
				list.add(0, tpBean);
			}
			bean.setList(list);
			bean.setHighVolume(highVolume);
			bean.setHighPrice(highPrice);
			bean.setLowPrice(lowPrice);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return bean;
	}
	/**显示指数基本数据*/
	private void showIndexData()
	{
		// Each block only runs when its field has been set by an earlier fetch, and an exception
		// in a block leaves the fields after the failing one unchanged.
		if(valueArray!=null)
		{
			try {
				// Indexes follow FIELDS: nowPrice, change, changeRate, prevClosePrice, openPrice,
				// highPrice, lowPrice, totalMarketValue, turnoverVolume with the 手 suffix, and
				// turnoverValue.
				index_detail_tv1.setText(getFormatStringForPrice(valueArray.getString(8)));
				index_detail_tv2.setText(getFormatString(valueArray.getString(9),"--"));
				index_detail_tv3.setText(getFormatString(valueArray.getString(10), "%", "--"));
				index_detail_tv4.setText(getFormatStringForPrice(valueArray.getString(1)));
				index_detail_tv5.setText(getFormatStringForPrice(valueArray.getString(3)));
				index_detail_tv6.setText(getFormatStringForPrice(valueArray.getString(6)));
				index_detail_tv7.setText(getFormatStringForPrice(valueArray.getString(11)));
				index_detail_tv8.setText(getFormatString(valueArray.getString(12), "--"));
				index_detail_tv9.setText(getFormatString(valueArray.getString(7), "手", "--"));
				index_detail_tv99.setText(getFormatString(valueArray.getString(13), "--"));
				
				// A negative changeRate colors price, change and rate green; zero or positive
				// colors them red.
				if(Float.valueOf(valueArray.getString(10))<0)
				{
					index_detail_tv1.setTextColor(getResources().getColor(R.color.green));
					index_detail_tv2.setTextColor(getResources().getColor(R.color.green));
					index_detail_tv3.setTextColor(getResources().getColor(R.color.green));
				}else {
					index_detail_tv1.setTextColor(getResources().getColor(R.color.red));
					index_detail_tv2.setTextColor(getResources().getColor(R.color.red));
					index_detail_tv3.setTextColor(getResources().getColor(R.color.red));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The up, flat and down counts are shown as the server sent them.
		if(valueObject!=null)
		{
			try {
				index_detail_tv10.setText(valueObject.getString("up"));
				index_detail_tv11.setText(valueObject.getString("flat"));
				index_detail_tv12.setText(valueObject.getString("down"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Divides by divisor, then scales the value into 万亿, 亿 or 万 with two decimals and appends
	 * suffix. For example, "123456789" with divisor = 1 gives "1.23亿". Empty text, divisor <= 0 or
	 * non-numeric text return s_default unchanged. Formatting uses the default locale.
	 */
	@SuppressLint("DefaultLocale")
	private String getFormatString(String text, String suffix,String s_default, int divisor) {
		if(!TextUtils.isEmpty(text)){
			Float f=0f;
			if(divisor>0){
				try {
					Float f_org = Float.valueOf(text) / divisor;
					if (f_org >= 1000000000000f) {// 大于1万亿
						s_default = String.format("%.2f万亿", f_org/1000000000000f)+ suffix;
					} else if (f_org >= 100000000) {// 大于1亿
						s_default = String.format("%.2f亿", f_org/100000000) + suffix;
					} else if (f_org >= 10000) {// 大于1万
						s_default = String.format("%.2f万", f_org/10000) + suffix;
					} else {
						// Values below 10000 get no unit, so "1234.5" becomes "1234.50" plus
						// suffix.
						s_default = String.format("%.2f", f_org)+ suffix;
					}
				} catch (Exception e) {
				}
			}
		}
		return s_default;
	}
	
	/**
	 * Two decimals in the default locale, so "12.5" becomes "12.50"; null or empty gives "--".
	 * Non-numeric text throws NumberFormatException, which the callers' try blocks catch.
	 */
	private String getFormatStringForPrice(String text){
		if(!TextUtils.isEmpty(text)){
			return String.format(Locale.getDefault(),"%.2f", Float.valueOf(text));
		}
		return "--";
	}
	
	private String getFormatString(String text, String s_default) {
		return getFormatString(text, "", s_default, 1);
	}
	
	private String getFormatString(String text, String suffix, String s_default) {
		return getFormatString(text, suffix, s_default, 1);
	}
	
	/**
	 * Returns the five characters from index 11 to 15 of strings longer than 18 characters, and ""
	 * for shorter ones; nothing in this class calls it.
	 */
	private String getFormatStringForTime(String text) {
		if (text.length() > 18)
			return text.substring(11, 16);
		else
			return "";
	}
	
	public void back(View v) {
		finish();
	}

	@Override
	public void onRefresh()
	{
		// A pull starts a full reload with the progress dialog when the stored value is empty, and
		// otherwise shows the banner, whose message 5 also closes the dialog.
		netState=sp.getString("NetWork_State", "");
		if(netState.equalsIgnoreCase(""))
		{
			initAPP();
		}else {
			showNoNetWork();
		}
		
	}

	@Override
	public void onTimeChanged(TimePointBean bean)
	{
		
	}

	@Override
	public void onLoadMore()
	{
		
	}
	
	@Override
	public void onClick(View v)
	{
		// The preference is read once per click, so each case below tests the same value.
		netState=sp.getString("NetWork_State", "");
		switch (v.getId())
		{
		// Each period button sets klineTypeString, shows the matching chart, selects itself and
		// deselects the other three before the fetch, so the worker reads the new period.
		case R.id.btn_index_detail_fs:klineTypeString = "01";lineView.setVisibility(View.VISIBLE);kLineView.setVisibility(View.GONE);
										btn_index_detail_fs.setSelected(true);btn_index_detail_rk.setSelected(false);btn_index_detail_zk.setSelected(false);btn_index_detail_yk.setSelected(false);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(FsAndKlineDataTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		// For "02", "03" and "04", getIndexKLine drops a reply whose period no longer matches
		// klineTypeString when it comes back.
		case R.id.btn_index_detail_rk:klineTypeString = "02";lineView.setVisibility(View.GONE);kLineView.setVisibility(View.VISIBLE);
										btn_index_detail_fs.setSelected(false);btn_index_detail_rk.setSelected(true);btn_index_detail_zk.setSelected(false);btn_index_detail_yk.setSelected(false);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(FsAndKlineDataTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		case R.id.btn_index_detail_zk:klineTypeString = "03";lineView.setVisibility(View.GONE);kLineView.setVisibility(View.VISIBLE);
										btn_index_detail_fs.setSelected(false);btn_index_detail_rk.setSelected(false);btn_index_detail_zk.setSelected(true);btn_index_detail_yk.setSelected(false);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(FsAndKlineDataTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		case R.id.btn_index_detail_yk:klineTypeString = "04";lineView.setVisibility(View.GONE);kLineView.setVisibility(View.VISIBLE);
										btn_index_detail_fs.setSelected(false);btn_index_detail_rk.setSelected(false);btn_index_detail_zk.setSelected(false);btn_index_detail_yk.setSelected(true);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(FsAndKlineDataTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		// The sort buttons select one and deselect the other, set sortType, then refetch only the
		// list.
		case R.id.btn_index_detail_zf:sortType="1";btn_index_detail_zf.setSelected(true);btn_index_detail_df.setSelected(false);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(StocksTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		case R.id.btn_index_detail_df:sortType="0";btn_index_detail_zf.setSelected(false);btn_index_detail_df.setSelected(true);
										if(netState.equalsIgnoreCase(""))
										{
											progressDialog.show();
											new Thread(StocksTasks).start();
										}else {
											showNoNetWork();
										}
										break;
		default:
			break;
		}
		
	}
	
	/**
	 * Reads the outer stockArray on each call, so notifyDataSetChanged after mHandler swaps the
	 * array is enough to show new rows.
	 */
	class StockAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// A null stockArray throws inside the try and is reported as 0 rows.
			int count=0;
			try {
				count=stockArray.length();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			// Falls back to returning the position itself when the row cannot be read as JSON.
			Object obj=position;
			try {
				obj=stockArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one and inflates item_stock_opt only when
			// it does not.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_stock_opt, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_stock_name);
			TextView tv_code = (TextView) convertView.findViewById(R.id.tv_stock_code);
			TextView tv_price = (TextView) convertView.findViewById(R.id.tv_stock_price);
			TextView tv_rate = (TextView) convertView.findViewById(R.id.tv_stock_rate);
			
			try
			{
				// Any exception while reading the row leaves the recycled views with whatever they
				// last showed.
				JSONArray array = stockArray.getJSONArray(position);
				final String name  = array.getString(1);
				final String code =array.getString(0);
				
				if (array.length() > 0) {
					tv_name.setText(name);
					tv_code.setText(code);
					boolean opening = false;
					// tradingDay must be longer than 15 characters; characters 11 to 12 are read
					// as the hour and 14 to 15 as the minute.
					if (array.length() > 6 && array.getString(6).length() > 15){
						int hour = Integer.valueOf(array.getString(6).substring(11,13));
						int minute = Integer.valueOf(array.getString(6).substring(14,16));
						// A time of 10:45 counts as opening, while 10:15 does not, because the
						// minute must also be at least 30.
						if (hour >= 9 && hour <= 15 && minute >= 30) {
							opening = true;
						} else {
							opening = false;
						}
					}
					// A reading of 0 or 99999 and above in column 5, together with opening, shows
					// the price with 停牌 in grey instead of the rate.
					float preClosePrice = (float) array.getDouble(5);
					
					if (opening && (preClosePrice == 0 || preClosePrice >= 99999)) {
						tv_price.setText(getFormatStringForPrice(array.getString(2)));
						tv_rate.setText("停牌");
						tv_price.setTextColor(getResources().getColorStateList(R.color.light_grey));
						tv_rate.setTextColor(getResources().getColorStateList(R.color.light_grey));
					} else {
						tv_price.setText(getFormatStringForPrice(array.getString(2)));
						tv_rate.setText(getFormatString(array.getString(3), "%","--"));
						// The color follows column 4: negative gives green, zero or positive gives
						// red, for both price and rate.
						if (array.getDouble(4) < 0.0) {
							tv_price.setTextColor(getResources().getColorStateList(R.color.green));
							tv_rate.setTextColor(getResources().getColorStateList(R.color.green));
						} else {
							tv_price.setTextColor(getResources().getColorStateList(R.color.red));
							tv_rate.setTextColor(getResources().getColorStateList(R.color.red));
						}
					}
						
					// A fresh listener is set on every bind so a recycled row opens
					// StockDetailActivity with the code and name of the stock it now shows.
					convertView.setOnClickListener(new View.OnClickListener() {
								
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(IndexDetailActivity.this,StockDetailActivity.class);
								intent.putExtra("stock_code", code);
								intent.putExtra("stock_name", name);
								startActivity(intent);
							}
						});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}
}
