/*
 * Checks a server endpoint for a newer app version and, when it finds one, posts a system
 * notification that opens the download URL when tapped. checkVersion builds the query from the
 * manifest's "channel" meta-data and the Android platform id, then sends it through the shared
 * multi-task manager; the decision is made in the response callback. isNeedUpdate compares dotted
 * version strings, and notificationVersion shows the alert. A static flag stops checks from
 * overlapping, and default shared preferences remember the last notified version and time so that
 * automatic checks stay quiet for a while.
 */
package util.misc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import me.data.Common;
import me.weiwei.R;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class VersionManager {
	private static final int PLAT_IOS = 1;
	private static final int PLAT_ANDROID = 2;
	private static final int PLAT_OTHER = 9;
	
	/**
	 * Set while a request is outstanding. It is cleared in the callback, or in the catch when
	 * setting up the request throws, so a second call made in between returns at once.
	 */
	private static boolean mIsChecking = false;

	private static final String VERSION_API = "/app/version.json?&auth_token=";

	/**
	 * Minimum gap between two automatic notifications, in milliseconds.
	 */
	private static final long VERSION_NOTIFY_DELTA_TIME = 24 * 60 * 60 * 1000; // 一天
	/**
	 * Automatic checks do not announce an unchanged server version again within this window.
	 */
	private static final long VERSION_SAME_DELTA_TIME = 7 * 24 * 60 * 60 * 1000; // 一周

	/**
	 * auto marks a background check: it never shows the "already latest" toast and it obeys both
	 * throttling windows. A manual check (auto false) skips both throttles.
	 */
	public static void checkVersion(final Application context,
			final boolean auto) {
		if (mIsChecking) {
			return;
		}
		mIsChecking = true;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the manifest has no meta-data this throws, and the catch below clears the busy
			// flag.
			Object channel = appInfo.metaData.get("channel");

			String url = VERSION_API + "&channel_id=" + channel;
			url += "&platform_id=" + PLAT_ANDROID;
			final String installedVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			Common.GetSingletonsInstance().mMultiTaskManager
					.InvokeGetApi(url, new HttpManagerListener() {

						@Override
						public void httpUploadProgress(int current_pos,
								int total_size, AsyncTaskTransit transit) {

						}

						@Override
						public void httpFinished(HttpManager queue,
								HttpResult httpResult, AsyncTaskTransit transit,
								int state) {
							// Cleared first so that every response outcome allows the next check,
							// including a code other than 1.
							mIsChecking = false;
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								Object result_data = JsonUtils.get(httpResult.mJson, "result");
								String version = JsonUtils.getString(result_data, "version", "");
								String url = JsonUtils.getString(result_data, "url", "");
								// A success reply that lacks a version or a URL is treated as
								// nothing to update.
								if (TextUtils.isEmpty(version)
										|| TextUtils.isEmpty(url)) {
									if (!auto) {
										CustomToast.showToast("当前已是最新版本",
												true, true);
									}
									return;
								}
								SharedPreferences settings = PreferenceManager
										.getDefaultSharedPreferences(context);
								// 上次通知时间
								long lastNotificationTime = settings.getLong(
										"last_notification_time", 0);
								long currentTime = System.currentTimeMillis();
								// A stored time of 0 means no notification was ever shown, so this
								// check never suppresses the first automatic check.
								if (auto
										&& (lastNotificationTime != 0)
										&& (currentTime - lastNotificationTime < VERSION_NOTIFY_DELTA_TIME)) {
									// 自动检查且距离上次通知时间不超过一天，则在此期间不再通知
									return;
								}

								String notifiedVersion = settings.getString(
										"version", "");
								// Example: "2.1" was notified three days ago and the server still
								// reports "2.1", so the check is suppressed. After eight days, or
								// once the server reports "2.2", it goes on.
								if (auto
										&& !TextUtils.isEmpty(notifiedVersion)
										&& version.equals(notifiedVersion)
										&& (currentTime - lastNotificationTime < VERSION_SAME_DELTA_TIME)) {
									// 若当前服务端的版本没有变化且距离上次通知不超过一周，则不通知
									return;
								}
								boolean need = isNeedUpdate(version, installedVersion);
								if (need) {
									notificationVersion(context, url);

									// Time and version are stored only after a notification is
									// posted, and the two throttling checks above read them back.
									SharedPreferences.Editor editor = settings.edit();
									editor.putLong("last_notification_time",
											currentTime);
									editor.putString("version", version);
									editor.commit();
								} else if (!auto) {
									CustomToast.showToast("当前已是最新版本", true,
											true);
								}
							}
						}

						@Override
						public void httpDownloadProgress(int current_pos,
								int total_size, AsyncTaskTransit transit) {

						}
					}, null, 0);
		} catch (Exception e) {
			e.printStackTrace();
			mIsChecking = false;
		}
	}

	/**
	 * Splits both strings on dots and compares the shared leading parts as integers; the first
	 * difference decides. Example: "1.2.10" vs "1.2.9" gives 10 > 9, so true. If the leading parts
	 * are equal but the lengths differ, as in "1.3" vs "1.3.0", the result is false. An empty
	 * installed version gives true. A non-numeric part or a null new version ends in the catch and
	 * gives false.
	 */
	public static boolean isNeedUpdate(String newVersion, String oldVersion) {
		boolean need = true;
		try {
			if (!TextUtils.isEmpty(oldVersion)) {
				String[] newNumbers = newVersion.split("\\.");
				String[] oldNumbers = oldVersion.split("\\.");
				int minLen = Math.min(newNumbers.length, oldNumbers.length);
				for (int i = 0; i < minLen; i++) {
					int newNum = Integer.parseInt(newNumbers[i]);
					int oldNum = Integer.parseInt(oldNumbers[i]);
					if (newNum > oldNum) { // 新版本较大，需要更新
						return true;
					}
					if (newNum < oldNum) { // 当前版本较大，无需更新
						return false;
					}
				}
				need = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				need = false;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return need;
	}

	@SuppressWarnings("deprecation")
	private static void notificationVersion(Context context, String url) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the field-based Notification API. The icon is reassigned below, and that later
		// value is the one shown.
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		String tip = "喂喂发现新版本！点击更新~";
		notification.tickerText = tip;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动清除

		notification.icon = R.drawable.push_icon;
		String title = "喂喂";
		// Tapping opens the download URL in whatever app handles ACTION_VIEW for it. NEW_TASK is
		// needed because the start does not come from an activity.
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setData(Uri.parse(url));
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(context, title, tip, contentIntent);
		manager.notify(0, notification);// 如果有相同代号的通知，也就是0，会替换
	}
}
