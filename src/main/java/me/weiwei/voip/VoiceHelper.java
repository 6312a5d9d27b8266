/*
 * Wraps the Voip engine as a process-wide singleton. It registers itself as the engine's listener,
 * forwards account and call commands with the configured server, and turns engine callbacks into
 * Handler messages or, for an incoming call, an activity launch. Create the instance with
 * getInstance(Context, Handler) or init before using the no-argument getInstance, which returns
 * null until then. Call events go through sendTarget, which waits briefly for a handler to be set.
 * destroy shuts the engine down and clears the singleton, so the next init builds a fresh one.
 */
package me.weiwei.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.pjsip.pjsua.Voip;
import org.pjsip.pjsua.VoipListener;

public class VoiceHelper implements VoipListener {
    /**
     * Message codes count upward from 0x2000, so WHAT_ON_CONNECT + 9 is 0x2009, while
     * WHAT_INIT_ERROR sits apart at 0x201C.
     */
    public static final int WHAT_ON_CONNECT = 0x2000;
    public static final int WHAT_ON_DISCONNECT = WHAT_ON_CONNECT + 1;
    public static final int WHAT_ON_CALL_ALERTING = WHAT_ON_CONNECT + 2;
    public static final int WHAT_ON_CALL_ANSWERED =  WHAT_ON_CONNECT + 3;
    public static final int WHAT_ON_CALL_PAUSED = WHAT_ON_CONNECT + 4;
    public static final int WHAT_ON_CALL_PAUSED_REMOTE = WHAT_ON_CONNECT + 5;
    public static final int WHAT_ON_CALL_RELEASED = WHAT_ON_CONNECT + 6;
    public static final int WHAT_ON_CALL_PROCEEDING = WHAT_ON_CONNECT + 7;
    public static final int WHAT_ON_CALL_TRANSFERED = WHAT_ON_CONNECT + 8;
    public static final int WHAT_ON_CALL_MAKECALL_FAILED = WHAT_ON_CONNECT + 9;
    public static final int WHAT_INIT_ERROR = WHAT_ON_CONNECT + 28;
    /**
     * These keys are used both for Intent extras and for the Bundle sent when a call fails.
     */
    public static final String CALL_ID = "CALL_ID";
    public static final String CALLER = "CALLER";
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String REASON = "REASON";

    public static final int SDK_NOTIFICATION = 99;

    public static final String DEMO_TAG = "VoiceHelper";

    public static final int ICON_LEVEL_ORANGE = 0;
    public static final int ICON_LEVEL_GREEN = 1;
    public static final int ICON_LEVEL_RED = 2;
    public static final int ICON_LEVEL_BLACK = 3;

    private static VoiceHelper sInstance = null;
    /**
     * Number of leading characters cut from the caller string in onIncomingCall.
     */
    private static int NAME_PREFIX_LEN = 12;
    private String TAG = DEMO_TAG;
    private Handler handler;
    private Voip voipDevice;
    private Context context;

    /**
     * Private so that construction goes through getInstance or init; passing this to
     * Voip.getInstance makes the helper receive the engine's callbacks.
     */
    private VoiceHelper(Context con, Handler han) {
        this.handler = han;
        voipDevice = Voip.getInstance(this);
        context = con;
    }

    /**
     * 获取实例
     */
    public static VoiceHelper getInstance(Context con, Handler han) {
        // Both arguments are ignored once an instance exists; use setHandler to change the handler
        // later.
        if (sInstance == null) {
            sInstance = new VoiceHelper(con, han);
        }

        return sInstance;
    }

    /**
     * 获取实例
     */
    public static VoiceHelper getInstance() {
        // Creates nothing, so this returns null until one of the two-argument factories has run.
        if (sInstance == null) {
        }

        return sInstance;
    }

    public static void init(Context con, Handler han) {
        if (sInstance == null) {
            sInstance = new VoiceHelper(con, han);
        }
    }

    @Override
    public void onInitialized() {

    }

    public void restart() {
        voipDevice.restart();
    }

    public void destroy() {
        voipDevice.destroy();
        Log.i(TAG, "destroy, sInstance= " + sInstance);
        // Clearing the singleton lets a later getInstance or init create a new helper linked to
        // the engine.
        sInstance = null;
    }

    public int addAccount(String userName, String pass) {
        // VoipConfig.SERVER is read at call time, so a change to that static field applies to the
        // next request.
        return voipDevice.addAccount(userName, pass, VoipConfig.SERVER);
    }
    public String makeCall(String userNumber){
        return voipDevice.makeCall(userNumber, VoipConfig.SERVER);
    }
    public int acceptCall(String callId) {
        // The call id arrives as the decimal string stored in extras or messages; Integer.parseInt
        // throws NumberFormatException on anything else.
        return voipDevice.acceptCall(Integer.parseInt(callId));
    }

    public int releaseCall(String callid) {
        return voipDevice.releaseCall(Integer.parseInt(callid));
    }

    public int setMute(boolean mute){
        return voipDevice.setMute(mute);
    }

    public int enableLoudsSpeaker(boolean enabled){
        return voipDevice.enableLoudsSpeaker(enabled);
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Package-private timestamp of the latest sendTarget call, shared across all calls.
     */
    long sendStartTime = 0L;
    private void sendTarget(int what, Object o){
        sendStartTime = System.currentTimeMillis();
        Log.i(TAG, "sentTarget handler="+handler+",msgcode="+what);
        // 等待 handler 被设置，最多约 3.2 秒
        while (handler == null) {
            if ((System.currentTimeMillis() - sendStartTime) < 3200) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }
        if (handler != null) {
            // obtain takes a pooled Message with what and obj filled in, and sendToTarget posts it
            // to the handler's queue.
            Message.obtain(handler, what, o).sendToTarget();
        }
    }

    @Override
    public void onIncomingCall(int accountId, int callId, String caller) {

        // 打开来电界面
        Intent intent = new Intent(context, CallInActivity.class);
        // Needed because starting an activity from a context that is not an Activity requires a
        // new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Stored as a string so that acceptCall and releaseCall can parse it back to an int.
        intent.putExtra(CALL_ID, "" + callId);

        String[] callerarray = caller.split(" ");
        // Keeps the first space-separated token without its first NAME_PREFIX_LEN characters and
        // without its last character, so a 20-character token yields the 7 characters at indexes
        // 12 to 18.
        String callerNumber = callerarray[0].substring(NAME_PREFIX_LEN, callerarray[0].length() - 1);
        intent.putExtra(CALLER, callerNumber);

        context.startActivity(intent);
    }

    @Override
    public void onCallAlerting(String callid) {
        sendTarget(WHAT_ON_CALL_ALERTING, callid);
    }

    @Override
    public void onCallProceeding(String callid) {
        sendTarget(WHAT_ON_CALL_PROCEEDING, callid);
    }

    @Override
    public void onCallAnswered(String callid) {
        sendTarget(WHAT_ON_CALL_ANSWERED, callid);
    }

    @Override
    public void onCallReleased(String callid) {
        sendTarget(WHAT_ON_CALL_RELEASED, callid);
    }

    @Override
    public void onMakeCallFailed(String callid, int error,String reason){
        // Packs the three values into one Bundle, which the handler receives as msg.obj under
        // CALL_ID, ERROR_CODE and REASON.
        Bundle b = new Bundle();
        b.putString(CALL_ID, callid);
        b.putInt(ERROR_CODE, error);
        b.putString(REASON, reason);
        sendTarget(WHAT_ON_CALL_MAKECALL_FAILED, b);
    }

}
