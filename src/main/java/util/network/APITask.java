/*
 * Runs one API call as a queued task. DoTask sends a GET or POST through APIManager, and the
 * listener's httpFinished stores the error code and the JSON before calling compelete. The
 * constructor chosen fixes the method, because only the one that takes a body sets m_bPost.
 * CancelTask cancels the request by this task's ID.
 */
package util.network;

import android.util.Log;

import java.util.Dictionary;

import me.data.Data;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.task.TaskItem;

public class APITask extends TaskItem {
	APIManager mManager;

	/**
	 * post 还是 get方式 
	 */
	private boolean m_bPost;

	public int m_nErrorCode;
	public Object mJson;
	public String mUrl;
	
	public Dictionary<String,Object> mPostBody;

	public APITask(APIManager queue, String url) {
		mManager = queue;
		m_bPost = false;
		mUrl = url;
	}
	
	public APITask(APIManager queue, String url, Dictionary<String,Object> post_body) {
		mManager = queue;
		m_bPost = true;
		mUrl = url;
		mPostBody=post_body;
	}
	
	@Override
	public int DoTask() {
		HttpManagerListener lis = new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {

				// HTTP_OK only means the transport worked, so the API's own "code" field becomes the
				// error code. It falls back to ERROR_UNKNOW when the field is absent. Other states pass
				// through unchanged.
				if (state == HttpManager.HTTP_OK)
					m_nErrorCode = JsonUtils.getInteger(httpResult.mJson, "code", Data.ERROR_UNKNOW);
				else
					m_nErrorCode = state;
				mJson = httpResult.mJson;
				if(mJson==null){
					String text=null;
					try {
						// Logs the raw body when it did not parse as JSON. If building the text
						// throws, for example on null data, a fixed message is logged instead.
						text=new String(httpResult.mData);
					}catch (Exception e){}
					if(text==null)
						text="服务器什么都没有返回";
					Log.d("error", text);
				}
				// Called last, so whoever handles completion sees m_nErrorCode and mJson already
				// set.
				compelete(m_nErrorCode);
				
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}
		};
		
		if(m_bPost)
			return mManager.InvokePostApi(mUrl, mPostBody, lis, null, 0);
		else
			return mManager.InvokeGetApi(mUrl, lis, null, 0);
	}

	@Override
	public void CancelTask() {
		APIManager.CancelSpecific(getTaskID());
	}
}
