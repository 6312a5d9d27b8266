/*
 * Tracks one HTTP request for HttpManager. The constructor normalises the URL and flags, connect
 * starts the request, and a ConnectionAdapter scheduled on executor does the network work. The
 * adapter's finished callback reaches ConnectionFinished, which copies the data and JSON into
 * mResult, notifies mListener once, and then drops the listener, step listener and executor. stop
 * cancels the adapter and silences the listener, while cmwap_restart stops and reconnects with the
 * same listener. executor must be set before connect, or nothing runs.
 */
package util.network;

import android.os.Handler;
import android.os.Message;

import java.util.Dictionary;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import util.misc.AsyncTaskTransit;

public class Http {
	
	
	final static int TIMEOUT_STEP1=0;
	final static int TIMEOUT_STEP2=1;
	final static int TIMEOUT_STEP3=2;
	private static final int DEFAULT_TIME_OUT=30;
	
	/**
	 * Rough percentage (0 to 100) of connects that fail at once with HTTP_ERROR_UNKOWN instead of
	 * going out; 0 turns this off.
	 */
	public static int mErrorRatio=0;
	/**
	 * Seconds that connect waits before the adapter runs.
	 */
	public static int mDelayTime;

	interface HttpListener {
		void upload_progress(int current_pos, int total_size);

		void download_progress(int current_pos, int total_size);

		void finished(int code);
	}
	boolean m_bPost, m_bImage, m_bJson;
	int mPriority;
	String mUrl;

	Dictionary<String,String> mHeader;
	Dictionary<String,Object> mPostBody;
	
	boolean m_bInvisible;
	HttpResult mResult;
	public HttpListener mListener;
	AsyncTaskTransit mTransit;
	ConnectionAdapter mConnection;
	int mTaskID;
	boolean m_bStart;
	boolean m_bStoped;
	int mDownloadSize, mDownloadTotalSize, mHttpCode, mTimeout;
	boolean m_bLZMA;
	String mDownloadKey;
	int mTimeoutStep;
	ScheduledExecutorService executor;
	
	public HttpManager.TimeoutStepListener mTimeoutStepListener;
	

	Http(AsyncTaskTransit transit, boolean bPost, int priority, String url,
			Dictionary<String,String> header, Dictionary<String,Object> post_body) {
		mResult = new HttpResult();
		mTransit = new AsyncTaskTransit(transit);
		m_bPost = bPost;
		mPriority = priority;
		if (url.startsWith("slient_")) {
			mUrl = url.substring(7);
			m_bInvisible = true;
		}else{
			mUrl = url;
			m_bInvisible = false;
		}
		
		if(m_bPost){
			// a POST request carries its parameters in the body, so drop the query string
			int index=mUrl.indexOf('?');
			if(index!=-1)
				mUrl=mUrl.substring(0,index);
		}

		mHeader = header;
		mPostBody = post_body;
		mConnection = null;
		mDownloadSize = 0;
		mDownloadTotalSize = 0;
		mHttpCode = HttpManager.HTTP_ERROR_UNKOWN;
		// LZMA is detected from an "lzma" key in the POST body or from "lzma=1" in a GET URL, so a
		// POST needs a non-null body here.
		if(m_bPost)
			m_bLZMA=(mPostBody.get("lzma")!=null);
		else{
			if(mUrl!=null)
				m_bLZMA=mUrl.indexOf("lzma=1")!=-1;
		}
		// Starts stopped; connect clears the flag so that ConnectionFinished will notify.
		m_bStoped=true;
		mTimeout=DEFAULT_TIME_OUT;
	}
	void delayedConnect(int delayTime){
		// Masking gives 0..255 and %100 gives 0..99, which is compared with mErrorRatio.
		if((new Random().nextInt()&0xff)%100<mErrorRatio){
			if(mConnection!=null)
				mConnection.stop();
			mConnection=null;
			ConnectionFinished(HttpManager.HTTP_ERROR_UNKOWN);
		}else{
			if(m_bPost){
				mConnection=new ConnectionAdapter();
				mConnection.m_bPost=true;
				// POST bodies from this class always go as multipart, never as URL-encoded form
				// fields.
				mConnection.m_bMultipary = true;
				mConnection.mPostBody = mPostBody;
			}else{
				mConnection=new ConnectionAdapter();
				mConnection.m_bPost=false;
			}
			mConnection.mDownloadKey=mDownloadKey;
			mConnection.mHeader=mHeader;
			mConnection.m_bJson=m_bJson;
			mConnection.m_bLzma=m_bLZMA;
			mConnection.m_bImage=m_bImage;
			mConnection.mUrl=mUrl;
			// Progress reads mListener on each call, so clearing it in stop takes effect at once;
			// completion goes through ConnectionFinished.
			mConnection.mListener=new HttpListener() {
				@Override
				public void upload_progress(int current_pos, int total_size) {
					if (mListener != null)
						mListener.upload_progress(current_pos, total_size);
				}
				@Override
				public void download_progress(int current_pos, int total_size) {
					if (mListener != null)
						mListener.download_progress(current_pos, total_size);
				}
				@Override
				public void finished(int code) {
					ConnectionFinished(code);
				}
			};
			// With no executor the adapter is built but never runs, and no completion is reported.
			if(executor!=null)
				executor.schedule(mConnection,delayTime,TimeUnit.SECONDS);
		}
	}

