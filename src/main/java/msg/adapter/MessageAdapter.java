/*
 * Chooses which cell class draws each row of a message list, using the message that DBServer
 * returns for the row's id. Missing messages and notifications get the notification cell. Messages
 * sent by the logged-in account's person, or of the fake-user system type, get a right-side cell,
 * and all others get a left-side cell; within each side the class is picked by message type. alloc
 * also turns off the error cell and the ending view for this list.
 */
package msg.adapter;

import android.content.Context;

import me.data.Common;
import me.data.ListData;
import me.weiwei.adapter.ReverseListDataAdapter;
import me.weiwei.cell.ListCell;

import msg.DBServer;
import msg.cell.MessageCellAudioLeft;
import msg.cell.MessageCellAudioRight;
import msg.cell.MessageCellGPSLeft;
import msg.cell.MessageCellGPSRight;
import msg.cell.MessageCellHiLeft;
import msg.cell.MessageCellHiRight;
import msg.cell.MessageCellImageLeft;
import msg.cell.MessageCellImageRight;
import msg.cell.MessageCellNotification;
import msg.cell.MessageCellTextLeft;
import msg.cell.MessageCellTextRight;
import msg.db.Message;

public class MessageAdapter extends ReverseListDataAdapter {

	@Override
	public Class<? extends ListCell> GetCellType(Object json) {
		Class c = null;
		// Row data is expected to be a boxed Long message id.
		long msg_id = (Long) json;
		Message msg = DBServer.getMessage(msg_id);
		// The null test comes first so msg.type is never read on a missing message, and
		// notifications take this branch even when the account's own person sent them.
		if (msg == null|| msg.type == Message.TYPE_NOTIFICATION) c = MessageCellNotification.class;
		// own messages and type 16 messages are shown on the right side
		else if (DBServer.getMessage(msg_id).person_id == Common
				.GetSingletonsInstance().getAccount().getPersonID() || msg.type == Message.TYPE_SYS_MSG_BY_FAKE_USER) {
			switch (msg.type) {
			case Message.TYPE_TEXT:
			case Message.TYPE_SYS_MSG_BY_FAKE_USER:
				c = MessageCellTextRight.class;
				break;
			case Message.TYPE_HI:
				c = MessageCellHiRight.class;
				break;
			case Message.TYPE_IMAGE:
				c = MessageCellImageRight.class;
				break;
			case Message.TYPE_GPS:
				c = MessageCellGPSRight.class;
				break;
			case Message.TYPE_VOICE:
				c = MessageCellAudioRight.class;
				break;
			default:
				break;
			}
		} else {
			switch (msg.type) {
			case Message.TYPE_TEXT:
			case Message.TYPE_SYS_MSG_BY_USER:
				c = MessageCellTextLeft.class;
				break;
			case Message.TYPE_HI:
				c = MessageCellHiLeft.class;
				break;
			case Message.TYPE_IMAGE:
				c = MessageCellImageLeft.class;
				break;
			case Message.TYPE_GPS:
				c = MessageCellGPSLeft.class;
				break;
			case Message.TYPE_VOICE:
				c = MessageCellAudioLeft.class;
				break;
			default:
				break;
			}
		}
		return c;
	}

	@Override
	public void alloc(Context context, ListData data) {
		super.alloc(context, data);
		// These are assigned after super.alloc, so they overwrite any values super.alloc gives
		// these fields.
		m_bHasErrorCell = false;
		m_bHideEndingView = true;
	}

}
