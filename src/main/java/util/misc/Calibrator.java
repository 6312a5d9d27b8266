/*
 * Estimates the offset between the local clock and the server clock, and drives a once-per-second
 * tick for registered listeners. A Timer posts a message every 100 ms to a Handler. Its time()
 * call reads the adjusted time and, when the whole second changes, calls secondPass on each
 * listener and then ClockCalibration. Periodically ClockCalibration requests the server time and
 * stores a sample in a ring buffer, and ComputeTimeLag turns the buffer into mTimeLag, which
 * currentServerMsTime adds to the local clock. All state is static and shared by the whole
 * process.
 */
package util.misc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import me.app.AppUtil;
import me.app.MyApplication;
import me.data.Common;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public
class Calibrator
{
	/**
	 * Counts ClockCalibration calls; a request goes out when it reaches 10, so roughly every ten
	 * calls.
	 */
	static int mTimeTick = 0;

	/**
	 * Id of the pending time request; 0 means none, and httpFinished resets it, so at most one
	 * request is in flight.
	 */
	static int mTaskID = 0;
	/**
	 * Ring bounds over mTimes in slots of three longs (arrival, send, server time). Samples run
	 * from start up to, but not including, end, wrapping at 101 slots, so at most 100 samples are
	 * kept.
	 */
	static int mStartTimeIndex = 0;

	static int mEndTimeIndex = 0;

	static long lastTime;
	/**
	 * Parallel to mListenerEnvironmentList by index, so every removal must drop the entry at the
	 * same index in both.
	 */
	static Vector<TimerListener> mListenerList = new Vector<TimerListener>();
	static Vector< int[]> mListenerEnvironmentList = new Vector<int[]>();


	static final int NUMBER_SAVED_TIME = 100;
	static long[] mTimes = new long[3+NUMBER_SAVED_TIME*3];

	static double mTimeLag;
	static double[] mTimeLagArray = new double[NUMBER_SAVED_TIME*2];
	
	/**
	 * Removes listeners whose stored environment matches env; i steps back after each removal so
	 * the element shifted into slot i is not skipped.
	 */
	static public void Cancel(int[] env)
	{
		int i;
		for(i = 0; i < mListenerEnvironmentList.size(); ++i)
		{
			int[] lenv;
			lenv = mListenerEnvironmentList.elementAt(i);
			if(Environment.CheckEnvironment(lenv, env))
			{
				mListenerList.removeElementAt(i);
				mListenerEnvironmentList.removeElementAt(i);
				--i;
			}
		}
	}

	static public void CheckAndListened(TimerListener listener)
	{
		if(mListenerList.indexOf(listener) == -1)
		{
			mListenerList.addElement(listener);
			mListenerEnvironmentList.addElement(Environment.getEnvironment());
		}
	}

	static public void RemoveListener(TimerListener listener)
	{
		int i = mListenerList.indexOf(listener);
		if(i >= 0)
		{
			mListenerList.removeElementAt(i);
			mListenerEnvironmentList.removeElementAt(i);
		}
	}

