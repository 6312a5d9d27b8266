/*
 * Shows a text message by passing the content to HyperTextUtils.SetTextViewJson on the TextView
 * that is the root of message_content_text.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.weiwei.R;

import util.parser.HyperTextUtils;

public class MessageTextContentView extends MessageContentView {

	public MessageTextContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageTextContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageTextContentView(Context context) {
		super(context);
	}

	@Override
	public View loadContentView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.message_content_text, null);
	}

	@Override
	protected void setContentIntoView(int content_type, Object content,
			View contentView) {
		// The cast needs the layout's root itself to be a TextView. The content object is handed
		// on unchanged.
		TextView text_view = (TextView) contentView;
		HyperTextUtils.SetTextViewJson(text_view, content);
	}
}
