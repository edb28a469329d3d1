/*
 * Logs the user in after a WeChat authorization, acting as the entry point the WeChat SDK calls
 * back into. onCreate and onNewIntent hand the incoming intent to the SDK, which then calls onReq
 * or onResp. A successful SendAuth response stores the returned code in token and runs mTasks on a
 * new thread. That thread calls access_token (code to access token and openid), then fillUserInfo
 * (profile into userInfo), then thirdPartyLogin, completeLogin and sync (app login and data sync),
 * and finally messages mHandler. The fields token, userInfo and name carry data between these
 * steps, so the steps must run in this order.
 */
package com.taldaro.newmedia.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taldaro.newmedia.activity.LoginActivity;
import com.taldaro.newmedia.activity.R;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	public static final String WX_FACE = "face";
	public static final String WX_NAME = "name";
	public static final String WX_ID = "id";
	
	public static final int RESULT_LOGIN = 101;
	
	private IWXAPI iwxapi;
	
	private String token;
	
	JSONObject userInfo;
	
	private String name = "";
	
	/**
	 * Created on the main thread with no Looper argument, so handleMessage runs on the main
	 * thread; it tells local listeners that user, stock and topic data may have changed, then
	 * closes the activity.
	 */
	final Handler mHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(new Intent("action_user_change"));
			 LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(new Intent("action_stock_change"));
			 LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(new Intent("action_topic_change"));
			 finish();
		 }
	};
	
	private Runnable mTasks = new Runnable() {
	    @Override
	    public void run() {
	    	  // Gives the worker thread a Looper, because the login steps below create Toasts on
	    	  // this thread.
	    	  Looper.prepare();
	    	  // The steps run one after another on this thread: access_token fills userInfo, which
	    	  // thirdPartyLogin reads, and only after both does the handler message go out.
	    	  access_token(token);
	    	  thirdPartyLogin();
	    	  Message msg = mHandler.obtainMessage();
	          mHandler.sendMessage(msg); 
	          Looper.myLooper().quit();
	          Looper.loop();
	    }
	 };
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 // 通过WXAPIFactory工厂，获取IWXAPI的实例
		 iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
		 // 处理微信传入的Intent
		 iwxapi.handleIntent(getIntent(), this);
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
	
	/**
	 * Does nothing when the profile fetch left userInfo null; a missing JSON key or a network
	 * error ends in the failure toast.
	 */
	private void thirdPartyLogin() {
		try {
			if (userInfo != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("apptype", "1"));
				// The nickname is URL-encoded as UTF-8 for the request, while the raw nickname is
				// kept in name for completeLogin to save.
				params.add(new BasicNameValuePair("thirdPartyName", URLEncoder.encode(userInfo.getString("nickname"), "utf-8")));
		        params.add(new BasicNameValuePair("thirdPartyPicture", userInfo.getString("headimgurl")));
		        params.add(new BasicNameValuePair("userid", userInfo.getString("openid")));
		        name = userInfo.getString("nickname");
		        String result = NetWork.getData(this, "http://mobile.newsapp.example/app/xwzx/?mod=user&code=login_other", params);
		        completeLogin(result);
		        Constant.setFaceUrl(this, userInfo.getString("headimgurl"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Treats the login as successful only when the server's "ret" field is the string "0". It then
	 * stores the nick, the returned "data" object and the WeChat login type, and syncs. An empty
	 * result, any other ret, or unparsable JSON shows the failure toast.
	 */
	private void completeLogin(String result) {
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject rootJsonObject = new JSONObject(result);
				if ("0".equals(rootJsonObject.getString("ret"))) {
					Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
					JSONObject info = rootJsonObject.getJSONObject("data");
					Constant.setUserNick(this, name);
					Constant.setUserInfo(this, info);
					Constant.setLoginType(this, LoginActivity.WX_LOGIN);
					sync(info);
				} else {
					Log.e("login_error", rootJsonObject.getString("msg"));
					Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * First merges the server's stock codes and topic ids into the local database. Each merge has
	 * its own try, so a missing key skips only that merge. Then it uploads any pending local adds
	 * and deletes.
	 */
	private void sync(JSONObject userInfo) {
		// 同步
		SqlService sqlService = new SqlService(this);
		try {
			String secuCodes = userInfo.getString("secuCodes");
			sqlService.joinStocks(secuCodes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String subjectIds = userInfo.getString("subjectIds");
			sqlService.joinTopic(subjectIds);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 上传
		String secucodes = sqlService.uploadAddStocks();
		// An empty string from SqlService means nothing is pending, so no UploadTask is started;
		// the same check guards each of the four uploads.
		if (secucodes.length() > 0) {
			UploadTask addStockTask = new UploadTask(this, UploadTask.ADD_STOCK, secucodes);
			addStockTask.execute();
		}

		secucodes = sqlService.uploadDelStocks();
		if (secucodes.length() > 0) {
			UploadTask delStockTask = new UploadTask(this, UploadTask.DEL_STOCK, secucodes);
			delStockTask.execute();
		}

		String subjectIds = sqlService.uploadAddTopic();
		if (subjectIds.length() > 0) {
			UploadTask addTopicTask = new UploadTask(this, UploadTask.ADD_TOPIC, subjectIds);
			addTopicTask.execute();
		}

		subjectIds = sqlService.uploadDelTopic();
		if (subjectIds.length() > 0) {
			UploadTask delTopicTask = new UploadTask(this, UploadTask.DEL_TOPIC, subjectIds);
			delTopicTask.execute();
		}
		
	}
	
	/**
	 * Exchanges the authorization code for an access token and openid. Only an HTTP 200 leads on
	 * to fillUserInfo; any other status or exception leaves userInfo as it was.
	 */
	public void access_token(String code) {
		try {
			String openidUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";
			HttpGet httpRequest = new HttpGet(openidUrl);  
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
            	String strResult = EntityUtils.toString(httpResponse.getEntity());
            	JSONObject accessInfo = new JSONObject(strResult);
            	fillUserInfo(accessInfo.getString("access_token"), accessInfo.getString("openid"));
            } else {
            	System.out.println("Error Response: "+httpResponse.getStatusLine().toString());    
            }
		} catch (Exception e) {  
            e.printStackTrace();  
        }  
	}
	
	/**
	 * Stores the profile JSON in userInfo only on HTTP 200; the body is decoded as UTF-8 so
	 * non-ASCII nicknames survive.
	 */
	public void fillUserInfo(String token, String openid) {  
        try {
        	String openidUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openid;
            HttpGet httpRequest = new HttpGet(openidUrl);  
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == 200){
            	String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            	userInfo = new JSONObject(strResult);
            } 
          } catch (Exception e) {  
            e.printStackTrace();  
          }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes getIntent return this newest intent rather than the one that first
		// started the activity.
		setIntent(intent);
        iwxapi.handleIntent(intent, this);
	}

	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		// Only request types 3 and 4 are acted on; all others are ignored.
		switch (req.getType()) {
		case 3:
			goToGetMsg();		
			break;
		case 4:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	/*
	 * 第三方应用发送到微信的请求处理后的响应结果，
	 * 会回调到该方法
	 */
	@Override
	public void onResp(BaseResp resp) {
		// An empty result means no toast. Only ERR_OK keeps it empty, so a successful response
		// shows nothing here and leaves the messages to the login thread.
		String result = "";
		
		 switch (resp.errCode) {
		 case BaseResp.ErrCode.ERR_OK:
			 result = "";
			 // Only an authorization response starts the login thread; other successful responses
			 // just fall through to finish.
			 if(resp instanceof SendAuth.Resp){
				 SendAuth.Resp sendResp = (SendAuth.Resp) resp;
				 token = sendResp.token;
				 new Thread(mTasks).start();
			 }
			 break;
		 case BaseResp.ErrCode.ERR_USER_CANCEL:  
			 result = "发送取消";  
			 break;  
		 case BaseResp.ErrCode.ERR_AUTH_DENIED: 
			 result = "发送被拒绝";
			 break;  
		 default:  
			 result = "发送返回";  
			 break;  
		}  
		if (!"".equals(result)) {
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
		// Runs for every response code, including the success path that has just started the login
		// thread.
		finish();
	}
	
	private void  goToGetMsg() { 
		System.out.println("1");
	} 
	
	private void  goToShowMsg(ShowMessageFromWX.Req showReq)  { 
		WXMediaMessage wxMsg = showReq.message; 
		// Assumes the shown message carries a WXAppExtendObject; any other media type makes this
		// cast throw.
		WXAppExtendObject obj = (WXAppExtendObject)wxMsg.mediaObject;
		 
		StringBuffer msg = new  StringBuffer(); //组织消息内容
		msg.append("description: "); 
		msg.append(wxMsg.description); 
		msg.append("\n"); 
		msg.append("extInfo: "); 
		msg.append(obj.extInfo); 
		msg.append("\n"); 
		msg.append("filePath: "); 
		msg.append(obj.filePath); 
	} 
}
