/*
 * Shows short messages in a custom toast layout and keeps at most one of them on screen. The
 * static mToast holds the last toast, and each showToast call cancels it before showing the next.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.newmedia.activity.R;

public class ToastUtil extends Toast {

	private static Toast mToast;

	public ToastUtil(Context context) {
		super(context);
	}

	public static void showToast(Context context, CharSequence content) {
		if (mToast != null) {
			mToast.cancel();
		}
        mToast = makeText(context, content, 1000, 0);
		mToast.show();
	}
	
	/**
	 * Inflates my_toast and sets the text into its msg view. An is_center of 1 centers the toast
	 * vertically; any other value places it at the bottom, raised 250 pixels. The duration goes to
	 * setDuration unchanged.
	 */
	public static Toast makeText (Context context, CharSequence text, int duration, int is_center) {
        Toast result = new Toast(context);

        LayoutInflater inflate = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.my_toast, null);
        TextView tv = (TextView)v.findViewById(R.id.msg);
        tv.setText(text);

        result.setView(v);
        if(is_center == 1){
        	result.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }else{
            result.setGravity(Gravity.BOTTOM, 0, 250);
        }
        result.setDuration(duration);

        return result;
    }
}
