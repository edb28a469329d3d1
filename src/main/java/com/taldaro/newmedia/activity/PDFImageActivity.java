/*
 * Shows one page image, read from a local file path, in a zoomable DragImageView and offers a
 * share sheet for that page. onCreate decodes the file named by the URL extra and builds a
 * BulletinDetailBean. The bean has a fixed title, content derived from a code found in that path,
 * and the IMG_URL extra as its share URL. onCreate then creates the WeChat, QQ and Weibo API
 * handles. share(View) opens a full-window popup whose buttons each send that same bean through
 * one channel, log an analytics event and close the popup. The screen-size fields are static and
 * set in onCreate, so getBitmap depends on an instance having been created first.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.taldaro.newmedia.bean.BulletinDetailBean;
import com.taldaro.newmedia.util.ToastUtil;
import com.taldaro.newmedia.view.DragImageView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFImageActivity extends Activity {

	/**
	 * Intent extra keys: IMG_URL carries the link that gets shared, URL the local file path of the
	 * image to display.
	 */
	public static final String IMG_URL = "img_from_url";
	public static final String URL = "url";

	private ProgressBar loading;
	/**
	 * Static so that the static getBitmap can read them; they hold the display size measured by
	 * the most recent onCreate of any instance.
	 */
	private static int window_width;
	private static int window_height;
	private DragImageView dragImageView;
	/**
	 * Built once in onCreate and read by every share button; no listener changes it afterwards.
	 */
	private BulletinDetailBean detailBean;
	private IWXAPI iwxapi;
	private Tencent mTencent;
	// 微博
	private IWeiboShareAPI iwbapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		loading = (ProgressBar) findViewById(R.id.loading_img_progressBar);

		WindowManager wm = this.getWindowManager();
		window_width = wm.getDefaultDisplay().getWidth();
		window_height = wm.getDefaultDisplay().getHeight();
		dragImageView = (DragImageView) findViewById(R.id.img_middle);
		dragImageView.setScreen_W(window_width);
		dragImageView.setScreen_H(window_height);
		// getExtras() is dereferenced directly, so the activity must be started with extras. URL
		// defaults to empty, which skips decoding, while IMG_URL may be null and is then shared as
		// null.
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString(URL, "");
		String img_from_url = bundle.getString(IMG_URL);

		detailBean = new BulletinDetailBean();
		detailBean.setTitle("示例新闻电子报");
		String part1 = "";
		String part2 = "";
		// Matches four digits, a dash, two digits, a dash or slash, two digits, one capital letter
		// and three digits, for example 1234-56-78B901 inside the path.
		String reg = "\\d{4}-\\d{2}[/-]\\d{2}[A-Z]\\d{3}";
		Pattern pat = Pattern.compile(reg);
		Matcher mat = pat.matcher(url);
		if (mat.find()) {
			// Tracing 1234-56-78B901: removing dashes gives 12345678B901, and the first 8
			// characters give 12345678.
			part1 = mat.group().replaceAll("-", "").substring(0, 8);
			// Index 10 is the capital letter, so for 1234-56-78B901 this yields B901.
			part2 = mat.group().substring(10);
		}

		// With no match both parts stay empty, so the content starts with a space before 版.
		detailBean.setContent(part1 + " " + part2 + "版 wap.newsapp.example");
		detailBean.setShareUrl(img_from_url);

		// The spinner is hidden only inside the branch below, so an empty path leaves it showing.
		loading.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(url)) {
			dragImageView.setTag(url);
			Bitmap bitmap;
			// decodeFile reads the path at full size, without getBitmap's screen scaling. It
			// returns null when the file is missing or cannot be decoded, which leads to the toast
			// that names the path.
			bitmap = BitmapFactory.decodeFile(url);
			if (bitmap != null) {
				dragImageView.setImageBitmap(bitmap);
			} else {
				Toast.makeText(this,
						"解析出错，请用户自行前往\n" + url
								+ "\n下打开pdf图片查看", Toast.LENGTH_LONG)
						.show();
			}
			loading.setVisibility(View.INVISIBLE);
			dragImageView.setmActivity(this);
		}

		// 微信客户端
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		iwxapi.registerApp("YOUR_WX_APP_ID");

		// QQ客户端
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		// 微博客户端
		iwbapi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		if (iwbapi.isWeiboAppInstalled()) {
			iwbapi.registerApp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 友盟
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 友盟
		MobclickAgent.onPause(this);
	}

	/**
	 * Scales bm uniformly by screen width divided by bitmap width, so the result fills the screen
	 * width and keeps its aspect ratio: on a 1080-pixel-wide screen a 540×800 bitmap becomes
	 * 1080×1600. Both axes use the width ratio.
	 */
	public static Bitmap getBitmap(Bitmap bm) {
		// 得到图片的宽和高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 产生resize后的Bitmap对象
		Matrix matrix = new Matrix();
		// 设置resize的比例
		float scaleWidth = (float) window_width / width;
		float scaleHeight = (float) window_height / height;
		matrix.postScale(scaleWidth, scaleWidth);
		// 得到新的图片
		Bitmap bit = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return bit;
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * Inflates the share sheet into a focusable popup that fills the window, centred on the parent
	 * of the tapped view. Every listener below closes over popuWindow so it can dismiss the sheet
	 * after handing off the share.
	 */
	public void share(View v) {
		View contentView = getLayoutInflater().inflate(
				R.layout.layout_detail_share, null);
		final PopupWindow popuWindow = new PopupWindow(contentView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popuWindow.setOutsideTouchable(false);
		popuWindow.showAtLocation((View) v.getParent(), Gravity.CENTER, 0, 0);

		// 微信朋友
		ImageButton btn_wx_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_wx);
		btn_wx_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on each tap because the WeChat app may be removed after onCreate; in
				// that case only a toast appears and the popup stays open.
				if (!iwxapi.isWXAppInstalled()) {
					ToastUtil.showToast(PDFImageActivity.this,
							getText(R.string.weixinsdk_demo_toast_uninstall_client));
				} else {
					// Any exception while building or sending the chat share is reported with a
					// share-failed toast, and the popup then stays open.
					try {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = detailBean.getShareUrl();
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = detailBean.getTitle();
						msg.description = detailBean.getContent();
						Bitmap thumb = BitmapFactory.decodeResource(
								getResources(), R.drawable.ico_share_logo);
						msg.setThumbImage(thumb);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The current time in milliseconds serves as the transaction id that tags
						// this request.
						req.transaction = String.valueOf(System
								.currentTimeMillis());
						req.message = msg;
						// WXSceneSession sends to a single chat; the Moments button below builds
						// the same message but uses WXSceneTimeline.
						req.scene = SendMessageToWX.Req.WXSceneSession;
						iwxapi.sendReq(req);
						MobclickAgent.onEvent(PDFImageActivity.this,
								"SHARE_PER_DAY", "微信");
						if (popuWindow.isShowing()) {
							popuWindow.dismiss();
						}
					} catch (Exception e) {
						ToastUtil
								.showToast(
										PDFImageActivity.this,
										getText(R.string.weibosdk_demo_toast_share_failed));
					}

				}
			}
		});

		// 微信朋友圈
		ImageButton btn_fr_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_fr);
		btn_fr_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwxapi.isWXAppInstalled()) {
					Toast.makeText(PDFImageActivity.this,
							R.string.weixinsdk_demo_toast_uninstall_client,
							Toast.LENGTH_LONG).show();
				} else {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = detailBean.getShareUrl();
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = detailBean.getTitle();
					msg.description = detailBean.getContent();
					Bitmap thumb = BitmapFactory.decodeResource(getResources(),
							R.drawable.ico_share_logo);
					msg.setThumbImage(thumb);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					iwxapi.sendReq(req);
					MobclickAgent.onEvent(PDFImageActivity.this,
							"SHARE_PER_DAY", "朋友圈");
					if (popuWindow.isShowing()) {
						popuWindow.dismiss();
					}
				}

			}
		});

		// QQ朋友
		ImageButton btn_qq_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_qq);
		btn_qq_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whether or not mTencent exists, the popup is dismissed after the attempt, unlike
				// the WeChat and Weibo buttons.
				if (mTencent != null) {
					@SuppressWarnings("unused")
					Uri uri = Uri
							.parse("android:resource://com.taldaro.newmedia.activity/2130837588");
					// The bundle uses the QQ SDK's string keys directly; the image is a fixed
					// remote logo rather than the page image itself.
					Bundle bundle = new Bundle();
					// 分享类型
					bundle.putInt("req_type", 1);
					// 标题
					bundle.putString("title", detailBean.getTitle());
					// 摘要
					bundle.putString("summary", detailBean.getContent());
					// 这条分享消息被好友点击后的跳转URL。
					bundle.putString("targetUrl", detailBean.getShareUrl());
					// 分享的图片URL
					bundle.putString("imageUrl",
							"http://www.newsapp.example/common/mobile/images/NewMedia.png");
					bundle.putString("appName", "示例新闻");
					// The outcome arrives later in BaseUiListener, so the analytics event below is
					// logged when the request is issued, not when it succeeds.
					mTencent.shareToQQ(PDFImageActivity.this, bundle,
							new BaseUiListener());
					MobclickAgent.onEvent(PDFImageActivity.this,
							"SHARE_PER_DAY", "QQ");
				} else {
					ToastUtil.showToast(PDFImageActivity.this,
							getText(R.string.setNetwork));
				}

				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		// 新浪微博
		ImageButton btn_sina_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_sina);
		btn_sina_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwbapi.isWeiboAppInstalled()) {
					ToastUtil.showToast(PDFImageActivity.this,
							getText(R.string.weibosdk_demo_toast_uninstall_client));
				} else {
					// 1. 初始化微博的分享消息
					WeiboMessage weiboMessage = new WeiboMessage();

					WebpageObject mediaObject = new WebpageObject();
					// A fresh GUID identifies the media object in each request.
					mediaObject.identify = Utility.generateGUID();
					mediaObject.title = detailBean.getTitle();
					mediaObject.description = detailBean.getContent();
					// 设置缩略图
					Bitmap thumb = BitmapFactory.decodeResource(getResources(),
							R.drawable.ico_share_logo);
					mediaObject.setThumbImage(thumb);
					// actionUrl is the link the Weibo card opens, the same share URL the other
					// channels send.
					mediaObject.actionUrl = detailBean.getShareUrl();

					weiboMessage.mediaObject = mediaObject;

					// 2. 初始化从第三方到微博的消息请求
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
					request.transaction = String.valueOf(System
							.currentTimeMillis());
					request.message = weiboMessage;

					// 3. 发送请求消息到微博，唤起微博分享界面
					iwbapi.sendRequest(PDFImageActivity.this, request);
					MobclickAgent.onEvent(PDFImageActivity.this,
							"SHARE_PER_DAY", "微博");
					if (popuWindow.isShowing()) {
						popuWindow.dismiss();
					}
				}
			}
		});

		// QQ空间
		ImageButton btn_qzone_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_qzone);
		btn_qzone_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTencent != null) {
					Bundle bundle = new Bundle();
					// 分享类型
					bundle.putInt("req_type", 1);
					// 标题
					bundle.putString("title", detailBean.getTitle());
					// 摘要
					bundle.putString("summary", detailBean.getContent());
					// 这条分享消息被好友点击后的跳转URL。
					bundle.putString("targetUrl", detailBean.getShareUrl());
					// Qzone takes image URLs as a list, unlike the single string passed to QQ.
					ArrayList<String> array = new ArrayList<String>();
					array.add("http://www.newsapp.example/common/mobile/images/NewMedia.png");
					bundle.putStringArrayList("imageUrl", array);
					bundle.putInt("cflag", 1);
					mTencent.shareToQzone(PDFImageActivity.this, bundle,
							new BaseUiListener());
					MobclickAgent.onEvent(PDFImageActivity.this,
							"SHARE_PER_DAY", "QQ空间");
				} else {
					ToastUtil.showToast(PDFImageActivity.this,
							getText(R.string.setNetwork));
				}
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		// 邮件
		ImageButton btn_mail_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_mail);
		btn_mail_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI is answered only by mail apps. The subject is
				// the title, and the body joins content and share URL with a colon.
				Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:接收邮件地址"));
				email.putExtra(android.content.Intent.EXTRA_SUBJECT,
						detailBean.getTitle()); // 邮件的标题
				email.putExtra(android.content.Intent.EXTRA_TEXT,
						detailBean.getContent() + ":" + detailBean.getShareUrl()); // 邮件内容
				startActivity(email);
				MobclickAgent.onEvent(PDFImageActivity.this, "SHARE_PER_DAY",
						"邮件");
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		// 短信
		ImageButton btn_dx_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_dx);
		btn_dx_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The mms-sms MIME type together with sms_body pre-fills a text message with the
				// title and share URL.
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("sms_body", detailBean.getTitle() + ":"
						+ detailBean.getShareUrl());
				startActivity(intent);
				MobclickAgent.onEvent(PDFImageActivity.this, "SHARE_PER_DAY",
						"短信");
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		// 复制链接
		ImageButton btn_link_share = (ImageButton) contentView
				.findViewById(R.id.btn_share_link);
		btn_link_share.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Releases above Honeycomb use the content ClipboardManager with ClipData. Older
				// ones fall back to the deprecated text ClipboardManager, hence the deprecation
				// suppression on this listener.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setPrimaryClip(ClipData.newPlainText("newsapp",
							detailBean.getShareUrl()));
				} else {
					android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setText(detailBean.getShareUrl());
				}
				ToastUtil.showToast(PDFImageActivity.this, "已复制到剪贴板");
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});

		// Taps on the sheet outside any button reach contentView itself and close it, since
		// outside touches are disabled and the popup covers the window.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popuWindow.isShowing()) {
					popuWindow.dismiss();
				}
			}
		});
	}

	// QQ回调monitor
	private class BaseUiListener implements IUiListener {
		/**
		 * Cancelling a QQ or Qzone share shows nothing.
		 */
		@Override
		public void onCancel() {
		}

		/**
		 * Used by both the QQ and Qzone buttons; any completed response is reported as success
		 * without being inspected.
		 */
		@Override
		public void onComplete(Object response) {
			Toast.makeText(PDFImageActivity.this, "发送成功", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onError(UiError e) {
			// Only errors that carry a message are shown; the rest are dropped silently.
			if (e.errorMessage != null) {
				Toast.makeText(PDFImageActivity.this, e.errorMessage,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
