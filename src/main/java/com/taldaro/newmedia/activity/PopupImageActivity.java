/*
 * Shows one image, given by the URL extra, in a zoomable DragImageView scaled to screen width, and
 * closes with a fade when a touch is released. onCreate first looks the image up in LocalCache. On
 * a miss it starts DownloadImageTask, which checks the cache again, falls back to
 * LocalCache.getBitmap, stores the result with setLocalBitmap and sets it on the view. The spinner
 * stays visible until the cached image is shown or the task finishes.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taldaro.newmedia.util.LocalCache;
import com.taldaro.newmedia.view.DragImageView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class PopupImageActivity extends Activity {

	public static final String URL = "url";

	private ProgressBar loading;
	/**
	 * Static so the static getBitmap can read them; set by each onCreate.
	 */
	private static int window_width;
	private static int window_height;
	private DragImageView dragImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		loading = (ProgressBar) findViewById(R.id.loading_img_progressBar);

		WindowManager wm = this.getWindowManager();
		window_width = wm.getDefaultDisplay().getWidth();
		window_height = wm.getDefaultDisplay().getHeight();
		dragImageView = (DragImageView) findViewById(R.id.img_middle);
		dragImageView.setScreen_W(window_width);
		dragImageView.setScreen_H(window_height);
		Bundle bundle = getIntent().getExtras();
		// There is no default here: a missing extra gives null, which TextUtils.isEmpty treats
		// like empty, leaving only the spinner.
		String url = bundle.getString(URL);

		loading.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(url)) {
			dragImageView.setTag(url);
			Bitmap bitmap = null;
			bitmap = LocalCache.getLocalBitmap(url);
			if (bitmap == null) {
				DownloadImageTask downLoadImg = new DownloadImageTask(
						dragImageView, url);
				downLoadImg.execute();
			} else {
				dragImageView.setImageBitmap(getBitmap(bitmap));
				loading.setVisibility(View.INVISIBLE);
			}

			dragImageView.setmActivity(PopupImageActivity.this);
		}
	}

	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Held weakly so a pending task does not keep the view alive after the activity is gone.
		 */
		private WeakReference<ImageView> viewReference;
		private String url;

		public DownloadImageTask(ImageView view, String url) {
			viewReference = new WeakReference<ImageView>(view);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			if (viewReference != null) {
				ImageView picview = viewReference.get();
				// The tag comparison confirms the view still shows this URL before any loading.
				// The cache is read again because another load may have filled it since onCreate.
				if (picview != null && ((String) picview.getTag()).equals(url)) {
					bitmap = LocalCache.getLocalBitmap(url);
					if (bitmap == null) {
						Log.i("pic", url);
						bitmap = LocalCache.getBitmap(url);
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				ImageView picview = viewReference.get();
				// Cached even when the view is gone, so reopening the same URL is served from the
				// cache in onCreate.
				LocalCache.setLocalBitmap(url, bitmap);
				if (picview != null && ((String) picview.getTag()).equals(url)) {
					picview.setImageBitmap(getBitmap(bitmap));
				} else {
					cancel(true);
				}
			} else {
				cancel(true);
			}
			// Reached for every outcome, so the spinner is hidden whether or not an image was
			// found.
			dragImageView.invalidate();
			loading.setVisibility(View.INVISIBLE);
			super.onPostExecute(bitmap);
		}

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
	 * Same width-based scaling as in PDFImageActivity, using this class's own static screen size;
	 * a 540-pixel-wide bitmap on a 1080-pixel screen is doubled on both axes.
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

	/**
	 * Receives touches the child views do not consume; releasing one finishes the activity with a
	 * fade, and only ACTION_UP is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touchHandled = false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			touchHandled = true;
		}
		return touchHandled;
	}

}
