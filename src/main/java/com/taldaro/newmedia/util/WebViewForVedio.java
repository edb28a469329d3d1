/*
 * Builds its own view tree in the constructor, so callers add getLayout() to the activity rather
 * than the WebView itself. The chrome client swaps between the page frame and the video frame, and
 * it keeps the one custom view shown along with its callback. inCustomView() tells the back key
 * handler whether hideCustomView() has anything to undo. The context must be an Activity, since
 * full screen is toggled on its window.
 */
package com.taldaro.newmedia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The video page's WebView (VedioActivity, which passes itself as the context). getLayout() is the
 * activity's content: a frame holding this WebView and, over it, a black frame for the page's
 * HTML5 video when it goes full screen (WebChromeClient.onShowCustomView); the window then hides
 * the status bar. hideCustomView() (the back key) leaves full screen.
 */
public class WebViewForVedio extends WebView {

	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mChromeClient;

	public WebViewForVedio(Context context) {
		super(context);
		ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mLayout = new FrameLayout(context);
		mContentView = new FrameLayout(context);
		mCustomViewContainer = new FrameLayout(context);
		mCustomViewContainer.setBackgroundColor(Color.BLACK);
		mCustomViewContainer.setVisibility(View.GONE);
		mLayout.addView(mContentView, match);
		mLayout.addView(mCustomViewContainer, match);
		// The WebView sits inside mContentView, so hiding that frame hides the page while the
		// video frame covers the screen.
		mContentView.addView(this, match);

		// JavaScript is needed for the page's HTML5 player, and setting a WebViewClient makes
		// links load inside this view.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		mChromeClient = new VideoChromeClient();
		setWebChromeClient(mChromeClient);
	}

	public View getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		mChromeClient.onHideCustomView();
	}

	private class VideoChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while a video is already full screen is refused at once by telling
			// its callback the view was hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.addView(view, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mCustomViewContainer.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		@Override
		public void onHideCustomView() {
			// Also reached through hideCustomView, so it returns early when nothing is shown.
			if (mCustomView == null) {
				return;
			}
			mCustomViewContainer.removeView(mCustomView);
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomView = null;
			mContentView.setVisibility(View.VISIBLE);
			((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The callback comes last, once the page frame is back, and tells the page that the
			// video has left full screen.
			mCustomViewCallback.onCustomViewHidden();
		}
	}
}
