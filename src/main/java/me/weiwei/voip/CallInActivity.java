/*
 * Runs the incoming-call screen, from ringing through the connected call to the end hint. onCreate
 * registers mHandler with VoiceHelper, reads the caller account and call id from the intent
 * extras, builds the ringing layout and loops a ringtone. The call is accepted at once in
 * initialize when SelectPersonActivity.selected is set, or later by an accept button. VoiceHelper
 * then posts WHAT_ON_CALL_ANSWERED to mHandler, which switches to the in-call layout, starts the
 * chronometer and turns the loudspeaker on. Released or failed events show a red end hint and
 * close the screen after 3000 ms. The caller's name and avatar are kept in MyApplication's static
 * fields, which are filled by the launcher or by a Person lookup answered in DataEvent, and
 * cleared in onStop.
 */
package me.weiwei.voip;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.Person;
import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.call.SelectPersonActivity;

import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.misc.utils;

/**
 * CallInActivity is displayed when an incoming call arrives.
 * With this activity, user can do answer or reject operation.
 */
public class CallInActivity extends AudioVideoCallActivity implements OnClickListener,DataListener {
    private static final String KEY_NAME = "nickname";
    private static final String KEY_TEL = "tel";

    private static final int MSG_AUTO_ACCEPT = 301;
    /**
     * Intent whose extras describe the current call; onNewIntent replaces it and releaseCurrCall
     * clears it.
     */
    Intent currIntent;
    private TextView mCallStateTips;
    private Chronometer mChronometer;
    private TextView mVtalkName;
    private TextView mVtalkNumber;
    private ImageView mCallMute;
    private ImageView mCallHandFree;
    private ImageView mVHangUp;
    private TextView mCallStatus;
    private ImageButton mCameraSwitch;
    private Button mVideoBegin;
    private ImageView mVideoIcon;
    private FrameLayout mVideoLayout;
    private Button mVideoStop;
    private RelativeLayout mVideoTipsLy;
    private TextView mVideoTopTips;
    private SurfaceView mVideoView;
    
	private String mNickName;
    private String mPhoneNumber;
    /**
     * Call id from the CALL_ID extra; it is used to accept and release the call and to match
     * handler events to this call.
     */
    private String mCurrentCallId;
    /**
     * Caller account from the CALLER extra; it must parse as a decimal int for the Person lookup
     * to start.
     */
    private String mVoipAccount;
    
    /**
     * One player is reused for the ringtone; stopMusic resets it so that playMusic can set a new
     * data source.
     */
    private MediaPlayer mPlayer;
    
