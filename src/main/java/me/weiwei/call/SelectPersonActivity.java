package me.weiwei.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.LoadingDialog;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.adapter.AdatperListener;
import me.weiwei.adapter.SelectPersonAdapter;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.PollingManager;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

//闹钟响后选人: 叫醒自己的人从等待的人中选一个
/**
 * Opens on the alarm owner's phone just after the alarm rang. It shows the people waiting in the
 * alarm's call room (the room CallOtherActivity joins for the same alarm_id and ts) and lets the
 * owner choose one. The chosen person's call is then answered without asking, and the screen
 * closes once that call is connected.
 */
public class SelectPersonActivity extends BaseActivity implements PollingManager.PollingListener, AdatperListener {
	/** Set once a caller is chosen: CallInActivity then answers the incoming call by itself. */
	public static boolean selected = false;
	/** Sent by CallInActivity when the call is connected. */
	public static final String ACTION_CALL_IN = "me.weiwei.SelectPersonActivity.CALL_IN";

	long alarm_id;
	long second;
	long timeStamp;
	private Object mData = null;
	/**
	 * Made in onStart and dropped in onStop; null while the screen is hidden.
	 */
	private PollingManager mPolling;
	private SelectPersonAdapter mAdapter;
	private TextView mNoticeView;
	/**
	 * True while a choose request is out, so a second tap sends nothing.
	 */
	private boolean mChoosing = false;

	private BroadcastReceiver mCallInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarm_id = getIntent().getLongExtra("alarm_id", 0);
		// second is seconds since midnight. Example: 25200 (07:00) gives ts = start of today in
		// seconds + 25200. Both extras default to 0 when missing.
		second = getIntent().getLongExtra("second", 0);
		// The alarm has just rung, so its room is today's: the start of today plus "second", in
		// seconds, as CallOtherActivity computes ts before the ring.
		timeStamp = (utils.getToday() + second * 1000) / 1000;
		initView();
		// Registered until onDestroy, not onStop, so a connected call also closes a hidden screen.
		registerReceiver(mCallInReceiver, new IntentFilter(ACTION_CALL_IN));
	}

	void initView() {
		setContentView(R.layout.activity_select_user);
		mNoticeView = (TextView) findViewById(R.id.tv_notice);
		mAdapter = new SelectPersonAdapter(this);
		// The adapter groups the list by the same count that the cell shows.
		mAdapter.setColumn(CallPersonCell.COLUMN);
		mAdapter.mListener = this;
		mAdapter.SetEnvironment(new int[] { hashCode() });
		((ListView) findViewById(R.id.listview)).setAdapter(mAdapter);
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The first draw happens before any poll answer, while mData is still null.
		refreshContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The room is watched only while the screen is visible; each answer redraws it.
		mPolling = new PollingManager();
		// alarm_id and timeStamp name the room, the same pair that choose sends.
		mPolling.start(alarm_id, timeStamp, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPolling.stop();
		mPolling = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCallInReceiver);
		mAdapter.dealloc();
	}

	@Override
	public void onPollingFinished(Object result) {
		// Each answer replaces the whole room.
		mData = JsonUtils.getObject(result, "result");
		refreshContent();
	}

	/** list: the people waiting, choosed: the one chosen, if any. */
	void refreshContent() {
		Object list = JsonUtils.getObject(mData, "list");
		Object choosed = JsonUtils.getObject(mData, "choosed");
		mAdapter.setData(list);
		// Once someone is chosen, that notice wins over the list state.
		if (choosed != null) {
			mNoticeView.setText(R.string.wait_chosen_call);
		} else if (JsonUtils.length(list) == 0) {
			mNoticeView.setText(R.string.nobody_to_choose);
		} else {
			mNoticeView.setText(R.string.pick_one);
		}
	}

	@Override
	public void onItemClick(String key, int nRow, Object data) {
		if ("choose".equals(key)) {
			// One person wakes the owner; once chosen, the choice stands.
			if (JsonUtils.getObject(mData, "choosed") != null) {
				mNoticeView.setText(R.string.wait_chosen_call);
				return;
			}
			choose(data);
		}
	}

	@Override
	public void onItemLongClick(String key, int nRow, Object data) {
	}

	@Override
	public Object Ask(String key, Object param) {
		return null;
	}

	/** Sends /alarmCall/choose.json with alarm_id, ts and the chosen person_id. */
	void choose(final Object person) {
		// Ignores taps while a request is out.
		if (mChoosing) {
			return;
		}
		mChoosing = true;
		// Set before the request: the chosen person's call can ring in before its answer arrives.
		selected = true;
		// The chosen person's name and logo are stored with selected before the request, and
		// cleared together on failure.
		MyApplication.mCallInName = JsonUtils.getString(person, "name", "");
		MyApplication.mCallInLogo = JsonUtils.getString(person, "logo", "");

		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在选择...");
		loading.show();
		String api = "/alarmCall/choose.json?&auth_token=&alarm_id=" + alarm_id + "&ts=" + timeStamp
				+ "&person_id=" + JsonUtils.getLong(person, "person_id", 0);
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int error) {
				loading.dismiss();
				// Reset on any answer, so the owner can choose again after a failure.
				mChoosing = false;
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					// The answer carries the room like the other /alarmCall paths.
					Object room = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"), "result");
					if (room != null) {
						// If the answer carries no room, the last polled room is kept.
						mData = room;
					}
					refreshContent();
					mNoticeView.setText(R.string.wait_chosen_call);
				} else {
					// Failure undoes the choice, so an incoming call is no longer answered without
					// asking.
					selected = false;
					MyApplication.mCallInName = MyApplication.mCallInLogo = "";
					CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, error), false, false);
				}
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
	}
}
