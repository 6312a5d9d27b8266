package me.weiwei.voip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import me.weiwei.R;

/**
 * The ongoing "in call" notification shown while a connected call screen is in the background.
 * Tapping it brings that call screen back to the front.
 */
public class CCPNotificationManager {
	/** Id of the in-call notification; the call screens cancel it with this id. */
	public static final int CCP_NOTIFICATION_ID_CALLING = 1;

	/**
	 * Shows the notification for an incoming call being talked. With a null intent, a tap returns
	 * to CallInActivity.
	 */
	public static void showInCallingNotication(Context context, String text, Intent intent) {
		showCallingNotification(context, text, intent, CallInActivity.class);
	}

	/**
	 * Shows the notification for an outgoing call being talked. With a null intent, a tap returns
	 * to CallOutActivity.
	 */
	public static void showOutCallingNotication(Context context, String text, Intent intent) {
		showCallingNotification(context, text, intent, CallOutActivity.class);
	}

	/**
	 * Cancelling an id that is not showing does nothing.
	 */
	public static void cancleCCPNotification(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	private static void showCallingNotification(Context context, String text, Intent intent,
			Class<?> callScreen) {
		// A caller's intent is used as it is, without the flags added below.
		if (intent == null) {
			intent = new Intent(context, callScreen);
			// The running call screen is moved to the front rather than a second one started,
			// which would place or answer the call again.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		// The request code is always the same. FLAG_UPDATE_CURRENT makes a later call refresh the
		// extras of a matching earlier PendingIntent rather than keep the old ones.
		PendingIntent pi = PendingIntent.getActivity(context, CCP_NOTIFICATION_ID_CALLING, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Ongoing, so the user cannot swipe it away; only cancleCCPNotification removes it.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(text)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentIntent(pi)
				.build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Incoming and outgoing calls share this id, so a new notification replaces the one
		// showing and at most one is ever up.
		nm.notify(CCP_NOTIFICATION_ID_CALLING, notification);
	}
}