	/**
	 * A zero adjusted time is skipped. Because ClockCalibration runs only on a new second, it runs
	 * about once per second, not on every 100 ms tick.
	 */
	private static void time()
	{
		long currentT = currentServerMsTime();
		if(lastTime != currentT/1000L && currentT != 0){
			lastTime = currentT/1000L;
			for(TimerListener callback : mListenerList){
				callback.secondPass(currentT);
			}
			ClockCalibration();
		}

	}
	/**
	 * Moves time() off the Timer thread onto the thread served by this Handler's Looper.
	 */
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			time();
			super.handleMessage(msg);
		}
	};
	static TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}

	};
	static {
		Timer timer = new Timer();
		timer.schedule(task, 100, 100);
	}
	/**
	 * No body; calling it still loads the class, which runs the static block and starts the timer.
	 */
	public static void  init(){
	}

	static private String TAG = "Calibrator";
	static void ClockCalibration()
	{
		boolean running = AppUtil.isRunInForground();
		Log.i(TAG, "ClockCalibration, running="+running+", isruning="+isruning);
		// A switch to the foreground calls activateMe and sets timeoutState to 1, which mutes the
		// slow-network toast for the next successful reply.
		if(running && !isruning){
			MyApplication.activateMe();
			timeoutState = 1;
		}
		isruning = running;
		if(mTimeTick < 10)
		{
			mTimeTick++;
			return;
		}
		mTimeTick = 0;
		if(mTaskID == 0){
			AsyncTaskTransit transit = new AsyncTaskTransit();
			transit.arg4 = System.currentTimeMillis();
			Log.i(TAG, "ClockCalibration transit.arg4 = "+transit.arg4);
			mTaskID = Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/general/time.json?&auth_token=", new HttpManagerListener() {
				@Override
				public void httpUploadProgress(int CurrentPos,
						int TotalSize,
						AsyncTaskTransit param)
				{
				}

				@Override
				public void httpDownloadProgress(int CurrentPos,
						int TotalSize,
						AsyncTaskTransit param)
				{
				}

				@Override
				public void httpFinished(HttpManager queue,
						HttpResult result,
						AsyncTaskTransit param,
						int iErrorCode)
				{
					mTaskID = 0;
					// A missing code reads as -100; any code other than 1 shows the toast and
					// stores no sample.
					int code = JsonUtils.getInteger(result.mJson, "code", -100);
					if (code == 1) {
						long arrivedLetLocalTime = System.currentTimeMillis();
						long sendLocalTime = param.arg4;
						long arrivedRemoteTime = JsonUtils.getLong(result.mJson,"result", 0L);

						mTimes[mEndTimeIndex * 3 + 0] = arrivedLetLocalTime;
						mTimes[mEndTimeIndex * 3 + 1] = sendLocalTime;
						mTimes[mEndTimeIndex * 3 + 2] = arrivedRemoteTime;
						++mEndTimeIndex;
						if (mEndTimeIndex == mTimes.length / 3)
							mEndTimeIndex = 0;
						if (mEndTimeIndex == mStartTimeIndex)
							++mStartTimeIndex;
						if (mStartTimeIndex == mTimes.length / 3)
							mStartTimeIndex = 0;
						Log.i(TAG, "Calibrator httpFinished, "+ arrivedLetLocalTime+", "+sendLocalTime);
						// A round trip over 5000 ms in the foreground shows the warning, except on
						// the first reply after returning to the foreground.
						if( timeoutState != 1 ){
							if( (arrivedLetLocalTime - sendLocalTime) > 5000 && isruning){
								CustomToast.showToast("当前网络不给力，请耐心等待", false, false);
							}
						}
						timeoutState = 2;
					} else {
						CustomToast.showToast("当前网络不给力，请耐心等待", false, false);
					}
					ComputeTimeLag();
				}
			},transit,0);
		}
		mTimeTick++;
	}
	/**
	 * 0 at start, 1 after a return to the foreground, 2 after any successful reply.
	 */
	static int timeoutState = 0;
	static boolean isruning = false;
	static void ComputeTimeLag()
	{
		// An empty buffer keeps the previous lag.
		if (mStartTimeIndex == mEndTimeIndex)
		{
			return;
		}
		if (mEndTimeIndex - mStartTimeIndex == 1)
		{
			long arrivedLetLocalTime = mTimes[mStartTimeIndex * 3 + 0]; 
			long sendLocalTime = mTimes[mStartTimeIndex * 3 + 1];
			long arrivedRemoteTime = mTimes[mStartTimeIndex * 3 + 2];
			// The lag is server time minus the midpoint of send and arrival: send 1000, arrival
			// 1200 and server 5150 give 5150 - 1100 = 4050.
			mTimeLag = arrivedRemoteTime - (arrivedLetLocalTime+sendLocalTime)/2;
			return;
		}
		int N = mEndTimeIndex - mStartTimeIndex;
		// the ring buffer has wrapped, so it holds the full set of samples
		if (N < 0)
			N = NUMBER_SAVED_TIME;
		int index = mStartTimeIndex;
		for (int i = 0; i < N; ++i)
		{
			long arrivedLetLocalTime = mTimes[index * 3 + 0]; 
			long sendLocalTime = mTimes[index * 3 + 1];
			long arrivedRemoteTime = mTimes[index * 3 + 2];
			mTimeLagArray[(i<<1) + 0] = arrivedLetLocalTime - sendLocalTime;
			mTimeLagArray[(i<<1) + 1] = arrivedRemoteTime - sendLocalTime;
			++index;
			if (index == mTimes.length / 3)
				index = 0;
		}
		// The first value returned for the N stored pairs becomes the lag.
		double[] results = LinearRegression.OneRegression(mTimeLagArray, N, null);
		mTimeLag = results[0];
	}

	static public final
		long currentServerMsTime()
	{
		return (long)(System.currentTimeMillis() + mTimeLag);
	}


	static public final
		long getTimeLag()
	{
		return (long)mTimeLag;
	}
}
