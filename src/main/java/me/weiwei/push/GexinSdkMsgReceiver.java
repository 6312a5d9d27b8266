/*
 * Turns push-service broadcasts into either a status-bar notification or a stored push token. For
 * a message payload it parses the bytes as JSON and reads "type" and "msg". It posts a
 * notification only when the text is non-empty, the application's running reference count is zero
 * or less, and the account is logged in. Tapping the notification opens MainContainerActivity with
 * the type and the raw payload. For a client id it hands the id to the application instance as its
 * push token.
 */
package me.weiwei.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import me.app.MyApplication;
import me.data.Common;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;

import util.misc.JsonUtils;

public class GexinSdkMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A missing "action" extra reads as 0 and falls through to the default case, which does
		// nothing.
		switch (bundle.getInt("action")) {
		// message payload delivered by the push service
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload == null) {
				break;
			}
			Object jobj = JsonUtils.Parse(payload);
			// When the JSON has no "type", -1 is forwarded to the activity.
			int type = JsonUtils.getInteger(jobj, "type", -1);
			String message = JsonUtils.getString(jobj, "msg", null);
			if(TextUtils.isEmpty(message)){
				break;
			}
			// A notification is posted only while no app component holds the running count, so a
			// message that arrives while the app is in use is dropped here.
			if (MyApplication.mIsApplicationRunningReferenceCount > 0) {
				break;
			}
			if (!Common.GetSingletonsInstance().getAccount().IsLogin()) {
				break;
			}
			Intent notificationIntent = new Intent();
			notificationIntent.putExtra("type", type);
			// The activity gets the raw bytes, not the parsed object, so it can parse the payload
			// again itself.
			notificationIntent.putExtra("payload", payload);
			notificationIntent.setClass(context, MainContainerActivity.class);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = message;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = Notification.STREAM_DEFAULT;
			// With auto-cancel, tapping the notification also removes it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.icon = R.drawable.push_icon;
			String title = "喂喂";
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
			// activity, so a tap always carries the extras of the latest message.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, title, message, pendingIntent);
			// Id 0 is fixed, so each new message replaces the previous notification instead of
			// stacking.
			notificationManager.notify(0, notification);
			break;

		// client id assigned by the push service
		case 10002:
			String cid = bundle.getString("clientid");
			MyApplication.mInstance.setPushToken(cid);
			break;

		default:
			break;
		}
	}
}
