/*
 * Uploads a bitmap while a non-cancelable loading dialog is shown. On a result code of 1, a
 * background thread stores JPEG copies of the bitmap at each table width under the disk keys of
 * the width-specific URLs, so later downloads of those variants read local files. Afterwards the
 * handler closes the dialog and notifies the listener. State lives in static fields, so only one
 * upload is tracked at a time, and cancel clears mIsUploading so the listener gets
 * onImageUploadCancel instead.
 */
package util.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.LoadingDialog;

import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ImageUploadDialog {
	private static LoadingDialog mAlert = null;
	private static boolean mIsUploading = false;
	
	public interface UploadImageListener{
		public void onImageUploaded(Object json);
		public void onImageUploadCancel();
	}
	
	/**
	 * Returns the API task id, or -1 when bitmap or listener is null and nothing is sent. The
	 * bitmap is recycled once the copies are written, so the caller gives up ownership of it.
	 */
	public static int onUsePicture(Context context, Bitmap bitmap, final int imageType, final UploadImageListener listener){
		int id = -1;
		if(bitmap != null && listener != null){
			mIsUploading = true;
			mAlert = LoadingDialog.createLoadingDialog(context, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mIsUploading = false;
				}
			});
			mAlert.setLoadingText("正在上传照片...");
			mAlert.setCancelable(false);
			mAlert.show();
			final Hashtable<String, Object> post_body = new Hashtable<String, Object>();
			post_body.put("ufile", bitmap);
			post_body.put("type", "" + imageType);
			id = Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/image/upload.json?&auth_token=", post_body, new HttpManagerListener(){

				@Override
				public void httpUploadProgress(int current_pos, int total_size,
						AsyncTaskTransit transit) {
				}

				@Override
				public void httpDownloadProgress(int current_pos, int total_size,
						AsyncTaskTransit transit) {
				}

				@Override
				public void httpFinished(HttpManager queue, HttpResult httpResult,
						AsyncTaskTransit transit, int state) {
					// A missing code defaults to -100 and counts as failure.
					int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
					if(code == 1){
						final Object data = JsonUtils.getObject(httpResult.mJson, "result");
						final String url = JsonUtils.getString(data, "url", null);
						// Bound to the thread that runs httpFinished; the worker's messages are
						// handled there.
						final Handler handler = new Handler(){
							public void handleMessage(android.os.Message msg) {
								super.handleMessage(msg);
								// cancel(id) may have closed and dropped the dialog already.
								if(mAlert != null)
									mAlert.cancel();
								if(msg.what == 1){
									String fine_url = DiscreteManagerUtils.generateImageUrl(url, msg.arg1);
									ImageDownloadManager.CacheImageInMemory(fine_url, (Bitmap)msg.obj);
								}else if(msg.what == 2){
									// If cancel ran while the copies were being written, the
									// listener hears of cancellation instead of getting the
									// uploaded result.
									if(mIsUploading){
										listener.onImageUploaded(data);
									}else{
										listener.onImageUploadCancel();
									}
									mIsUploading = false;
								}
							}
						};
						Runnable r = new Runnable(){

							@Override
							public void run() {
								try{
									int[] widths = DiscreteManagerUtils.GetWidthForImageType(imageType);
									int width = bitmap.getWidth();
									int height = bitmap.getHeight();
									// Widths ascend. Each width narrower than the bitmap gets a
									// scaled copy, and the first width at least as wide gets the
									// original, which ends the loop. Example: a 500x300 IMAGE
									// bitmap gets scaled copies up to 406 (160 gives 160x96), 640
									// gets the original, and 960 gets nothing.
									for(int i = 0; i < widths.length; ++i){
										String fine_url = DiscreteManagerUtils.generateImageUrl(url, widths[i]);
										String path = ImageDownloadManager.GetKeyForURL(fine_url);
										if(widths[i] < width){
											int targetWidth = widths[i]; 
											// The height keeps the aspect ratio, truncated to an
											// int.
											int taregetHeight = (int) (((float)targetWidth * height) / width);
											Bitmap bmp = Bitmap.createScaledBitmap(bitmap, targetWidth, taregetHeight, false);
											
											ByteArrayOutputStream temp = new ByteArrayOutputStream();
											bmp.compress(Bitmap.CompressFormat.JPEG, 75, temp);
											byte[] content = temp.toByteArray();
											temp.close();
											MyApplication.mFileManager.GetImageFileUtil().WriteToFile(path, content);
											bmp.recycle();
										}else{
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
											byte[] content = bos.toByteArray();
											bos.close();
											MyApplication.mFileManager.GetImageFileUtil().WriteToFile(path, content);
											break;
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}finally{
									if(bitmap != null && !bitmap.isRecycled()){
										bitmap.recycle();
									}
								}
								// Sent after a caught exception too, so the dialog still closes
								// and the listener is still called.
								Message msg = handler.obtainMessage();
								msg.what = 2;
								handler.sendMessage(msg);
								post_body.clear();
							}
						};
						new Thread(r).start();
					}else{
						mAlert.cancel();
						CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state), false, false);
					}
				}
				
			}, null, 0);
		}
		return id;
	}
	
	/**
	 * Acts only during an upload: closes and drops the dialog and cancels the API request.
	 */
	public static void cancel(int id){
		if(mIsUploading){
			mIsUploading = false;
			mAlert.cancel();
			mAlert = null;
			APIManager.CancelSpecific(id);
		}
	}
	
	/**
	 * Uploads a full-size image with no dialog and type UNKONW, sending id as the logo field; the
	 * response is only printed.
	 */
	public static void uploadImageInBackground(final Bitmap bitmap, String id){
		final Hashtable<String, Object> post_body = new Hashtable<String, Object>();
		post_body.put("ufile", bitmap);
		post_body.put("type", String.valueOf(DiscreteManagerUtils.IMAGE_TYPE_UNKONW));
		post_body.put("logo", id);
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/image/uploadFullAvatar.json?&auth_token=", post_body, new HttpManagerListener(){

			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				System.out.println("upload Full " + httpResult.mJson);
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
		}, null, 0);
	}
	
}
