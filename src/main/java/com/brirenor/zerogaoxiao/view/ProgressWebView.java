/*
 * Builds the bar once, in the constructor used for XML inflation, and places it at x 0, y 0, six
 * pixels high, through AbsoluteLayout parameters. onDraw then copies the page's progress into it.
 */
package com.brirenor.zerogaoxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * A WebView with a thin bar along its top edge showing how far the page has loaded. The bar is
 * read from getProgress on each draw, so it works whatever WebChromeClient the screen sets.
 */
public class ProgressWebView extends WebView {

	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 6, 0, 0));
		addView(progressbar);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int progress = getProgress();
		progressbar.setProgress(progress);
		// Hidden at 100 and shown otherwise, so a new page load brings the bar back on the next
		// draw.
		progressbar.setVisibility(progress == 100 ? GONE : VISIBLE);
	}
}
