/*
 * Loads an image by URL into a zoomable image view through DiscreteManagerUtils and listens for
 * that request's results as a DiscreteListener. mHandle holds the current request; callbacks with
 * any other handle are ignored, so a stale download cannot overwrite a newer one. Before the first
 * layout the width is unknown, so SetImageUrl asks with width -1, and the first onLayout calls
 * WidthGenerated with the real size. The public loadingView, which the caller must assign
 * beforehand, is shown while waiting and hidden once a bitmap is set. Download progress is turned
 * into an arc angle and triggers a redraw.
 */
package me.data.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import me.weiwei.R;

import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class ProgressZoomedImageView extends ZoomImageView implements
		DiscreteListener {

	/**
	 * Zero means no pending request. It is replaced from the out array of each manager call and
	 * compared against every callback's handle.
	 */
	private int mHandle;
	private int mType;
	private String mUrl;

	/**
	 * Static, so every instance shares the two bitmaps; the first instance to call loadResources
	 * decodes them.
	 */
	private static Bitmap mMaskBitmap = null;
	private static Bitmap mFrameBitmap = null;

	/**
	 * Set at the first layout only, so the width-based regeneration runs once per view.
	 */
	private boolean m_bHaveWidth = false;
	private boolean m_bShouldDrawProgress = false;

	/**
	 * Progress runs from 0 to 1 and the arc angle from 0 to 360. For example, 25 of 100 bytes
	 * gives 0.25 and 90 degrees.
	 */
	private float mDownloadProgress = 0.0f;
	private float mLoadingArcAngle = 0.0f;

	private Paint mLoadingPaint = null;

	private RectF mLoadingRectF = new RectF();

	public View loadingView;

	private static final PorterDuffXfermode mXfermodeSrcIn = new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN);

	public ProgressZoomedImageView(Context context) {
		super(context);
		loadResources();
	}

	public ProgressZoomedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!m_bHaveWidth) {
			m_bHaveWidth = true;
			// One-element array used as an out parameter for the new request handle.
			int[] hDownload = new int[1];
			Bitmap image = DiscreteManagerUtils.WidthGenerated(mHandle,
					this.getWidth(), this.getHeight(), hDownload);
			mHandle = hDownload[0];

			if (image == null) {
				m_bShouldDrawProgress = true;
			} else {
				m_bShouldDrawProgress = false;
				loadingView.setVisibility(View.GONE);
			}

			// A null image clears any earlier picture while the progress is drawn.
			this.setImageBitmap(image);

			if (image != null) {
				fillParentWidth(image.getWidth());
			}

		}

	}

	public String getUrl() {
		return mUrl;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Cancel uses the old handle before it is zeroed, so late callbacks from the old request no
	 * longer match mHandle.
	 */
	public void SetImageUrl(String strUrl, int nType) {
		DiscreteManagerUtils.Cancel(mHandle);
		mHandle = 0;
		mType = nType;
		m_bShouldDrawProgress = true;

		if (strUrl != null) {
			int nWidth = this.getWidth();
			if (!m_bHaveWidth){
				// width not laid out yet
				nWidth = -1;
			}
			int[] hDownload = new int[1];
			// This view is passed as the listener. A non-null result is shown at once; null means
			// the image arrives later through DiscreteFinished.
			Bitmap bm = DiscreteManagerUtils.DownloadURL(strUrl, nWidth,
					this.getHeight(), nType, this, null,
					hDownload);
			mHandle = hDownload[0];

			if (bm == null) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				m_bShouldDrawProgress = false;
				loadingView.setVisibility(View.GONE);
			}

			this.setImageBitmap(bm);
		} else {
			// With no URL the image is cleared and the loading view hidden, but
			// m_bShouldDrawProgress stays true.
			this.setImageBitmap(null);
			loadingView.setVisibility(View.GONE);
		}
	}

	private void loadResources() {

		Resources res = this.getResources();

		if (mMaskBitmap == null) {
			mMaskBitmap = ((BitmapDrawable) res
					.getDrawable(R.drawable.global_loading_progress2))
					.getBitmap();
		}

		if (mFrameBitmap == null) {
			mFrameBitmap = ((BitmapDrawable) res
					.getDrawable(R.drawable.global_loading_progress1))
					.getBitmap();
		}

		// Unlike the shared bitmaps, each instance builds its own paint.
		mLoadingPaint = new Paint();
		mLoadingPaint.setColor(res.getColor(R.color.loading_image_progress));
		mLoadingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		mLoadingPaint.setAntiAlias(true);
		mLoadingPaint.setStrokeWidth(0);
		mLoadingPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void DiscreteFinished(DiscreteManager queue, Object data,
			int hDownload, Object param, int nSource) {
		// Only the current request counts. Null data clears the handle but leaves the loading view
		// showing.
		if (hDownload == mHandle) {
			mHandle = 0;
			if (data != null) {
				m_bShouldDrawProgress = false;
				this.setImageBitmap((Bitmap) data);
				fillParentWidth(((Bitmap) data).getWidth());
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Upload progress is ignored by this view.
	 */
	@Override
	public void queue_upload_progress(DiscreteManager queue, int hDownload,
			Object param, int nSentBytes, int nTotalBytes) {

	}

	@Override
	public void queue_download_progress(DiscreteManager queue, int hDownload,
			Object param, int nDownloadedBytes, int nTotalBytes) {
		if (hDownload == mHandle) {
			// Negative counts skip the update, so the arc keeps its last angle.
			if (nTotalBytes >= 0 && nDownloadedBytes >= 0) {
				mDownloadProgress = nDownloadedBytes / (float) nTotalBytes;
				mLoadingArcAngle = 360.0f * mDownloadProgress;
				invalidate();
			}
		}
	}

	/**
	 * Empty hook called with the bitmap's width each time a downloaded or generated image is set;
	 * subclasses can override it to resize.
	 */
	protected void fillParentWidth(int nImageWidth) {

	}

	/**
	 * <p>
	 * Get the Bitmap of source image view
	 * </p>
	 * 
	 * @return image Bitmap data
	 */
	public Bitmap getImageBitmap() {
		Bitmap imageBitmap = null;
		Drawable imageDraw = getDrawable();
		// The instanceof test also rejects null, so any non-bitmap drawable yields null.
		if (imageDraw != null && imageDraw instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) imageDraw;
			imageBitmap = bitmapDrawable.getBitmap();

		}
		return imageBitmap;
	}

}
