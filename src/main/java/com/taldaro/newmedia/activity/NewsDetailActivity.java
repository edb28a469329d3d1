/*
 * Shows one news item in a WebView, choosing how to load it from the TYPE extra and the bean's
 * model id. Model ids 2, 3, 4 and 10 load a remote page directly. Every other item fetches raw
 * content on a worker thread (mTasks), which posts to mHandler on the main thread. mHandler turns
 * that content into HTML, loads it, and dismisses the progress dialog. detailBean is the shared
 * state behind every share target: mHandler, the PDF branch of initUI or ChromeClient fill it, and
 * the share popup reads it, showing the network toast while it is still null. Favorites are kept
 * through SqlService, and a fast rightward swipe closes the page.
 */
package com.taldaro.newmedia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.BulletinDetailBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.ParseData;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.util.WebViewHelp;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Weibo response callback so share results arriving through onNewIntent reach
 * onResponse, and OnTouchListener so the WebView's touch stream can drive the swipe-to-close
 * gesture.
 */
public class NewsDetailActivity extends Activity implements IWeiboHandler.Response, OnTouchListener {
	private WebView wv_news;
	private ImageButton btn_favo,btn_share;
	/**
	 * Read from the DATA extra in onCreate and used everywhere afterwards; its id, model id,
	 * month, day and url build every fetch and share URL.
	 */
	private BulletinBean bean;
	/**
	 * Stays null until a load path fills it; every share button checks for null and shows the
	 * network toast instead of sharing.
	 */
	private BulletinDetailBean detailBean;
	private SqlService sqlService;
	/**
	 * content is written by the worker thread before it posts to mHandler and is read only by that
	 * handler; netState is the stored network flag read in detectNetWork.
	 */
	private String content,netState;
	/**
	 * CMSTOP fetches a JSON article, STOCKNEWS an XML feed parsed by ParseData, and DZB an HTML
	 * page from the bean url. PDF fetches nothing and loads the bean url straight into the
	 * WebView.
	 */
	public static final int CMSTOP=0,STOCKNEWS=1,DZB=2,PDF=3;
	private int type;
	private CustomProgressDialog progressDialog;
	public final static String url_stocknews="http://www.news.example/common/finalpage/cms/";
	/**
	 * A CMSTOP fetch URL is url_cmstop, then the bean id, then url_cmstop2.
	 */
	public final static String url_cmstop="http://api.news.example/mobile/?app=mobile&controller=article&action=content&key=YOUR_API_KEY&sign=YOUR_API_SIGN&catid=0&keyword=0&contentid=";
	public final static String url_cmstop2="&page=0&time=0&size=0&modelid=0&weight=0&proid=0";
	public static final String DATA="data",TYPE="type";
	private Toast toast;
	/**
	 * fontSize comes from the "font_size" preference (default 16). fontTextZoom holds the
	 * WebView's text zoom as read before any scaling, so every later zoom is computed from that
	 * base. On the model-id branches fontTextZoom stays 0.
	 */
	private int fontSize=16,fontTextZoom=0;
	private SharedPreferences sp;
	private View netWorkError;
	private IWXAPI iwxapi;
	private IWeiboShareAPI iwbapi;
	private Tencent mTencent;
	private VelocityTracker mVelocityTracker;
	private float xDown,xMove,yDown,yMove;
	/**
	 * Speeds are in pixels per second (see computeCurrentVelocity(1000)); distances are raw screen
	 * pixels.
	 */
	private static final int XSPEED_MIN = 250;
	private static final int YSPEED_MIN = 250;
	private static final int XDISTANCE_MIN = 250;
	private static final int YDISTANCE_MIN = 60;
	// A fast, mostly horizontal swipe to the right closes the page
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event, including the first ACTION_DOWN, is fed to the tracker so the velocities
		// cover the whole gesture.
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			yMove = event.getRawY();
			// These deltas are signed, so only a rightward move gives a positive distanceX; upward
			// movement gives a negative distanceY.
			int distanceX = (int) (xMove - xDown);
			int distanceY = (int) (yMove - yDown);
			int xSpeed = getScrollVelocity();
			int ySpeed = getYScrollVelocity();
			// Example: down at x=100, a move reaches x=400 with 20px vertical drift, one finger, x
			// speed 500 and y speed 100. That gives 300 > 250, 500 > 250, 20 < 60 and 100 < 250,
			// so the activity finishes. Picture pages (model id 2) and PDF items never close this
			// way.
			if(distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN&& event.getPointerCount() == 1 && distanceY < YDISTANCE_MIN&& ySpeed < YSPEED_MIN&& bean.getModelid() != 2 && type != PDF)
			{finish();}
			break;
		case MotionEvent.ACTION_UP:
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		// Returning false leaves the event to the WebView, so scrolling and link taps still work
		// while the gesture is tracked.
		return false;
		}
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
	    mVelocityTracker.addMovement(event);
	}
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}
	private int getScrollVelocity() {
		// The unit 1000 gives pixels per second; taking the absolute value makes the speed test
		// ignore direction.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
	private int getYScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int yvelocity = (int) mVelocityTracker.getYVelocity();
		return Math.abs(yvelocity);
	}
	/**
	 * Each favorite toast schedules message 0 one second later. When it fires, the toast is
	 * cancelled only if no newer message 0 is still queued. After a quick second tap, the first
	 * timer therefore leaves the newer toast alone and the later timer cancels it.
	 */
	final Handler mToastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				if (toast != null && !hasMessages(0)){
					toast.cancel();
				}
				break;
			}
		}
	};
	/**
	 * Created on the main thread, so it runs there, after mTasks has stored content. It builds the
	 * page for the current type and always ends by dismissing the progress dialog, even when
	 * parsing throws or the type is PDF.
	 */
	@SuppressLint("JavascriptInterface") final Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(type==CMSTOP)
			{
				try {

					// The CMSTOP response must hold a "data" object with title, content, shareurl
					// and thumb. A missing key throws JSONException, which is only logged, so the
					// page stays blank.
					JSONObject rootJsonObject = new JSONObject(content);
					JSONObject articleObj=rootJsonObject.getJSONObject("data");					
					detailBean=new BulletinDetailBean();
					detailBean.setTitle(articleObj.getString("title"));
					detailBean.setContent(articleObj.getString("content"));
					detailBean.setShareUrl(articleObj.getString("shareurl"));
					// This placeholder description is kept only when no marked summary section
					// yields text below.
					detailBean.setDescription("www.news.example");
					if(!TextUtils.isEmpty(articleObj.getString("thumb")))
						detailBean.setAppIconUrl(articleObj.getString("thumb"));
					WebSettings settings=wv_news.getSettings();
					// Integer division: fontSize 16 gives addVal 1, so the factor is 1+(1-2)/10 =
					// 0.9, and a base zoom of 100 becomes 90. fontSize 20 gives addVal 3, a factor
					// of 1.1 and zoom 110. Because the base is fontTextZoom, reapplying this gives
					// the same value.
					int addVal=(fontSize-14)/2;
					settings.setTextZoom((int)(fontTextZoom*(1+(addVal-2)/10f)));
					WebViewHelp.webViewSetZoom(wv_news, NewsDetailActivity.this);
					String oldContent=detailBean.getContent();
					String regEx_tag = "<[^>]+>";
					String newContent=oldContent;
					// The section runs from the start marker up to, but not including, the end
					// marker. A start marker at index 0 is skipped because the test needs
					// starPosition > 0. The description is the section stripped of its marker,
					// newlines, tags and spaces, and it is used only when more than one character
					// remains. Stock links are added only inside this section, which is then
					// spliced back between the untouched prefix and suffix.
					if(oldContent.contains("newszhengwen"))
					{
						int starPosition=oldContent.indexOf("<!-- newszhengwen -->");
						int endPosition=oldContent.indexOf("<!-- @end newszhengwen -->");
						if(starPosition>0&&endPosition>starPosition)
						{
							String abstrt=oldContent.substring(starPosition,endPosition);
							String o_description=abstrt.replaceAll("<!-- newszhengwen -->", "");
							o_description=o_description.replaceAll("\n", "");
							o_description=o_description.replaceAll(regEx_tag, "");
							o_description=o_description.replaceAll(" ", "");
							if(o_description.length()>1)
								detailBean.setDescription(o_description);
							
							String new_content=addStockTag(abstrt);
							newContent=oldContent.substring(0, starPosition)+new_content+oldContent.substring(endPosition);
						}
					}
					else if(oldContent.contains("lianhuazhengwen"))
					{
						int starPosition=oldContent.indexOf("<!-- lianhuazhengwen -->");
						int endPosition=oldContent.indexOf("<!-- @end lianhuazhengwen -->");
						if(starPosition>0&&endPosition>starPosition)
						{
							String abstrt=oldContent.substring(starPosition,endPosition);
							String o_description=abstrt.replaceAll("<!-- lianhuazhengwen -->", "");
							o_description=o_description.replaceAll("\n", "");
							o_description=o_description.replaceAll(regEx_tag, "");
							o_description=o_description.replaceAll(" ", "");
							if(o_description.length()>1)
								detailBean.setDescription(o_description);
							
							String new_content=addStockTag(abstrt);
							newContent=oldContent.substring(0, starPosition)+new_content+oldContent.substring(endPosition);
						}
						
						// Strips the disclaimer footer from the article
						String regular = "<div class=\"bottom_sm\">\\s*<span>莲花APP声明：</span>\\s*" +
								"<em>文章提及个股及内容仅供参考，不构成投资建议。投资者据此操作，风险自担。</em>\\s*" +
								"</div>\\s*<div class=\"bottom_icon\"><img src='http://img.news.example/templates/news/css/mobile/app/lianhuafooter.jpg' /></div>";
						// The pattern must match the footer text and whitespace exactly; any other
						// footer markup is left in place.
						newContent = newContent.replaceAll(regular, "");
						}
					// Thumbnail prefixes are removed across the whole article after splicing, not
					// just in the marked section.
					newContent=replaceImgUrl(newContent);
					wv_news.loadDataWithBaseURL("about:blank", newContent, "text/html", "utf-8", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(type==STOCKNEWS)
			{

			try {

				// The share link uses the same month/day/id path as the XML fetch in mTasks, but
				// ends in .htm instead of .xml.
				detailBean=ParseData.readContent(content);
				detailBean.setShareUrl(url_stocknews+String.format("/%s/%s/%s.htm",bean.getMonth(),bean.getDay(),
						bean.getId()));
				// The header shows the title in bold at fontSize+2 px, above a grey line with date
				// and source joined by two spaces.
				String head=String.format("<div style=\" background-color:#ffffff;padding:2px 10px 0 0;margin:0 0;\"><div style=\"line-height:22px;font-size:%dpx;font-weight:bold; padding-left:10px; padding-top:15px; margin:0; color:#153878;\">%s</div><div style=\"font-size:12px;color:#868686;padding:5px 0 5px 10px;\">%s</div></div>", fontSize+2, detailBean.getTitle(),detailBean.getDate()+"  "+detailBean.getSource());
				Log.i("head", head);
				// Image URLs are rewritten before stock links are added, and the body text uses
				// fontSize px.
				String detail=String.format("<body style=\"background-color:#fff;margin:0 0;\">%s<div style=\"float:left; margin-left:15px; margin-right:15px; font-size: %dpx;line-height: 30px;\"><br>%s</div></body>",head,fontSize,addStockTag(replaceImgUrl(detailBean.getContent())));
				Log.i("detail", detail);

				// Runs on the whole templated page, so newlines inside the header also become line
				// breaks.
				if(detail.contains("\n"))
					detail=detail.replaceAll("\n", "<br>");
				wv_news.loadDataWithBaseURL("about:blank", detail, "text/html", "utf-8", null);
			} catch (Exception e) {

				e.printStackTrace();
			}
			}
			else if(type==DZB)
			{detailBean=new BulletinDetailBean();
				if(!TextUtils.isEmpty(content))
				{
					
					String regEx_Title = "<div class=\"app_con_tit_icon\">[^<>]+</div>"; 
				    Pattern p_title = Pattern.compile(regEx_Title);    
			        Matcher m_title = p_title.matcher(content);
			        if(m_title.find())
			        {
			        	String mText=m_title.group();
			        	// Takes the text between the first '>' and the last '<' of the match,
			        	// which is the div's inner text.
			        	String title=mText.substring(mText.indexOf(">")+1 , mText.lastIndexOf("<"));
			        	detailBean.setTitle(title);
					}
			        else
			        	detailBean.setTitle("财经日刊");
			        
			        // [\s\S]* is greedy, so the match runs from the abstract div to the last
			        // </div> in the whole content; tags, newlines and &nbsp; inside it are then
			        // stripped.
			        String regEx_Abstract = "<div class=\"app_zhaiyao\">[\\s\\S]*</div>"; 
				    Pattern p_description = Pattern.compile(regEx_Abstract);    
			        Matcher m_description = p_description.matcher(content);
			        if(m_description.find())
			        {
			        	String mText=m_description.group();
						String o_description=mText.substring(mText.indexOf(">")+1 , mText.lastIndexOf("<"));
						String regEx_tag="<[^>]+>";
						o_description=o_description.replaceAll("\n", "");
						o_description=o_description.replaceAll(regEx_tag, "");
						o_description=o_description.replaceAll("&nbsp;", "");
						detailBean.setDescription(o_description);
					}
			        else
			        	detailBean.setDescription("www.news.example");
				}
				else
				{
					detailBean.setTitle("财经日刊");
				}
				// A URL ending in ".html" is cut at its last 'l', so ".../a.html" becomes
				// ".../a.htm"; other URLs are shared unchanged, and an empty url gives an empty
				// share link.
				if(TextUtils.isEmpty(bean.getUrl()))
					detailBean.setShareUrl("");
				else{
					String url=bean.getUrl();
					if(url.endsWith(".html"))
						url=url.substring(0, url.lastIndexOf("l"));
					detailBean.setShareUrl(url);
				}
				WebSettings settings=wv_news.getSettings();
				int addVal=(fontSize-14)/2;
				// DZB uses addVal without the -2 offset: fontSize 16 gives 1+1/10 = 1.1, so a base
				// of 100 becomes 110.
				settings.setTextZoom((int)(fontTextZoom*(1+(addVal+0)/10f)));
				WebViewHelp.webViewSetZoom(wv_news, NewsDetailActivity.this);
				// DZB shows the fetched page itself (with viewport tags removed in mTasks); the
				// regex work above only feeds the share data.
				wv_news.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8", null);
			}
			progressDialog.dismiss();
		}
	};
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Runs on a background thread started from initUI. Looper.prepare gives the thread a looper,
	 * and because quit() is called before loop(), loop() returns at once and the thread ends right
	 * after posting.
	 */
	private Runnable mTasks=new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// Reset so PDF, which fetches nothing, hands the handler an empty string instead
				// of earlier text.
				content="";
				switch(type)
				{
				case CMSTOP:
					content=NetWork.getData(url_cmstop+bean.getId()+url_cmstop2,false);
					break;
				case STOCKNEWS:
					content=NetWork.getData(url_stocknews+String.format("/%s/%s/%s.xml",bean.getMonth(),bean.getDay(),
							bean.getId()));;break;
				case DZB:
					content=NetWork.getData(bean.getUrl());
					// Removes viewport meta tags whose attributes contain no '/' or '>', ending in
					// "/>".
					String regViewPort="<meta name=\"viewport\"[^/>]+/>";
					content=content.replaceAll(regViewPort, "");
					break;
				case PDF:
					break;
				}
				Log.i("news_detail", content);
				// The message carries no data; the handler reads the content and type fields
				// directly.
				Message msg =mHandler.obtainMessage();
				mHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must include DATA; a missing TYPE reads as 0, which is CMSTOP.
		setContentView(R.layout.activity_news_detail2);
		Bundle extras=getIntent().getExtras();

		bean=(BulletinBean) extras.get(DATA);
		type=extras.getInt(TYPE);
		wv_news=(WebView) findViewById(R.id.wv_detail);
		netWorkError= findViewById(R.id.netWorkError);
		sp = getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
		TextView tv_retry=(TextView) netWorkError.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				detectNetWork();
			}
		});
		wv_news.setOnTouchListener(this);
		
		// The share clients are created once per activity; Weibo is registered only when its app
		// is installed, and every Weibo share re-checks this.
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		iwxapi.registerApp("YOUR_WX_APP_ID");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		iwbapi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		if (iwbapi.isWeiboAppInstalled()) {
			iwbapi.registerApp();
		}
		// Nothing loads unless detectNetWork finds the stored network flag empty; the retry link
		// calls it again.
		detectNetWork();
		MobclickAgent.onEvent(this,"ARTICLE_PER_DAY",bean.getId());
	}
	protected void detectNetWork() {

		netState=sp.getString("NetWork_State", "");
		Log.i("resId", "news_detail_netState:" + netState);
		// An empty stored state means loading goes ahead; any non-empty value shows the error view
		// and a toast instead.
		if (netState.equalsIgnoreCase(""))
		{
			netWorkError.setVisibility(View.GONE);
			initUI();
		}
		else
		{
			ToastUtil.showToast(this, getText(R.string.setNetwork));
			netWorkError.setVisibility(View.VISIBLE);	
		}
	}
	private void initUI() {
		
		// These model ids load a remote page with JavaScript on, with no progress dialog or worker
		// thread; their share data is built later in ChromeClient.onReceivedTitle.
		if(bean.getModelid()==2||bean.getModelid()==10||bean.getModelid()==4||bean.getModelid()==3)
		{
			wv_news.getSettings().setJavaScriptEnabled(true);
			if(bean.getModelid()==2)
			{
			wv_news.loadUrl("http://news.example/picture/"+bean.getId());
			wv_news.setWebChromeClient(new ChromeClient());
			}
			else if(bean.getModelid()==3){

				// Each later setWebViewClient call replaces this client, so the anonymous client
				// set below is the one in effect.
				wv_news.setWebViewClient(new RegistWebViewClient());
				WebViewHelp.webViewSetZoom(wv_news, NewsDetailActivity.this);
				wv_news.loadUrl("http://news.example/link/"+bean.getId()+"?f=a");
				wv_news.setWebChromeClient(new ChromeClient());
				wv_news.setWebViewClient(new WebViewClient(){					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Both branches load the same URL into this WebView, so every link stays
						// inside the page.
						HitTestResult hit = view.getHitTestResult();
						if(hit!=null){
							Uri content_url = Uri.parse(url);  
							view.loadUrl(content_url.toString());
						}
						else
							view.loadUrl(url);
						return true;
					}
				});
				// On API 17 and above this exposes a "history" object whose go() closes the
				// activity.
				addJavaScriptInterface();
			}
			else if(bean.getModelid()==4)
			{
				wv_news.setWebViewClient(new RegistWebViewClient());
				wv_news.setWebChromeClient(new ChromeClient());
				WebViewHelp.webViewSetZoom(wv_news, this);
				wv_news.loadUrl("http://news.example/video/"+bean.getId()+"?d=android&f=app_news");
				// Every navigation out of a video page goes to an external ACTION_VIEW intent and
				// never loads in this WebView.
				wv_news.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						
						Intent intent = new Intent();        
		                intent.setAction("android.intent.action.VIEW");    
		                Uri content_url = Uri.parse(url);   
		                intent.setData(content_url);  
		                startActivity(intent);
						return true;
					}
				});
				addJavaScriptInterface();
			}
			else if (bean.getModelid()==10)
			{
				wv_news.setWebViewClient(new RegistWebViewClient());
				WebViewHelp.webViewSetZoom(wv_news, this);
				wv_news.loadUrl("http://news.example/special/"+bean.getId()+"?d=android");
				wv_news.setWebChromeClient(new ChromeClient());
				wv_news.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// The decoded URL is tested in order: article, video, picture, link, then
						// any "/digits.shtml". The first three and the last open a new screen,
						// link pages stay in the WebView, and anything else, or any exception,
						// goes to an external viewer.
						Log.i("load_url", url);
						try {
							String new_url=URLDecoder.decode(url, "utf-8");
							String regex1="http://news.example/article/[0-9]+";
							String regex2="http://news.example/video/[0-9]+";
							String regex3="http://news.example/picture/[0-9]+";
							String regex4="http://news.example/link/[0-9]+";
							String regex5="/[0-9]+.shtml";
							Pattern p = Pattern.compile(regex1);
							Matcher m = p.matcher(new_url); 
							if (m.find()) { 
								String s = m.group(); 
								Intent intent=new Intent(NewsDetailActivity.this,NewsDetailActivity.class);
								BulletinBean bBean=new BulletinBean();
								bBean.setId(s.substring(28));
								intent.putExtra(NewsDetailActivity.DATA, bBean);
								intent.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.CMSTOP);
								startActivity(intent);
								return true;
							}
							
							m = Pattern.compile(regex2).matcher(new_url);
							if(m.find())
							{
								String s = m.group(); 
								Intent intent=new Intent(NewsDetailActivity.this,VedioActivity.class);
								BulletinBean bBean=new BulletinBean();
								bBean.setId(s.substring(26));
								bBean.setModelid(4);
								intent.putExtra(NewsDetailActivity.DATA, bBean);
								startActivity(intent);
								return true;
							}
							
							m = Pattern.compile(regex3).matcher(new_url);
							if(m.find())
							{
								String s = m.group(); 
								Intent intent=new Intent(NewsDetailActivity.this,NewsDetailActivity.class);
								BulletinBean bBean=new BulletinBean();
								bBean.setId(s.substring(28));
								bBean.setModelid(2);
								intent.putExtra(NewsDetailActivity.DATA, bBean);
								intent.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.CMSTOP);
								startActivity(intent);
								return true;
							} 
							
							// Link pages are left to the WebView itself
							m = Pattern.compile(regex4).matcher(new_url);
							if(m.find())
								return false;
							
							m = Pattern.compile(regex5).matcher(new_url);
							if(m.find())
							{
								String s = m.group(); 
								Intent intent=new Intent(NewsDetailActivity.this,NewsDetailActivity.class);
								BulletinBean bBean=new BulletinBean();
								bBean.setUrl(new_url);
								// Here '.' is a regex wildcard and the leading slash stays, so
								// "/456.shtml" yields the id "/456". The full decoded URL becomes
								// the DZB fetch address.
								bBean.setId(s.replaceAll(".shtml", ""));
								intent.putExtra(NewsDetailActivity.DATA, bBean);
								intent.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.DZB);
								startActivity(intent);
								return true;
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						} 						
						Intent intent = new Intent();        
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse(url);   
						intent.setData(content_url);  
						startActivity(intent);
						return true;
					}
				});
			}
			Log.i("id", bean.getId());
			
		}
		else
		{
			// Locally rendered types: the share button is shown only on this branch, and fontSize
			// and the base text zoom are read before any scaling is applied.
			wv_news.getSettings().setDefaultFontSize(29);
			btn_share=(ImageButton) findViewById(R.id.btn_share);
			btn_share.setVisibility(View.VISIBLE);
			fontSize=sp.getInt("font_size", 16);
			fontTextZoom=wv_news.getSettings().getTextZoom();
			if(type==DZB)
			{
				// DZB needs ChromeClient so the page title can replace the item and share titles.
				wv_news.setWebChromeClient(new ChromeClient());	
			}
			else if(type==PDF)
			{
				// Matches "yyyy-mm/dd/Xnnn" in the url. Example: for "yyyy-mm/dd/A001", removing
				// '/' and '-' and keeping 8 characters gives "yyyymmdd", and substring(11) gives
				// the page "A001".
				String reg="\\d{4}-\\d{2}/\\d{2}/[A-Z]\\d{3}";
				Pattern pat = Pattern.compile(reg);
				Matcher mat = pat.matcher(bean.getUrl());
				if(mat.find())
				{
					String exp=mat.group();
					String date,page;
					date=exp.replaceAll("[/-]", "").substring(0, 8);
					page = exp.substring(11);
					
					detailBean=new BulletinDetailBean();
					detailBean.setTitle("财经日刊电子报");
					detailBean.setDescription(date+" "+page+"版\nnews.example");
					detailBean.setShareUrl(bean.getUrl());
				}
				else
					{
					detailBean=new BulletinDetailBean();
					detailBean.setTitle(bean.getTitle());
					detailBean.setDescription("财经日刊公告、研报分享："+bean.getTitle());
					detailBean.setShareUrl(bean.getUrl());
					}
				wv_news.setWebViewClient(new RegistWebViewClient());
				WebViewHelp.webViewSetZoom(wv_news, NewsDetailActivity.this);
				wv_news.loadUrl(bean.getUrl());
				wv_news.setWebChromeClient(new ChromeClient());
				wv_news.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				// This last client keeps every PDF link inside the WebView; the type != PDF router
				// below is skipped for PDF.
				wv_news.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
			}
			// Routes links from locally rendered articles. Article URLs open a CMSTOP screen,
			// "pic:" links open the image viewer, and "stockcode:" links open stock details. Any
			// other link, or a decoding failure, goes to an external ACTION_VIEW intent.
			if(type!=PDF)
			wv_news.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {					
					Log.i("load_url", url);
					try {

						String new_url=URLDecoder.decode(url, "utf-8");
						if(new_url.contains("http://news.example/article"))
						{
							Intent intent=new Intent(NewsDetailActivity.this,NewsDetailActivity.class);
							BulletinBean bBean=new BulletinBean();
							// substring(28) assumes the decoded URL starts with the 28-character
							// article prefix, even though the test only checks that it contains
							// it.
							bBean.setId(new_url.substring(28));
							intent.putExtra(NewsDetailActivity.DATA, bBean);
							intent.putExtra(NewsDetailActivity.TYPE, NewsDetailActivity.CMSTOP);
							startActivity(intent);
							return true;
						}
						else if(new_url.contains("pic:"))
						{
							Intent intent=new Intent(NewsDetailActivity.this,PopupImageActivity.class);
							// Drops the four-character "pic:" scheme, leaving the image URL.
							intent.putExtra("url", new_url.substring(4));
							startActivity(intent);
							return true;
						}
						else if(new_url.contains("stockcode:"))
						{
							Intent intent=new Intent(NewsDetailActivity.this,StockDetailActivity.class);
							// Relies on the link form made by addStockTag. For
							// "stockcode:123456&name:AB", characters 10 to 16 are the six-digit
							// code "123456", and everything after "&name:" (index 22) is the name
							// "AB".
							intent.putExtra("stock_code", new_url.substring(10, 16));
							intent.putExtra("stock_name", new_url.substring(22));
							startActivity(intent);
							return true;
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 						
					Intent intent = new Intent();        
					intent.setAction("android.intent.action.VIEW");    
					Uri content_url = Uri.parse(url);   
					intent.setData(content_url);  
					startActivity(intent);
					return true;
				}
			});
			// The dialog is shown before the worker starts, and mHandler dismisses it when the
			// content arrives, for PDF too.
			progressDialog=new CustomProgressDialog(this);
			progressDialog.setTitle(R.string.dialog_proc_title);
			progressDialog.setMessage(getString(R.string.dialog_proc_body));
			WebSettings settings=wv_news.getSettings();
			// Same formulas as in mHandler, applied early so text is sized before content arrives;
			// mHandler reapplies the identical value from the same base.
			int addVal=(fontSize-14)/2;
			if(type==CMSTOP)
				settings.setTextZoom((int)(fontTextZoom*(1+(addVal-2)/10f)));
			else if(type==DZB)
				settings.setTextZoom((int)(fontTextZoom*(1+(addVal+0)/10f)));
			progressDialog.show();
			// mHandler runs on the main thread and so cannot handle the worker's message until
			// initUI returns. By then sqlService, which addStockTag needs, has been created below.
			new Thread(mTasks).start();
		}
		
		sqlService=new SqlService(this);
		btn_favo=(ImageButton) findViewById(R.id.btn_favo);
		// Favorite state is looked up by id and type, but cancelFavor removes by id only.
		boolean selected=sqlService.isFavorite(bean.getId(), type);
		btn_favo.setSelected(selected);
		btn_favo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(sqlService.isFavorite(bean.getId(), type))
					{
						sqlService.cancelFavor(bean.getId());
						btn_favo.setSelected(false);
						// Any visible toast is cancelled first so rapid taps replace the message
						// instead of queueing it; mToastHandler hides the new one after about a
						// second.
						if (toast != null){
							toast.cancel();
						}
						toast = Toast.makeText(NewsDetailActivity.this, R.string.cancel_favor, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						mToastHandler.sendEmptyMessageDelayed(0, 1000);
					}
					else
					{
						sqlService.addFavor(bean,type);
						btn_favo.setSelected(true);
						if (toast != null){
							toast.cancel();
						}
						toast = Toast.makeText(NewsDetailActivity.this, R.string.add_favor_success, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						mToastHandler.sendEmptyMessageDelayed(0, 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(NewsDetailActivity.this);
		try
		{
			// WebView.onResume is called reflectively so its page work resumes; any failure is
			// only logged.
			wv_news.getClass().getMethod("onResume").invoke(wv_news, (Object[]) null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(NewsDetailActivity.this);
		try
		{
			// The matching reflective onPause pauses WebView work while the activity is hidden.
			wv_news.getClass().getMethod("onPause").invoke(wv_news, (Object[]) null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Exposed to page scripts as "history" on API 17 and above; calling go() from a page closes
	 * this screen.
	 */
	public class JavaScriptInterface{

	    JavaScriptInterface() {    
	    }
	    
	    @JavascriptInterface
	    public void go() {  
	    	finish();
	        return;
	    }
	}
    @Override    
    protected void onNewIntent(Intent intent) {    
            super.onNewIntent(intent);
            iwbapi.handleWeiboResponse(intent, this);
    }

	public void goBack(View v){
		finish();
	}
	/**
	 * Same toggle as the favorite button's listener, but with a local toast that has no cancel
	 * timer.
	 */
	public void favo(View v){
		try {
			if(sqlService.isFavorite(bean.getId(), type))
			{
				sqlService.cancelFavor(bean.getId());
				btn_favo.setSelected(false);
				Toast toast = Toast.makeText(this, R.string.cancel_favor, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				sqlService.addFavor(bean,type);
				btn_favo.setSelected(true);
				Toast toast = Toast.makeText(this, R.string.add_favor_success, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens a full-screen, focusable popup of share targets. Every target except cancel first
	 * checks detailBean, shows the network toast when it is null, and dismisses the popup
	 * afterwards. The WeChat targets close the popup only when WeChat is installed, and the Weibo
	 * target only when Weibo is installed.
	 */
	public void share(View v){
		
		View contentView1 = getLayoutInflater().inflate(R.layout.layout_detail_share, null);
		final PopupWindow popuWindow1=new PopupWindow(contentView1, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		popuWindow1.setOutsideTouchable(false);
		
		popuWindow1.showAtLocation((View)v.getParent(), Gravity.CENTER, 0, 0);

		ImageButton btn_wx_share=(ImageButton) contentView1.findViewById(R.id.btn_share_wx);
		btn_wx_share.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if(!iwxapi.isWXAppInstalled())
					{
						ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.weixinsdk_demo_toast_uninstall_client));
					}
					else
					{
						if(detailBean!=null)
						{
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = detailBean.getShareUrl();
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = detailBean.getTitle();

							// Only the chat-session share caps the description at 100 characters;
							// the timeline share sends it in full.
							if(detailBean.getDescription().length()>100)
								msg.description =detailBean.getDescription().substring(0, 100);
							else
								msg.description=detailBean.getDescription();
							// Uses the cached article thumbnail when there is one, otherwise the
							// bundled share logo.
							Bitmap thumb=LocalCache.getLocalBitmap(detailBean.getAppIconUrl());
							if(thumb==null)
								thumb=BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
							msg.setThumbImage(thumb);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// A timestamp makes each request's transaction id distinct.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// Chat session
							req.scene = SendMessageToWX.Req.WXSceneSession;
							
							iwxapi.sendReq(req);
							MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","微信");
						}
						else
						{
							ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
						}
						if(popuWindow1!=null&&popuWindow1.isShowing())
							popuWindow1.dismiss();
					}
				}
		});
		
		ImageButton btn_fr_share=(ImageButton) contentView1.findViewById(R.id.btn_share_fr);
		btn_fr_share.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				
				if(!iwxapi.isWXAppInstalled())
				{
					Toast.makeText(NewsDetailActivity.this, R.string.weixinsdk_demo_toast_uninstall_client, Toast.LENGTH_LONG).show();
				}
				else
				{
					if(detailBean!=null)
					{
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = detailBean.getShareUrl();
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = detailBean.getTitle();
						msg.description = detailBean.getDescription();
						Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
						msg.setThumbImage(thumb);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						// Moments timeline
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						iwxapi.sendReq(req);
						MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","朋友圈");
					}
					else
					{
						ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
					}
					if(popuWindow1!=null&&popuWindow1.isShowing())
						popuWindow1.dismiss();
				}
			}
	});
	ImageButton btn_qq_share=(ImageButton) contentView1.findViewById(R.id.btn_share_qq);
	btn_qq_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
	
			// QQ shares need both the Tencent client and share data; the summary is the
			// description, and the image is a fixed remote logo.
			if (null != mTencent && detailBean!=null) {

					Uri.parse("android:resource://com.taldaro.newmedia.activity/2130837588");
					final Bundle params = new Bundle();
				    params.putInt("req_type", 1);
					params.putString("title", detailBean.getTitle());
			    	params.putString("summary", detailBean.getDescription());
			    	params.putString("targetUrl", detailBean.getShareUrl());
					params.putString("imageUrl", "http://www.news.example/common/mobile/images/NewMedia.png");
					params.putString("appName", "财经日刊");
					mTencent.shareToQQ(NewsDetailActivity.this, params,new BaseUiListener());
					MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","QQ");
				}
				else
				{
					ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));	
				}
				if(popuWindow1!=null&&popuWindow1.isShowing())
					popuWindow1.dismiss();	
				}
	});
	ImageButton btn_sina_share=(ImageButton) contentView1.findViewById(R.id.btn_share_sina);
	btn_sina_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Weibo sharing needs the Weibo app installed; otherwise only a toast is shown and the
			// popup stays open.
			if(!iwbapi.isWeiboAppInstalled())
			{
				ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.weibosdk_demo_toast_uninstall_client));
			}
			
			else
			{
			if(detailBean!=null)
			{
					WeiboMessage weiboMessage = new WeiboMessage();
					
					WebpageObject mediaObject = new WebpageObject();
					// Each Weibo web object gets a fresh GUID as its identifier.
					mediaObject.identify = Utility.generateGUID();
					mediaObject.title=detailBean.getTitle();
					mediaObject.description=detailBean.getDescription();
					mediaObject.actionUrl =detailBean.getShareUrl();
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
					mediaObject.setThumbImage(thumb);
					weiboMessage.mediaObject = mediaObject;
					
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.message = weiboMessage;
					iwbapi.sendRequest(NewsDetailActivity.this, request);
					MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","微博");
				}
			else
			{
				ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
			}
			if(popuWindow1!=null&&popuWindow1.isShowing())
				popuWindow1.dismiss();	
			}
		}
	});
	ImageButton btn_qzone_share=(ImageButton) contentView1.findViewById(R.id.btn_share_qzone);
	btn_qzone_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			if (null != mTencent && detailBean!=null) {

					final Bundle params = new Bundle();
				  params.putInt("req_type", 1);
					params.putString("title", detailBean.getTitle());
			    params.putString("summary",detailBean.getDescription());
					params.putString("targetUrl", detailBean.getShareUrl());
					// The Qzone share takes its image as a list of URLs, holding just the fixed
					// logo here.
					ArrayList<String> imageUrls = new ArrayList<String>();
					imageUrls.add("http://www.news.example/common/mobile/images/NewMedia.png");
					params.putStringArrayList("imageUrl", imageUrls);
					params.putInt("cflag", 1);
					mTencent.shareToQzone(NewsDetailActivity.this, params, new BaseUiListener());
					MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","QQ空间");
				}
				else
				{
					ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));	
				}
				if(popuWindow1!=null&&popuWindow1.isShowing())
					popuWindow1.dismiss();	
				}
	});
	ImageButton btn_mail_share=(ImageButton) contentView1.findViewById(R.id.btn_share_mail);
	btn_mail_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(detailBean!=null)
			{
				// The subject and body come from the list item (title, abstract), with only the
				// link taken from detailBean.
				Intent data=new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:接收邮件地址"));
                data.putExtra(Intent.EXTRA_SUBJECT, bean.getTitle());
                data.putExtra(Intent.EXTRA_TEXT, bean.getAbstract()+":"+detailBean.getShareUrl());
                startActivity(data);
                MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","邮件");
			}
			else
			{
				ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
			}
			if(popuWindow1!=null&&popuWindow1.isShowing())
				popuWindow1.dismiss();
		}
	});
	ImageButton btn_dx_share=(ImageButton) contentView1.findViewById(R.id.btn_share_dx);
	btn_dx_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(detailBean!=null)
			{
            // Opens the SMS composer with the item title and share link as the message body.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body",  bean.getTitle()+":"+detailBean.getShareUrl());
            startActivity(intent);
            MobclickAgent.onEvent(NewsDetailActivity.this,"SHARE_PER_DAY","短信");
			}
			else
			{
				ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
			}
			if(popuWindow1!=null&&popuWindow1.isShowing())
				popuWindow1.dismiss();
		}
	});
	ImageButton btn_link_share=(ImageButton) contentView1.findViewById(R.id.btn_share_link);
	btn_link_share.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(detailBean!=null)
			{
				// Above HONEYCOMB the content ClipboardManager stores a plain-text clip; HONEYCOMB
				// itself and older use the legacy text ClipboardManager.
				if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ) {    
		            ClipboardManager c = (ClipboardManager) NewsDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);    
		            c.setPrimaryClip(ClipData.newPlainText("news", detailBean.getShareUrl()));    
				}   

				else {  

				android.text.ClipboardManager c = (android.text.ClipboardManager) NewsDetailActivity.this

				.getSystemService(Context.CLIPBOARD_SERVICE);  

				c.setText(detailBean.getShareUrl());
				
				}
				ToastUtil.showToast(NewsDetailActivity.this, "已复制到剪贴板");
			}
			else
			{
				ToastUtil.showToast(NewsDetailActivity.this, getText(R.string.setNetwork));
			}
			if(popuWindow1!=null&&popuWindow1.isShowing())
				popuWindow1.dismiss();
		}
	});
	Button btn_cancel=(Button) contentView1.findViewById(R.id.btn_cancel);
	btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popuWindow1!=null&&popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});
			
		// Tapping the popup background outside the buttons also closes it.
		contentView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popuWindow1!=null&&popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});
	}
	
      /**
       * Keeps every navigation inside the WebView by loading the URL itself and returning true.
       */
      private class RegistWebViewClient extends WebViewClient {
				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Reports QQ and Qzone share results: a toast on success, the error text when there is one,
	 * and nothing on cancel.
	 */
	private class BaseUiListener implements IUiListener {
		    @Override
		    public void onComplete(Object o) {
		        Toast.makeText(NewsDetailActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
		    }

		    @Override
		    public void onError(UiError e) {
		        if (e.errorMessage != null) {
		            Toast.makeText(NewsDetailActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
		        }
		    }

		    @Override
		    public void onCancel() {
		    }
		}
	
	// Weibo share result: 0 success, 1 canceled, 2 failed
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes other than 0, 1 and 2 show nothing.
		switch (baseResp.errCode) {
        case 0:
            Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_SHORT).show();
            break;
        case 1:
            Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_SHORT).show();
            break;
        case 2:
            Toast.makeText(this, 
                getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg, 
                Toast.LENGTH_SHORT).show();
            break;
		}
	}
	// Turns known stock names and "（code）" occurrences into stockcode: links
	private String addStockTag(String exp)
	{	
		// All stored stocks are loaded and scanned on every call, so the cost grows with the stock
		// table.
		List<LocalStockBean> stocks= sqlService.getAllStocks();
		for(LocalStockBean stockBean:stocks){
			String name=stockBean.getName();
			String code=stockBean.getCode();
			// The stock with this exact name is never linked by name or by code.
			if("东方通".equals(name))
				continue;
			
			if(exp.contains(name))
			{
				// replaceAll treats the name as a regex, so a leading '*' is escaped. In the
				// replacement string the backslash escapes the '*', so the output keeps a plain
				// "*".
				if(name.startsWith("*"))
					name="\\"+name;
				// Example: name "AB" with code "123456" turns each "AB" into <a
				// href='stockcode:123456&name:AB' class='secuname'>AB</a>, which the link router
				// then splits back into code and name.
				exp=exp.replaceAll(name, "<a href='stockcode:"+code+"&name:"+name+"' class='secuname'>"+name+"</a>");
			}
			// A code inside full-width parentheses gets the same link, with the parentheses kept
			// inside the anchor text.
			if(exp.contains("（"+code+"）"))
				exp=exp.replaceAll("（"+code+"）", "<a href='stockcode:"+code+"&name:"+name+"' class='secuname'>（"+code+"）</a>");
		}
		return exp;
	}
	@SuppressLint("JavascriptInterface") private void addJavaScriptInterface()
	{
		// The "history" object is added only on API 17 and above; API 11 to 16 only removes the
		// searchBoxJavaBridge_ interface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wv_news.addJavascriptInterface(new JavaScriptInterface(), "history");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv_news.removeJavascriptInterface("searchBoxJavaBridge_");
		}
	}
	
	// Drops the thumbnail prefix so the full-size images are loaded
	private String replaceImgUrl(String exp)
	{
		return exp.replaceAll("thumb_300_0_", "");
	}
	
	/**
	 * Fills share data from the page title. For model ids 2, 3, 4 and 10 it builds a new
	 * detailBean whose share URL matches the page loaded in initUI. For DZB it overwrites the
	 * item's and the share data's titles with the page title.
	 */
	private class ChromeClient extends WebChromeClient {
			@Override    
			public void onReceivedTitle(WebView view, String title) {    
				super.onReceivedTitle(view,title); 
				if(bean.getModelid()==2||bean.getModelid()==10||bean.getModelid()==4||bean.getModelid()==3)
				{
					detailBean=new BulletinDetailBean();
					detailBean.setTitle(title);
					detailBean.setDescription("www.news.example");
					switch(bean.getModelid())
					{
						case 2:
							detailBean.setShareUrl("http://news.example/picture/"+bean.getId());break;
						case 4:
							detailBean.setShareUrl("http://news.example/video/"+bean.getId());break;
						case 10:
							detailBean.setShareUrl("http://news.example/special/"+bean.getId());break;
						case 3:
							detailBean.setShareUrl("http://news.example/link/"+bean.getId());break;
					}
				}
				if(type==DZB)
				{
					bean.setTitle(title);
					detailBean.setTitle(title);
				}
			}
	}
}
