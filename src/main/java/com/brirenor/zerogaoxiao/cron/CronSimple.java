/*
 * Wraps AlarmManager to start or stop a repeating broadcast identified only by its action string.
 * Both methods build the PendingIntent the same way, with request code 0 and an intent holding
 * just the action, so cancelCron matches the alarm that setCron registered for that action.
 */
package com.brirenor.zerogaoxiao.cron;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 定时任务管理器
 */
public class CronSimple {

	public static void setCron(Context context, String action, long timeInMillis) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// RTC_WAKEUP wakes the device, and a start time of now sends the first broadcast
		// immediately, before the first interval elapses.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				timeInMillis, sender);
	}

	public static void cancelCron(Context context, String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}
}
