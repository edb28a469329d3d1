// Stand-in for the WeChat SDK's ShowMessageFromWX (not served by any registry): WeChat's request to
// show a message (type 4 in WXEntryActivity.onReq).
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}
	}
}
