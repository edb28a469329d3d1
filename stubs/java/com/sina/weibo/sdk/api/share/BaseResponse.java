// Stand-in for the Weibo SDK's BaseResponse (not served by any registry): a share's result code
// (0 success, 1 canceled, 2 failed) and message.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
}
