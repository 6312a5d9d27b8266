/*
 * Hosts the main sliding screen, with the main list as content and the side menu fragment behind
 * it. On create it stops at once for a kicked-out account. Otherwise it sends unfinished
 * registrations to a setup screen and registers as account and GPS listener; onDestroy removes
 * both listeners. It handles alarm "choose" and push extras from both the launching intent and
 * onNewIntent. Each resume connects the voice service, with credentials from VoipConfig or fetched
 * from the server and stored per person in preferences. Account events that end the session send
 * the user to the login guide.
 */
package me.weiwei.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.MainList;
import me.data.UserAccount;
import me.weiwei.alarm.SetAlarmActivity;
import me.weiwei.alarm.SetAlarmFragment;
import me.weiwei.call.SelectPersonActivity;
import me.weiwei.guide.LoginGuideActivity;
import me.weiwei.person.EditInfoActivity;
import me.weiwei.person.MeFragment;
import me.weiwei.person.SettingFragment;
import me.weiwei.voip.VoiceHelper;
import me.weiwei.voip.VoipConfig;

import msg.activity.SessionActivity;

import util.fs.WXUtils;
import util.geo.GPSCoordinate;
import util.geo.GPSListener;
import util.misc.AsyncTaskTransit;
import util.misc.Calibrator;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class MainContainerActivity extends BaseSlidingActivity implements
		DataListener, GPSListener {

	private String TAG = "MainContainerActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate, UserAccount.IS_KICKED_OUT = "
				+ UserAccount.IS_KICKED_OUT);
		// A kicked-out account closes the activity before any fragment, listener or alarm is set
		// up.
		if (UserAccount.IS_KICKED_OUT == true) {
			finish();
			return;
		}
		WXUtils.registerApp(this);
		// The reg_step value in the user's data picks an unfinished setup step: 1 opens profile
		// editing, 2 opens alarm setup, and any other value, including the default 0, opens
		// nothing. The setup screen is started on top of this activity, which still builds its
		// content below.
		checkRegstep();

		// 设置主界面
		MainListFragment fragment = new MainListFragment();
		setContent(fragment);

		// 设置侧导航
		MainMenuFragment menuFragment = new MainMenuFragment();
		setBehindFragment(menuFragment);

		// This is paired with RemoveListener in onDestroy; DataEvent below reacts to
		// session-ending events from the account.
		Common.GetSingletonsInstance().getAccount().AddListener(this);

		// 处理提醒设置的选人
		Log.i(TAG, "onCreate, begin to checkChoose");
		// The launching intent is checked here; later intents reach onNewIntent, which runs the
		// same two checks.
		checkChoose(this.getIntent());
		handlePushIntent(this.getIntent());

		// 添加位置监听器
		Common.GetSingletonsInstance().mGPSService.addListener(this);
		
		// The flag in preferences makes this schedule the broadcast at most once per person.
		repeatCCPService();

	}
	
	private void checkRegstep() {
		int regstep = JsonUtils.getInteger(Common.GetSingletonsInstance().getAccount().getMe().getData(), "reg_step", 0);
		if (regstep == 1) {
			EditInfoActivity.launch(this);
		} else if (regstep == 2) {
			SetAlarmActivity.launch(this);
		}
	}

	/**
	 * Only an intent with choose=true and a positive alarm_id goes on. The alarm's "second" field
	 * is an offset added to utils.getToday() in seconds. If second is 25200 and the current time
	 * is 120 s past today's value plus 25200, diff is 120 and the person picker opens. A diff
	 * below 0 or at least 300 does nothing.
	 */
	private void checkChoose(Intent intent) {
		Log.i(TAG,
				"checkChoose: intent = "
						+ intent.getBooleanExtra("choose", false)
						+ ", alarm_id = " + intent.getLongExtra("alarm_id", 0));
		if (intent.getBooleanExtra("choose", false)) {
			long alarm_id = intent.getLongExtra("alarm_id", 0);

			if (alarm_id <= 0)
				return;

			// The alarm's JSON is read from the file named "alarm_" followed by the id.
			String alarmJson = MyApplication.mFileManager
					.ReadStringFormFile("alarm_" + alarm_id);
			Object data = JsonUtils.Parse(alarmJson);
			long second = JsonUtils.getLong(data, "second", 0);
			// Milliseconds are divided by 1000 on both sides, so diff is in whole seconds.
			long alarm = utils.getToday() / 1000 + second;
			long diff = (Calibrator.currentServerMsTime() / 1000 - alarm);
			Log.i(TAG, "checkChoose, diff= " + diff);
			// This is a five-minute window that starts at the alarm time itself.
			if (diff >= 0 && diff < 5 * 60) {
				Intent selectIntent = new Intent(this, SelectPersonActivity.class);
				selectIntent.putExtra("alarm_id", alarm_id);
				selectIntent.putExtra("second", second);
				selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The picker gets the same alarm_id and second offset that were read here.
				startActivity(selectIntent);
			}
		}
	}

	/**
	 * A missing "type" extra gives -1 and nothing happens. The byte payload is parsed as JSON, and
	 * only type 14 is handled: it opens a session with session_id, person_id and name, which
	 * default to 0, 0 and "".
	 */
	public void handlePushIntent(Intent intent) {
		int type = intent.getIntExtra("type", -1);
		if (type >= 0) {
			byte[] payload = intent.getByteArrayExtra("payload");
			Object pushJson = JsonUtils.Parse(payload);
			// 会话推送
			if (type == 14) {
				SessionActivity.launch(this, JsonUtils.getLong(pushJson, "session_id", 0),
						JsonUtils.getLong(pushJson, "person_id", 0), JsonUtils.getString(pushJson, "name", ""));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent, begin to checkChoose");
		checkChoose(intent);
		handlePushIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the voice account is set up again each time the screen
		// returns.
		connectionCCP();
		MobclickAgent.onResume(this);
		// The count goes up here and down in onPause, so it tracks whether this screen is resumed.
		MyApplication.mIsApplicationRunningReferenceCount++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MyApplication.mIsApplicationRunningReferenceCount--;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "MainActivity onDestroy");
		if (!UserAccount.IS_KICKED_OUT) {
			if (VoiceHelper.getInstance() != null) {
			}
		}
		// Clearing the static user name makes the next connectionCCP fetch credentials from the
		// server again.
		VoipConfig.USER_NAME = "";
		Common.GetSingletonsInstance().getAccount().RemoveListener(this);
		Common.GetSingletonsInstance().mGPSService.removeListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back opens the menu first. Only when the menu is already showing does it ask to quit,
		// and only "确定" passes on to the superclass back handling.
		if (getSlidingMenu().isMenuShowing() == true) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("确定要退出吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainContainerActivity.super.onBackPressed();
								}
							}).setNegativeButton("取消", null).show();
		} else
			showMenu();
	}

	/**
	 * Only logs WHAT_ON_CONNECT and WHAT_INIT_ERROR. Exceptions are caught so a failing
	 * message cannot crash the main thread.
	 */
	private Handler helperHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == VoiceHelper.WHAT_ON_CONNECT) {
					System.out.println("CCP:连接成功");
				} else if (msg.what == VoiceHelper.WHAT_INIT_ERROR) {
					System.out.println("CCP:初始化失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * The indices match the tags MainMenuFragment puts on its entries, 0 to 4. Any other index
	 * leaves fragment null and passes null on.
	 */
	public void setContent(int index) {
		Fragment fragment = null;

		switch (index) {
		case 0:
			fragment = new MainListFragment();
			break;
		case 1:
			fragment = new MeFragment();
			break;
		case 2:
			fragment = new FriendListFragment();
			break;
		case 3:
			fragment = new SetAlarmFragment();
			break;
		case 4:
			fragment = new SettingFragment();
		}

		setContent(fragment);
	}

	/**
	 * 连接云通信平台
	 */
	private void connectionCCP() {
		final Context context = this.getApplicationContext();
		Log.d("call", "start connection ccp");

		// 先看静态变量里有没有用户名密码，有再尝试
		if (!TextUtils.isEmpty(VoipConfig.USER_NAME)
				&& !TextUtils.isEmpty(VoipConfig.PASSWORD)) {
			// Static credentials skip the network: init, store, then add the account and return.
			Log.i(TAG, "connectionCCP 333");

			VoiceHelper.init(context, helperHandler);

			saveCCPInfo(VoipConfig.USER_NAME, VoipConfig.PASSWORD);
			Log.i(TAG, "connectionCCP 444");
			VoiceHelper.getInstance().addAccount(VoipConfig.USER_NAME,
					VoipConfig.PASSWORD);
			Log.i(TAG, "connectionCCP 555");

			return;
		}

		// 否则去服务器取
		final long person_id = Common.GetSingletonsInstance().getAccount()
				.getPersonID();
		// The request carries only the person id from the account.
		String apiUrl = "/voip/getaccount.json?" + "&auth_token=" + "&person_id="
				+ person_id;

		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(apiUrl,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpRet, AsyncTaskTransit transit,
							int state) {
						// A missing code reads as -100. Only code 1 is used; any other reply
						// leaves VoipConfig as it was, so the next resume asks the server again.
						int code = JsonUtils.getInteger(httpRet.mJson,"code", -100);

						if (code == 1) {
							Object result = JsonUtils.getObject(httpRet.mJson, "result");

							VoipConfig.USER_NAME = JsonUtils.getString(result, "user_name", "");
							VoipConfig.PASSWORD = JsonUtils.getString(result, "password", "");
							// The credentials are stored per person before the helper is
							// initialised.
							saveCCPInfo(VoipConfig.USER_NAME, VoipConfig.PASSWORD);

							Log.i(TAG, "httpFinished 111");
							VoiceHelper.init(context, helperHandler);

							Log.i(TAG, "httpFinished 222");
							// The null check guards addAccount in case init left no instance.
							if (VoiceHelper.getInstance() != null) {
								VoiceHelper.getInstance().addAccount(VoipConfig.USER_NAME,VoipConfig.PASSWORD);
								Log.i(TAG, "httpFinished 333");
							}
						} 
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

				}, null, 0);
	}

	/**
	 * The session ends as soon as either condition holds.
	 */
	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
		// op 2 or ERROR_ANOTHER_LOGIN ends the session: alarms are cancelled and the login guide
		// replaces this screen.
		if (op == 2 || error == Data.ERROR_ANOTHER_LOGIN) {
			utils.cancelAllAlarm(this);
			Log.i(TAG, "DataEvent, try start LoginGuideActivity");
			Intent intent = new Intent(this, LoginGuideActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void GPSChanged(GPSCoordinate data) {
		// Only a fix (error_code 1) gives the list a position.
		if (data.error_code == 1)
			MainList.setCoordinate(data.latitude, data.longtitude);
	}
	
	/**
	 * Starts a repeating 10-second broadcast once per person, flagged under key "<id>ccpservice".
	 */
	void repeatCCPService() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
		// The flag key is the person id followed by "ccpservice", so each account on the device is
		// scheduled once.
		boolean isCCPRepeat = sp.getBoolean(Common.GetSingletonsInstance().getAccount().getPersonID() + "ccpservice", false);
		if (isCCPRepeat)
			return;
		
		Intent intent = new Intent();
		intent.setAction("me.weiwei.ccp");
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same "me.weiwei.ccp"
		// broadcast PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(
				MyApplication.mInstance, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) MyApplication.mInstance
				.getSystemService(Context.ALARM_SERVICE);
		// RTC with a start of now fires at once and then about every 10 000 ms.
		alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				10 * 1000, sender);
		// The flag is committed only after the alarm is set.
		sp.edit().putBoolean(Common.GetSingletonsInstance().getAccount().getPersonID() + "ccpservice", true).commit();
	}
	
	/**
	 * Credentials go under the person id followed by "uname" and "passwd"; commit writes them at
	 * once.
	 */
	void saveCCPInfo(String uname, String passwd) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
		SharedPreferences.Editor editor = sp.edit();
		long personId = Common.GetSingletonsInstance().getAccount().getPersonID();
		editor.putString(personId + "uname", uname);
		editor.putString(personId + "passwd", passwd);
		editor.commit();
	}

}
