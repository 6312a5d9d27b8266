/*
 * Base for message bodies: a wrap-content frame that inflates its body once, through
 * loadContentView, on the first setContent call. On that call and every later one with content,
 * the subclass fills that body.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

abstract public class MessageContentView extends FrameLayout {

	protected View mContentView = null;
	
	public MessageContentView(Context context) {
		super(context);
		init();
	}

	public MessageContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	public MessageContentView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	private void init(){
		setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public abstract View loadContentView();
	protected abstract void setContentIntoView(int content_type, Object content, View contentView);
	
	public void setContent(int content_type, Object content){
		// Inflation happens once and later calls reuse the same child. A null content leaves the
		// body showing whatever it held before.
		if(mContentView==null){
			mContentView = loadContentView();
			addView(mContentView);
		}
		if(mContentView!=null&&content!=null){
			setContentIntoView(content_type, content, mContentView);
		}
	}
}
