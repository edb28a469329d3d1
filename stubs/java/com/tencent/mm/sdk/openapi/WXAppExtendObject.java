// Stand-in for the WeChat SDK's WXAppExtendObject (not served by any registry): app data in a message
// from WeChat.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
	public String filePath;
}
