package com.brirenor.zerogaoxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.brirenor.zerogaoxiao.cron.AlarmReceiver;
import com.brirenor.zerogaoxiao.cron.CronSimple;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static List<String> alarmActions() {
		List<String> actions = new ArrayList<String>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " " + alarm.interval);
		}
		return actions;
	}

	static Intent clickMenu(MainActivity activity, int index) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(index));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void gridShowsChosenCategoriesWithCountsAndOpensThem() throws Exception {
		PreferenceUtils.setPrefBoolean(RuntimeEnvironment.getApplication(), "firstrun", false);
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "s_word", "我的收藏==冷笑话==猎奇");
		store("冷笑话", "http://a/1.jpg", "一");
		store("冷笑话", "http://a/2.jpg", "二");
		store("我的收藏", "http://a/3.jpg", "三");
		MainActivity activity = start();
		assertEquals("搞笑图片", activity.getTitle().toString());
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		String[] expected = { "我的收藏", "1+", "冷笑话", "2+", "猎奇", "0+" };
		for (int i = 0; i < 3; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(expected[2 * i], ((TextView) tile.findViewById(R.id.title)).getText().toString());
			assertEquals(expected[2 * i + 1], ((TextView) tile.findViewById(R.id.item_pic_shengyu)).getText().toString());
		}
		grid.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("冷笑话", intent.getStringExtra("tag"));
		grid.performItemClick(null, 0, 0);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CollectActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("我的收藏", intent.getStringExtra("tag"));
	}

	@Test
	public void firstStartOpensHelpAndSetsBothTimersOnce() {
		MainActivity activity = start();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		List<String> actions = alarmActions();
		assertEquals(2, actions.size());
		assertTrue(actions.contains(AlarmReceiver.ACTION_STRING + " 28800000"));
		assertTrue(actions.contains(AlarmReceiver.ACTION_LOOP_STRING + " 60000"));
		assertFalse(PreferenceUtils.getPrefBoolean(activity, "firstrun", true));

		CronSimple.cancelCron(activity, AlarmReceiver.ACTION_STRING);
		CronSimple.cancelCron(activity, AlarmReceiver.ACTION_LOOP_STRING);
		MainActivity second = start();
		assertEquals(null, shadowOf(second).getNextStartedActivity());
		assertTrue(alarmActions().isEmpty());
	}

	@Test
	public void menuOpensHelpAndSettings() {
		PreferenceUtils.setPrefBoolean(RuntimeEnvironment.getApplication(), "firstrun", false);
		MainActivity activity = start();
		Intent help = clickMenu(activity, 1);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals(activity.getString(R.string.help_text),
				((TextView) helpActivity.findViewById(R.id.help_text)).getText().toString());
		assertEquals(SetActivity.class.getName(), clickMenu(activity, 2).getComponent().getClassName());
	}

	@Test
	public void adIsAddedThreeSecondsLaterOnlyWhenOnline() {
		PreferenceUtils.setPrefBoolean(RuntimeEnvironment.getApplication(), "firstrun", false);
		MainActivity online = start();
		RelativeLayout layout = (RelativeLayout) online.findViewById(R.id.adView_layout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, layout.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(layout.getChildAt(0) instanceof AdView);
		assertFalse(ShadowLog.getLogsForTag("MobclickAgent").isEmpty());
		assertEquals(1, ShadowLog.getLogsForTag("UmengUpdateAgent").size());

		ConnectivityManager cm = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity offline = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, ((RelativeLayout) offline.findViewById(R.id.adView_layout)).getChildCount());
	}
}
