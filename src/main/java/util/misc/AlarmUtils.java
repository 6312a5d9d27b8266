/*
 * Schedules weekly alarms through AlarmManager. sched is a seven-bit day mask, bit 0 Monday to bit
 * 6 Sunday as getWeekDay numbers them, and second is an offset in seconds from utils.getToday().
 * Each alarm's data is saved in file "alarm_<id>" and its id in "alarm_list"; checkAllAlarms
 * replaces both from the server list. Every PendingIntent uses the same action with the alarm id
 * as request code, so deleteOneAlarm cancels what the set calls scheduled.
 */
package util.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import me.app.MyApplication;
import me.data.Common;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class AlarmUtils {
	/**
	 * Schedules first, saves the alarm file, then appends the id to alarm_list unless it is
	 * already listed.
	 */
	public static void setNewAlarm(long alarm_id, long second, int sched, String backup) {
		AlarmUtils.scheduleOneAlarm(alarm_id, second, sched);
		
		Object data = JsonUtils.New(false);
		JsonUtils.setLong(data, "second", second);
		JsonUtils.setInteger(data, "sched", sched);
		JsonUtils.setString(data, "backup", backup);
		String str = JsonUtils.Encode(data);
		if (str != null) {
			String filename = "alarm_"+alarm_id;
			MyApplication.mFileManager.WriteStringToFile(filename, str);
		}
		// "alarm_list" holds the ids of the alarms set on this device, which logout cancels.
		Object list = JsonUtils.Parse(MyApplication.mFileManager.ReadStringFormFile("alarm_list"));
		if (list == null)
			list = JsonUtils.New(true);
		for (int i=0;i<JsonUtils.length(list);i++) {
			if (JsonUtils.getLong(JsonUtils.getObject(list, i), "id", 0l) == alarm_id)
				return;
		}
		// id is added after the file is written, so only the list entry carries it.
		JsonUtils.setLong(data, "id", alarm_id);
		JsonUtils.add(data, list);
		MyApplication.mFileManager.WriteStringToFile("alarm_list", JsonUtils.Encode(list));
	}
	
	public static void modifyOneAlarm(int alarm_id, long second, int sched, String backup) {
		// The list entry survives, since setNewAlarm skips an id already listed.
		deleteOneAlarm(alarm_id);
		setNewAlarm(alarm_id, second, sched, backup);
	}
	
	/**
	 * Skips the rest of today: keeps the alarm file across the cancel and sets the first scheduled
	 * day after today.
	 */
	public static void modifyOneAlarmNextDay(long alarm_id) {
		String str = MyApplication.mFileManager.ReadStringFormFile("alarm_"+alarm_id);
		AlarmUtils.deleteOneAlarm(alarm_id);
		MyApplication.mFileManager.WriteStringToFile("alarm_"+alarm_id, str);
		
		Object data = JsonUtils.Parse(str);
		int today = getWeekDay();
		long second = JsonUtils.getLong(data, "second", 0l);
		int sched = JsonUtils.getInteger(data, "sched", 0);
		long tomorrow = AlarmUtils.getLastestAlarmTime(second, sched, today);
		// Example: today Wednesday (2), sched 5 (Monday and Wednesday): days 3 to 6 miss, i=5
		// reaches day 0, so the alarm is five days on; i=7 is the same weekday next week.
		for (int i=1;i<=7;i++) {
			int day = (today+i)%7;
			if ((((1<<day)&sched) != 0) ) {
				// The int product fits: at most 7*24*3600*1000 = 604,800,000, below 2^31.
				tomorrow = utils.getToday()+second*1000+i*24*3600*1000; 
				break;
			}
		}
		
		Intent alarm = new Intent();
		alarm.setAction("me.weiwei.alarm");
		alarm.putExtra("alarm_id", alarm_id);
		alarm.putExtra("second", second);
		alarm.putExtra("play", true);
		PendingIntent p = PendingIntent.getBroadcast(MyApplication.mInstance, (int)alarm_id, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager _am = (AlarmManager)MyApplication.mInstance.getSystemService(Context.ALARM_SERVICE);
		// Without the alarm's file or days there is no next time (0 would ring at once, again
		// and again).
		if (tomorrow == 0)
			return;
		_am.set(AlarmManager.RTC_WAKEUP, (long) (tomorrow-Calibrator.mTimeLag), p);
		System.out.print("ts="+(tomorrow-Calibrator.mTimeLag)/1000);
		System.out.print("alarm id="+alarm_id);
	}
	
	public static void deleteOneAlarm(long alarm_id) {
		MyApplication.mFileManager.deleteDataToFile("alarm_"+alarm_id);
		Intent alarm = new Intent();
		alarm.setAction("me.weiwei.alarm");
		alarm.putExtra("alarm_id", alarm_id);
		alarm.putExtra("play", true);
		// PendingIntent matching ignores extras, so the missing "second" still matches the
		// scheduled intent; action and request code decide.
		PendingIntent p = PendingIntent.getBroadcast(MyApplication.mInstance, (int)alarm_id, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager _am = (AlarmManager)MyApplication.mInstance.getSystemService(Context.ALARM_SERVICE);
		_am.cancel(p);
	}
	
	public static void checkAllAlarms() {
		if (Common.GetSingletonsInstance().getAccount().IsLogin() == false)
			return;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/alarm/list.json?&auth_token=", new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) { }

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) { }

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int mask) {
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					Object list = JsonUtils.getObject(result, "list");
					// The alarms of the last list are cancelled too, so one gone from the server
					// does not ring on.
					Object old = JsonUtils.Parse(MyApplication.mFileManager.ReadStringFormFile("alarm_list"));
					for (int i=0;i<JsonUtils.length(old);i++)
						AlarmUtils.deleteOneAlarm(JsonUtils.getLong(JsonUtils.getObject(old, i), "id", 0l));
					for (int i=0;i<JsonUtils.length(list);i++) {
						Object alarm = JsonUtils.getObject(list, i);
						long alarm_id = JsonUtils.getLong(alarm, "id", 0l);
						int enabled = JsonUtils.getInteger(alarm, "enabled", 0);
						long second = JsonUtils.getLong(alarm, "second", 0l);
						// A missing schedule defaults to 127, all seven bits, so every day.
						int sched = (int)JsonUtils.getLong(alarm, "schedule", 127);
						// Cleared first so a disabled alarm's stale file and pending alarm also go
						// away.
						AlarmUtils.deleteOneAlarm(alarm_id);
						if (enabled == 1) {
							AlarmUtils.setNewAlarm(alarm_id, second, sched, JsonUtils.getString(JsonUtils.getObject(alarm, "alarm_type"), "title", ""));
						}
					}
					// Overwrites the alarm_list that setNewAlarm just appended to, leaving the
					// server's list with its "id" entries.
					String list_str = JsonUtils.Encode(list);
					MyApplication.mFileManager.deleteDataToFile("alarm_list");
					MyApplication.mFileManager.WriteStringToFile("alarm_list", list_str);
				}
			}
		}, null, 0);
	}
	
	public static void scheduleOneAlarm(long alarm_id, long second, int sched) {
		int today = getWeekDay();
		
		long lastest = getLastestAlarmTime(second, sched, today);
		Intent alarm = new Intent();
		alarm.setAction("me.weiwei.alarm");
		alarm.putExtra("alarm_id", alarm_id);
		alarm.putExtra("second", second);
		alarm.putExtra("play", true);
		PendingIntent p = PendingIntent.getBroadcast(MyApplication.mInstance, (int)alarm_id, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager _am = (AlarmManager)MyApplication.mInstance.getSystemService(Context.ALARM_SERVICE);
		_am.set(AlarmManager.RTC_WAKEUP, (long) (lastest-Calibrator.mTimeLag), p);
	
	}
	
	/**
	 * Returns today's time if today's bit is set and the time is not yet past, else the first set
	 * day in the next seven, else 0 for a mask with none of bits 0 to 6.
	 */
	public static long getLastestAlarmTime(long second, int sched, int today) {
		long lastest = 0;
		//判断今天是否alarm
		if ((1<<today&sched)!=0) {//今
			// Elapsed seconds since getToday in server time; an exact match still counts as today.
			// Example: second 28800 with 32400 seconds elapsed skips today.
			if ((Calibrator.currentServerMsTime()-utils.getToday())/1000<=second)
				lastest = utils.getToday()+second*1000; 
		}
		
		if (lastest == 0) {
			for (int i=1;i<=7;i++) {
				int day = (today+i)%7;
				if (((1<<day)&sched) != 0) {
					lastest = utils.getToday()+second*1000+i*24*3600*1000; 
					break;
				}
			}
		}
		return lastest;
	}
	
	public static int getWeekDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Calibrator.currentServerMsTime());
		int today = c.get(Calendar.DAY_OF_WEEK);
	    // DAY_OF_WEEK runs Sunday=1 to Saturday=7; moving Sunday to 8 and subtracting 2 gives
	    // Monday=0 to Sunday=6.
	    if (today == Calendar.SUNDAY) {
	        today = 8;
	    }
		today -= 2;
		return today;
	}
}
