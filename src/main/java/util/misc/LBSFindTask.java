/*
 * Asks the address lookup API for the address at lat and lng with a GET request through the shared
 * multi-task manager. On code 1 it keeps the result object in data and writes the queried
 * coordinates back into it. Every finished response calls compelete with its code, success or not.
 * task holds the request id for CancelTask.
 */
package util.misc;

import me.data.Common;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class LBSFindTask extends AttachmentUploadTask{
	public double lat;
	public double lng;
	private int task;
	
	@Override
	public int DoTask(){
		task=Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/lbs/address.json?&auth_token="+"&lat="+lat+"&lng="+lng,new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue,
					HttpResult httpResult, AsyncTaskTransit transit, int state) {
				task=0;
				int error=JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(error==1){
					data=JsonUtils.getObject(httpResult.mJson, "result");
					// setDouble writes only when result is a JSONObject; for other values data
					// stays as returned.
					JsonUtils.setDouble(data, "lat", lat);
					JsonUtils.setDouble(data, "lng", lng);
				}
				compelete(error);
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}
		}, null, 0);
		return task;
	}
	
	@Override
	public  void CancelTask(){
		APIManager.CancelSpecific(task);
		task=0;
	}


}
