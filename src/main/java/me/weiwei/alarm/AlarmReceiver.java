/*
 * Turns an alarm broadcast into a launch of AlarmNotiActivity, copying the alarm_id and second
 * extras, each 0 when absent.
 */
package me.weiwei.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i = new Intent(context,AlarmNotiActivity.class);
		i.putExtra("alarm_id", intent.getLongExtra("alarm_id", 0) );
		i.putExtra("second", intent.getLongExtra("second", 0) );
		// Required because the activity is started from a receiver's Context, not from an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(i);
		
		System.out.println("time receive  ");
	}
}
