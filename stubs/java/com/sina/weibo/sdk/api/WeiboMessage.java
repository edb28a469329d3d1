// Stand-in for the Weibo SDK's WeiboMessage (not served by any registry): what a share carries.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public WebpageObject mediaObject;
}
