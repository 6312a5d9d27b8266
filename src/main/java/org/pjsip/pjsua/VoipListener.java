/*
 * Receives Voip's SIP events: stack startup, incoming calls, and each call's alerting, progress,
 * answer, failure or release, with call-state ids passed as strings.
 */
package org.pjsip.pjsua;

public interface VoipListener {
	
    public void onInitialized();
    
    public void onIncomingCall(int accId, int callId, String data);
    public void onCallAlerting(String callId);
    public void onCallProceeding(String callId);
    public void onCallAnswered(String callId);
    public void onMakeCallFailed(String callId, int lastStatusCode, String lastStatusText);
    public void onCallReleased(String callId);
}
