// Stand-in for the QQ SDK's UiError (not served by any registry): the message the app shows.
package com.tencent.tauth;

public class UiError {

	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
