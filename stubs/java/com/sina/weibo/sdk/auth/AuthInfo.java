// Stand-in for the Weibo SDK's AuthInfo (not served by any registry): the app key, redirect URL and
// scope a sign-in asks for.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	/**
	 * The arguments are ignored here, while the Weibo SDK keeps them for the sign-in.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
