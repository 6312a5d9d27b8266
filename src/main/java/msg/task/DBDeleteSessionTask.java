/*
 * Deletes a whole session from the Message and main tables, then, on success, cleans up in memory.
 * It deletes local image files of that session's cached messages, removes the session's row from
 * the main list and clears its talking list. Listeners of both lists are notified.
 */
package msg.task;

import java.io.File;
import java.util.Collection;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Message;

import util.misc.JsonUtils;

public class DBDeleteSessionTask extends DBTask {

	@Override
	public void DoingDB() {
		DBServer.db.delete("Message", "session_id=" + session_id, null);
		DBServer.db.delete("main", "session_id=" + session_id, null);
	}

	@Override
	public void DBDone(boolean succ) {
		if( succ ) {
			// Only messages held in the all_messages cache are scanned, so local image files are
			// deleted only for cached messages.
			Collection<Message> msgs = DBServer.all_messages.values();
			for( Message msg : msgs ) {
				if( msg.session_id != session_id ) continue;
				if( msg.type == Message.TYPE_IMAGE ) {
					String local = JsonUtils.getString( msg.content, "local", null );
					if( local != null ) {
						try {
							File file = new File(local);
							file.delete();
						} catch( Exception e ) {}
					}
				}
			}
			
			MainListData data = (MainListData) Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
			if (data != null) {
				for (int i = 0; i < data.mList.length; i++) {
					Main temp = (Main) data.mList[i];
					// The first main row whose cached message belongs to this session is removed.
					Message m = DBServer.all_messages.get(temp.id);
					if ( m.session_id == session_id ) {
						data.RemoveRow(i);
						break;
					}
				}
				
				data.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			
			DataTransit dt = new DataTransit();
			dt.m_lArg0 = session_id;
			TalkingListData talkingdata = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, dt);
			if (talkingdata != null) {
				// The talking list is emptied in one call instead of row by row.
				talkingdata.Clean();
				talkingdata.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
		}
	}

	public long session_id;

}
