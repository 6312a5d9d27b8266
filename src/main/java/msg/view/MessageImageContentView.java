/*
 * Shows an image message by handing a URL from the content to the MessageImageView that is the
 * layout's root.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import me.weiwei.R;

import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;

public class MessageImageContentView extends MessageContentView {

	public MessageImageContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageImageContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageImageContentView(Context context) {
		super(context);
	}

	@Override
	public View loadContentView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.message_content_image, null);
	}
	
	@Override
	protected void setContentIntoView(int content_type, Object content,
			View contentView) {
		// The cast needs message_content_image to have a MessageImageView as its root view.
		MessageImageView picture_view = (MessageImageView) contentView;
		String url = JsonUtils.getString(content, "local", "");
		// A non-empty "local" entry wins. Otherwise the "url" entry is used, or an empty string
		// when neither is set.
		if ((url == null) || (url.compareTo("") == 0)) {
			url = JsonUtils.getString(content, "url", "");
		}
		picture_view.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_MESSAGE);
	}
}
