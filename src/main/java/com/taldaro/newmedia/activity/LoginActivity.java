/*
 * Signs a user in either with an id and password or through QQ or Weibo authorization, and starts
 * a WeChat authorization request. Each path posts its data to the server's login endpoint on a
 * worker thread. The button handlers check input or start an SDK authorization. The QQ and Weibo
 * callbacks fill nickname, face and userid, set type, and start loginTask, which picks doLogin or
 * thirdPartyLogin from type. Both paths end in completeLogin, which stores the returned user data
 * through Constant, merges and uploads saved stocks and topics in sync, and sends message 0 to
 * mHandler. mHandler then broadcasts the change actions and closes the screen with RESULT_OK.
 */
package com.taldaro.newmedia.activity;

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
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.UploadTask;
import com.taldaro.newmedia.view.CustomProgressDialog;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends Activity {

	/**
	 * Message codes and login type values. Type 0 means password login, so these start at 1; they
	 * are also saved through Constant.setLoginType.
	 */
	public static final int  QQ_LOGIN = 1;
	public static final int  WB_LOGIN = 2;
	public static final int  WX_LOGIN = 3;
	
	/**
	 * Set by AuthListener from the authorization bundle, even when the session then proves
	 * invalid.
	 */
	public Oauth2AccessToken mAccessToken;
	private AuthInfo mAuthInfo;

	/**
	 * Created lazily in weiboLogin; onActivityResult forwards results to it only once it exists.
	 */
	private SsoHandler mSsoHandler;
	
	private Tencent mTencent;
	
	private IWXAPI iwxapi;

	private EditText et_id;
	private EditText et_password;
	private CustomProgressDialog progressDialog;

	private SharedPreferences sp;
	private SqlService sqlService;
	
	/**
	 * Chooses the branch in loginTask: 0 for password login, QQ_LOGIN or WB_LOGIN for third-party
	 * login. The value is saved as the login type on success.
	 */
	private int type = 0;
	/**
	 * nickname, face and userid are filled by the QQ or Weibo callback before loginTask starts,
	 * and thirdPartyLogin reads them.
	 */
	private String nickname;
	private String face;
	private String uid;
	private String userid;
	/**
	 * The nickname stored on success: the trimmed, unencoded id for password login, or the
	 * third-party nickname.
	 */
	private String name = "";

	/**
	 * Closes this screen when any action_user_change broadcast arrives, including the one mHandler
	 * sends after a successful login.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Runs on a plain thread started from login or from the third-party callbacks. Looper.prepare
	 * gives that thread a looper, which Toast needs when the login methods show messages from it.
	 */
	private Runnable loginTask = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			if(type == 0){
				doLogin();
			}else{
				thirdPartyLogin();
			}
			// Dismissed after success and after failure alike, because both login methods catch
			// their own errors.
			progressDialog.dismiss();
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * This handler is created on the main thread, so completeLogin can post message 0 from the
	 * worker thread and the broadcasts, result and finish then run on the UI thread.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Tells listeners that the user, the stock list and the topic list changed; the
				// user change action also reaches mReceiver.
				LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("action_user_change"));
				LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("action_stock_change"));
				LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("action_topic_change"));
				setResult(RESULT_OK);
				finish();
				removeCallbacks(loginTask);
			}
		}
	};
	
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The WeChat API object is registered with the app id here so that weixinLogin can call
		// sendReq.
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		iwxapi.registerApp("YOUR_WX_APP_ID");
		
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		et_id = (EditText) findViewById(R.id.et_id);
		et_password = (EditText) findViewById(R.id.et_password);

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		
		sp = getSharedPreferences("com.taldaro.newmedia", Activity.MODE_PRIVATE);
		sqlService = new SqlService(this);
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter("action_user_change");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		broadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ and Weibo authorization return through activity results, and forwarding them lets
		// each SDK call BaseUiListener or AuthListener.
		mTencent.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}

	private void doLogin() {
		try {
			// The id is URL-encoded for the request, while the password is only trimmed; name
			// keeps the unencoded id. For example, an id of "a b" is sent as "a+b" but stored as
			// "a b".
			String username = URLEncoder.encode(et_id.getEditableText()
					.toString().trim(),"UTF-8");
			String password = et_password.getEditableText().toString().trim();

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("apptype", "1"));
			list.add(new BasicNameValuePair("username", username));
			list.add(new BasicNameValuePair("password", password));
			name = et_id.getEditableText().toString().trim();
			// A blocking network call, which is why it runs on loginTask's thread; the raw result
			// is logged and then parsed.
			String result = NetWork
					.getData(
							LoginActivity.this,
							"https://mobile.newmedia.example/app/xwzx/?mod=user&code=login",list);
			
			Log.i("user", result);
			completeLogin(result);
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.login_fail,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the URL-encoded third-party nickname, the avatar URL and the provider's user id (the
	 * QQ openid or the Weibo uid) to the login_other endpoint.
	 */
	private void thirdPartyLogin() {
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("apptype", "1"));
			list.add(new BasicNameValuePair("thirdPartyName",URLEncoder.encode(nickname,"UTF-8")));
			list.add(new BasicNameValuePair("thirdPartyPicture", face));
			list.add(new BasicNameValuePair("userid", userid));
			// name keeps the unencoded nickname for Constant.setUserNick.
			name = nickname;
			String result = NetWork
					.getData(
							LoginActivity.this,
							"https://mobile.newmedia.example/app/xwzx/?mod=user&code=login_other",list);

			completeLogin(result);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.login_fail,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts as success only when the response is non-empty JSON whose ret field is the string
	 * "0". Any other ret, a missing field or invalid JSON shows the failure toast instead.
	 */
	private void completeLogin(String result) {
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject rootJsonObject = new JSONObject(result);
				if ("0".equals(rootJsonObject.getString("ret"))) {
					Toast.makeText(this, R.string.login_success,
							Toast.LENGTH_SHORT).show();
					final JSONObject userInfo = rootJsonObject.getJSONObject("data");
					// Nickname, user info and login type are saved before sync runs and before
					// message 0 closes the screen.
					Constant.setUserNick(this, name);
					Constant.setUserInfo(this, userInfo);
					Constant.setLoginType(this, type);
					sync(userInfo);
					// Message 0 is the only message mHandler acts on.
					mHandler.sendEmptyMessage(0);
				} else {
					Log.e("login_error", rootJsonObject.getString("msg"));
					Toast.makeText(this, R.string.login_fail,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.login_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.login_fail,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * First merges the server's stock codes and topic ids into the local database. It then uploads
	 * any local additions and deletions, each as its own UploadTask, and only when that list
	 * string is non-empty.
	 */
	private void sync(JSONObject userInfo) {
		
        try {
			// Each server list is read in its own try, so a missing secuCodes field does not stop
			// the topic merge.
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
		
		// The upload steps run even if both merges failed. Each upload call must return a non-null
		// string, since length is called on the result.
		String secucodes;
		secucodes = sqlService.uploadAddStocks();
		if(secucodes.length() > 0){
			UploadTask addStockTask = new UploadTask(this, UploadTask.ADD_STOCK, secucodes);
			addStockTask.execute();
		}
		
		secucodes = sqlService.uploadDelStocks();
		if(secucodes.length() > 0){
			UploadTask delStockTask = new UploadTask(this, UploadTask.DEL_STOCK, secucodes);
			delStockTask.execute();
		}
		
		String subjectIds;
		subjectIds = sqlService.uploadAddTopic();
		if(subjectIds.length() > 0){
			UploadTask addTopicTask = new UploadTask(this, UploadTask.ADD_TOPIC, subjectIds);
			addTopicTask.execute();
		}
		
		subjectIds = sqlService.uploadDelTopic();
		if(subjectIds.length() > 0){
			UploadTask delTopicTask = new UploadTask(this, UploadTask.DEL_TOPIC, subjectIds);
			delTopicTask.execute();
		}
	}
	
	/**
	 * Shows progress and starts QQ authorization with scope "all"; the result comes back through
	 * onActivityResult to BaseUiListener.
	 */
	public void qqLogin(View v){
		try {
			progressDialog.show();
			mTencent.login(this, "all", new BaseUiListener());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.login_fail,Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * WeChat login needs the client installed, so without it only a long toast is shown.
	 */
	public void weixinLogin(View v){
		if(!iwxapi.isWXAppInstalled()){
			Toast.makeText(this, R.string.weixinsdk_demo_toast_uninstall_client, Toast.LENGTH_LONG).show();
			return;
		}else{
			try {
				progressDialog.show();
				final SendAuth.Req req = new SendAuth.Req();
				// Requests the user-info scope; the state value is sent with the request and comes
				// back with the response.
				req.scope = "snsapi_userinfo";
				req.state = "lotus_auth";
				iwxapi.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.login_fail,
						Toast.LENGTH_SHORT).show();
			} finally{
				progressDialog.dismiss();
			}
		}
	}
	
	public void weiboLogin(View v){
		
		try {
			// AuthInfo and SsoHandler are built once and reused on later taps. The handler must
			// exist before onActivityResult can forward results to it.
			if(mAuthInfo == null)
				mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			if(mSsoHandler == null)
				mSsoHandler = new SsoHandler(this, mAuthInfo);
			progressDialog.show();
			mSsoHandler.authorize(new AuthListener());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.login_fail,Toast.LENGTH_SHORT).show();
		}finally{
			progressDialog.dismiss();
		}
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * Checks in order: an active network, a non-empty id, a non-empty password, then a password of
	 * at least 6 characters. Only then does it start loginTask with type 0; for example, a
	 * 5-character password shows please_input_more. The length checks use the untrimmed field
	 * text.
	 */
	public void login(View v) {
		et_id.getEditableText().toString().trim();
		et_password.getEditableText().toString().trim();
		if (!NetWork.checkActiveNetwork(LoginActivity.this)) {
			Toast.makeText(LoginActivity.this, R.string.setNetwork,Toast.LENGTH_LONG).show();
		}else if (et_id.length() == 0) {
			Toast.makeText(this, R.string.please_input_id, Toast.LENGTH_SHORT)
					.show();
			return;
		}else if(et_password.length() == 0) {
			Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT)
			.show();
			return;
		} else if (et_password.length() < 6) {
			Toast.makeText(this, R.string.please_input_more,
					Toast.LENGTH_SHORT).show();
			return;
		}else{
			progressDialog.show();
			// Resets type to 0, because an earlier third-party attempt may have left it at
			// QQ_LOGIN or WB_LOGIN.
			type  = 0;
			new Thread(loginTask).start();
		}
	}

	public void goRegist(View v) {
		startActivity(new Intent(LoginActivity.this, RegistActivity.class));
	}

	public void findPassword(View v) {
		startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
	}
	
	/**
	 * On success, fetches the QQ profile with the stored token and hands the raw response to
	 * qqHandler as a QQ_LOGIN message. Cancel or error only closes the progress dialog.
	 */
	private class BaseUiListener implements IUiListener {
        
        @Override
        public void onComplete(Object response) {
        	Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
        	
        	UserInfo mInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
            mInfo.getUserInfo(new IUiListener() {
    			
    			@Override
    			public void onError(UiError uiError) {
    				progressDialog.dismiss();
    			}
    			
    			@Override
    			public void onComplete(Object response) {
    				Message msg = new Message();
    				msg.what = QQ_LOGIN;
    				msg.obj = response;
    				qqHandler.sendMessage(msg);
    			}
    			
    			@Override
    			public void onCancel() {
    				progressDialog.dismiss();
    			}
    		});
        }
		@Override
		public void onCancel() {
			progressDialog.dismiss();
		}
		@Override
		public void onError(UiError e) {
			if (e.errorMessage != null) {
                Toast.makeText(LoginActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
            }
			progressDialog.dismiss();
		}
    }
	
	/**
	 * Runs on the main thread. Accepts the profile only when ret parses to 0, then sets type and
	 * the profile fields and starts loginTask. Any other ret, or a parse error, falls through to
	 * dismiss the dialog and show the failure toast.
	 */
	private Handler qqHandler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
            if (msg.what == QQ_LOGIN) {  
            	String result = msg.obj.toString();
            	try {
            		JSONObject data = new JSONObject(result);
                	String ret = data.getString("ret");
                	if(Integer.valueOf(ret) == 0){
                		type = QQ_LOGIN;
                		// The QQ openid is the userid sent to the server.
                		userid = mTencent.getOpenId();
                		face = data.getString("figureurl_qq_2");
                		Constant.setFaceUrl(LoginActivity.this, face);
                		nickname = data.getString("nickname");
                		new Thread(loginTask).start();
                		return;
                	}
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
				Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
            } 
        }
	};
	
	/**
	 * A valid token triggers a profile lookup by uid through mListener. Otherwise a failure
	 * message is shown, with the returned code appended when there is one.
	 */
	private class AuthListener implements WeiboAuthListener {
		
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            mAccessToken = accessToken;
            if (accessToken != null && accessToken.isSessionValid()) {
                uid = accessToken.getUid();
                UsersAPI mUsersAPI = new UsersAPI(LoginActivity.this, "YOUR_WEIBO_APP_KEY", accessToken);
                // The uid string must parse as a long for the profile request.
                mUsersAPI.show(Long.parseLong(accessToken.getUid()), mListener);
            } else {
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, "", Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener mListener = new RequestListener() {
	    @Override
	    public void onComplete(String response) {
	        // When the response parses into a user, this fills type, userid, face and nickname and
	        // starts loginTask; otherwise nothing further happens.
	        User user = User.parse(response);
	        if (user != null) {
	        	type = WB_LOGIN;
	        	userid = uid;
	        	face = user.avatar_large;
	        	Constant.setFaceUrl(LoginActivity.this, face);
        		nickname = user.screen_name;
        		new Thread(loginTask).start();
	        }
	    }

	    @Override
	    public void onWeiboException(WeiboException e) {
	        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
	    }
	};
}
