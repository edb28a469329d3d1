/*
 * Sets up a WebView for pinch zoom with JavaScript enabled and a starting scale picked from the
 * screen density, laying content out in a single column. The Context is used only to read the
 * display density.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;

public class WebViewHelp2 {
	
	public static void webViewSetZoom(WebView wv,Context context){
		 	WebSettings webSettings = wv.getSettings();
		 	
		 	webSettings.setJavaScriptEnabled(true);
	    	//支持手势缩放
	    	webSettings.setSupportZoom(true);
	    	// 启用内置缩放，但不显示缩放按钮
	    	webSettings.setBuiltInZoomControls(true);
	    	webSettings.setDisplayZoomControls(false);
    		/**
    		 *  根据屏幕密度设置webview初始缩放比例和默认缩放级别
    		 */
    	
    		int densityDpi =context.getResources().getDisplayMetrics().densityDpi;
    		ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
    		// The density buckets include their upper bounds: 120, 160, 240, 320, 480 and 640 dpi.
    		// For example, 480 dpi gives FAR at 130 percent, and anything above 640 falls back to
    		// MEDIUM at 120 percent.
    		if(densityDpi<=120){
    			zoomDensity = ZoomDensity.CLOSE;
    			wv.setInitialScale(50);
    		}else if(densityDpi>120&&densityDpi<=160){
    			zoomDensity = ZoomDensity.MEDIUM;
    			wv.setInitialScale(70);
    		}else if(densityDpi>160&&densityDpi<=240){
    			zoomDensity = ZoomDensity.FAR;
    			wv.setInitialScale(80);
    		}else if(densityDpi>240&&densityDpi<=320){
    			zoomDensity = ZoomDensity.FAR;
    			wv.setInitialScale(110);
    		}else if(densityDpi>320&&densityDpi<=480){
    			zoomDensity = ZoomDensity.FAR;
    			wv.setInitialScale(130);
    		}else if(densityDpi>480&&densityDpi<=640){
    			zoomDensity = ZoomDensity.FAR;
    			wv.setInitialScale(140);
    		}else{
    			zoomDensity = ZoomDensity.MEDIUM;
    			wv.setInitialScale(120);
    		}
    		// Every branch sets both values, so the default zoom and the initial scale always come
    		// from the same bucket.
    		webSettings.setDefaultZoom(zoomDensity);
    		webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	}

}
