/*
 * Polls the alarmCall polling endpoint for one alarm id and timestamp through an APIManager,
 * handing the result of each reply with code 1 to the listener; a reply with code 1 or above
 * re-issues the request at once, any other after ten seconds. start and stop are counted, so only
 * the first start creates the managers and begins polling and only the stop that brings the count
 * back to zero releases them. update runs a separate long-poll loop using the host, cookie and seq
 * in mJson.
 */
package util.misc;

import android.os.Handler;
import android.os.Message;

import java.util.Dictionary;
import java.util.Hashtable;

import me.data.Common;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

// 轮询直到有输出为止，等待10秒
public class PollingManager {
	
	int mCount;
	HttpManager mHttpManager;
	APIManager mAPIManager;
	
	public interface PollingListener {
		public void onPollingFinished(Object alarmCall);
	}
	
	Handler mHandler;
	
	void _start(final long alarm_id, final long ts, final PollingListener listener) {
		mAPIManager.InvokeGetApi("/alarmCall/polling.json?&auth_token=&alarm_id="+alarm_id+"&ts="+ts, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				// A reply without a code reads as -100 and so takes the ten-second retry below.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if (listener != null && code == 1) {
					listener.onPollingFinished(JsonUtils.getObject(httpResult.mJson, "result"));
				}
				// The Handler re-polls only while it is still the current mHandler; stop() nulls
				// mHandler, so a message already queued then finds a mismatch and polling ends.
				if (mHandler == null) {
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (this == mHandler) {
								_start(alarm_id, ts, listener);
								mHandler = null;
							}
						}
					};
				}
				if (code < 1) {
					mHandler.sendEmptyMessageDelayed(0, 10000);
				}
				else {
					mHandler.sendEmptyMessage(0);
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null, 0);
		mHandler = null;
	}
	
	/**
	 * Later calls only raise the count; their alarm_id, ts and listener are not used while polling
	 * already runs.
	 */
	public void start(long alarm_id, long ts, PollingListener listener) {
		if (mCount == 0) {
			mHttpManager = new HttpManager(1);
			mAPIManager = new APIManager(mHttpManager);
			_start(alarm_id, ts, listener);
		}
		++mCount;
	}
	
	/**
	 * Each stop undoes one start; at zero the managers are released and mJson and mHandler
	 * cleared.
	 */
	public void stop() {
		--mCount;
		if (mCount == 0) {
			mJson = null;
			mAPIManager.recyle();
			mHttpManager.recyle();
			mAPIManager = null;
			mHttpManager = null;
			mHandler = null;
		}
	}
	
	/////////////////////// Comet ///////////////////////
	
	Object mJson;
	
	void update(final long commodity_id) {
		
		long now = System.currentTimeMillis();
		String host = JsonUtils.getString(mJson, "host", "");
		Object cookie = JsonUtils.getObject(JsonUtils.getObject(mJson, "cookie"), 0);
		int seq = JsonUtils.getInteger(mJson, "seq", 0); 
		String uri;
		// With no auth token the anonymous account's person id goes into the path instead of the
		// signed-in account's.
		if(Common.GetSingletonsInstance().getAccount().getAuthToken() == null ){
			uri = "slient_http://"+host+"/k/"+now+"/"+Common.GetSingletonsInstance().GetAnonymousAccount().getPersonID()+"/"+seq;
		}else{
			uri = "slient_http://"+host+"/k/"+now+"/"+Common.GetSingletonsInstance().getAccount().getPersonID()+"/"+seq;
		}
		Dictionary<String, String> headers = new Hashtable<String, String>();
		headers.put("Cookie", JsonUtils.getString(cookie, "name", "") + "=" + JsonUtils.getString(cookie, "value", ""));
		int id = mHttpManager.get(uri, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				Object result = httpResult.mJson;
				String type = JsonUtils.getString(result, "t", "");
				if (type.equals("inform")) {
					Object obj = JsonUtils.getObject(JsonUtils.getObject(result, "infos"), 0);
					if (JsonUtils.getString(obj, "c", "").equals("me.maiquan.object")) {
						Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(null, null, "me.maiquan.object", 0, 0, JsonUtils.getObject(obj, "o")); 
					}
					// After an inform the local seq is advanced by one before the next request, so
					// each request carries the next expected sequence.
					JsonUtils.setInteger(mJson, "seq", JsonUtils.getInteger(mJson, "seq", 0) + 1);
					update(commodity_id);
				}
				else if (type.equals("refresh")) {
					int seq = JsonUtils.getInteger(result, "seq", 0);
					// A refresh reply's seq replaces the local one unless it is 0 or absent.
					if (seq != 0) {
						JsonUtils.setInteger(mJson, "seq", seq);
					}
					update(commodity_id);
				}
				else {
					// For any other reply type no request follows; this Handler posts a message to
					// itself ten seconds on and, when it arrives, only clears mHandler if it is
					// still the current one.
					mHandler = new Handler() {
						{
							sendMessageDelayed(obtainMessage(), 10000);
						}
						
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (this == mHandler) {
								mHandler = null;
							}
						}
					};
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}
		}, null, headers, 0, true, false);
		// The id returned by get is used to set this request's timeout to 120.
		mHttpManager.SetTimeOut(id, 120);
	}
	
}
