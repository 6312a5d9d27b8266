/*
 * Runs the screen for an outgoing VoIP call. onCreate reads the callee and request ids from the
 * intent, binds the views, reads the call mode and account, then asks the server for a call id.
 * Dialing through VoiceHelper starts only once the server answers with code 1. VoiceHelper then
 * reports call progress to mHandler, which updates the status text, starts the chronometer when
 * the call is answered, and on release or failure reports to the server and closes the screen
 * through finishCalling. The inherited isConnect flag decides the answered value sent to the
 * server and how the screen ends. One MediaPlayer plays the waiting and no-answer tones, and each
 * new tone first stops and resets it.
 */
package me.weiwei.voip;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.ImageDownloadView;
import me.data.view.LoadingDialog;
import me.weiwei.R;

import org.pjsip.pjsua.Voip;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class CallOutActivity extends AudioVideoCallActivity implements View.OnClickListener{
	private final static String TAG = "CallOutActivity";
	/**
	 * Holds the "mode" extra; only "voip_talk" leads to a call, and any other mode makes initCall
	 * finish the activity.
	 */
	private String 	 mType = "";							
	private String 	 mName;					
	// 呼出
	private String 	 mVoipAccount;							
	private boolean isMute = false;
	private boolean isHandsfree = false;
	private boolean isSelfReject = false;  // 自己挂断
	private LinearLayout mCallAudio;
	private ImageView mCallMute, mCallHandFree;
	private ImageView mVHangUp;
	
	private TextView mCallStateTips; // 呼出 
	private Chronometer mChronometer;
	private TextView mVtalkName;
	/**
	 * Call id returned by makeCall; alerting, proceeding and answered messages whose id differs
	 * from it are ignored.
	 */
	private String 	 mCurrentCallId;

	/**
	 * Callee id sent to start.json; 0 when the intent lacks "person_id".
	 */
	private long mPersonId = 0 ;
	
	
	/**
	 * Server-side call id taken from the start.json result; it stays 0 until that response
	 * arrives, and the confirm, hangup and disconnect reports all carry it.
	 */
	private long mCallId = 0;
	/**
	 * -1 means the intent had no "request_id", and then reportCallSuccess sends nothing.
	 */
	private int mRequestId = 0;
	
	/**
	 * 对方无人接听，或者无人振铃
	 */
	private int mErrorCode = 0;
	/**
	 * Text shown after a connected call ends; a local hang-up replaces it with "通话已结束" before
	 * finishCalling can read it.
	 */
	private String mOverHint = "对方已挂断";
	MediaPlayer mPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.layout_call_interface);	
		
		// Inherited flag; false marks this screen as the calling side.
		isIncomingCall = false;	
		
		mPersonId = getIntent().getLongExtra("person_id" , 0);
		mRequestId = getIntent().getIntExtra("request_id", -1);
		
		mPlayer = new MediaPlayer();
		// 初始化资源
		initResourceRefs();
		
		// 初始化工作
		initialize();
		// Without a VoiceHelper instance no call can be placed, so the screen closes before any
		// server request is made.
		if(VoiceHelper.getInstance() == null)
		{
			CustomToast.showToast("由于网络原因，您现在不能拨打电话", false, false);
			finish();
			return;
		}
		
		// Dialing happens in the callback of this request, so the waiting tone started next plays
		// while the request is still pending.
		getCallId();
		
		// 播放拨号等待音
		playMusic(R.raw.radar_hold, true);
		
		// 注册语音广播
		
		registerReceiver(new String[] {INTENT_P2P_ENABLED});
	}

	/**
	 * Fire-and-forget GET with no listener, sent only when the call is answered; the query carries
	 * mRequestId.
	 */
	void reportCallSuccess(){
		if ( mRequestId != -1){
			String uri = "/callRequest/finished.json?&auth_token=" + "&request_id=" + mRequestId;
			Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
					uri, null , null,   0);
		}
	}
	/**
	 * 初始化UI资源
	 */
	private void initResourceRefs()
	{
		mCallAudio = (LinearLayout) findViewById(R.id.layout_call_audio);
		mCallMute  = (ImageView)   findViewById(R.id.layout_callin_mute);		
		mCallHandFree = (ImageView)   findViewById(R.id.layout_callin_handfree);
		mVHangUp   = (ImageButton) findViewById(R.id.layout_call_reject);
		mCallStateTips =  (TextView)findViewById(R.id.layout_callin_duration);
		mChronometer = (Chronometer)findViewById(R.id.chronometer);
		mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
		
		mCallMute.setOnClickListener(this);
		mCallHandFree.setOnClickListener(this);
		mVHangUp.setOnClickListener(this);			
		// A second hang-up button is shown before the call is answered; the answered case in
		// mHandler hides it and shows the audio controls instead.
		findViewById(R.id.layout_call_reject_before).setOnClickListener(this);
		
		// Re-enabled in the answered case of mHandler. The hands-free button is not disabled here.
		mCallMute.setEnabled(false); // 连接成功后才能操作
	}
	
	void adjustBackground(String url, int type){
		ImageDownloadView imgBg =  (ImageDownloadView)findViewById(R.id.img_bg);
		imgBg.setPlaceholder(R.drawable.msg_head_default);
		imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgBg.setImageUrl(url, type);
		
	}
	private void initialize() {
		Intent i = getIntent();
		if(i != null)
		{
			Bundle bundle = i.getExtras();
			if(bundle == null)
			{
				finish();
				return;
			}
			
			mType = bundle.getString("mode");
			// Only this mode fills in the account, name and background; mVoipAccount stays null
			// otherwise.
			if(mType.equals("voip_talk"))
			{
				mVoipAccount = bundle.getString("VoIPInput");
				if(mVoipAccount == null)
				{
					finish();
					return;
				}
				
				mName   = bundle.getString("name");
				mVtalkName.setText(mName);  
				adjustBackground(bundle.getString("url"), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
			}
		}
	}
	
	void getCallId(){
		// The "type" extra defaults to 0 and is passed to start.json as it is.
		int type = getIntent().getIntExtra("type", 0);
		final String uri = "/voip/start.json?&auth_token=" + "&person_id=" + mPersonId + "&type=" + type;
		Hashtable<String , Object> param = new Hashtable<String , Object>();	
		int applyId = getIntent().getIntExtra("temp_apply_id", -1);
		Object json = JsonUtils.New(false);
		// A JSON body is sent only when "temp_apply_id" is present. For example, an applyId of 7
		// gives a "params" entry holding a JSON string with temp_apply_id 7; without it param is
		// null.
		if ( applyId != -1){
			JsonUtils.setInteger(json, "temp_apply_id", applyId);
			param.put("params", "" + json);
		}else 
			param = null;
		// The loading dialog stays up until httpFinished runs, whichever way the request ends.
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在获取用户信息...");
		loading.show();
		
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(
				uri, param , new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
						loading.dismiss();
						// A missing code reads as -100, so any reply without code 1 takes the
						// failure path below.
						int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
						if ( code == 1 ) {
							Object result = JsonUtils.getObject(httpResult.mJson, "result");
							// mCallId is stored before initCall, so every later report carries the
							// server id.
							mCallId = JsonUtils.getInteger(result, "id", 0);
							initCall();
							return;
						}
						// Shows the server's "error" text when there is one, otherwise the
						// fallback message, and closes the screen.
						CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error" , "拨打失败"), false, false);
						finish();
					}

					@Override
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}
		},null ,  0);
	}
	
	void reportHangupStatus(){
		// answered is read from isConnect at the moment of the call, so it is 1 only if the call
		// was answered.
		int answered = 0;
		if (isConnect )
			answered = 1;
		
		String uri = "/voip/hangup.json?&auth_token=" + "&call_id=" + mCallId+ "&answered=" + answered;
	
		
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
				uri, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					}

					@Override
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}
		},null ,  0);
	}

	
	
	void reportConfirmStatus(){
		// Sent once, from the answered case of mHandler.
		String uri = "/voip/confirm.json?&auth_token=" + "&call_id=" + mCallId;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
				uri, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					}

					@Override
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}
		},null ,  0);
	}
	void reportDisconnectStatus(){
		// Called from the release and failure cases before finishCalling, because finishCalling
		// clears isConnect; calling it afterwards would always send answered=0.
		int	answered = 0;
		if (isConnect )
			answered = 1;
		String uri = "/voip/disconnect.json?&auth_token=" + "&answered=" + answered + "&call_id=" + mCallId;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
				uri, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
						Log.d("call", "disconnect status =" + httpResult.mJson);
					}

					@Override
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
					}
		},null ,  0);
	}
	
	/**
	 * 初始化呼叫
	 */
	private void initCall()
	{
		try
		{
			isMute = false;
			isHandsfree = false;
			// The handler is registered before makeCall so that progress messages for the new call
			// reach mHandler.
			if(VoiceHelper.getInstance() != null)
				VoiceHelper.getInstance().setHandler(mHandler);
			
			if(mType.equals("voip_talk"))
			{
				// 通过VoIP通话
				if(mVoipAccount != null && !TextUtils.isEmpty(mVoipAccount))
				{
					if(VoiceHelper.getInstance() != null)
					{
						Log.i(TAG, "make call to other, no = " + mVoipAccount);
						mCurrentCallId = VoiceHelper.getInstance().makeCall(mVoipAccount);
					}
				}
				
				// A null or empty id from makeCall counts as a failed call.
				if(mCurrentCallId == null || mCurrentCallId.length() < 1)
				{
					CustomToast.showToast("呼叫失败", false, false);
					finish();
					return;
				}
			}
			else {
				finish();
			}
		}
		catch(Exception e)
		{
			finish();
			e.printStackTrace();
		}
	}
	
	/**
	 * 接听设置
	 * 
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.layout_callin_handfree: // 免提
			sethandfreeUI();
			break;
		case R.id.layout_callin_mute: // 静音
			setMuteUI();
			break;
		case R.id.layout_call_reject: // 挂断
		case R.id.layout_call_reject_before:
			// The hint is set first so that, if the release later leads to finishCalling, the
			// connected branch shows this text.
			mOverHint = "通话已结束";
			doHandUpReleaseCall();
			reportHangupStatus();
			// Disabling the button stops a second tap from sending another release and hangup
			// report.
			v.setEnabled(false);
			break;
		}
	}

	/**
	 * 自己挂断
	 */
	protected void doHandUpReleaseCall()
	{
		// The base class runs first; the call is then released by id, and the screen closes even
		// if the release throws.
		super.doHandUpReleaseCall();
		isSelfReject   = true; 
		try
		{
			if(mCurrentCallId != null)
			{
				if(VoiceHelper.getInstance() != null)
					VoiceHelper.getInstance().releaseCall(mCurrentCallId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		finish();
	}
	 /**
	  * 静音
	  */
	private void setMuteUI() {
		try
		{
			// The flag is flipped before the icon and the engine are updated. If the VoiceHelper
			// call throws, the error is printed and the flipped flag and icon stay as they are.
			isMute = !isMute;
			
			if(!isMute)
				mCallMute.setImageResource(R.drawable.call_interface_mute);
			else
				mCallMute.setImageResource(R.drawable.call_interface_mute_on);
			
			VoiceHelper.getInstance().setMute(isMute);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 免提
	 */
	private void sethandfreeUI() {
		try
		{
			// Also called from the answered case; because initCall resets isHandsfree to false,
			// that first toggle turns the loudspeaker on.
			isHandsfree = !isHandsfree;
			
			if(isHandsfree)
				mCallHandFree.setImageResource(R.drawable.call_interface_hands_free_on);
			else
				mCallHandFree.setImageResource(R.drawable.call_interface_hands_free);
			
			VoiceHelper.getInstance().enableLoudsSpeaker(isHandsfree);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Mute and loudspeaker are switched back only if this screen turned them on.
		if(isMute && VoiceHelper.getInstance() != null)
			VoiceHelper.getInstance().setMute(false);				
		
		if(isHandsfree && VoiceHelper.getInstance()!= null)
			VoiceHelper.getInstance().enableLoudsSpeaker(false);
		
		if(mVHangUp != null)
			mVHangUp = null;
				
		if(mCallAudio != null)
			mCallAudio = null;
		
		if(mCallStateTips != null)	
			mCallStateTips = null;		
		
		if(mVtalkName != null)
			mVtalkName = null;
	
		if(mCallMute != null)
			mCallMute = null;
		
		if(mCallHandFree != null)
			mCallHandFree = null;
		if (mVoipAccount != null)
			mVoipAccount = null;
		if ( mCurrentCallId != null)
			mCurrentCallId = null;
		if ( mHandler != null )
			mHandler = null;
		// Puts the audio mode back to normal when the call screen goes away.
		MyApplication.mInstance.setAudioMode(AudioManager.MODE_NORMAL);
		// The player is stopped and reset before its reference is dropped.
		stopMusic();
		mPlayer = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the screen can only be left through hang-up or the end of the
		// call.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*挂断并提示结束通话语音*/
	final Runnable finish = new Runnable(){
    	// Posted with a 3000 ms delay so that the end-of-call text or tone stays on screen before
    	// the activity closes.
    	public void run(){
    		finish();
    	}
    };
	private void finishCalling(){
		try {
			
			// Three endings. An answered call stops the timer, shows mOverHint in red and closes
			// after 3 s. A call whose last error code is unavailable or decline shows the offline
			// text, loops the no-answer tone and also closes after 3 s. Any other case closes at
			// once.
			if ( isConnect )
			{
				isConnect = false;
				mChronometer.stop();
				mChronometer.setVisibility(View.GONE);
				mCallStateTips.setVisibility(View.VISIBLE);
				mCallStateTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_triangle
		                , 0, 0 , 0);
				mCallStateTips.setTextColor(0xffff0000);
				mCallStateTips.setText(mOverHint);
				
				mHandler.postDelayed(finish, 3000);
			} else if ( mErrorCode == Voip.LASTSTATUS_UNAVAILABLE || mErrorCode == Voip.LASTSTATUS_DECLINE){
				mCallStateTips.setText("对方不在线，请稍后再拨");
				playMusic(R.raw.nobody_answer, true);
				
				mHandler.postDelayed(finish, 3000);
			} else {
				finish();
			}
			// In every branch the controls stop taking clicks and their icons return to the idle
			// state.
			mCallHandFree.setClickable(false);
			mCallMute.setClickable(false);
			mVHangUp.setClickable(false);
			
			mCallHandFree.setImageResource(R.drawable.call_interface_hands_free);
			mCallMute.setImageResource(R.drawable.call_interface_mute);
			mVHangUp.setBackgroundResource(R.drawable.call_interface_red_button);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);	
			
			String callId = null;	
			Log.i(TAG, "handleMessage: " + msg.what + ", " + msg.obj);
			// msg.obj is either the call id as a String or a Bundle with the id and an error code;
			// mErrorCode changes only for Bundle messages, so finishCalling sees the code from the
			// last Bundle received.
			if ( msg.obj instanceof String)
				callId = (String)msg.obj;
			else  if ( msg.obj instanceof Bundle ){
				Bundle bundle = (Bundle)msg.obj;
				callId = bundle.getString(VoiceHelper.CALL_ID);
				mErrorCode = bundle.getInt(VoiceHelper.ERROR_CODE);
			}
			
			switch ( msg.what )
			{

			// 拨号中
			case VoiceHelper.WHAT_ON_CALL_ALERTING:
				if(callId != null && callId.equals(mCurrentCallId)){
					// 呼出 显示"正在呼叫中"
					mCallStateTips.setText(getString(R.string.voip_calling_wait));
				}
				break;
			// 振铃
			case VoiceHelper.WHAT_ON_CALL_PROCEEDING:
			{
				if(callId != null && callId.equals(mCurrentCallId)){
					// 呼出 显示"连接成功"
					mCallStateTips.setText(getString(R.string.voip_call_connect));
				}
				break;
			}
			
			// 通话中
			case VoiceHelper.WHAT_ON_CALL_ANSWERED:
			{    
				// The layout swap and the end of the waiting tone happen even when the id does not
				// match mCurrentCallId.
				findViewById(R.id.layout_call_reject_before).setVisibility(View.GONE);
				findViewById(R.id.layout_call_audio).setVisibility(View.VISIBLE);
				
				stopMusic();
				
				if(callId != null && callId.equals(mCurrentCallId))  //什么情况下 CallID 会为空
			    {
			    	// From here on, the hangup and disconnect reports send answered=1.
			    	isConnect = true;
			    	mCallMute.setEnabled(true);		
			    	// Setting the base to the current elapsed time makes the timer count from
			    	// 00:00 at the moment of answer.
			    	mChronometer.setBase(SystemClock.elapsedRealtime());
			    	mChronometer.setVisibility(View.VISIBLE);
			    	mChronometer.start();
			    	reportConfirmStatus();
			    	reportCallSuccess();
			    	
			    	if(mHandler != null) {
			    	}
			    	
			    	mCallStateTips.setText("");
			    	
			    	sethandfreeUI();
			    	
			    	sendBroadcast(new Intent("me.weiwei.CallOtherActivity.CALL_OUT"));
			    }
				break;
			}
			// 通话结束
			case VoiceHelper.WHAT_ON_CALL_RELEASED:
			{
				stopMusic();
				// 未接通 不等于呼叫超时
		    	if(!isConnect)
		    		CustomToast.showToast("对方不在线，请稍后再拨", false, true);
		    	reportDisconnectStatus();
		    	finishCalling(); /// 查下这里面还有没有其他事情
				break;
			}
			// 呼叫失败
			case VoiceHelper.WHAT_ON_CALL_MAKECALL_FAILED:
			{
				stopMusic();
		    	reportDisconnectStatus();
		    	finishCalling(); /// 查下这里面还有没有其他事情
				break;
			}
			// 通话中每4秒重复检查
			case WHAT_ON_CODE_CALL_STATUS:
			{
				// Re-posts itself every 4000 ms only while the call is connected and the handler
				// exists; it stops once finishCalling clears isConnect.
				if(isConnect && mHandler != null)
				{
					Message msg1 = mHandler.obtainMessage(WHAT_ON_CODE_CALL_STATUS);
					mHandler.sendMessageDelayed(msg1, 4000);
				}
				
				break;
			}
			}
		}
	};
	
	public void playMusic(int res, boolean looping ){
		AssetFileDescriptor afd = getResources().openRawResourceFd(res);
		if ( afd != null ) {
			// Stopping and resetting first puts the reused player back in its idle state, where
			// setDataSource is allowed.
			stopMusic();
			
			if(mPlayer != null){
				try {
					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength()); 
					mPlayer.setLooping(looping);
					// The descriptor can be closed once setDataSource has taken it.
					afd.close();
					AudioManager am = (AudioManager)getSystemService( AUDIO_SERVICE );
					// The multiplication runs before the division, so a maximum of 15 gives 15*2/3
					// = 10; dividing first would give 2/3 = 0 and mute the stream.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2/3, 0);
					// prepare is synchronous, so start can follow on the next line.
					mPlayer.prepare();
					mPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void stopMusic(){
		if ( mPlayer != null ){		
			try {
				// reset returns the player to idle for the next playMusic call; errors such as
				// stopping a player that never started are ignored.
				mPlayer.stop();		
				mPlayer.reset();
			} catch (IllegalStateException e) {
			}catch (Exception e) {
			}
		}
	}
}
