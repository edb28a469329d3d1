// Stand-in for the Weibo SDK's WeiboShareSDK (not served by any registry). No Weibo app is installed
// here: the API reports "not installed", sends nothing and finds no result in an intent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean isWeiboAppInstalled() {
				return false;
			}

			public boolean registerApp() {
				return false;
			}

			public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
				return false;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}
}
