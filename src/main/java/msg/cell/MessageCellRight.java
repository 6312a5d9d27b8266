/*
 * Base for right-side rows, which are used for the account's own messages and for fake-user system
 * messages. LoadView gets the layout from the subclass's loadContentView and caches the avatar,
 * content, status and time views. SetData then fills them from the message and its sender. Unlike
 * MessageCellLeft, it shows a send-status view and does not mark messages read.
 */
package msg.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.db.Message;
import msg.db.Person;
import msg.view.MessageContentView;
import msg.view.MessageStatusView;

import util.misc.DiscreteManagerUtils;
import util.misc.utils;

public abstract class MessageCellRight extends ListCell implements
		View.OnClickListener {
	protected ImageDownloadView mLogo;
	protected MessageContentView mContent;
	protected MessageStatusView mStatu;
	private long mPersonId;
	protected TextView mMsgTime;

	@Override
	public void SetData(int row, Object json, int status) {
		long msg_id = (Long) json;
		Message msg = DBServer.getMessage(msg_id);
		Person person = DBServer.getPerson(msg.person_id);
		mLogo.setImageUrl(person.logo, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		mContent.setContent(msg.type, msg.content);
		// The status view is given the message id along with the status.
		mStatu.setStatu(msg.status, msg_id);
		
		// show the time only for the first message or after a gap of more than 300
		mMsgTime.setVisibility(View.GONE);
		Message lastMsg = DBServer.getMessage(msg.mLastID);
		// With the previous message at time 5000, a time of 5301 shows the stamp and 5300 hides
		// it, since the test is strictly greater than 300. A missing previous message or an
		// mLastID of 0 also shows it.
		if (lastMsg != null&&msg.time-lastMsg.time>300 || lastMsg == null|| msg.mLastID == 0) {
			mMsgTime.setVisibility(View.VISIBLE);
			mMsgTime.setText(utils.tiem2MessageStr(msg.time));
		}
		mPersonId = msg.person_id;
		mLogo.setOnClickListener(this);
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		return false;
	}

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = loadContentView(parent);
		mLogo = (ImageDownloadView) convertView.findViewById(R.id.view376);
		mContent = (MessageContentView) convertView
				.findViewById(R.id.message_content);
		mStatu = (MessageStatusView) convertView
				.findViewById(R.id.message_status);
		mMsgTime = (TextView) convertView.findViewById(R.id.message_time);
		convertView.setTag(this);
		return convertView;
	}

	protected abstract View loadContentView(ViewGroup parent);

	@Override
	public void onClick(View v) {
		if (v ==mLogo) {}
	}
}
