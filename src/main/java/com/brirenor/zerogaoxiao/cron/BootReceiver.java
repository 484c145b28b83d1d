/*
 * Restores the repeating alarms after the device boots, since AlarmManager drops alarms on reboot.
 * Each alarm is set or cancelled from the same preference flags and defaults (both true) that
 * SetActivity uses, so with no stored choice both the eight-hour and one-minute alarms are
 * scheduled.
 */
package com.brirenor.zerogaoxiao.cron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirenor.zerogaoxiao.utils.PreferenceUtils;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			boolean isAuto = PreferenceUtils.getPrefBoolean(context,
					"autodown", true);
			if (isAuto) {
				CronSimple.setCron(context,
						AlarmReceiver.ACTION_STRING, 8 * 3600 * 1000);

			} else {
				CronSimple
						.cancelCron(context, AlarmReceiver.ACTION_STRING);
			}
			boolean isChecked = PreferenceUtils.getPrefBoolean(context,
					"loop", true);
			if (isChecked) {
				CronSimple.setCron(context,
						AlarmReceiver.ACTION_LOOP_STRING, 60 * 1000);

			} else {
				CronSimple.cancelCron(context,
						AlarmReceiver.ACTION_LOOP_STRING);
			}
		}
	}

	protected void onBoot() {
	}
}
