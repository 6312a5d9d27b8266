/*
 * Base call screen built on CCPBaseActivity with no layout of its own. While the screen is resumed
 * it keeps the keyguard off and the wake lock held, and it cancels the calling notification. When
 * the screen stops during a connected call, it posts an in-call or out-call notification, chosen
 * by isIncomingCall. onDestroy cancels that notification again. Both flags start false, so nothing
 * is posted until they are set.
 */
package me.weiwei.voip;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class AudioVideoCallActivity extends CCPBaseActivity {
	protected boolean isConnect = false;
	protected boolean isIncomingCall = false;
	public static final int WHAT_ON_CODE_CALL_STATUS = 11;
	public static final int WHAT_ON_SHOW_LOCAL_SURFACEVIEW = 12;
	public RelativeLayout mLoaclVideoView ;
	protected RelativeLayout.LayoutParams layoutParams = null;
	public int defaultCameraId ;
	
	@Override
	protected int getLayoutId() {
		// Returning -1 tells CCPBaseActivity.onCreate to skip inflating and setting a content
		// view.
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with releaseLockScreen in onPause, so the wake lock and keyguard override last
		// only while the screen is in front.
		lockScreen();
		CCPNotificationManager.cancleCCPNotification(this, CCPNotificationManager.CCP_NOTIFICATION_ID_CALLING);
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseLockScreen();
	}

	protected void onStop() {
		super.onStop();
		//显示通知
		if (isConnect) {
			// onStop runs after onPause has already released the lock, so the notification is the
			// way back into the call once the screen is hidden.
			if (isIncomingCall) {
				CCPNotificationManager.showInCallingNotication(getApplicationContext(),"正在通话中，轻击以继续", null);
			} else {
				CCPNotificationManager.showOutCallingNotication(getApplicationContext(), "正在通话中，轻击以继续", null);
			}
		}
	};
	
	public void DisplayLocalSurfaceView() {
	}

	protected void doHandUpReleaseCall() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CCPNotificationManager.cancleCCPNotification(this, CCPNotificationManager.CCP_NOTIFICATION_ID_CALLING);
	}

	@Override
	protected void onReceiveBroadcast(Intent intent) {
		super.onReceiveBroadcast(intent);
	}
	
}
