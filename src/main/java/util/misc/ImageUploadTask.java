/*
 * Uploads the bitmap and its upload type to the image upload API through the shared multi-task
 * manager. On code 1 it deletes the cache file and starts a worker thread that writes JPEG copies
 * of the bitmap into the image file cache, keyed by URLs built from the returned url. The worker
 * then signals a Handler, which stores the result with the original size in data and calls
 * compelete(1). Any other code calls compelete with that code and shows the server's error as a
 * toast.
 */
package util.misc;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ImageUploadTask extends AttachmentUploadTask{
	
	public int mUploadType;
	public Bitmap bitmap;
	public String cache;
	/**
	 * Request id from InvokePostApi. Both completion paths check it for zero and then zero it, so
	 * a task cancelled through CancelTask never calls compelete.
	 */
	private int task;
	
	@Override
	public int DoTask(){
		Hashtable<String, Object> post_body = new Hashtable<String, Object>();
		// These stay 0 when no bitmap is set, so the stored result then gets width and height 0.
		int _width=0,_height=0;
		if(bitmap!=null){
			post_body.put("ufile", bitmap);
			_width=bitmap.getWidth();
			_height=bitmap.getHeight();
		}
		post_body.put("type",""+mUploadType);
		// Final copies let the listener and Handler use the size captured here, after the worker
		// has recycled the bitmap.
		final int w=_width;
		final int h=_height;
		task=Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/image/upload.json?&auth_token=",post_body,new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue,
					HttpResult httpResult, AsyncTaskTransit transit, int state) {
				// A missing code reads as -100; only 1 counts as success.
				int error=JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(error==1){
					try{
						File f=new File(cache);
						f.delete();
					}catch(Exception e){}
					
					final Object result=JsonUtils.getObject(httpResult.mJson, "result");
					final String url= JsonUtils.getString(result, "url", null);
					// Created without a Looper argument, so it binds to the thread running
					// httpFinished, and handleMessage runs there rather than on the worker thread.
					final Handler handler=new Handler(){
						@Override
						public void handleMessage(android.os.Message msg) {
							super.handleMessage(msg);
							if(msg.what==1){
								final String fine_url=DiscreteManagerUtils.generateImageUrl(url, msg.arg1);
								ImageDownloadManager.CacheImageInMemory(fine_url, (Bitmap)msg.obj);
							}else if(msg.what==2) {
								if(task!=0){
				                	task=0;
				                	JsonUtils.setInteger(result, "width", w);
				                	JsonUtils.setInteger(result, "height",h);
				                	data=result;
				    				compelete(1);
				                }
							}
						}
					};
					final Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								int[] types=DiscreteManagerUtils.GetWidthForImageType(mUploadType);
								int width=bitmap.getWidth();
								int height=bitmap.getHeight();
								for(int i=0;i<types.length;i++){
									final String fine_url=DiscreteManagerUtils.generateImageUrl(url, types[i]);
									final String path=ImageDownloadManager.GetKeyForURL(fine_url);
									// Example: a 1000x800 bitmap with widths {120, 480, 1600}
									// gives 120x96 and 480x384 files. Since 1600 is not below
									// 1000, the unscaled JPEG is written under the 1600 key and
									// the loop stops, so any later width gets no file.
									if(types[i]<width){
										int targetWidth=types[i];
										// The height keeps the aspect ratio and is truncated by
										// the int cast.
										int taregetHeight=(int) ((float)targetWidth*height/width);
										Bitmap bmp = Bitmap.createScaledBitmap(bitmap, targetWidth, taregetHeight, false);
										final ByteArrayOutputStream temp = new ByteArrayOutputStream();
										bmp.compress(Bitmap.CompressFormat.JPEG, 100, temp);
										final byte[] content = temp.toByteArray();
										temp.close();
										MyApplication.mFileManager.GetImageFileUtil().WriteToFile(path, content);
										bmp.recycle();
									}else{
										final ByteArrayOutputStream bos = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
										final byte[] content = bos.toByteArray();
										bos.close();
										MyApplication.mFileManager.GetImageFileUtil().WriteToFile(path, content);
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								if(null!=bitmap&&!bitmap.isRecycled()){
									bitmap.recycle();
								}
							}
							final Message msg=handler.obtainMessage();
							msg.what=2;
							handler.sendMessage(msg);
							post_body.clear();
						}
					};
					new Thread(r).start();
				}else{
					if(task!=0){
						task=0;
						compelete(error);
					}
					CustomToast.showToast(
						JsonUtils.GetError(httpResult.mJson, state),
						false,
						false
					);
				}
			}
		}, null, 0);
		return task;
	}
	
	@Override
	public  void CancelTask(){
		APIManager.CancelSpecific(task);
		task=0;
	}

	public String getUrl(){
		return JsonUtils.getString(data, "url", null);
	}
	public String getImageID(){
		return JsonUtils.getString(data, "image_id", null);
	}
}
