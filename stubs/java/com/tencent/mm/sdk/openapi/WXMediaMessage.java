// Stand-in for the WeChat SDK's WXMediaMessage (not served by any registry): a shared message's text,
// thumbnail and media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

	/** What a message carries: WXWebpageObject or WXAppExtendObject. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
	private Bitmap thumb;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		// The Bitmap is kept as it is here; WeChat's SDK compresses it into thumbData.
		this.thumb = thumb;
	}
}