	void connect() {
		m_bStoped = false;
		// A second connect while an adapter exists does nothing.
		if (mConnection == null) {
			// URLs that start with HTTP_FAKE_URL complete at once as HTTP_OK without a network
			// call, and no data reaches mResult.
			if (mUrl.startsWith(HttpManager.HTTP_FAKE_URL)) {
				mHttpCode = HttpManager.HTTP_OK;
				ConnectionFinished(mHttpCode);
			} else {
				delayedConnect(mDelayTime);
			}
		}
	}

	void cmwap_restart() {
		// stop clears mListener, which the restarted connection still reports to.
		HttpListener listener = mListener;
		stop();
		mListener = listener;
		connect();
	}

	void stop() {
		m_bStoped = true;
		if (mConnection != null)
			mConnection.stop();
		mConnection=null;
		mListener = null;
	}

	void ConnectionFinished(int code) {
		mHttpCode = code;
		mResult.mUrl=mUrl;
		mResult.mID=mTaskID;
		if(mConnection!=null){
			mResult.mData = mConnection.mData;
			mResult.mJson = mConnection.mJson;
		}
		// Only the first finish after connect notifies; the flag also blocks reports that arrive
		// after stop.
		if(m_bStoped==false){
			m_bStoped=true;
			if (mListener != null)
				mListener.finished(code);
		}
		
		// With executor cleared, a later connect schedules nothing until a new executor is set.
		mListener=null;
		mTimeoutStepListener=null;
		executor=null;
	}
	
	void TimeoutStep(){
		if(m_bInvisible)return;
		if(m_bStoped)return;
		
		// Step 1 moves to step 2, notifies, and calls itself again after 5 seconds, so step 3
		// follows unless the request has been stopped or finished. The Handler needs a Looper on
		// the calling thread.
		if(mTimeoutStep==TIMEOUT_STEP1){
			mTimeoutStep=TIMEOUT_STEP2;
			new Handler(){
				{
					sendMessageDelayed(obtainMessage(),5*1000);
				}
				public void handleMessage(Message msg){
					TimeoutStep();
				}
			};
			if(mTimeoutStepListener!=null)
				mTimeoutStepListener.TimeoutStepChanged(this);
		}else if(mTimeoutStep==TIMEOUT_STEP2){
			mTimeoutStep=TIMEOUT_STEP3;
			if(mTimeoutStepListener!=null)
				mTimeoutStepListener.TimeoutStepChanged(this);
		}
	}
}
