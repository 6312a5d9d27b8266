/*
 * Builds webpage share requests (link, title, description, thumbnail) and sends them through the
 * IWXAPI created by registerApp, which must run before any share call because every send path goes
 * through getWXApi(). sendToWX first looks for the thumbnail in the local image cache. On a miss
 * it hands off to a WXDownLoadImageTask, which downloads the image behind a loading dialog and
 * sends once it arrives. Both sendToWX and the task record each sent share in the static cache
 * list. shareFinish takes the newest recorded item, reports the result to that item's requestUrl
 * with a status parameter, and drops it; shareToWX sends without recording anything.
 */
package util.fs;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import me.data.Common;
import me.data.view.LoadingDialog;

import util.misc.CustomToast;
import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class WXUtils {

	/**
	 * Passed both when the API object is created and on every registerApp call.
	 */
	private static final String APP_ID = "YOUR_WX_APP_ID";

	/**
	 * Shared by every share method; stays null until registerApp is first called.
	 */
	private static IWXAPI mAPI;

	/**
	 * Creates the API only on the first call, using that call's Context; later calls reuse it but
	 * register the app id again each time.
	 */
	public static void registerApp(Context context) {
		if (mAPI == null)
			mAPI = WXAPIFactory.createWXAPI(context, APP_ID, true);
		// 将该app注册到微信
		mAPI.registerApp(APP_ID);
	}

	public static IWXAPI getWXApi() {
		return mAPI;
	}

	/**
	 * The cache is typed with this base class, but shareFinish casts entries to WXShareFinalItem,
	 * and only that subclass is ever added.
	 */
	public static class WXShareItem {
		String url;
		String article;
		long commodityId;
		long medal_id = -1;
		boolean isSession;
	}

	/**
	 * Adds the callback address and id that shareFinish appends to its result report.
	 */
	public static class WXShareFinalItem extends WXShareItem {
		String requestUrl;
		String id;
	}

	/**
	 * Records nothing in cache, so a later shareFinish reports only shares queued by sendToWX or
	 * the download task.
	 */
	public static void shareToWX(String targetUrl, String title,
			String article, boolean isSession, Bitmap img) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = targetUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		msg.description = article;
		msg.setThumbImage(img);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current milliseconds as the transaction id; two requests built in the same millisecond
		// get the same value.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A session share goes to a chat. A timeline share needs the client's supported API level
		// above the fixed threshold; otherwise a toast is shown and nothing is sent.
		if (isSession) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			if (WXUtils.getWXApi().getWXAppSupportAPI() <= 0x21020001) {
				CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
				return;
			}
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		// 调用api接口发送数据到微信
		WXUtils.getWXApi().sendReq(req);
	}

	/**
	 * Shares sent and awaiting a result, newest last. It is null when nothing is pending, created
	 * on the first add, and set back to null by shareFinish once emptied.
	 */
	static ArrayList<WXShareItem> cache = null;

	/**
	 * Same request as shareToWX, but the thumbnail comes from imgUrl, and the share is recorded in
	 * cache for shareFinish to report.
	 */
	public static void sendToWX(String requestUrl, String targetUrl,
			String title, String article, String imgUrl, String id,
			boolean isSession, Context context) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = targetUrl;

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		msg.description = article;

		Bitmap bmp = null;
		// With a null or empty imgUrl the message is sent with a null thumbnail and no download.
		if(!TextUtils.isEmpty(imgUrl)) {
			// Tries a cached image-type entry at size 200 first, then a logo-type entry.
			bmp = DiscreteManagerUtils.GetAnyMatchedImageFormCache(imgUrl, 200, DiscreteManagerUtils.IMAGE_TYPE_IMAGE);
			if (bmp == null)
				bmp = DiscreteManagerUtils.GetAnyMatchedImageFormCache(imgUrl, 200, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
	
			// On a cache miss the task sends asynchronously and records the item itself, so this
			// method returns without recording.
			if (bmp == null) {
				WXDownLoadImageTask task = new WXDownLoadImageTask();
				task.sendToWx(context, requestUrl, title, targetUrl, article, id, isSession, imgUrl);
				return;
			}
	
			// The cached bitmap is passed through compressImage, and the result's get() becomes
			// the thumbnail.
			if (bmp != null)
				bmp = DiscreteManagerUtils.compressImage(bmp).get();
		}
		
		msg.setThumbImage(bmp);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if (isSession) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			if (WXUtils.getWXApi().getWXAppSupportAPI() <= 0x21020001) {
				CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
				return;
			}
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		// 调用api接口发送数据到微信
		WXUtils.getWXApi().sendReq(req);

		// Reached only after sendReq, since the unsupported-timeline branch returns earlier;
		// shares that were never sent get no cache entry.
		WXShareFinalItem item = new WXShareFinalItem();
		item.url = targetUrl;
		item.article = article;
		item.isSession = isSession;
		item.id = id;
		item.requestUrl = requestUrl;
		if (cache == null)
			cache = new ArrayList<WXUtils.WXShareItem>();
		cache.add(item);
	}

	/**
	 * Keeps one share's parameters between sendToWx and the asynchronous DiscreteFinished
	 * callback, so each download needs its own instance.
	 */
	static public class WXDownLoadImageTask implements DiscreteListener {

		/**
		 * Download handle that DiscreteFinished compares against; the timeout sets it to 0 so a
		 * late completion with the old handle fails the match.
		 */
		int handle;
		LoadingDialog loading;

		private String requestUrl;
		private String title;
		private String source;
		private String article;
		private String idStr;
		private boolean isSession;

		public void sendToWx(Context context, String _requestUrl, String _title, String _source, String _article,
				String _idStr, boolean _isSession, String imgUrl) {
			
			this.requestUrl = _requestUrl;
			this.title = _title;
			this.source = _source;
			this.article = _article;
			this.idStr = _idStr;
			this.isSession = _isSession;

			// One-element array that receives the download handle as an out-parameter.
			int[] handleOut = new int[1];

			// Either returns the bitmap at once, which is shared synchronously, or returns null
			// and reports completion later through this listener.
			Bitmap bmp = DiscreteManagerUtils.DownloadURL(imgUrl, 100, 100, DiscreteManagerUtils.IMAGE_TYPE_UNKONW,
					this, null, handleOut);
			if (bmp != null) {
				shareToWx(bmp);
			} else {
				handle = handleOut[0];
				loading = LoadingDialog.createLoadingDialog(context);
				loading.setLoadingText("正在加载...");
				loading.show();

				// Start time for the 5-second timeout checked in queue_download_progress.
				timestamp = System.currentTimeMillis();
			}
		}

		@Override
		public void DiscreteFinished(DiscreteManager queue, Object usrdata,
				int hDownload, Object param, int errcode) {
			// The dialog closes before the handle check, so it also closes when the result is
			// ignored.
			loading.cancel();

			if (handle != hDownload)
				return;

			// usrdata is taken to be the downloaded bitmap.
			shareToWx((Bitmap) usrdata);
		}

		long timestamp;

		@Override
		public void queue_upload_progress(DiscreteManager queue,
				int hDownload, Object param, int current_pos, int total_size) {
		}

		/**
		 * The timeout is checked only when a progress callback arrives. For example, progress
		 * reported 5001 ms after the start cancels the download; with no progress callbacks,
		 * nothing here cancels it.
		 */
		@Override
		public void queue_download_progress(DiscreteManager queue,
				int hDownload, Object param, int current_pos, int total_size) {
			// 	如果超时就取消图片下载
			if ((System.currentTimeMillis() - timestamp) > 5000) {
				// 取消加载图片
				loading.cancel();
				DiscreteManagerUtils.Cancel(handle);
				handle = 0; // stop don't process
			}
		}

		/**
		 * Builds the same request as the static shareToWX from the fields stored in sendToWx, then
		 * records the share in cache.
		 */
		public void shareToWx(Bitmap bmp) {
			// 初始化一个WXWebpageObject对象
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = source;

			// 用WXWebpageObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = title;
			msg.description = article;

			msg.setThumbImage(bmp);

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			if (isSession) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				if (WXUtils.getWXApi().getWXAppSupportAPI() <= 0x21020001) {
					CustomToast.showToast("你的微信版本不支持分享到朋友圈，请升级微信客户端", false, false);
					return;
				}
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// 调用api接口发送数据到微信
			WXUtils.getWXApi().sendReq(req);

			WXShareFinalItem item = new WXShareFinalItem();
			item.url = source;
			item.article = article;
			item.isSession = isSession;
			item.id = idStr;
			item.requestUrl = requestUrl;
			if (cache == null)
				cache = new ArrayList<WXUtils.WXShareItem>();
			cache.add(item);
		}
	}

	/**
	 * Requires registerApp to have run, because getWXApi() returns null until then.
	 */
	public static boolean isWXInstalled() {
		return getWXApi().isWXAppInstalled();
	}

	/**
	 * Reports the result of the most recently recorded share to its requestUrl.
	 */
	public static void shareFinish(int errCode) {
		if (cache == null)
			return;

		// Always takes the last element, so with several shares pending the result is attributed
		// to the newest.
		WXShareFinalItem item = (WXShareFinalItem) cache.get(cache.size() - 1);
		System.out.println("@@@ WX commo finish");
		if (item != null) {
			StringBuilder request_url = new StringBuilder();
			request_url.append(item.requestUrl);
			// For example, requestUrl "base?a=1", id "7" and a session share produce
			// "base?a=1&id=7&is_session=1&source=…&article=…&status=1"; source and article are
			// URL-encoded.
			request_url.append("&id=").append(item.id);
			request_url.append("&is_session=").append(item.isSession ? 1 : 0);
			request_url.append("&source=").append(URLEncoder.encode(item.url));
			request_url.append("&article=").append(
					URLEncoder.encode(item.article));
			// errCode 0 maps to status 1, -2 maps to status 2, and any other value maps to status
			// 3.
			if (errCode == 0) {
				request_url.append("&status=1");
			} else if (errCode == -2) {
				request_url.append("&status=2");
			} else {
				request_url.append("&status=3");
			}

			// The request is sent only when requestUrl is non-empty; the item is removed either
			// way.
			if (!TextUtils.isEmpty(item.requestUrl))
				Common.GetSingletonsInstance().mMultiTaskManager
						.InvokeGetApi(request_url.toString(), null, null, 0);
			System.out.println("@@@ WX commo finish succ" + request_url.toString());
		}
		if (item != null)
			cache.remove(item);

		// Resetting to null keeps the null check at the top as the test for "nothing pending".
		if (cache.size() == 0)
			cache = null;
	}
}
