/*
 * Stand-in for the update service's agent, which can't be had here: it checks for no update and
 * only logs the call under the tag "UmengUpdateAgent".
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update " + context.getClass().getSimpleName());
	}
}
