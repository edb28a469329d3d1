// Stand-in for the QQ SDK's IUiListener (not served by any registry): how a sign-in, share or query ends.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
