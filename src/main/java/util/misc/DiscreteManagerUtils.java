/*
 * Static helpers that turn an image URL and a wanted size into a width-specific variant URL, look
 * that variant up in the memory cache of one shared ImageDownloadManager, and schedule a download
 * when it is missing. Requests with a negative width are parked in mWaittingWidth until
 * WidthGenerated supplies the size, so DownloadURL and WidthGenerated are paired by the task id
 * written to phandle[0]. Both Cancel overloads clear parked requests as well as running tasks. The
 * remaining helpers capture, compress or save bitmaps.
 */
package util.misc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import me.app.MyApplication;
import me.data.Data;

public class DiscreteManagerUtils {
	
	public static final int IMAGE_TYPE_UNKONW = 0;
	public static final int IMAGE_TYPE_IMAGE = 1;
	public static final int IMAGE_TYPE_LOGO = 2;
	public static final int IMAGE_TYPE_MESSAGE = 3;
	public static final int IMAGE_TYPE_MAP = 4;

	/**
	 * Allowed variant widths per type, ascending, indexed by type minus IMAGE_TYPE_IMAGE; MAP and
	 * UNKONW have no row.
	 */
	private static final int all_width[][] = {
		{50, 74, 100, 148, 160, 203, 320, 325, 406, 640, 960},	//IMAGE_TYPE_IMAGE
		{19, 35, 38, 50, 70, 83, 100, 140, 166, 320, 640, 800},	//IMAGE_TYPE_LOGO
		{200, 640, 1000},										//IMAGE_TYPE_MESSAGE
	};

	/**
	 * Returns the shared table row itself, so callers must not modify it; null for types outside
	 * IMAGE to MESSAGE.
	 */
	public static final int[] GetWidthForImageType(int image_type){
		if(image_type < IMAGE_TYPE_IMAGE || image_type > IMAGE_TYPE_MESSAGE){
			return null;
		}
		return all_width[image_type - IMAGE_TYPE_IMAGE];
	}

	/**
	 * Bisects for the smallest table width at or above width by testing whether width falls in
	 * (pre, cur] or (cur, next]. Returns -1 when width exceeds the stored image width and 0 for a
	 * non-positive width; image_type must be IMAGE, LOGO or MESSAGE. Example, IMAGE with width
	 * 150: index 5 (203) sets right to 5, index 2 (100) sets left to 2, and at index 3 the test
	 * 148 < 150 <= 160 gives 160.
	 */
	static final int math_width(int width, int image_type, int image_width){
		if(width > image_width){
			return -1;
		}
		if(width <= 0){
			return 0;
		}
		int[] widths = all_width[image_type - IMAGE_TYPE_IMAGE];
		int length = all_width[image_type - IMAGE_TYPE_IMAGE].length;
		int left = 0;
		int right = length - 1;
		int index = 0;
		int result = 0;

		index = (left + right) >> 1;
		while(index >= 0 && index < length){
			int pre = index - 1 < 0 ? 0 : widths[index - 1]; 
			int cur = widths[index];
			int next = index + 1 >= length ? 0 : widths[index + 1];
			if(pre < width && width <= cur){
				result = cur;
				break;
			}else if(cur < width && width <= next){
				result = next;
				break;
			}
			
			// When the bounds are adjacent and no bracket matched, the upper bound is taken.
			if(left == right - 1){
				result = widths[right];
				break;
			}
			
			if(width > cur){
				left = index;
			}else{
				right = index;
			}
			index = (left + right) >> 1;
		}
		return result;
	}

	public static int getImageWidth(String _full){
		int image_width = 1000;
		if(_full != null && _full.startsWith("http://")){
			int[] slashes = new int[4];
			int slash_count = 0;
			for(int i = 7; i < _full.length(); i++){
				if(_full.charAt(i) == '/'){
					if(slash_count == 4){
						slash_count++;
						break;
					}
					slashes[slash_count++] = i;
				}
			}
			if(slash_count == 4 && _full.startsWith("/_fetch/", slashes[0])){
				image_width = utils.parseInteger(_full.substring(slashes[2] + 1, slashes[3]));
			}
		}
		return image_width;
	}
	
	/**
	 * Inserts _w and the width before the last dot, so a/b.jpg with 160 becomes a/b_w160.jpg; with
	 * no dot it is appended. Null gives an empty string, and a width of 0 or -1 from math_width
	 * leaves the URL unchanged.
	 */
	public static String generateImageUrl(String url, int wantx){
		String img_url = null;
		if(url == null){
			img_url = "";
		}else if(wantx <= 0){
			img_url = url;
		}else{
			int index = url.lastIndexOf('.');
			String prefix;
			String suffix;
			if(index == -1){
				prefix = url;
				suffix = "";
			}else{
				prefix = url.substring(0, index);
				suffix = url.substring(index);
			}
			img_url = prefix + "_w" + wantx + suffix;
		}
		return img_url;
	}
	
