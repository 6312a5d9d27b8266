/*
 * Shows the user's alarms, fetched from the server, as a list with an on/off switch on each row.
 * Every onResume calls getAlarms, whose callback stores the result's "list" array in mAlarms,
 * resizes the ListView, refreshes mAlarmAdapter and hides the loading text. The adapter reads rows
 * straight from mAlarms through JsonUtils, so mAlarms is the single shared data source. Tapping a
 * row opens AddAlarmActivity with that alarm, and the add row opens it with null. Flipping a
 * switch calls enableAlarm, which hits the server and then updates the alarm on the device through
 * AlarmUtils.
 */
package me.weiwei.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.SlipButton;
import me.weiwei.R;
import me.weiwei.activity.BaseSlidingActivity;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.person.AddAlarmActivity;

import util.misc.AlarmUtils;
import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SetAlarmFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_alarm, null);
		initView(view);
		return view;
	}

	ListView mListView;

	void initView(View v) {
		mListView = (ListView) v.findViewById(R.id.listview);
		mListView.setAdapter(mAlarmAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Passes the tapped row's JSON object straight to the editor, while the add row
				// below passes null.
				AddAlarmActivity.launch(getActivity(), (Serializable) JsonUtils
						.getObject(mAlarms, position));
			}
		});
		v.findViewById(R.id.img_menu).setVisibility(View.VISIBLE);
		v.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Assumes the host is a BaseSlidingActivity; any other host would throw
				// ClassCastException here.
				BaseSlidingActivity activity = (BaseSlidingActivity) getActivity();
				activity.toggle();
			}
		});
		v.findViewById(R.id.layout_add_alarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AddAlarmActivity.launch(getActivity(), null);
					}
				});
		mTextLoading = (TextView) v.findViewById(R.id.tv_loading);
	}

	/**
	 * Holds the server's alarm array; it stays null until the first fetch finishes, and
	 * JsonUtils.length is what the adapter and the height code rely on to read it.
	 */
	Object mAlarms;

	void getAlarms() {
		String api = "/alarm/list.json?&auth_token=";
		// The request runs asynchronously, so until httpFinished runs the list shows the previous
		// mAlarms and the loading text stays visible.
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult,
							AsyncTaskTransit transit, int state) {
						mAlarms = JsonUtils.getObject(
								JsonUtils.getObject(httpResult.mJson, "result"),
								"list");
						// Resizing runs before notifyDataSetChanged so the list already has its
						// new height when it redraws its rows.
						adjustListViewHeight();
						mAlarmAdapter.notifyDataSetChanged();
						mTextLoading.setVisibility(View.GONE);
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		getAlarms();
	}

	/**
	 * Sizes the list to its rows: up to three rows get 52dp each, and more than three get a fixed
	 * 182dp (three and a half rows), so the rest scrolls. For example, at density 2.0, two alarms
	 * give 2*52*2 = 208px, five give 364px, and an empty list gets height 0.
	 */
	void adjustListViewHeight() {
		int length = JsonUtils.length(mAlarms);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView
				.getLayoutParams();
		if (length > 3) {
			lp.height = (int) (182.0 * MyApplication.getScreenDensity());
		} else {
			lp.height = (int) (length * 52 * MyApplication.getScreenDensity());
		}
		mListView.setLayoutParams(lp);
	}

	TextView mTextLoading;

	/**
	 * These fields are set here but not read by any method in this class.
	 */
	int mAlarmTime = 7 * 3600;
	int mHour = 7, mMinu = 0;
	TextView mTextAlarmTime;

	class ViewHolder {
		TextView mName;
		TextView mTime;
		SlipButton mSwitch;
	}

	/**
	 * Reports the new switch state to the server and, only when the reply's "code" is 1, mirrors
	 * it on the device. Enabling reschedules the alarm from its "second", "schedule" and
	 * alarm_type "title"; disabling removes it. A missing "id" becomes 0.
	 */
	void enableAlarm(final boolean enable, final Object alarm) {
		final int alarmId = JsonUtils.getInteger(alarm, "id", 0);
		String api = "/alarm/disable.json?&auth_token=&alarm_id=" + alarmId;
		if (enable) {
			api = "/alarm/enable.json?&auth_token=&alarm_id=" + alarmId;
		}
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult,
							AsyncTaskTransit transit, int state) {
						// A missing "code" reads as -100, so a reply without one counts as a
						// failure and shows the toast.
						if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
							if (enable) {
								Object type = JsonUtils.getObject(alarm, "alarm_type");
								AlarmUtils.modifyOneAlarm(alarmId,
										JsonUtils.getLong(alarm, "second", 0L),
										JsonUtils.getInteger(alarm, "schedule",
												0), JsonUtils.getString(type,
												"title", ""));
							} else {
								AlarmUtils.deleteOneAlarm(alarmId);
							}
						} else {
							// Shows the server's "error" text, or the built-in fallback message if
							// there is none. The switch is not flipped back here.
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson,
									"error",
									"网络不好，请稍后再设置，才能让别人知道"), false,
									false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);
	}

	BaseAdapter mAlarmAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return JsonUtils.length(mAlarms);
		}

		@Override
		public Object getItem(int position) {
			return JsonUtils.getObject(mAlarms, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.cell_alarm_item, null);
				holder = new ViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.mTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.mSwitch = (SlipButton) convertView
						.findViewById(R.id.btn_switch);
				// The switch is registered with the activity only when the row view is first
				// inflated, so each switch is added once, not on every rebind.
				convertView.setTag(holder);
				((MainContainerActivity) getActivity()).addTouchPriorView(holder.mSwitch);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Object type = JsonUtils.getObject(getItem(position), "alarm_type");
			holder.mName.setText(JsonUtils.getString(type, "title", ""));
			holder.mTime.setText(utils.timeTo24Hour(JsonUtils.getInteger(
					getItem(position), "second", 0)));
			// "enabled" defaults to 2, so the switch is on only when the value is exactly 1;
			// anything else or a missing value shows it as off.
			if (JsonUtils
					.getInteger(getItem(position), "enabled", 2) == 1) {
				holder.mSwitch.setCheck(true);
			} else {
				holder.mSwitch.setCheck(false);
			}
			final int index = position;
			// The listener is replaced on every bind, so a recycled row's switch always acts on
			// the alarm it is showing now.
			holder.mSwitch.SetOnChangedListener(new SlipButton.OnChangedListener() {

				@Override
				public void OnChanged(boolean CheckState) {
					enableAlarm(CheckState, getItem(index));
				}
			});
			return convertView;
		}
	};
}
