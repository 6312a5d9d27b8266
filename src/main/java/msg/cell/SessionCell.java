/*
 * Draws one row of the session list from a Main record, whose id names the session's last message
 * and whose owner_id names the person shown. SetData fills in that person's avatar and name, a
 * preview of the message, its time and a reply icon. Clicking the row opens SessionActivity for
 * the message's session.
 */
package msg.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.activity.SessionActivity;
import msg.db.Main;
import msg.db.Message;
import msg.db.Person;

import util.misc.DiscreteManagerUtils;
import util.misc.utils;
import util.parser.HyperTextUtils;

public class SessionCell extends ListCell {
	ImageDownloadView mLogo;
	TextView mName;
	TextView mContent;
	TextView mTime;
	ImageView mReply;

	@Override
	public void SetData(int row, Object json, int status) {
		Main main = (Main) json;
		Message msg = DBServer.getMessage(main.id);
		Person person = DBServer.getPerson(main.owner_id);
		if (msg != null) {
			// Types other than 1 to 4 show no text, so a recycled row keeps no previous session's
			// text.
			switch (msg.type) {
			case Message.TYPE_TEXT:
				// Text messages keep their formatting through HyperTextUtils, while the other
				// listed types show a fixed bracketed label instead of their content.
				HyperTextUtils.SetTextViewJson(mContent,msg.content);
				break;
			case Message.TYPE_HI:
				mContent.setText("[hi]");
				break;
			case Message.TYPE_IMAGE:
				mContent.setText("[图片]");
				break;
			case Message.TYPE_GPS:
				mContent.setText("[位置]");
				break;
			default:
				mContent.setText("");
				break;
			}
			mLogo.setImageUrl(person.logo, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
			mName.setText(""+person.name);
			mTime.setText(utils.convertTimestamp2String(msg.time));
			// show the reply icon when the last message is not from the session owner
			mReply.setVisibility(View.GONE);
			if (msg.person_id != person.id) {
				mReply.setVisibility(View.VISIBLE);
				mReply.setImageResource(R.drawable.server_icon_reply);
			}
		}
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		Main main = (Main) json;
		long message_id = main.id;
		Message msg = DBServer.getMessage(message_id);
		// The session id comes from the message rather than the Main record, so the message is
		// loaded again on click; the owner id and a null last argument are passed along.
		SessionActivity.launch(view.getContext(), msg.session_id,main.owner_id,null);
		return true;
	}

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_session, null);
		mLogo = (ImageDownloadView) convertView.findViewById(R.id.view376);
		mName = (TextView) convertView.findViewById(R.id.cell_session_name);
		mContent = (TextView) convertView
				.findViewById(R.id.cell_session_content);
		mTime = (TextView) convertView.findViewById(R.id.cell_session_time);
		mReply = (ImageView) convertView.findViewById(R.id.cell_session_reply);
		convertView.setTag(this);
		return convertView;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}
}