	/**
	 * Only http, https and ftp URLs of a known type are rewritten. Maps get width and height query
	 * parameters; other types get the table width chosen against the width stored in the URL. Null
	 * stays null.
	 */
	public static String generateImageUrl(String full, int wantImgWidth, int wantImgHeight, int imageType){
		String img_url = null;
		if(full == null){
			img_url = null;
		}else if(full.startsWith("http://") || full.startsWith("https://") || full.startsWith("ftp://")){
			if(imageType != IMAGE_TYPE_UNKONW){
				if(imageType == IMAGE_TYPE_MAP){
					img_url = full + "&width=" + wantImgWidth + "&height=" + wantImgHeight; 
				}else{
					int imgWidthInFile = DiscreteManagerUtils.getImageWidth(full);
					int new_width = math_width(wantImgWidth, imageType, imgWidthInFile);
					img_url = generateImageUrl(full, new_width);
				}
			}else{
				img_url = full;
			}
		}else{
			img_url = full;
		}
		
		return img_url;
	}

	public static Bitmap GetImageFromCache(String url, int wantImgWidth, int wantImgHeight, int imageType){
		String full = generateImageUrl(url, wantImgWidth, wantImgHeight, imageType);
		return mImageTaskManager.GetDiscrete(full);
	}
	
	/**
	 * Returns any cached variant no wider than the chosen table width, trying from the widest
	 * down. A width of -1 falls back to the plain URL; a width of 0 matches no table entry, so the
	 * result is null.
	 */
	public static Bitmap GetAnyMatchedImageFormCache(String url, int wantImgWidth, int imageType){
		Bitmap image = null;
		if(imageType == IMAGE_TYPE_UNKONW){
			image = mImageTaskManager.GetDiscrete(url);
			if(image != null){
				return image;
			}
			return null;
		}else{
			int[] widths = all_width[imageType - IMAGE_TYPE_IMAGE];
			int length = widths.length;
			
			int imgWidthInFile = DiscreteManagerUtils.getImageWidth(url);
			int math_width = math_width(wantImgWidth, imageType, imgWidthInFile);
			if(math_width < 0){
				image = mImageTaskManager.GetDiscrete(url);
				if(image != null){
					return image;
				}
				return null;
			}
			
			for(int i = length - 1; i >= 0; i--){
				if(widths[i] <= math_width){
					image = mImageTaskManager.GetDiscrete(generateImageUrl(url, widths[i]));
					if(image != null){
						return image;
					}
				}
			}
			return null;
		}
	} 
	
	/**
	 * Only URLs on the CDN host tested here get width rewriting; others are fetched as given.
	 * Returns the cached bitmap at once, otherwise null after scheduling, with phandle handed on
	 * to ScheduleTask.
	 */
	static Bitmap _DownloadImage(String url, int wantImgWidth, int wantImgHeight, int imageType, DiscreteListener myListener, Object param, int[] phandle, int[] environment){
		int image_type = url.contains("cdn.example") ? imageType : IMAGE_TYPE_UNKONW;
		String full = generateImageUrl(url, wantImgWidth, wantImgHeight, image_type);
		Bitmap image = mImageTaskManager.GetDiscrete(full);
		if(image == null ){
			mImageTaskManager.ScheduleTask(full, myListener, param, environment, phandle);
		}
		return image;
	}
	
	/**
	 * A parked request waiting for its width; the environment is captured when it is parked so
	 * that environment cancellation can match it later.
	 */
	static final class Item{
		String mUrl;
		int mType;
		int[] mEnvironment;
		DiscreteListener mListener;
		Object mParam;
		int mTaskID;
	}
	
	static Vector<Item> mWaittingWidth = new Vector<Item>();

	public static Bitmap DownloadURL(String url, int wantImgWidth, int wantImgHeight, int imageType, DiscreteListener myListener, Object param, int[] phandle){
		Bitmap bitmap = null;
		if(TextUtils.isEmpty(url)){
			if(myListener != null){
				// An empty URL is reported straight away through the listener as cancelled and
				// nothing is scheduled.
				myListener.DiscreteFinished(null, null, 0, null, Data.ERROR_CANCEL);
			}
		}else{
			// A negative width with a known type defers the request: null is returned and
			// phandle[0] gets the task id that WidthGenerated and Cancel(handle) look up.
			if((wantImgWidth < 0) && (imageType != IMAGE_TYPE_UNKONW)){
				Item item = new Item();
				item.mUrl = url;
				item.mType = imageType;
				item.mListener = myListener;
				item.mParam = param;
				item.mTaskID = utils.generateUniqueID();
				item.mEnvironment = Environment.getEnvironment();
				mWaittingWidth.addElement(item);
				phandle[0] = item.mTaskID;
			}else{
				bitmap = _DownloadImage(url, wantImgWidth, wantImgHeight, imageType, myListener, param, phandle, Environment.getEnvironment());
			}
		}
		return bitmap;
	}

