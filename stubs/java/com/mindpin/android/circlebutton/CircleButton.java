// Stand-in for the mindpin CircleButton widget (not served by any registry): a round button whose
// colours show whether it is selected.
package com.mindpin.android.circlebutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class CircleButton extends Button {

	public CircleButton(Context context) {
		this(context, null);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_selected }, oval(0xFFD32F2F));
		bg.addState(new int[] {}, oval(0xFFE0E0E0));
		setBackgroundDrawable(bg);
		setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { Color.WHITE, Color.BLACK }));
	}

	public void set_text(String text) {
		setText(text);
	}

	private static GradientDrawable oval(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		return d;
	}
}
