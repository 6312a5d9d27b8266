package me.weiwei.person;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.Serializable;

import me.data.Common;
import me.data.view.LoadingDialog;
import me.data.view.NavigationBar;
import me.data.view.ZTagSelectView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.AlarmUtils;
import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * Adds an alarm, or edits or deletes one of the user's alarms: its time, the days it repeats on
 * (RepeatCategoryActivity) and its type (ZTagSelectView). The server is asked first; only when it
 * agrees is the alarm scheduled on, or removed from, the device.
 */
public class AddAlarmActivity extends BaseActivity {
	/**
	 * The index equals the schedule bit: bit 0 is Monday, bit 6 is Sunday.
	 */
	private final static String[] DAYS = { "每周一", "每周二", "每周三", "每周四", "每周五", "每周六", "每周日" };
	private final static int REQUEST_REPEAT = 1;

	/** The alarm list row being edited, null for a new alarm. */
	Object mAlarm;
	long mAlarmId = 0;
	/** A new alarm starts at 07:00 on every day. */
	int mHour = 7, mMinu = 0;
	/**
	 * 127 is binary 1111111, all seven days.
	 */
	int mSchedule = 127;
	Object mAlarmType;

	TextView mTextTime;
	TextView mTextRepeat;
	TextView mTextType;
	ZTagSelectView mTagSelectView;