	/**
	 * Completes a parked request with the given size and the environment saved when it was parked,
	 * then drops it. An unknown id sets the handle to 0 and returns null.
	 */
	public static Bitmap WidthGenerated(int task_id, int img_width, int img_height, int[] phandel){
		int size = mWaittingWidth.size();
		for(int i = 0; i < size; i++){
			Item item = mWaittingWidth.elementAt(i);
			if(item.mTaskID == task_id){
				Bitmap bitmap = _DownloadImage(item.mUrl, img_width, img_height, item.mType, item.mListener, item.mParam, phandel, item.mEnvironment);
				item.mUrl = null;
				item.mListener = null;
				item.mParam = null;
				mWaittingWidth.removeElementAt(i);
				return bitmap;
			}
		}
		phandel[0] = 0;
		return null;
	}

	public int[] GetImageDownloadProgress(int handle){
		return mImageTaskManager.GetDownloadProgress(handle);
	}
	
	/**
	 * One manager serves every static method here, so cache and task state are shared by all
	 * callers.
	 */
	static ImageDownloadManager mImageTaskManager = new ImageDownloadManager();
	
	public String getImageCacheKey(String url, int wantImgWidth, int wantImgHeight, int imageType){
		String full = generateImageUrl(url, wantImgWidth, wantImgHeight, imageType);
		return ImageDownloadManager.GetKeyForURL(full);
	}
	
	/**
	 * Removes each parked item whose environment matches the mask; a parked item with a null
	 * environment matches any mask. Stepping i and size back after a removal keeps the element
	 * that shifts into slot i from being skipped.
	 */
	public static void Cancel(int[] environment){
		int size = mWaittingWidth.size();
		for(int i = 0; i < size; i++){
			Item item = mWaittingWidth.elementAt(i);
			if(Environment.CheckEnvironment(item.mEnvironment, environment)){
				System.out.println("image cancel " + i + " " + item.mUrl);
				item.mUrl = null;
				item.mListener = null;
				item.mParam = null;
				mWaittingWidth.removeElementAt(i);
				--i;
				--size;
			}
		}
		mImageTaskManager.Cancel(environment);
	}
	
	/**
	 * A handle found among parked items is removed without asking the download manager; otherwise
	 * the running task is cancelled.
	 */
	public static void Cancel(int handle){
		int size = mWaittingWidth.size();
		for(int i = 0; i < size; i++){
			Item item = mWaittingWidth.elementAt(i);
			if(item.mTaskID == handle){
				item.mUrl = null;
				item.mListener = null;
				item.mParam = null;
				mWaittingWidth.removeElementAt(i);
				return;
			}
		}
		mImageTaskManager.Cancel(handle);
	}

	/**
	 * Copies the window's decor view drawing cache; any exception or out-of-memory error yields
	 * null.
	 */
	public static Bitmap GetCurrentScreenImage(Activity context) {
		Bitmap bitmap = null;
		try {
			Window window = context.getWindow();
			Display display = window.getWindowManager().getDefaultDisplay();
			int w = display.getWidth();
			int h = display.getHeight();

			View content = window.getDecorView();
			content.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(content.getDrawingCache());
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}

	/**
	 * Round-trips the bitmap through JPEG at quality 5; null or recycled input returns null. The
	 * result is only weakly held, so callers must take a strong reference before the next
	 * collection.
	 */
	public static WeakReference<Bitmap> compressImage(Bitmap image) {
        WeakReference<Bitmap> wekBitmap = null;
        if (null == image || image.isRecycled()){
            return wekBitmap;
        }
        
        ByteArrayOutputStream baos = null;  
        ByteArrayInputStream isBm = null; 
        try {  
            baos = new ByteArrayOutputStream();  
            //质量压缩，把压缩后的数据存放到baos中（0－100）  
            image.compress(Bitmap.CompressFormat.JPEG, 5, baos);
            //把压缩后的数据baos存放到ByteArrayInputStream中  
            isBm = new ByteArrayInputStream(baos.toByteArray());  
            //把ByteArrayInputStream数据生成图片  
            wekBitmap = new WeakReference<Bitmap>(BitmapFactory.decodeStream(isBm, null, null));
            
            baos.reset();
            baos.close(); 
            isBm.close();
        } catch (IOException e) {  
            e.printStackTrace();  
        }
        
        return wekBitmap;
	}
	
	/**
	 * Writes PNG at quality 100 and shows a toast on success; null or recycled images are ignored
	 * and write failures are only printed.
	 */
	public static void saveBitmap(Bitmap image, String path) {
        if (null == image || image.isRecycled()){
        }else{
            try {
                FileOutputStream out = new FileOutputStream(path);
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                Toast.makeText(MyApplication.mInstance, "saved", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	public static void uploadCropScreenImage(Activity context) {

	}

}
