/*
 * A DiscreteManager subclass that fetches images and keeps a static in-memory cache. DoTask either
 * downloads a remote URL through HttpManager into a disk file named by GetKeyForURL, or decodes an
 * already stored or local file on a new thread and hands the bitmap back through a Handler.
 * DiscreteFinished caches successful results and GetDiscrete reads that cache. The cache drops its
 * oldest entries first and is bounded by total pixel count rather than by entry count.
 */
package util.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import me.app.MyApplication;

import org.apache.http.HttpStatus;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ImageDownloadManager extends DiscreteManager {	
	HttpManager mHttpManager = new HttpManager(5);
	private static int mImageArea = 0;
	/**
	 * Pixel budget of 1,048,576; a 640x480 image uses 307,200 of it.
	 */
	private static final int MAX_IMAGE_AREA = (1 << 20);
	
	/**
	 * Keys and values are parallel vectors kept in step by index, oldest first.
	 */
	private static Vector<String> mImageKeys = new Vector<String>();
	private static Vector<Bitmap> mImageValues = new Vector<Bitmap>();
	
	/**
	 * File-load tasks in flight, by id; removing an entry both stops delivery of its result and
	 * ends IsDoingTask for it.
	 */
	private Dictionary<Integer, Runnable> mLoadFile = new Hashtable<Integer, Runnable>();
	
	protected Bitmap GetDiscrete(String key){
		return GetCacheImageFormMemory(key);
	}
	
	protected Object DiscreteFinished(String key, HttpResult httpResult, int state){
		Object image = null;
		if(state == HttpStatus.SC_OK && httpResult.mJson != null){
			CacheImageInMemory(key, (Bitmap)httpResult.mJson);
			image = httpResult.mJson;
		}
		return image;
	}

	@Override
	protected boolean CanDo() {
		return mHttpManager.HasFreeConnection();
	}
	
	/**
	 * The HTTP manager is nulled, so this instance must not take further tasks.
	 */
	public void recyle(){
		super.recyle();
		mHttpManager.recyle();
		mHttpManager = null;
	}

	/**
	 * Disk file name for a URL: the MD5 of the full URL plus its suffix, so each width variant
	 * gets its own file.
	 */
	public static String GetKeyForURL(String url){
		String re = null;
		if(url != null){
			re = MD5.getMD5(url) + "." + GetSuffix(url);
		}
		return re;
	}
	
	/**
	 * Recycles every cached bitmap, so bitmaps handed out earlier become unusable.
	 */
	public void ClearImageCache(){
		mImageKeys.clear();
		Iterator<Bitmap> it = mImageValues.iterator();
		while(it.hasNext()){
			Bitmap image = it.next();
			if(!image.isRecycled()){
				image.recycle();
			}
		}
		mImageValues.clear();
		mImageArea = 0;
	}
	
	public static String GetSuffix(String url){
		if(url != null){
			int index = url.indexOf('?');
			if(index == -1){
				index = url.length();
			}else{
				index = index - 1;
			}
			
			int point_index = url.lastIndexOf('.', index);
			if(point_index >= 0){
				int folder_index = url.lastIndexOf('/', index);
				if(folder_index > point_index){
					return "bin";
				}else{
					return url.substring(point_index + 1, index);
				}
			}else{
				return "bin";
			}
		}
		return "bin";
	}

	public static boolean IsFileExist(String filePath){
		return MyApplication.mFileManager.GetImageFileUtil().IsExist(filePath);
	}
	
	@Override
	protected int DoTask(final String url, final HttpManagerListener listener, final AsyncTaskTransit transit) {
		// A remote URL whose key file is already on disk is read from that file instead of
		// downloaded.
		boolean remote = url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"));
		final String path = remote ? GetKeyForURL(url) : url;
		if(remote && !IsFileExist(path)){
			return mHttpManager.downloadImage(url, listener, transit, 0, GetKeyForURL(url));
		}else{
			final int task = utils.generateUniqueID();
			final AsyncTaskTransit _transit = new AsyncTaskTransit(transit);
			// A no-argument Handler binds to the calling thread's looper, so the listener runs
			// there. A task missing from mLoadFile was cancelled, and its result is dropped.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Runnable r = mLoadFile.get(msg.what);
					if(r != null){
						HttpResult httpResult = new HttpResult();
						httpResult.mJson = msg.obj;
						listener.httpFinished(null, httpResult, _transit, HttpStatus.SC_OK);
						mLoadFile.remove(msg.what);
					}
				}
			};
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
		            try {
		            	InputStream in = MyApplication.mFileManager.GetImageFileUtil().ReadAsInputStream(path);
		                BitmapFactory.Options op = new BitmapFactory.Options();
		                // RGB_565 halves memory per pixel compared with ARGB_8888.
		                op.inPreferredConfig = Bitmap.Config.RGB_565;
		                op.inPurgeable = true;
		                op.inInputShareable = true;
		                bitmap = BitmapFactory.decodeStream(in, null, op);
		                in.close();
		            } catch (Exception e) {
		            } catch (OutOfMemoryError e) {
		                e.printStackTrace();
		                bitmap = null;
		            }
		            // An unreadable or undecodable file is deleted so the next request downloads
		            // it again; the null result is still delivered.
		            if(bitmap == null){
						MyApplication.mFileManager.GetImageFileUtil().DeleteFile(path);
		            }
		            Message msg = handler.obtainMessage();
					msg.obj = bitmap;
					msg.what = task;
					handler.sendMessage(msg);
				}
			};
			
			mLoadFile.put(task, r);
			new Thread(r).start();
			return task;
		}
	}

	@Override
	protected void CancelTask(int task) {
		Runnable r = mLoadFile.get(task);
		if(r != null){
			mLoadFile.remove(task);
		}else{
			mHttpManager.cancelSpecify(task);
		}
	}

	@Override
	protected boolean IsDoingTask(int task) {
		Runnable r = mLoadFile.get(task);
		return r!=null ? true : mHttpManager.IsConnecttion(task);
	}
	
	/**
	 * Evicts the oldest entries until the new image fits or the cache is empty, then appends it,
	 * or replaces the bitmap under an existing key.
	 */
	public static void CacheImageInMemory(String full, Bitmap image){
		if(full != null && image != null){
			int size = image.getWidth() * image.getHeight();
			while((mImageArea + size) > MAX_IMAGE_AREA && mImageKeys.size() != 0){
				Bitmap a_image = mImageValues.elementAt(0);
				int a_size = a_image.getWidth() * a_image.getHeight();
				mImageArea -= a_size;
				mImageValues.removeElementAt(0);
				mImageKeys.removeElementAt(0);
			}
			
			int index = mImageKeys.indexOf(full);
			if(index == -1){
				mImageKeys.addElement(full);
				mImageValues.addElement(image);
			}else{
				mImageValues.setElementAt(image, index);
			}
			
			mImageArea += size;
		}
	}
	
	private static Bitmap GetCacheImageFormMemory(String full){
		int index = mImageKeys.indexOf(full);
		return index == -1 ? null : mImageValues.elementAt(index);
	}

}
