// Stand-in for the WeChat SDK's IWXAPI (not served by any registry): the calls the app makes.
// WXAPIFactory's instance answers for a phone with no WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
