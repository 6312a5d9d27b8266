// Stand-in for the callback class of the native SIP library's (pjsua) Java side: the object the
// library calls back into. Voip subclasses it; pjsua.setCallbackObject hands it to the library.
package org.pjsip.pjsua;

/**
 * Events of the SIP stack. pjsua reports them from its own background thread, never from the
 * thread that made the request. Each method does nothing here; subclasses override them.
 */
public class PjsuaAppCallback {

	public PjsuaAppCallback() {
	}

	/** The stack is up; msg is a short status text. */
	public void onStarted(String msg) {
	}

	/** The stack stopped; restart is nonzero when it is about to start again. */
	public void onStopped(int restart) {
	}

	/**
	 * A call rings in on account accId. data describes the caller; its first space-separated
	 * token is the caller's SIP contact (see pjsua.callerData).
	 */
	public void onIncomingCall(int accId, int callId, String data) {
	}

	/**
	 * The call changed state: 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED,
	 * 6 DISCONNECTED. lastStatus is the last SIP status code of the call (200 after a normal
	 * hang-up, 486, 487, 603 ... when it failed).
	 */
	public void onCallState(int callId, int state, String stateText, int lastStatus,
			String lastStatusText) {
	}
}
