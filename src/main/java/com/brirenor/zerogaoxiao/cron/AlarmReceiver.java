/*
 * Receives the two alarm broadcasts scheduled through CronSimple and the connectivity-change
 * broadcast. The eight-hour alarm starts a download at once, the one-minute alarm starts one only
 * when the clock matches the stored time, and losing Wi-Fi stops a running download. Starting a
 * download registers a listener on DownLoadService that mirrors its progress into a single
 * notification.
 */
package com.brirenor.zerogaoxiao.cron;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brirenor.zerogaoxiao.R;
import com.brirenor.zerogaoxiao.SetActivity;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_STRING = "com.brirenor.zerogaoxiao.cron.action";
	public static final String ACTION_NETWORK_STRING = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_LOOP_STRING = "com.brirenor.zerogaoxiao.cron.loop.action";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The checks are independent ifs, but a broadcast carries one action, so at most one
		// branch runs.
		if (intent.getAction().equals(ACTION_STRING)) {
			doCron(context.getApplicationContext(), intent);
		}
		if (intent.getAction().equals(ACTION_LOOP_STRING)) {
			int mHour = PreferenceUtils.getPrefInt(context, "dingshi_h", 5);
			int mMinute = PreferenceUtils.getPrefInt(context, "dingshi_m", 0);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int mCurHour = calendar.get(Calendar.HOUR_OF_DAY);
			int mCurMinute = calendar.get(Calendar.MINUTE);
			// Example: with 05:00 stored, a tick at 05:00:40 matches and downloads, while ticks at
			// 04:59 and 05:01 do nothing; seconds are ignored.
			if (mHour == mCurHour && mCurMinute == mMinute) {
				doCron(context.getApplicationContext(), intent);
			}
		}
		if (intent.getAction().equals(ACTION_NETWORK_STRING)) {
			if (!DownLoadService.isWifi(context)) {
				DownLoadService.stopDown();
			}
		}
	}

	/**
	 * The listener is registered before startService is called, so it is in place when the service
	 * begins.
	 */
	protected void doCron(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, DownLoadService.class);
		DownLoadService.addLis(new DownLoadService.DownImageLis() {
			@Override
			public void startDown() {
				notifyDownTitleBar(context, "准备下载");
			}

			@Override
			public void downProgress(int total, int cur) {
				notifyDownTitleBar(context, "已下载" + cur + "张，共" + total + "张");
			}

			@Override
			public void downFinish() {
				notifyDownTitleBar(context, "下载完成");
			}

			@Override
			public void downFaied(String text) {
			}
		});
		context.startService(serviceIntent);
	}

	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;

	/**
	 * Builds the notification on the first call and reuses the builder afterwards. Every update
	 * posts under id 0, so new progress text replaces the previous notification instead of adding
	 * another, and tapping it opens SetActivity.
	 */
	public void notifyDownTitleBar(Context context, String text) {
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle("0流量搞笑图片")
					.setContentText(text);
			mBuilder.setTicker("开始下载");
			mBuilder.setAutoCancel(true);
			Intent resultIntent = new Intent(context, SetActivity.class);

			PendingIntent resultPendingIntent = PendingIntent
					.getActivity(context, 0, resultIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(0, mBuilder.build());
		}
		mBuilder.setContentText(text);
		mNotificationManager.notify(0, mBuilder.build());
	}
}
