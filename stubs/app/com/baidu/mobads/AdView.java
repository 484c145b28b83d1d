/*
 * Stand-in for the ad network's banner view, which can't be had here: a plain banner-shaped
 * placeholder that shows where the ad goes. It loads and shows no ad.
 */
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(70, 110, 170));
		setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
