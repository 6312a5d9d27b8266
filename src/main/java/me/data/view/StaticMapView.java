/*
 * Shows a static map image for one coordinate. setCoordinate builds the request URL and clears the
 * loader thread, and requestLayout leads to onLayout, which appends the view's size once it is
 * known and starts a background thread. run() reads the image from the file cache under a key made
 * from the URL, or else downloads it, caches the bytes and decodes them. The bitmap field is
 * written by that thread and read on the UI thread: the loader posts an invalidate when a bitmap
 * is ready, and onDraw paints it at the top-left or asks for another layout.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.app.MyApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import util.misc.ImageDownloadManager;
import util.network.ConnectionAdapter;

public class StaticMapView extends ImageView implements Runnable{
	/**
	 * Written by the loader thread and read by onDraw; recycle() frees it but leaves the reference
	 * in place.
	 */
	private Bitmap mMapBitmap =null;
	private String mMapUrl=null;
	/**
	 * Non-null from the start of a load until setCoordinate clears it, even after the thread has
	 * ended.
	 */
	private Thread mBitmapThread =null;
	
	public StaticMapView(Context context){
		super(context);
	}
	public StaticMapView(Context context , AttributeSet attrs){
		super(context,attrs);
	}
	public StaticMapView(Context context , AttributeSet attrs,int deStyle){
		super(context,attrs,deStyle);
	}
	
	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// A load needs a known size to append, a URL, no load started for this coordinate, and no
		// bitmap that can still be drawn.
		if(getWidth()!=0 && getHeight()!=0 && !TextUtils.isEmpty(mMapUrl) && mBitmapThread ==null && (mMapBitmap ==null || mMapBitmap.isRecycled())){
			// For example, a 300 by 200 view appends "&width=300&height=228".
			mMapUrl+="&width="+getWidth()+"&height="+(getHeight()+28);
			// One load per coordinate: later layouts, while it runs or after it failed, start no
			// other and append no size again; setCoordinate allows the next.
			mBitmapThread = new Thread(this);
			mBitmapThread.start();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(mMapBitmap != null && mMapBitmap.isRecycled() ==false){
			canvas.drawBitmap(mMapBitmap, 0, 0,new Paint());
		}else{
			// Gives onLayout another chance to start a load; once the thread field is set, this
			// layout starts nothing.
			requestLayout();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setCoordinate(double latitude,double longtitude,int zoom){
		// Coordinates below 1 in either axis are ignored, and the previous URL and bitmap stay.
		if(latitude<1 || longtitude<1)return;
		// Degrees become integer microdegrees, e.g. 30.5 becomes 30500000.
		GeoPoint obj= new GeoPoint((int)(latitude*1E6),(int)(longtitude *1E6));
		obj = CoordinateConvert.fromGcjToBaidu(obj);
		obj = CoordinateConvert.bundleDecode(obj);
		// The URL puts longitude before latitude, both converted back to degrees.
		mMapUrl = "http://api.map.baidu.com/staticimage?center="+obj.getLongitudeE6()/1E6+","+obj.getLatitudeE6()/1E6;
		mMapUrl+="&zoom="+String.valueOf(zoom);
		// Clearing the field lets the next layout start a load for the new URL; a thread that is
		// already running is not stopped.
		mBitmapThread =null;
		requestLayout();
	}
	@Override
	public void run() {
		// Read once: recycle() or setCoordinate() on the UI thread may change the field meanwhile.
		String url = mMapUrl;
		if(!TextUtils.isEmpty(url)){
			// The key comes from the full URL including the size, so each size of the same map is
			// cached separately.
			String _path =  ImageDownloadManager.GetKeyForURL(url);
			InputStream in;
			if(ImageDownloadManager.IsFileExist(_path)){
				try {
					in = MyApplication.mFileManager.GetImageFileUtil().ReadAsInputStream(_path);
					mMapBitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					mMapBitmap =null;
				}catch(OutOfMemoryError e){
					mMapBitmap =null;
				}
				if(mMapBitmap !=null){
					postInvalidate();
					return;
				}else{
					// A cached file that failed to decode is deleted, so the download below writes
					// it again.
					MyApplication.mFileManager.GetImageFileUtil().DeleteFile(_path);
				}
			}
			if(mMapBitmap ==null || mMapBitmap.isRecycled()){
				downloadImage(url);
				if(mMapBitmap!=null){
					postInvalidate();
				}
			}
		}
	}
	
	public void recycle(){
		mMapUrl =null;
		if(mMapBitmap!=null && mMapBitmap.isRecycled() ==false){
			mMapBitmap.recycle();
		}
	}
	
	/**
	 * Reads the whole response body into memory, writes it to the cache under the URL's key and
	 * then decodes it. A status other than 200 leaves the bitmap unchanged. Errors are printed or
	 * dropped, and the streams and the request are closed on every path.
	 */
	private void downloadImage(String url) {
		HttpGet httpGet =  new HttpGet(url);
		HttpClient httpclient = ConnectionAdapter.getHttpClient();
		int successfull;
		HttpResponse httpResponse;
		HttpEntity mHttpEntity;
		InputStream instream =null;
		ByteArrayOutputStream out =null;
		

		try {
			httpResponse = httpclient.execute(httpGet);
			successfull = httpResponse.getStatusLine().getStatusCode();
			mHttpEntity = httpResponse.getEntity();
			instream = mHttpEntity.getContent();
			if(successfull == HttpStatus.SC_OK){
				int totalsize = (int) mHttpEntity.getContentLength();
				//数据缓存
				int readed = 0;
				out = new ByteArrayOutputStream();
				byte [] mData;
				byte [] tmp = new byte[2048];
				while(true){
					int l = instream.read(tmp);
					if (l == -1) break;
					out.write(tmp, 0, l);
					readed+=l;
				}
				mData = out.toByteArray();
				// Writing comes before decoding. A decode that throws deletes the file, and a null
				// decode leaves a file that the next cache read deletes.
				MyApplication.mFileManager.GetImageFileUtil().WriteToFile(ImageDownloadManager.GetKeyForURL(url), mData);
				{
					try{
						mMapBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
					}catch(Exception e){
						MyApplication.mFileManager.GetImageFileUtil().DeleteFile(ImageDownloadManager.GetKeyForURL(url));
					}catch(OutOfMemoryError e){
						mMapBitmap =null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			mMapBitmap=null;
		}
		if(out!=null){
			try{out.close();}catch(Exception e){};	
		}
		if(instream!=null){
			try{instream.close();}catch(Exception e){};	
		}
		try{
			// Aborting the request releases its connection whether or not the download succeeded.
			httpGet.abort();
		}catch(Exception e){};
	}
}
