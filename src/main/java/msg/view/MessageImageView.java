/*
 * Image view that loads its bitmap through DiscreteManagerUtils and shows a placeholder until
 * then. setImageUrl cancels any earlier request. It then shows a returned bitmap at once, or shows
 * the placeholder while a handle waits for DiscreteFinished. m_bUsePlaceholder records whether a
 * real bitmap is on screen, so setPlaceholder does not replace it.
 */
package msg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.app.MyApplication;

import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class MessageImageView extends ImageView implements DiscreteListener {

	private String mUrl;
	private int mType;
	private int mPlaceholder;
	private int mHandle;
	
	public MessageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageImageView(Context context) {
		super(context);
	}

	public void setPlaceholder(int placeholder){
		mPlaceholder = placeholder;
		// The image is swapped only while no loaded bitmap is shown. A resource id of 0 or less
		// means no placeholder and clears the image.
		if (m_bUsePlaceholder)
			if (placeholder > 0)
				setImageResource(placeholder);
			else
				setImageBitmap(null);
	}

	public String getUrl(){
		return mUrl;
	}
	
	public int getType(){
		return mType;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception from drawing is printed and dropped instead of propagating out of the draw
		// pass.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean m_bUsePlaceholder = true;
	
	public void setImageUrl(String url, int type){
		DiscreteManagerUtils.Cancel(mHandle);
		mHandle = 0;
		mType = type;
		m_bUsePlaceholder = true;
		mUrl = url;
		if (url != null){
			// The requested width is 100 dp in pixels, so density 2.0 asks for 200. The height is
			// the view's current height, which is 0 before layout.
			int width = (int)(100*MyApplication.getScreenDensity());
			int[] handle = new int[1];
			Bitmap bitmap = DiscreteManagerUtils.DownloadURL(url, width, getHeight(), type, this, null, handle);
			// The handle comes back through the one-element array and is matched later in
			// DiscreteFinished.
			mHandle = handle[0];
			if (bitmap == null)
			{
				if (mPlaceholder > 0)
					setImageResource(mPlaceholder);
				else
					setImageBitmap(null);
			}
			else
			{
				m_bUsePlaceholder = false;
				setImageBitmap(bitmap);
			}
		} else{
			if (mPlaceholder > 0)
				setImageResource(mPlaceholder);
			else
				setImageBitmap(null);
		}
	}
	
	@Override
	public void DiscreteFinished(DiscreteManager queue, Object imagebuffer, int handle, Object url, int result) {
		// A handle that no longer matches belongs to a cancelled or replaced request, so its
		// result is ignored.
		if (handle == mHandle){
			mHandle = 0;
			if (imagebuffer != null){
				setImageBitmap((Bitmap)imagebuffer);
				m_bUsePlaceholder = false;
			}
		}
	}

	@Override
	public void queue_upload_progress(DiscreteManager queue, int handle,
			Object url_info, int current_pos, int total_size) {
	}

	@Override
	public void queue_download_progress(DiscreteManager queue, int handle,
			Object url_info, int current_pos, int total_size) {
	}
}
