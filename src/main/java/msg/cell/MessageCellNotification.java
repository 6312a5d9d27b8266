/*
 * Shows a notification as a single line of text for the message whose id is the row data. The text
 * is the message content rendered as hypertext; when there is no content it is the formatted time,
 * and when the message is missing it is blank.
 */
package msg.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.weiwei.R;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.db.Message;

import util.misc.utils;
import util.parser.HyperTextUtils;

public class MessageCellNotification extends ListCell {

	TextView mMsgText;

	@Override
	public void SetData(int row, Object json, int status) {
		long msg_id = (Long) json;
		Message msg = DBServer.getMessage(msg_id);
		if(msg == null)
		    mMsgText.setText("");
		else if (msg.content == null)
			mMsgText.setText(utils.tiem2MessageStr(msg.time));
		else
		    HyperTextUtils.SetTextViewJson(mMsgText, msg.content);
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// Both click handlers return true, while the message cells return false.
		return true;
	}

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_message_notification, null);
		mMsgText = (TextView) convertView.findViewById(R.id.message_noti);
		return convertView;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return true;
	}
}
