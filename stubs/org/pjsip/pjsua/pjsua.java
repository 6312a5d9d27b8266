// Stand-in for the native SIP library's (pjsua, PJSIP) Java side: the static calls that Voip makes.
// It opens no network connection. It keeps the calls in memory and reports their states through
// the callback object from its own background thread, in the order the library does. Tests play
// the far end with answer, hangUp, busy, refuse, fail and ringIn.
package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class pjsua {

	/** Call states as reported to PjsuaAppCallback.onCallState. */
	public static final int STATE_NULL = 0;
	public static final int STATE_CALLING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	/** Returned by the calls that fail, e.g. accepting a call that is not ringing. */
	public static final int ERROR = -1;

	/**
	 * callerData puts this before the caller's user name; VoiceHelper drops these 12 characters
	 * and the closing '>' again.
	 */
	public static final String CALLER_PREFIX = "<sip:weiwei_";

	private static final String[] STATE_TEXTS = { "NULL", "CALLING", "INCOMING", "EARLY",
			"CONNECTING", "CONFIRMED", "DISCONNECTED" };

	private static class Call {
		int id;
		boolean incoming;
		int state;
		String remote;
	}

	private static PjsuaAppCallback sCallback;
	private static ExecutorService sEvents;
	private static boolean sStarted = false;
	private static final Map<String, Integer> sAccounts = new HashMap<String, Integer>();
	private static String sAccount;
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();
	private static int sNextCallId = 0;
	private static int sLastCallId = -1;
	private static String sLastDialed;
	private static boolean sMute = false;
	private static boolean sLoudSpeaker = false;

	// ---------------------------------------------------------------- calls made by Voip

	public static synchronized void setCallbackObject(PjsuaAppCallback callback) {
		sCallback = callback;
	}

	/** Starts the stack; onStarted follows. Starting twice does nothing more. */
	public static synchronized int pjsuaStart() {
		if (!sStarted) {
			sStarted = true;
			post(new Runnable() {
				public void run() {
					callback().onStarted("pjsua started");
				}
			});
		}
		return 0;
	}

	public static synchronized void pjsuaRestart() {
		post(new Runnable() {
			public void run() {
				callback().onStopped(1);
				callback().onStarted("pjsua restarted");
			}
		});
	}

	/** Drops every call and account without reporting them; the stack must be started again. */
	public static synchronized void pjsuaDestroy() {
		sStarted = false;
		sCalls.clear();
		sAccounts.clear();
		sAccount = null;
		sMute = false;
		sLoudSpeaker = false;
	}

	/** Registers id; adding the same id again returns the account it already has. */
	public static synchronized int pjsuaAddAccount(String id, String regUri, String userName,
			String pass) {
		Integer accId = sAccounts.get(id);
		if (accId == null) {
			accId = sAccounts.size();
			sAccounts.put(id, accId);
		}
		sAccount = id;
		return accId;
	}

	/** Dials dest and returns the new call's id; CALLING follows. Fails before pjsuaStart. */
	public static synchronized int pjsuaMakeCall(String dest) {
		if (!sStarted) {
			return ERROR;
		}
		sLastDialed = dest;
		final Call call = newCall(false, dest);
		call.state = STATE_CALLING;
		postState(call.id, STATE_CALLING, 0, "");
		return call.id;
	}

	/** Answers a ringing incoming call: CONNECTING and CONFIRMED follow. */
	public static synchronized int pjsuaAcceptCall(int callId) {
		Call call = sCalls.get(callId);
		if (call == null || !call.incoming || call.state != STATE_INCOMING) {
			return ERROR;
		}
		confirm(call);
		return 0;
	}

	/**
	 * Hangs up (or, while it rings, rejects or cancels) the call. DISCONNECTED follows with 200
	 * for a talking call, 603 for a rejected incoming call and 487 for a cancelled outgoing one.
	 */
	public static synchronized int pjsuaReleaseCall(int callId) {
		Call call = sCalls.get(callId);
		if (call == null || call.state == STATE_DISCONNECTED) {
			return ERROR;
		}
		if (call.state == STATE_CONFIRMED) {
			disconnect(call, 200, "Normal call clearing");
		} else if (call.incoming) {
			disconnect(call, 603, "Decline");
		} else {
			disconnect(call, 487, "Request Terminated");
		}
		return 0;
	}

	/**
	 * Only records the flag for isMute; no audio is muted, unlike the native library.
	 */
	public static synchronized int pjsuaSetMute(boolean mute) {
		sMute = mute;
		return 0;
	}

	/**
	 * Only records the flag for isLoudSpeaker; the audio route stays as it was, unlike the native
	 * library.
	 */
	public static synchronized int pjsuaEnableLoudsSpeaker(boolean loud) {
		sLoudSpeaker = loud;
		return 0;
	}

	// ---------------------------------------------------------------- the far end, for tests

	/** The callee answers an outgoing call: CONNECTING and CONFIRMED follow. */
	public static synchronized boolean answer(int callId) {
		Call call = sCalls.get(callId);
		if (call == null || call.incoming || call.state != STATE_CALLING) {
			return false;
		}
		confirm(call);
		return true;
	}

	/**
	 * The far end hangs up: 200 for a talking call, 487 when the caller of a still ringing
	 * incoming call gives up, 603 when the callee of a still ringing outgoing call declines it.
	 */
	public static synchronized boolean hangUp(int callId) {
		Call call = sCalls.get(callId);
		if (call == null || call.state == STATE_DISCONNECTED) {
			return false;
		}
		if (call.state == STATE_CONFIRMED) {
			disconnect(call, 200, "Normal call clearing");
		} else if (call.incoming) {
			disconnect(call, 487, "Request Terminated");
		} else {
			disconnect(call, 603, "Decline");
		}
		return true;
	}

	/** The callee of a ringing outgoing call is busy (486). */
	public static boolean busy(int callId) {
		return fail(callId, 486, "Busy Here");
	}

	/** The callee refuses a ringing outgoing call (603). */
	public static boolean refuse(int callId) {
		return fail(callId, 603, "Decline");
	}

	/**
	 * A ringing outgoing call ends with the given SIP status, e.g. 480 "Temporarily Unavailable"
	 * when the callee is offline or 408 "Request Timeout" when nobody answers.
	 */
	public static synchronized boolean fail(int callId, int status, String statusText) {
		Call call = sCalls.get(callId);
		if (call == null || call.incoming || call.state != STATE_CALLING) {
			return false;
		}
		disconnect(call, status, statusText);
		return true;
	}

	/**
	 * A call rings in; data describes the caller (see callerData). Returns the call's id, or ERROR
	 * before pjsuaStart.
	 */
	public static synchronized int ringIn(final String data) {
		if (!sStarted) {
			return ERROR;
		}
		final Call call = newCall(true, data);
		call.state = STATE_INCOMING;
		final int accId = sAccount == null ? 0 : sAccounts.get(sAccount);
		post(new Runnable() {
			public void run() {
				callback().onIncomingCall(accId, call.id, data);
			}
		});
		return call.id;
	}

	/** The caller data of a call from the SIP user userName, as ringIn takes it. */
	public static String callerData(String userName) {
		return CALLER_PREFIX + userName + ">";
	}

	/** The state of the call (STATE_*), or -1 for an unknown id. */
	public static synchronized int getCallState(int callId) {
		Call call = sCalls.get(callId);
		return call == null ? -1 : call.state;
	}

	/** The id of the latest call made or rung in, -1 before the first. */
	public static synchronized int getLastCallId() {
		return sLastCallId;
	}

	/** The destination of the latest pjsuaMakeCall. */
	public static synchronized String getLastDialed() {
		return sLastDialed;
	}

	/** The id of the latest account added. */
	public static synchronized String getAccount() {
		return sAccount;
	}

	public static synchronized boolean isStarted() {
		return sStarted;
	}

	public static synchronized boolean isMute() {
		return sMute;
	}

	public static synchronized boolean isLoudSpeaker() {
		return sLoudSpeaker;
	}

	/**
	 * Waits until the events reported so far have been delivered to the callback. Returns false
	 * if that takes longer than timeoutMs.
	 */
	public static boolean waitIdle(long timeoutMs) {
		try {
			events().submit(new Runnable() {
				public void run() {
				}
			}).get(timeoutMs, TimeUnit.MILLISECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- internals

	private static Call newCall(boolean incoming, String remote) {
		Call call = new Call();
		call.id = sNextCallId++;
		call.incoming = incoming;
		call.remote = remote;
		sCalls.put(call.id, call);
		sLastCallId = call.id;
		return call;
	}

	private static void confirm(Call call) {
		call.state = STATE_CONFIRMED;
		postState(call.id, STATE_CONNECTING, 200, "OK");
		postState(call.id, STATE_CONFIRMED, 200, "OK");
	}

	private static void disconnect(Call call, int status, String statusText) {
		call.state = STATE_DISCONNECTED;
		postState(call.id, STATE_DISCONNECTED, status, statusText);
	}

	private static void postState(final int callId, final int state, final int lastStatus,
			final String lastStatusText) {
		post(new Runnable() {
			public void run() {
				callback().onCallState(callId, state, STATE_TEXTS[state], lastStatus,
						lastStatusText);
			}
		});
	}

	private static synchronized PjsuaAppCallback callback() {
		return sCallback != null ? sCallback : new PjsuaAppCallback();
	}

	/** Events run one after another on one background thread, in the order they were posted. */
	private static void post(final Runnable event) {
		events().execute(new Runnable() {
			public void run() {
				try {
					event.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static synchronized ExecutorService events() {
		if (sEvents == null) {
			sEvents = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "pjsua-events");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return sEvents;
	}
}