	/**
	 * alarm is a row of /alarm/list.json (id, second, schedule, enabled, alarm_type), or null to
	 * add a new alarm.
	 */
	public static void launch(Context context, Serializable alarm) {
		Intent intent = new Intent(context, AddAlarmActivity.class);
		if (alarm != null) {
			// Passed as JSON text; onCreate parses it back.
			intent.putExtra("alarm", JsonUtils.Encode(alarm));
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on, mAlarm decides between adding and editing.
		mAlarm = JsonUtils.Parse(getIntent().getStringExtra("alarm"));
		if (mAlarm != null) {
			mAlarmId = JsonUtils.getLong(mAlarm, "id", 0);
			int second = JsonUtils.getInteger(mAlarm, "second", 0);
			// Example: second 27000 gives 27000/3600 = 7 and 1800/60 = 30, so 07:30.
			mHour = second / 3600;
			mMinu = second % 3600 / 60;
			// A row without a schedule falls back to every day.
			mSchedule = JsonUtils.getInteger(mAlarm, "schedule", 127);
			mAlarmType = JsonUtils.getObject(mAlarm, "alarm_type");
		}
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_add_alarm);
		initNavigationBar();

		mTextTime = (TextView) findViewById(R.id.tv_time);
		mTextRepeat = (TextView) findViewById(R.id.tv_repeat);
		mTextType = (TextView) findViewById(R.id.tv_alarm);
		showTime();
		showRepeat();
		showType();

		findViewById(R.id.layout_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime();
			}
		});
		findViewById(R.id.layout_repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answer comes back through onActivityResult under REQUEST_REPEAT.
				RepeatCategoryActivity.launch(AddAlarmActivity.this, REQUEST_REPEAT, mSchedule);
			}
		});
		findViewById(R.id.layout_alarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePicker();
			}
		});
		// Only an alarm that already exists can be deleted.
		View delete = findViewById(R.id.layout_delete);
		delete.setVisibility(mAlarm == null ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
	}

	void initNavigationBar() {
		NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.global_nav_back_btn);
		navi.setCenterString(mAlarm == null ? R.string.add_alarm : R.string.edit_alarm);
		navi.setRightButtonResource(R.drawable.global_nav_done_btn);
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onCenterClick() {
			}

			@Override
			public void onRightButtonClick() {
				save();
			}
		});
	}

	void showTime() {
		// Back to seconds since midnight; 07:30 is 27000.
		mTextTime.setText(utils.timeTo24Hour(mHour * 3600 + mMinu * 60));
	}

	void showRepeat() {
		String repeat = repeatText(mSchedule);
		mTextRepeat.setText(TextUtils.isEmpty(repeat) ? getString(R.string.repeat_none) : repeat);
	}

	void showType() {
		mTextType.setText(JsonUtils.getString(mAlarmType, "title", ""));
	}

	/**
	 * The same text RepeatCategoryActivity returns: the checked days joined with commas, "每天"
	 * when all seven are checked, empty when none is. Bit 0 is Monday.
	 */
	static String repeatText(int schedule) {
		// Only the low seven bits count; higher bits are ignored. Example: 31 (Monday to Friday)
		// lists five days.
		if ((schedule & 127) == 127) {
			return "每天";
		}
		// No bit set gives an empty string, which showRepeat shows as repeat_none.
		StringBuffer res = new StringBuffer("");
		for (int i = 0; i < DAYS.length; i++) {
			if ((schedule & (1 << i)) != 0) {
				if (res.length() > 0) {
					res.append(",");
				}
				res.append(DAYS[i]);
			}
		}
		return res.toString();
	}

	void pickTime() {
		final TimePicker tp = new TimePicker(this);
		tp.setIs24HourView(true);
		tp.setCurrentHour(mHour);
		tp.setCurrentMinute(mMinu);
		new AlertDialog.Builder(this).setTitle(R.string.set_alarm).setView(tp)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits a value still being typed into the picker before it is read.
						tp.clearFocus();
						mHour = tp.getCurrentHour();
						mMinu = tp.getCurrentMinute();
						showTime();
					}
				})
				.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/** The type picker loads the types when first built, so it is built on the first tap. */
	void showTypePicker() {
		if (mTagSelectView == null) {
			mTagSelectView = new ZTagSelectView((RelativeLayout) findViewById(R.id.layout_root));
			mTagSelectView.setOnSelectListener(new ZTagSelectView.OnSelectListener() {
				@Override
				public void onSelected(Object alarm_type) {
					mAlarmType = alarm_type;
					showType();
					// Picking a type closes the picker.
					mTagSelectView.dismiss();
				}
			});
		}
		mTagSelectView.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one with no data, leaves the schedule as it was.
		if (requestCode == REQUEST_REPEAT && resultCode == Activity.RESULT_OK && data != null) {
			mSchedule = data.getIntExtra("schedule", mSchedule);
			showRepeat();
		}
	}

	/**
	 * Sends the alarm: /alarm/create.json for a new one, /alarm/update.json for an existing one,
	 * with second (seconds since midnight), schedule (weekday mask) and alarm_type_id.
	 */
	void save() {
		// A type is required; the picker opens so one can be chosen.
		if (mAlarmType == null) {
			CustomToast.showToast("请选择闹钟类型", false, false);
			showTypePicker();
			return;
		}
		// A mask of 0 gives the device alarm no day to ring on.
		if ((mSchedule & 127) == 0) {
			CustomToast.showToast("请选择闹钟重复的日子", false, false);
			return;
		}
		// The largest value is 23*3600 + 59*60 = 86340, which fits in int arithmetic.
		final long second = mHour * 3600 + mMinu * 60;
		// second and title are fixed here for the device alarm set in the callback.
		final String title = JsonUtils.getString(mAlarmType, "title", "");
		String api;
		if (mAlarm == null) {
			api = "/alarm/create.json?&auth_token=";
		} else {
			api = "/alarm/update.json?&auth_token=&alarm_id=" + mAlarmId;
		}
		// Example: 07:30 on weekdays sends second=27000&schedule=31.
		api += "&second=" + second + "&schedule=" + mSchedule
				+ "&alarm_type_id=" + JsonUtils.getLong(mAlarmType, "id", 0);

		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在保存...");
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				loading.cancel();
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					// The device changes only after the server agrees. An edited alarm is
					// rescheduled only if its row had enabled 1; a missing flag (default 2) counts
					// as off.
					if (mAlarm == null) {
						// A new alarm is on; the server returns its id.
						long id = JsonUtils.getLong(JsonUtils.getObject(httpResult.mJson, "result"), "id", 0);
						AlarmUtils.setNewAlarm(id, second, mSchedule, title);
					} else if (JsonUtils.getInteger(mAlarm, "enabled", 2) == 1) {
						// A switched-off alarm stays off the device until it is switched on.
						AlarmUtils.modifyOneAlarm((int) mAlarmId, second, mSchedule, title);
					}
					CustomToast.showToast("设置成功", true, false);
					finish();
				} else {
					// Shows the server's error text when there is one, else a generic message.
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "网络不好，请稍后再设置"), false, false);
				}
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
	}

	void confirmDelete() {
		new AlertDialog.Builder(this).setMessage(R.string.delete_alarm_tips)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				})
				.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/** Sends /alarm/delete.json with alarm_id; on success the device alarm is removed too. */
	void delete() {
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在删除...");
		loading.show();
		String api = "/alarm/delete.json?&auth_token=&alarm_id=" + mAlarmId;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				loading.cancel();
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					// The device alarm is removed whether or not it was switched on.
					AlarmUtils.deleteOneAlarm(mAlarmId);
					CustomToast.showToast("已删除", true, false);
					finish();
				} else {
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "网络不好，请稍后再删除"), false, false);
				}
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
	}

	/** Back closes the type picker first. */
	@Override
	public void onBackPressed() {
		if (mTagSelectView != null && mTagSelectView.isShowing()) {
			mTagSelectView.dismiss();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTagSelectView != null) {
			// Releases the picker, which was built on the first tap.
			mTagSelectView.destroy();
			mTagSelectView = null;
		}
	}
}
