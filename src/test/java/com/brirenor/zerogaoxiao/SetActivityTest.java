package com.brirenor.zerogaoxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brirenor.zerogaoxiao.cron.AlarmReceiver;
import com.brirenor.zerogaoxiao.cron.BootReceiver;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class SetActivityTest extends AppTest {

	Application app;

	@Before
	public void notFirstRun() {
		app = RuntimeEnvironment.getApplication();
		PreferenceUtils.setPrefBoolean(app, "firstrun", false);
	}

	static SetActivity start() {
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	@Test
	public void imageCountIsSavedOnBackAndUpWithFiftyForBlank() {
		SetActivity activity = start();
		((EditText) activity.findViewById(R.id.set_edit)).setText("7");
		activity.onBackPressed();
		assertEquals("7", PreferenceUtils.getPrefString(app, "image_num", ""));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = start();
		assertEquals("7", ((EditText) activity.findViewById(R.id.set_edit)).getText().toString());
		((EditText) activity.findViewById(R.id.set_edit)).setText("");
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("50", PreferenceUtils.getPrefString(app, "image_num", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void togglesSaveAndSetOrCancelTheirTimers() {
		SetActivity activity = start();
		ToggleButton auto = (ToggleButton) activity.findViewById(R.id.set_tog_auto);
		ToggleButton loop = (ToggleButton) activity.findViewById(R.id.set_tog_dingshi);
		assertTrue(auto.isChecked() && loop.isChecked());
		auto.setChecked(false);
		assertFalse(PreferenceUtils.getPrefBoolean(app, "autodown", true));
		loop.setChecked(false);
		assertFalse(PreferenceUtils.getPrefBoolean(app, "loop", true));
		assertTrue(MainActivityTest.alarmActions().isEmpty());
		auto.setChecked(true);
		assertEquals(Arrays.asList(AlarmReceiver.ACTION_STRING + " 28800000"), MainActivityTest.alarmActions());
		loop.setChecked(true);
		assertTrue(PreferenceUtils.getPrefBoolean(app, "loop", false));
		assertTrue(MainActivityTest.alarmActions().contains(AlarmReceiver.ACTION_LOOP_STRING + " 60000"));
		auto.setChecked(false);
		assertEquals(Arrays.asList(AlarmReceiver.ACTION_LOOP_STRING + " 60000"), MainActivityTest.alarmActions());
	}

	@Test
	public void timePickerSavesAndShowsTheTime() {
		SetActivity activity = start();
		TextView label = (TextView) activity.findViewById(R.id.set_text_dingshi_time);
		assertEquals("定时下载时间：5时0分", label.getText().toString());
		activity.findViewById(R.id.set_btn_dingshi).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(21, 45);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals(21, PreferenceUtils.getPrefInt(app, "dingshi_h", 0));
		assertEquals(45, PreferenceUtils.getPrefInt(app, "dingshi_m", 0));
		assertEquals("定时下载时间：21时45分", label.getText().toString());
	}

	@Test
	public void clearShowsSizeThenRemovesRowsAndFolder() throws Exception {
		File file = store("冷笑话", "http://a/1.jpg", "一");
		java.io.RandomAccessFile big = new java.io.RandomAccessFile(file, "rw");
		big.setLength(3 * 1024 * 1024 / 2);
		big.close();
		store("我的收藏", "http://a/2.jpg", "二");
		SetActivity activity = start();
		final Button clear = (Button) activity.findViewById(R.id.set_btn_clear);
		waitFor(() -> clear.getText().toString().equals("清除缓存:1.5M"));
		clear.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> clear.getText().toString().equals("清除缓存:0.0M"));
		assertEquals(0, dao().queryForAll().size());
		assertFalse(new File(FileUtils.SDPATH + "ZeroImage/").exists());
	}

	@Test
	public void categoriesToggleAndSaveInTitleOrder() {
		PreferenceUtils.setPrefString(app, "s_word", "我的收藏==猎奇==没品图");
		SetActivity set = start();
		set.findViewById(R.id.set_btn_cat).performClick();
		Intent intent = shadowOf(set).getNextStartedActivity();
		SelecteActivity activity = Robolectric.buildActivity(SelecteActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.select_shaixuan_list);
		assertTrue(activity.mCategories.get(1).isSelected());
		assertFalse(activity.mCategories.get(0).isSelected());
		assertEquals("脑残对话", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.item_select_text)).getText().toString());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(((android.widget.CheckBox) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.item_select_check)).isChecked());
		activity.onBackPressed();
		assertEquals("我的收藏==脑残对话==猎奇", PreferenceUtils.getPrefString(app, "s_word", ""));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void bootSetsOrCancelsBothTimersFromTheToggles() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(2, MainActivityTest.alarmActions().size());
		PreferenceUtils.setPrefBoolean(app, "autodown", false);
		PreferenceUtils.setPrefBoolean(app, "loop", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(MainActivityTest.alarmActions().isEmpty());
	}
}
