/*
 * Uploads the audio file at mAudioPath, which setAudioPath must set before DoTask, as the
 * "attachment" field of a post with its length in the URL. On code 1 the file moves into the audio
 * directory under the returned id with an .amr suffix, and data gets that id, the length and the
 * new path; compelete receives the code either way. CancelTask cancels by the stored task id.
 */
package util.misc;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import me.data.Common;

import msg.AudioUtils;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class AudioUploadTask extends AttachmentUploadTask {

	String mAudioPath;
	public void setAudioPath(String audioPath) {
		mAudioPath = audioPath;
	}
	private int task;
	
	@Override
	public int DoTask() {
		Hashtable<String, Object> post_body = new Hashtable<String, Object>();
		final File file = new File(mAudioPath);
		post_body.put("attachment", file);
		final MediaPlayer  mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(mAudioPath);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String url = "/storage/audioUpload.json?&auth_token=&length="+AudioUtils.getAudioLength(mAudioPath);
		// The id returned here is what CancelTask passes to CancelSpecific.
		task = Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, post_body, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit,
					int mask) {
				int result = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if (result==1) {
					// The server's id names the stored file: id "abc" gives the audio directory
					// plus "abc.amr".
					String result_content = JsonUtils.getString(JsonUtils.getObject(httpResult.mJson, "result"), "id", "");
					String localAudioPath = AudioUtils.getAudioDir() + File.separator+result_content + ".amr";
					// A failed rename is only logged.
					if (file.renameTo(new File(localAudioPath))) {
						Log.d("audio", "rename success");
					}
					Object dt = JsonUtils.New(false);
					JsonUtils.setString(dt, "audio_id", result_content);
					JsonUtils.setInteger(dt, "length", AudioUtils.getAudioLength(localAudioPath));
					JsonUtils.setString(dt, "local", localAudioPath);
					data = dt;
				}
				// Called on every code, but data is set only on 1.
				compelete(result);
				Log.d("audio","audiot result="+httpResult.mJson);
			}
		}, null, 0);
		mediaPlayer.release();
		return task;
	}

	@Override
	public void CancelTask() {
		APIManager.CancelSpecific(task);
		task = 0;
	}
}
