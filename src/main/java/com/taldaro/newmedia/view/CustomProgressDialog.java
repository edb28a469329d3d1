/*
 * Adds no behaviour to ProgressDialog; the constructor passes the context straight through.
 */
package com.taldaro.newmedia.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's waiting dialog: a spinner with the title and message its caller sets.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