    /**
     * isMute and isHandsfree record what this screen asked VoiceHelper for; releaseCurrCall reads
     * them to switch mute and the loudspeaker off again.
     */
    private boolean isMute = false;
    private boolean isHandsfree = false;
    private boolean isDialerShow = false;
    private String TAG = "CallInActivity";
    
    
    /**
     * Pending caller lookup: set when initialize starts one and cleared by DataEvent on success.
     */
    Person mPerson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no VoiceHelper instance the activity closes before any layout is set. The handler
        // is registered before initialize because initialize may accept the call at once, and the
        // answered event must reach mHandler.
        if(VoiceHelper.getInstance() == null || mHandler == null){
            finish();
        }else{
        	isIncomingCall = true;
            VoiceHelper.getInstance().setHandler(mHandler);
            currIntent = getIntent();
            initialize(currIntent);
            initResourceRefs();
            registerReceiver(new String[] { INTENT_P2P_ENABLED });
        
        	// Stops the app's music service through an explicit in-package intent so that only the
        	// ringtone plays.
        	stopService(new Intent("me.weiwei.music").setPackage(getPackageName()));
	        mPlayer = new MediaPlayer();
	        // The ringtone loops until stopMusic runs on accept, reject, or an answered, released
	        // or failed event.
	        playMusic(R.raw.voice_001, true);
        }
    }


    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new incoming intent replaces the current call only while not connected; during a
        // connected call it is ignored. The pending delayed finish is removed first, so the end of
        // the earlier call cannot close the screen for the new one, and releaseCurrCall(false)
        // keeps mHandler alive.
        if(!isConnect){
            if(mHandler != null){
            	mHandler.removeCallbacks(finish);
            }
            releaseCurrCall(false);
            currIntent = intent;
            initResourceRefs();
            initialize(currIntent);
        }
    }
    
    /**
     * Init UI
     *
     */
    private void initResourceRefs() {
        // Clearing isConnect here also stops the WHAT_ON_CODE_CALL_STATUS tick from reposting.
        isConnect = false;
        setContentView(R.layout.layout_callin);
        mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
        mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
        mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
        mCallStateTips.setText(R.string.calling_you);
        
        ((ImageButton) findViewById(R.id.layout_callin_cancel)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.layout_callin_accept)).setOnClickListener(this);
        
        findViewById(R.id.btn_accept).setOnClickListener(this);
        findViewById(R.id.layout_callin_reject).setOnClickListener(this);
        setDisplayNameNumber();
        // When selected is set, initialize accepts the call at once, so the ringing layout shows
        // the mute and hands-free controls instead of btn_accept.
        if(!SelectPersonActivity.selected){

        	findViewById(R.id.layout_mute).setVisibility(View.GONE);
        	findViewById(R.id.layout_handfree).setVisibility(View.GONE);
        	findViewById(R.id.btn_accept).setVisibility(View.VISIBLE);
        	
        }	else	{
        	findViewById(R.id.layout_mute).setVisibility(View.VISIBLE);
        	findViewById(R.id.layout_handfree).setVisibility(View.VISIBLE);
        	findViewById(R.id.btn_accept).setVisibility(View.GONE);
        	
        }
    }

   /**
    * Loads the avatar URL into img_bg, cropped to fill it, with the default head drawable shown
    * until the image arrives or when the URL is empty.
    */
   void adjustBackground(String url, int type) {
    	ImageDownloadView imgBg = (ImageDownloadView)findViewById(R.id.img_bg);
    	imgBg.setPlaceholder(R.drawable.msg_head_default);
    	imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	imgBg.setImageUrl(url, type);
		
	}

    /**
     * Reads only the shared MyApplication name and logo; mVtalkNumber is never filled here.
     */
    private void setDisplayNameNumber() {	    	
    	mVtalkName.setText(MyApplication.mCallInName);
    	Log.i(TAG, "CallinActivity logourl= " + MyApplication.mCallInLogo);
    	adjustBackground(MyApplication.mCallInLogo, DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
    }

    /**
     * Initialize the variable based on the information from the incoming intent
     *
     * @param intent The intent
     */
    private void initialize(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras there is no caller or call id, so the screen closes and nothing else is
        // read.
        if(extras == null){
            finish();
        }else{
            //caller account
        	mVoipAccount = extras.getString(VoiceHelper.CALLER);
        	// The name is filled in by the caller before launch when it is known. When it is
        	// empty, a Person lookup is started and DataEvent fills in the name and avatar later.
        	// A CALLER extra that is null or not a number starts no lookup; the call then rings
        	// without a name, or, with no caller at all, the check below closes the activity.
        	if (TextUtils.isEmpty(MyApplication.mCallInName))	{
        		//query friend information
            	Log.i(TAG, "friend call in, " + mVoipAccount);
            	try {
        		 DataTransit d = new DataTransit();
        		 // The parsed account goes through utils.intEncode into m_lArg0, which the data
        		 // factory receives when it builds the Person.
        		 d.m_lArg0 = utils.intEncode(Integer.parseInt(mVoipAccount));
        		 mPerson = (Person) Common.GetSingletonsInstance().mDataFactory
        				 .CreateData(Person.class, d);
        		 mPerson.AddListener(this);
        		 // The lookup result comes back asynchronously through DataEvent on this listener.
        		 mPerson.refresh(hashCode()); 
            	} catch (NumberFormatException e) {
            		e.printStackTrace();
            	}
        	}

            //current call id
            mCurrentCallId = extras.getString(VoiceHelper.CALL_ID);
            // Both the caller and the call id are required; if either is missing the screen
            // closes.
            if(mVoipAccount != null && mCurrentCallId !=null){
            	Log.i(TAG, "onCreate, ready to accept, mCurrentCallId = " + mCurrentCallId);
            	if(SelectPersonActivity.selected)	{
	                try{	                    
		                if(VoiceHelper.getInstance()!=null && mCurrentCallId !=null){
		                	Log.i(TAG, "onCreate, acceptCall mCurrentCallId = " + mCurrentCallId);
		                    VoiceHelper.getInstance().acceptCall(mCurrentCallId);
		                }
	                }catch (Exception e){
	                    e.printStackTrace();
	                }
            	}
            }else{
                finish();
            }
        }
    }

	/**
	 * error 1 is handled as success: name and avatar_full are read with "" as default and stored
	 * in MyApplication, so the later setDisplayNameNumber in initCallHold shows them too, and the
	 * Person is then released. error 99 shows a failure toast and closes the screen. Any other
	 * code is ignored and the listener stays attached.
	 */
	@Override
	public void DataEvent(Data sender, int error, int op, String str_error,
			Object[] object) {
		if (error == 1 && mPerson != null) {
			Object obj = mPerson.getData();
			MyApplication.mCallInName = JsonUtils.getString(obj, "name", "");
	        MyApplication.mCallInLogo = JsonUtils.getString(obj, "avatar_full", "");
            Log.i(TAG, "inComingcall from friend, logo=" + MyApplication.mCallInLogo);
	        mVtalkName.setText(MyApplication.mCallInName);
        	adjustBackground(MyApplication.mCallInLogo, DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
        	mPerson.RemoveListener(this);
        	mPerson.release();
        	mPerson = null;
		} else if (error == 99) {
			CustomToast.showToast("获取用户信息失败", false, false);
			finish();
		}
		
	}

	/**
	 * The content view is replaced, so every view field is fetched again from the in-call layout.
	 * isMute and isHandsfree are reset to false, so the sethandfreeUI toggle that follows in the
	 * answered handler turns the loudspeaker on.
	 */
	public void initCallHold()	{
		isConnect = true;
		setContentView(R.layout.layout_call_interface); 
        findViewById(R.id.layout_call_reject_before).setVisibility(View.GONE);
        findViewById(R.id.layout_call_audio).setVisibility(View.VISIBLE);		

		 mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
	     mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
	     mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
	     mVHangUp = (ImageView) findViewById(R.id.layout_call_reject);
	     mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
	     mVtalkName.setVisibility(View.VISIBLE);
	     mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
	     mCallStatus = (TextView) findViewById(R.id.call_status);
	     mCallMute.setOnClickListener(this);
	     mCallHandFree.setOnClickListener(this);
	     mVHangUp.setOnClickListener(this);
	     setDisplayNameNumber();
	     try
	     {
	         isMute = false;
	         isHandsfree = false;
	     }
	     catch (Exception e)
	     {
	         e.printStackTrace();
	     }  
	}
	
	
    @Override
    protected void onStart() {
    	 super.onStart();
    }

    @Override
    public void onClick(View v) {
        // A tap on accept only asks VoiceHelper to accept; the in-call layout appears when
        // WHAT_ON_CALL_ANSWERED arrives for this call id.
        switch(v.getId()){
	        case R.id.layout_callin_accept:
	        	stopMusic();
	            try{
	                if(VoiceHelper.getInstance()!=null && mCurrentCallId !=null){
	                    VoiceHelper.getInstance().acceptCall(mCurrentCallId);
	                }
	            }catch (Exception e){
	                e.printStackTrace();
	            }
	            setMuteUI();
	            break;
	        case R.id.layout_callin_cancel:
	        case R.id.layout_callin_reject:	   
	        case R.id.layout_call_reject:	   
	        	// The three reject ids share one path. The end hint becomes the local "call ended"
	        	// text instead of the default remote hang-up text, and the tapped view is disabled
	        	// so that a second tap cannot release the call again.
	        	mOverHint = "通话已结束";
	        	stopMusic();
	            doHandUpReleaseCall();
	            v.setEnabled(false);
	            break;
	        case R.id.layout_callin_handfree:
	            sethandfreeUI();
	            break;
	        case R.id.layout_callin_mute:
	        	setMuteUI();
	            break;
	        case R.id.btn_accept:
	        	stopMusic();
	            try{
	                if(VoiceHelper.getInstance()!=null && mCurrentCallId !=null){
	                    VoiceHelper.getInstance().acceptCall(mCurrentCallId);
	    				// On the ringing layout the accept button gives way to the mute and
	    				// hands-free controls once acceptCall returns without throwing.
	    				findViewById(R.id.layout_callin_mute).setVisibility(View.VISIBLE);
	    				findViewById(R.id.layout_callin_handfree).setVisibility(View.VISIBLE);
	    				findViewById(R.id.btn_accept).setVisibility(View.GONE);
	                }
	            }catch (Exception e)	{
	                e.printStackTrace();
	            }
	        	default:
	            break;
        }
    }

    @Override
    protected void doHandUpReleaseCall(){
        super.doHandUpReleaseCall();
        try{
            // Once connected, the screen is not closed here; it waits for the released event
            // (WHAT_ON_CALL_RELEASED) to show the end hint and close after 3000 ms. Before connecting, rejecting
            // closes the screen at once.
            if(isConnect){
	            if(VoiceHelper.getInstance() != null && mCurrentCallId != null){
	                VoiceHelper.getInstance().releaseCall(mCurrentCallId);
	                Log.d("ccp","release call");
	            }
            }else{
                if(VoiceHelper.getInstance() != null && mCurrentCallId != null){
                    VoiceHelper.getInstance().releaseCall(mCurrentCallId);
                    Log.d("ccp","reject call");
                }
                finish();
            }
        }catch (Exception e){
            Log.d("ccp","excption"+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
    	// Clearing the shared name and logo on every stop means the next incoming call starts with
    	// an empty name and runs a lookup in initialize unless its launcher fills the name first.
    	MyApplication.mCallInLogo = MyApplication.mCallInName = "";
        super.onStop();
    }
	
    @Override
    protected void onDestroy() {
        // releaseCurrCall(true) nulls mHandler, which ends the status tick. Resetting selected
        // makes the next call ring instead of being accepted at once.
        mHandler.removeMessages(MSG_AUTO_ACCEPT);
        releaseCurrCall(true);
        SelectPersonActivity.selected = false;
        super.onDestroy();
    }

    /**
     * Drops the view and intent references. Only releaseAll, passed by onDestroy, also drops
     * mHandler; onNewIntent keeps it because the next call needs it. The audio mode is always set
     * back to MODE_NORMAL.
     */
    private void releaseCurrCall(boolean releaseAll){
        currIntent = null;
        if(mHandler != null && releaseAll){
            mHandler = null;
        }
        mCallMute = null;
        mCallHandFree = null;
        mVHangUp = null;
        mCallStateTips = null;
        mVtalkName = null;
        mVtalkNumber = null;
        // Switches mute and the loudspeaker off again where this call switched them on.
        if(isMute){
            if(VoiceHelper.getInstance() != null) VoiceHelper.getInstance().setMute(false);
        }
        if(isHandsfree){
        	if(VoiceHelper.getInstance() != null) VoiceHelper.getInstance().enableLoudsSpeaker(false);
        }
        mPhoneNumber = null;
        MyApplication.mInstance.setAudioMode(AudioManager.MODE_NORMAL);
    }
    
    /**
     * When call is finish to set UI.
     *
     */
    
    final Runnable finish = new Runnable() { 
      // Posted with a 3000 ms delay by the end paths; onNewIntent cancels it through this same
      // reference.
      public void run() { 
    	Log.d("call", "start finish");	  
        finish();
        Log.d("call", "finished");
    } };
    
    /**
     * End hint shown in red; the default is the remote hang-up text, and a local hang-up in
     * onClick replaces it.
     */
    private String mOverHint = "对方已挂断";
    /**
     * While connected, it stops the chronometer, shows the hint, makes the controls unclickable
     * with their off icons restored, and closes after 3000 ms. Clearing isConnect also ends the
     * status tick. Before connecting, it closes at once.
     */
    private void finishCalling(){
        try{
            if(isConnect){
                mChronometer.stop();
                mCallStateTips.setVisibility(View.VISIBLE);
                isConnect = false;
                mChronometer.setVisibility(View.GONE);
				mCallStateTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_triangle, 0, 0, 0);
				mCallStateTips.setTextColor(Color.RED);
				
				mCallStateTips.setText(mOverHint);
				
                mCallHandFree.setClickable(false);
                mCallMute.setClickable(false);
                mVHangUp.setClickable(false);
    
                mCallHandFree.setImageResource(R.drawable.call_interface_hands_free);
                mCallMute.setImageResource(R.drawable.call_interface_mute);
                mVHangUp
                        .setBackgroundResource(R.drawable.call_interface_red_button);
                mHandler.postDelayed(finish, 3000);
            }else{
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * The flag is flipped first, so the icon and the VoiceHelper request both follow the new
     * value; the returned status is only logged.
     */
    private void setMuteUI()	{
        try{            
            isMute = !isMute;
            if (!isMute)	{
            	mCallMute.setImageResource(R.drawable.call_interface_mute);
            }	else	{
            	mCallMute.setImageResource(R.drawable.call_interface_mute_on);
            }
            int status = VoiceHelper.getInstance().setMute(isMute);
            Log.i(TAG, "setMuteUI status = " + status);
        }catch (Exception e){
            e.printStackTrace();
        }    	
    }
    
    /**
     * Same toggle pattern as setMuteUI, applied to the loudspeaker; a true flag shows the "on"
     * icon and enables the speaker.
     */
    private void sethandfreeUI() {
        try{
            isHandsfree = !isHandsfree;
            if (isHandsfree)	{
            	mCallHandFree.setImageResource(R.drawable.call_interface_hands_free_on);
            }	else	{
            	mCallHandFree.setImageResource(R.drawable.call_interface_hands_free);
            }
            int status = VoiceHelper.getInstance().enableLoudsSpeaker(isHandsfree);
            Log.i(TAG, "sethandfreeUI status = " + status);
        }catch (Exception e){
            e.printStackTrace();        
        }    	
    }
    
   
    
    
    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity.
     * msg.obj is either a bare call id String or a Bundle that carries CALL_ID and ERROR_CODE; the
     * error code is only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String callid = null;
            int errorCode = 0;
            if(msg.obj instanceof String){
                callid = (String)msg.obj;
            }else if(msg.obj instanceof Bundle){
                Bundle b = (Bundle)msg.obj;
                callid = b.getString(VoiceHelper.CALL_ID);
                errorCode = b.getInt(VoiceHelper.ERROR_CODE);
            }
            
            Log.d("call","call msg.what = "+msg.what+", errorCode=" + errorCode);
            switch(msg.what){
                // call connected
                case VoiceHelper.WHAT_ON_CALL_ANSWERED:{
                	stopMusic();
                    // The call id is compared so that a connect event for another call does not
                    // switch this screen to the in-call layout. This calls equals on
                    // mCurrentCallId, so the field must be set by initialize before any answered
                    // message arrives.
                    if(callid!=null && mCurrentCallId.equals(callid)){
                        initCallHold();
                        sendBroadcast(new Intent("me.weiwei.SelectPersonActivity.CALL_IN"));
                        mChronometer = (Chronometer) findViewById(R.id.chronometer);
                        mChronometer.setBase(SystemClock.elapsedRealtime());
                        mChronometer.setVisibility(View.VISIBLE);
                        mChronometer.start();
                        if(mHandler != null){
                            // Starts the self-rescheduling tick (WHAT_ON_CODE_CALL_STATUS). It keeps reposting
                            // every 4000 ms while isConnect is true and stops once finishCalling
                            // or initResourceRefs clears the flag, or once mHandler is nulled in
                            // onDestroy.
                            mHandler.sendMessage(mHandler.obtainMessage(WHAT_ON_CODE_CALL_STATUS));
                        }                        
                        sethandfreeUI();                        
                    }
                }
                break;
                // periodic duration tick while connected
                case WHAT_ON_CODE_CALL_STATUS: {
                    // A tick that arrives after the call ended or the handler was dropped is not
                    // reposted, so the loop ends by itself.
                    if(isConnect&&mHandler!=null){
                        Message callMessage = mHandler.obtainMessage(WHAT_ON_CODE_CALL_STATUS);
                        mHandler.sendMessageDelayed(callMessage, 4000);
                    }
                }break;
                // call released
                case VoiceHelper.WHAT_ON_CALL_RELEASED:{
                	stopMusic();
                	try	{
                		// mChronometer is still null when the call ends before it connected; the
                		// end hint is then shown on the incoming layout and the delayed finish is
                		// posted all the same. The catch covers a destroyed screen, whose views
                		// are nulled.
                		mCallStateTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_triangle, 0, 0, 0);
						mCallStateTips.setTextColor(Color.RED);
                		mCallStateTips.setText(mOverHint);
                		if (mChronometer != null)
                			mChronometer.setVisibility(View.GONE);
                		mHandler.postDelayed(finish, 3000);
                	} catch(Exception e) {	                		
                	}
                }
                break;
                // call failed
                case VoiceHelper.WHAT_ON_CALL_MAKECALL_FAILED:{
                	stopMusic();
                	// The views are null after releaseCurrCall; in that case no hint is shown and
                	// no delayed finish is posted.
                	if (mCallStateTips != null)	{
                		mCallStateTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_triangle, 0, 0, 0);
						mCallStateTips.setTextColor(Color.RED);		                		
                		mCallStateTips.setText(mOverHint);
                		mHandler.postDelayed(finish, 3000);
                	}
                }
                break;
                default:{
                }
            }
        };
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed so that back cannot dismiss a ringing or active call;
		// repeated key events still go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        return true;
		}       
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * stopMusic runs first so the player is idle before setDataSource. The music stream volume is
	 * set to two thirds of its maximum by integer division, for example a maximum of 15 gives
	 * 15*2/3 = 10. prepare is synchronous, and any exception is printed, leaving the ringtone
	 * silent.
	 */
	public void playMusic(int id_resourece, boolean loop) {		
        AssetFileDescriptor afd = getResources().openRawResourceFd(id_resourece);
        if(afd != null)	{
        	stopMusic();
        	if (mPlayer != null)	{
        		try {
        			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        			mPlayer.setLooping(loop);
        			afd.close();
        			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        			am.setStreamVolume(AudioManager.STREAM_MUSIC, 
        					am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*2/3, 0);
        			mPlayer.prepare();
                    mPlayer.start();
  
        		} catch(IllegalArgumentException e ) {
        			e.printStackTrace();
        		} catch(IllegalStateException e ) {
        			e.printStackTrace();
        		} catch(IOException e ) {
        			e.printStackTrace();
        		} 		
        	}
        }
	}
	/**
	 * stop followed by reset returns the player to the idle state that playMusic needs; exceptions
	 * are ignored, for example when the player is in a state where stop is not allowed.
	 */
	public  void stopMusic() {
		if (mPlayer != null)	{
		try	{    
            mPlayer.stop();   
            mPlayer.reset();    
        } catch(IllegalStateException e ){
        } catch(Exception e ) {	 
       }
		}
	}
}
