/*
 * Runs the settings screen: it shows the signed-in user's masked nickname and avatar, the
 * font-size choice, an update badge, and an invite popup that shares one fixed title, text and
 * link through the WeChat, QQ and Weibo SDKs, SMS or the clipboard. Network work runs on plain
 * threads. versionTask fills versioninfo and signals mHandler2, which sets the badge and isNeedUp
 * for checkUpdate. logoutTask signals mHandler, which clears stored user data and sends local
 * broadcasts. One of those broadcasts, action_user_change, reaches mReceiver, which calls
 * refreshUserInfo. The receiver is registered in initUI and unregistered in onDestroy. A fast
 * rightward swipe on the scroll view closes the screen.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.taldaro.newmedia.util.Constant;
import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.util.NetWork;
import com.taldaro.newmedia.util.SqlService;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.view.CircularImage;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Implements OnTouchListener so the settings ScrollView can pass its touch events to the
 * swipe-to-close check in onTouch.
 */
public class ConfigActivity extends Activity implements View.OnTouchListener {
	/**
	 * Request code shared by login and regist. onActivityResult only calls super, so the user
	 * display is refreshed through mReceiver rather than from this result.
	 */
	public static final int RESULT_LOGIN = 0;
	/**
	 * These three strings make up the text of every share channel in inviteFriend.
	 */
	public static final String share_title = "掌上财经APP，邀您一起体验";
	public static final String share_content = "我正在使用掌上财经APP，邀你点击下载，随时掌握最新财经资讯。";
	public static final String share_url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.taldaro.newmedia.activity";

	private CircularImage user_photo;
	private LinearLayout layout_not_login;
	private TextView tv_username;
	private ImageButton btn_font_s, btn_font_m, btn_font_l;
	private ImageView tv_isneedup;
	/**
	 * Stays false until the version check delivers its result to mHandler2, so tapping update
	 * before then shows the no-update toast.
	 */
	private boolean isNeedUp = false;
	private Button btn_login, btn_regist;

	private SqlService service = null;
	private SharedPreferences sp;

	private CustomProgressDialog progressDialog;
	/**
	 * Redraws the user area whenever action_user_change is broadcast locally, including the
	 * broadcast that mHandler sends after logout.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUserInfo();
		}
	};

	/**
	 * Created with the activity, so it handles messages on the main thread. what=1 means the check
	 * finished. The failure message what=2 falls to default and leaves the badge in its layout
	 * state.
	 */
	final Handler mHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// versioninfo is null when the server answered "no value". The 140 dp and 110
					// dp paddings move the arrow to make room for the badge; at density 2.0 they
					// are 280 px and 220 px.
					if (versioninfo == null || versioninfo.length < 3) {
						tv_isneedup.setVisibility(View.INVISIBLE);
						iv_soft_go.setPadding(dip2px(ConfigActivity.this, 140), 0, 0, 0);
						isNeedUp = false;
					} else {
						isNeedUp = true;
						tv_isneedup.setVisibility(View.VISIBLE);
						iv_soft_go.setPadding(dip2px(ConfigActivity.this, 110), 0, 0, 0);
					}
					this.removeCallbacks(versionTask);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Written on the version thread and read on the main thread only after message 1. Index 0 is
	 * the code, 1 is the version and 2 is the download URL that checkUpdate opens.
	 */
	private String[] versioninfo;

	/**
	 * Runs on the thread that initUI starts. It sends the installed versionCode to a SOAP service
	 * and stores the reply for mHandler2.
	 */
	private Runnable versionTask = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				// Sends the numeric versionCode, turned into a string, not the versionName.
				PackageInfo pi = getPackageManager().getPackageInfo("com.taldaro.newmedia.activity", 0);
				String nowversionName = String.valueOf(pi.versionCode);
				if (TextUtils.isEmpty(nowversionName))
					nowversionName = "0";

				// SOAP 1.1 call with dotNet encoding. in0 names the app and in1 carries the
				// current version code.
				SoapObject rpc = new SoapObject("http://newStockMobileClient.service.newsapp.example", "getApp_android_version");
				rpc.addProperty("in0", "NewMedia");
				rpc.addProperty("in1", nowversionName);
				Log.i("resId", rpc.toString());

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				HttpTransportSE ht = new HttpTransportSE("http://service.newsapp.example//ws/NewStockMobileClientService");
				ht.debug = true;

				ht.call("http://newStockMobileClient.service.newsapp.example#getApp_android_version", envelope);

