/*
 * Inflates the activity_help layout once the superclass has set up the activity; it holds no state
 * and reacts to nothing.
 */
package com.brirenor.zerogaoxiao;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows how to use the app. It opens on the first start and from the main menu's "Help".
 */
public class HelpActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
