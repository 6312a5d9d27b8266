/*
 * Runs the wait screen for calling someone at a set time of day, from the countdown until a voice
 * call starts or the user leaves. onCreate turns the intent's second-of-day into a Unix-seconds
 * target, timeStamp. Polling, started in onStart, and the join, leave and joinCallSet requests all
 * write the room snapshot into mData and then call refreshContent. refreshContent picks one screen
 * state: countdown, ringing call button, waiting for a choice, chosen someone else, or chosen me.
 * In the last state a VoIP account is fetched and CallOutActivity is opened. The flags
 * isClickedMakeCall, isDone, isConnecting and timer_second are shared by the click, back and timer
 * handlers.
 */
package me.weiwei.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.LoadingDialog;
import me.data.view.MQToast;
import me.data.view.RoundIconView;
import me.data.view.TimeTextView;
import me.data.view.TimerView;
import me.data.view.WaveView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.voip.CallOutActivity;

import util.misc.AsyncTaskTransit;
import util.misc.Calibrator;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.Environment;
import util.misc.JsonUtils;
import util.misc.PollingManager;
import util.misc.utils;
import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

//拨打给别人的处理界面(显示打给别人,等待别人接听的)
public class CallOtherActivity extends BaseActivity implements PollingManager.PollingListener,HttpManagerListener, TimerView.TimerViewListener,View.OnClickListener{

   	/**
   	 * Eight avatar slots. Slot 0 shows the current user, or later the chosen person. Slots 1 to 7
   	 * show the others in the list, in the layout order set in initView.
   	 */
   	private View[]           mImgLogos;
   	private RoundIconView    mImgMid;
    private TimeTextView     mTimerDown;	
    private TimerView        mTimerUp;
   	private TextView         mNoticeView;
   	private PollingManager   mPolling;
   	private MQToast          mToast;
   	
   	static final int LOGO_COUNT = 8;
   	/**
   	 * Request tags carried in transit.arg0. httpFinished treats every tag below CCP as a
   	 * room-state answer, so CCP must stay the largest value.
   	 */
   	private static final int JOIN=1;
   	private static final int LEAVE=2;
   	private static final int SET_CALL=3;
   	private static final int CCP=4;
   	private WaveView        mWave;
   	/**
   	 * Set from the join answer when the chosen entry is the current user and its done flag is 1.
   	 * While true, refreshContent shows the countdown even after timeStamp has passed, until
   	 * MSG_WAIT_WAKE_UP clears it.
   	 */
   	private boolean         isDone=false;
   	/**
   	 * The inner "result" object of the latest room answer. It is null until the first poll or join
   	 * answer, and JsonUtils lookups on it then fall back to their defaults.
   	 */
   	private Object          mData=null;
   	private boolean         isClickedMakeCall=false;
   	private boolean         isConnecting=false;
   	private MediaPlayer mPlayer;
   	private String TAG="CallOtherActivity";
   	private int mHttpTaskId = 0;
   	long alarm_id;
   	long second;
   	/**
   	 * Target call time in Unix seconds, computed once in onCreate.
   	 */
   	long timeStamp;
   	long person_id;
   	/**
   	 * Latest second reported by the count-up timer. onBackPressed checks it against 30 and 75.
   	 */
   	private int timer_second=0;
   	private static final int MSG_WAIT_WAKE_UP = 0x14;
   	
