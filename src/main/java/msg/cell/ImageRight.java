/*
 * Binds an image message to a right-side row: the sender's avatar, the image and the send status.
 * LoadView inflates the layout and caches the three views in fields, and SetData then fills them
 * for each message id, so LoadView must run first.
 */
package msg.cell;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.db.Message;
import msg.db.Person;
import msg.view.MessageImageView;
import msg.view.MessageStatusView;

import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;

public class ImageRight extends ListCell {
	protected ImageDownloadView mLogo;
	protected MessageImageView mContent;
	protected MessageStatusView mStatu;

	@Override
	public void SetData(int row, Object json,  int status) {
		long msg_id = (Long) json;
		Message msg = DBServer.getMessage(msg_id);
		Person person = DBServer.getPerson(msg.person_id);
		mLogo.setImageUrl(person.logo, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		// prefer the local file, fall back to the remote url
		String url = JsonUtils.getString(msg.content, "local", "");
		// When the local value is empty, the url value is used instead, with an empty string as
		// its default.
		if (TextUtils.isEmpty(url))
			url = JsonUtils.getString(msg.content, "url", "");
		mContent.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_MESSAGE);
		// The status view is given the message id as well as its status.
		mStatu.setStatu(msg.status, msg_id);
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// Both click handlers return false, the same value the other message cells return.
		return false;
	}

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_image_right, null);
		mLogo = (ImageDownloadView) convertView.findViewById(R.id.view376);
		mContent = (MessageImageView) convertView.findViewById(R.id.message_content);
		mStatu = (MessageStatusView) convertView.findViewById(R.id.message_status);
		convertView.setTag(this);
		return convertView;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}
}
