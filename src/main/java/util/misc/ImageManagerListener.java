/*
 * Callback contract for image work: completion with the bitmap, position, id and return code, plus
 * download and upload progress against a total size.
 */
package util.misc;

import android.graphics.Bitmap;

public interface ImageManagerListener {
	//下载完成时的回调
	public abstract void ImageFinished(DiscreteManager queue, Bitmap response, int current_pos, Object id, int returnCode);
	//文件下载时的回调,文件总大小和当前进度
	public void ImageDownloadProgress(DiscreteManager dm, int discreteID, Object id, int current_pos, int total_size);
	
	//上传进度回调
	public void ImageUploadProgress(DiscreteManager dm, int discreteID, Object id, int current_pos, int total_size);
}
