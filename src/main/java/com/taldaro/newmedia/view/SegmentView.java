/*
 * Styles its child views as a row of segmented tabs with at most one selected, and reports taps
 * through a listener. The styling pass runs from each constructor and again from onFinishInflate,
 * rebuilding the shared tab list once inflated children exist. A tap clears every tab in that
 * list, selects the tapped one and passes its text to the OnSegmentViewClickListener, if set.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldaro.newmedia.activity.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentView extends LinearLayout{

	private Context context;
	private List<TextView> list;
	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	public SegmentView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Rerunning init here picks up children declared in layout XML, which a constructor call
		// does not yet see.
		init();
	}
	private void init(){
		list = new ArrayList<TextView>();
		Log.i("childCount", getChildCount()+"");
		for (int i = 0; i < getChildCount(); i++) {
			// Every child must be a TextView; any other child type fails this cast.
			final TextView tv = (TextView)getChildAt(i);
			XmlResourceParser xrp = getResources().getXml(R.drawable.seg_text_color_selector);
			
			try {
				ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
				tv.setTextColor(csl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			xrp.close();
			tv.setGravity(Gravity.CENTER);
			
			// Several children get left, center and right backgrounds, e.g. three get seg_left,
			// seg_center, seg_right; a lone child gets btn_landscape.
			if(i==0 && getChildCount()>1){
				tv.setBackgroundResource(R.drawable.seg_left);
			}else if(i==getChildCount()-1 && getChildCount()>1){
				tv.setBackgroundResource(R.drawable.seg_right);
			}else if(getChildCount()==1){
				tv.setBackgroundResource(R.drawable.btn_landscape);
			}
			else{
				tv.setBackgroundResource(R.drawable.seg_center);
			}
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (TextView view : list) {
						view.setSelected(false);
					}
					tv.setSelected(true);
					if(listener!=null){
						listener.onSegmentViewClick(tv.getText());
					}
				}
			});
			// Only the first tab starts selected.
			if(i==0){
				tv.setSelected(true);
			}
			list.add(tv);
		}
		WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
		int windows_width = wm.getDefaultDisplay().getWidth();
		// Indents the row by one twelfth of the display width, e.g. 60 px on a 720 px screen.
		setPadding(windows_width/12, 0, 0, 0);
		invalidate();
	}
	private OnSegmentViewClickListener listener;
	
	public void setOnSegmentViewClickListener(
			OnSegmentViewClickListener listener) {
		this.listener = listener;
	}


	public interface OnSegmentViewClickListener {
		public void onSegmentViewClick(CharSequence message);
	}
}
