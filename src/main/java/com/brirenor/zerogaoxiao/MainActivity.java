/*
 * Hosts the picture grid fragment and the app's action-bar commands. onCreate sets up the image
 * loader, attaches a PlaceholderFragment, and on the first run schedules two repeating alarms and
 * opens the help screen. The Save command asks for confirmation with a dialog, registers a
 * myDownlis listener with DownLoadService and then starts that service. The listener moves each
 * callback onto the UI thread and passes its text to notifyDownTitleBar, which keeps one
 * notification (id 0) updated with the download progress.
 */
package com.brirenor.zerogaoxiao;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.brirenor.zerogaoxiao.cron.AlarmReceiver;
import com.brirenor.zerogaoxiao.cron.CronSimple;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.brirenor.zerogaoxiao.utils.WidgetUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.Serializable;

public class MainActivity extends ActionBarActivity implements Serializable {

	private static final long serialVersionUID = 1L;
	NotificationCompat.Builder mBuilder;
	PlaceholderFragment mFragment;
	NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The grid's covers are loaded through Universal Image Loader, which needs its
		// configuration once; later calls only log a warning.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		setContentView(R.layout.activity_main);
		setTitle("搞笑图片");
		mFragment = new PlaceholderFragment();
		mFragment.setRetainInstance(true);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mFragment).commit();

		startCron();
		// 获取在线参数
		MobclickAgent.updateOnlineConfig(this);
		// 友盟更新
		UmengUpdateAgent.update(MainActivity.this);

	}

	/**
	 * 首次运行时打开帮助页面并开启Cron
	 */
	private void startCron() {
		// firstrun defaults to true, so a fresh install takes this branch. The flag is cleared at
		// the end, so later launches skip all of it.
		boolean firstrun = PreferenceUtils.getPrefBoolean(
				getApplicationContext(), "firstrun", true);
		if (firstrun) {
			// 帮助页面
			Intent intent = new Intent(MainActivity.this, HelpActivity.class);
			startActivity(intent);

			// 每日图片定时任务（取消之前的，设置新的每日任务）
			CronSimple.cancelCron(getApplicationContext(),
					AlarmReceiver.ACTION_STRING);
			// Each action is cancelled before it is set, so one alarm is left per action.
			// 60*60*1000*8 = 28,800,000, which is eight hours in milliseconds.
			CronSimple.setCron(getApplicationContext(),
					AlarmReceiver.ACTION_STRING, 60 * 60 * 1000 * 8);

			// 页面轮播图片定时任务（取消之前的，设置新的轮播任务）
			CronSimple.cancelCron(getApplicationContext(),
					AlarmReceiver.ACTION_LOOP_STRING);
			// 1000*60*1 = 60,000, which is one minute in milliseconds, for the loop action.
			CronSimple.setCron(getApplicationContext(),
					AlarmReceiver.ACTION_LOOP_STRING, 1000 * 60 * 1);

			// The flag is cleared only after both alarms are set, so if anything above throws, the
			// setup runs again on the next launch.
			PreferenceUtils.setPrefBoolean(getApplicationContext(), "firstrun",
					false);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// onOptionsItemSelected dispatches on these exact title strings, so renaming one here
		// needs the same change there.
		MenuItem mi = menu.add("Save");
		mi.setIcon(R.drawable.download);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem help = menu.add("Help");
		help.setIcon(android.R.drawable.ic_menu_help);
		help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mange = menu.add("Manage");
		mange.setIcon(android.R.drawable.ic_menu_manage);
		mange.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any title other than the three added in onCreateOptionsMenu falls through to the
		// superclass.
		boolean handle = true;
		String title = (String) item.getTitle();
		if (title.equals("Save")) {
			WidgetUtils.showDialog(this, "下载图片会使用较大流量，您确定下载吗？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 开始下载
							Intent mIntent = new Intent(MainActivity.this,
									DownLoadService.class);
							// The listener is registered before startService, so the service
							// already has a receiver when the download begins. As an inner class,
							// it holds a reference to this activity.
							DownLoadService.addLis(new myDownlis());
							startService(mIntent);
						}
					});
		} else if (title.equals("Manage")) {
			// 管理页面
			Intent mIntent = new Intent(MainActivity.this, SetActivity.class);
			startActivity(mIntent);
		} else if (title.equals("Help")) {
			// 帮助页面
			Intent mIntent = new Intent(MainActivity.this, HelpActivity.class);
			startActivity(mIntent);
		} else {
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}

	/**
	 * Download callbacks may arrive off the main thread, so each one posts its UI work through
	 * runOnUiThread. A failure shows a dialog and leaves the notification alone.
	 */
	class myDownlis implements DownLoadService.DownImageLis {

		private static final long serialVersionUID = 1L;

		@Override
		public void startDown() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					notifyDownTitleBar("准备下载");
				}
			});

		}

		@Override
		public void downProgress(final int total, final int cur) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// For example, total 30 and cur 5 give 已下载5张，共30张.
					notifyDownTitleBar("已下载" + cur + "张，共" + total + "张");
				}
			});

		}

		@Override
		public void downFaied(final String text) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					WidgetUtils.showDialog(MainActivity.this, text, null);
				}
			});

		}

		@Override
		public void downFinish() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					notifyDownTitleBar("下载完成");
				}
			});

		}
	}

	public void notifyDownTitleBar(String msg) {
		// The builder and manager are created on the first message only. That first message is
		// posted once here and once again below; later calls only change the text.
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("0流量搞笑图片").setContentText(msg);
			mBuilder.setTicker("开始下载");
			mBuilder.setAutoCancel(true);

			Intent resultIntent = new Intent(getApplicationContext(),
					SetActivity.class);
			// Tapping the notification opens SetActivity. FLAG_UPDATE_CURRENT keeps an existing
			// PendingIntent with request code 0 and updates its extras.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(0, mBuilder.build());
		}

		mBuilder.setContentText(msg);
		// Reusing id 0 replaces the existing notification instead of adding a new one.
		mNotificationManager.notify(0, mBuilder.build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so the analytics agent records each resume and pause of this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
