/*
 * Runs the download path end to end against a local FeedServer that serves the files of a
 * temporary folder: two pictures in each of 冷笑话 and 猎奇. Each test triggers a start through the
 * main menu, the set screen or AlarmReceiver. It then does the system's part by building the
 * started service itself and waiting until the service stops itself. Checks cover stored rows and
 * files, skipping of duplicates, the per-category cap, the failure and stop dialogs, the scheduled
 * time check and the Wi-Fi cut-off.
 */
package com.brirenor.zerogaoxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.brirenor.zerogaoxiao.cron.AlarmReceiver;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import feedserver.FeedServer;

public class DownLoadServiceTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	Application app;

	@Before
	public void startFeed() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Two files per category, each holding its own path as bytes so that stored copies can be
		// told apart.
		for (String name : new String[] { "冷笑话/a.jpg", "冷笑话/b.jpg", "猎奇/c.jpg", "猎奇/d.jpg" }) {
			File file = new File(folder.getRoot(), name);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(name.getBytes("UTF-8"));
			out.close();
		}
		// Port 0 lets the system choose a free port, which is read back below to point feed_url at
		// this server.
		server = FeedServer.start(folder.getRoot(), 0);
		PreferenceUtils.setPrefString(app, "feed_url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/channel/listjson");
		// Three chosen tags, of which the service skips 我的收藏, so each run fetches two categories.
		PreferenceUtils.setPrefString(app, "s_word", "我的收藏==冷笑话==猎奇");
		PreferenceUtils.setPrefBoolean(app, "firstrun", false);
	}

	@After
	public void stopFeed() {
		server.stop(0);
	}

	/** Does the host's part: runs the service that was started, and waits for the run to end. */
	static void runStartedService(DownLoadService.DownImageLis... extra) throws Exception {
		// Idling first lets the UI make its startService call before the started intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
		// Extra listeners are added after the UI's own but before startCommand, since
		// onStartCommand takes over only the listeners already added.
		for (DownLoadService.DownImageLis lis : extra) {
			DownLoadService.addLis(lis);
		}
		final DownLoadService service = Robolectric.buildService(DownLoadService.class, intent)
				.create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	static String notificationText() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of notification id 0, or gives null when no notification with that id was
		// posted.
		Notification notification = shadowOf(nm).getNotification(0);
		return notification == null ? null
				: notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static int files() {
		// Counts the entries in the download folder, which cleanFolder left empty before the test.
		return new File(FileUtils.SDPATH + "ZeroImage/down/").list().length;
	}

	@Test
	public void saveDownloadsChosenCategoriesAndGridFollows() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Menu item 0 asks for confirmation, and its positive button is what starts the service.
		MainActivityTest.clickMenu(activity, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runStartedService();
		// Two categories of two pictures each give 4 rows and 4 files.
		assertEquals(4, dao().queryForAll().size());
		assertEquals(4, files());
		assertEquals(1, dao().queryForEq("download_url", "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/files/%E7%8C%8E%E5%A5%87/c.jpg").size());
		assertTrue(new File(FileUtils.SDPATH + "ZeroImage/down/" + DownLoadService.MD5(
				dao().queryForEq("desc", "c").get(0).getDownload_url())).exists());
		assertEquals("下载完成", notificationText());

		// After a pause and resume, grid item 1 must show 2+.
		controller.pause().resume();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals("2+", ((TextView) grid.getAdapter().getView(1, null, grid)
				.findViewById(R.id.item_pic_shengyu)).getText().toString());

		// a second run stores nothing twice
		MainActivityTest.clickMenu(activity, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runStartedService();
		// Still 4 rows: every feed entry matches a stored row, so nothing is fetched again.
		assertEquals(4, dao().queryForAll().size());
	}

	@Test
	public void unreadableFeedEndsInFailureDialog() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the server gone, the first feed request fails and the run ends in downFaied before
		// any image is fetched.
		server.stop(0);
		MainActivityTest.clickMenu(activity, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runStartedService();
		assertEquals("获取图片列表失败，请检查网络后重试",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, dao().queryForAll().size());
	}

	@Test
	public void imageNumberCapsEachCategory() throws Exception {
		// image_num 1 asks each feed for one entry, so two categories store two rows, one per tag.
		PreferenceUtils.setPrefString(app, "image_num", "1");
		// ACTION_STRING starts a download directly, with no confirmation dialog.
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STRING));
		runStartedService();
		assertEquals(2, dao().queryForAll().size());
		assertEquals(1, dao().queryForEq("tag", "猎奇").size());
		assertEquals("下载完成", notificationText());
	}

	@Test
	public void stopButtonLeavesTheRestUnfetched() throws Exception {
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		final CountDownLatch firstImage = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STRING));
		// Drops the intent AlarmReceiver started, since this test builds the service by hand so it
		// can add its listener first.
		shadowOf(app).getNextStartedService();
		// Holds the worker inside the first progress call until the stop button has been pressed,
		// so exactly one image is saved before the stop is seen.
		DownLoadService.addLis(new Listener() {
			@Override
			public void downProgress(int total, int cur) {
				firstImage.countDown();
				try {
					stopped.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().startCommand(0, 1).get();
		assertTrue(firstImage.await(10, TimeUnit.SECONDS));
		// The stop button sets the stop flag while the worker is held, so the worker returns
		// before the second entry.
		set.findViewById(R.id.set_btn_stopdwon).performClick();
		stopped.countDown();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("下载已停止", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, dao().queryForAll().size());
		assertEquals(1, files());
	}

	@Test
	public void minuteCheckStartsDownloadOnlyAtSavedTime() {
		Calendar now = Calendar.getInstance();
		// One hour ahead, with 23 wrapping to 0, so the minute check must not start anything.
		PreferenceUtils.setPrefInt(app, "dingshi_h", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
		PreferenceUtils.setPrefInt(app, "dingshi_m", now.get(Calendar.MINUTE));
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_LOOP_STRING));
		assertNull(shadowOf(app).getNextStartedService());
		Intent started;
		do { // once more if the clock passed into the next minute meanwhile
			now = Calendar.getInstance();
			PreferenceUtils.setPrefInt(app, "dingshi_h", now.get(Calendar.HOUR_OF_DAY));
			PreferenceUtils.setPrefInt(app, "dingshi_m", now.get(Calendar.MINUTE));
			new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_LOOP_STRING));
			started = shadowOf(app).getNextStartedService();
		} while (started == null && Calendar.getInstance().get(Calendar.MINUTE) != now.get(Calendar.MINUTE));
		assertEquals(DownLoadService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void leavingWifiStopsRunningDownload() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_STRING));
		runStartedService(new Listener() {
			@Override
			public void downProgress(int total, int cur) {
				// Switches to a mobile network during the first progress call and sends the
				// network broadcast, which must stop the run before the next image.
				shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED));
				new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_NETWORK_STRING));
			}
		});
		// Only the first picture was stored before the run stopped.
		assertEquals(1, dao().queryForAll().size());
	}

	/** A listener that ignores what a test does not ask about. */
	static class Listener implements DownLoadService.DownImageLis {
		public void startDown() {
		}

		public void downProgress(int total, int cur) {
		}

		public void downFaied(String text) {
		}

		public void downFinish() {
		}
	}
}
