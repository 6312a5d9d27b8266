/*
 * Performs one HTTP GET or POST as a Runnable and reports progress and completion back through a
 * static Handler. run picks get or post, and each one builds an HttpRequestBase in mConnection and
 * applies mHeader. ReadRequest then executes the request, reads the body, saves it if asked,
 * parses it as JSON or decodes it as a bitmap, and queues a completion record. Results are left in
 * the public fields mData and mJson for the caller to read once finished fires. Each message type
 * has a static Vector of ListenerCache records that the handler takes from the front, oldest
 * first.
 */
package util.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import me.app.MyApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import util.misc.JsonUtils;

public class ConnectionAdapter implements Runnable {
	/**
	 * Replaced on every getHttpClient call, so it holds only the most recently built client.
	 */
	private static HttpClient mHttpClient;
	
	/**
	 * Builds a new client on each call instead of reusing mHttpClient. It uses HTTP/1.1 with UTF-8
	 * content, waits 3 s for a pooled connection, 30 s to connect and 62 s (30000+32000 ms) for
	 * socket reads, and registers only the plain http scheme on port 80.
	 */
	public static synchronized HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        ConnManagerParams.setTimeout(params, 3000);
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, 30000+32000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        mHttpClient = new DefaultHttpClient(conMgr, params);
		ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Only mobile connections touch the proxy setting. There the system default proxy is used
		// when one is set and cleared otherwise; on other network types the new client has no
		// proxy parameter.
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if (host != null && port != -1) {
				HttpHost httpHost=new HttpHost(host, port);
				mHttpClient.getParams().setParameter("http.route.default-proxy",httpHost);
			} else {
				mHttpClient.getParams().setParameter("http.route.default-proxy",null);
			}
		}
        
        return mHttpClient;
	}

	
	public String mUrl;//url
	public Dictionary<String,Object> mPostBody;//post数据
	public boolean m_bPost;
	Http.HttpListener mListener;//监听器
	public boolean m_bJson;//是否解析成json对象
	public boolean m_bImage;//是否解析图片
	/**
	 * When set, the request asks for identity encoding and the body is passed through unCompress
	 * after reading.
	 */
	public boolean m_bLzma;
	/**
	 * Parsed result: a JSON value when m_bJson is set, or a Bitmap when only m_bImage is set.
	 */
	public Object mJson;
	/**
	 * Raw response body, set only when the status is HTTP_OK.
	 */
	public byte[] mData;
	/**
	 * In post, selects a multipart body; otherwise the body is sent as URL-encoded form fields.
	 */
	public boolean m_bMultipary;
	/**
	 * When not null, the raw body is also written to the image file store under this key.
	 */
	public String mDownloadKey;
	
	/**
	 * Extra request headers applied by updateHeader; null means none.
	 */
	public Dictionary<String,String> mHeader;
		
	/**
	 * get方式请求
	 */
	private void get(){
		// Accept-Encoding is set before updateHeader, so an entry of the same name in mHeader
		// replaces it. mConnection must be assigned first, because updateHeader writes into it.
		HttpGet httpGet=new HttpGet(mUrl);
		if(m_bLzma)
			httpGet.setHeader("Accept-Encoding", "identity");
		mConnection = httpGet;
		updateHeader();
		ReadRequest();
	}
	
	/**
	 * The request in flight; ReadRequest and stop abort it.
	 */
	private HttpRequestBase mConnection;
	
	/**
	 * Builds a POST in mConnection with a body from mPostBody, then sends it through ReadRequest.
	 * Any exception thrown while building the body is reported as code -15 through the completion
	 * queue, so the listener still gets finished.
	 */
	private void post(){
		HttpPost httpPost=new HttpPost(mUrl);
		if(m_bLzma)
			httpPost.setHeader("Accept-Encoding", "identity");
		mConnection=httpPost;
        updateHeader();
        
		if(MyApplication.isDebug())System.out.println("post_body : "+mPostBody);

		try {
			// Each value becomes one part chosen by its runtime type. A String is sent as UTF-8
			// text, a Bitmap or a PostBodyEntity's bitmap as a JPEG at quality 80, a byte[] as-is,
			// and a File is read whole into memory and named tmp.amr. Values of any other type are
			// left out without notice.
			if(m_bMultipary){
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Enumeration<String> enumeration=mPostBody.keys();
				while(enumeration.hasMoreElements()){
					String key=enumeration.nextElement();
					Object value=mPostBody.get(key);
					if(value instanceof String){
						String text=String.valueOf(value);
						reqEntity.addPart(key, new ByteArrayBody(
								text.getBytes("UTF-8"), "text/plain" , null));
					}else if(value instanceof Bitmap){
						ByteArrayOutputStream bos=new ByteArrayOutputStream();
						((Bitmap) value).compress(Bitmap.CompressFormat.JPEG,80,bos);
						byte[] data=bos.toByteArray();
						bos.close();

						reqEntity.addPart(key, new ByteArrayBody(data, "temp.jpg"));
					}else if(value instanceof PostBodyEntity){
						PostBodyEntity entity=(PostBodyEntity)value;
						ByteArrayOutputStream bos=new ByteArrayOutputStream();
						entity.mBitmap.compress(Bitmap.CompressFormat.JPEG,80,bos);
						byte[] data=bos.toByteArray();
						bos.close();

						reqEntity.addPart(key,new ByteArrayBody(data,entity.mFileName));
					}else if(value instanceof byte[]){
						reqEntity.addPart(key, new ByteArrayBody(
								(byte[]) value, "text/plain" , null));
					}else if(value instanceof File){
						FileInputStream fis=new FileInputStream((File)value);
						ByteArrayOutputStream out=new ByteArrayOutputStream();
						while(true){
							byte[] buffer=new byte[4096];
							int len=fis.read(buffer);
							if(len==-1)break;
							out.write(buffer,0,len);
						}
						fis.close();
						reqEntity.addPart(key, new ByteArrayBody(
								out.toByteArray(), "tmp.amr"));
					}
				}
				httpPost.setEntity(reqEntity);
			}else{
				// Every value goes through objectToString, so values other than String and byte[]
				// are sent as empty strings.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Enumeration<String> enumeration=mPostBody.keys();
				while(enumeration.hasMoreElements()){
					String key=enumeration.nextElement();
					Object value=mPostBody.get(key);
					params.add(new BasicNameValuePair(key,objectToString(value)));
				}
				HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");
				httpPost.setEntity(entity);
			}
			ReadRequest();
		} catch (Exception e) {
			e.printStackTrace();
			
			ListenerCache cache=new ListenerCache();
			cache.listener=mListener;
			cache.arg1=-15;
			mCompeleteListenerCache.add(cache);
			mHandler.sendEmptyMessage(COMPELETE);
		}
	}
	
	/**
	 * Returns a String unchanged, a byte array as lowercase hex inside angle brackets with a space
	 * before every fourth byte, and an empty string for anything else, including null. Example:
	 * bytes 01 AB 00 FF 10 give "<01ab00ff 10>".
	 */
	public final static String objectToString(Object value){
		String ret;
		if(value instanceof String){
			ret = (String)value;
		}else if(value instanceof byte[]){
			ret="<";
			for(int i=0;i<((byte[])value).length;i++){
				if(i%4==0&&i!=0)
					ret+=" ";
				int v=((byte[])value)[i];
				// Masks the value to 0..255 so that negative Java bytes print as two hex digits;
				// for example (byte)-85 becomes 171, giving t=10 and then 11, printed as "ab".
				v&=0xff;
				int t=v/16;
				if(t<10)
					ret+=(char)(t+'0');
				else
					ret+=(char)(t+'a'-10);
				t=v%16;
				if(t<10)
					ret+=(char)(t+'0');
				else
					ret+=(char)(t+'a'-10);
			}
			ret+=">";
		}else{
			ret = "";
		}
		return ret;
	}
	
	/**
	 * 解压缩（未实现，总是返回 null）
	 */
	private static final byte[] unCompress(byte[] in) {
		return null;
	}

	/**
	 * 发出请求
	 */
	private void ReadRequest(){
		if(MyApplication.isDebug()){
		}
		Log.d("url", "url="+mUrl);
		
		// code starts at -100 and ends as the HTTP status or a negative failure code: -10 for an
		// exception, -11 for out of memory, -12 or -13 if closing a stream fails, and -14 if abort
		// fails. A later failure overwrites an earlier code.
		HttpClient httpclient=getHttpClient();
		int code = -100;
		ByteArrayOutputStream out=null;
		InputStream instream=null;
		try{
            HttpResponse httpResponse = httpclient.execute(mConnection);
            code = httpResponse.getStatusLine().getStatusCode();
		
            HttpEntity entity=httpResponse.getEntity();
            instream=entity.getContent();
            // The body is read and parsed only for HTTP_OK. Any other status is reported with
            // empty data.
            if(code==HttpManager.HTTP_OK){
            	// Negative when the server sends no length, and that value is then passed on as
            	// the total in every progress report.
            	long length=entity.getContentLength();
            	out = new ByteArrayOutputStream();
            	byte[] tmp = new byte[2048];
            	int l, readed = 0;
            	while ((l = instream.read(tmp)) != -1) {
            		out.write(tmp, 0, l);
            		readed += l;
            		// Queues one progress record and one message per read of up to 2048 bytes; the
            		// handler removes one record per message, so the queue and the messages stay
            		// in step.
            		ListenerCache cache=new ListenerCache();
            		cache.listener=mListener;
            		cache.arg1=readed;
            		cache.arg2=(int)length;
            		mDownloadListenerCache.add(cache);
            		mHandler.sendEmptyMessage(DOWNLOAD_PROGRESS);
            	}
            	mData=out.toByteArray();
            	// The unCompress result replaces mData before it is saved or parsed.
            	if(m_bLzma)
            		mData=unCompress(mData);
            	if(mDownloadKey!=null){
            		MyApplication.mFileManager.GetImageFileUtil().WriteToFile(mDownloadKey,mData);
            	}
            	// JSON parsing takes precedence when both m_bJson and m_bImage are set.
            	if(m_bJson){
            		mJson = JsonUtils.Parse(mData);
            	}else if(m_bImage){
            		// If decoding throws, the cached file for mDownloadKey is deleted; on out of
            		// memory mJson is set to null.
            		try{
            			mJson = BitmapFactory.decodeByteArray(mData, 0, mData.length);
            		}catch(Exception e) {
            			MyApplication.mFileManager.GetImageFileUtil().DeleteFile(mDownloadKey);
            		}catch(OutOfMemoryError e) {
            			mJson=null;
            		}
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	code=-10;
		}catch(OutOfMemoryError e) {
        	code=-11;
		}
		// Streams are closed and the request aborted after both success and failure, before
		// completion is reported.
		if(out!=null){
			try {
				out.close();
			} catch (Exception e) {
				code=-12;
			}
		}
		if(instream!=null){
			try {
				instream.close();
			} catch (Exception e) {
				code=-13;
			}
		}
        try{
        	mConnection.abort();
        }catch(Exception e){
        	code=-14;
        }

		// Posted after this request's progress messages, so the handler delivers finished after
		// them.
		ListenerCache cache=new ListenerCache();
		cache.arg1=code;
		cache.listener=mListener;
		mCompeleteListenerCache.add(cache);
		mHandler.sendEmptyMessage(COMPELETE);
	}
	
	/**
	 * Entry point when scheduled on an executor; m_bPost, mUrl and, for a POST, mPostBody must be
	 * set beforehand.
	 */
	public void run(){
		if(m_bPost)
			post();
		else
			get();
	}

	/**
	 * Carries a listener and its arguments from the worker thread to the Handler: a position and a
	 * total for progress, or the completion code in arg1.
	 */
	private class ListenerCache{
		Http.HttpListener listener;
		int arg1,arg2;
	}
	/**
	 * Each message type has its own static queue shared by every adapter; a message only signals
	 * that its queue holds a record, and the handler removes the oldest one.
	 */
	final static int UPLOAD_PROGRESS=1;
	protected final static Vector<ListenerCache> mUploadListenerCache=new Vector<ListenerCache>();
	final static int DOWNLOAD_PROGRESS=2;
	protected final static Vector<ListenerCache> mDownloadListenerCache=new Vector<ListenerCache>();
	final static int COMPELETE=3;
	protected final static Vector<ListenerCache> mCompeleteListenerCache=new Vector<ListenerCache>();
	/**
	 * Built with the no-argument constructor during class initialisation, so it binds to the
	 * Looper of the thread that first loads this class, and every listener callback runs on that
	 * thread.
	 */
	protected final static Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ListenerCache cache = null;
			switch(msg.what){
			case UPLOAD_PROGRESS:
				if(mUploadListenerCache.size()>0)
					cache=mUploadListenerCache.remove(0);
				// Records queued after stop carry a null listener and are consumed here without a
				// callback.
				if(cache!=null&&cache.listener!=null)
					cache.listener.upload_progress(cache.arg1,cache.arg2);
				break;
			case DOWNLOAD_PROGRESS:
				if(mDownloadListenerCache.size()>0)
					cache=mDownloadListenerCache.remove(0);
				if(cache!=null&&cache.listener!=null)
					cache.listener.download_progress(cache.arg1,cache.arg2);
				break;
			case COMPELETE:
				if(mCompeleteListenerCache.size()>0)
					cache=mCompeleteListenerCache.remove(0);
				if(cache!=null&&cache.listener!=null)
					cache.listener.finished(cache.arg1);				
				break;
			}
		}
	};
	
	
	/**
	 * Clears the listener so that records queued afterwards carry none, then aborts the request,
	 * which makes a blocking execute or read fail on the worker thread. Abort errors, including a
	 * null mConnection before a request is built, are ignored.
	 */
	protected synchronized void stop(){
		mListener=null;
		try{
			mConnection.abort();
		}catch(Exception e){}
	}
	
	/**
	 * 请求头信息更新
	 */
	void updateHeader(){
		// Copies each mHeader entry onto mConnection with setHeader, replacing any earlier header
		// of the same name.
		if(mHeader!=null){
			Enumeration<String> enumeration=mHeader.keys();
			while(enumeration.hasMoreElements()){
				String key=enumeration.nextElement();
				String value=mHeader.get(key);
				mConnection.setHeader(key,value);
			}
		}
	}
}
