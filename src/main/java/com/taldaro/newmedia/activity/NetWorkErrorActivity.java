/*
 * Screen for a missing network: tapping the retry text closes it once NetWork.checkActiveNetwork
 * reports a connection; otherwise the same layout is shown again.
 */
package com.taldaro.newmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldaro.newmedia.util.NetWork;

public class NetWorkErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_error);
		TextView tv_retry=(TextView) findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(NetWork.checkActiveNetwork(NetWorkErrorActivity.this)){
					finish();
				}else{
					// Without a network the same layout is loaded again, its retry text listening too.
					setContentView(R.layout.activity_network_error);
					// Here this is the click listener, not the activity, so the same listener is
					// attached to the new retry view.
					findViewById(R.id.tv_retry).setOnClickListener(this);
				}
			}
		});
	}
}
