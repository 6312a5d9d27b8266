/*
 * Base for left-side message rows. LoadView gets the layout from the subclass through
 * loadContentView and caches the avatar, content and time views. SetData then loads the message
 * and its sender, fills those views, marks the message read and decides whether its time is shown.
 */
package msg.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.Engine;
import msg.db.Message;
import msg.db.Person;
import msg.view.MessageContentView;

import util.misc.DiscreteManagerUtils;
import util.misc.utils;

public abstract class MessageCellLeft extends ListCell implements View.OnClickListener {
	ImageDownloadView mLogo;

	MessageContentView mContent;
	protected TextView mMsgTime;
	private long mPersonId;

	@Override
	public void SetData(int row, Object json, int status) {
		long msg_id = (Long) json;
		Message msg = DBServer.getMessage(msg_id);
		Person person = DBServer.getPerson(msg.person_id);
		mLogo.setImageUrl(person.logo, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		mContent.setContent(msg.type, msg.content);
		// Each time an unread message is bound to a row, Engine.readMessage is called for its id.
		if (msg.status != Message.STATUS_READED)
			Engine.readMessage(msg_id);
		
		// show the time only for the first message or after a gap of more than 300
		mMsgTime.setVisibility(View.GONE);
		Message lastMsg = DBServer.getMessage(msg.mLastID);
		// && binds tighter than ||, so the time shows when the previous message is missing, when
		// mLastID is 0, or when the gap is over 300. With the previous time at 1000, a time of
		// 1301 shows it and 1300 does not.
		if (lastMsg != null&&msg.time-lastMsg.time>300 || lastMsg == null|| msg.mLastID == 0) {
			mMsgTime.setVisibility(View.VISIBLE);
			mMsgTime.setText(utils.tiem2MessageStr(msg.time));
		}
		mPersonId = msg.person_id;
		mLogo.setOnClickListener(this);
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		return false;
	}

	/**
	 * The returned layout must contain the view376, message_content and message_time views that
	 * LoadView looks up.
	 */
	protected abstract View loadContentView(ViewGroup parent);

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = loadContentView(parent);
		mLogo = (ImageDownloadView) convertView.findViewById(R.id.view376);
		mContent = (MessageContentView) convertView
				.findViewById(R.id.message_content);
		mMsgTime = (TextView) convertView.findViewById(R.id.message_time);
		convertView.setTag(this);
		return convertView;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}

	@Override
	public void onClick(View v) {
	}
}
