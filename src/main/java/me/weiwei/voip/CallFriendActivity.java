/*
 * Places an outgoing VoIP call to one contact and drives the call screen until the call ends.
 * onCreate reads the intent extras, then initCall dials the account through the VoiceHelper
 * singleton and registers mHandler to receive its call events. Call-state messages in mHandler
 * update the status text, reveal the mute and loudspeaker buttons once answered, and on release or
 * failure report to the server and close the screen. The server id fetched by getCallId is stored
 * in mCallId and reused by the hangup, confirm and disconnect reports, so reports sent before that
 * reply arrives carry call_id=0.
 */
package me.weiwei.voip;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.ImageDownloadView;
import me.weiwei.R;

import org.pjsip.pjsua.Voip;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class CallFriendActivity extends AudioVideoCallActivity implements android.view.View.OnClickListener{
	TextView callName;
	TextView mStateText;
	ImageDownloadView  mImageView;
	Chronometer mChronometer;
	
	private ImageView mCallMute;
	private ImageView mCallHandFree;
	/**
	 * Call id returned by VoiceHelper.makeCall; handler events whose id differs from it are
	 * ignored for ringing, answered and connecting.
	 */
	private String mCurrentCallId;
	private String mVoipAccount;
	String mName;
	String mType;
	private boolean isSelfReject = false;	
	private boolean isMute = false;
	private boolean isHandsfree = false;
	/**
	 * Server-side call id, 0 until the start.json reply with code 1 sets it.
	 */
	private int mCallId = 0;
	private long mPersonId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_friend);
		callName = (TextView)findViewById(R.id.call_name);
		mStateText =(TextView)findViewById(R.id.call_state);
		mImageView =(ImageDownloadView)findViewById(R.id.person_logo);
		mChronometer = (Chronometer)findViewById(R.id.chronometer);
		
		mCallMute = (ImageView)findViewById(R.id.layout_callin_mute);
		mCallHandFree = (ImageView)findViewById(R.id.layout_callin_handfree);
		
		isIncomingCall = false;
		initialize();
		// Without a VoiceHelper instance no call can be placed, so the screen shows a network
		// toast and closes before dialing.
		if( VoiceHelper.getInstance() == null ){
			CustomToast.showToast("由于网络原因，您现在不能拨打电话", false, false);
			finish();	
		}else {
			Intent intent = getIntent();
			mPersonId =intent.getLongExtra("person_id", 0);
			initCall();
			registerReceiver(new String[] { INTENT_P2P_ENABLED});
		}
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( isMute && VoiceHelper.getInstance() != null)
			VoiceHelper.getInstance().setMute(false);
		if( isHandsfree && VoiceHelper.getInstance() != null)
			VoiceHelper.getInstance().enableLoudsSpeaker(false);
		if (mCallMute != null) {
			mCallMute = null;
		}
		if (mCallHandFree != null) {
			mCallHandFree = null;
		}
		mVoipAccount = null;	
		mCurrentCallId = null;
		if (mHandler != null) {
			mHandler = null;
		}
		MyApplication.mInstance.setAudioMode(AudioManager.MODE_NORMAL);	
					
	}

	/**
	 * Reads mode, account, name and avatar url from the extras; a missing bundle or a null account
	 * in voip_talk mode finishes the activity.
	 */
	private void initialize() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			finish();
			return;
		}
		mType = bundle.getString("mode");
		if (mType.equals("voip_talk")) {						
			mVoipAccount = bundle.getString("VoIPInput");
			if( mVoipAccount == null){		
				finish();
			}
			else{
				mName = bundle.getString("name");

				callName.setText(mName);
				mImageView.setImageUrl(bundle.getString("url"), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);

			}
		}
	}
	
	@Override
	protected void doHandUpReleaseCall() {
		super.doHandUpReleaseCall();
		isSelfReject = true;
		try {
			if ( mCurrentCallId != null && VoiceHelper.getInstance() != null ) {
				VoiceHelper.getInstance().releaseCall(mCurrentCallId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
		return;
	}	
	
	/**
	 * Requests a server call id for mPersonId; the reply is handled asynchronously, and a missing
	 * code defaults to -100, which leaves mCallId at 0.
	 */
	void getCallId()
	{
		String relativeUrl = "/voip/start.json?" + "&auth_token=" + "" +"&person_id=" + mPersonId ;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( relativeUrl, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
			
			@Override
			public void httpFinished(HttpManager _this, HttpResult httpResult,AsyncTaskTransit task, int state) {
				Log.d("call", "call id ="+ httpResult.mJson);
				int code = JsonUtils.getInteger(httpResult.mJson, "code",-100);
				if(code == 1)
				{
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					// The id comes from the nested result object, with 0 if it has no id.
					mCallId = JsonUtils.getInteger(result, "id", 0);
				}

			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
		},null, 0);
	}
	
	/**
	 * Fire-and-forget report that the user hung up; the reply is only logged.
	 */
	void reportHangupStatus()
	{
		String relativeUrl = "/voip/hangup.json?" + "&auth_token=" + "" +"&call_id=" + mCallId ;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( relativeUrl, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
			
			@Override
			public void httpFinished(HttpManager _this, HttpResult httpResult,AsyncTaskTransit task, int state) {
				Log.d("call", "hangup status ="+ httpResult.mJson);

			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
		},null, 0);
	}
	
	
	/**
	 * Sent once the remote side answers, tagged with the server call id.
	 */
	void reportConfirmStatus()
	{
		String relativeUrl = "/voip/confirm.json?" + "&auth_token=" + "" +"&call_id=" + mCallId ;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( relativeUrl, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
			
			@Override
			public void httpFinished(HttpManager _this, HttpResult httpResult,AsyncTaskTransit task, int state) {
				Log.d("call", "confirm status ="+ httpResult.mJson);

			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
		},null, 0);
	}
	
	/**
	 * answered is 1 only when isConnect is still true, so this must run before finishCalling,
	 * which clears isConnect; for example, a call dropped after answering sends answered=1, a call
	 * that failed while ringing sends 0.
	 */
	void reportDisconnectStatus()
	{
		int connected = 0;
		if(isConnect)	
			connected = 1;
		String relativeUrl = "/voip/disconnect.json?" + "&auth_token=" + "" +"&answered=" + connected+ "&call_id=" + mCallId ;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( relativeUrl, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
			
			@Override
			public void httpFinished(HttpManager _this, HttpResult httpResult,AsyncTaskTransit task, int state) {
				Log.d("call", "disconnect status ="+ httpResult.mJson);

			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,AsyncTaskTransit task) {
			}
		},null, 0);
	}
	/**
	 * Wires mHandler into VoiceHelper before makeCall so that no early call events are missed; an
	 * empty or null returned id means dialing failed and closes the screen, and any exception here
	 * also finishes.
	 */
	private void initCall() {
		try {
			if( VoiceHelper.getInstance() != null)
				VoiceHelper.getInstance().setHandler(mHandler);
			if (mType.equals("voip_talk")) {
				if (mVoipAccount != null && !TextUtils.isEmpty(mVoipAccount) && VoiceHelper.getInstance() != null)
				{
					mCurrentCallId = VoiceHelper.getInstance().makeCall(mVoipAccount);
					getCallId();
				}
				if (mCurrentCallId == null || mCurrentCallId.length() < 1 ) { 
					CustomToast.showToast("呼叫失败", false, false);
					finish(); // 如果呼叫失败 , 关闭该页面。
				}
			}else
				finish();//出错
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}
	
	/**
	 * Bound from the layout; the release calls finish, but execution continues, so the hangup
	 * report is still sent.
	 */
	public void hungUp(View view) {
		doHandUpReleaseCall();
		reportHangupStatus();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the call screen can only be left by hanging up or by the
		// call ending.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posted with a delay by finishCalling so the finished message stays visible before closing.
	 */
	final Runnable finish = new Runnable() {

		@Override
		public void run() {

			finish();
		}

	};
	
	/**
	 * For an answered call it stops the timer, shows the finished text and closes after 3000 ms;
	 * an unanswered call closes at once.
	 */
	private void finishCalling() {
		try {
			if (isConnect) {
				isConnect = false;
				mChronometer.stop();
				mChronometer.setVisibility(View.GONE);
				mStateText.setVisibility(View.VISIBLE);
				mStateText.setText(R.string.voip_calling_finish);
				mHandler.postDelayed(finish, 3000);//3000后关闭
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Events carry either a plain call id string or a Bundle holding the id and an error code,
	 * which stays 0 for string payloads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String callid = null;
			int errorCode = 0;
			if( msg.obj instanceof String)
				callid = (String) msg.obj;
			else if(msg.obj instanceof Bundle){
				Bundle b = (Bundle)msg.obj;
				callid = b.getString(VoiceHelper.CALL_ID);
				errorCode =b.getInt(VoiceHelper.ERROR_CODE, 0); 
			}
			switch (msg.what) {
			case VoiceHelper.WHAT_ON_CALL_ALERTING: // ringing
				if (callid != null && mCurrentCallId.equals(callid)) {
					mStateText.setText(getString(R.string.voip_calling_wait));
				}
				break;
			case VoiceHelper.WHAT_ON_CALL_ANSWERED: // connected
				if (callid != null && mCurrentCallId.equals(callid)) {
					isConnect = true;			
					mCallMute.setVisibility(View.VISIBLE);
					mCallHandFree.setVisibility(View.VISIBLE);
					mCallMute.setEnabled(true);
					mCallHandFree.setEnabled(true);
					mCallMute.setOnClickListener(CallFriendActivity.this);
					mCallHandFree.setOnClickListener(CallFriendActivity.this);
					
					// Basing the chronometer on elapsedRealtime now makes the shown duration start
					// at 00:00 from the moment of answering.
					mChronometer.setBase(android.os.SystemClock.elapsedRealtime());
					mChronometer.setVisibility(View.VISIBLE);
					mChronometer.start();
					reportConfirmStatus();
					if (mHandler != null) {
					}
					mStateText.setText("");
					mStateText.setVisibility(View.GONE);
					sendBroadcast(new Intent("me.weiwei.CallOtherActivity.CALL_OUT"));
				}
				
				break;
			// While the call is connected, this tick reschedules itself every 4000 ms. It stops
			// after the call disconnects and isConnect becomes false.
			case WHAT_ON_CODE_CALL_STATUS: {
				if (isConnect) {
					if (mHandler != null) {
						Message m = mHandler.obtainMessage(WHAT_ON_CODE_CALL_STATUS);
						mHandler.sendMessageDelayed(m, 4000);
					}
				}
			}
			break;
			case VoiceHelper.WHAT_ON_CALL_PROCEEDING: // connecting
				if (callid != null && mCurrentCallId.equals(callid)) {
					mStateText.setText(getString(R.string.voip_call_connect));
				}
				break;

			// Release and failure events are handled without checking the call id.
			case VoiceHelper.WHAT_ON_CALL_RELEASED: // disconnected
				reportDisconnectStatus();	
				finishCalling();
				break;
			case VoiceHelper.WHAT_ON_CALL_MAKECALL_FAILED: // call error
				// Only the unavailable status adds the offline toast; every failure still reports
				// and closes.
				if( errorCode == Voip.LASTSTATUS_UNAVAILABLE)
				{
					CustomToast.showToast("对方不在线，请稍后再拨", false, true);
				}
				reportDisconnectStatus();
				finishCalling();				
				break;			
				
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == mCallMute) {
			setMuteUI();
		} else if (v == mCallHandFree) {
			sethandfreeUI();
		}
	}	
	/**
	 * Flips the flag first so the icon and the speaker state sent to VoiceHelper both follow the
	 * new value; onDestroy turns the speaker off if the flag is left on.
	 */
	private void sethandfreeUI() {
		try {
			isHandsfree = !isHandsfree;
			if (isHandsfree) {
				mCallHandFree.setImageResource(R.drawable.call_interface_hands_free_on);
			} else {
				mCallHandFree.setImageResource(R.drawable.call_interface_hands_free);
			}
			VoiceHelper.getInstance().enableLoudsSpeaker(isHandsfree);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same toggle pattern as the loudspeaker: the icon shows the new state, and onDestroy unmutes
	 * if the call ends while muted.
	 */
	private void setMuteUI() {
		try {
			isMute = !isMute;
			if ( !isMute ) {
				mCallMute.setImageResource(R.drawable.call_interface_mute);
			} else {
				mCallMute.setImageResource(R.drawable.call_interface_mute_on);
			}
			VoiceHelper.getInstance().setMute(isMute);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
