/*
 * Settings screen that loads stored preferences into its widgets and writes them back as the user
 * changes them. The two toggles save their flags and register or cancel the repeating alarms that
 * AlarmReceiver handles. The time picker stores the hour and minute that the one-minute loop alarm
 * is compared against. The buttons stop downloads, open the category screen, or wipe cached images
 * and their database rows. The image count is saved only when the user leaves through back or the
 * up arrow, and both exits route to MainActivity.
 */
package com.brirenor.zerogaoxiao;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.brirenor.zerogaoxiao.cron.AlarmReceiver;
import com.brirenor.zerogaoxiao.cron.CronSimple;
import com.brirenor.zerogaoxiao.dao.DataHelper;
import com.brirenor.zerogaoxiao.dao.DataInfo;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.brirenor.zerogaoxiao.utils.WidgetUtils;
import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class SetActivity extends ActionBarActivity {
	Button setButton, stopButton, clearButton, catButton;
	TextView timeTextView;
	EditText mEditText;
	ToggleButton autoButton, dingshiButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mEditText = (EditText) findViewById(R.id.set_edit);
		// An empty stored value leaves the field at its layout text; the default of 50 is applied
		// only when saving.
		String numString = PreferenceUtils.getPrefString(
				getApplicationContext(), "image_num", "");
		if (!numString.equals("")) {
			mEditText.setText(numString);
		}
		autoButton = (ToggleButton) findViewById(R.id.set_tog_auto);
		boolean isAuto = PreferenceUtils.getPrefBoolean(
				getApplicationContext(), "autodown", true);
		autoButton.setChecked(isAuto);
		autoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The flag is written first so that BootReceiver reads the same choice after a
				// restart.
				PreferenceUtils.setPrefBoolean(getApplicationContext(),
						"autodown", isChecked);
				if (isChecked) {
					// Cancelling before setting clears any alarm already registered for this
					// action. setCron then fires once immediately and every 8 * 3600 * 1000 =
					// 28,800,000 ms (eight hours) after that.
					CronSimple.cancelCron(getApplicationContext(),
							AlarmReceiver.ACTION_STRING);
					CronSimple.setCron(getApplicationContext(),
							AlarmReceiver.ACTION_STRING, 8 * 3600 * 1000);

				} else {
					CronSimple.cancelCron(getApplicationContext(),
							AlarmReceiver.ACTION_STRING);
				}
			}
		});

		dingshiButton = (ToggleButton) findViewById(R.id.set_tog_dingshi);
		boolean isDingshi = PreferenceUtils.getPrefBoolean(
				getApplicationContext(), "loop", true);
		dingshiButton.setChecked(isDingshi);
		dingshiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceUtils.setPrefBoolean(getApplicationContext(), "loop",
						isChecked);
				if (isChecked) {
					// The loop alarm ticks every 60,000 ms, and AlarmReceiver starts a download
					// only on the tick whose hour and minute equal the stored dingshi_h and
					// dingshi_m.
					CronSimple.cancelCron(getApplicationContext(),
							AlarmReceiver.ACTION_LOOP_STRING);
					CronSimple.setCron(getApplicationContext(),
							AlarmReceiver.ACTION_LOOP_STRING, 60 * 1000);

				} else {
					CronSimple.cancelCron(getApplicationContext(),
							AlarmReceiver.ACTION_LOOP_STRING);
				}
			}
		});

		timeTextView = (TextView) findViewById(R.id.set_text_dingshi_time);
		setButton = (Button) findViewById(R.id.set_btn_dingshi);
		// These defaults of 5 and 0 match the ones AlarmReceiver uses, so an unset time shows as
		// 5时0分 and triggers at 05:00.
		final int mHour = PreferenceUtils.getPrefInt(getApplicationContext(),
				"dingshi_h", 5);
		final int mMinute = PreferenceUtils.getPrefInt(getApplicationContext(),
				"dingshi_m", 0);
		timeTextView.setText("定时下载时间：" + mHour + "时" + mMinute + "分");
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker uses 24-hour mode (last argument true). A new time takes effect on
				// the next loop tick without rescheduling any alarm, because AlarmReceiver rereads
				// the preferences on every tick.
				new TimePickerDialog(SetActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								PreferenceUtils.setPrefInt(
										getApplicationContext(), "dingshi_h",
										hourOfDay);
								PreferenceUtils.setPrefInt(
										getApplicationContext(), "dingshi_m",
										minute);
								timeTextView.setText("定时下载时间：" + hourOfDay
										+ "时" + minute + "分");
							}
						}, mHour, mMinute, true).show();
			}
		});

		stopButton = (Button) findViewById(R.id.set_btn_stopdwon);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DownLoadService.stopDown();
				WidgetUtils.showDialog(SetActivity.this, "下载已停止", null);
			}
		});

		clearButton = (Button) findViewById(R.id.set_btn_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clear runs only from the dialog's confirm callback, so dismissing the prompt
				// deletes nothing.
				WidgetUtils.showDialog(SetActivity.this, "您确定清除本地数据吗?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								clear();
							}
						});
			}
		});
		// This placeholder shows while the directory size is measured on a worker thread; the
		// result is posted through runOnUiThread because views may only be changed on the UI
		// thread.
		clearButton.setText("正在计算...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String textString = FileUtils.getDirSizeMG(new File(
						FileUtils.SDPATH + "ZeroImage/"))
						+ "M";
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearButton.setText("清除缓存:" + textString);
					}
				});
			}
		}).start();

		catButton = (Button) findViewById(R.id.set_btn_cat);
		catButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SetActivity.this,
						SelecteActivity.class));
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause to open and close the analytics session for this screen.
		MobclickAgent.onResume(SetActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SetActivity.this);
	}

	/**
	 * Shows a loading dialog, then on a worker thread deletes every DataInfo row one at a time and
	 * removes the ZeroImage directory. Back on the UI thread it dismisses the dialog and refreshes
	 * the size label.
	 */
	void clear() {
		WidgetUtils.showLoadingDialog(SetActivity.this, "正在清除本地数据，请稍等");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Dao<DataInfo, Integer> mDao = DataHelper.getInstance(
							getApplicationContext()).getDao(DataInfo.class);
					final List<DataInfo> mDataInfos = mDao.queryForAll();
					for (int i = 0; i < mDataInfos.size(); i++) {
						mDao.delete(mDataInfos.get(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				FileUtils.deleteDirectory(FileUtils.SDPATH + "ZeroImage/");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WidgetUtils.dismiss();
						// The size is measured again after deletion so the label reflects whatever
						// is left in the directory.
						clearButton.setText("清除缓存:"
								+ FileUtils.getDirSizeMG(new File(
										FileUtils.SDPATH + "ZeroImage/"))
								+ "M");
					}
				});
			}
		}).start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle;
		switch (item.getItemId()) {
		case android.R.id.home:
			// An empty field is saved as "50", so the preference never ends up as an empty string
			// after leaving this screen.
			String numString = mEditText.getText().toString();
			if (numString == null || numString.equals("")) {
				numString = "50";
			}
			PreferenceUtils.setPrefString(getApplicationContext(), "image_num",
					numString);
			toMain();
			handle = true;
			break;
		default:
			handle = super.onOptionsItemSelected(item);
			break;
		}

		return handle;
	}

	/**
	 * CLEAR_TOP brings an existing MainActivity to the front and drops any activities above it,
	 * and finish closes this screen explicitly.
	 */
	void toMain() {
		Intent main_intent = new Intent(SetActivity.this, MainActivity.class);
		main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main_intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called; leaving goes through toMain, which finishes the
		// activity, after the same save that the up arrow performs.
		String numString = mEditText.getText().toString();
		if (numString == null || numString.equals("")) {
			numString = "50";
		}
		PreferenceUtils.setPrefString(getApplicationContext(), "image_num",
				numString);
		toMain();
	}
}
