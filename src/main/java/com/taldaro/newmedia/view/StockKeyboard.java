/*
 * Builds an on-screen keyboard with a numeric and an alphabetic layout, showing one at a time
 * inside this view. Both layouts are inflated once, every key in each row is wired to one shared
 * click handler, and the numeric layout is shown first. The handler reads each key's tag as an
 * integer code and either forwards input, delete, clear or hide to the OnBtnClickListener or swaps
 * layouts through switchKeyboard.
 */
package com.taldaro.newmedia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taldaro.newmedia.activity.R;

/**
 * 自定义键盘
 */
public class StockKeyboard extends LinearLayout{
	private Context context;
	private LayoutInflater inflater;
	private LinearLayout alphaKeyboard;
	private LinearLayout numKeyboard;
	private boolean isNumKeyboard;
	private OnBtnClickListener btnClickListener;
	public StockKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		init();
		showKeyboard();
	}

	public void setBtnClickListener(OnBtnClickListener btnClickListener) {
		this.btnClickListener = btnClickListener;
	}

	private void init(){
		alphaKeyboard = (LinearLayout)inflater.inflate(R.layout.keyboard_alpha, null);
		numKeyboard = (LinearLayout)inflater.inflate(R.layout.keyboard_num, null);
		initKeyboardButton();
		isNumKeyboard = true;
		showKeyboard();
	}
	/**
	 * Each layout must hold rows that are LinearLayouts whose direct children are the keys; a row
	 * of another type fails the cast.
	 */
	private void initKeyboardButton(){
		for (int i = 0; i < alphaKeyboard.getChildCount(); i++) {
			LinearLayout layout = (LinearLayout)alphaKeyboard.getChildAt(i);
			for(int j=0;j<layout.getChildCount();j++){
				View v = layout.getChildAt(j);
				v.setOnClickListener(clickListener);
			}
		}
		for (int i = 0; i < numKeyboard.getChildCount(); i++) {
			LinearLayout layout = (LinearLayout)numKeyboard.getChildAt(i);
			for(int j=0;j<layout.getChildCount();j++){
				View v = layout.getChildAt(j);
				v.setOnClickListener(clickListener);
			}
		}
	}
	/**
	 * Removing the current child first keeps only the active layout attached; the detached one
	 * keeps its listeners for the next switch.
	 */
	private void showKeyboard(){
		removeAllViewsInLayout();
		if(isNumKeyboard)//如果显示的是数字键盘
			addView(numKeyboard,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		else
			addView(alphaKeyboard,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		invalidate();
	}
	
	public void switchKeyboard(){
		isNumKeyboard = !isNumKeyboard;
		showKeyboard();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(btnClickListener!=null){
				if(v instanceof Button){
					Button btn = ((Button)v);
					// Tags must parse as integers: 101 types the button label, 102 deletes, 103
					// toggles layouts, 104 clears, 105 hides. Nothing, not even the toggle,
					// happens while no listener is set.
					switch (Integer.parseInt(v.getTag().toString())) {
					case 101:
						btnClickListener.onInput(btn.getText().toString());
						break;
					case 102:
						btnClickListener.onDelete();
						break;
					case 103:
						switchKeyboard();
						break;
					case 104:
						btnClickListener.onClear();
						break;
					case 105:
						btnClickListener.onHide();
						break;
					default:
						break;
					}
				}else if(v instanceof ImageButton){
					ImageButton btn = ((ImageButton)v);
					if(Integer.parseInt(btn.getTag().toString())==102)
						btnClickListener.onDelete();
				}
			}
		}
	};
	public interface OnBtnClickListener{
		public void onInput(String value);
		public void onDelete();
		public void onClear();
		public void onHide();
	}
}
