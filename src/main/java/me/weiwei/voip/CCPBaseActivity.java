/*
 * Abstract activity base for the voip screens. onCreate inflates the subclass layout unless
 * getLayoutId returns -1. It then fetches the audio, window and power services, builds a tone
 * generator scaled to the music-stream volume, and prepares a full wake lock. That wake lock must
 * exist before lockScreen is called. The activity registers itself as the ThreadPoolManager task
 * listener in onCreate and onStart and clears that registration in onPause. Background task
 * callbacks, handler messages and dialog button presses are routed to protected hooks, which are
 * empty here. onDestroy releases the tone generator and unregisters the internal receiver.
 */
package me.weiwei.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class CCPBaseActivity extends Activity implements ThreadPoolManager.OnTaskDoingLinstener {
	/**
	 * Guards mToneGenerator across its creation in initScreenStates, its use in playTone and its
	 * release in onDestroy.
	 */
	private Object mToneGeneratorLock = new Object();
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final int TONE_LENGTH_MS = 200;
	private LayoutInflater mLayoutInflater;
	/**
	 * Scales the 0..1 stream-volume ratio to the 0..100 volume percent that ToneGenerator takes.
	 */
	private static final float TONE_RELATIVE_VOLUME = 100.0F;
	public static final int TITLE_LEFT_ACTION = 1;
	public static final int TITLE_RIGHT_ACTION = 2;
	public static final String INTENT_P2P_ENABLED = "me.weiwei.VoiceIntent.ACTION_P2P_ENABLED";
	public static final String INTETN_ACTION_EXIT_CCP_DEMO = "exit_demo";
	private PowerManager.WakeLock mWakeLock;
	private ToneGenerator mToneGenerator;
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private AudioManager mAudioManager = null;
	private View mContentView = null;
	private TextView titleTextView;
	private Button titleLeftButton;
	private Button titleRightButton;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;
	InternalReceiver internalReceiver = null;
	private Vibrator mVibrator;
	private Animation inAnimation;
	private Animation outAnimation;
	private int mDuration = 6000;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	private CharSequence mMsgContent;
	/**
	 * The text limit starts at 200 and is lowered to 100 once full-size characters are seen;
	 * nothing in this class raises it again.
	 */
	private int msgContentCount = 200;
	/**
	 * beforeTextChanged keeps the text as it was before each edit, and onTextChanged lowers the
	 * limit when VoipUtil.hasFullSize reports full-size characters.
	 */
	public final TextWatcher mTextEditorWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mMsgContent = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (VoipUtil.hasFullSize(s.toString())) {
				msgContentCount = 100;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mMsgContent.length() > msgContentCount) {
			}
		}

	};
	/**
	 * Messages posted through getBaseHandle arrive at handleNotifyMessage on the thread that
	 * created the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handleNotifyMessage(msg);
		};
	};

	protected abstract int getLayoutId();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(this);
		if(getLayoutId() != -1 ){
			mContentView = mLayoutInflater.inflate(getLayoutId(), null);
			setContentView(mContentView);
		}
		// Must run before any lockScreen call, because mWakeLock is created there.
		initScreenStates();
		ThreadPoolManager.getInstance().setOnTaskDoingLinstener(this);
	}

	protected final void handleTitleDisplay(CharSequence leftButtonStr, CharSequence middleText, CharSequence rightButtonStr) {
		// -1 drawable ids mean the title buttons get text only.
		handleTitleDisplay(leftButtonStr, -1, middleText, rightButtonStr, -1);
	}
	
	protected final void handleTitleDisplay(CharSequence leftButtonStr, int leftButtonDrawableId, CharSequence middleText, CharSequence rightButtonStr, int rightButtonDrawableId){
	}
	
	protected void handleTitleAction(int acton){
		// By default every title action, left or right, just closes the activity.
		finish();
	}
	
	protected void setActivityTitle(String title){
		// A null or empty title leaves the current title unchanged.
		if(!TextUtils.isEmpty(title)){
			setTitle(title);
		}
	}
	protected void setActivityTitle(int resId){
		setActivityTitle(getResources().getString(resId));
	}
	public String getActivityTitle(){
		return getTitle().toString();
	}
	public Button getTitleRightButton(){
		return titleRightButton;
	}
	/**
	 * The filter always includes the exit action plus the given actions. A null array registers
	 * nothing, and the same receiver instance is reused across calls.
	 */
	protected final void registerReceiver(String[] actions) {
		if (actions != null) {
			IntentFilter filter = new IntentFilter(INTETN_ACTION_EXIT_CCP_DEMO);
			for (int i = 0; i < actions.length; i++) {
				filter.addAction(actions[i]);
			}
			if (internalReceiver == null)
				internalReceiver = new InternalReceiver();
			registerReceiver(internalReceiver, filter);
		}
	}

	/**
	 * Each button is added only when its label is non-empty. A press dismisses the dialog and
	 * passes requestKey to the matching hook, so subclasses can tell their dialogs apart.
	 */
	public void showAlertTipsDialog(final int requestKey, String title, String msg, String positiveButton,
			String negativeButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);

		if (!TextUtils.isEmpty(positiveButton)) {
			builder.setPositiveButton(positiveButton,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handleDialogOkEvent(requestKey);
						}
					});
		}
		if (!TextUtils.isEmpty(negativeButton)) {
			builder.setNegativeButton(negativeButton,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handleDialogCancelEvent(requestKey);
						}
					});
		}
		AlertDialog d = builder.create();
		d.show();
	}

	protected void handleDialogOkEvent(int requestKey) {

	}

	protected void handleDialogCancelEvent(int requestKey) {

	}

	class InternalReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	protected void onReceiveBroadcast(Intent intent) {

	}

	protected void handleNotifyMessage(Message msg) {

	}

	/**
	 * Both accessors use the same private preference file, so values written through this editor
	 * can be read back through getSharedPreferences().
	 */
	public SharedPreferences.Editor getSharedPreferencesEditor() {
		SharedPreferences cCPreferences = getSharedPreferences(
				VoipUtil.CCP_DEMO_PREFERENCE, MODE_PRIVATE);
		return cCPreferences.edit();
	}

	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences(
				VoipUtil.CCP_DEMO_PREFERENCE, MODE_PRIVATE);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Released under the lock so that a concurrent playTone cannot start a tone on a released
		// generator.
		synchronized (this.mToneGeneratorLock) {
			if (this.mToneGenerator != null) {
				this.mToneGenerator.release();
				this.mToneGenerator = null;
			}
		}
		this.mAudioManager = null;
		// Unregisters only when registerReceiver(String[]) actually created the receiver.
		if (internalReceiver != null) {
			unregisterReceiver(internalReceiver);
		}
	}

	/**
	 * Does nothing when no view has focus or the focused view has no window token yet.
	 */
	public void HideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			View focusedView = getCurrentFocus();
			if ((focusedView != null) && (focusedView.getWindowToken() != null)) {
				IBinder windowToken = focusedView.getWindowToken();
				inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
			}
		}
	}

	public void HideSoftKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			IBinder windowToken = view.getWindowToken();
			if (windowToken != null) {
				inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
			}
		}

	}

	public void DisplaySoftKeyboard() {
		// Runs 200 after the call on the base handler, then toggles the soft input. A keyboard
		// that is already showing would therefore be hidden.
		getBaseHandle().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					View focusedView = getCurrentFocus();
					if ((focusedView != null) && (focusedView.getWindowToken() != null)) {
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		}, 200);
	}

	protected void onResume() {
		super.onResume();
		// When VoiceHelper has no instance, every resumed screen clears the activity task through
		// VoipUtil.
		if(VoiceHelper.getInstance() == null){
			VoipUtil.clearActivityTask(this);
		}
	}

	protected void handleEditDialogOkEvent(int requestKey, String editContent, boolean isSave) {

	}

	protected final void startCalling(String phoneNum) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + phoneNum));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initScreenStates() {
		if (this.mAudioManager == null) {
			this.mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		}
		if (this.mWindowManager == null) {
			this.mWindowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
			this.mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		}
		synchronized (this.mToneGeneratorLock) {
			if (this.mToneGenerator == null) {
				try {
					int steamVolumn = this.mAudioManager
							.getStreamVolume(STREAM_TYPE);
					int maxSteamVolumn = this.mAudioManager
							.getStreamMaxVolume(STREAM_TYPE);
					// The float cast avoids integer division. For example, volume 7 of max 15
					// gives 0.4667, which becomes 46 percent.
					float steamV = ((float) steamVolumn / maxSteamVolumn);
					int volumePercent = (int) (TONE_RELATIVE_VOLUME * steamV);
					this.mToneGenerator = new ToneGenerator(STREAM_TYPE,
							volumePercent);
				} catch (RuntimeException e) {
					this.mToneGenerator = null;
				}
			}
		}

		// full wake lock that also turns the screen on when acquired
		this.mWakeLock = this.mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "VoiceHelper");
	}

	public void lockScreen() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard is disabled only when it is currently showing, but the wake lock is
		// acquired on every call.
		if (km.inKeyguardRestrictedInputMode()) {
			keyguardLock = km.newKeyguardLock("VoiceHelper");
			keyguardLock.disableKeyguard();
		}
		this.mWakeLock.acquire();
	}

	public void releaseLockScreen() {
		// keyguardLock stays set after re-enabling, so a later release call re-enables it again.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
		}
	}

	/**
	 * Synchronized so the lazily fetched Vibrator is looked up once even with concurrent callers.
	 */
	public synchronized void vibrate(long milliseconds) {
		if (this.mVibrator == null) {
			this.mVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		}
		this.mVibrator.vibrate(milliseconds);
	}

	public void playTone(int tone, int durationMs) {
		// In silent or vibrate ringer mode no tone is played, whatever the requested tone.
		int ringerMode = this.mAudioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}
		synchronized (this.mToneGeneratorLock) {
			if (this.mToneGenerator == null) {
				return;
			}
			this.mToneGenerator.startTone(tone, durationMs);
		}
	}

	public void stopTone() {
		if (this.mToneGenerator != null) {
			this.mToneGenerator.stopTone();
		}
	}

	public void addNotificatoinToView(final CharSequence content) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP);
		// Default placement is pinned to the top, with no margin.
		addNotificatoinToView(content, params);
	}

	public void addNotificatoinToView(final CharSequence content, int gravity) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 50 dp to pixels. For example, at densityDpi 320 the margin is 320 × 50 / 160 =
		// 100 px.
		int offset = Math.round(metrics.densityDpi * 50 / 160.0F);
		params.topMargin = offset;
		addNotificatoinToView(content, params);
	}

	public void addNotificatoinToView(final CharSequence content, FrameLayout.LayoutParams params) {
	}

	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	public int getDuration() {
		return this.mDuration;
	}

	/**
	 * Does nothing for a view without a parent. initNotificatoinAnimation must have run first,
	 * since outAnimation is used here.
	 */
	public void removeNotificatoinView(View view) {
		ViewGroup normalView = (ViewGroup) view.getParent();
		if (normalView == null) {
			return;
		}
		this.outAnimation.setAnimationListener(new OutAnimationListener(view));

		view.startAnimation(this.outAnimation);
		normalView.removeView(view);
	}

	/**
	 * Loads the platform fade-in and fade-out animations once and reuses them afterwards.
	 */
	public void initNotificatoinAnimation() {
		if (this.inAnimation == null) {
			this.inAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
		}
		if (this.outAnimation == null) {
			this.outAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
		}
	}

	/**
	 * Static, so it holds only the view it hides and no reference to the activity.
	 */
	private static class OutAnimationListener implements Animation.AnimationListener {
		private View view;

		private OutAnimationListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hides the view when the fade-out finishes.
			this.view.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	public Handler getBaseHandle() {
		return this.handler;
	}

	protected void onStart() {
		// Re-registers on every start, because onPause clears the listener.
		ThreadPoolManager.getInstance().setOnTaskDoingLinstener(this);
		super.onStart();
	}

	protected void onPause() {
		// Clears the shared listener, so a paused screen stops receiving doTaskBackGround calls
		// through it.
		ThreadPoolManager.getInstance().setOnTaskDoingLinstener(null);
		super.onPause();
	}

	@Override
	public void doTaskBackGround(ITask iTask) {
		handleTaskBackGround(iTask);
	}

	protected void handleTaskBackGround(ITask iTask) {

	}

	public void addTask(ITask iTask) {
		// Queues the task on the shared ThreadPoolManager singleton.
		ThreadPoolManager.getInstance().addTask(iTask);
	}

}
