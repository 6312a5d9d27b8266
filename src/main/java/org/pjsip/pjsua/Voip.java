/*
 * Wraps the native pjsua SIP library as a process-wide singleton. getInstance loads the library,
 * registers the callback and starts the stack once. The account and call methods build SIP URIs on
 * port 5070 over TCP and hand them to native calls. The inner callback turns native call-state
 * numbers into VoipListener events. destroy clears the singleton so the next getInstance starts a
 * new stack.
 */
package org.pjsip.pjsua;

import android.util.Log;

public class Voip {

	public static final int STATUS_CALLING = 1;
	public static final int STATUS_CONNECTING = 4;
	public static final int STATUS_ANSWERED = 5;
	public static final int STATUS_DISCONNECTED = 6;
	
	/**
	 * lastStatus values are SIP response codes: 200 OK, 603 Decline, 408 Request Timeout and 480
	 * Temporarily Unavailable.
	 */
	public static final int LASTSTATUS_OK = 200;
	public static final int LASTSTATUS_DECLINE = 603;	// 对方拒绝
	public static final int LASTSTATUS_TIMEOUT = 408;
	public static final int LASTSTATUS_UNAVAILABLE = 480;	// 未上线

	private MyCallback callback;
	private VoipListener voipListener;	// sip状态反馈

	private static Voip sInstance = null;

	private static final String portPostFix = ":5070";

	private static final String tcpPostFix = ";transport=tcp";

	/**
	 * The listener is used only when the instance is first created; later calls return the
	 * existing instance and ignore the argument.
	 */
	public static Voip getInstance(VoipListener listener) {
		Log.i("pjsua", "Voip getInstance = " + sInstance);
		if (sInstance == null) {
			sInstance = new Voip();
			sInstance.init(listener);
		}
		return sInstance;
	}

	/**
	 * Returns -1 if the native library cannot load; a failed pjsuaStart is only logged and still
	 * returns 0.
	 */
	private int init(VoipListener listener) {
		try {
			System.loadLibrary("pjsua");
		} catch (UnsatisfiedLinkError e) {
			Log.e("pjsua", "UnsatisfiedLinkError: " + e.getMessage());
			return -1;
		}

		voipListener = listener;
		if (callback == null) {
			callback = new MyCallback();
		}
		// The callback is registered before pjsuaStart, so events raised while starting already
		// reach voipListener.
		pjsua.setCallbackObject(callback);

		Log.i("pjsua", "Starting module..");
		int result = pjsua.pjsuaStart();
		if (result != 0) {
			Log.i("pjsua", "Failed starting pjsua");
		}

		return 0;
	}

	public void restart() {
		pjsua.pjsuaRestart();
	}

	public void destroy() {
		pjsua.pjsuaDestroy();
		sInstance = null;
		Log.i("pjsua", "Voip destroy");
	}

	public int addAccount(String userName, String pass,
			String uri) {
		// For user "u" and host "h", the account id is "sip:u@h" and the registrar is
		// "sip:h:5070;transport=tcp".
		final String id = "sip:" + userName + "@" + uri;
		String regUri = "sip:" + uri
				+ portPostFix + tcpPostFix;
		Log.i("TAG", "addAccount, " + regUri);
		return pjsua.pjsuaAddAccount(id, regUri, userName, pass);
	}

	public String makeCall(String userName, String uri) {
		// The destination gets the same port and TCP suffix as the registrar, for example
		// "sip:u@h:5070;transport=tcp"; the native call id is returned as a string.
		String dest = "sip:" + userName + "@" + uri + portPostFix + tcpPostFix;
		int curCallId = pjsua.pjsuaMakeCall(dest);
		return curCallId + "";
	}
	
	public int acceptCall(int callId) {
		return pjsua.pjsuaAcceptCall(callId);
	}
	
	public int releaseCall(int callId) {
		return pjsua.pjsuaReleaseCall(callId);
	}

	public int setMute(boolean isMute) {
		return pjsua.pjsuaSetMute(isMute);
	}
	
	public int enableLoudsSpeaker(boolean isLoud) {
		return pjsua.pjsuaEnableLoudsSpeaker(isLoud);
	}

	private class MyCallback extends PjsuaAppCallback {

		@Override
		public void onStarted(String msg) {
			Log.i("pjsua", "Voip onStarted,msg = " + msg);
			voipListener.onInitialized();			
		}

		@Override
		public void onStopped(int restart) {
			// A nonzero restart flag only logs; zero tears down the native stack.
			if (restart != 0) {
				Log.i("pjsua", "Telnet Restarting");
			} else {
				Log.i("pjsua", "Telnet Stopping");
				pjsua.pjsuaDestroy();
			}
		}

		@Override
		public void onIncomingCall(int accId, int callId, String data) {
			Log.i("pjsua", "onIncomingCall,acc=" + accId + "call=" + callId
					+ "data=" + data);
			voipListener.onIncomingCall(accId, callId, data);
		}

		@Override
		public void onCallState(int callId, int state, String stateText,
				int lastStatus, String lastStatusText) {
			Log.i("pjsua", "onCallState, call=" + callId + ", state = " + state
					+ "," + stateText + ", lastStatus = " + lastStatus + ","
					+ lastStatusText);
			// A disconnect with 200 is a normal hang-up; any other final code is reported as a
			// failed call with its code and text, and states other than 1, 4, 5 and 6 are only
			// logged.
			if (state == Voip.STATUS_DISCONNECTED) {
				if (lastStatus == Voip.LASTSTATUS_OK) {
					voipListener.onCallReleased(callId + "");
				} else {
					// call_id, status_code, status_str
					voipListener.onMakeCallFailed(callId + "", lastStatus, lastStatusText);
				}
			} else if (state == Voip.STATUS_CONNECTING) {
				voipListener.onCallProceeding(callId + "");
			} else if (state == Voip.STATUS_ANSWERED) {
				voipListener.onCallAnswered(callId + "");
			} else if (state == Voip.STATUS_CALLING) {
				voipListener.onCallAlerting(callId + "");
			}
		}
	}

}
