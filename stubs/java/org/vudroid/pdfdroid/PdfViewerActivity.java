// Stand-in for VuDroid's PdfViewerActivity (not served by any registry). It renders no PDF: it shows
// the name of the file it is started with (the intent's data Uri).
package org.vudroid.pdfdroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PdfViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setGravity(Gravity.CENTER);
		name.setTextSize(18);
		name.setText(getIntent().getData().getLastPathSegment());
		setContentView(name);
	}
}
