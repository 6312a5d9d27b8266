/*
 * Shows an image fetched through DiscreteManagerUtils, with a placeholder resource while nothing
 * is loaded. setImageUrl cancels the previous request and starts a new one, getting either an
 * immediate bitmap or a handle. DiscreteFinished applies a result only if its handle is still
 * current. Requests made before the first layout pass width -1, and the first onLayout re-requests
 * the pending handle with the real size.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class ImageDownloadView extends ImageView implements DiscreteListener{

    /**
     * Handle of the request in flight, 0 when none; the utility calls pass it back through a
     * one-element array.
     */
    private int mHandle;
    private int mPlaceholder;
    private int mType;
    private String mUrl;
    /**
     * True while the placeholder or an empty image is shown, so setPlaceholder knows it may
     * replace it.
     */
    private boolean m_bUsePlaceholder = true;
    private OnImageChangeListenner mChangeListener;
    private boolean   m_bHaveWidth = false;

    public ImageDownloadView(Context context) {
        super(context);
    }

    public ImageDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnImageChangeListenner(OnImageChangeListenner listenner){
        mChangeListener = listenner;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!m_bHaveWidth)
        {
            m_bHaveWidth = true;
            // Runs once, only when a typed request from before layout is still pending; the
            // returned handle replaces the old one.
            if (mType!=0 && mHandle>0 ) {
                int hOut[] = new int[1];
                Bitmap img = DiscreteManagerUtils.WidthGenerated(mHandle, getWidth(), getHeight(),  hOut);
                mHandle = hOut[0] ;
                if (img==null) {
                    if (mPlaceholder>0) {
                        setImageResource(mPlaceholder);
                    } else {
                        setImageBitmap(null);
                    }
                    m_bUsePlaceholder = true;
                } else {
                    m_bUsePlaceholder = false;
                    setImageBitmap(img);
                }
            }
        }
    }

    public void setPlaceholder(int resourceId){
        mPlaceholder = resourceId;
        // A resource id of 0 or less clears the image instead.
        if (m_bUsePlaceholder) {
            if (mPlaceholder>0)
                setImageResource(mPlaceholder);
            else
                setImageBitmap(null);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public int getType() {
        return mType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Exceptions thrown while drawing are caught and printed, so they do not propagate out of
        // the draw pass.
        try {
            super.onDraw(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setImageUrl(String url, int type){
        // Cancelling first, together with the handle check in DiscreteFinished, keeps a late
        // result for an earlier URL from replacing this one.
        DiscreteManagerUtils.Cancel(mHandle);
        mHandle = 0;
        mType    = type;
        m_bUsePlaceholder = true;
        mUrl = url;
        if (url!=null) {
            int w = getWidth() ;
            // Before the first layout the width is unknown, so -1 is passed and onLayout asks
            // again.
            if (!m_bHaveWidth)
                w = -1 ;
            int hOut[] = new int[1];
            Bitmap img = DiscreteManagerUtils.DownloadURL(url, w, getHeight(), type, this, null, hOut);
            mHandle = hOut[0] ;
            if (img==null) {
                if (mPlaceholder>0) {
                    setImageResource(mPlaceholder);
                } else {
                    setImageBitmap(null);
                }
            } else {
                m_bUsePlaceholder = false;
                setImageBitmap(img);
            }
        } else {
            if (mPlaceholder>0) {
                setImageResource(mPlaceholder);
            } else {
                setImageBitmap(null);
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The listener sees only bitmap changes, including null; placeholders set through
        // setImageResource do not reach it.
        if (mChangeListener!=null) {
            mChangeListener.onBitmapImageChanged(this, bm);
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void queue_download_progress(DiscreteManager queue, int hDownload, Object param, int currentPos, int totalSize) {

    }

    @Override
    public void queue_upload_progress(DiscreteManager queue, int hDownload, Object param, int currentPos, int totalSize) {

    }

    @Override
    public void DiscreteFinished(DiscreteManager queue, Object data, int hDownload, Object param, int state) {
        // Results for any other handle are stale and dropped.
        if (hDownload == mHandle) {
            mHandle = 0;
        }
        else return;
        // A null result leaves whatever placeholder is shown.
        if (data!=null) {
            setImageBitmap( (Bitmap)data);
            m_bUsePlaceholder = false;
        }
    }

    public interface OnImageChangeListenner{
        public void onBitmapImageChanged(ImageDownloadView idv, Bitmap bm);
    }
}
