/*
 * Shows a fixed body inflated from message_content_hi; the content passed in is never read, so
 * every message of this kind looks the same.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import me.weiwei.R;

public class MessageHiContentView extends MessageContentView {

	public MessageHiContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageHiContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageHiContentView(Context context) {
		super(context);
	}

	@Override
	public View loadContentView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.message_content_hi, null);
	}

	/**
	 * Nothing is bound, so the content only decides whether this is called, not what is shown.
	 */
	@Override
	protected void setContentIntoView(int content_type, Object content,
			View contentView) {
		
	}

}