				// The reply's first property is a string. "no value" means there is nothing to
				// offer; anything else must be JSON with code, version and url keys. A missing
				// key, a failed call or a bad cast ends in the catch, which sends what=2.
				SoapObject object = (SoapObject) envelope.bodyIn;
				String strResult = object.getProperty(0).toString();
				if ("no value".equals(strResult)) {
					versioninfo = null;
				} else {
					JSONObject root = new JSONObject(strResult);
					String codeString = root.getString("code");
					String version = root.getString("version");
					String appurl = root.getString("url");
					versioninfo = new String[3];
					versioninfo[0] = codeString;
					versioninfo[1] = version;
					versioninfo[2] = appurl;
				}

				Message msg = mHandler2.obtainMessage();
				msg.what = 1;
				mHandler2.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mHandler2.obtainMessage();
				msg.what = 2;
				mHandler2.sendMessage(msg);
			}
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	/**
	 * Handles what=0 on the main thread after a logout succeeds. It clears stored user data and
	 * broadcasts user, stock and topic changes so other screens reload; the user broadcast also
	 * resets this screen through mReceiver.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Constant.clearUserInfo(ConfigActivity.this);// 清空用户信息
					LocalBroadcastManager.getInstance(ConfigActivity.this).sendBroadcast(new Intent("action_user_change"));
					LocalBroadcastManager.getInstance(ConfigActivity.this).sendBroadcast(new Intent("action_stock_change"));
					LocalBroadcastManager.getInstance(ConfigActivity.this).sendBroadcast(new Intent("action_topic_change"));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Started from the logout confirm dialog. It posts the user id, and ret "0" means success. The
	 * thread prepares a Looper because it creates Toasts itself, which needs a Looper on the
	 * calling thread.
	 */
	private Runnable logoutTask = new Runnable() {
		public void run() {
			Looper.prepare();

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("userid", Constant.getUserID(ConfigActivity.this)));
			String result = NetWork.getData(ConfigActivity.this, "http://mobile.newsapp.example/app/xwzx/?mod=user&code=logout", list);
			try {
				// An empty result shows no toast, but the finally block still closes the progress
				// dialog.
				if (!TextUtils.isEmpty(result)) {
					JSONObject root = new JSONObject(result);
					String message = root.getString("ret");
					if ("0".equals(message)) {
						Toast.makeText(ConfigActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();
						mHandler.sendEmptyMessage(0);
					} else {
						Toast.makeText(ConfigActivity.this, R.string.logout_fail, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ConfigActivity.this, R.string.logout_fail, Toast.LENGTH_SHORT).show();
			} finally {
				// Runs on every path, so the dialog shown by userInfo is always closed.
				progressDialog.dismiss();
			}

			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	private IWeiboShareAPI iwbapi;
	private IWXAPI iwxapi;
	private Tencent mTencent;
	private ImageView iv_soft_go;

	/**
	 * Thresholds are in pixels per second, because the velocity is computed with units 1000, and
	 * in raw screen pixels.
	 */
	private static final int XSPEED_MIN = 250;
	private static final int XDISTANCE_MIN = 400;
	private VelocityTracker mVelocityTracker;
	private float xDown, xMove, yDown, yMove;

	/**
	 * Returns false so the ScrollView still scrolls normally. Example: down at x=100, move to
	 * x=560 gives distanceX 460 > 400; an x speed of 800 > 250, distanceY 120 < 300 and < 460, and
	 * a y speed of 50 < 800 together call finish().
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int xSpeed;
		createVelocityTracker(event);
		int distanceX, distanceY;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown = event.getRawX();
				yDown = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				recycleVelocityTracker();
				break;
			case MotionEvent.ACTION_MOVE:
				xMove = event.getRawX();
				yMove = event.getRawY();

				// distanceX keeps its sign so only rightward swipes count; a leftward swipe is
				// negative and never closes the screen.
				distanceX = (int) (xMove - xDown);
				distanceY = (int) Math.abs(yMove - yDown);

				xSpeed = getScrollVelocity();
				int ySpeed = getYScrollVelocity();
				// a fast, mostly horizontal single-finger swipe to the right closes the screen
				if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN && event.getPointerCount() == 1) {
					if (distanceY < 300 && distanceY < distanceX) {
						if (ySpeed < xSpeed) {
							finish();
						}
					}
				}
				break;
		}
		return false;
	}

	/**
	 * Obtains the tracker lazily and feeds it every event, DOWN included, so the velocity covers
	 * the whole gesture.
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * Returns the tracker to the pool and nulls the field so the next gesture obtains a fresh one.
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * Absolute value in pixels per second; direction is already covered by the sign of distanceX.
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

	/**
	 * Converts dp to pixels and rounds to nearest: 110 dp at density 1.5 gives 165 + 0.5 = 165.5,
	 * truncated to 165.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initUI so the receiver does not outlive the activity.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ConfigActivity.this);
		broadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Sets up the share SDK clients before initUI. Weibo registers only when its app is installed,
	 * and each share button checks installation again before sending.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		iwxapi.registerApp("YOUR_WX_APP_ID");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		iwbapi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		if (iwbapi.isWeiboAppInstalled())
			iwbapi.registerApp();

		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent onResume and onPause must come as a pair for the analytics session timing.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Order matters: sp must exist before the font size and refreshUserInfo read it,
	 * progressDialog before any logout, and the receiver is registered before the first refresh.
	 */
	private void initUI() {
		sp = getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE);
		service = new SqlService(this);
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));

		user_photo = (CircularImage) findViewById(R.id.user_photo);
		tv_username = (TextView) findViewById(R.id.tv_username);
		layout_not_login = (LinearLayout) findViewById(R.id.layout_not_login);
		btn_font_s = (ImageButton) findViewById(R.id.btn_font_s);
		btn_font_m = (ImageButton) findViewById(R.id.btn_font_m);
		btn_font_l = (ImageButton) findViewById(R.id.btn_font_l);
		tv_isneedup = (ImageView) findViewById(R.id.tv_isneedup);
		iv_soft_go = (ImageView) findViewById(R.id.iv_soft_go);

		// Missing key defaults to 16 (medium). Only 14, 16 and 18 select a button, matching what
		// changeFontsize stores; any other value leaves none selected.
		int fontSize = sp.getInt("font_size", 16);
		switch (fontSize) {
			case 14:
				btn_font_s.setSelected(true);
				break;
			case 16:
				btn_font_m.setSelected(true);
				break;
			case 18:
				btn_font_l.setSelected(true);
				break;
			default:
				break;
		}
		// The version check runs each time the screen is created; its result arrives later through
		// mHandler2.
		new Thread(versionTask).start();

		ScrollView sv_config = (ScrollView) findViewById(R.id.sv_config);
		sv_config.setOnTouchListener(this);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ConfigActivity.this);
		IntentFilter intentFilter = new IntentFilter("action_user_change");
		broadcastManager.registerReceiver(mReceiver, intentFilter);

		refreshUserInfo();
	}

	/**
	 * Logged in means a non-empty user id. Nicknames longer than 4 characters keep all but the
	 * last 4, so "abcdefgh12" shows as "abcdef****"; shorter nicknames show unchanged.
	 */
	private void refreshUserInfo() {
		if (!TextUtils.isEmpty(Constant.getUserID(this))) {
			layout_not_login.setVisibility(View.GONE);
			tv_username.setVisibility(View.VISIBLE);
			String username = Constant.getUserNick(this);
			if (username.length() > 4)
				username = username.substring(0, username.length() - 4) + "****";
			tv_username.setText(username);

			int type = Constant.getLoginType(this);
			// Type 0 uses a local drawable id, where 0 means none and shows the blank photo. A
			// type above 0 loads a face URL. A negative type leaves the avatar as it is.
			if (type == 0) {
				int imgId = Constant.getUserFace(this);
				if (imgId == 0)
					user_photo.setImageResource(R.drawable.user_photo_blank);
				else
					user_photo.setImageResource(imgId);
			} else if (type > 0) {
				String face = Constant.getFaceUrl(this);
				// The tag is set before the cache lookup so DownloadImageTask can check that the
				// view still wants this URL.
				user_photo.setTag(face);
				Bitmap bitmap = LocalCache.getLocalBitmap(face);
				if (bitmap == null) {
					DownloadImageTask task = new DownloadImageTask(user_photo, face);
					task.execute();
				} else
					user_photo.setImageBitmap(bitmap);
			}
		} else {
			layout_not_login.setVisibility(View.VISIBLE);
			tv_username.setVisibility(View.GONE);
			user_photo.setImageResource(R.drawable.user_photo_blank);
		}
	}

	/**
	 * Holds the view weakly so a pending download does not keep it alive. It compares the view's
	 * tag with its URL before loading and before showing, so a view re-tagged with another URL is
	 * never overwritten.
	 */
	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private WeakReference<ImageView> viewReference;
		private String url;

		public DownloadImageTask(ImageView view, String url) {
			viewReference = new WeakReference<ImageView>(view);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ImageView view = viewReference.get();
			Bitmap bitmap = null;
			if (view != null && ((String) view.getTag()).equals(url)) {
				// Checks the cache again on the worker thread in case another task stored the
				// image meanwhile; only a miss downloads it.
				bitmap = LocalCache.getLocalBitmap(url);
				if (bitmap == null) {
					Log.i("pic", url);
					bitmap = LocalCache.getBitmap(url);
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView view = viewReference.get();
				// The downloaded bitmap is cached even when the view is gone or re-tagged.
				LocalCache.setLocalBitmap(url, result);
				if (view != null && ((String) view.getTag()).equals(url)) {
					view.setImageBitmap(result);
				} else
					this.cancel(true);
			} else
				this.cancel(true);

			super.onPostExecute(result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void userInfo(View v) {
		// Reads login_type straight from the same preferences file. 0 opens the profile screen,
		// above 0 asks to log out, and the default -1 does nothing.
		int login_type = sp.getInt("login_type", -1);
		if (login_type == 0) {
			startActivity(new Intent(this, UserActivity.class));
		} else if (login_type > 0) {
			new AlertDialog.Builder(this).setMessage(R.string.logout).setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shows the progress dialog before starting the thread; logoutTask closes it
					// in its finally block.
					progressDialog.show();
					new Thread(logoutTask).start();
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Shows a full-screen, focusable popup anchored on the tapped view's parent. Each share button
	 * sends its request and then closes the popup if it is still open.
	 */
	public void inviteFriend(View v) {
		View contentView1 = getLayoutInflater().inflate(R.layout.layout_invite_friend, null);
		final PopupWindow popuWindow1 = new PopupWindow(contentView1, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popuWindow1.setOutsideTouchable(false);
		popuWindow1.showAtLocation((View) v.getParent(), Gravity.CENTER, 0, 0);

		ImageButton btn_wx_share = (ImageButton) contentView1.findViewById(R.id.btn_share_wx);
		btn_wx_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwxapi.isWXAppInstalled()) {
					ToastUtil.showToast(ConfigActivity.this, getText(R.string.weixinsdk_demo_toast_uninstall_client));
				} else {
					try {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = share_url;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = share_title;
						msg.description = share_content;
						Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
						msg.setThumbImage(thumb);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// A timestamp gives each request a distinct transaction id for the SDK's
						// reply.
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						// The session scene sends to a chat; the friend-circle button below uses
						// the timeline scene instead.
						req.scene = SendMessageToWX.Req.WXSceneSession;
						iwxapi.sendReq(req);
						MobclickAgent.onEvent(ConfigActivity.this, "SHARE_PER_DAY", "微信");
						if (popuWindow1.isShowing())
							popuWindow1.dismiss();
					} catch (Exception e) {
						// Any exception while building or sending the chat share shows the failure
						// toast, and the popup stays open.
						ToastUtil.showToast(ConfigActivity.this, getText(R.string.weibosdk_demo_toast_share_failed));
					}
				}
			}
		});

		ImageButton btn_fr_share = (ImageButton) contentView1.findViewById(R.id.btn_share_fr);
		btn_fr_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwxapi.isWXAppInstalled()) {
					ToastUtil.showToast(ConfigActivity.this, getText(R.string.weixinsdk_demo_toast_uninstall_client));
				} else {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = share_url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = share_title;
					msg.description = share_content;
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
					msg.setThumbImage(thumb);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					iwxapi.sendReq(req);
					MobclickAgent.onEvent(ConfigActivity.this, "SHARE_PER_DAY", "朋友圈");
					if (popuWindow1.isShowing())
						popuWindow1.dismiss();
				}
			}
		});

		ImageButton btn_qq_share = (ImageButton) contentView1.findViewById(R.id.btn_share_qq);
		btn_qq_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri.parse("android:resource://com.taldaro.newmedia.activity/2130837588");

				Bundle params = new Bundle();
				// QQ share parameters with req_type 1. The thumbnail is given as a remote image
				// URL, and BaseUiListener receives the outcome.
				params.putInt("req_type", 1);
				params.putString("title", share_title);
				params.putString("summary", share_content);
				params.putString("targetUrl", share_url);
				params.putString("imageUrl", "http://www.newsapp.example/common/mobile/images/NewMedia.png");
				params.putString("appName", "掌上财经");
				mTencent.shareToQQ(ConfigActivity.this, params, new BaseUiListener());
				MobclickAgent.onEvent(ConfigActivity.this, "SHARE_PER_DAY", "QQ");
				if (popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});

		ImageButton btn_sina_share = (ImageButton) contentView1.findViewById(R.id.btn_share_sina);
		btn_sina_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwbapi.isWeiboAppInstalled()) {
					ToastUtil.showToast(ConfigActivity.this, getText(R.string.weibosdk_demo_toast_uninstall_client));
				} else {
					WeiboMessage weiboMessage = new WeiboMessage();
					WebpageObject mediaObject = new WebpageObject();
					// A fresh GUID identifies each Weibo web-page object.
					mediaObject.identify = Utility.generateGUID();
					mediaObject.title = share_title;
					mediaObject.description = share_content;
					mediaObject.actionUrl = share_url;
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_logo);
					mediaObject.setThumbImage(thumb);
					weiboMessage.mediaObject = mediaObject;
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.message = weiboMessage;
					iwbapi.sendRequest(ConfigActivity.this, request);
					MobclickAgent.onEvent(ConfigActivity.this, "SHARE_PER_DAY", "微博");
					if (popuWindow1.isShowing())
						popuWindow1.dismiss();
				}
			}
		});

		ImageButton btn_dx_share = (ImageButton) contentView1.findViewById(R.id.btn_share_dx);
		btn_dx_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Opens the SMS composer with the title and link as the body. If no app can handle
				// it, startActivity throws and the catch shows a toast; this button never closes
				// the popup.
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("sms_body", share_title + ":" + share_url);
				try {
					startActivity(intent);
					MobclickAgent.onEvent(ConfigActivity.this, "SHARE_PER_DAY", "短信");
				} catch (Exception e) {
					Toast.makeText(ConfigActivity.this, "抱歉，没有发现该手机已安装的短信应用！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageButton btn_link_share = (ImageButton) contentView1.findViewById(R.id.btn_share_link);
		btn_link_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Above API 11 the ClipData clipboard is used; API 11 and below use the older text
				// clipboard.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setPrimaryClip(ClipData.newPlainText("newsapp", share_url));
				} else {
					android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setText(share_url);
				}
				Toast.makeText(ConfigActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
				if (popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});

		ImageButton btn_cancel = (ImageButton) contentView1.findViewById(R.id.btn_share_close);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});

		// Tapping the popup's backdrop also closes it.
		contentView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popuWindow1.isShowing())
					popuWindow1.dismiss();
			}
		});
	}

	/**
	 * Uses isNeedUp, which the version check set. Confirming stores first_boot true and then opens
	 * versioninfo[2], the download URL, with ACTION_VIEW.
	 */
	public void checkUpdate(View v) {
		if (isNeedUp)
			new AlertDialog.Builder(this).setMessage(R.string.new_version).setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences setting = getSharedPreferences("com.taldaro.newmedia", MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("first_boot", true);
					editor.commit();

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(versioninfo[2]);
					intent.setData(content_url);
					startActivity(intent);
					dialog.dismiss();
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		else
			Toast.makeText(this, R.string.no_update, Toast.LENGTH_SHORT).show();
	}

	public void changeFontsize(View v) {
		// Clears all three buttons and then selects the tapped one, so exactly one stays selected.
		btn_font_s.setSelected(false);
		btn_font_m.setSelected(false);
		btn_font_l.setSelected(false);
		v.setSelected(true);
		// An unknown view id falls back to 16, though that view is still marked selected. commit
		// writes synchronously before returning.
		int fontSize = 16;
		switch (v.getId()) {
			case R.id.btn_font_s:
				fontSize = 14;
				break;
			case R.id.btn_font_m:
				fontSize = 16;
				break;
			case R.id.btn_font_l:
				fontSize = 18;
				break;
			default:
				break;
		}

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("font_size", fontSize);
		editor.commit();
	}

	public void giveMark(View view) {
		// Opens this package's store page. If no store app is installed, startActivity throws and
		// the catch shows a toast.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(goToMarket);
		} catch (Exception e) {
			Toast.makeText(this, "抱歉，没有发现该手机已安装的应用市场！", Toast.LENGTH_SHORT).show();
		}
	}

	public void aboutMe(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void favorite(View v) {
		startActivity(new Intent(this, FavoriteActivity.class));
	}

	public void search(View v) {
		startActivity(new Intent(this, SearchNewsActivity.class));
	}

	public void goBack(View v) {
		finish();
	}

	public void login(View v) {
		startActivityForResult(new Intent(this, LoginActivity.class), RESULT_LOGIN);
	}

	public void regist(View v) {
		startActivityForResult(new Intent(this, RegistActivity.class), RESULT_LOGIN);
	}

	/**
	 * Receives QQ share callbacks. onComplete toasts success, an error without a message stays
	 * silent, and cancel does nothing.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object o) {
			Toast.makeText(ConfigActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError e) {
			if (e.errorMessage != null)
				Toast.makeText(ConfigActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {}
	}
}
