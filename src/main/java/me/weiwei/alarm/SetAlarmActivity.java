/*
 * Lets the user set a get-up alarm (index 0) and a sleep alarm (index 1), starting from random
 * times, and registers both with the server. Times are kept as hour and minute in mHour and mMinu
 * and as seconds after midnight in mAlarmTime; the picker dialog changes only the first pair, and
 * confirm rebuilds the seconds before sending them. On a success code the account's reg_step
 * becomes 3, two local alarms are scheduled with the ids the server returns, and the activity
 * closes. Back is blocked with a toast, so confirm is the way forward.
 */
package me.weiwei.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;
import java.util.Random;

import me.data.Common;
import me.data.Person;
import me.data.view.LoadingDialog;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.AlarmUtils;
import util.misc.AsyncTaskTransit;
import util.misc.Calibrator;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SetAlarmActivity extends BaseActivity
{
	public static final int ALARM_COUNT = 2;
	/**
	 * Seconds after midnight for each alarm, e.g. 07:30 is 7*3600 + 30*60 = 27000.
	 */
	int[] mAlarmTime;
	/**
	 * Hour and minute shown for each alarm; confirm builds the request from these.
	 */
	int[] mHour;
	int[] mMinu;
	TextView[] mTextAlarmTime;
	public static void launch(Context context)
    {
        Intent intent = new Intent(context,SetAlarmActivity.class);
        context.startActivity(intent);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView()
	{
		setContentView(R.layout.activity_set_alarm);
		
		mAlarmTime = new int[ALARM_COUNT];
		mTextAlarmTime = new TextView[ALARM_COUNT];
		mHour = new int[ALARM_COUNT];
		mMinu = new int[ALARM_COUNT];
		mTextAlarmTime[0] = (TextView)findViewById(R.id.tv_up_time);
		mTextAlarmTime[1] = (TextView)findViewById(R.id.tv_sleep_time);
		randomTime();
		
		findViewById(R.id.layout_up_time).setOnClickListener(new View.OnClickListener(){@Override
		public void onClick(View v) {setAlarm(0);}});
		findViewById(R.id.layout_sleep_time).setOnClickListener(new View.OnClickListener(){@Override
		public void onClick(View v) {setAlarm(1);}});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener(){@Override
		public void onClick(View v) {confirm();}});
	}
	
	void randomTime()
	{
		Random rand = new Random();
		// nextInt(3) gives 0..2, so the get-up time falls between 06:00 and 08:59 and the sleep
		// time, below, between 20:00 and 22:59.
		int hour = rand.nextInt(3) + 6;
		int minu = rand.nextInt(60);
		mAlarmTime[0] = hour*3600 + minu*60;
		setTime(0,hour,minu);
		
		hour = rand.nextInt(3) + 20;
		minu = rand.nextInt(60);
		mAlarmTime[1] = hour*3600 + minu*60;
		setTime(1,hour,minu);
	}
	
	void setAlarm(final int index)
	{
		final TimePicker tp = new TimePicker(this);
		tp.setIs24HourView(true);
		tp.setCurrentHour(mHour[index]);
		tp.setCurrentMinute(mMinu[index]);
		new AlertDialog.Builder(this).setTitle(R.string.set_alarm).setView(tp)
			.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Commits any value typed into the picker before it is read.
					tp.clearFocus();
					mHour[index] = tp.getCurrentHour();
					mMinu[index] = tp.getCurrentMinute();
					setTime(index,mHour[index],mMinu[index]);
				}
			})
			.setNegativeButton(R.string.cancle,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();
	}
	
	void setTime(int index,int hour,int minu)
	{
		mHour[index] = hour;
		mMinu[index] = minu;
		
		String strHour = "" + hour;
		String strMinu = "" + minu;
		// Zero-pads each part, so hour 7 and minute 5 show as 07:05.
		if (hour < 10)	strHour = "0" + hour;
		if (minu < 10)	strMinu = "0" + minu;
		mTextAlarmTime[index].setText(strHour + ":" + strMinu);
	}
	
	void confirm()
	{
		if( mAlarmTime[0] == -1 || mAlarmTime[1] == -1 )
		{
			CustomToast.showToast("未设置闹钟",false,false);
			return;
		}
		
		Date now = new Date(Calibrator.currentServerMsTime());
		
		// Rebuilt here because the dialog edits only mHour and mMinu.
		mAlarmTime[0] = mHour[0]*3600 + mMinu[0]*60;
		mAlarmTime[1] = mHour[1]*3600 + mMinu[1]*60;
		
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在设置...");
		loading.show();
		String api = "/person/reg_step3.json" + "?"
			+ "&auth_token=" + ""
			+ "&getup=" + mAlarmTime[0] + "&sleep=" + mAlarmTime[1];
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( api, new HttpManagerListener()
		{
			@Override
			public void httpUploadProgress(int current_pos, int total_size,	AsyncTaskTransit transit) {}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
			{
				loading.cancel();
				// A missing code reads as -100 and takes the failure branch.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if( code==1 )
				{
					CustomToast.showToast("设置成功", true, false);
					Person me = Common.GetSingletonsInstance().getAccount().getMe();
					Object json = me.getData();
					// Written back through setData so the stored Person carries the new step.
					JsonUtils.setInteger(json, "reg_step", 3);
					me.setData(json);
					
					json = JsonUtils.getObject(httpResult.mJson, "result");
					// Ids are read from the result object; a missing id becomes 0.
					long alarm1_id = JsonUtils.getLong(json, "getup", 0);
					long alarm2_id = JsonUtils.getLong(json, "sleep", 0);
					AlarmUtils.setNewAlarm( alarm1_id, mAlarmTime[0], 127, "起床" );
					AlarmUtils.setNewAlarm( alarm2_id, mAlarmTime[1], 127, "睡觉" );
					
					// Disabled before finish so a second tap cannot send the request again.
					findViewById(R.id.btn_confirm).setEnabled(false);
					
					finish();
				}
				else
				{
					// Shows the server's error text, or a default message when the response has
					// none.
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "网络不好，请稍后再设置，才能让别人知道"),false,false);
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit)	{}
		}, null, 0);
	}

	@Override
	public void onBackPressed()
	{
		CustomToast.showToast("先设置自己的第一个闹钟",false,false);
	}
}