   	/**
   	 * Fires at the target time, or at once if that has already passed. It clears isDone and
   	 * redraws, so the screen leaves the countdown state.
   	 */
   	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_WAIT_WAKE_UP){
				isDone=false;
				refreshContent();
			}
		}
	};

	@Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
		Environment.Cancel(Environment.getEnvironment());
   		
   		person_id=getIntent().getLongExtra("person_id", 0);
   		alarm_id=getIntent().getLongExtra("alarm_id", 0);
   		second=getIntent().getLongExtra("second", 0);
   		// getToday() plus second in milliseconds. For example, second = 25200 gives today's 07:00.
   		// If server time is already past that, one day (86,400,000 ms) is added so tomorrow's
   		// 07:00 is used; the value is then divided to seconds.
   		timeStamp=utils.getToday()+ second*1000;
   		if(Calibrator.currentServerMsTime()>timeStamp) timeStamp+=24*60*60*1000;
   		timeStamp/=1000;
   		
   		initView();
   	}

	void initView(){
	    
		setContentView(R.layout.activity_wait_call);
   		
		mImgLogos    = new View[LOGO_COUNT];
        mImgLogos[0] = findViewById(R.id.layout_5);
        mImgLogos[1] = findViewById(R.id.layout_6);
        mImgLogos[2] = findViewById(R.id.layout_4);
        mImgLogos[3] = findViewById(R.id.layout_7);
        mImgLogos[4] = findViewById(R.id.layout_3);
        mImgLogos[5] = findViewById(R.id.layout_8);
        mImgLogos[6] = findViewById(R.id.layout_2);
        mImgLogos[7] = findViewById(R.id.layout_1);
   		// Centre avatar, filled from mData.person by refreshLogos.
   		mImgMid      = (RoundIconView) findViewById(R.id.layout_center).findViewById(R.id.img_logo);
   		mTimerDown   = (TimeTextView) findViewById(R.id.tv_count_down);
   		mTimerUp     = (TimerView) findViewById(R.id.tv_count_up);
   		mNoticeView  = (TextView) findViewById(R.id.tv_notice);
   		findViewById(R.id.btn_exit).setOnClickListener(this);
   		
   		findViewById(R.id.btn_call).setOnClickListener(this);
   		mToast       = (MQToast) findViewById(R.id.toast);
   		
   		mWave=(WaveView)findViewById(R.id.wave);
   		mPlayer=new MediaPlayer();
   		
   		setBackground();
   		
		findViewById(R.id.btn_back).setOnClickListener(this);

   		findViewById(R.id.btn_apply_call).setOnClickListener(this);
   		// The same relation extra decides in onClick whether this button calls directly or sends a
   		// call request.
   		if ( getIntent().getIntExtra("relation", 0)==1 ) {
   			((TextView)findViewById(R.id.btn_apply_call)).setText(R.string.wait_direct_call_tips);
   		}
   	}

	/**
	 * Picks the backdrop from the device clock, not server time. Hours 6–10 give morning, 11–18
	 * give daytime, and any other hour, such as 5 or 19, gives night.
	 */
	void setBackground(){
		Date date = new Date(System.currentTimeMillis());
    	int hour=date.getHours();
		
		ImageView bg=(ImageView)findViewById(R.id.img_bg);
		if(hour>=6 && hour<=10)
			bg.setBackgroundResource(R.drawable.bg_wait_call_morning);
		else if(hour>10 && hour<=18){
			bg.setBackgroundResource(R.drawable.bg_wait_call_daytime);
		}
		else
			bg.setBackgroundResource(R.drawable.bg_wait_call_night);
	}
	
   	@Override
   	protected void onStart() {
   		super.onStart();
   		
   		Environment.setEnvironment(new int[]{hashCode()});
   		
		// A fresh poller is made on each start, because onStop stops it and drops it. Its results
		// arrive in onPollingFinished.
		mPolling = new PollingManager();
   		mPolling.start(alarm_id, timeStamp, this);
   	}

   	@Override
   	protected void onResume() {
   		super.onResume();
   		
   		// Joins the room on every resume. The answer refreshes mData and may set isDone.
   		String api = "/alarmCall/join.json?&auth_token=&alarm_id="+alarm_id+"&ts="+timeStamp;
   		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.arg0 = JOIN;
		// mHttpTaskId keeps only the latest request other than the leave, so onDestroy cancels just that one.
		mHttpTaskId = Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,this,transit,0);
   	}
   	
   	@Override
   	protected void onPause() {
   		super.onPause();
   		
   		// The leave request keeps no task id, so onDestroy does not cancel it.
   		String api = "/alarmCall/leave.json?&auth_token=&alarm_id="+alarm_id+"&ts="+timeStamp;
   		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.arg0 = LEAVE;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,this,transit,0);
   	}

   	@Override
   	protected void onStop() {
   		super.onStop();
   		
   		mPolling.stop(); mPolling = null;
   		Environment.Cancel(new int[]{hashCode()});
   	}

   	@Override
   	protected void onDestroy() {
   		super.onDestroy();
   		
   		// stopMusic runs before release, and the player is then nulled so later playMusic or
   		// stopMusic calls skip it through their null checks.
   		stopMusic();
   		mData = null;
   		mTimerUp.stop();
   		mHandler.removeMessages(MSG_WAIT_WAKE_UP);
   		mPlayer.release();
   		mPlayer=null;
		APIManager.CancelSpecific(mHttpTaskId); mHttpTaskId = 0;
		
   	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btn_call ) {
			makeCall();
		} else if ( v.getId() == R.id.btn_exit || v.getId() == R.id.btn_back ) {
			onBackPressed();
		} else if ( v.getId() == R.id.btn_apply_call ) {
			if ( getIntent().getIntExtra("relation", 0)==1 ) {
				makeDirectCall();
			} else {
				applyCall();
			}
		}
   	}

	
	/**
	 * Acts only once the server clock has reached timeStamp and isDone is false; before that it
	 * only shows a toast. The first click goes to setCalled. Later clicks only show a waiting
	 * toast, and if the current user has already been chosen, a connecting toast.
	 */
	private void makeCall() {

		Object person = JsonUtils.getObject(mData,"person");
		if(timeStamp <= Calibrator.currentServerMsTime()/1000 && !isDone){
			if(isClickedMakeCall){
           		mToast.setMessage("正在等待对方选择");
			}
			else{
				stopMusic();
				Object choosed = JsonUtils.getObject(mData,"choosed");
    			if ( choosed == null ) {
    				setCalled();
    			} else {
	           		if ( JsonUtils.getLong(choosed,"person_id",0) == Common.GetSingletonsInstance().getAccount().getPersonID() ) {
	           			mToast.setMessage("你被选中了，正在连接！");
	           		}
    			}
			}
		}
		else{
   			mToast.setMessage("莫急莫急，等到Ta的呼叫时间再打电话！");	
		}
	}
	
	/**
	 * Marks the click, loops the radar sound and sends joinCallSet. refreshContent then finds
	 * isClickedMakeCall true and, with no choice yet, shows the count-up waiting state.
	 */
	private void setCalled() {
		isClickedMakeCall = true;
		playMusic(R.raw.radar_hold,true);
		String api = "/alarmCall/joinCallSet.json?&auth_token=&alarm_id="+alarm_id+"&ts="+timeStamp;
   		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.arg0 = SET_CALL;
		mHttpTaskId = Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,this,transit,0);
		refreshContent();
		stopShakingAnimation(findViewById(R.id.btn_call));
		findViewById(R.id.img_arrow).setVisibility(View.GONE);
		mWave.setVisibility(View.VISIBLE);
	}
	
	/**
	 * While the user has clicked call, leaving is blocked in two cases. With no choice and
	 * timer_second below 30 a toast shows, e.g. 12 s gives "再等18秒". If the current user is chosen
	 * and timer_second is below 75 a connecting toast shows. In every other case the normal back
	 * runs.
	 */
	@Override
	public void onBackPressed() {
	    
		if(isClickedMakeCall){
   			Object choosed = JsonUtils.getObject(mData,"choosed");
   			if ( choosed == null ) {
   				if ( timer_second < 30 ) {
   					
   					mToast.setMessage("还没这么快选人，再等"+(30-timer_second)+"秒");
   					return;
   				}
   			} else {
   				if ( JsonUtils.getLong(choosed,"person_id",0) == Common.GetSingletonsInstance().getAccount().getPersonID() ) {
   					if ( timer_second < 75 ) {
   						Object person = JsonUtils.getObject(mData,"person");
   						String name=JsonUtils.getString(person, "name", "");
   						mToast.setMessage("正在连接，叫醒"+name+"再退出吧");
   						return;
   						
   					}
   				}
   			}
   			
		}
		super.onBackPressed();
	}
	
	/**
	 * State machine for the screen. Before timeStamp, or while isDone, it shows the countdown.
	 * After it, the state depends on whether the user has clicked and on who is in mData.choosed.
	 */
	private void refreshContent() {
	    
		refreshLogos();
		
		Object person = JsonUtils.getObject(mData,"person");
		Object choosed = JsonUtils.getObject(mData,"choosed");

		if ( timeStamp <= Calibrator.currentServerMsTime()/1000 && !isDone) {
			if( ! isClickedMakeCall && choosed == null){
				setNoClickMakeCall();
			}
			else if(choosed == null) {
				setWaitChoose();
				Log.i(TAG, JsonUtils.getString(person, "name", "") + " has not selected yet");
			} else {
				// Once any choice exists the waiting timer is stopped for good.
				mTimerUp.stop();
				mTimerUp.setVisibility(View.GONE);
	       		if ( JsonUtils.getLong(choosed,"person_id",0) == Common.GetSingletonsInstance().getAccount().getPersonID() ) {
	       		    
	       			Log.i(TAG, JsonUtils.getString(person, "name", "") + "  selected me, begin to call");
	       			connectToCCP();
	       		} else {
	       			choosedOther();
	       		}
			}
		} 
		else {
			setWakeupTime();
		}
	}

	/**
	 * Someone else was chosen: shows that person's logo alone in slot 0, hides the timers and
	 * wave, and greys out and disables the call button.
	 */
	private void choosedOther(){
	    
		Object texts = JsonUtils.getObject(mData,"texts");
		mNoticeView.setText(JsonUtils.getString(texts,"choosed_others_tip",""));
		Object choosed = JsonUtils.getObject(mData,"choosed");
		RoundIconView riv = (RoundIconView) (mImgLogos[0].findViewById(R.id.img_logo));
		riv.setImageUrl(JsonUtils.getString(choosed, "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);	
		for ( int i=1;i<mImgLogos.length;i++ ) mImgLogos[i].setVisibility(View.INVISIBLE);
		mTimerUp.setVisibility(View.GONE);
		mTimerDown.setVisibility(View.GONE);			
		mWave.setVisibility(View.GONE);
		stopShakingAnimation(findViewById(R.id.btn_call));
		findViewById(R.id.btn_call).setBackgroundResource(R.drawable.profile_btn_alarm_grey);
		findViewById(R.id.btn_call).setEnabled(false);
		findViewById(R.id.img_arrow).setVisibility(View.GONE);
		stopMusic();
	}
	
	/**
	 * Runs on every refresh that finds the current user chosen. The avatar is updated each time,
	 * but the request below is sent only once.
	 */
	private void connectToCCP(){
		
		Object choosed = JsonUtils.getObject(mData,"choosed");
		RoundIconView riv = (RoundIconView) (mImgLogos[0].findViewById(R.id.img_logo));
		riv.setImageUrl(JsonUtils.getString(choosed, "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);	
		for ( int i=1;i<mImgLogos.length;i++ ) mImgLogos[i].setVisibility(View.INVISIBLE);
		// Later answers of the room show the same choice; the owner is dialled once.
		if(isConnecting) return;
		isConnecting=true;

		mToast.setMessage("正在连接....");
		
		AsyncTaskTransit transit = new AsyncTaskTransit();
		transit.arg0 = CCP;
		// The answer is handled in httpFinished under CCP, which starts CallOutActivity with the
		// returned user_name.
		mHttpTaskId = Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/voip/getaccount.json?&auth_token=&person_id="+person_id,this,transit,0);
		
	}
	
	/**
	 * Shows the placeholder avatar and the count-up timer. The timer's ticks arrive in
	 * onCurrentTimer.
	 */
	private void setWaitChoose(){
		RoundIconView riv = (RoundIconView)mImgLogos[0].findViewById(R.id.img_logo);
		riv.setImageResource(R.drawable.phone_nobody);
		
		for ( int i=1;i<mImgLogos.length;i++ ) mImgLogos[i].setVisibility(View.INVISIBLE);
		
		Object texts = JsonUtils.getObject(mData,"texts");
		mNoticeView.setText(JsonUtils.getString(texts,"countdown_tip",""));
		mTimerDown.setVisibility(View.GONE);
		mTimerUp.setVisibility(View.VISIBLE);
		mTimerUp.start(this);
	}
	
	/**
	 * Time has come and the user has not clicked. Any running shake is cleared before a new one
	 * starts. playMusic restarts the looping notice sound from the beginning on each refresh.
	 */
	private void setNoClickMakeCall(){
		RoundIconView riv = (RoundIconView)mImgLogos[0].findViewById(R.id.img_logo);
		riv.setImageResource(R.drawable.phone_nobody);			
		Object texts = JsonUtils.getObject(mData,"texts");
		mNoticeView.setText(JsonUtils.getString(texts,"call_tip",""));
		mTimerDown.setVisibility(View.GONE);
		mTimerUp.setVisibility(View.GONE);
		findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_call).setBackgroundResource(R.drawable.call_btn);
		stopShakingAnimation(findViewById(R.id.btn_call));
		startShakingAnimation(findViewById(R.id.btn_call));
		playMusic(R.raw.notice_on_time,true);
	}

	/**
	 * Shows the server's waiting text, or a default, and schedules the wake-up. Delay is
	 * timeStamp*1000 minus server ms, e.g. 90 s left gives 90000 ms. Pending messages are removed
	 * first, so repeated polls keep only one.
	 */
	private void setWakeupTime(){
		Object texts = JsonUtils.getObject(mData,"texts");
		mNoticeView.setText(JsonUtils.getString(texts,"waiting","还没到时间"));
		mTimerDown.setVisibility(View.VISIBLE);
		mTimerUp.setVisibility(View.GONE);
		mTimerDown.SetPrefix("呼叫倒计时 ");
		mTimerDown.setTime(timeStamp);	
		mHandler.removeMessages(MSG_WAIT_WAKE_UP);
		mHandler.sendEmptyMessageDelayed(MSG_WAIT_WAKE_UP, timeStamp*1000 - Calibrator.currentServerMsTime());
	}	
	
	/**
	 * Slot 0 gets the current user's logo. meIndex stays 0 when the user is not in the list. Slots
	 * 1..7 list the others with the user skipped, and slots at or past the list length are hidden.
	 */
	private void refreshLogos(){
		
		Object person = JsonUtils.getObject(mData,"person");
		mImgMid.setImageUrl(JsonUtils.getString(person, "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);		
		
		Object list = JsonUtils.getObject(mData,"list");
		int count = JsonUtils.length(list);
		int meIndex = 0;
		for ( int i=0;i<count;i++ ) {
			if ( JsonUtils.getLong(JsonUtils.getObject(list,i),"person_id",0) == Common.GetSingletonsInstance().getAccount().getPersonID() ) {
				meIndex=i;
				break;
			}
		}		
		RoundIconView riv = (RoundIconView) (mImgLogos[0].findViewById(R.id.img_logo));
		riv.setImageUrl(JsonUtils.getString(JsonUtils.getObject(list,meIndex), "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		
		mImgLogos[0].setVisibility(View.VISIBLE);

		boolean nextIsMe = false;
		for ( int i=1;i<mImgLogos.length;i++ ) {
		    
			if ( i >= count ) {
				mImgLogos[i].setVisibility(View.GONE);
			} else {
				mImgLogos[i].setVisibility(View.VISIBLE);
			}
			
			// For example, list [A, me, B, C] gives meIndex 1. Slot 1 gets A. Slot 2 hits this
			// branch and gets B, then nextIsMe is set, so slot 3 gets C and slots 4–7 are hidden.
			if ( i-1 == meIndex ) {
				riv = (RoundIconView) (mImgLogos[i].findViewById(R.id.img_logo));
				riv.setImageUrl(JsonUtils.getString(JsonUtils.getObject(list,i), "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);
				nextIsMe = true;
			} else {
				riv = (RoundIconView) (mImgLogos[i].findViewById(R.id.img_logo));
				riv.setImageUrl(JsonUtils.getString(JsonUtils.getObject(list,i-1+(nextIsMe?1:0)), "logo", ""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see util.misc.PollingManager.PollingListener#onPollingFinished(java.lang.Object)
	 */
	@Override
	public void onPollingFinished(Object result) {
	    
		// Each poll result fully replaces mData before the redraw.
		mData = JsonUtils.getObject(result, "result");
		refreshContent();
	}

	/* (non-Javadoc)
	 * @see util.network.HttpManagerListener#httpFinished(util.network.HttpManager, util.network.HttpResult, util.misc.AsyncTaskTransit, int)
	 */
	@Override
	public void httpFinished(HttpManager queue, HttpResult httpResult,AsyncTaskTransit transit, int error) {
	    
		// Code 1 means success, and -100 is the fallback when the field is absent.
		if ( JsonUtils.getInteger(httpResult.mJson, "code",-100) == 1 ) {
		    
			Object result = JsonUtils.getObject(httpResult.mJson, "result");
			
			if(transit.arg0<CCP){
			    
				// The room state is nested one level deeper here than in the polling answer, under
				// result.result.
				mData = JsonUtils.getObject(result, "result");
				if(transit.arg0==JOIN){
				    
					Object choosed = JsonUtils.getObject(mData,"choosed");
					// isDone is updated only when the chosen person is the current user; otherwise
					// it keeps its old value.
					if(JsonUtils.getInteger(choosed,"person_id",0)==Common.GetSingletonsInstance().getAccount().getPersonID())
						isDone=JsonUtils.getInteger(choosed,"done",0)==1;
				}
				
				refreshContent();
			}
			else{
			    
				// Opens the call screen as type 1, using the room's person for avatar, name and
				// id, and closes this screen.
				String voip_data=JsonUtils.getString(result, "user_name", "");
				
				Intent intent=new Intent(this,CallOutActivity.class);
				intent.putExtra("VoIPInput", voip_data);
				intent.putExtra("mode", "voip_talk");
				Object person = JsonUtils.getObject(mData,"person");
				intent.putExtra("url",  JsonUtils.getString(person, "avatar_full", ""));
				intent.putExtra("name", JsonUtils.getString(person, "name",""));
				intent.putExtra("person_id", JsonUtils.getLong(person,"person_id", 0));
				intent.putExtra("type", 1);
				startActivityWithStandTransition(intent);
				finish();

				//去掉提示标记
				String tip = Common.GetSingletonsInstance().getAccount().getPersonID() + "call_other_tips";
				PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance)
				.edit()
				.putBoolean(tip, false)
				.commit();
				
			}
		} else {
		    
			// Failures for any tag, JOIN, LEAVE, SET_CALL or CCP, end here. The error is logged
			// and then shown as a toast.
			System.out.println("@error: "+JsonUtils.getString(httpResult.mJson, "error",""));
			CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, error),false,false);
		}
	}

	/* (non-Javadoc)
	 * @see util.network.HttpManagerListener#httpUploadProgress(int, int, util.misc.AsyncTaskTransit)
	 */
	@Override
	public void httpUploadProgress(int current_pos, int total_size,AsyncTaskTransit transit) {}

	/* (non-Javadoc)
	 * @see util.network.HttpManagerListener#httpDownloadProgress(int, int, util.misc.AsyncTaskTransit)
	 */
	@Override
	public void httpDownloadProgress(int current_pos, int total_size,AsyncTaskTransit transit) {}

	/**
	 * Called with each elapsed second of the count-up timer. At exactly 190 seconds the wait is
	 * treated as lost: the toast suggests calling someone else, and sound, wave and call button
	 * are turned off.
	 */
	@Override
	public void onCurrentTimer(int second) {
		this.timer_second = second;
		
		if ( second == 190 ) {
			Object person = JsonUtils.getObject(mData,"person");
			String name=JsonUtils.getString(person, "name", "");
			mToast.setTextMsg("估计 " + name + "选不出人了，换个人叫叫吧");
			
			mWave.setVisibility(View.GONE);
			stopMusic();
			findViewById(R.id.btn_call).setEnabled(false);
			findViewById(R.id.btn_call).setBackgroundResource(R.drawable.profile_btn_alarm_grey);
		}
		
	}
	
	/**
	 * The "stop" tag is what ends the repeating runnable posted by startShakingAnimation.
	 */
	void stopShakingAnimation(View v) {
		v.setTag("stop");
		v.clearAnimation();
	}
	/**
	 * Each second while the tag stays null, the view moves 30 px left to right and reverses three
	 * times, four legs of 70 ms each, about 280 ms, then the runnable posts itself again.
	 */
	void startShakingAnimation(final View v) {
		v.setTag(null);
		v.setBackgroundResource(R.drawable.call_btn);
		final TranslateAnimation trans = new TranslateAnimation(-30,30,0,0);
		trans.setDuration(70);
		trans.setRepeatMode(Animation.REVERSE);
		trans.setRepeatCount(3);
		v.postDelayed(new Runnable(){

			@Override
			public void run() {
				if ( v.getTag() == null ) {
					v.clearAnimation();
					v.startAnimation(trans);
					v.postDelayed(this,1000);
				}
			}
			
		}, 1000);
	}
	
    //-----------------音效播放---------------------------------
    public void playMusic(int resid,boolean isLoop){
    	
    	// stopMusic resets the player first so setDataSource is allowed again. The descriptor is
    	// closed once the data source is set, and prepare runs on the calling thread. On any error
    	// the trace is printed and no sound plays.
    	AssetFileDescriptor afd=this.getResources().openRawResourceFd(resid);
		if ( afd != null ) {
			stopMusic();
			if(mPlayer!=null){
				try {
					mPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
					mPlayer.setLooping(isLoop);
					afd.close();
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
    
    /**
     * stop then reset returns the player to idle. Exceptions are swallowed so this can be called
     * in any player state.
     */
    public void stopMusic(){
    	
    	if(mPlayer!=null){
    		try {
				mPlayer.stop();
				mPlayer.reset();
			} catch (IllegalStateException e) {
				
			}
			catch(Exception e){
				
			}
    	}
    }
    
    /**
     * Closes the activity on any broadcast it receives.
     */
    private class CcpStatusBoardCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * Hides the tips panel. The View parameter fits a layout onClick handler.
	 */
	public void closeTips(View view){
		findViewById(R.id.call_other_tips).setVisibility(View.GONE);		
	}

	/**
	 * Sends a call request for person_id with its own listener and no transit, so the activity's
	 * httpFinished is not involved. The dialog is dismissed on either outcome. Success shows an
	 * image toast centred on screen; failure shows the server error or a default text.
	 */
	void applyCall() {
		MobclickAgent.onEvent(this, "call_other_apply_call");
		
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("申请中...");
		loading.show();
		
		final String url = "/callRequest/request.json?&auth_token=&person_id="+person_id;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url,new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos,
					int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue,
					HttpResult httpResult, AsyncTaskTransit transit, int error) {
				loading.dismiss();
				if ( JsonUtils.getInteger(httpResult.mJson, "code",-100) == 1 ) {
					Toast toast = Toast.makeText(CallOtherActivity.this, "", Toast.LENGTH_SHORT);
			        ImageView succ = new ImageView(CallOtherActivity.this);
			        succ.setImageResource(R.drawable.apply_call_succ);
			        toast.setView(succ);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
				} else {
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "申请发送失败"),true,false);
				}				
			}

			@Override
			public void httpDownloadProgress(int current_pos,
					int total_size, AsyncTaskTransit transit) {}
		}, null, 0);
	}

	
    /**
     * Direct call for relation 1. It has the same flow as the CCP branch, but name and avatar come
     * from this intent's extras, the id is the intent's person_id, and type is 2.
     */
    void makeDirectCall() {
		MobclickAgent.onEvent(this, "call_other_make_direct_call");
		
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("电话连接中...");
		loading.show();
		
		final String api = "/voip/getaccount.json?&auth_token=&person_id="+person_id;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api,new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int error) {
				loading.dismiss();
				if ( JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1 ) {
					
					String voip_data=JsonUtils.getString(JsonUtils.getObject(httpResult.mJson, "result"), "user_name", "");
					Intent intent=new Intent(CallOtherActivity.this,CallOutActivity.class);
					intent.putExtra("VoIPInput", voip_data);
					intent.putExtra("mode", "voip_talk");
					intent.putExtra("url", getIntent().getStringExtra("url"));
					intent.putExtra("name", getIntent().getStringExtra("name"));
					intent.putExtra("person_id", person_id);
					intent.putExtra("type", 2);
					startActivityWithStandTransition(intent);
					finish();
					
				} else {
					CustomToast.showToast("连接失败",false,false);
				}
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {}
		}, null, 0);

	}
   
}
